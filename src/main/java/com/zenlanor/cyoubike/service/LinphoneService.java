/*
 * Bound Android service that owns a single Linphone Core, registers one SIP account over TLS and
 * turns call-state callbacks into CallActivity launches carrying a "command" extra. A client
 * binds, which makes onBind create and start the Core once. It must then call setActivityContext
 * before any call event arrives, because the listener starts activities through mContext and the
 * ringtone is built there; register then adds the account. When a call comes in while the app is
 * not in the foreground, the service posts a notification, plays the ringtone and keeps the intent
 * for popPendingCallIntent.
 */
package com.zenlanor.cyoubike.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.zenlanor.cyoubike.BuildConfig;
import com.zenlanor.cyoubike.CallActivity;
import com.zenlanor.cyoubike.R;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

public class LinphoneService extends Service {

    public static final String TAG = "LinphoneService";
    public static final String SIP_DOMAIN = "pbx.voip-host.example";

    /**
     * Returned from every onBind, so clients bound in the same process reach this instance
     * directly through getService.
     */
    public final IBinder mBinder = new LocalBinder();

    /**
     * Supplied by setActivityContext, not by the service itself, and null until then, so a call
     * callback that arrives earlier fails when it starts CallActivity.
     */
    private Context mContext = null;
    private Core mCore = null;
    private String mUserId = null;
    private String mUsername = null;
    /**
     * Incoming-call intent kept while the app was in the background; set in the IncomingReceived
     * branch and cleared on Released or when popPendingCallIntent hands it out.
     */
    private Intent mPendingCallIntent = null;
    /**
     * Built in setActivityContext; playVoice and stopVoice dereference it, so that call has to
     * come first.
     */
    private Ringtone mRingtone;

    public class LocalBinder extends Binder {
        public LinphoneService getService() {
            return LinphoneService.this;
        }
    }

    /**
     * Added in init after mCore.start and removed in onDestroy; all call handling in this service
     * is driven from here.
     */
    private final CoreListener coreListener = new CoreListenerStub() {
        @Override
        public void onAccountRegistrationStateChanged(Core lc, Account account, RegistrationState state, String message) {
            // This literal is kept if any link of the params/identity chain throws, so the log
            // line is still written.
            String address = "address";
            try {
                address = account.getParams().getIdentityAddress().asString();
            } catch (Exception e) {
                // 忽略异常
            }
            sendLog(String.format("ANDROID|onAccountRegistrationStateChanged|%s|%s|%s", address, state, message));
            if (state == RegistrationState.Failed || state == RegistrationState.Ok) {
                // 注册成功or失败
            }
        }

        @Override
        public void onCallStateChanged(Core lc, Call call, Call.State cstate, String message) {
            sendLog(String.format("ANDROID|onCallStateChanged|%s", cstate.name()));
            // Only Connected, Released and IncomingReceived act; the other states listed fall
            // through with no effect.
            if (cstate == Call.State.OutgoingInit
                    || cstate == Call.State.OutgoingProgress
                    || cstate == Call.State.OutgoingRinging) {
                // 正在呼叫
            } else if (cstate == Call.State.Connected) {
                // 主动呼叫 或者 被呼叫 成功接通

                call.setEchoCancellationEnabled(true);
                // Echo settings are applied to each connected call as well as globally in init.
                call.setEchoLimiterEnabled(true);

                // 启动activity界面
                Intent intent = new Intent(mContext, CallActivity.class);
                // "ongoing" tells CallActivity that the call is answered, whether it was outgoing
                // or incoming.
                intent.putExtra("command", "ongoing");
                mContext.startActivity(intent);

            } else if (cstate == Call.State.StreamsRunning
                    || cstate == Call.State.Paused
                    || cstate == Call.State.PausedByRemote
                    || cstate == Call.State.Updating
                    || cstate == Call.State.UpdatedByRemote) {
                // 通话中

            } else if (cstate == Call.State.Released) {
                // 通话结束
                cancelNotification();

                // 启动activity界面
                mPendingCallIntent = null;
                // The pending intent is dropped before the launch, so a later popPendingCallIntent
                // cannot offer a call that has already ended; cancelNotification has already
                // removed the notification and stopped the ringtone.
                Intent intent = new Intent(mContext, CallActivity.class);
                intent.putExtra("command", "hangup");
                mContext.startActivity(intent);

            } else if (cstate == Call.State.Error) {
                // 错误 emmmmm 这咋处理

            } else if (cstate == Call.State.IncomingReceived) {
                // 来电
                try {
                    // Each custom header is read in its own try, so one failure leaves only that
                    // value at its literal default; for example, a missing X-CH-MEDIA still lets
                    // sourceId and source through.
                    CallParams params = call.getRemoteParams();
                    String sourceId = "sourceId";
                    try {
                        sourceId = params.getCustomHeader("X-CH-SOURCE-ID");
                    } catch (Exception e) {
                        // 忽略异常
                    }
                    String source = "source";
                    try {
                        source = params.getCustomHeader("X-CH-SOURCE");
                    } catch (Exception e) {
                        // 忽略异常
                    }
                    String media = "media";
                    try {
                        media = params.getCustomHeader("X-CH-MEDIA");
                    } catch (Exception e) {
                        // 忽略异常
                    }
                    sendLog(String.format("ANDROID|incoming|%s|%s|%s", sourceId, source, media));

                    // 启动activity界面
                    Intent intent = new Intent(mContext, CallActivity.class);
                    // These extras match the ones built in pushNotification, so CallActivity sees
                    // the same fields whether it is launched directly or from the notification.
                    intent.putExtra("command", "incoming");
                    intent.putExtra("sourceId", sourceId);
                    intent.putExtra("source", source);
                    intent.putExtra("media", media);

                    // When the app is not in the foreground, the user gets a notification and the
                    // intent is kept for popPendingCallIntent instead of starting the activity.
                    if (isAppInBackground()) {
                        // 没启动 或者 在后台运行
                        pushNotification(sourceId ,source, media);
                        // Only the latest incoming call is kept; a newer one replaces it.
                        mPendingCallIntent = intent;
                    } else {
                        // 在界面
                        mContext.startActivity(intent);
                    }

                } catch (Exception e) {
                    // 忽略异常
                }
            }
        }
    };


    // --------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // 初始化core
        try {
            // init returns early once mCore exists, so repeated binds reuse the same Core. A
            // failure is only logged and the binder is still returned, possibly with mCore null.
            init(this);
        } catch (Exception e) {
            Log.i(TAG, "初始化音视频service异常");
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the Core stops, so no callback reaches a service that is
        // being torn down.
        if (mCore != null) {
            mCore.removeListener(coreListener);
            mCore.stop();
        }
        super.onDestroy();
    }

    // --------------------------------------------------------------------------------------------

    public void setActivityContext(Context context) {
        mContext  = context;

        // Resolves the ringing sound from this package's res/raw through an android.resource URI.
        Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/ringing" );
        mRingtone = RingtoneManager.getRingtone(mContext, soundUri);
    }

    /**
     * Take-once accessor: returns the intent kept for an incoming call that arrived in the
     * background and clears it, so a second call returns null. A non-null result also stops the
     * ringtone, since the UI is now handling the call.
     */
    public Intent popPendingCallIntent() {
        Intent intent = mPendingCallIntent;
        mPendingCallIntent = null;
        if (intent!= null) {
            stopVoice();
        }
        return intent;
    }

    // --------------------------------------------------------------------------------------------

    public void init(Context context) {

        // A second call keeps the existing Core, so coreListener is never added twice.
        if (mCore!=null) {
            return;
        }

        Factory factory = Factory.instance();

        mCore = factory.createCore(null, null, context);

        mCore.setIpv6Enabled(false);
        mCore.verifyServerCertificates(true);
        mCore.verifyServerCn(true);
        // Allows at most one simultaneous call.
        mCore.setMaxCalls(1);
        mCore.setVideoCaptureEnabled(true);
        mCore.setVideoDisplayEnabled(true);
        mCore.setEchoCancellationEnabled(true);
        mCore.setEchoLimiterEnabled(true);

        Config config = mCore.getConfig();
        config.setBool("video", "auto_resize_preview_to_keep_ratio", true);
        // IPv6 is turned off both through the Core setter and in the sip config section.
        config.setBool("sip", "use_ipv6", false);

        mCore.start();
        mCore.addListener(coreListener);

        sendLog("ANDROID|init");
    }

    /**
     * Adds one registering account for userId on SIP_DOMAIN and makes it the default; mCore must
     * already exist from init. Calling it again adds another account without removing the first,
     * since only unregister clears accounts.
     */
    public void register(String userId, String username) {

        Factory factory = Factory.instance();

        mUserId = userId;
        mUsername = username;

        String password = "SIP_PASSWORD_PREFIX_PLACEHOLDER";
        String realm = null;

        // The password is the fixed prefix followed by userId, so userId 1001 gives the prefix
        // plus "1001". The realm is null and SIP_DOMAIN is the auth domain.
        AuthInfo authInfo = factory.createAuthInfo(userId, null, password+userId, null, realm, SIP_DOMAIN, null);

        // The identity is sip:userId@SIP_DOMAIN; the proxy is the bare domain and is switched to
        // TLS below.
        Address identity = factory.createAddress("sip:" + userId + "@" + SIP_DOMAIN);
        Address proxy = factory.createAddress("sip:" + SIP_DOMAIN);

        // If the domain cannot be parsed, proxy stays null and is passed to the account params as
        // is.
        if (proxy != null) {
            proxy.setTransport(TransportType.Tls);
        } else {
            sendLog("ANDROID|createAddress-failed");
        }

        AccountParams params;
        Account account;

        params = mCore.createAccountParams();
        params.setIdentityAddress(identity);
        params.setServerAddress(proxy);
        params.setRegisterEnabled(true);

        account = mCore.createAccount(params);
        mCore.addAuthInfo(authInfo);
        mCore.addAccount(account);
        mCore.setDefaultAccount(account);

        // The user agent reports the application id and version name from BuildConfig.
        mCore.setUserAgent(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME);

        sendLog(String.format("ANDROID|register|%s", userId));
    }

    /**
     * Resets the identity fields to empty strings rather than null, then drops every account and
     * credential. Any exception, for example from mCore still being null, is swallowed.
     */
    public void unregister() {
        try {
            mUserId = "";
            mUsername = "";

            mCore.clearAccounts();
            mCore.clearAllAuthInfo();

            sendLog("ANDROID|unregister");
        } catch (Exception e) {
            // 忽略异常
        }
    }

    public Core getCore() {
        return mCore;
    }

    /**
     * Throws NullPointerException if init has not yet created mCore.
     */
    public Call getCurrentCall() {
        return mCore.getCurrentCall();
    }

    public String getSipUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Finds this process by package name and returns true when its importance is anything other
     * than foreground. It returns false if the process is not listed, so the caller then starts
     * the activity directly.
     */
    private boolean isAppInBackground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(this.getPackageName())) {
                return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Posts a full-screen, auto-cancelling incoming-call notification and starts the ringtone. On
     * Android 8 and later it first creates the high-importance channel, once, and reuses it
     * afterwards.
     */
    public void pushNotification(String sourceId, String source, String media) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel channel = notificationManager.getNotificationChannel("high_custom_1");
            if (channel == null) {
                channel = new NotificationChannel("high_custom_1",
                        "音视频通话", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("");
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
        }

        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("command", "incoming");
        intent.putExtra("sourceId", sourceId);
        intent.putExtra("source", source);
        intent.putExtra("media", media);
        sendLog(String.format(Locale.CHINA, "ANDROID|nofitication|%s|%s|%s", sourceId, source, media));

        // A random request code keeps each PendingIntent distinct, so a newer call's extras are
        // not lost to an existing matching PendingIntent.
        PendingIntent pt = PendingIntent.getActivity(this, new Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder =  new Notification.Builder(this)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("通话请求")
                .setContentText(String.format(Locale.CHINA, "%s 的%s通话邀请",source, "audio".equals(media)?"语音":"视频"))
                .setContentIntent(pt)
                .setAutoCancel(true)
                .setFullScreenIntent(pt, true);

        // Builds before Android 8 have no channels, so the notification priority alone raises it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("high_custom_1");
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The id is random, so cancelNotification cannot cancel by id and instead finds the
        // notification by its title.
        int notificationId = new Random().nextInt();
        playVoice();
        manager.notify(notificationId, notification);
    }

    public void playVoice(){
        mRingtone.play();
    }
    public void stopVoice(){
        mRingtone.stop();
    }
    /**
     * Cancels only the first active notification of this package that carries the call-request
     * title, then always stops the ringtone. Notifications whose extras cannot be read are
     * skipped.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            int id = notification.getId();
            Notification note = notification.getNotification();
            try {
                String title = note.extras.getString(Notification.EXTRA_TITLE);
                if ("通话请求".equals(title) && notification.getPackageName().equals(this.getPackageName())) {
                    notificationManager.cancel(id);
                    break;
                }
            } catch (Exception e) {
                // 忽略异常
            }
        }

        stopVoice();
    }

    public void sendLog(String content) {
    }

}
