/*
 * Stops the background service whose class is stored in mService by sending it the stop action
 * through startService, which also creates the service if it is not running; with no class stored
 * nothing happens.
 */
package com.zenlanor.cyoubike.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.zenlanor.cyoubike.THApplication;

/**
 * 被守护的后台服务
 */
public class DaemonHolder {
    public static Class<? extends Service> mService;

    // 停止被守护的服务，PlayMusicService 仍绑定着它时也不再工作
    public static void stopService() {
        if (mService == null) {
            return;
        }
        Context context = THApplication.getContext();
        Intent intent = new Intent(context, mService);
        intent.setAction(AbsHeartBeatService.ACTION_STOP);
        context.startService(intent);
    }
}
