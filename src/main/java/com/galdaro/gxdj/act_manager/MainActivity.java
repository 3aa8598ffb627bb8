/*
 * Hosts the app's pages in one WebView loaded from bundled HTML assets, with a five-tab bottom bar
 * that switches which asset page is shown. Every page request goes through an interceptor that
 * fills placeholders from the application object. It serves .nsf-hosted .html pages from local
 * assets, and fetches other .nsf requests over the network with a file cache as fallback. Two
 * JavaScript bridges let the pages call native code for sharing, payment, logout, wait dialogs and
 * photo picking. The photo flow runs camera or gallery, then crop, then upload, chained by request
 * codes in onActivityResult. At start it also asks the server for a newer version and can download
 * the APK, then calls AppVar.update.
 */
package com.galdaro.gxdj.act_manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gxdj.AppVar;
import com.galdaro.gxdj.R;
import com.galdaro.gxdj.modol.constans.Constant;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.modol.pojo.OnHttpResult;
import com.galdaro.gxdj.utils.BitmapUtils;
import com.galdaro.gxdj.utils.FileUploadUtils;
import com.galdaro.gxdj.utils.Http;
import com.galdaro.gxdj.utils.L;
import com.galdaro.gxdj.utils.PermissionUtils;
import com.galdaro.gxdj.utils.Sensitive.SensitivewordFilter;
import com.galdaro.gxdj.utils.SpUtils;
import com.galdaro.gxdj.utils.alipay.AliPayUtil;
import com.galdaro.gxdj.utils.staticutils;
import com.galdaro.gxdj.wxapi.Util;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity that owns the WebView, the tab bar and the pull-to-refresh layout; the view fields
 * below are filled once by initView and initLayoutTab and then read by the tab, refresh and result
 * handlers.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Static so that payResultCallBack, which has no instance, can reach it; it holds the WebView
     * of whichever activity last ran initView.
     */
    private static WebView mWebView;
    private ImageView mTabIv1;
    private ImageView mTabIv2;
    private ImageView mTabIv3;
    private ImageView mTabIv4;
    private ImageView mTabIv5;
    private TextView mTabTv1;
    private TextView mTabTv2;
    private TextView mTabTv3;
    private TextView mTabTv4;
    private TextView mTabTv5;
    private LinearLayout mTab;
    private LinearLayout mTabLL1;
    private LinearLayout mTabLL2;
    private LinearLayout mTabLL3;
    private LinearLayout mTabLL4;
    private LinearLayout mTabLL5;
    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * always falls outside the 2000 ms window.
     */
    private long mkeyTime;
    private Context mContext;
	/**
	 * Horizontal progress dialog for the APK download, created in downFile and dismissed by its
	 * worker thread on success or on error.
	 */
	private ProgressDialog pBar;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Wait dialog opened by the page through showDialog; only the most recent one is kept here for
     * hideDialog to close.
     */
    private ProgressDialog mDialog;
    /**
     * Image chosen by camera or gallery, set under request codes 1 and 2 and read again under 200
     * to upload the image after cropping.
     */
    private Uri mPhotoUri;
    /**
     * Base64 form of the cropped avatar, also written to the userInfo preferences and passed to
     * the page.
     */
    private String mBitmapBase64Str;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //不显示程序的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setStatusBarColor exists only from Lollipop on, hence the version check; any failure
        // here is logged and startup goes on.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); //设置状态栏颜色
                window.setStatusBarColor(Color.parseColor("#4c4948"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mContext = this;
        // Must exist before the page can start a WeChat payment, since PrePayIdAsyncTask sends its
        // request through this object.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        // Must follow requestWindowFeature, which the framework rejects once content is set, and
        // precede initView, whose findViewById calls need the inflated layout.
        setContentView(R.layout.activity_main);
        initView();
        initLayoutTab();
        // The swipe layout is used only on user action (tab clicks and pulls), so fetching it
        // after initView and initLayoutTab is early enough.
        mSwipeLayout = (SwipeRefreshLayout) this.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(onRefreshListener);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light),
                getResources().getColor(android.R.color.holo_blue_light));

        // Asks the server for the current version; on success the callback's obj goes with
        // LinkInfo.Host into the download URL pattern and the update prompt is shown. Failure is
        // ignored, so the prompt is simply skipped.
        AppVar.getVersionByServrer(mContext, new OnHttpResult() {
            @Override
            public void onSuccessful(Object obj) {
                upDataApp(String.format(LinkInfo.downLoadNewAppUrl,LinkInfo.Host,obj.toString()));
            }

            @Override
            public void onFailure(String errorMsg) {

            }
        });
        //检查权限
        PermissionUtils.checkMyPermission(this);
    }

    @SuppressLint("JavascriptInterface")
    private void initView() {
    	// The single PayReq is created here and refilled by each PrePayIdAsyncTask, so initView
    	// has to run before any payment.
    	req = new PayReq();
        mWebView = (WebView) findViewById(R.id.webview);
        // JavaScript and DOM storage are needed by the asset pages and their bridges;
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, before going to the
        // network.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // A wide viewport with overview mode fits page width to the screen, and SINGLE_COLUMN lays
        // content out to fit that column.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load every link itself, so navigation stays in this
            // view and each request passes through shouldInterceptRequest.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // URL placeholders are filled from the application object. With an empty server
                // value, app.server_address becomes LinkInfo.Host; otherwise it becomes
                // LinkInfo.Host plus a slash and the server, so server abc gives Host/abc.
                AppVar app = (AppVar) mContext.getApplicationContext();
                String newUrl = url.replace("app.server_address", app.getServer().length() == 0 ?
                        LinkInfo.Host :
                        LinkInfo.Host + "/" + app.getServer())
                        .replace("app.ou", app.getOu())
                        .replace("app.mail", app.getMail());
                // Routing goes by the lower-cased filled URL. Without .nsf the WebView loads the
                // URL unchanged, .nsf with .html is served from assets, and any other .nsf request
                // goes to the network and cache.
                String lowerUrl = newUrl.toLowerCase();
                //判断是否在路径中包含.nsf或.html，来判断是否为本地。
                L.d("url ==================" + lowerUrl);
                WebResourceResponse res = null;
                boolean isSucess = false;
                String content = "";
                if (!lowerUrl.toLowerCase().contains(".nsf")) {
                    // The default implementation returns null, which tells the WebView to load the
                    // original, unfilled url on its own.
                    res = super.shouldInterceptRequest(view, url);
                } else if (lowerUrl.toLowerCase().contains(".html")) {
                    try {
                        // Only the last path segment names the asset, so a URL ending in
                        // x.nsf/list.html is read from assets/list.html; on IOException res stays
                        // null and the WebView loads the URL itself.
                        InputStream in = MainActivity.this.getResources().getAssets().open(Uri.parse(newUrl).getLastPathSegment());
                        BufferedReader br = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = br.readLine()) != null) {
                            // readLine strips line endings, so a newline is added back after each
                            // line.
                            content += line + "\n";
                        }
                        br.close();

                        //在此处替换修改单位,username,
                        content = content.replace("app.server_address", app.getServer().length() == 0 ?
                                LinkInfo.Host :
                                LinkInfo.Host + "/" + app.getServer())
                                .replace("app.ou", app.getOu())
                                .replace("app.userName", app.getUserName())
                                .replace("app.deptName", app.getDeptName())
                                .replace("app.deptNum", app.getDeptNum());
                        // Closing a ByteArrayInputStream has no effect, so the stream stays
                        // readable for the WebView after the close below.
                        InputStream source = new ByteArrayInputStream(
                                content.getBytes("UTF-8"));
                        res = new WebResourceResponse("text/html", "utf-8",
                                source);
                        source.close();
                        source = null;
                        isSucess = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    //检查网络是否有效.
                    Map<String, String> headerAndContent = null;
                    if (Http.checkNetwork(getApplicationContext())) {

                        if (lowerUrl.toLowerCase().contains("&refresh=false")) {//获取缓存（可以获取缓存，如果没有缓存，则走正常流程）
                            headerAndContent = staticutils
                                    .getCache(newUrl, mContext);
                            // A non-empty cached body is returned at once with the cached MIME
                            // type and no network call; an empty one falls through to the normal
                            // fetch below.
                            content = headerAndContent.get("content");
                            if (!TextUtils.isEmpty(content)) {
                                try {
                                    // 每次新建一个输入流对象
                                    InputStream in = new ByteArrayInputStream(
                                            content.getBytes("UTF-8"));
                                    res = new WebResourceResponse(headerAndContent
                                            .get("mine"), "utf-8", in);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                return res;
                            }
                        }
                        // Http.sendGet reports failure through an error entry in the map; only
                        // when that entry is absent is the body filled, served and cached.
                        headerAndContent = Http.sendGet(newUrl, mContext.getApplicationContext());
                        if (headerAndContent.get("error") == null) {
                            try {
                                content = headerAndContent.get("content");
                                content = content.replace("app.server_address", app.getServer().length() == 0 ?
                                        LinkInfo.Host :
                                        LinkInfo.Host + "/" + app.getServer())
                                        .replace("app.ou", app.getOu())
                                        .replace("app.userName", app.getUserName())
                                        .replace("app.deptName", app.getDeptName())
                                        .replace("app.deptNum", app.getDeptNum());
                                // 每次新建一个输入流对象
                                InputStream in = new ByteArrayInputStream(
                                        content.getBytes("UTF-8"));
                                res = new WebResourceResponse(headerAndContent
                                        .get("mine"), "utf-8", in);
                                in.close();
                                in = null;
                                isSucess = true;
                                // For refresh=true URLs the body is also stored under the matching
                                // refresh=false URL, so a later refresh=false request finds it.
                                // With param=abc,2&db the substring ends two characters before
                                // &db, giving abc, and the key gets param=abc,0 and refresh=false.
                                if (lowerUrl.toLowerCase().contains("&refresh=true")) {
                                    String param = newUrl.substring(newUrl.indexOf("param=") + 6, newUrl.indexOf("&db") - 2);//get param
                                    //同时以 refresh=false 的地址保存一份缓存
                                    String oUrl = newUrl.replace("param=" + param + ",2",
                                            "param=" + param + ",0")
                                            .replace("refresh=true", "refresh=false");

                                    staticutils.setCache(oUrl, headerAndContent
                                            .get("mine"), "utf-8", content, mContext);
                                }
                                // The body is also cached under its own URL, which is what the
                                // offline fallback below and refresh=false lookups read.
                                staticutils.setCache(newUrl, headerAndContent
                                        .get("mine"), "utf-8", content, mContext);

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    // Reached with no network, with an error entry from the fetch, or after an
                    // encoding failure. A cached body is served if one exists; otherwise res stays
                    // null and the WebView tries the load itself.
                    if (!isSucess) {//失败时从缓存读取
                        headerAndContent = staticutils
                                .getCache(newUrl, mContext);
                        String cachedContent = headerAndContent.get("content");

                        if (cachedContent != null) {
                            try {
                                // 每次新建一个输入流对象
                                InputStream in = new ByteArrayInputStream(
                                        cachedContent.getBytes("UTF-8"));
                                res = new WebResourceResponse(headerAndContent
                                        .get("mine"), "utf-8", in);

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return res;
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                try {
                    // The download URL arrives percent-encoded, so it is decoded to plain UTF-8
                    // text before being passed to FileUploadUtils.downFileOpen.
                    String s = URLDecoder.decode(url, "UTF-8");
                    L.d("download   url :   "+s);
                    L.d("下载文件并打开");
                    Toast.makeText(mContext,"开始下载,下载失败请检查手机权限是否打开",Toast.LENGTH_SHORT).show();
                    FileUploadUtils.downFileOpen(mContext,s);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        //加载的网页地址
        mWebView.loadUrl("file:///android_asset/dj_index.html");
        staticutils.setWebView(this, mWebView);

        // Methods of this object become callable from page JavaScript as androidFeature.name(...).
        // From API 17 only methods marked @JavascriptInterface are exposed, and they run on a
        // WebView background thread, which is why the dialog methods post to runOnUiThread.
        mWebView.addJavascriptInterface(new Object() {
            //分享
            @JavascriptInterface
            public void shareUrl(String url, String title, String description) {
                AppVar app = (AppVar) mContext.getApplicationContext();
                // Only the server and ou placeholders are filled here, with the same empty-server
                // rule as the request interceptor. The shared link carries the bundled app logo as
                // thumbnail, offers four targets and reports results through umShareListener.
                url = url.replace("app.server_address", app.getServer().length() == 0 ?
                        LinkInfo.Host :
                        LinkInfo.Host + "/" + app.getServer())
                        .replace("app.ou", app.getOu());
                UMWeb web = new UMWeb(url);
                web.setTitle(title);//标题
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
                UMImage thumb = new UMImage(mContext, bitmap);
                web.setThumb(thumb);  //缩略图
                web.setDescription(description);//描述
                new ShareAction(MainActivity.this)
                        .withMedia(web)
                        .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(umShareListener)
                        .open();
            }

            @JavascriptInterface
            public void aliPay(String orderNo, String title, String describe, String totolFee) {
                L.d("orderNo: " + orderNo +
                        "    title :" + title +
                        "   describe:" + describe +
                        "   totolFee:" + totolFee);
                // The page supplies order details and amount as strings, and they go to
                // AliPayUtil.pay unchanged and in the same order.
                AliPayUtil alipay = new AliPayUtil(MainActivity.this);
                alipay.pay(orderNo, title, describe, totolFee);
            }

            //微信支付
            @JavascriptInterface
            public void wechatPay(String body, String total_fee, String out_trade_no) {
                // The task runs the order request off the main thread. Its arguments are url,
                // body, order number and fee; out_trade_no goes ahead of total_fee here, unlike
                // the parameter order of this method.
                PrePayIdAsyncTask payTask = new PrePayIdAsyncTask();
                payTask.execute(Constant.PayUrl, body, out_trade_no, total_fee);
            }

            @JavascriptInterface
            public void logout() {
                // Clears the stored user info and all cookies so the next session starts logged
                // out, then opens LoginActivity and finishes this activity so back does not return
                // here.
                SpUtils.clean(mContext, "userInfo");
                //清除cookie
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                if (LinkInfo.Host.equals("192.168.10.202")) {
                    startActivity(new Intent(mContext, LoginActivity.class));
                } else {
                    startActivity(new Intent(mContext, LoginActivity.class));
                }
                finish();
            }
            @JavascriptInterface
            public boolean checkSensitive(String str){
               // Passes the filter's verdict straight back to the calling JavaScript as a boolean.
               return SensitivewordFilter.chekeStringIsContainsSensitive(str);
            }

            @JavascriptInterface
            public void showDialog(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each call creates a new dialog and overwrites mDialog, so hideDialog
                        // closes only the most recent one.
                        mDialog = new ProgressDialog(mContext);
                        mDialog.setTitle("请稍候");
                        mDialog.setMessage(msg);
                        mDialog.show();
                    }
                });
            }

            @JavascriptInterface
            public void hideDialog() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null until showDialog has run once, so hiding before any show does
                        // nothing.
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                    }
                });
            }

        }, "androidFeature");
        // Exposed to JavaScript as photo. Request code 1 is the camera and 2 the gallery, and
        // onActivityResult sends both on to cropping.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void takePhoto() {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                dialog.setTitle("选择图片方式")
                        .setMessage("请选择头像选择方式");
                dialog.setNegativeButton("拍照", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        L.d("拍照。。。。。");
                        Intent intent_c = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent_c, 1);
                    }
                }).setPositiveButton("本地", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, 2);
                    }
                }).show();
            }
        }, "photo");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the WebView blocks HTTP subresources on HTTPS pages by default; this
            // setting lets them load.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Calls the page's refreshPage function on every resume, including the first one right
        // after onCreate.
        mWebView.loadUrl("javascript:refreshPage()");
    }

    /**
     * Binds the five tab icons, labels and containers; all five containers share this activity's
     * onClick, which tells them apart by view id.
     */
    private void initLayoutTab() {
        mTab = (LinearLayout) findViewById(R.id.TabLayout);

        mTabIv1 = (ImageView) findViewById(R.id.image1);
        mTabIv2 = (ImageView) findViewById(R.id.image2);
        mTabIv3 = (ImageView) findViewById(R.id.image3);
        mTabIv4 = (ImageView) findViewById(R.id.image4);
        mTabIv5 = (ImageView) findViewById(R.id.image5);
        mTabTv1 = (TextView) findViewById(R.id.text1);
        mTabTv2 = (TextView) findViewById(R.id.text2);
        mTabTv3 = (TextView) findViewById(R.id.text3);
        mTabTv4 = (TextView) findViewById(R.id.text4);
        mTabTv5 = (TextView) findViewById(R.id.text5);
        mTabLL1 = (LinearLayout) findViewById(R.id.tab1);
        mTabLL2 = (LinearLayout) findViewById(R.id.tab2);
        mTabLL3 = (LinearLayout) findViewById(R.id.tab3);
        mTabLL4 = (LinearLayout) findViewById(R.id.tab4);
        mTabLL5 = (LinearLayout) findViewById(R.id.tab5);
        mTabLL1.setOnClickListener(this);
        mTabLL2.setOnClickListener(this);
        mTabLL3.setOnClickListener(this);
        mTabLL4.setOnClickListener(this);
        mTabLL5.setOnClickListener(this);
    }

    /**
     * Resets all five tabs to the default text colour and unselected icons, then highlights tab i
     * and loads its asset page. An i outside 1 to 5 leaves every tab unselected and the page
     * unchanged.
     */
    private void setSelectPage(int i) {
        // 重置颜色
        mTabTv1.setTextColor(Color.parseColor("#666666"));
        mTabTv2.setTextColor(Color.parseColor("#666666"));
        mTabTv3.setTextColor(Color.parseColor("#666666"));
        mTabTv4.setTextColor(Color.parseColor("#666666"));
        mTabTv5.setTextColor(Color.parseColor("#666666"));

        mTabIv1.setImageResource(R.mipmap.icon_index_b);
        mTabIv2.setImageResource(R.mipmap.icon_zzjg);
        mTabIv3.setImageResource(R.mipmap.icon_tzgg);
        mTabIv4.setImageResource(R.mipmap.icon_dqhd);
        mTabIv5.setImageResource(R.mipmap.icon_person);
        switch (i) {
            case 1:
                mSwipeLayout.setEnabled(true);
                mTabTv1.setTextColor(Color.parseColor("#e82221"));
                mTabIv1.setImageResource(R.mipmap.icon_index);
                mWebView.loadUrl("file:///android_asset/dj_index.html");
                break;
            case 2:
                mSwipeLayout.setEnabled(true);
                mTabTv2.setTextColor(Color.parseColor("#e82221"));
                mWebView.loadUrl("file:///android_asset/dj_hsxz.html");
                mTabIv2.setImageResource(R.mipmap.icon_zzjg_r);
                break;
            case 3:
                mSwipeLayout.setEnabled(true);
                mTabTv3.setTextColor(Color.parseColor("#e82221"));
                mWebView.loadUrl("file:///android_asset/dj_manageService.html");
                mTabIv3.setImageResource(R.mipmap.icon_tzgg_r);
                break;
            case 4:
                mSwipeLayout.setEnabled(true);
                mTabTv4.setTextColor(Color.parseColor("#e82221"));
                mWebView.loadUrl("file:///android_asset/dj_studyService.html");
                mTabIv4.setImageResource(R.mipmap.icon_dqhd_r);
                break;
            case 5:
                // The personal page turns pull-to-refresh off, and the refresh handler has no
                // action for its URL either.
                mSwipeLayout.setEnabled(false);
                mTabTv5.setTextColor(Color.parseColor("#e82221"));
                mWebView.loadUrl("file:///android_asset/dj_person.html");
                mTabIv5.setImageResource(R.mipmap.icon_person_r);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab1:
                setSelectPage(1);
                break;
            case R.id.tab2:
                setSelectPage(2);
                break;
            case R.id.tab3:
                setSelectPage(3);
                break;
            case R.id.tab4:
                setSelectPage(4);
                break;
            case R.id.tab5:
                setSelectPage(5);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed here. A press more than 2000 ms after the stored time shows
            // the hint and restarts the window, and a press within it finishes the activity.
            // Presses at 0 and 1500 ms exit; presses at 0 and 2500 ms show the hint twice.
            if (System.currentTimeMillis() - mkeyTime > 2000) {
                mkeyTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //获取分享的回调状态
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            L.d("share    platform" + platform);
            Toast.makeText(mContext, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(mContext, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            if (t != null) {
                L.d("share   throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(mContext, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };
    //下拉刷新
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Waits 1500 ms before the handler stops the spinner and asks the page to reload,
            // rather than reloading at once.
            mHandler.sendEmptyMessageDelayed(1, 1500);
        }
    };
    /**
     * Created during field initialisation on the main thread, so it posts to the main looper and
     * may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mSwipeLayout.setRefreshing(false);
                    // The four pages with a refresh action all call getIndexData('true',2); on any
                    // other URL the handler only stops the spinner.
                    if (mWebView.getUrl().equals("file:///android_asset/dj_index.html")) {
                        mWebView.loadUrl("javascript:getIndexData('true',2)");
                    } else if (mWebView.getUrl().equals("file:///android_asset/dj_manageService.html")) {
                        mWebView.loadUrl("javascript:getIndexData('true',2)");
                    } else if (mWebView.getUrl().equals("file:///android_asset/dj_studyService.html")) {
                        mWebView.loadUrl("javascript:getIndexData('true',2)");
                    } else if (mWebView.getUrl().equals("file:///android_asset/dj_hsxz.html")) {
                        mWebView.loadUrl("javascript:getIndexData('true',2)");
                    }
                    break;
            }
        }
    };

    /**
     * Chains the avatar flow: codes 1 and 2 set mPhotoUri and start cropping, and the crop result
     * comes back as code 200. A null data intent skips all handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case 200:
                    final AppVar app = (AppVar) mContext.getApplicationContext();
                    //裁剪后返回的头像
                    Bitmap bitmap = data.getParcelableExtra("data");
                    if (bitmap != null) {
                        mBitmapBase64Str = BitmapUtils.bitmapToBase64(bitmap);
                        //保存头像到缓存中
                        SpUtils.put(mContext, "userInfo", "photo", mBitmapBase64Str);
                        mWebView.loadUrl("javascript:setUserPhotoImage('" + mBitmapBase64Str + "')");
                    }
                    // The upload name is the current time as fourteen digits from year down to
                    // second, plus .jpg.
                    final String filename = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
                    try {
                        // The upload reads the full image at mPhotoUri, the one picked before
                        // cropping, not the 100 by 100 crop. Its bytes are read into memory here
                        // so the background thread only sends them, and any failure is logged.
                        final InputStream in = mContext.getContentResolver().openInputStream(mPhotoUri);

                        ByteArrayOutputStream read = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        for (int n; (n = in.read(chunk)) != -1; ) {
                            read.write(chunk, 0, n);
                        }
                        final byte[] buff = read.toByteArray();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The URL always joins Host, a slash and the server value, with ou
                                // as the second format argument, and the app's cookies go with the
                                // request.
                                FileUploadUtils.sendPost(mContext,
                                        String.format(LinkInfo.postUserPhotoUrl,
                                                LinkInfo.Host + "/" + app.getServer(),
                                                app.getOu()),
                                        filename + ".jpg", app.getCookies(), buff);
                            }
                        }).start();
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    Bundle bundle = data.getExtras();
                    //获取相机返回的结果
                    if (data.getData() == null) {
                        // When the camera returns no URI, its thumbnail bitmap in the data extra
                        // is saved to the media store and the URI of that new entry is used.
                        mPhotoUri = Uri.parse(MediaStore.Images.Media.insertImage(mContext.getContentResolver(),
                                (Bitmap) bundle.get("data"), null, null));
                    } else {
                        mPhotoUri = data.getData();
                    }
                    cropImg(mPhotoUri);
                    break;
                case 2:
                    mPhotoUri = data.getData();
                    cropImg(mPhotoUri);
                    break;
            }
        }

    }

    //裁剪头像
    private void cropImg(Uri uri) {
        Intent intent = new Intent();
        intent.setAction("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");//uri是已经选择的图片Uri
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 100);// 输出图片大小
        intent.putExtra("outputY", 100);
        // return-data true makes the cropper put the bitmap in the data extra, which the 200
        // branch reads.
        intent.putExtra("return-data", true);
        try {
            // With no app for the crop action, startActivityForResult throws; the toast reports it
            // and the flow stops with no upload.
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, "没有可以裁剪图片的应用", Toast.LENGTH_SHORT).show();
        }
    }

    //提示更新版本
    private void upDataApp(final String path) {
        // Either button closes the dialog; only the update button starts downFile with the built
        // URL.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("是否要更新");
        b.setMessage("检测到新版本，是否立即更新？");
        b.setNegativeButton("现在更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downFile(path);
            }
        });
        b.setNeutralButton("稍后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(mContext, "取消更新", Toast.LENGTH_SHORT).show();
            }
        });
        b.create().show();
    }

    private void downFile(final String url) {
        // With external storage mounted the APK is fetched in-app; otherwise the URL is opened
        // with ACTION_VIEW for another app to handle.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            pBar = new ProgressDialog(this);
            pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pBar.setTitle("正在下载");
            pBar.setMessage("请稍候...\n小提示:如果应用无法安装可以先卸载掉旧版本，在内存卡根目录找到下载好的APK就可以点击安装了");
            pBar.setProgress(0);
            pBar.setCancelable(false);
            pBar.show();
            new Thread() {
                @Override
                public void run() {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    HttpResponse response;
                    try {
                        response = client.execute(get);
                        // A non-200 status becomes an IOException so it takes the same path as I/O
                        // errors: trace logged, dialog dismissed, no install.
                        if (response.getStatusLine().getStatusCode() != 200) {
                            throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
                        }
                        HttpEntity entity = response.getEntity();
                        // 获取文件的大小
                        int length = (int) entity.getContentLength();
                        pBar.setMax(100);
                        InputStream is = entity.getContent();
                        FileOutputStream fileOutputStream = null;
                        if (is != null) {
                            // The APK is written under a fixed name in the external storage root,
                            // and FileOutputStream replaces any earlier download of that name.
                            File file = new File(
                                    Environment.getExternalStorageDirectory(),
                                    "智慧党建.apk");
                            fileOutputStream = new FileOutputStream(file);
                            byte[] buf = new byte[1024];
                            int ch;
                            int process = 0;
                            while ((ch = is.read(buf)) != -1) {
                                fileOutputStream.write(buf, 0, ch);
                                process += ch;
                                // 文件大小未知或过小时不更新进度
                                if (length >= 100) {
                                    // With length 5000, length/100 is 50, so after 2500 bytes the
                                    // bar shows 50 of its maximum 100.
                                    pBar.setProgress(process / (length / 100));
                                }
                            }
                        }
                        // 清楚缓存并关闭流
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }
                        pBar.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "下载完毕，即将进入安装", Toast.LENGTH_SHORT).show();
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                AppVar.update(mContext);
                            }
                        });
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        pBar.dismiss();
                    } catch (IOException e) {
                        e.printStackTrace();
                        pBar.dismiss();
                    }
                }
            }.start();
        } else {
            Toast.makeText(this, "没有检测到内存卡,即将开启外部浏览器下载", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            startActivity(intent);
        }
    }

    /**
     * Reloads the payment record page in the static WebView, so callers need no activity instance.
     */
    public static void payResultCallBack() {
        mWebView.loadUrl("file:///android_asset/dj_myDf.html");
    }
    /**
     * 微信 API
     */
    private IWXAPI msgApi;
	private PayReq req;
	/**
	 * Reply map of the last order request, kept after the task ends.
	 */
	private Map<String,String> mPayMap;

    /**
     * Runs the order request off the main thread and, back on it, fills, signs and sends the
     * payment request while a modal dialog covers the wait.
     */
    private class PrePayIdAsyncTask extends AsyncTask<String, Void, Map<String,String>> {
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {	
        	super.onPreExecute();
        	 dialog = ProgressDialog.show(MainActivity.this, "提示", "正在提交订单");
        }
		@Override
		protected Map<String,String> doInBackground(String... params) {
			// params[0] is the order URL; params[1] to params[3] are body, order number and fee,
			// in the order wechatPay passes them.
			String url = String.format(params[0]);
			String entity = Util.getProductArgs(params[1], params[2], params[3]);
			byte[] buf = Util.httpPost(url, entity);
			String content = new String(buf);
			// The reply bytes become a String in the platform default charset and are parsed as
			// XML into a key-value map.
			Map<String,String> xml= Util.decodeXml(content);
			return xml;
		}	
		@Override
		protected void onPostExecute(Map<String,String> result) {
		    super.onPostExecute(result);
		    if (dialog != null) {
		    	dialog.dismiss();
		    }
		    mPayMap = result;
            L.d("mPayMap:  "+mPayMap);
			req.appId = "YOUR_WECHAT_APP_ID";
			req.partnerId = "YOUR_WECHAT_PARTNER_ID";
			if (mPayMap != null) {
				// The prepay id from the reply fills both prepayId and package, the latter with a
				// prepay_id= prefix.
				req.prepayId=mPayMap.get("prepay_id");
				req.packageValue = "prepay_id="+mPayMap.get("prepay_id");
            }else{
                Toast.makeText(MainActivity.this,"prepayid为空",Toast.LENGTH_SHORT).show();
            }
			// A fresh nonce and timestamp are generated for each request.
			req.nonceStr= Util.getNonceStr();
			req.timeStamp = String.valueOf(Util.genTimeStamp());
			// The six signed fields are added in ascending key order, appid through timestamp, and
			// each value is read from req after it is set, so the signature covers the values that
			// are sent.
			List<NameValuePair> signParams = new LinkedList<>();
			signParams.add(new BasicNameValuePair("appid", req.appId));
			signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
			signParams.add(new BasicNameValuePair("package", req.packageValue));
			signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
			signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
			signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
			req.sign= Util.genAppSign(signParams);
			msgApi.registerApp("YOUR_WECHAT_APP_ID");
			msgApi.sendReq(req);
		}
    }

}
