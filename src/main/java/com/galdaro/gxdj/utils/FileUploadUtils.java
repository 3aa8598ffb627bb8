/*
 * Sends a byte array to a server as a POST body, and fetches files by URL either through afinal's
 * FinalHttp or through the system DownloadManager. The FinalHttp path saves the file under the
 * external storage root, then on success passes it to openFile. openFile picks a MIME type from
 * the extension with getMIMEType and fires an ACTION_VIEW intent. Both download paths attach the
 * session cookie held by AppVar, so login must already have stored it. sendPost keeps the
 * application context in the static mContext.
 */
package com.galdaro.gxdj.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.galdaro.gxdj.AppVar;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class FileUploadUtils {

    private static Context mContext;

    /**
     * Blocking network I/O, so callers run it off the main thread. It writes the whole array as
     * the body with a FileName header and the caller's cookie, reads the response to its end and
     * returns; I/O and URL errors are only printed.
     */
    public static void sendPost(Context context, String fileupdataUrl, String fileName, String cookies, byte[] bytes) {
        mContext = context.getApplicationContext();
        URL url = null;
        HttpURLConnection httpurlcon = null;
        try {
            url = new URL(fileupdataUrl);
            httpurlcon = (HttpURLConnection) url.openConnection();
            httpurlcon.setDoInput(true);
            httpurlcon.setDoOutput(true);
            httpurlcon.setRequestMethod("POST");
            httpurlcon.addRequestProperty("FileName", fileName);
            // Connects within 1000 ms; no read timeout is set, so reading the response can wait
            // indefinitely.
            httpurlcon.setConnectTimeout(1000);
            
            httpurlcon.setRequestProperty("content-type", "application/msword");
            httpurlcon.setRequestProperty("cookie", cookies);
            BufferedOutputStream bos = new BufferedOutputStream(httpurlcon.getOutputStream());
            // A null array throws NullPointerException here, which none of the catch blocks
            // handles.
            bos.write(bytes, 0, bytes.length);
            bos.close();
            
            DataInputStream dis = new DataInputStream(httpurlcon.getInputStream());
            
            String msg = "";
            while (true) {
                String str = dis.readLine();
                if (str == null) {
                    // Returning from inside try still runs the finally block, so the connection is
                    // disconnected.
                    return;
                }
                msg += str;
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpurlcon != null) {
                httpurlcon.disconnect();
            }
        }
        
    }
    
    public static void downFileOpen(final Context context, String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
                L.d("fileName ：   " + fileName);
        // The application object must be AppVar, or this cast throws.
        final AppVar app = (AppVar) context.getApplicationContext();
        FinalHttp finalHttp = new FinalHttp();
        finalHttp.addHeader("Cookie", app.getCookies());
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + fileName;
        finalHttp.download(url, path, new AjaxCallBack<File>() {
            @Override
            public void onStart() {
                super.onStart();
                Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
                L.d("开始下载");
            }
            
            @Override
            public void onLoading(long count, long current) {
                L.d(current + "     onLoading");
                super.onLoading(count, current);
            }
            
            @Override
            public void onSuccess(File t) {
                super.onSuccess(t);
                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                L.d("下载完成");
                // The downloaded file is handed straight to a viewer app.
                openFile(context, t);
            }
            
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Toast.makeText(context, "下载失败,请检查权限是否打开", Toast.LENGTH_SHORT).show();
                L.d("下载失败   strMsg:  " + strMsg + "   errorNo: " + errorNo);
            }
        });
    }
    
    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity, as with
     * the application context.
     */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 设置intent的Action属性
        intent.setAction(Intent.ACTION_VIEW);
        // 获取文件file的MIME类型
        String type = getMIMEType(file);
        // 设置intent的data和Type属性。
        intent.setDataAndType(Uri.fromFile(file), type);
        // 跳转
        context.startActivity(intent);
        
    }
    
    private static String getMIMEType(File f) {
        String type = "";
        String fName = f.getName();
        /* 取得扩展名 */
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        
        /* 依扩展名的类型决定MimeType */
        if (end.equals("pdf")) {
            type = "application/pdf";
        } else if (end.equals("pptx") || end.equals("ppt")) {
            type = "application/vnd.ms-powerpoint";
        } else if (end.equals("docx") || end.equals("doc")) {
            type = "application/msword";
        } else if (end.equals("xlsx") || end.equals("xls")) {
            type = "application/vnd.ms-excel";
        } else {
            type = "*/*";
        }
        return type;
    }
    
    /**
     * 图片缓存下载
     *
     * @param url
     */
    public static void downImg(Context context, String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            L.d("缓存图片下载地址 ：   " + fileName);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Saved to Pictures/zhdjImgCache/<fileName> on shared storage, not to the path logged
        // below.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "zhdjImgCache/" + fileName);
        request.addRequestHeader("cookie", AppVar.getInstance().getCookies());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned download id is not kept; the system service downloads asynchronously and
        // shows a notification.
        downloadManager.enqueue(request);
        L.d((Environment.getExternalStorageDirectory().getPath() + "/"+"zhdjImgCache/" + url));
    }
    
    
}
