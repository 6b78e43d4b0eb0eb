/*
 * Runs the screen for a single SIP voice or video call, driven by intents that carry a "command"
 * extra and by taps on its buttons. It binds to LinphoneService, and only once the binder arrives
 * does it read the launching intent. Later intents reach the same instance through onNewIntent and
 * pass through the same resolveIntent. The lastCommand and currentCommand pair records the call
 * state: each command moves the old state into lastCommand, and the hang-up paths read that pair
 * to choose their message. Call control goes through the service's Core and current Call, while
 * the layout shows one of three states (pre-answer, audio or video) by toggling view visibility.
 */
package com.zenlanor.cyoubike;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zenlanor.cyoubike.service.LinphoneService;
import com.zenlanor.cyoubike.sip.CaptureTextureView;
import com.zenlanor.cyoubike.utils.OkHttpCallback;
import com.zenlanor.cyoubike.utils.OkHttpUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.MediaDirection;
import org.linphone.core.MediaEncryption;
import org.linphone.core.Reason;

public class CallActivity extends AppCompatActivity {

    /**
     * State left by the previous command; "hangup" reads it to tell a rejected outgoing call from
     * one ended mid-call.
     */
    public String lastCommand = "";
    /**
     * Current call state: "outgoing", "incoming", "ongoing" or "" once the call has ended. The
     * click handlers act only when it holds the state they expect.
     */
    public String currentCommand = "";
    /**
     * Looked up lazily on the first setVideoViews call and kept, so the scale and margin setup
     * runs only once.
     */
    private CaptureTextureView remoteVideoView = null;
    private CaptureTextureView localVideoView = null;
    private LinphoneService linphoneService = null;
    /**
     * One Timer per duration label; startSessionTimer stores them here so stopCounterTimer can
     * cancel them.
     */
    private Timer audioTimer = null;
    private TimerTask audioTimerTask = null;
    private Timer videoTimer = null;
    private TimerTask videoTimerTask = null;

    /**
     * Delivers the LinphoneService instance. The cast to LocalBinder assumes the service runs in
     * this process.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            linphoneService = ((LinphoneService.LocalBinder) service).getService();
            // Runs only after the binding completes, because most commands dereference
            // linphoneService.
            resolveIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            linphoneService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        Intent linphoneServiceIntent = new Intent(this, LinphoneService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; the intent is handled
        // later, from onServiceConnected.
        bindService(linphoneServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared before unbinding, since onServiceDisconnected is not called for a deliberate
        // unbind.
        linphoneService = null;
        unbindService(serviceConnection);
        // Stops the one-second Timer threads, which would otherwise keep updating views of a
        // destroyed activity.
        stopCounterTimer();
    }


    /**
     * Shows a toast when back is pressed, and returns false for every key without calling super,
     * so the superclass key handling never runs here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(getApplicationContext(), "请先挂断通话", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Removes this app's pending call-request notification once the call screen is shown.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
        // Cancels only the first match, by id alone; notifications from other packages or with
        // other titles are left as they are.
        for (StatusBarNotification statusBarNotification: statusBarNotifications) {
            int id = statusBarNotification.getId();
            Notification notification = statusBarNotification.getNotification();
            try {
                String notificationTitle = notification.extras.getString(Notification.EXTRA_TITLE);
                if (notificationTitle != null && statusBarNotification.getPackageName().equals(this.getPackageName()) && notificationTitle.equals("通话请求")) {
                    notificationManager.cancel(id);
                    break;
                }
            }
            catch(Exception e) { }
        }
    }

    /**
     * Switches to the in-call audio layout: title, duration and hang-up visible, accept and reject
     * hidden, video area gone.
     */
    private void showAudioView() {
        findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);

        TextView statusTextView = findViewById(R.id.statusText);
        statusTextView.setText("正在通话中");

        findViewById(R.id.iconContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.audioTimerContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.callIconContainer).setVisibility(View.VISIBLE);

        findViewById(R.id.calleeRejectIcon).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptIcon).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptVideoIcon).setVisibility(View.GONE);
        findViewById(R.id.hangUpAudioIcon).setVisibility(View.VISIBLE);

        findViewById(R.id.switchVideoIcon).setVisibility(View.VISIBLE);

        // Picks the audio-layout speaker icon from the call's real output device. If the device is
        // null, both icons keep their earlier visibility.
        AudioDevice audioDevice = linphoneService.getCurrentCall().getOutputAudioDevice();
        if (audioDevice != null) {
            if (audioDevice.getType() == AudioDevice.Type.Speaker) {
                findViewById(R.id.audio_speaker_off_Icon).setVisibility(View.GONE);
                findViewById(R.id.audio_speaker_open_Icon).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.audio_speaker_off_Icon).setVisibility(View.VISIBLE);
                findViewById(R.id.audio_speaker_open_Icon).setVisibility(View.GONE);
            }
        }

        findViewById(R.id.videoContainer).setVisibility(View.GONE);
    }

    /**
     * Switches to the full video layout and hides every audio and pre-answer element. closeOthers
     * has no effect on the result.
     */
    private void showVideoView(boolean closeOthers) {
        findViewById(R.id.titleContainer).setVisibility(View.GONE);
        findViewById(R.id.iconContainer).setVisibility(View.GONE);
        findViewById(R.id.audioTimerContainer).setVisibility(View.GONE);
        findViewById(R.id.callIconContainer).setVisibility(View.GONE);

        findViewById(R.id.calleeRejectIcon).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptIcon).setVisibility(View.GONE);
        findViewById(R.id.calleeAcceptVideoIcon).setVisibility(View.GONE);
        findViewById(R.id.hangUpAudioIcon).setVisibility(View.GONE);

        findViewById(R.id.videoContainer).setVisibility(View.VISIBLE);

        // Same speaker-icon sync as the audio view, but on the video control bar's own pair of
        // icons.
        AudioDevice audioDevice = linphoneService.getCurrentCall().getOutputAudioDevice();
        if (audioDevice != null) {
            if (audioDevice.getType() == AudioDevice.Type.Speaker) {
                findViewById(R.id.speaker_open_Icon).setVisibility(View.VISIBLE);
                findViewById(R.id.speaker_off_Icon).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.speaker_open_Icon).setVisibility(View.GONE);
                findViewById(R.id.speaker_off_Icon).setVisibility(View.VISIBLE);
            }
        }

        // false only binds the preview and remote windows to the Core and leaves their positions
        // as they are.
        setVideoViews(false);
    }


    /**
     * Dispatches on the current intent's "command" extra. An intent without that extra changes
     * nothing; an unknown value finishes the activity.
     */
    private void resolveIntent() {
        cancelNotification();
        // Called on every intent, so the fullscreen flags are applied again after each
        // onNewIntent.
        setFullScreen();

        Intent intent = getIntent();
        String command = intent.getStringExtra("command");
        if (command != null) {
            // Shifts the state before the switch. For example, an "ongoing" then "hangup" sequence
            // leaves lastCommand as "ongoing" inside the hangup branch.
            lastCommand = currentCommand;
            currentCommand = command;
            switch (command) {
                case "outgoing":
                    String targetId = intent.getStringExtra("targetId");
                    String targetName = intent.getStringExtra("target");
                    String videoEnabled = intent.getStringExtra("media");
                    // The callee id from the extra becomes the user part of a SIP URI on a fixed
                    // domain.
                    String address = String.format("sip:%s@pbx.example", targetId);
                    Address addressToCall = Factory.instance().createAddress(address);
                    Core core = linphoneService.getCore();
                    CallParams params = core.createCallParams(null);
                    params.setMediaEncryption(MediaEncryption.None);
                    // The "media" extra must be present; only the exact value "video" enables
                    // video in the invite.
                    params.setVideoEnabled(videoEnabled.equals("video"));
                    params.setAudioEnabled(true);
                    // Custom headers carry this user's SIP id, username and media choice to the
                    // far end with the INVITE.
                    params.addCustomHeader("X-CH-SOURCE-ID", linphoneService.getSipUserId());
                    params.addCustomHeader("X-CH-SOURCE", linphoneService.getUsername());
                    params.addCustomHeader("X-CH-MEDIA", videoEnabled);
                    sendLog(String.format("ANDROID|outgoing|%s|%s|%s", linphoneService.getSipUserId(), linphoneService.getUsername(), videoEnabled));
                    // Places the call at once. The layout below only shows a waiting state with a
                    // hang-up button, and switchVideoIcon and the speaker icon stay INVISIBLE, so
                    // they keep their space.
                    core.inviteAddressWithParams(addressToCall, params);

                    findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);
                    TextView targetTextView = findViewById(R.id.targetText);
                    targetTextView.setText(targetName);
                    TextView statusTextView = findViewById(R.id.statusText);
                    statusTextView.setText(String.format("%s通话", videoEnabled.equals("audio") ? "等待接听语音" : "等待接听视频"));

                    findViewById(R.id.iconContainer).setVisibility(View.INVISIBLE);
                    findViewById(R.id.audioTimerContainer).setVisibility(View.INVISIBLE);
                    findViewById(R.id.callIconContainer).setVisibility(View.VISIBLE);

                    findViewById(R.id.calleeRejectIcon).setVisibility(View.GONE);
                    findViewById(R.id.calleeAcceptIcon).setVisibility(View.GONE);
                    findViewById(R.id.calleeAcceptVideoIcon).setVisibility(View.GONE);
                    findViewById(R.id.hangUpAudioIcon).setVisibility(View.VISIBLE);

                    findViewById(R.id.switchVideoIcon).setVisibility(View.INVISIBLE);

                    findViewById(R.id.audio_speaker_off_Icon).setVisibility(View.INVISIBLE);
                    findViewById(R.id.audio_speaker_open_Icon).setVisibility(View.GONE);

                    findViewById(R.id.videoContainer).setVisibility(View.GONE);
                    break;
                // Sets up a ringing screen only. The call itself is answered or declined later by
                // the callee click handlers, which check for currentCommand "incoming".
                case "incoming":
                    String sourceId = intent.getStringExtra("sourceId");
                    String sourceName = intent.getStringExtra("source");
                    videoEnabled = intent.getStringExtra("media");

                    findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);
                    targetTextView = findViewById(R.id.targetText);
                    targetTextView.setText(sourceName);
                    statusTextView = findViewById(R.id.statusText);
                    statusTextView.setText(videoEnabled.equals("audio") ? "邀请语音" : "邀请视频通话");

                    findViewById(R.id.iconContainer).setVisibility(View.INVISIBLE);
                    findViewById(R.id.audioTimerContainer).setVisibility(View.INVISIBLE);
                    findViewById(R.id.callIconContainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.calleeRejectIcon).setVisibility(View.VISIBLE);
                    findViewById(R.id.switchVideoIcon).setVisibility(View.GONE);
                    findViewById(R.id.audio_speaker_off_Icon).setVisibility(View.GONE);
                    findViewById(R.id.audio_speaker_open_Icon).setVisibility(View.GONE);
                    // Only one accept button is shown, matching the offered media: audio offers
                    // voice only, and any other value offers video.
                    if (videoEnabled.equals("audio")) {
                        findViewById(R.id.calleeAcceptIcon).setVisibility(View.VISIBLE);
                        findViewById(R.id.calleeAcceptVideoIcon).setVisibility(View.GONE);
                    }
                    else {
                        findViewById(R.id.calleeAcceptVideoIcon).setVisibility(View.VISIBLE);
                        findViewById(R.id.calleeAcceptIcon).setVisibility(View.GONE);
                    }
                    findViewById(R.id.hangUpAudioIcon).setVisibility(View.GONE);
                    findViewById(R.id.videoContainer).setVisibility(View.GONE);
                    break;
                // Entered once the call is connected. It needs a current call with negotiated
                // params, otherwise it leaves the screen as it is.
                case "ongoing":
                    Call currentCall = linphoneService.getCurrentCall();
                    if (currentCall == null || currentCall.getCurrentParams() == null) {
                        break;
                    }
                    checkPermissions();
                    // Audio versus video is derived from the negotiated video direction, not from
                    // any extra. Inactive means audio, and every other direction counts as video.
                    videoEnabled = currentCall.getCurrentParams().getVideoDirection().equals(MediaDirection.Inactive) ? "audio" : "video";
                    // Restarts both duration labels from 00:00:00 each time "ongoing" is handled.
                    startCounterTimer();
                    if (videoEnabled.equals("audio")) {
                        showAudioView();
                    }
                    else {
                        showVideoView(true);
                    }
                    break;
                case "hangup":
                    // Uses the state before the hangup arrived. A local hang-up has already set
                    // currentCommand to "", so lastCommand becomes "" and the else branch just
                    // finishes.
                    if (lastCommand.equals("outgoing")) {
                        currentCommand = "";
                        promptText("对方已拒绝通话", true);
                    }
                    else if (lastCommand.equals("ongoing")) {
                        currentCommand = "";
                        promptText("对方已挂断通话", true);
                    }
                    else {
                        sendLog(String.format("ANDROID|hangup|%s", lastCommand));
                        currentCommand = "";
                        finish();
                    }

                    String removeEstablishUser = "https://api.example/web/sipcall/removeEstablishUser";
                    // Runs whichever branch was taken, even after finish() has been requested; the
                    // empty JSON body goes out through the shared OkHttp helper.
                    OkHttpUtils.getInstance().post(removeEstablishUser, "{}", new OkHttpCallback());
                    break;
                case "togglevideo":
                    // Restores the state from before this command, so a mid-call toggle leaves
                    // currentCommand at "ongoing" instead of "togglevideo".
                    currentCommand = lastCommand;
                    checkPermissions();
                    String toggle = intent.getStringExtra("toggle");
                    // Requires a "toggle" extra; "on" shows the video layout and any other value
                    // shows the audio layout. Only the layout changes here, not the call.
                    if (toggle.equals("on")) {
                        showVideoView(false);
                    }
                    else {
                        showAudioView();
                    }
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so resolveIntent reads the new extras, not the ones from the
        // first launch.
        setIntent(intent);

        resolveIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sends an "onshow" command broadcast on the app's shared SIP action each time the screen
        // comes to the foreground.
        Intent intent = new Intent();
        intent.setAction("com.zenlanor.cyoubike.sip");
        intent.putExtra("command", "onshow");
        sendBroadcast(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Starts a Timer that counts whole seconds into the given TextView. The first tick runs at
     * once and shows 00:00:00, then one tick follows per second.
     */
    private void startSessionTimer(int resId) {
        TextView textView = findViewById(resId);
        TimerTask task = new TimerTask() {
            int cnt = 0;
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // cnt is advanced on the UI thread inside the posted runnable, so its value is
                    // read and changed only on that thread.
                    textView.setText(getStringTime(cnt++));
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 0, 1000);
        // Only the two known label ids are stored; a Timer started for any other id could not be
        // stopped by stopCounterTimer.
        if (resId == R.id.audioTimerText) {
            audioTimer = timer;
            audioTimerTask = task;
        }
        else if (resId == R.id.videoTimerText) {
            videoTimer = timer;
            videoTimerTask = task;
        }
    }

    /**
     * Stops first, because startSessionTimer overwrites the fields and would otherwise orphan
     * timers that are still running.
     */
    private void startCounterTimer() {
        stopCounterTimer();
        startSessionTimer(R.id.audioTimerText);
        startSessionTimer(R.id.videoTimerText);
    }

    /**
     * Safe to call repeatedly: the timer fields are nulled after cancelling, and cancelling a task
     * twice has no further effect.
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
     * Asks for microphone and camera together when audio is missing (request code 1), or for the
     * camera alone when only that is missing (code 100).
     */
    private void checkPermissions() {
        if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }, 1);
        }
        else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    /**
     * Acts only in the "outgoing" and "ongoing" states. Cancelling an outgoing call closes the
     * screen, while an ongoing hang-up leaves it open for the later "hangup" command to finish.
     */
    public void onHangUpClick(View view) {
        if (currentCommand.equals("outgoing")) {
            Call call = linphoneService.getCurrentCall();
            // Assumes a current call exists in the outgoing state; the ongoing branch below checks
            // for null.
            call.terminate();
            currentCommand = "";
            promptText("已取消通话", true);
        }
        else if (currentCommand.equals("ongoing")) {
            Call currentCall = linphoneService.getCurrentCall();
            if (currentCall != null) {
                currentCall.terminate();
            }
            else  {
                sendLog("ANDROID|ongoing|currentCall is null");
            }
            // Clearing the state makes a later "hangup" intent take the plain finish branch
            // without showing a second message.
            currentCommand = "";
            promptText("已挂断通话", false);
        }
    }

    /**
     * Switches to the first video device that differs from the current one, skipping the
     * static-picture pseudo device. With one front and one back camera, each tap swaps between
     * them.
     */
    public void toggleCameraClick(View view) {
        Core core = linphoneService.getCore();
        String currentDevice = core.getVideoDevice();
        for (int i = 0; i < core.getVideoDevicesList().length; i++) {
            if (!core.getVideoDevicesList()[i].equals(currentDevice) && !"StaticImage: Static picture".equals(core.getVideoDevicesList()[i])) {
                core.setVideoDevice(core.getVideoDevicesList()[i]);
                break;
            }
        }
    }

    /**
     * Answers audio-only: params are derived from the call, and video is forced off before
     * accepting.
     */
    public void onCalleeAcceptClick(View view) {
        if (currentCommand.equals("incoming")) {
            Core core = linphoneService.getCore();
            Call call = linphoneService.getCurrentCall();
            CallParams params = core.createCallParams(call);
            params.setVideoEnabled(false);
            params.setAudioEnabled(true);
            // currentCommand stays "incoming" here; the "ongoing" command that follows resets it
            // and starts the timers.
            call.acceptWithParams(params);
            sendLog("ANDROID|accept");
            promptText("接听语音通话", false);
        }
    }

    public void onCalleeAcceptVideoClick(View view) {
        if (currentCommand.equals("incoming")) {
            Core core = linphoneService.getCore();
            Call call = linphoneService.getCurrentCall();
            CallParams params = core.createCallParams(call);
            params.setVideoEnabled(true);
            params.setAudioEnabled(true);
            call.acceptWithParams(params);
            sendLog("ANDROID|accept");
            promptText("接听视频通话", false);
        }
    }

    /**
     * Declines with Reason.Declined and closes the screen after the toast. It needs
     * linphoneService to be bound, and it does nothing in any state other than "incoming".
     */
    public void onCalleeRejectClick(View view) {
        if (currentCommand.equals("incoming")) {
            if (linphoneService != null) {
                Call call = linphoneService.getCurrentCall();
                call.decline(Reason.Declined);
                sendLog("ANDROID|decline");
                currentCommand = "";
                promptText("拒绝通话", true);
            }
        }
    }

    /**
     * Flips video on the live call. Without camera permission it only asks for it and returns, so
     * the user has to tap again once it is granted.
     */
    public void onSwitchClick(View view) {
        if (getPackageManager().checkPermission(Manifest.permission.CAMERA, this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{ Manifest.permission.CAMERA }, 0);
            return;
        }

        Call currentCall = linphoneService.getCurrentCall();
        CallParams params = linphoneService.getCore().createCallParams(currentCall);
        // The new state is the inverse of what is negotiated now, e.g. an audio call with video
        // disabled becomes true.
        boolean videoEnabled = !currentCall.getCurrentParams().isVideoEnabled();
        params.setVideoEnabled(videoEnabled);

        // Tells other app components, via broadcast, which peer toggled and whether video is now
        // on, before the call is renegotiated.
        Intent intent = new Intent();
        intent.setAction("com.zenlanor.cyoubike.sip");
        intent.putExtra("command", "togglevideo");
        intent.putExtra("targetId", currentCall.getRemoteAddress().getUsername());
        intent.putExtra("enabled", videoEnabled ? "true" : "false");
        sendBroadcast(intent);

        // Sends a re-INVITE with the flipped video flag; the layout below switches at once and
        // does not wait for the remote answer.
        currentCall.update(params);

        if (videoEnabled) {
            showVideoView(false);
        }
        else {
            showAudioView();
        }
    }

    /**
     * Tapped while the speaker is on. Both the video-bar and the audio-layout icon pairs are
     * updated so they stay in sync when the layouts switch.
     */
    public void onspeakerOpenClick(View view) {
        findViewById(R.id.speaker_open_Icon).setVisibility(View.GONE);
        findViewById(R.id.audio_speaker_open_Icon).setVisibility(View.GONE);
        findViewById(R.id.speaker_off_Icon).setVisibility(View.VISIBLE);
        findViewById(R.id.audio_speaker_off_Icon).setVisibility(View.VISIBLE);
        toggleSpeaker();
    }

    /**
     * Tapped while the speaker is off; the mirror of onspeakerOpenClick.
     */
    public void onspeakerOffClick(View view) {
        findViewById(R.id.speaker_open_Icon).setVisibility(View.VISIBLE);
        findViewById(R.id.audio_speaker_open_Icon).setVisibility(View.VISIBLE);
        findViewById(R.id.speaker_off_Icon).setVisibility(View.GONE);
        findViewById(R.id.audio_speaker_off_Icon).setVisibility(View.GONE);
        toggleSpeaker();
    }

    /**
     * The audio-layout buttons share the video-bar handlers, so both icon sets change together.
     */
    public void onAudioSpeakerOffClick(View view) {
        onspeakerOffClick(view);
    }

    public void onAudioSpeakerOpenClick(View view) {
        onspeakerOpenClick(view);
    }

    /**
     * Splits a second count into h:m:s, e.g. 3725 gives 1, 2 and 5, which formats as 01:02:05.
     * Hours do not wrap at 24.
     */
    private String getStringTime(int cnt) {
        int hour = cnt / 3600;
        int min = cnt % 3600 / 60;
        int second = cnt % 60;
        // A fixed locale keeps the digit formatting independent of the device locale.
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, second);
    }

    /**
     * Hides the status bar through both the window flag and the system UI visibility flag, and
     * lets the layout extend past the screen limits.
     */
    private void setFullScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Timers stop at once and finish() runs 1000 ms later on the current thread's looper; the
     * toast shown just before stays on screen meanwhile.
     */
    private void closeActivity() {
        stopCounterTimer();
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Always shows the toast; only true for close also closes the activity. close is a boxed
     * Boolean, so null would fail when it is unboxed.
     */
    private void promptText(String text, Boolean close) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        if (close) {
            closeActivity();
        }
    }

    /**
     * Reads the call's current output device and moves the call to the first earpiece if that
     * device is a speaker, otherwise to the first speaker. If no device of the wanted type is
     * listed, the output stays unchanged.
     */
    private void toggleSpeaker() {
        Core core = linphoneService.getCore();
        Call call = linphoneService.getCurrentCall();
        boolean isSpeaker = call.getOutputAudioDevice().getType() == AudioDevice.Type.Speaker;
        for (int i = 0; i < core.getAudioDevices().length; i++) {
            AudioDevice audioDevice = core.getAudioDevices()[i];
            if (isSpeaker && audioDevice.getType().equals(AudioDevice.Type.Earpiece)) {
                call.setOutputAudioDevice(audioDevice);
                break;
            }
            else if (!isSpeaker && audioDevice.getType().equals(AudioDevice.Type.Speaker)) {
                call.setOutputAudioDevice(audioDevice);
                break;
            }
        }
    }

    /**
     * false binds the two views to the Core's preview and remote windows; true also swaps the
     * views' sizes and positions when both video directions are flowing.
     */
    private void setVideoViews(boolean reverse) {
        Core core = linphoneService.getCore();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Height over width of the screen, e.g. 1920 / 1080 = 1.78 on a portrait 1080x1920
        // display.
        float videoAspectRatio = (float) screenHeight / screenWidth;

        if (remoteVideoView == null) {
            remoteVideoView = findViewById(R.id.remoteVideo);
            float videoScale = 4.0f / 3.0f;
            // The X scale is the 4:3 ratio divided by the screen ratio, e.g. 1.333 / 1.778 = 0.75
            // for a portrait 1080x1920 display.
            remoteVideoView.setVideoScaleX(1 / videoAspectRatio * videoScale);
            remoteVideoView.setDisplayMode(CaptureTextureView.DisplayMode.COVER);
            sendLog(String.format(Locale.CHINA, "ANDROID|setVideoViews|remote-%d-%d", remoteVideoView.getLeft(), remoteVideoView.getTop()));
        }

        if (localVideoView == null) {
            localVideoView = findViewById(R.id.localVideo);
            localVideoView.setMargin(0, 30, 30, 0);
            localVideoView.setDisplayMode(CaptureTextureView.DisplayMode.COVER);
            sendLog(String.format(Locale.CHINA, "ANDROID|setVideoViews|local-%d-%d", localVideoView.getLeft(), localVideoView.getTop()));
        }

        if (!reverse) {
            // On the non-swap path the Core is rebound to the same views each time, which is how
            // the video layout attaches rendering after a switch.
            core.setNativePreviewWindowId(localVideoView);
            core.setNativeVideoWindowId(remoteVideoView);
            return;
        }

        Call currentCall = linphoneService.getCurrentCall();
        if (currentCall == null) {
            sendLog("ANDROID|getCurrentCall|currentCall is null");
            return;
        }
        CallParams params = linphoneService.getCurrentCall().getCurrentParams();
        // No swap happens until video is actually being sent and received, since a missing
        // definition means one side has no stream.
        if (params.getSentVideoDefinition() == null) {
            return;
        }
        if (params.getReceivedVideoDefinition() == null) {
            return;
        }

        // Raw layout-param sizes are captured before any change, because the swap below writes
        // each view's old values into the other.
        ViewGroup.LayoutParams remoteVideoLP = remoteVideoView.getLayoutParams();
        int remoteBeforeWidth = remoteVideoLP.width;
        int remoteBeforeHeight = remoteVideoLP.height;
        int remoteBeforeLeft = remoteVideoView.getLeft();
        int remoteBeforeTop = remoteVideoView.getTop();

        ViewGroup.LayoutParams localVideoLP = localVideoView.getLayoutParams();
        int localBeforeWidth = localVideoLP.width;
        int localBeforeHeight = localVideoLP.height;
        int localBeforeLeft = localVideoView.getLeft();
        int localBeforeTop = localVideoView.getTop();

        remoteVideoLP.width = localBeforeWidth;
        remoteVideoLP.height = localBeforeHeight;
        remoteVideoView.setLayoutParams(remoteVideoLP);
        remoteVideoView.setLeft(localBeforeLeft);
        remoteVideoView.setTop(localBeforeTop);

        localVideoLP.width = remoteBeforeWidth;
        localVideoLP.height = remoteBeforeHeight;
        localVideoView.setLayoutParams(localVideoLP);
        localVideoView.setLeft(remoteBeforeLeft);
        localVideoView.setTop(remoteBeforeTop);

        LinearLayout linearLayout = findViewById(R.id.videoControls);
        ImageView localIcon = findViewById(R.id.toggleCameraIcon);

        // The larger view goes to the back, the smaller one floats on top of it
        if (remoteBeforeHeight > localBeforeHeight) {
            remoteVideoView.setMargin(0, 0, 0, 0);
            localVideoView.setMargin(0, 30, 30, 0);
            remoteVideoView.bringToFront();
            localVideoView.bringToFront();
            linearLayout.bringToFront();
            localIcon.bringToFront();
        }
        else {
            localVideoView.setMargin(0, 0, 0, 0);
            remoteVideoView.setMargin(0, 30, 30, 0);
            localVideoView.bringToFront();
            remoteVideoView.bringToFront();
            linearLayout.bringToFront();
            localIcon.bringToFront();
        }
    }

    /**
     * Each tap swaps the two video views again, so two taps restore the starting layout.
     */
    public void switchPerspectiveClick(View view) {
        setVideoViews(true);
    }

    private void sendLog(String msg) {
    }
}
