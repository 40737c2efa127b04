package com.pelbevio.common.util.pay;

import java.util.Map;

/**
 * Result map returned by the Alipay SDK's payV2; "resultStatus" is "9000" for paid, "8000" for
 * pending confirmation, anything else for failed.
 */
public class PayResult {

    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
