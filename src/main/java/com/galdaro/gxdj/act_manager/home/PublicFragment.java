/*
 * Shows one WebView page whose URL travels in the fragment arguments. Its WebViewClient leaves
 * URLs without ".nsf" to the WebView's normal loading. For ".nsf" URLs it builds the response
 * itself: names that also contain ".html" come from assets, and any other ".nsf" URL is fetched
 * over the network and cached. In both cases placeholders in the content are replaced with values
 * from AppVar, and the cached copy is used when building the response fails. A JavaScript bridge
 * named "androidFeature" gives page script sharing, payment, reload and sensitive-word checks. The
 * static isReload flag lets other code ask for a reload at the next resume of a visible fragment.
 */
package com.galdaro.gxdj.act_manager.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galdaro.gxdj.AppVar;
import com.galdaro.gxdj.R;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.utils.Http;
import com.galdaro.gxdj.utils.L;
import com.galdaro.gxdj.utils.Sensitive.SensitivewordFilter;
import com.galdaro.gxdj.utils.alipay.AliPayUtil;
import com.galdaro.gxdj.utils.staticutils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

@SuppressLint("ValidFragment")
public class PublicFragment extends Fragment{

	private String mUrl;
	private WebView mWebView;
	private Context mContext;

	private View mView;
	/**
	 * Static, so one flag is shared by every PublicFragment; the first visible fragment that
	 * resumes clears it.
	 */
	public static boolean isReload = false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_public,null);
		// Reads the URL from the arguments rather than mUrl, because a fragment recreated through
		// the no-argument constructor has mUrl unset.
		mUrl = getArguments().getString("url");
		initWebView();
		return mView;
	}

	/**
	 * The framework recreates fragments through this no-argument constructor; the URL then comes
	 * only from the arguments bundle.
	 */
	public PublicFragment() {
		super();
	}

	public PublicFragment(String Url) {
		super();
		this.mUrl = Url;
		Bundle args = new Bundle();
		args.putString("url", Url);
		setArguments(args);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden fragment skips the reload and leaves the flag set for a later resume.
		if(isReload && !isHidden()) { mWebView.reload(); isReload = false; }
	}

	@SuppressLint("JavascriptInterface")
	private void initWebView() {
        // The host activity. Its application context is cast to AppVar inside the callbacks below.
        mContext = getActivity();
		mWebView = (WebView) mView.findViewById(R.id.id_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setLoadWithOverviewMode(true);
        // Returning false lets the WebView load every navigation itself instead of handing it
        // elsewhere.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
                // The WebView calls this for each resource request on a background thread, not the
                // UI thread.
                final AppVar appVar = (AppVar)mContext.getApplicationContext();
                // 替换页面地址中的占位符
                String newUrl = url.replace("app.server_address",appVar.getServer().length()==0?LinkInfo.Host:LinkInfo.Host+"/"+appVar.getServer()).replace("app.ou",appVar.getOu()).replace("app.mail",appVar.getMail());
                String lowerUrl=newUrl.toLowerCase();
                if(newUrl.contains("file:///android_asset")){
                    L.d("打开新的Activity页面");
                }
                WebResourceResponse res = null;
                boolean isSucess=false;
                String content = "";
                Map<String,String> map = null;
                // The lowercased URL is tested for ".nsf". Other requests fall through to super
                // with the original url, so the WebView loads them normally without placeholder
                // replacement.
                if(!lowerUrl.toLowerCase().contains(".nsf")){ res = super.shouldInterceptRequest(view, url);
                }else{
                    if(lowerUrl.toLowerCase().contains(".html")){
                        try {
                            // Only the last path segment of newUrl names the asset. For example,
                            // ".../x.nsf/page.html" opens the asset "page.html", and the rest of
                            // the path is ignored.
                            InputStream in = getResources().getAssets().open(Uri.parse(newUrl).getLastPathSegment());
                            BufferedReader br = new BufferedReader(new InputStreamReader(in));
                            String line="" ;
                            while ((line = br.readLine()) != null){ content+=line+"\n"; }
                            br.close();
                            // The page content gets a wider set of replacements than the URL:
                            // userName, deptName and deptNum in addition to the server address and
                            // ou.
                            content = content.replace("app.server_address",appVar.getServer().length()==0?LinkInfo.Host:LinkInfo.Host+"/"+appVar.getServer()).replace("app.ou", appVar.getOu()).replace("app.userName", appVar.getUserName())
                                    .replace("app.deptName", appVar.getDeptName()).replace("app.deptNum", appVar.getDeptNum());
                            InputStream source = new ByteArrayInputStream(content.getBytes("UTF-8"));
                            // An asset page is always served as text/html in UTF-8.
                            res = new WebResourceResponse("text/html", "utf-8",  source);
                            source.close();
                            isSucess=true;
                        } catch (IOException e) { e.printStackTrace(); }
                    }else if(Http.checkNetwork(mContext)){
                        map = Http.sendGet(newUrl,mContext.getApplicationContext());
                        // A missing "error" key counts as success. The "content" key then supplies
                        // the body and "mine" supplies the MIME type.
                        if(map.get("error")==null){
                            try {
                                content = map.get("content").replace("app.server_address",appVar.getServer().length()==0?LinkInfo.Host:LinkInfo.Host+"/"+appVar.getServer()).replace("app.ou", appVar.getOu()).replace("app.userName", appVar.getUserName())
                                        .replace("app.deptName", appVar.getDeptName()).replace("app.deptNum", appVar.getDeptNum());
                                InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
                                res = new WebResourceResponse(map.get("mine"), "utf-8",  in);
                                in.close();
                                isSucess=true;
                                // Stores the substituted content and its MIME type under newUrl,
                                // which is the same key the fallback below reads.
                                staticutils.setCache(newUrl,map.get("mine"),"utf-8",content,mContext);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // 请求失败时使用缓存
                    if(!isSucess){
                        map = staticutils.getCache(newUrl,mContext);
                        String cachedContent = map.get("content");
                        if(cachedContent!=null){
                            try {
                                InputStream in = new ByteArrayInputStream(cachedContent.getBytes("UTF-8"));
                                res = new WebResourceResponse(map.get("mine"), "utf-8",  in);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return res;
            }
        });
        staticutils.setWebView(mContext,mWebView);
		// Page script calls these methods as "androidFeature.name(...)". They run on a bridge
		// thread, so reloadWebView posts its work to the view rather than touching the view
		// directly.
		mWebView.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void shareUrl(String url,String title,String description){
				AppVar app = (AppVar) mContext.getApplicationContext();
				// The shared link gets only the server-address and ou substitutions. It is offered
				// to the four SHARE_MEDIA targets, with the app logo as its thumbnail.
				UMWeb web = new UMWeb(url.replace("app.server_address",app.getServer().length()==0?LinkInfo.Host:LinkInfo.Host+"/"+app.getServer()).replace("app.ou",app.getOu()));
				web.setTitle(title);
				web.setThumb(new UMImage(mContext, BitmapFactory.decodeResource(getResources(), R.drawable.app_logo)));
				web.setDescription(description);
				new ShareAction(getActivity()).withMedia(web).setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE).open();
			}

			@JavascriptInterface
			public void aliPay(String orderNo,String title,String describe,String totolFee){
				AliPayUtil alipay = new AliPayUtil(getActivity());
				// All four arguments must be non-empty; otherwise a toast is shown and no payment
				// starts.
				if(TextUtils.isEmpty(orderNo)||TextUtils.isEmpty(title)||TextUtils.isEmpty(describe)||TextUtils.isEmpty(totolFee)){
					Toast.makeText(mContext,"参数非法，请重试",Toast.LENGTH_SHORT).show();
				}else{alipay.pay(orderNo,title,describe,totolFee);}

			}

			@JavascriptInterface
			public void reloadWebView(){mWebView.post(new Runnable(){ public void run(){ mWebView.reload(); } });}

			@JavascriptInterface
			public boolean checkSensitive(String str){ return SensitivewordFilter.chekeStringIsContainsSensitive(str); }

		},"androidFeature");
		// The page loads last, after the client and the bridge are installed, so its requests are
		// intercepted and its script can reach "androidFeature".
		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
