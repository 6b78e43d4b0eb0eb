/*
 * Provides static helpers for date text, the app label and a one-shot notice. Once
 * firstOnlineSendFlag is set, the next sendReportNotice clears it and opens
 * LocationBackGroundActivity with command onlineSuccess.
 */
package com.zenlanor.cyoubike.utils;

import android.content.Context;
import android.content.Intent;

import com.zenlanor.cyoubike.THApplication;
import com.zenlanor.cyoubike.location.LocationBackGroundActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static Context context;
    // 上线后等待第一次位置上报
    public static volatile boolean firstOnlineSendFlag = false;

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static String formatUTC(long millis, String pattern) {
        // A new SimpleDateFormat is made on each call because one instance must not be shared
        // between threads.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    public static String getAppName(Context ctx) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    // 第一次上报位置后通知巡检界面上线成功
    public static void sendReportNotice() {
        if (!firstOnlineSendFlag) {
            return;
        }
        firstOnlineSendFlag = false;
        // THApplication's context is used when setContext was never called.
        Context ctx = context != null ? context : THApplication.getContext();
        Intent intent = new Intent(ctx, LocationBackGroundActivity.class);
        intent.putExtra("command", "onlineSuccess");
        // NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP hands
        // the intent to an instance already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(intent);
    }
}
