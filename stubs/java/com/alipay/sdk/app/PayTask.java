// Stand-in for the Alipay pay SDK (com.alipay.sdk), written from this app's calls; not the SDK's code.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Pays an order. No payment is made on this machine: every order is answered as not paid, with
 * resultStatus "6001" (the user left the payment), which the app treats as a failed payment.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Runs on the caller's (background) thread and returns resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
