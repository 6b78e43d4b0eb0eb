/*
 * Base for long-running services that run a heartbeat loop on the main thread. The running flag
 * ensures only one loop is scheduled and that onStopService runs once per loop. A loop ends
 * through a start intent with ACTION_STOP or through onDestroy. On creation the service also
 * starts PlayMusicService, and binding returns a DaemonAidl stub whose calls only log.
 */
package com.zenlanor.cyoubike.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zenlanor.cyoubike.DaemonAidl;

/**
 * 心跳服务：启动时 onStartService，之后每 getHeartBeatMillis 调用一次 onHeartBeat，停止时 onStopService
 */
public abstract class AbsHeartBeatService extends Service {
    private static final String TAG = "AbsHeartBeatService";
    /**
     * Also read by BaseActivity, so activities and these services share one preferences file.
     */
    public static final String SP_NAME = "cyoubike";
    static final String ACTION_STOP = "com.zenlanor.cyoubike.heartbeat.stop";

    /**
     * On the main looper, onHeartBeat runs on the UI thread, so slow work there blocks the UI.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            onHeartBeat();
            // The interval is read again on every run. With a 5000 ms start delay and a 60000 ms
            // interval, beats come at 5 s, 65 s, 125 s and so on.
            handler.postDelayed(this, getHeartBeatMillis());
        }
    };

    private final DaemonAidl.Stub binder = new DaemonAidl.Stub() {
        @Override
        public void startService() {
            Log.d(TAG, "aidl startService()");
        }

        @Override
        public void stopService() {
            Log.d(TAG, "aidl stopService()");
        }
    };

    public abstract void onStartService();

    public abstract void onStopService();

    public abstract long getHeartBeatMillis();

    public abstract long getDelayExecutedMillis();

    public abstract void onHeartBeat();

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, PlayMusicService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent ends the loop and the service. onDestroy then calls stop() again, but
        // running is false by then, so onStopService is not repeated.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop();
            stopSelf();
            return START_NOT_STICKY;
        }
        // onStartService runs on every start command, while the loop is scheduled only on the
        // first.
        onStartService();
        if (!running) {
            running = true;
            handler.postDelayed(heartBeatRunnable, getDelayExecutedMillis());
        }
        // START_STICKY lets the system recreate the service with a null intent, which the null
        // check above treats as an ordinary start.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    private void stop() {
        // Skips everything when no loop is running, so repeated stops are harmless.
        if (running) {
            running = false;
            handler.removeCallbacks(heartBeatRunnable);
            onStopService();
        }
    }

    private SharedPreferences sp() {
        return getSharedPreferences(SP_NAME, MODE_PRIVATE);
    }

    public boolean getBooleanData(String key) {
        return sp().getBoolean(key, false);
    }

    public String getStringData(String key) {
        return sp().getString(key, "");
    }

    public void writeLongData(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }
}
