/*
 * Holds process-wide mutable settings read by the HTTP and location utilities. OkHttpUtils sends
 * ADMIN_TOKEN as Authorization, LocationUtils reads aMapLocationMode only when a client is built,
 * and myQueue holds positions waiting to be reported.
 */
package com.zenlanor.cyoubike.utils;

import com.amap.api.location.AMapLocationClientOption;
import com.zenlanor.cyoubike.data.model.LocationModel;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AppConstant {
    public static String ADMIN_TOKEN = "";
    // 待上报的位置
    public static final LocationQueue myQueue = new LocationQueue();
    public static boolean IS_START = false;
    public static String START_TIME = "";
    public static AMapLocationClientOption.AMapLocationMode aMapLocationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
    public static final long LOCATION_INTERVAL = 10 * 1000;
    public static final long LOCATION_HTTPTIMEOUT = 30 * 1000;

    /**
     * ConcurrentLinkedQueue lets threads add and poll without locks, and enQueue never blocks.
     */
    public static class LocationQueue extends ConcurrentLinkedQueue<LocationModel> {
        public void enQueue(LocationModel model) {
            offer(model);
        }
    }
}
