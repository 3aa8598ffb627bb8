/*
 * Shows a group page: header views filled in by page script, and five text tabs that each load a
 * local page into one shared WebView. The deptNums extra from the launching Intent is appended as
 * a query parameter to every tab URL. A click resets every tab to black at size 13, highlights the
 * clicked one orange at size 15, and loads its page. The page reloads on each resume, and a search
 * button opens WebViewActivity.
 */
package com.galdaro.gxdj.act_manager.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.gxdj.R;
import com.galdaro.gxdj.act_manager.WebViewActivity;
import com.galdaro.gxdj.modol.pojo.MyWebViewClient;
import com.galdaro.gxdj.utils.AppJsInterface;
import com.galdaro.gxdj.utils.L;
import com.galdaro.gxdj.utils.staticutils;

public class TabActivity extends Activity {

    private ImageView mPhoto;
    private TextView mTime,mName,mJF;
    private TextView mTab1, mTab2, mTab3, mTab4, mTab5;
    /**
     * Indexed by MyOnClickListener's index from 0 to 4. The entries are modified in place by
     * initViews.
     */
    private String[] mPageUrls = new String[] { "file:///android_asset/dj_wdzb_intro.html",
            "file:///android_asset/dj_wdzb_members.html", "file:///android_asset/dj_wdzb_work.html",
            "file:///android_asset/dj_wdzb_dwgk.html", "file:///android_asset/dj_wdzb_signList.html" };

    private String deptNums;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_tab_layout);

        // If the extra is absent this is null, and string concatenation then appends the literal
        // "null" to each URL.
        deptNums = getIntent().getStringExtra("deptNums");

        initViews();

        findViewById(R.id.id_Back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {  finish();  }
        });

        findViewById(R.id.id_secher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TabActivity.this,WebViewActivity.class);
                // WebViewActivity receives a bare page name, not a full URL.
                intent.putExtra("url", "dj_searchSign.html");
                startActivity(intent);
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    @TargetApi(Build.VERSION_CODES.M)
    public void initViews() {
        mPhoto = (ImageView) findViewById(R.id.idzd_img);
        mTime  = (TextView) findViewById(R.id.idzd_time);
        mName  = (TextView) findViewById(R.id.idzd_name);
        mJF    = (TextView) findViewById(R.id.idzd_jf);


        mWebView = (WebView) findViewById(R.id.WebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        staticutils.setWebView(this,mWebView);
        // Page script calls "myFunction.setUIInfo" on a bridge thread, so the header TextViews are
        // only updated inside runOnUiThread.
        mWebView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void setUIInfo(final String name,final String time,final String jf){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        L.d(name+"========"+time+"  jf"+jf);
                        mName.setText(name);
                        mTime.setText("创建时间: "+time);
                        mJF.setText("支部当前积分： "+jf);
                    }
                });

            }
        }, "myFunction");


        mTab1 = (TextView) findViewById(R.id.tab1);
        mTab2 = (TextView) findViewById(R.id.tab2);
        mTab3 = (TextView) findViewById(R.id.tab3);
        mTab4 = (TextView) findViewById(R.id.tab4);
        mTab5  = (TextView) findViewById(R.id.tab5);

        mTab1.setOnClickListener(new MyOnClickListener(0));
        mTab2.setOnClickListener(new MyOnClickListener(1));
        mTab3.setOnClickListener(new MyOnClickListener(2));
        mTab4.setOnClickListener(new MyOnClickListener(3));
        mTab5.setOnClickListener(new MyOnClickListener(4));
        // After the reset, tab 1 is highlighted to match the first page loaded below,
        // mPageUrls[0].
        setTextView();
        mTab1.setTextColor(0xffe14c26);
        mTab1.setTextSize(15.0F);

        mWebView.setWebViewClient(new MyWebViewClient(this));
        // Appends the query once per activity creation. For example, deptNums "12" turns the first
        // entry into ".../dj_wdzb_intro.html?deptNums=12".
        for(int i=0;i<mPageUrls.length;i++){ mPageUrls[i]+="?deptNums="+deptNums; }
        mWebView.loadUrl(mPageUrls[0]);
        mWebView.addJavascriptInterface(new AppJsInterface(this),"app");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first resume right after onCreate. It reloads whichever tab page
        // is current.
        mWebView.reload();
    }

    private WebView mWebView;
    private class MyOnClickListener implements View.OnClickListener {
        /**
         * Position of this tab's URL in mPageUrls.
         */
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        public void onClick(View v) {
            // The cast to TextView holds because only mTab1 to mTab5 get this listener.
            setTextView();
            ((TextView) v).setTextColor(0xffe14c26);
            ((TextView) v).setTextSize(15.0F);
            mWebView.loadUrl(mPageUrls[index]);
        }

    }

    /**
     * Applies the unselected style, black text at size 13, to all five tabs before one of them is
     * highlighted.
     */
    private void setTextView() {
        mTab1.setTextColor(0xff000000);
        mTab2.setTextColor(0xff000000);
        mTab3.setTextColor(0xff000000);
        mTab4.setTextColor(0xff000000);
        mTab5.setTextColor(0xff000000);
        mTab1.setTextSize(13.0F);
        mTab2.setTextSize(13.0F);
        mTab3.setTextSize(13.0F);
        mTab4.setTextSize(13.0F);
        mTab5.setTextSize(13.0F); }
}
