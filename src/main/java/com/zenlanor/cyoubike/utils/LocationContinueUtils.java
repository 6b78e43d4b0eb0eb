/*
 * Gives one shared AMap client in continuous mode. onceLocation false also turns off GPS-first,
 * and setting a listener replaces the previous caller's listener.
 */
package com.zenlanor.cyoubike.utils;

import android.content.Context;

/**
 * 连续定位
 */
public class LocationContinueUtils extends LocationUtils {
    private static LocationContinueUtils instance;

    private LocationContinueUtils(Context context) {
        super(context, false);
    }

    public static synchronized LocationContinueUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationContinueUtils(context);
        }
        return instance;
    }
}
