/*
 * Keeps one LocationManager, taken from the application context of the first caller, and reads the
 * platform's cached last fix rather than requesting a new one; contexts passed on later calls are
 * ignored.
 */
package com.zenlanor.cyoubike.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSUtils {
    private static GPSUtils instance;
    private final LocationManager locationManager;

    private GPSUtils(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized GPSUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GPSUtils(context);
        }
        return instance;
    }

    // 最近一次的GPS或网络位置，没有权限时为null
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The GPS fix is tried first and the network fix is the fallback; the result is also
            // null when neither provider has a cached fix.
            return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Only the GPS provider is checked, so a device with only network location enabled gives
     * false.
     */
    public boolean isLocationProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
