/*
 * Keeps a static handle on the application for getContext. At startup it sets HeartBeatService as
 * DaemonHolder's service class, and it leaves push setup until init() is called.
 */
package com.zenlanor.cyoubike;

import android.app.Application;
import android.content.Context;

import com.igexin.sdk.PushManager;
import com.zenlanor.cyoubike.service.DaemonHolder;
import com.zenlanor.cyoubike.service.HeartBeatService;

public class THApplication extends Application {
    private static THApplication instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line has run.
        instance = this;
        DaemonHolder.mService = HeartBeatService.class;
    }

    // 登录后初始化推送
    public void init() {
        PushManager.getInstance().initialize(this);
    }
}
