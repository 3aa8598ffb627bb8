/*
 * Thin wrappers over private SharedPreferences where key names the preferences file and content
 * names the entry: put stores a string with a synchronous commit and reports success, get returns
 * an empty string when absent, and clean erases every entry in that file.
 */
package com.galdaro.gxdj.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    public static boolean put(Context context,String key,String content,String value){
        SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return sp.edit().putString(content, value).commit();
    }
    public static String get(Context context, String key, String content){
        SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return sp.getString(content, "");
    }
    public static void clean(Context context,String key){
        SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        sp.edit().clear().commit();
    }
}
