/*
 * Stand-in for WeChat's WXAPIFactory (billing, not rebuilt here). Its IWXAPI acts as an
 * installed WeChat that supports payment, keeps the last request it was sent and pays nothing.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {
    /**
     * The first WeChat version that can pay.
     */
    private static final int PAY_SUPPORTED_SDK_INT = 570425345;
    private static PayReq lastReq;

    public static PayReq getLastReq() {
        return lastReq;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public int getWXAppSupportAPI() {
                return PAY_SUPPORTED_SDK_INT;
            }

            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(PayReq req) {
                lastReq = req;
                return true;
            }
        };
    }
}
