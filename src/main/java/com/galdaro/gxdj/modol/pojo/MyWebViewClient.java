/*
 * Intercepts WebView requests so that document-server pages (URLs containing .nsf) are rewritten
 * with the logged-in user's details and served by the app. Placeholder tokens such as
 * app.server_address, app.ou and app.mail in the URL, and app.userName, app.deptName and
 * app.deptNum in page bodies, are replaced with values from the AppVar application object. URLs
 * that also contain .html are read from a same-named asset; others are fetched with Http.sendGet,
 * and the rewritten body is saved with staticutils.setCache. When neither step succeeds, the
 * cached copy for the same rewritten URL is served instead.
 */
package com.galdaro.gxdj.modol.pojo;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdaro.gxdj.AppVar;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.utils.Http;
import com.galdaro.gxdj.utils.staticutils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MyWebViewClient extends WebViewClient {
    private Context mContext;
    public MyWebViewClient(Context context){
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false keeps every navigation inside this WebView rather than handing it to
        // another app.
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The application context must be an AppVar or this cast throws. The server address
        // becomes Host alone when the server is empty, or Host/server otherwise, so Host h and
        // server s give h/s.
        AppVar appVar = (AppVar) mContext.getApplicationContext();

        //查找url中的app.server_address，并将它们替换为登录后的服务器地址
        String newUrl = url.replace("app.server_address",appVar.getServer().length() == 0 ? LinkInfo.Host:LinkInfo.Host + "/" +appVar.getServer());
        newUrl = newUrl.replace("app.ou", appVar.getOu());
        newUrl = newUrl.replace("app.mail", appVar.getMail());

        // The lowercase copy is used only for the extension checks, so .NSF or .HTML also match;
        // newUrl keeps its case for loading and as the cache key.
        String loadUrl = newUrl.toLowerCase();
        WebResourceResponse webResourceResponse = null;
        boolean isSucess = false;
        if(loadUrl.toLowerCase().contains(".nsf")) {
            //判断是否是notes链接
            Map<String, String> map = null;
            String html = "";
            if (loadUrl.toLowerCase().contains(".html")) {   //判断是否是html文件
                //从本地读取html文件
                try {
                    InputStream inputStream = mContext.getResources().getAssets().open(Uri.parse(newUrl).getLastPathSegment());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String str;
                    while ((str = bufferedReader.readLine()) != null) {
                        // readLine strips line endings, so lines are rejoined with \n and the page
                        // always ends with a newline.
                        html += str + "\n";
                    }
                    bufferedReader.close();
                    // Same substitutions as the URL plus the user and department fields; app.mail
                    // is not replaced in the body.
                    html = html.replace("app.server_address",appVar.getServer().length() == 0 ? LinkInfo.Host:LinkInfo.Host + "/" +appVar.getServer());
                    html = html.replace("app.ou", appVar.getOu());
                    html = html.replace("app.userName", appVar.getUserName());
                    html = html.replace("app.deptName", appVar.getDeptName());
                    html = html.replace("app.deptNum", appVar.getDeptNum());

                    //获得字节流用于传入
                    InputStream source = new ByteArrayInputStream(html.getBytes("UTF-8"));
                    webResourceResponse = new WebResourceResponse("text/html", "utf-8", source);
                    // Closing a ByteArrayInputStream has no effect, so the response can still read
                    // it afterwards.
                    source.close();
                    isSucess = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else { //不是html文件就走网络模式
                // With no network, the request goes straight to the cache fallback below.
                if(Http.checkNetwork(mContext)){
                    map = Http.sendGet(newUrl, mContext.getApplicationContext());
                    // A non-null error entry marks a failed request; the body stays unset and the
                    // cache is used.
                    if (map.get("error") == null) {
                        try {
                            html = map.get("content");
                            html = html.replace("app.server_address",appVar.getServer().length() == 0 ? LinkInfo.Host:LinkInfo.Host + "/" +appVar.getServer());
                            html = html.replace("app.ou", appVar.getOu());
                            html = html.replace("app.userName", appVar.getUserName());
                            html = html.replace("app.deptName", appVar.getDeptName());
                            html = html.replace("app.deptNum", appVar.getDeptNum());
                            //获得字节流用于传入
                            InputStream source = new ByteArrayInputStream(html.getBytes("UTF-8"));
                            // The MIME type comes from the map's mine entry, while the encoding is
                            // fixed at utf-8 to match the bytes built above.
                            webResourceResponse = new WebResourceResponse(map.get("mine"), "utf-8", source);
                            source.close();
                            isSucess = true;
                            // The already-rewritten html is cached under the rewritten URL, so a
                            // later fallback serves it without substituting again.
                            staticutils.setCache(newUrl,map.get("mine"),"utf-8",html,mContext);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
            // Reached when the asset read or the fetch failed, or when there was no network.
            if(isSucess == false){
                //网络模式失败后，就读取缓存
                map = staticutils.getCache(newUrl,mContext);
                html = map.get("content");
                // With no cached content the method returns null, and the WebView then loads the
                // URL itself.
                if(html != null){
                    try {
                        //获得字节流用于传入
                        InputStream source = new ByteArrayInputStream(html.getBytes("UTF-8"));
                        webResourceResponse = new WebResourceResponse(map.get("mine"), "utf-8", source);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{//不是notes链接就用super的处理模式
            // The base WebViewClient returns null here, so the WebView loads other URLs normally.
            webResourceResponse = super.shouldInterceptRequest(view, url);
        }
        return webResourceResponse;
    }
}
