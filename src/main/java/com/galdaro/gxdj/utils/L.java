/*
 * Prints tagged debug lines to standard output while isDebug is set.
 */
package com.galdaro.gxdj.utils;

public class L {

    private static boolean isDebug = true;

    private static String TAG = "applog";

    public static void d(String info){
        if (isDebug) {
            System.out.println(TAG + "   --   " + info);
        }
    }
}
