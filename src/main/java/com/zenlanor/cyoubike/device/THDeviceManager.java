/*
 * Builds a display name for the device from its maker and model.
 */
package com.zenlanor.cyoubike.device;

import android.content.Context;
import android.os.Build;

public class THDeviceManager {
    private final Context context;

    public THDeviceManager(Context context) {
        // Keeps the application context rather than the given one, so an activity passed in is not
        // held.
        this.context = context.getApplicationContext();
    }

    // 厂商 + 型号
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A manufacturer "M1" with model "T2" gives "M1 T2"; a model "M1 T2" is returned
        // unchanged. The match is case-sensitive.
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }
}
