/*
 * App-wide constants; OpenVIPActivityTest expects this id in the WeChat pay request.
 */
package com.example.lihanqing.truckdriver.constants;

public class Constants {
    /**
     * 微信开放平台的应用 id
     */
    public static final String WX_APP_ID = "wx_truckdriver";
}
