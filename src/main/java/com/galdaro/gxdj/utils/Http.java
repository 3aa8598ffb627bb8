/*
 * Network helpers built around the session state in AppVar. sendLoginHttp must succeed first: it
 * stores the login cookie and the server path from the redirect target. getUserMsg, sendGet and
 * sendPost then send that cookie, and getUserMsg also builds its URL from the server path.
 * getUserMsg copies profile fields into AppVar and into the "1q2w3errtd" preferences.
 * setUserMsgAppVar reloads them from there later. getPhotoTime reads a per-account timestamp from
 * the local SQLite photo table, and getUserMsg sends it as a query parameter.
 */
package com.galdaro.gxdj.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.galdaro.gxdj.AppVar;
import com.galdaro.gxdj.modol.constans.Constant;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.modol.pojo.OnHttpResult;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP工具类
 *
 */
public class Http {
    /**
     * 检查网络
     *
     * @return boolean 是否网络正常
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
        // True as soon as any network reports CONNECTED; false when none does or the array is
        // empty.
        boolean netStatus = false;
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                netStatus = true;
                break;
            }
        }
        return netStatus;
    }

    /**
     * 获取用户信息并保存到本地
     */
    public static void getUserMsg(final Context context) {
        final AppVar appVar = (AppVar) context.getApplicationContext();
        SharedPreferences sf = context.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sf.edit();
        // The server segment comes from AppVar, filled in by sendLoginHttp from its redirect
        // response.
        final String url = "http://" + LinkInfo.Host + "/" + appVar.getServer() +
                "/combestbkc/galdaro_mopcontroller.nsf/CBXsp_getUserMsg.xsp";
        HttpUtils http = new HttpUtils();
        L.d("获取用户信息地址： " + url);
        RequestParams params = new RequestParams();
        params.setHeader("cookie", appVar.getCookies());
        // Sends 0 when the account has no stored photo row.
        params.addQueryStringParameter("time", getPhotoTime(context, appVar.getAccount()) + "");
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack() {
            @Override
            public void onSuccess(ResponseInfo responseInfo) {
                L.d("获取用户信息 :  " + responseInfo.result.toString());

                try {
                    JSONObject obj = new JSONObject(responseInfo.result.toString());
                    // optString returns "" for absent keys, so missing fields become empty strings
                    // rather than errors.
                    String ou = obj.optString("ou");
                    String userName = obj.optString("userName");
                    String deptName = obj.optString("deptName");
                    String deptNum = obj.optString("deptNum");
                    String mail = obj.optString("mail");
                    String etJobTitle = obj.optString("etJobTitle");
                    JSONArray rolesJson = obj.optJSONArray("roles");
                    Vector<String> roles = new Vector<String>();
                    // A missing "roles" array leaves the roles as an empty Vector.
                    if (rolesJson != null) {
                        for (int i = 0; i < rolesJson.length(); i++) {
                            roles.add(rolesJson.optString(i));
                        }
                    }
                    appVar.setDeptName(deptName);
                    appVar.setDeptNum(deptNum);
                    appVar.setRoles(roles);
                    appVar.setUserName(userName);
                    appVar.setOu(ou);
                    appVar.setMail(mail);
                    appVar.setUserJob(etJobTitle);
                    // Only these four fields are persisted; mail, job title and roles live only in
                    // AppVar until the next fetch.
                    editor.putString("deptName", deptName);
                    editor.putString("userName", userName);
                    editor.putString("ou", ou);
                    editor.putString("deptNum", deptNum);
                    editor.commit();
                    String photo = obj.optString("photo");
                    // An empty photo value leaves any previously stored photo untouched.
                    if (photo.length() > 0) {
                        SpUtils.put(context, "userInfo", "photo", photo);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON sets only ou to "combestwp" and leaves the other
                    // AppVar fields as they were.
                    appVar.setOu("combestwp");
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                L.d("获取用户信息失败   :" + e.getMessage());
                Toast.makeText(context, "获取用户信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 更新用户信息至AppVar
     *
     * @param context
     */
    public static void setUserMsgAppVar(Context context) {
        // Restores the fields saved by getUserMsg plus account and password, using "" for any key
        // never written.
        AppVar appVar = (AppVar) context.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("1q2w3errtd",
                Context.MODE_PRIVATE);
        appVar.setDeptName(sp.getString("deptName", ""));
        appVar.setDeptNum(sp.getString("deptNum", ""));
        appVar.setUserName(sp.getString("userName", ""));
        appVar.setOu(sp.getString("ou", ""));
        appVar.setAccount(sp.getString("account", ""));
        appVar.setPassword(sp.getString("password", ""));
    }

    /**
     * 获取用户本地照片存储时间
     *
     * @param context
     * @param account
     */
    public static long getPhotoTime(Context context, String account) {
        // Stays 0 when there is no row or the query fails.
        long time = 0;
        // 转义单引号，避免拼接SQL出错
        String safeAccount = account == null ? null : account.replace("'", "''");
        String sql = "select time from photo where account='" + safeAccount + "'";
        SQLiteDatabase db = LiteSql.getDatabase(context);
        try {
            Cursor cursor = LiteSql.query(context, sql, db);
            if (cursor.moveToNext()) {
                time = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The database is closed even when the query throws.
            if (db != null) {
                db.close();
            }
        }
        return time;
    }

    /**
     * {content:"内容",mine:"类型"}
     *
     * @param urlString
     * @param context
     * @return
     */
    public static Map<String, String> sendGet(String urlString, Context context) {
        // The map always has "content" and "mine"; "error" is added only on failure.
        Map<String, String> result = new HashMap<String, String>();
        //获取网络状态
        boolean status = checkNetwork(context);
        //网络连接
        if (!status) {
            result.put("error", Constant.HttpError.NET_ERROR);
            result.put("content", "");
            result.put("mine", "");
            return result;
        }
        String rec = "";
        BufferedReader reader = null;
        try {
            // Casts the context itself, not getApplicationContext(), so callers must pass the
            // AppVar instance; any other context throws ClassCastException, which the catch below
            // reports as a timeout.
            AppVar appVar = (AppVar) context;
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "galdaro");
            connection.setRequestProperty("cookie", appVar.getCookies());
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            // 建立实际的连接
            connection.connect();
            // 定义 BufferedReader输入流来读取URL的响应
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                rec += line;
            }
            // A page carrying this meta tag is treated as a redirect: the url= target up to the
            // next quote is cut out and the text after its last '?' is appended as a query. For
            // example, "url=/a/b?tok1\"" gives "tok1", and urlString + "?tok1" is requested again
            // recursively.
            if (rec.contains("<meta http-equiv=\"expires\" content=\"-1\">")) {
                String cookie = rec.substring(rec.indexOf("url=") + 4);
                cookie = cookie.substring(0, cookie.indexOf("\""));
                String token = cookie.substring(cookie.lastIndexOf("?") + 1);
                result = sendGet(urlString + "?" + token, context);
            } else {
                String mine = connection.getHeaderField("Content-Type");
                result.put("content", rec);
                // Keeps the media type before ';', e.g. "text/html; charset=UTF-8" gives
                // "text/html"; a missing header or one without ';' yields "text/html" regardless
                // of its value.
                result.put("mine", mine != null && mine.contains(";") ? mine.substring(0, mine.indexOf(";")) : "text/html");
            }

        } catch (Exception e) {
            result.put("content", "");
            result.put("mine", "");
            // Every exception, not only timeouts, ends with this same message.
            result.put("error", "网络访问超时");
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 正常的post请求
     *
     * @param url        请求地址
     * @param param      请求参数
     * @param context    上下文
     * @param reconnect  未使用
     * @param onHttpResult
     * @return String 发送返回文本
     */
    public static String sendPost(String url, String param, Context context, boolean reconnect, OnHttpResult onHttpResult) {
        // The body is returned and passed to onSuccessful only when the status is 200; other
        // non-error codes return "" with no callback.
        PrintWriter out = null;
        BufferedReader in = null;
        String result = "";
        AppVar appVar = (AppVar) context.getApplicationContext();
        String cookie = appVar.getCookies();
        try {
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
            //普通的post请求
            conn.setRequestMethod("POST");
            // A 3000 ms connect timeout; no read timeout is set.
            conn.setConnectTimeout(3000);
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setRequestProperty("Cookie", cookie);
            // param is written as-is, so it must already be form-encoded, e.g. "a=1&b=2".
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            // getInputStream() runs before the status check, so 4xx/5xx responses throw there and
            // reach onFailure instead.
            if (conn.getResponseCode() == 200) {
                String line;
                while ((line = in.readLine()) != null) {
                    result += line;
                }
                onHttpResult.onSuccessful(result);
            }
        } catch (Exception e) {
            // getMessage() may be null, which is passed on unchanged.
            onHttpResult.onFailure(e.getMessage());
            e.printStackTrace();
        }
        //使用finally块来关闭输出流、输入流
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 自定义请求登录
     *
     * @param urlStr
     */
    public static void sendLoginHttp(Context context, String urlStr, String param, OnHttpResult onHttpResult) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr + "&" + param);
            L.d("登录地址   :  " + urlStr);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            // Redirects are not followed, so the 302 and its Set-Cookie header can be read here.
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            int code = conn.getResponseCode();
            L.d("状态码 ：  " + code);
            switch (code) {
                case 200:
                    // 不是返回302 代表地址错误，应当登录失败
                    onHttpResult.onFailure("登录出现错误,请检测用户名和密码");
                    break;
                case 302:
                    // 如果是302重定向,就说明登录成功,那么根据得到的cookie取账号信息
                    String cookie = conn.getHeaderField("Set-Cookie");
                    // 得到cookie
                    String[] cookies = (cookie == null ? "" : cookie).split(";");
                    // 取cookie中关键的一段，用于存储，后面发送请求携带在头里面
                    String cookiereal = cookies[0];
                    // Splitting "" yields [""], so a missing Set-Cookie header ends here as a
                    // failure; "SessionID=abc; path=/" keeps "SessionID=abc".
                    if (cookiereal.equals("")) {
                        onHttpResult.onFailure("登录出现错误,请检测用户名和密码");
                        return;
                    }
                    L.d("cookie received");
                    AppVar appvar = (AppVar) context.getApplicationContext();
                    // A missing Location header makes new URL(null) throw MalformedURLException,
                    // reported as a wrong login address.
                    String location = conn.getHeaderField("Location");
                    // 重定向地址
                    URL urlserver = new URL(location);
                    // 转换为conn
                    HttpURLConnection connserver = (HttpURLConnection) urlserver.openConnection();
                    // 设置头标记，说明前面的cookie是有效的
                    connserver.setRequestMethod("GET");
                    connserver.addRequestProperty("Accept-Charset", "UTF-8;");
                    connserver.setRequestProperty("Cookie", cookiereal);
                    connserver.connect();
                    L.d("状态码：   " + connserver.getResponseCode());
                    InputStream serverin = connserver.getInputStream();
                    String serverline = "";
                    String content = "";
                    // 得到账号信息结果
                    BufferedReader reader = new BufferedReader(new InputStreamReader(serverin, "utf-8"));
                    while ((serverline = reader.readLine()) != null) {
                        content += serverline;
                    }
                    reader.close();
                    connserver.disconnect();
                    L.d("server:   " + content);
                    // The cookie and server are stored only after the redirect body is read, so a
                    // failure there leaves the previous session values.
                    appvar.setCookies(cookiereal);
                    appvar.setServer(content);
                    onHttpResult.onSuccessful("登录成功");
                    break;
                default:
                    onHttpResult.onFailure("服务器异常(" + code + ")，请稍后重试");
                    break;

            }
        } catch (SocketTimeoutException e) {
            onHttpResult.onFailure("连接超时，请稍后重试");
            // A timeout also triggers CheckBestNetwork.getBesturl with this context.
            CheckBestNetwork.getBesturl(context);
        } catch (UnsupportedEncodingException e) {
            onHttpResult.onFailure("不支持的编码异常，请稍后重试");
        } catch (ProtocolException e) {
            onHttpResult.onFailure("协议异常，请稍后重试");
        } catch (MalformedURLException e) {
            onHttpResult.onFailure("登录地址错误，请稍后重试");
        } catch (IOException e) {
            onHttpResult.onFailure("数据流异常，请稍后重试");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
