/*
 * Record of the signed-in user that UserInfoManager stores as JSON and reads back with Gson, so
 * field names are the saved keys.
 */
package com.example.lihanqing.truckdriver.data;

public class UserInfo {
    private String token;
    private String phone;
    /**
     * transient keeps Gson from writing the password into the saved login_info JSON;
     * RegisterActivityTest checks that pwd is absent.
     */
    private transient String pwd;
    /**
     * 1车主，2货主
     */
    private int auth;
    /**
     * 1 VIP，0 非VIP
     */
    private int isExpen;
    private boolean isLogined;
    private int showVip;

    public String getToken() {
        return token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getIsExpen() {
        return isExpen;
    }

    public void setIsExpen(int isExpen) {
        this.isExpen = isExpen;
    }

    public void setIsLogined(boolean isLogined) {
        this.isLogined = isLogined;
    }

    public void setShowVip(int showVip) {
        this.showVip = showVip;
    }
}
