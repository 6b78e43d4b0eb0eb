/*
 * Runs one audio or video call screen on the TRTC SDK, driven by Intent extras that say whether
 * this side is calling out ("call_out") or answering ("call_in"). onCreate copies the extras into
 * fields and sets up the shared TRTCCloud and its listener. For outgoing calls it arms a 30-second
 * no-answer countdown. resolveIntent then lays out the waiting screen, and a broadcast receiver
 * lets other components cancel the call, downgrade it to audio, or trigger room entry. Button
 * handlers and the inner listener then enter the room, start local audio, preview and remote
 * views, and tear down through exitRoom, usually followed by the delayed finish in closeActivity.
 * The command and media fields steer every path, and ringing is handed to TrtcService through
 * start-service intents.
 */
package com.zenlanor.cyoubike;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zenlanor.cyoubike.customwebview.x5webview.X5WebViewJSInterface;
import com.zenlanor.cyoubike.service.TrtcService;
import com.zenlanor.cyoubike.utils.OkHttpCallback;
import com.zenlanor.cyoubike.utils.OkHttpUtils;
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

/**
 * Holds all call state in instance fields. The screen depends on layout ids from
 * activity_trtcdemo_call, and most button handlers are public and take a View, as layout onClick
 * targets do.
 */
public class TrtcDemoCallActivity extends AppCompatActivity {
    private static final String TAG = "TrtcDemo";

    /**
     * resolveIntent moves currentCommand into lastCommand before recording the new command, so the
     * "hangup" case can pick its message from the command that came before it.
     */
    public String lastCommand = "";
    public String currentCommand = "";
    /**
     * Comes from TRTCCloud.sharedInstance, so it is the process-wide instance. onCreate replaces
     * its listener and onDestroy clears it.
     */
    private TRTCCloud mTRTCCloud;
    private TXDeviceManager mTXDeviceManager;
    private TXCloudVideoView remoteVideoView = null;
    private TXCloudVideoView localVideoView = null;
    /**
     * startSessionTimer sets these four and stopCounterTimer clears them. A null audioTimer also
     * tells onUserAudioAvailable that the call counter is not yet running.
     */
    private Timer audioTimer = null;
    private TimerTask audioTimerTask = null;
    private Timer videoTimer = null;
    private TimerTask videoTimerTask = null;
    /**
     * Filled from Intent extras by parseParams. A missing extra leaves the field null.
     */
    String sdkAppId=null;
    String strRoomId=null;
    String userSig=null;
    String callType=null;
    String command=null;
    String ownerId=null;
    String ownerName=null;
    String receiverUserId=null;
    String receiverName=null;
    /**
     * The "audio" default lasts only until parseParams copies callType over it.
     */
    String media="audio";
    /**
     * Flipped by toggleCameraClick and passed to startLocalPreview, so a later preview opens the
     * camera chosen last.
     */
    private boolean mIsFrontCamera = true;
    /**
     * Read and flipped only by toggleSpeaker.
     */
    private boolean mIsEarpiece = true;
    /**
     * Flipped by switchPerspectiveClick to decide which view shows the local stream and which
     * shows the remote one.
     */
    private boolean videoViewSwitched = false;

    /**
     * createTimer creates this only for "call_out". exitRoom cancels it and sets it to null, so a
     * second exitRoom skips it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver trtcBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate ====> ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trtcdemo_call);
        // parseParams must run first, because createTimer and resolveIntent read command and media
        // from the fields it fills.
        parseParams();
        initTrtc();
        checkPermissions();
        Log.d(TAG,"Create MediaPlayer ..."+command);
        // The countdown is created here but started only by the "call_out" branch of
        // resolveIntent, so createTimer must come before resolveIntent.
        createTimer();

        resolveIntent();

        trtcBroadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries one trtcCommand value, so at most one of these three
                // branches runs for it. Any other value is ignored.
                if("cancelWaiting".equals(intent.getStringExtra("trtcCommand"))){
                    exitRoom();
                    closeActivity();
                }
                if("video2Audio".equals(intent.getStringExtra("trtcCommand"))){
                    // Finishes the downgrade that onSwitchClick asked for through the web page.
                    doSwitchClick();
                }
                if("trtcAnswerResult".equals(intent.getStringExtra("trtcCommand"))){
                    // On the calling side this is how the room is entered after the other party
                    // answers. No button handler here calls enterRoom for "call_out".
                    enterRoom();
                }
            }
        };
        // Senders must broadcast this exact action string to reach the receiver.
        IntentFilter filter=new IntentFilter("com.zenlanor.cyoubike.trtc");
        registerReceiver(trtcBroadcastReceiver,filter);
    }

    private void createTimer(){
        // Counts down 30000 ms, ticking every 1000 ms only to log. If no one answers in that time,
        // onFinish leaves the room, calls cancelCallV2 with the room id on the web page, shows a
        // toast and closes the screen. onRemoteUserEnterRoom and exitRoom cancel it first.
        if(command.equals("call_out")) {
            countDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    System.out.println("millisUntilFinished = " + millisUntilFinished);
                }
                @Override
                public void onFinish() {
                    exitRoom();
                    X5WebViewJSInterface.getX5WebView()
                            .evaluateJavascript("cancelCallV2('"+strRoomId+"')",null);
                    promptText("对方无应答",true);
                }
            };
        }
    }

    private void initTrtc(){
        Log.i(TAG,"初始化Trtc...");
        // Passing the application context keeps the shared instance from holding this activity.
        mTRTCCloud = TRTCCloud.sharedInstance(getApplicationContext());
        mTRTCCloud.setListener(new TRTCCloudImplListener(this));
        mTXDeviceManager = mTRTCCloud.getDeviceManager();
    }

    private void parseParams(){
        Intent intent = getIntent();
        sdkAppId=intent.getStringExtra("sdkAppId");
        strRoomId=intent.getStringExtra("strRoomId");
        userSig=intent.getStringExtra("userSig");
        callType=intent.getStringExtra("callType");
        command=intent.getStringExtra("command");
        ownerId=intent.getStringExtra("ownerId");
        ownerName=intent.getStringExtra("ownerName");
        receiverUserId=intent.getStringExtra("receiverUserId");
        receiverName=intent.getStringExtra("receiverName");
        media=callType;
    }

    /**
     * The user id comes from the role: the caller joins as ownerId and the answerer as
     * receiverUserId. sdkAppId must be a decimal integer string, or parseInt throws.
     */
    private void enterRoom(){
        Log.i(TAG,"进入房间");
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = Integer.parseInt(sdkAppId);
        if(command.equals("call_out")) {
            params.userId = ownerId;
        }
        if(command.equals("call_in")){
            params.userId = receiverUserId;
        }
        // roomId is set to zero so that strRoomId names the room.
        params.roomId=0;
        params.strRoomId=strRoomId;
        params.userSig=userSig;
        // The scene is chosen from media. If media is neither "video" nor "audio", no enterRoom
        // call is made.
        if(media.equals("video")){
            Log.i(TAG,"进入视频房间");
            mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        }
        if(media.equals("audio")){
            Log.i(TAG,"进入音频房间");
            mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);

        }
    }

    /**
     * Cancels the no-answer countdown first so its onFinish cannot run after the room is left. It
     * then stops local capture (and remote views for video calls), leaves the room, stops the
     * counters and sends stop commands for both rings. It does not finish the activity; callers
     * pair it with closeActivity or promptText(..., true).
     */
    private void exitRoom(){
        Log.i(TAG,"退出房间");
        if (Objects.nonNull(countDownTimer)) {
            Log.i(TAG,"clear timer ...");
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if(media.equals("video")) {
            mTRTCCloud.stopAllRemoteView();
            mTRTCCloud.stopLocalAudio();
            mTRTCCloud.stopLocalPreview();
        }else{
            mTRTCCloud.stopLocalAudio();
            mTRTCCloud.stopLocalPreview();
        }
        mTRTCCloud.exitRoom();
        stopCounterTimer();
        stopCallingRing();
        stopBackRing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trtcBroadcastReceiver != null) {
            unregisterReceiver(trtcBroadcastReceiver);
            trtcBroadcastReceiver = null;
        }
        stopCounterTimer();
        mTRTCCloud.setListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Shows a toast on back. super.onKeyDown is never called, so the base class's key handling
        // is skipped for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(getApplicationContext(), "请先挂断通话", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Cancels the first notification from this package whose title matches the call-request text,
     * then stops looking.
     */
    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            int notificationId = notification.getId();
            Notification systemNotification = notification.getNotification();
            try {
                String title = systemNotification.extras.getString(Notification.EXTRA_TITLE);
                if (title != null && notification.getPackageName().equals(this.getPackageName()) && title.equals("通话请求")) {
                    manager.cancel(notificationId);
                    return;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * The in-call audio layout: it hides the accept and reject buttons, shows hang-up, switch and
     * speaker-off, and hides the video container.
     */
    private void showAudioView(){
        findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.statusTextTrtc)).setText("正在通话中");
        findViewById(R.id.iconContainerTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.switchVideoIconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);
    }

    /**
     * Besides switching to the video layout, this binds remoteVideoView and localVideoView. It
     * must run before startLocalPreview or startRemoteView are given those views, or they get
     * null.
     */
    private void showVideoView(){
        findViewById(R.id.titleContainerTrtc).setVisibility(View.GONE);
        findViewById(R.id.iconContainerTrtc).setVisibility(View.GONE);
        findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.GONE);
        findViewById(R.id.callIconContainerTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.GONE);
        findViewById(R.id.videoContainerTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.GONE);
        remoteVideoView = findViewById(R.id.remoteVideoTrtc);
        localVideoView = findViewById(R.id.localVideoTrtc);
    }

    /**
     * Runs once from onCreate. It dismisses the call notification, goes full screen, then lays out
     * the screen or acts according to command. A null command leaves the layout untouched.
     */
    private void resolveIntent() {
        cancelNotification();
        setFullScreen();

        if(command!=null) {

            lastCommand = currentCommand;
            currentCommand = command;

            switch (command) {
                // "togglevideo" only asks again for the audio and camera permissions.
                case "togglevideo":
                    checkPermissions();
                    break;

                // Starts the outgoing ring and the no-answer countdown, then shows the waiting
                // layout with hang-up as the only visible action.
                case "call_out":
                    startCallingRing();
                    if (Objects.nonNull(countDownTimer)) {
                        Log.i(TAG, "start timer ...");
                        countDownTimer.start();
                    }
                    findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.targetTextTrtc)).setText(receiverName);
                    ((TextView) findViewById(R.id.statusTextTrtc)).setText((media.equals("audio") ? "等待接听语音" : "等待接听视频") + "通话");
                    findViewById(R.id.iconContainerTrtc).setVisibility(View.INVISIBLE);
                    findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.INVISIBLE);
                    findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);
                    findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.GONE);
                    findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
                    findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
                    findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.VISIBLE);
                    findViewById(R.id.switchVideoIconTrtc).setVisibility(View.INVISIBLE);
                    findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.INVISIBLE);
                    findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);
                    findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);
                    break;

                // Starts the incoming ring and shows reject plus one accept button. The audio or
                // video accept button is chosen by media.
                case "call_in":
                    startBackRing();
                    findViewById(R.id.titleContainerTrtc).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.targetTextTrtc)).setText(ownerName);
                    ((TextView) findViewById(R.id.statusTextTrtc)).setText((media.equals("audio") ? "邀请语音" : "邀请视频通话"));
                    findViewById(R.id.iconContainerTrtc).setVisibility(View.INVISIBLE);
                    findViewById(R.id.audioTimerContainerTrtc).setVisibility(View.INVISIBLE);
                    findViewById(R.id.callIconContainerTrtc).setVisibility(View.VISIBLE);
                    findViewById(R.id.calleeRejectIconTrtc).setVisibility(View.VISIBLE);
                    findViewById(R.id.switchVideoIconTrtc).setVisibility(View.GONE);
                    findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.GONE);
                    findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);
                    if(media.equals("audio")) {
                        findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.VISIBLE);
                        findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.GONE);
                    }else{
                        findViewById(R.id.calleeAcceptVideoIconTrtc).setVisibility(View.VISIBLE);
                        findViewById(R.id.calleeAcceptIconTrtc).setVisibility(View.GONE);
                    }
                    findViewById(R.id.hangUpAudioIconTrtc).setVisibility(View.GONE);
                    findViewById(R.id.videoContainerTrtc).setVisibility(View.GONE);
                    break;

                case "hangup":

                    // Only a previous "outgoing" or "ongoing" gets a toast before the delayed
                    // close. Any other previous command finishes at once. The remove request is
                    // posted whichever branch runs.
                    if (lastCommand.equals("outgoing")) {
                        currentCommand = "";
                        promptText("对方已拒绝通话",true);
                    } else if (lastCommand.equals("ongoing")) {
                        currentCommand = "";
                        promptText("对方已挂断通话",true);
                    } else {
                        currentCommand = "";
                        finish();
                    }

                    OkHttpUtils.getInstance().post("https://api.example/web/sipcall/removeEstablishUser", "{}", new OkHttpCallback());
                    break;

                // Restarts the counters and shows the audio layout.
                case "ongoing":
                    checkPermissions();
                    startCounterTimer();
                    showAudioView();//resume audio
                    break;

                default:
                    // Any unrecognised command closes the screen at once.
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends an "onshow" command with the sip action on every resume, including the first one
        // after onCreate.
        Intent intent = new Intent();
        intent.setAction ("com.zenlanor.cyoubike.sip");
        intent.putExtra("command", "onshow");
        sendBroadcast(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A Timer runs the task every 1000 ms on its own thread, starting at once, so the first text
     * is 00:00:00. The text is set, and cnt advanced, inside runOnUiThread. Only the two known
     * timer ids are stored. A timer started for any other id would be left running.
     */
    private void startSessionTimer(int textViewId) {
        TextView textView = findViewById(textViewId);
        TimerTask timerTask = new TimerTask() {
            int cnt = 0;
            @Override
            public void run() {
                TrtcDemoCallActivity.this.runOnUiThread(() -> textView.setText(getStringTime(cnt++)));
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 0, 1000);
        if (textViewId == R.id.audioTimerTextTrtc) {
            audioTimer = timer;
            audioTimerTask = timerTask;
        } else if (textViewId == R.id.videoTimerTextTrtc) {
            videoTimer = timer;
            videoTimerTask = timerTask;
        }
    }

    /**
     * Stopping first keeps repeated calls from stacking two tasks on the same text view.
     */
    private void startCounterTimer() {
        stopCounterTimer();
        startSessionTimer(R.id.audioTimerTextTrtc);
        startSessionTimer(R.id.videoTimerTextTrtc);
    }

    /**
     * The timers are set to null but the tasks are not. Cancelling a TimerTask again does nothing.
     */
    private void stopCounterTimer() {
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

    /**
     * If audio permission is missing, audio and camera are requested together with request code 1.
     * Only when audio is already granted is a missing camera requested alone, with code 100.
     */
    private void checkPermissions() {
        if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
             ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    /**
     * Tells the web page cancelCall for this room, leaves the room and finishes after one second.
     */
    public void onHangUpClick(View view) {
        Log.i(TAG,"主动挂断...");
        stopCallingRing();
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("cancelCall('"+strRoomId+"')",null);
        exitRoom();
        closeActivity();
    }

    public void toggleCameraClick(View view) {
        Log.i(TAG,"切换摄像头...");
        promptText("切换摄像头",false);
        mIsFrontCamera = !mIsFrontCamera;
        mTXDeviceManager.switchCamera(mIsFrontCamera);
    }

    /**
     * Tells the web page answerCall, shows the audio layout and enters the room. onEnterRoom then
     * starts local audio and the counters for "call_in".
     */
    public void onCalleeAcceptClick(View view) {
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("answerCall('"+strRoomId+"')",null);
        promptText("接听语音通话",false);
        showAudioView();
        enterRoom();
    }

    /**
     * showVideoView must come before enterRoom so the local and remote views are bound before
     * onEnterRoom starts rendering into them.
     */
    public void onCalleeAcceptVideoClick(View view) {
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("answerCall('"+strRoomId+"')",null);
        Log.i(TAG,"接听视频通话");
        promptText("接听视频通话",false);
        showVideoView();
        enterRoom();
    }

    /**
     * Tells the web page rejectCall, leaves the room and closes with a toast.
     */
    public void onCalleeRejectClick(View view) {
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("rejectCall('"+strRoomId+"')",null);
        exitRoom();
        stopBackRing();
        promptText("拒绝通话",true);
    }

    /**
     * Only asks the web page. The local switch happens when the "video2Audio" broadcast reaches
     * doSwitchClick.
     */
    public void onSwitchClick(View view) {
        Log.i(TAG, "onSwitchClick 向后台申请视频转语音...");
        X5WebViewJSInterface.getX5WebView().evaluateJavascript("requestVideo2Audio('"+strRoomId+"')",null);
    }

    /**
     * Stops the local preview and remote rendering but keeps audio. media stays "video", so
     * exitRoom still takes its video branch.
     */
    public void doSwitchClick() {
        Log.i(TAG, "doSwitchClick 视频转语音...");
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.stopAllRemoteView();
        showAudioView();
    }

    /**
     * The speaker_open/speaker_off pair belongs to the video layout and the audio_speaker_* pair
     * to the audio layout. Each handler sets a route and shows the opposite button of its pair.
     */
    public void onspeakerOpenClick(View view) {
        Log.i(TAG,"onspeakerOpenClick...");
        promptText("切换到听筒",false);
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.GONE);
        findViewById(R.id.speaker_off_IconTrtc).setVisibility(View.VISIBLE);
    }

    public void onspeakerOffClick(View view) {
        Log.i(TAG,"onspeakerOffClick...");
        promptText("切换到扬声器",false);
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        findViewById(R.id.speaker_open_IconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.speaker_off_IconTrtc).setVisibility(View.GONE);
    }

    public void onAudioSpeakerOffClick(View view) {
        Log.i(TAG,"onAudioSpeakerOffClick...");
        promptText("切换到扬声器",false);
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.VISIBLE);
        findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.GONE);
    }

    public void onAudioSpeakerOpenClick(View view) {
        Log.i(TAG,"onAudioSpeakerOpenClick...");
        promptText("切换到听筒",false);
        mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        findViewById(R.id.audio_speaker_open_IconTrtc).setVisibility(View.GONE);
        findViewById(R.id.audio_speaker_off_IconTrtc).setVisibility(View.VISIBLE);
    }


    /**
     * Splits seconds into hours, minutes and seconds. For example, 3725 gives 1, 2 and 5, which
     * prints as "01:02:05". Hours above 99 print with more digits.
     */
    @SuppressLint("DefaultLocale")
    private String getStringTime(int cnt) {
         int hour = cnt / 3600;
         int min = cnt % 3600 / 60;
         int second = cnt % 60;
         return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, second);
    }

    /**
     * Keeps the activity behind a WeakReference. Being a non-static inner class, it can also reach
     * the activity's fields directly, and several callbacks do.
     */
    private class TRTCCloudImplListener extends TRTCCloudListener {
        private WeakReference<TrtcDemoCallActivity> mContext;

        public TRTCCloudImplListener(TrtcDemoCallActivity activity) {
            super();
            mContext = new WeakReference<>(activity);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserVideoAvailable userId " + userId + ",available " + available);
            //当视频到达时
            if (available) {
                promptText("",false);
                if(mContext.get().command.equals("call_out")) {
                    if(mContext.get().media.equals("video")) {
                        mContext.get().showVideoView();
                        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                        mTRTCCloud.startLocalPreview(mIsFrontCamera, localVideoView);
                        mTRTCCloud.startRemoteView(receiverUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
                    }
                }
                if(mContext.get().command.equals("call_in")) {
                }
            }else{
                promptText("",false);
                mContext.get().mTRTCCloud.stopLocalPreview();
                mContext.get().mTRTCCloud.stopAllRemoteView();
                mContext.get().showAudioView();
            }
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable userId " + userId + ",available " + available);
            if (available) {
                if(mContext.get().command.equals("call_out")) {
                    if (audioTimer == null) startCounterTimer();
                    if (mContext.get().media.equals("audio")) {
                        mContext.get().showAudioView();
                        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                    }
                }
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            mContext.get().exitRoom();
            promptText("对方已挂断",true);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "sdk callback onError");
            promptText("出错了("+errCode+")",false);
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "Someone is entering my room. userId:" + userId);
            TrtcDemoCallActivity trtcDemoCallActivity=mContext.get();
            if(trtcDemoCallActivity.command.equals("call_out")) {
                Log.i(TAG,"停止播放铃声 -- 拨打电话时");
                stopCallingRing();
                if (Objects.nonNull(trtcDemoCallActivity.countDownTimer)) {
                    System.out.println("取消倒计时...");
                    trtcDemoCallActivity.countDownTimer.cancel();
                }
            }
        }

        @Override
        public void onEnterRoom(long result) {
            if (result < 0) {
                promptText("出错了(" + result + ")", false);
                return;
            }
            Log.d(TAG, "Enter room successfully!!!");
            TrtcDemoCallActivity trtcDemoCallActivity=mContext.get();
            if(trtcDemoCallActivity.command.equals("call_out")) {

            }
            if (trtcDemoCallActivity.command.equals("call_in")) {
                Log.i(TAG,"停止播放铃声 -- 接听电话时");
                stopBackRing();
                startCounterTimer();
                if (trtcDemoCallActivity.media.equals("video")) {
                    trtcDemoCallActivity.mTRTCCloud.startLocalPreview(trtcDemoCallActivity.mIsFrontCamera, trtcDemoCallActivity.localVideoView);
                    Log.d(TAG, "trtcDemoCallActivity.ownerUserId ==> "+trtcDemoCallActivity.ownerId);
                    trtcDemoCallActivity.mTRTCCloud.startRemoteView(trtcDemoCallActivity.ownerId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, trtcDemoCallActivity.remoteVideoView);
                    trtcDemoCallActivity.mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                }
                if(trtcDemoCallActivity.media.equals("audio")) {
                    trtcDemoCallActivity.mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
                }
            }
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            Log.d(TAG, "onNetworkQuality");
            if(Objects.nonNull(localQuality) && localQuality.quality>3){
                promptText("你的网络不佳",false);
            }
            if(Objects.nonNull(remoteQuality) && remoteQuality.size()>0){
                for( TRTCCloudDef.TRTCQuality trtcQuality:remoteQuality) {
                    if(Objects.nonNull(trtcQuality) && trtcQuality.quality>3){
                        promptText("对方网络不佳",false);
                    }
                }
            }
        }
    }

    /**
     * Sets the full-screen window flag, lets layout extend past the screen limits, and hides the
     * status bar through the decor view.
     */
    private void setFullScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Stops the counters at once, but finish runs 1000 ms later on a Handler, so the screen stays
     * up until then.
     */
    private void closeActivity() {
        stopCounterTimer();
        //延迟finish
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run(){
                finish();
            }
        }, 1000);
    }

    /**
     * A null or empty text shows no toast. close must be non-null, since it is unboxed.
     */
    private void promptText(String text,Boolean close) {
        if(Objects.nonNull(text) && !"".equals(text)) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
        if(close) {
            closeActivity();
        }
    }

    /**
     * Flips mIsEarpiece, then sets the audio route and shows a toast chosen by the new value.
     */
    private void toggleSpeaker() {//切换听筒与扬声器
        mIsEarpiece = !mIsEarpiece;
        if (mIsEarpiece) {
            promptText("切换到听筒模式", false);
            mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        } else {
            promptText("切换到免提模式", false);
            mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }
    }

    /**
     * The remote user id follows the role: receiverUserId for the caller and ownerId for the
     * answerer. Each press swaps which view renders the local stream and which the remote one.
     */
    public void switchPerspectiveClick(View view) {
        System.out.println("切换画面");
        videoViewSwitched = !videoViewSwitched;
        String remoteUserId=null;
        if(command.equals("call_out")) {
            remoteUserId=receiverUserId;
        }
        if(command.equals("call_in")){
            remoteUserId = ownerId;
        }
        if(videoViewSwitched) {
            System.out.println("我的画面变小，对方变大");
            mTRTCCloud.updateLocalView(remoteVideoView);
            mTRTCCloud.updateRemoteView(remoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, localVideoView);
        }else {
            System.out.println("我的画面变大，对方变小");
            mTRTCCloud.updateLocalView(localVideoView);
            mTRTCCloud.updateRemoteView(remoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView);
        }
    }

    /**
     * Each ring method sends TrtcService one RING_COMMAND_KEY value through startService, so
     * playback lives in the service, not in this activity.
     */
    private void startCallingRing(){
        Intent intent = new Intent(this,TrtcService.class);
        intent.putExtra(TrtcService.RING_COMMAND_KEY, TrtcService.START_CALLING_RING);
        startService(intent);
    }

    private void stopCallingRing() {
        Intent intent = new Intent(this,TrtcService.class);
        intent.putExtra(TrtcService.RING_COMMAND_KEY, TrtcService.STOP_CALLING_RING);
        startService(intent);
    }

    private void startBackRing() {
        Intent intent = new Intent(this,TrtcService.class);
        intent.putExtra(TrtcService.RING_COMMAND_KEY, TrtcService.START_BACK_RING);
        startService(intent);
    }

    private void stopBackRing() {
        Intent intent = new Intent(this,TrtcService.class);
        intent.putExtra(TrtcService.RING_COMMAND_KEY, TrtcService.STOP_BACK_RING);
        startService(intent);
    }
}
