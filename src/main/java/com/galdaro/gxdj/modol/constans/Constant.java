/*
 * Holds app-wide string constants: the payment request address and merchant credentials, the
 * result flags, and the user-facing error messages grouped in the nested HttpError class.
 */
package com.galdaro.gxdj.modol.constans;

public class Constant {

    public static final String PayUrl = "https://api.mch.weixin.qq.com/pay/unifiedorder";//请求微信支付的地址
    public static final String API_KEY = "YOUR_API_KEY";//API密钥，在商户平台设置
    public static final String APP_ID = "YOUR_APP_ID";//微信开放平台审核通过的应用APPID
    public static final String MCH_ID = "YOUR_MCH_ID";//商户号

    /**
     * The result flags are strings, not booleans, so compare them with equals.
     */
    public static final String RESULT_OK="1";
    public static final String RESULT_ERROR="0";

    /**
     * HttpError is an inner class, but its members are compile-time constants, so they can be read
     * as Constant.HttpError.NET_ERROR without any instance.
     */
    public class HttpError{
        public static final String NOTFOUND_ERROR="连接地址错误";  //连接地址错误
        public static final String NET_ERROR="网络连接错误";  //网络连接错误
        public static final String SERVER_ERROR="服务器故障";  //服务器故障
        public static final String PERMISSION_ERROR="您没有权限访问";  //权限错误
        public static final String TIMEOUT_ERROR="网络超时";  //超时
        public static final String BINDACCOUNT_ERROR="帐号绑定错误";  //需要绑定帐号
        public static final String ANDRIOD_ERROR="程序异常错误";  //程序异常错误
        public static final String UNKNOWN_ERROR= "不明错误";   //不明错误
    }
}
