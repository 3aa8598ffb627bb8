/*
 * Holds the server address and the URL templates used to build requests, with %s slots for the
 * caller to fill in order; Host can change at runtime, while the templates are fixed.
 */
package com.galdaro.gxdj.modol.constans;

public class LinkInfo {
    /**
     * Host starts empty and is not final, so it must be assigned before use; MyWebViewClient and
     * AppJsInterface put it in place of app.server_address.
     */
    public static String Host="";   //链接地址

    public static final String ou = "combestwptrain";

    public static final String LoginUrl ="%s/names.nsf?login"; //登录

    public static String postUserPhotoUrl = "http://%s/%s/galdaro_hr.nsf/CBXsp_uploadImg.xsp";   //上传用户头像链接
    public static String downLoadNewAppUrl = "http://%s/app/%s";   //软件更新链接


    public static final String sendSignMsg = "http://%s/%s/galdaro_mopcontroller.nsf/CBXsp_saveDocSign.xsp?form=CBFrm_signInManage&db=%s/galdaro_wpportal.nsf";   //打卡链接
    public static final String sendSignMsgParams = "&longitude=%s&latitude=%s&address=%s&addressDetail=%s";   //打卡链接参数

    /**
     * ou is joined in here, so only the host %s is left to fill, while sendSignMsg takes three
     * arguments.
     */
    public static final String sendReturnMsg = "http://%s/"+ou+"/galdaro_mopcontroller.nsf/CBXsp_saveDocSubmit.xsp?form=CBFrm_returnManage&db="+ou+"/galdaro_wpportal.nsf";   //回执链接
    public static final String sendReturnMsgParams = "&return_content=%s&return_img=%s&unid=%s&flag=%s";   //回执链接参数
}
