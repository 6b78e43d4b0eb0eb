/*
 * Shows a full-screen overlay on top of other apps and runs a Tencent TRTC audio or video call
 * from it. onCreate sets up the shared TRTC instance and adds the non-focusable overlay. Each
 * start intent copies the call details into fields and, for "call_in", lays out the answer screen.
 * Accept and reject buttons first run a JavaScript function with the room id in the WebView
 * returned by X5WebViewJSInterface.getX5WebView(), then enter or leave the room. The inner
 * listener reacts to SDK events by starting local audio, the camera and remote views, starting the
 * per-second clocks, and stopping the service when the other side leaves. Click handlers and the
 * listener share every field, so enterRoom only works after onStartCommand has filled them.
 */
package com.zenlanor.cyoubike.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlanor.cyoubike.R;
import com.zenlanor.cyoubike.customwebview.x5webview.X5WebViewJSInterface;
import com.luck.picture.lib.thread.PictureThreadUtils;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class FloatingWindowService extends Service {
    private static final String TAG = "FloatingWindowService";

    private WindowManager windowManager;
    private View floatingView; // 悬浮窗的视图
    /**
     * Both render views stay null until showVideoView looks them up, and the listener and
     * switchPerspectiveClick pass them to the SDK as they are.
     */
    private TXCloudVideoView remoteVideoView = null;   // 远端视频渲染空间
    private TXCloudVideoView localVideoView = null;    // 本地视频渲染空间
    private TRTCCloud mTRTCCloud;                      // 腾讯云实时音视频组件
    private TXDeviceManager mTXDeviceManager;
    /**
     * One Timer and task pair per clock label; stopCounterTimer nulls the timers, and
     * onUserAudioAvailable reads audioTimer == null as "no clock running".
     */
    private Timer audioTimer = null;
    private TimerTask audioTimerTask = null;
    private Timer videoTimer = null;
    private TimerTask videoTimerTask = null;

    /**
     * Kept as text and parsed with Integer.parseInt in enterRoom, so a missing or non-numeric
     * extra throws there.
     */
    String sdkAppId = null;    // 腾讯云实时音视频应用的 sdkAppId
    String strRoomId = null;       // 音视频通话房间ID 可以唯一确定一个音视频房间
    String userSig = null;     // 是腾讯云用于校验实时音视频房间的安全签名
    String callType =null;
    /**
     * parseParams overwrites this default with the intent extra on every start, so the default
     * only holds before the first onStartCommand.
     */
    String command = "call_in"; // call_in来电、call_out呼出
    String ownerId = null;      // 业主id
    String ownerName = null;    // 业主Name
    String receiverUserId = null; // 接收方id
    String receiverName = null; // 接收方name
    /**
     * Copied from callType; code compares it only with "video" and "audio", and any other value
     * matches neither branch of enterRoom, so no room is entered.
     */
    String media = "audio";   // audio音频通话， video视频通话
    /**
     * Flipped by toggleCameraClick and passed to every startLocalPreview call, so the camera
     * choice survives a re-entry into video mode.
     */
    private boolean mIsFrontCamera = true; // 是否正在使用前置摄像头
    /**
     * Read only by toggleSpeaker.
     */
    private boolean mIsEarpiece = true;    // 是否使用听筒播放
    /**
     * True while the local camera is drawn into remoteVideoView and the remote stream into
     * localVideoView.
     */
    private boolean videoViewSwitched = false;   //是否交换过视频画面（用于小画面切换大画面）
    /**
     * Every use null-checks this player before stopping it.
     */
    MediaPlayer mediaPlayer = null;

    // 创建悬浮窗
    @Override
    public void onCreate() {
        // The overlay is added once per service instance, and later start intents reuse the same
        // floatingView; adding a TYPE_APPLICATION_OVERLAY window needs the draw-over-other-apps
        // permission, or addView throws.
        super.onCreate();

        // TRTC is set up before the window, so mTRTCCloud and its listener already exist when any
        // start intent leads to enterRoom.
        initTrtc();

        // 创建悬浮窗的布局
        floatingView = LayoutInflater.from(this).inflate(R.layout.activity_trtcdemo_call, null);
        // 设置悬浮窗布局参数
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,    // 宽度为工作区域
                WindowManager.LayoutParams.MATCH_PARENT,    // 高度为工作区域
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,  // 不获取焦点
                PixelFormat.TRANSLUCENT
        );
        // 获取WindowManager对象
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // 将悬浮窗添加到WindowManager
        windowManager.addView(floatingView, params);
    }

    // 更新悬浮窗状态
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start and replaces all call fields, so a second intent while the overlay
        // is shown changes the data the buttons and listener use.
        parseParams(intent);
        // 根据 command 设置界面
        resolveIntent();
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // killing it, so parseParams only ever sees the intent that started a call.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the room and stops capture and clocks before the listener is detached; detaching
        // it from the shared instance keeps later callbacks from reaching this destroyed service.
        exitRoom();
        mTRTCCloud.setListener(null);
        if (floatingView != null) {
            // 移除悬浮窗
            windowManager.removeView(floatingView);
        }
    }

    private void initTrtc(){
        //初始化、成员变量
        Log.i(TAG, "初始化Trtc...");
        mTRTCCloud = TRTCCloud.sharedInstance(getApplicationContext());
        // The listener is an inner class, so besides its weak reference it reads and calls this
        // service's members directly.
        mTRTCCloud.setListener(new TRTCCloudImplListener(this));
        mTXDeviceManager = mTRTCCloud.getDeviceManager();
    }

    private void parseParams( Intent intent ) {

        // Every value is read as a string extra, and a missing one becomes null.
        sdkAppId = intent.getStringExtra("sdkAppId");
        strRoomId = intent.getStringExtra("strRoomId");
        userSig = intent.getStringExtra("userSig");
        callType = intent.getStringExtra("callType");
        command = intent.getStringExtra("command");
        ownerId = intent.getStringExtra("ownerId");
        ownerName = intent.getStringExtra("ownerName");
        receiverUserId = intent.getStringExtra("receiverUserId");
        receiverName = intent.getStringExtra("receiverName");
        // callType alone decides audio or video for the whole call.
        media = callType;

    }

    /**
     * 进入房间
     */
    private void enterRoom() {
        // 调用 TRTCCloud 的接口 enterRoom 进房
        Log.i(TAG, "进入房间");
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = Integer.parseInt(sdkAppId);
        // The role picks the identity: the caller joins as ownerId and the callee as
        // receiverUserId; any other command leaves userId unset.
        if(command.equals("call_out")) params.userId = ownerId;
        if(command.equals("call_in")) params.userId = receiverUserId;
        // roomId is 0 so the string room id is the one that identifies the room.
        params.roomId = 0;
        params.strRoomId = strRoomId;
        params.userSig = userSig;
        // 两个参数：参数1为加入房间所需要的参数，参数2为应用场景
        if (media.equals("video")){
            // 视频方案
            Log.i(TAG, "进入视频房间");
            // media "video" joins with the video-call scene and "audio" with the audio-call scene;
            // the outcome arrives later in onEnterRoom.
            mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        }
        if (media.equals("audio")){
            // 音频方案
            Log.i(TAG, "进入音频房间");
            mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        }

    }

    /**
     * 退出房间
     */
    private void exitRoom() {
        Log.i(TAG, "退出房间");
        // Stops the ring before the call ends.
        if ( null != mediaPlayer && Objects.nonNull(mediaPlayer)){
            Log.i(TAG, "退出房间，关闭响铃");
            while (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }


        // Both branches stop local audio and preview; the video branch also stops every remote
        // view.
        if (media.equals("video")){
            mTRTCCloud.stopAllRemoteView();
            mTRTCCloud.stopLocalAudio();
            mTRTCCloud.stopLocalPreview();
        } else {
            mTRTCCloud.stopLocalAudio();
            mTRTCCloud.stopLocalPreview();
        }
        // onHangUpClick, onCalleeRejectClick and onRemoteUserLeaveRoom call this method and then
        // stop the service, and onDestroy calls it again, so each step must tolerate running
        // twice; stopCounterTimer does so through its null checks.
        mTRTCCloud.exitRoom();
        stopCounterTimer();
    }

    /**
     * 语音模式 UI
     */
    private void showAudioView() {
        // 设置顶部
        floatingView.findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);
        // Switches the overlay to the in-call audio layout.
        TextView statusTextView =  floatingView.findViewById(R.id.statusTextTrtc);
        statusTextView.setText("正在通话中");
        floatingView.findViewById(R.id.iconContainerTrtc).setVisibility(View.VISIBLE);
        // 设置底部
        floatingView.findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);
        // The call has been answered, so the reject and both accept buttons are removed.
        floatingView.findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.VISIBLE);// 挂断键

        // 视频相关
        floatingView.findViewById(R.id.switchVideoIconTrtc).setVisibility(View.VISIBLE);
        // Only the speaker-off icon is shown, and the speaker-open icon keeps whatever visibility
        // it had, GONE after resolveIntent.
        floatingView.findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.VISIBLE);

        floatingView.findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);
    }

    /**
     * 视频模式 UI
     */
    private void showVideoView() {
        floatingView.findViewById(R.id.titleContainerTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.iconContainerTrtc).setVisibility(View.GONE);
        // 设置底部
        floatingView.findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.callIconContainerTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.GONE);   // 挂断键
        floatingView.findViewById(R.id.videoContainerTrtc).setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.GONE);
        // The views are looked up here and nowhere else, so video mode has to be shown before the
        // SDK is given them.
        remoteVideoView = floatingView.findViewById(R.id.remoteVideoTrtc);
        localVideoView = floatingView.findViewById(R.id.localVideoTrtc);

    }

    /**
     * 根据 command 设置界面，来电（call_in）时显示接听界面
     */
    private void resolveIntent(){

        // 来电
        if (command != null && command.equals("call_in")) {
            // Only an incoming call changes the layout here; for any other command the overlay
            // keeps its inflated state.
            floatingView.findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);
            TextView targetTextView =  floatingView.findViewById(R.id.targetTextTrtc);
            targetTextView.setText(this.ownerName);
            TextView statusTextView =  floatingView.findViewById(R.id.statusTextTrtc);
            // "audio" shows the voice-invite text, and any other media value shows the
            // video-invite text.
            statusTextView.setText(media.equals("audio") ? "邀请语音" : "邀请视频通话");
            // INVISIBLE hides the icons but keeps their space, unlike GONE.
            floatingView.findViewById(R.id.iconContainerTrtc).setVisibility(View.INVISIBLE);
            // 设置底部
            floatingView.findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.INVISIBLE);
            floatingView.findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);
            floatingView.findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.VISIBLE);
            // 视频相关
            floatingView.findViewById(R.id.switchVideoIconTrtc).setVisibility(View.GONE);
            floatingView.findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.GONE);
            floatingView.findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);

            // Only the audio accept button gets a click listener in code; in video mode the video
            // accept button is shown instead.
            if (media.equals("audio")){
                floatingView.findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.VISIBLE);
                floatingView.findViewById(R.id.calleeAcceptIconTrtc).setOnClickListener(this::onCalleeAcceptClick);
                floatingView.findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
            } else{
                floatingView.findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.VISIBLE);
                floatingView.findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
            }
            floatingView.findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.GONE);   // 挂断键
            floatingView.findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);
        }
    }

    private void showFloatingWindow() {
    }

    /**
     * close=true calls stopSelf, which runs onDestroy and so exitRoom.
     */
    private void promptText(String text, Boolean close) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        if (close) {
            stopSelf();
        }
    }

    private boolean isVoiceCallNotification(String notificationData) {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    /*****************************************************************************
     * start 垃圾时间
     * 设置定时器 ，不足两位数补 0
     * ***************************************************************************
     */

    private void startSessionTimer(int resId) {
        // Ticks at once and then every 1000 ms on the Timer thread, and the text update is posted
        // to the UI thread because views may only be touched there.
        final TextView textView = floatingView.findViewById(resId);
        TimerTask task = new TimerTask() {
            int cnt = 0;

            public void run() {
                PictureThreadUtils.runOnUiThread(() -> {
                    textView.setText(getStringTime(cnt++));
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 0, 1000);

        // The pair is stored by label id so that stopCounterTimer can cancel it.
        if (resId == R.id.audioTimerTextTrtc) {
            audioTimer = timer;
            audioTimerTask = task;
        } else if (resId == R.id.videoTimerTextTrtc) {
            videoTimer = timer;
            videoTimerTask = task;
        }
    }

    private void startCounterTimer() {
        // Stops any running clocks first, so a second call restarts both labels at 00:00:00
        // instead of running two timers per label.
        stopCounterTimer();
        // Both labels are counted whichever layout is visible.
        startSessionTimer(R.id.audioTimerTextTrtc);
        startSessionTimer(R.id.videoTimerTextTrtc);
    }

    private void stopCounterTimer() {
        // Cancelling the task stops its runs, purge drops cancelled tasks from the queue, and
        // cancel ends the timer thread; nulling the timer lets a later startCounterTimer begin.
        if (audioTimerTask != null) {
            audioTimerTask.cancel();
        }
        if (audioTimer != null) {
            audioTimer.purge();
            audioTimer.cancel();
            audioTimer = null;
        }
        if (videoTimerTask != null) {
            videoTimerTask.cancel();
        }
        if (videoTimer != null) {
            videoTimer.purge();
            videoTimer.cancel();
            videoTimer = null;
        }
    }

    /*****************************************************************************
     * end 垃圾时间
     * 设置定时器 ，不足两位数补 0
     * ***************************************************************************
     */

    /*****************************************************************************
     * start 按钮（正在通话中）
     * ***************************************************************************
     */

    /**
     * 呼叫方 挂断
     */
    public void onHangUpClick(View view) {
        // The page's cancelCall runs with the room id as a string argument before the room is left
        // and the service stops.
        Log.i(TAG, "主动挂断...");
        // 挂断操作
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("cancelCall('" + strRoomId + "')", null);
        exitRoom();
        stopSelf();
    }

    /**
     * 切换摄像头
     */
    public void toggleCameraClick(View view) {
        Log.i(TAG, "切换摄像头...");
        // 切换摄像头
        mIsFrontCamera = !mIsFrontCamera;
        // The flag is flipped first, so it keeps matching the camera that later startLocalPreview
        // calls reopen.
        mTXDeviceManager.switchCamera(mIsFrontCamera);
    }

    /*****************************************************************************
     * end 按钮
     * ***************************************************************************
     */

    /**
     * 被叫方接听语音
     */
    public void onCalleeAcceptClick(View view) {
        // 接听电话
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("answerCall('" + strRoomId + "')", null);

        // The layout switches at once, but local audio only starts in onEnterRoom after a
        // successful entry.
        showAudioView();
        enterRoom();
    }

    /**
     * 被叫方接听视频
     */
    public void onCalleeAcceptVideoClick(View view) {
        // 接听电话
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("answerCall('" + strRoomId + "')", null);

        Log.i(TAG, "接听视频通话");
        // showVideoView comes before enterRoom so the render views exist when onEnterRoom passes
        // them to the SDK.
        showVideoView();
        enterRoom();
    }

    /**
     * 被叫方拒绝
     */
    public void onCalleeRejectClick(View view) {
        // 拒绝接听
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("rejectCall('" + strRoomId + "')", null);
        // The page is told about the rejection before local capture stops and the service ends.
        exitRoom();
        stopSelf();
    }

    /**
     * 视频转音频
     */
    public void onSwitchClick(View view) {
        Log.i(TAG, "onSwitchClick 视频转语音...");
        // 视频切换到语音
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.stopAllRemoteView();
        showAudioView();
    }
    /**
     * 扬声器闭合
     */
    public void onspeakerOpenClick(View view) {
        Log.i(TAG, "onspeakerOpenClick...");
        // A visible speaker-open icon means the speaker is in use; tapping it routes to the
        // earpiece and swaps it for the speaker-off icon.
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        // 更新UI
        floatingView.findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.speaker_off_IconTrtc).setVisibility(View.VISIBLE);
    }
    /**
     * 扬声器打开
     */
    public void onspeakerOffClick(View view) {
        Log.i(TAG, "onspeakerOffClick...");
        // The opposite of onspeakerOpenClick: routes to the speaker and shows the speaker-open
        // icon.
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        // 更新UI
        floatingView.findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.speaker_off_IconTrtc).setVisibility(View.GONE);
    }


    /**
     * 扬声器打开
     */
    public void onAudioSpeakerOffClick(View view) {
        Log.i(TAG, "onAudioSpeakerOffClick...");
        // Same swap as onspeakerOffClick, but on the audio layout's own pair of icon ids.
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        // 更新UI
        floatingView.findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.GONE);
    }
    /**
     * 扬声器闭合
     */
    public void onAudioSpeakerOpenClick(View view) {
        Log.i(TAG, "onAudioSpeakerOpenClick...");
        // Routes back to the earpiece and swaps the audio layout's icons back.
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);

        // 更新UI
        floatingView.findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);
        floatingView.findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.VISIBLE);
    }

    private String getStringTime(int cnt) {
        // Example: cnt 3725 gives hour 1, min 3725 % 3600 / 60 = 2, second 5, formatted as
        // "01:02:05"; hours are not capped, so past 99 they take more than two digits.
        int hour = cnt / 3600;
        int min = cnt % 3600 / 60;
        int second = cnt % 60;

        // A fixed locale keeps the digits ASCII whatever the device language.
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, second);
    }

    /**
     * 切换扬声器
     */
    private void toggleSpeaker() {
        // The route follows the flag after flipping: true selects the speaker, false the earpiece;
        // from the initial true, the first call selects the earpiece.
        mIsEarpiece = !mIsEarpiece;
        if (mIsEarpiece) {
            mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        } else {
            mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }
    }

    /**
     * 交换选择界面显示
     */
    public void switchPerspectiveClick(View view) {
        System.out.println("切换画面");
        videoViewSwitched = !videoViewSwitched;

        // 根据 command 确定要交换视图的用户 ID
        String targetUserId = null;
        // The other party is the callee for the caller and the owner for the callee; any other
        // command leaves the id null.
        if (command.equals("call_out")) {
            targetUserId = receiverUserId;
        }
        if (command.equals("call_in")) {
            targetUserId = ownerId;
        }
        // 交换本地视图和远程视图
        if (videoViewSwitched) {
            System.out.println("我的画面变小，对方变大");
            // While switched, the local camera is drawn into remoteVideoView and the other party's
            // big stream into localVideoView; the else branch restores the original mapping.
            mTRTCCloud.updateLocalView(remoteVideoView);
            mTRTCCloud.updateRemoteView(targetUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, localVideoView);
        } else {
            System.out.println("我的画面变大，对方变小");
            mTRTCCloud.updateLocalView(localVideoView);
            mTRTCCloud.updateRemoteView(targetUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
        }
    }

    /**
     * The SDK calls these handlers; they drive the call from the room side.
     */
    private class TRTCCloudImplListener extends TRTCCloudListener {
        private WeakReference<FloatingWindowService> mContext;

        public TRTCCloudImplListener(FloatingWindowService service) {
            super();
            mContext = new WeakReference<>(service);
        }

        /**
         * 有远程视频进入|退出
         */
        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserVideoAvailable userId " + userId + ",available " + available);
            // For the caller in a video call, the callee's video appearing is the moment to switch
            // to video mode and start the mic, camera and remote view of receiverUserId; the
            // callee does this in onEnterRoom.
            if (available) {
                promptText("", false);
                //业主主动拨打
                if (command.equals("call_out") && media.equals("video")){
                    showVideoView();
                    //打开本地麦克风
                    mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                    //打开本地摄像头
                    mTRTCCloud.startLocalPreview(mIsFrontCamera, localVideoView);
                    //将远端视频填充到 remoteVideoView
                    mTRTCCloud.startRemoteView(receiverUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
                }
            } else {
                // Whenever remote video goes away, on either side, the call falls back to the
                // audio layout with preview and remote views stopped.
                promptText("", false);
                //停止渲染本地视频画面
                mTRTCCloud.stopLocalPreview();
                //取消渲染所有远端视频
                mTRTCCloud.stopAllRemoteView();
                showAudioView();
            }

        }
        /**
         * 有远程声音进入|退出
         */
        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable userId " + userId + ",available " + available);
            if (available) {
                // Only the caller reacts: the first remote audio starts the clocks, guarded by
                // audioTimer so repeated events don't reset them, and an audio call switches to
                // the in-call layout and starts the mic.
                if (command.equals("call_out")) {
                    if (audioTimer == null) startCounterTimer();
                    if (media.equals("audio")){
                        showAudioView();
                        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                    }
                }
            }
        }


        /**
         * 有其他用户离开 退出房间
         */
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // exitRoom runs here, and again in onDestroy after promptText stops the service.
            exitRoom();
            promptText("对方已挂断", true);
        }

        /**
         * 错误通知
         */
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "sdk callback onError");
            // Only the code is shown; the service keeps running.
            promptText("出错了(" + errCode + ")", false);
        }

        /**
         * 房间事件通知
         */
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "Someone is entering my room. userId:" + userId);
            // 停止播放呼出电话铃声
            if (command.equals("call_out") && null != mediaPlayer && mediaPlayer.isPlaying() ) {
                Log.i(TAG, "停止播放铃声 -- 拨打电话时");
                mediaPlayer.stop();
            }

        }
        /**
         * 进入|退出房间 （只在房间主动调用 进入|退出 房间时，该回调会被触发）
         */
        @Override
        public void onEnterRoom(long result) {
            // A negative result is an error code; it is shown and nothing is started.
            if (result < 0) {
                promptText("出错了(" + result + ")", false);
                return;
            }
            Log.d(TAG, "Enter room successfully!!!");

            // Only the callee starts media here; the caller waits for the remote audio and video
            // callbacks.
            if (command.equals("call_in")) {

                // 停止播放接听电话铃声
                if ( null != mediaPlayer && mediaPlayer.isPlaying()) {
                    Log.i(TAG, "停止播放铃声 -- 接听电话时");
                    mediaPlayer.stop();
                }
                // The callee's clocks start once the room is entered.
                startCounterTimer();
                if (media.equals("video")){
                    //打开本地摄像头
                    mTRTCCloud.startLocalPreview(mIsFrontCamera, localVideoView);
                    //将远端视频填充到 remoteVideoView
                    Log.d(TAG, "ownerUserId ==> " + ownerId);
                    // The remote stream is taken from ownerId, the caller's identity in enterRoom.
                    mTRTCCloud.startRemoteView(ownerId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
                    // 开启本地音频
                    mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                }
                if (media.equals("audio")){
                    // 开启本地音频
                    mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                }

            }
        }

        /**
         * 网络质量提示
         */
        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            // 1~3 质量好，不显示提示
            Log.d(TAG, "onNetworkQuality");
            // A quality above 3 shows a toast; example: local 4 shows "your network is poor".
            if (localQuality != null) {
                if (Objects.nonNull(localQuality) && localQuality.quality > 3) {
                    promptText("你的网络不佳", false);
                }
            }
            if (remoteQuality == null || remoteQuality.size() == 0) {
                return;
            }
            // One toast for each remote entry above 3, so two poor peers give two toasts.
            for (TRTCCloudDef.TRTCQuality quality : remoteQuality) {
                if (quality != null) {
                    if (Objects.nonNull(quality) && quality.quality > 3) {
                        promptText("对方网络不佳", false);
                    }
                }
            }
        }
    }
}
