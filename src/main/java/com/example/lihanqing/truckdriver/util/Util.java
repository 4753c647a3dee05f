/*
 * Checks phone input: matches needs the whole string, so 23800138000 fails, and null throws.
 */
package com.example.lihanqing.truckdriver.util;

public class Util {
    /**
     * 大陆手机号：1 开头的 11 位数字
     */
    public static boolean isMobileValid(String phone) {
        return phone.matches("1\\d{10}");
    }
}
