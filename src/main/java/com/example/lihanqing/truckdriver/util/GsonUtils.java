/*
 * Wrappers around one shared Gson instance; the JSONObject overload parses the object's string
 * form.
 */
package com.example.lihanqing.truckdriver.util;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.lang.reflect.Type;

public class GsonUtils {
    private static final Gson gson = new Gson();

    public static <T> T toObject(JSONObject jsonObject, Class<T> cls) {
        return gson.fromJson(jsonObject.toString(), cls);
    }

    public static <T> T toObject(String json, Type type) {
        // Takes a Class as well, as UserInfoManager passes UserInfo.class; Gson gives null for a
        // null string.
        return gson.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
