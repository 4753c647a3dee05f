/*
 * Keeps only resultStatus from the map Alipay returns; a map without that key gives null, and a
 * null map throws.
 */
package com.example.lihanqing.truckdriver.data;

import java.util.Map;

/**
 * 支付宝支付结果
 */
public class PayResult {
    private final String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
