/*
 * Reads and writes the signed-in user as one JSON string. Each getter loads and parses the string
 * again and keeps no cached copy. setIsExpen loads the string, changes one field and writes the
 * whole object back. The Context comes from BaseApplication, so these calls need the Application's
 * onCreate to have run.
 */
package com.example.lihanqing.truckdriver.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.example.lihanqing.truckdriver.BaseApplication;
import com.example.lihanqing.truckdriver.data.UserInfo;
import com.example.lihanqing.truckdriver.util.GsonUtils;

/**
 * 读写登录时保存在默认 SharedPreferences 中的用户信息（login_info）
 */
public class UserInfoManager {
    private static final String LOGIN_INFO = "login_info";
    private static final UserInfoManager instance = new UserInfoManager();

    public static UserInfoManager getInstance() {
        return instance;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
    }

    private UserInfo getUserInfo() {
        String loginInfo = getPreferences().getString(LOGIN_INFO, null);
        // With nothing saved, an empty UserInfo is returned, so getters give a null phone and
        // token and isExpen 0 instead of throwing.
        return loginInfo == null ? new UserInfo() : GsonUtils.toObject(loginInfo, UserInfo.class);
    }

    public void clear() {
        getPreferences().edit().remove(LOGIN_INFO).apply();
    }

    public String getPhone() {
        return getUserInfo().getPhone();
    }

    public String getToken() {
        return getUserInfo().getToken();
    }

    public int getIsExpen() {
        return getUserInfo().getIsExpen();
    }

    public void setIsExpen(int isExpen) {
        UserInfo userInfo = getUserInfo();
        userInfo.setIsExpen(isExpen);
        // apply writes to disk later but updates the in-memory preferences at once, so a following
        // getIsExpen already sees the new value.
        getPreferences().edit().putString(LOGIN_INFO, GsonUtils.toJson(userInfo)).apply();
    }
}
