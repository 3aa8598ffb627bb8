/*
 * Builds an Alipay app-pay order string from the order number, title, description and amount, and
 * hands it to the Alipay SDK's PayTask on a worker thread. The result is reported on the UI thread
 * with a toast, and MainActivity.payResultCallBack is called only on success.
 */
package com.galdaro.gxdj.utils.alipay;

import android.app.Activity;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.galdaro.gxdj.act_manager.MainActivity;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付宝 App 支付
 */
public class AliPayUtil {

    public static final String APP_ID = "YOUR_ALIPAY_APP_ID";

    private final Activity mActivity;

    public AliPayUtil(Activity activity) {
        mActivity = activity;
    }

    public void pay(String orderNo, String title, String describe, String totolFee) {
        final String orderInfo;
        try {
            JSONObject biz = new JSONObject();
            biz.put("out_trade_no", orderNo);
            biz.put("subject", title);
            biz.put("body", describe);
            biz.put("total_amount", totolFee);
            biz.put("product_code", "QUICK_MSECURITY_PAY");
            // The JSON and the timestamp are URL-encoded because their quotes, spaces and colons
            // would otherwise break the key=value&... string.
            orderInfo = "app_id=" + APP_ID
                    + "&biz_content=" + URLEncoder.encode(biz.toString(), "UTF-8")
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2"
                    + "&timestamp=" + URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "UTF-8")
                    + "&version=1.0";
        } catch (Exception e) {
            // A JSON or encoding failure ends the payment here, before any SDK call.
            Toast.makeText(mActivity, "订单参数错误", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the user finishes in the Alipay flow, so it runs off the main
                // thread; the true asks the SDK to show its loading view.
                final Map<String, String> result = new PayTask(mActivity).payV2(orderInfo, true);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only resultStatus "9000" counts as success; any other value, or a
                        // missing one, is reported as failure.
                        if ("9000".equals(result.get("resultStatus"))) {
                            Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
                            MainActivity.payResultCallBack();
                        } else {
                            Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
