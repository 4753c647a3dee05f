/*
 * Server endpoints, each built by appending a path to BASE_URL, so changing BASE_URL moves them
 * all.
 */
package com.example.lihanqing.truckdriver.constants;

public class UrlConstants {
    /**
     * 后台地址：本机上的后台替身（stubs/server）
     */
    public static final String BASE_URL = "http://localhost:18080/";
    /**
     * The backend answers init with reg_agreement_url, the page that the register screen's
     * agreement link opens.
     */
    public static final String URL_INIT = BASE_URL + "init";
    public static final String URL_REGISTER = BASE_URL + "user/register";
    public static final String URL_LOGIN = BASE_URL + "user/login";
    public static final String URL_GET_VIP_MONEY_INFO = BASE_URL + "vip/proList";
    public static final String URL_GET_ALI_PAY_INFO = BASE_URL + "pay/aliPay";
    public static final String URL_GET_WX_PAY_INFO = BASE_URL + "pay/wxPay";
}
