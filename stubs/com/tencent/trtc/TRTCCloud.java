// Stand-in for the Tencent TRTC SDK's TRTCCloud (the real one is native code that cannot run here).
// It sends and receives no audio or video: it keeps the state the app gives it and answers
// enterRoom/exitRoom through the listener, posted on the main thread. Remote users never appear.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

public class TRTCCloud {
    static TRTCCloud sInstance;

    final Context context;
    final TXDeviceManager deviceManager = new TXDeviceManager();
    TRTCCloudListener listener;

    TRTCCloudDef.TRTCParams roomParams;
    int appScene = -1;

    boolean localAudioStarted;
    int audioQuality;

    boolean localPreviewStarted;
    boolean localPreviewFrontCamera;
    TXCloudVideoView localView;

    final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    final Map<String, Integer> remoteStreamTypes = new HashMap<>();

    int audioRoute = TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER;

    private TRTCCloud(Context context) {
        this.context = context;
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud(context);
        }
        return sInstance;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        roomParams = params;
        appScene = scene;
        final long start = SystemClock.elapsedRealtime();
        postToMain(() -> {
            TRTCCloudListener l = listener;
            if (l != null) {
                // This stub always reports success, with the milliseconds until the posted
                // callback ran (often 0); the real TRTC SDK reports a negative error code in
                // onEnterRoom when entering fails.
                l.onEnterRoom(Math.max(0, SystemClock.elapsedRealtime() - start));
            }
        });
    }

    public void exitRoom() {
        roomParams = null;
        appScene = -1;
        postToMain(() -> {
            TRTCCloudListener l = listener;
            if (l != null) {
                l.onExitRoom(0);
            }
        });
    }

    public void startLocalAudio(int quality) {
        localAudioStarted = true;
        audioQuality = quality;
    }

    public void stopLocalAudio() {
        localAudioStarted = false;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        localPreviewStarted = true;
        localPreviewFrontCamera = frontCamera;
        localView = view;
    }

    public void updateLocalView(TXCloudVideoView view) {
        localView = view;
    }

    public void stopLocalPreview() {
        localPreviewStarted = false;
        localView = null;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
        remoteStreamTypes.put(userId, streamType);
    }

    public void updateRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
        remoteStreamTypes.put(userId, streamType);
    }

    public void stopAllRemoteView() {
        remoteViews.clear();
        remoteStreamTypes.clear();
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    private static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
