/*
 * WeChat pay parameters whose field names match the keys of the data object that pay/wxPay
 * returns, so Gson can fill them by name.
 */
package com.example.lihanqing.truckdriver.data;

/**
 * 微信支付参数
 */
public class PayInfo {
    /**
     * The reply carries no package value; the request's packageValue must be Sign=WXPay, the value
     * the server signed with.
     */
    private String appid;
    private String noncestr;
    private String partnerid;
    private String prepayid;
    private String timestamp;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
