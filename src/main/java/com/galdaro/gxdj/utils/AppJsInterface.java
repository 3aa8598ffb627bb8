/*
 * Exposes methods to script running in a WebView; each @JavascriptInterface method can be called
 * from the page once this object is registered. Getters read the logged-in user's details from the
 * AppVar application object. postData swaps placeholders and forwards a POST through
 * Http.sendPost. put and get keep a string map for this instance only. The remaining methods start
 * activities or the camera with values passed in by script. Each instance is bound to the context
 * it is built with, whose application must be an AppVar.
 */
package com.galdaro.gxdj.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.galdaro.gxdj.AppVar;
import com.galdaro.gxdj.act_manager.LoginActivity;
import com.galdaro.gxdj.act_manager.ReturnActivity;
import com.galdaro.gxdj.act_manager.SignActivity;
import com.galdaro.gxdj.act_manager.VideoActivity;
import com.galdaro.gxdj.act_manager.WebViewActivity;
import com.galdaro.gxdj.act_manager.home.TabActivity;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.modol.pojo.OnHttpResult;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AppJsInterface {
    private AppVar appVar;
    private Context context;
    /**
     * Values live only as long as this instance and are lost when it is recreated.
     */
    private Map<String,String> appSession = new HashMap<>();
    /**
     * Read once at construction and never refreshed; getAccount instead reads AppVar on each call.
     */
    private String account;
    public AppJsInterface(Context context){
        this.context = context;
        this.appVar = (AppVar) context.getApplicationContext();
        this.account = appVar.getAccount();
    }

    @JavascriptInterface
    public String getUserName(){
        return appVar.getUserName();
    }

    @JavascriptInterface
    public String getRoles(){
        // Returns the Vector's toString form, so roles a and b give [a, b], or an empty string
        // when no roles are set.
        Vector<String> vector = appVar.getRoles();
        String role = "";
        if(vector != null){
            role +=vector.toString();
        }
        return role;
    }

    @JavascriptInterface
    public String getUserJob(){
        return appVar.getUserJob();
    }

    @JavascriptInterface
    public String getOu(){
        return appVar.getOu();
    }

    @JavascriptInterface
    public String getDeptNum(){
        return appVar.getDeptNum();
    }

    @JavascriptInterface
    public String getDeptName(){
        return appVar.getDeptName();
    }

    @JavascriptInterface
    public String getAccount(){
        return appVar.getAccount();
    }
    @JavascriptInterface
    public String getServerAddress(){
        // Returns the bare Host, without the server segment that postData adds for
        // app.server_address.
        return LinkInfo.Host;
    }

    @JavascriptInterface
    public String postData(String url,String param){
        // The URL gets Host/server when a server is set, but param gets the bare Host; app.ou
        // becomes the fixed LinkInfo.ou, not AppVar's ou.
        url = url.replace("app.server_address",appVar.getServer().length() == 0 ? LinkInfo.Host:LinkInfo.Host + "/" +appVar.getServer());
        url = url.replace("app.ou", LinkInfo.ou);
        param = param.replace("app.server_address",LinkInfo.Host);
        param = param.replace("app.ou", LinkInfo.ou);
        // The callback does nothing, so script receives only the string that sendPost returns.
        return Http.sendPost(url,param,context.getApplicationContext(), true, new OnHttpResult() {
            @Override
            public void onSuccessful(Object msg) {

            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }
    @JavascriptInterface
    public void logout(){
        // Clears the stored userInfo preferences and all cookies, so the next login starts without
        // the old session.
        SpUtils.clean(context,"userInfo");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        if(LinkInfo.Host.equals("192.168.10.202")){
            context.startActivity(new Intent(context, LoginActivity.class));
        }else{
            context.startActivity(new Intent(context,LoginActivity.class));
        }
    }

    @JavascriptInterface
    public void takePicture() {
        //创建File对象，用于存储拍照后的图片
        File outputImage = new File(Environment.getExternalStorageDirectory(),"output_image.jpg");
        try {
            if(outputImage.exists()) {
                outputImage.delete();
            }
            // A failure to create the file is only logged, and the camera is still launched with
            // the same Uri.
            outputImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri imageUri= Uri.fromFile(outputImage);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Started without requesting a result, so the page is not told when the picture has been
        // taken.
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void put(String key,String value){
        appSession.put(key,value);
    }
    @JavascriptInterface
    public String get(String key){
        // A missing key returns an empty string rather than null.
        if(appSession.containsKey(key)){
            return appSession.get(key);
        }
        return "";
    }
    @JavascriptInterface
    public void startRerutnActivity(String unid,String flag){
        // unid and flag are passed as extras under the same names for ReturnActivity.
        Intent intent = new Intent(context, ReturnActivity.class);
        intent.putExtra("unid",unid);
        intent.putExtra("flag",flag);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void startSignActivity(){
        L.d("startSignActivity");
        Intent intent = new Intent(context, SignActivity.class);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void playVideo(String url,String name){
        // The name argument travels under the title extra.
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("title",name);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void playMP3Page(String url,String mp3Url, String musicName, String musicAuthor){
        // Opens a new WebViewActivity with the page url and the audio details as extras.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("mp3Url",mp3Url);
        intent.putExtra("musicName",musicName);
        intent.putExtra("musicAuthor",musicAuthor);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void startActZB(String deptNums){
        Intent intent = new Intent(context, TabActivity.class);
        // deptNums is passed on exactly as script sent it.
        intent.putExtra("deptNums",deptNums);
        L.d("deptNums:  " +deptNums);
        context.startActivity(intent);
    }
    @JavascriptInterface
    public void startWebAct(String url){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url",url);
        context.startActivity(intent);
    }
    @JavascriptInterface
    public String getPhotoBase64(){
        String base64Img = SpUtils.get(context,"userInfo","photo");
        // A stored value of one character or less is treated as no photo, so script gets an empty
        // string.
        if(base64Img.length() <= 1){
            base64Img = "";
        }
        return base64Img;
    }
}
