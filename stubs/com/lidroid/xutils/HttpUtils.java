/*
 * Stand-in for xUtils 2's HttpUtils (com.lidroid.xutils), which no registry serves here: only the
 * member the app calls. send() runs the request on a worker thread over HttpURLConnection and hands
 * the body, as text, to the callback on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {

    /**
     * Unlike xUtils, whose `send` returns an `HttpHandler` for cancelling the request and which
     * writes body parameters for POST, this stub returns nothing and writes no request body.
     * Parameters reach the server only through `getQueryString` on the URL.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String query = params == null ? "" : params.getQueryString();
                    String full = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
                    HttpURLConnection conn = (HttpURLConnection) new URL(full).openConnection();
                    conn.setRequestMethod(method.name());
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    if (params != null) {
                        for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    final int code = conn.getResponseCode();
                    if (code >= 300) {
                        final String msg = code + " " + conn.getResponseMessage();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(new HttpException(msg), msg);
                            }
                        });
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    @SuppressWarnings("unchecked")
                    final ResponseInfo<T> info = new ResponseInfo<T>((T) out.toString("UTF-8"));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(info);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(new HttpException(e.toString()), e.toString());
                        }
                    });
                }
            }
        }).start();
    }
}
