/*
 * Holds the logged-in user's session as one Application object that any code can reach through a
 * static accessor, and offers two static helpers for updating the app. onCreate stores the
 * instance, so getInstance returns null until Android has created the application.
 * getVersionByServrer fetches a JSON file from the host in LinkInfo.Host and passes the apk name
 * on only when the server's versionCode is higher than the installed one. update then opens a
 * fixed apk file on external storage in the system installer. The session fields start as empty
 * strings and change only through their setters.
 */
package com.galdaro.gxdj;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.modol.pojo.OnHttpResult;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.Vector;

import org.json.JSONObject;

/**
 * 全局应用，保存登录后的会话信息
 */
public class AppVar extends Application {

    /**
     * Static so that code without a Context, such as SensitivewordFilter, can reach the
     * application and its assets.
     */
    private static AppVar instance;

    private String server = "";
    private String ou = "";
    private String mail = "";
    private String userName = "";
    private String deptName = "";
    private String deptNum = "";
    private String cookies = "";
    private String account = "";
    private String password = "";
    private String userJob = "";
    /**
     * A Vector, so each of its methods is synchronized; setRoles replaces the whole object instead
     * of changing its contents.
     */
    private Vector<String> roles = new Vector<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        instance = this;
    }

    public static AppVar getInstance() {
        return instance;
    }

    /**
     * 读取服务器 /app/version.json（versionCode 与 apkName），比本机新时回调 apk 文件名
     */
    public static void getVersionByServrer(final Context context, final OnHttpResult onHttpResult) {
        // The request is asynchronous, so this method returns at once and the result arrives later
        // in the callback.
        new HttpUtils().send(HttpRequest.HttpMethod.GET, "http://" + LinkInfo.Host + "/app/version.json",
                new RequestParams(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject obj = new JSONObject(responseInfo.result);
                            int installed = context.getPackageManager()
                                    .getPackageInfo(context.getPackageName(), 0).versionCode;
                            // An equal or lower server version fires neither callback, so callers
                            // hear nothing when the app is current; e.g. server 12 and installed
                            // 11 passes apkName on, while server 11 does nothing.
                            if (obj.getInt("versionCode") > installed) {
                                onHttpResult.onSuccessful(obj.getString("apkName"));
                            }
                        } catch (Exception e) {
                            // Catches malformed JSON, a missing versionCode or apkName key, and an
                            // unknown package name; the message passed on may be null.
                            onHttpResult.onFailure(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String msg) {
                        // Network and HTTP errors pass on the library's message unchanged.
                        onHttpResult.onFailure(msg);
                    }
                });
    }

    /**
     * 安装下载到内存卡根目录的新版本
     */
    public static void update(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The context may not be an Activity, and starting an activity from a non-activity context
        // needs this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The file name is fixed, so the apk must have been saved under exactly this name at the
        // external storage root; the apkName returned by getVersionByServrer is not used here.
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "智慧党建.apk")),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public String getServer() { return server; }
    public void setServer(String server) { this.server = server; }
    public String getOu() { return ou; }
    public void setOu(String ou) { this.ou = ou; }
    public String getMail() { return mail; }
    public void setMail(String mail) { this.mail = mail; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getDeptName() { return deptName; }
    public void setDeptName(String deptName) { this.deptName = deptName; }
    public String getDeptNum() { return deptNum; }
    public void setDeptNum(String deptNum) { this.deptNum = deptNum; }
    public String getCookies() { return cookies; }
    public void setCookies(String cookies) { this.cookies = cookies; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getUserJob() { return userJob; }
    public void setUserJob(String userJob) { this.userJob = userJob; }
    /**
     * Returns the live Vector, so a caller that changes it changes the session's roles.
     */
    public Vector<String> getRoles() { return roles; }
    public void setRoles(Vector<String> roles) { this.roles = roles; }
}
