/*
 * Stand-in for Alipay's SDK (billing, not rebuilt here). payV2 opens no payment:
 * it keeps the order string it was given and answers unpaid, a user cancel (6001),
 * unless a test's own call to setResultStatus sets the status of the next answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String USER_CANCEL = "6001";
    private static String nextResultStatus = USER_CANCEL;
    private static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /**
     * For tests: the status that the next payV2 answers.
     */
    public static synchronized void setResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    public static synchronized String getLastOrderInfo() {
        return lastOrderInfo;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        synchronized (PayTask.class) {
            lastOrderInfo = orderInfo;
            result.put("resultStatus", nextResultStatus);
            nextResultStatus = USER_CANCEL;
        }
        return result;
    }
}
