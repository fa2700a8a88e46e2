// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app). Alipay's cashier and server are a billing
// service that is not here, so this answers unpaid: resultStatus 6001, the payer left the cashier.
// See README.md.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Unpaid: the payer left the cashier without paying. */
    public static final String UNPAID = "6001";
    /** Set by a test's own call only; no app code, start or setting writes it. */
    public static volatile String testResultStatus;

    public PayTask(Activity activity) {}

    /** Opens the cashier for a signed order and waits for it; one cashier at a time. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        synchronized (PayTask.class) {
            String status = testResultStatus == null ? UNPAID : testResultStatus;
            Map<String, String> result = new HashMap<String, String>();
            result.put("resultStatus", status);
            result.put("result", "");
            result.put("memo", UNPAID.equals(status) ? "payment not completed" : "");
            return result;
        }
    }
}
