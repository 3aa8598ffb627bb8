/*
 * Static helpers that ask the user for Android runtime permissions from an Activity. Each
 * requestPermissions_ method checks one permission with ContextCompat and, only when it is not yet
 * granted, calls ActivityCompat.requestPermissions with the caller's request code; the user's
 * answer arrives later in the Activity's onRequestPermissionsResult under that code.
 * checkMyPermission checks storage write access and, depending on the API level, either shows a
 * dialog pointing the user to the system settings or shows a toast and requests both storage
 * permissions.
 */
package com.galdaro.gxdj.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * 类描述：   权限辅助类，申请各种动态权限
 */

public class PermissionUtils {

    /**
     * Request code used by checkMyPermission, so the result for the storage pair can be told apart
     * in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * The read and write storage permissions requested together by checkMyPermission.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * 动态申请权限的一些方法
     */
    public static void requestPermissions_READ_PHONE_STATE(Activity mActivity,int requestPrmsCode) {
        int permission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.READ_PHONE_STATE);

        // When the permission is already granted nothing is requested and no result callback
        // arrives, so callers cannot rely on onRequestPermissionsResult always firing.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    Manifest.permission.READ_PHONE_STATE}, requestPrmsCode);
        }
    }


    public static void requestPermissions_WRITE_SECURE_SETTINGS(Activity mActivity,int requestPrmsCode) {
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_SECURE_SETTINGS);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    Manifest.permission.WRITE_SECURE_SETTINGS}, requestPrmsCode);
        }
    }


    /**
     * APN权限
     */
    public static void requestPermissions_WRITE_APN_SETTINGS(Activity mActivity,int requestPrmsCode) {
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_APN_SETTINGS);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    Manifest.permission.WRITE_APN_SETTINGS}, requestPrmsCode);
        }
    }


    /**
     * GPS权限组
     */
    public static void requestPermissions_ACCESS_FINE_LOCATION(Activity mActivity,int requestPrmsCode){
        int permission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Same check-then-request pattern as the other methods; a denied request leaves the
        // permission ungranted and the next call will ask again.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION}, requestPrmsCode);
        }

    }
    /**
     * 打开摄像头权限
     */
    public static void requestPermissions_CAMERA(Activity mActivity,int requestPrmsCode) {
        int permission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    Manifest.permission.CAMERA}, requestPrmsCode);
        }
    }

    /**
     * 打开手机写入权限权限
     */
    public static void requestPermissions_WRITE_EXTERNAL_STORAGE(Activity mActivity,int requestPrmsCode) {
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestPrmsCode);
        }
    }


    /**
     * 检查自己的权限
     */
    public static void checkMyPermission(Activity context) {
        int permission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The test is strictly greater than M (API 23): on API 24 and later the dialog is
            // shown and the method returns without requesting anything, while on API 23 and below
            // the toast is shown and the request below is made.
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
                //Android 6.0之后需要动态开启权限
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("警告")
                        .setMessage("Android 6.0之后的版本需要手动开启权限，请在手机设置-->应用权限-->智慧党建，手机开启所有权限，保证所有功能正常使用");
                // The dialog carries only a title and a message, no buttons, and leaves the
                // permission to be changed by the user in settings.
                builder.show();
                return;
            }else {
                Toast.makeText(context, "手机部分权限未开启,部分功能无法正常使用,请手动打开权限", Toast.LENGTH_SHORT).show();
            }
            // Reached only on API 23 or lower; asks for read and write storage in one request
            // under REQUEST_EXTERNAL_STORAGE (1).
            ActivityCompat.requestPermissions(context, PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
        }
    }


}
