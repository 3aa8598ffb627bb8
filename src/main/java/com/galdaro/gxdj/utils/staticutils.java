/*
 * A URL-keyed content cache in the appcache table, WebView setup for JavaScript interaction, and a
 * time formatter. setCache writes url, mine, charset and content for a URL, updating matching rows
 * or inserting one; getCache reads back mine and content for that URL into a map. setWebView
 * exposes an AppJsInterface to page scripts as the object app and installs MyWebChromeClient,
 * which turns JavaScript alert and confirm calls into native dialogs.
 */
package com.galdaro.gxdj.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class staticutils {

    //缓存方法
    public static void setCache(String url, String mine, String charset, String content, Context context){
        AppDatabase dbh = new AppDatabase(context);
        SQLiteDatabase db = dbh.getWritableDatabase();//获得可写入的数据
        ContentValues values = new ContentValues();
        values.put("url",url);
        values.put("mine",mine);
        values.put("charset",charset);
        values.put("content",content);

        // The URL is passed as a bind argument both for the lookup and for update's url=?
        // condition.
        String[] args = new String[]{String.valueOf(url)};
        Cursor cursor = db.rawQuery("select * from appcache where url=?",args);
        // When a row exists, update rewrites all four columns in every row with that url;
        // otherwise one new row is inserted.
        if (cursor.moveToNext() ){
            db.update("appcache",values,"url=?",args);
        }else{
            db.insert("appcache",null,values);
        }
        cursor.close();
        db.close();
    }


    //获取缓存方法
    public static Map getCache(String url, Context context) {
        // Stays empty when no row matches, so callers must handle a map without the mine and
        // content keys.
        Map map = new HashMap<String,String>();
        AppDatabase dbh = new AppDatabase(context);
        SQLiteDatabase db = dbh.getWritableDatabase();//获得可写入的数据
        Cursor cursor = db.rawQuery("select * from appcache where url=?",new String[]{String.valueOf(url)});
        // Only the first matching row is read, because of the break below.
        while (cursor.moveToNext()) {
            int mine = cursor.getColumnIndex("mine");
            int content = cursor.getColumnIndex("content");
            int mineType = cursor.getType(mine);
            int contentType = cursor.getType(content);
            // A NULL mine falls back to text/html, while a NULL content is stored as a null value,
            // so containsKey("content") is true but get returns null.
            if ( mineType == Cursor.FIELD_TYPE_NULL) {
                map.put("mine","text/html");
            }else {
                map.put("mine",cursor.getString(mine));
            }
            if (contentType == Cursor.FIELD_TYPE_NULL) {
                map.put("content",null);
            }else {
                map.put("content",cursor.getString(content));
            }
            break;
        }
        cursor.close();
        db.close();
        return map;
    }

    @SuppressLint("JavascriptInterface")
    public static void setWebView(Context context, WebView mWebView){
        //WebView js交互
        mWebView.addJavascriptInterface(new AppJsInterface(context),"app");
        mWebView.setWebChromeClient(new MyWebChromeClient());
    }


    //把毫秒转化成分、秒
    public static String intToStr(int ms){
        // Integer division truncates: 125999 ms becomes 125 s, giving minute 2 and second 5, so
        // the result is 02:05. Minutes above 99 print in full, e.g. 6000000 ms gives 100:00.
        ms = ms/1000;
        int minute = ms/60;
        int second = ms-minute*60;
        String time = (minute>9?minute:"0"+minute)+":"+(second>9?second:"0"+second);
        return time;
    }


    /*自定义WebChromeClient，处理js的alert和confirm*/
    private static class MyWebChromeClient extends WebChromeClient {
        //alert提示信息
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // The dialog cannot be cancelled and its OK button has no listener; result.confirm is
            // called at once, so the page script resumes without waiting for the user to close it.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("智慧党建提示信息")
                    .setMessage(message)
                    .setPositiveButton("确定",null)
                    .setCancelable(false)
                    .create()
                    .show();
            result.confirm();
            return true;
        }

        /*提示确认款
        * 确认
        * 取消
        * */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("智慧党建提示信息!")
                    .setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            result.confirm();
                        }
                    })
                    .setNeutralButton("取消",new  DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            result.cancel();
                        }
                    });
            //屏蔽所有按键
            builder.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                // Consuming every key, back included, leaves the two buttons as the way to close
                // the dialog; onCancel still cancels the result if the dialog is cancelled some
                // other way.
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    return true;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Returning true keeps WebView from showing its own dialog; the script's confirm()
            // gets true or false once a button calls confirm or cancel.
            return true;
        }
    }
}
