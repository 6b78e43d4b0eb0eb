/*
 * Shares one Gson instance; fromJson takes a Type so generic targets such as lists can be parsed,
 * casting unchecked to T.
 */
package com.zenlanor.cyoubike.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils {
    public static final Gson gson = new Gson();

    public static String objToStr(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
