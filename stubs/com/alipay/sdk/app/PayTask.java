/*
 * Billing stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): no payment service can be had
 * here, so payV2 always answers unpaid ("6001"), unless a test's own call to setTestResultStatus
 * says otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String testResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus the next payV2 calls answer. */
    public static void setTestResultStatus(String resultStatus) {
        testResultStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", testResultStatus);
        result.put("result", "");
        result.put("memo", "9000".equals(testResultStatus) ? "" : "stand-in: not paid");
        return result;
    }
}
