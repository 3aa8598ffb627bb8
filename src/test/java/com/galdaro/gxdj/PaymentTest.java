/*
 * Exercises the app's share and payment flows in Robolectric by calling methods on the objects
 * that `bridge()` returns for a page and checking the started intents, the toasts and the last
 * loaded URL. Alipay results come from the static status of `PayTask`, so a test that changes it
 * must restore it. The WeChat checks read the private `req` field by reflection, then rebuild a
 * payment reply intent for `WXPayEntryActivity`. The order test counts the orders the test server
 * records. The signature test recomputes each `sign` with `Util.genAppSign`.
 */
package com.galdaro.gxdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.alipay.sdk.app.PayTask;
import com.galdaro.gxdj.act_manager.MainActivity;
import com.galdaro.gxdj.act_manager.ShareActivity;
import com.galdaro.gxdj.act_manager.home.HomeActivity;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.wxapi.Util;
import com.galdaro.gxdj.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import java.util.Arrays;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11, 12 and 23: share, Alipay, WeChat pay and the WeChat order request; Util's rules. */
public class PaymentTest extends AppTest {

    @Test
    public void shareHandsTheLinkToTheChosenPlatform() {
        login();
        MainActivity main = main();
        // Board position 2 sends to the package com.tencent.mm, and that share ends with the toast
        // "WEIXIN 分享成功啦".
        Intent send = shareIndexAndChoose(bridge(main, R.id.webview, "androidFeature"), 2);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mm", send.getPackage());
        awaitToast("WEIXIN 分享成功啦");

        // Clears the dialog record, so the helper's `getLatestAlertDialog` reads the board that
        // `HomeActivity` opens and not the one left by the main page.
        ShadowAlertDialog.reset();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Board position 0 sends to com.tencent.mobileqq.
        assertEquals("com.tencent.mobileqq", shareIndexAndChoose(bridge(home, R.id.id_webview, "androidFeature"), 0).getPackage());

        // Toasts are reset so that the count below covers only this share, not the earlier success
        // toast.
        ShadowToast.reset();
        call(bridge(main, R.id.webview, "androidFeature"), "shareUrl", "http://app.server_address/x.xsp", "t", "d");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Running the queued main-thread work first means a toast posted after the cancel would be
        // counted; none is, so cancelling the board reports nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Shares the index page from a page's bridge, picks a platform on the board and returns what it was sent. */
    private Intent shareIndexAndChoose(Object feature, int platform) {
        // The link given here is on app.server_address under /app.ou/.
        call(feature, "shareUrl", "http://app.server_address/app.ou/galdaro_wpportal.nsf/index.xsp", "主题党日", "支部学习");
        ShadowAlertDialog board = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The board always offers exactly four platforms.
        assertEquals(4, board.getItems().length);
        board.clickOnItem(platform);
        Intent send = awaitStarted();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://" + LinkInfo.Host + "/gxdj/combestwptrain/galdaro_wpportal.nsf/index.xsp"));
        return send;
    }

    @Test
    public void aliPayAnswersUnpaidUnlessATestSetsItPaid() {
        MainActivity main = main();
        Object feature = bridge(main, R.id.webview, "androidFeature");
        // With the stub's default status "6001", the payment reports failure.
        call(feature, "aliPay", "DF1", "党费", "12月党费", "20.00");
        awaitToast("支付失败");
        // With "9000" the payment succeeds and the main page then loads dj_myDf.html.
        PayTask.setTestResultStatus("9000");
        try {
            call(feature, "aliPay", "DF1", "党费", "12月党费", "20.00");
            awaitToast("支付成功");
            assertEquals("file:///android_asset/dj_myDf.html", lastUrl(main));
        } finally {
            // The status is a static field shared by every later test, so it is put back even when
            // an assertion above fails.
            PayTask.setTestResultStatus("6001");
        }
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // An empty second argument is refused with "参数非法，请重试".
        call(bridge(home, R.id.id_webview, "androidFeature"), "aliPay", "DF1", "", "12月党费", "20.00");
        awaitToast("参数非法，请重试");
    }

    @Test
    public void weChatPayWithoutPrepayIdToastsAndThePayResultOpensTheDuesPage() throws Exception {
        MainActivity main = main();
        // No prepay id can be had here, so the app toasts "prepayid为空". It still builds and signs
        // the request checked below.
        call(bridge(main, R.id.webview, "androidFeature"), "wechatPay", "党费", "2000", "DF1");
        awaitToast("prepayid为空");
        // `req` is private, so it is read by reflection.
        Field field = MainActivity.class.getDeclaredField("req");
        field.setAccessible(true);
        PayReq req = (PayReq) field.get(main);
        // The signature must equal `genAppSign` over appid, noncestr, package, partnerid and
        // timestamp. Prepayid is not in the list; an empty value would be skipped anyway.
        assertEquals(Util.genAppSign(Arrays.<NameValuePair>asList(new BasicNameValuePair("appid", req.appId),
                new BasicNameValuePair("noncestr", req.nonceStr), new BasicNameValuePair("package", req.packageValue),
                new BasicNameValuePair("partnerid", req.partnerId), new BasicNameValuePair("timestamp", req.timeStamp))), req.sign);

        // `errCode` 0 is the success code this reply carries into the bundle.
        PayResp resp = new PayResp();
        resp.errCode = 0;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        // The extras make the intent look like a payment reply from the WeChat app. They give the
        // command type `COMMAND_PAY_BY_WX`, the content, SDK version 0 and package com.tencent.mm,
        // plus a checksum computed from those three values.
        Intent intent = new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 0)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0, "com.tencent.mm"));
        // Handling this reply shows "支付成功", sends the main page to dj_myDf.html and closes the
        // entry screen.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        awaitToast("支付成功");
        assertEquals("file:///android_asset/dj_myDf.html", lastUrl(main));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void orderRequestGoesToTheChosenServer() {
        ShareActivity share = Robolectric.setupActivity(ShareActivity.class);
        // The first child of the content root is the button that requests an order.
        ViewGroup root = (ViewGroup) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        await(() -> server.orders.size() == 1);
        // Each click makes the server record one order, and this one carries the fixed
        // out_trade_no shown.
        assertEquals("234567898765432345678", server.orders.get(0).get("out_trade_no"));

        server.stop();
        root.getChildAt(0).performClick();
        // With the server stopped, the toast must begin "生成订单失败". `String.valueOf` turns a missing
        // toast into "null", so polling before any toast does not throw.
        await(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("生成订单失败"));
    }

    @Test
    public void weChatSignatureAndXmlRules() {
        // The pairs are deliberately out of order and include an empty prepayid, to test the
        // sorting and skipping described below.
        NameValuePair[] params = {new BasicNameValuePair("timestamp", "1700000000"),
                new BasicNameValuePair("appid", "wx1"), new BasicNameValuePair("prepayid", ""),
                new BasicNameValuePair("noncestr", "abc")};
        // MD5 of "appid=wx1&noncestr=abc&timestamp=1700000000&key=YOUR_API_KEY": sorted, empty values left out
        assertEquals("C151C4071C96E6B2895EBD7AE46C9957", Util.genAppSign(Arrays.asList(params)));

        // Each child element becomes a map entry keyed by its tag name.
        Map<String, String> xml = Util.decodeXml("<xml><return_code>SUCCESS</return_code><prepay_id>wx20</prepay_id></xml>");
        assertEquals("wx20", xml.get("prepay_id"));
        assertEquals("SUCCESS", xml.get("return_code"));
        // An empty string gives null, and so does a document whose root is `<html>`.
        assertNull(Util.decodeXml(""));
        assertNull(Util.decodeXml("<html><body/></html>"));
        String order = Util.getProductArgs("党费", "DF1", "2000");
        Map<String, String> args = Util.decodeXml(order);
        assertEquals("APP", args.get("trade_type"));
        // `sign` is removed so that the recomputation runs over every other field of the order.
        // Since `genAppSign` sorts its input, the map's iteration order does not matter.
        String sign = args.remove("sign");
        java.util.List<NameValuePair> rest = new java.util.ArrayList<>();
        for (Map.Entry<String, String> e : args.entrySet()) {
            rest.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        assertEquals(sign, Util.genAppSign(rest));
    }
}
