/*
 * When the share view is tapped, sends a GET request through xUtils HttpUtils to a payment-order
 * endpoint on LinkInfo.Host, with fixed body, total_fee and out_trade_no query parameters. A
 * success only logs the response; a failure shows the error text in a toast.
 */
package com.galdaro.gxdj.act_manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galdaro.gxdj.R;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.utils.L;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 分享的Activiy
 */
public class ShareActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acr_share);
    }

    /**
     * A public void method taking a View is the form Android needs for a handler named in a
     * layout's onClick attribute; nothing in this class calls it.
     */
    public void share(View view)
    {
        Toast.makeText(this, "获取订单中...", Toast.LENGTH_SHORT).show();
        HttpUtils http =new HttpUtils();
        RequestParams parms =new RequestParams();
        // All three values are fixed literals, and they go into the query string because the
        // request is a GET.
        parms.addQueryStringParameter("body","12321");
        parms.addQueryStringParameter("total_fee","1");
        parms.addQueryStringParameter("out_trade_no","234567898765432345678");
        http.send(HttpRequest.HttpMethod.GET,
                "http://" + LinkInfo.Host + "/combestbkc/galdaro_mopcontroller.nsf/CBXsp_CallWechatPay.xsp", parms,
                new RequestCallBack() {
                    @Override
                    public void onSuccess(ResponseInfo responseInfo) {

                        L.d("生成订单：  "+responseInfo.result.toString());
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(ShareActivity.this, "生成订单失败，错误信息"+s+",请联系管理员", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
