/*
 * Robolectric tests for SIP calls. Before each test a loopback MockWebServer becomes the backend
 * base URL through a system property, media and ring volume are set so a ringtone can play, and
 * the user logs in and initSdks registers SIP. Calls are driven from the page (sipUserCall,
 * sipToggleVideo), through Pbx calls that feed states into the Linphone core, or by taps on
 * CallActivity views. Tests then read the call through Pbx.media, along with the screen's texts
 * and visibility, toasts, the ringtone, notifications and the removeEstablishUser request sent
 * when a call ends.
 */
package com.zenlanor.cyoubike;

import static org.junit.Assert.*;
import static org.linphone.core.Call.State.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenlanor.cyoubike.service.LinphoneService;
import com.zenlanor.cyoubike.utils.OkHttpUtils;

import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.linphone.core.*;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    private final AppHost host = new AppHost();
    private final MockWebServer server = new MockWebServer();
    /**
     * Call screen intents not yet consumed, kept across next() calls so an intent drained early is
     * used later in order.
     */
    private final ArrayDeque<Intent> started = new ArrayDeque<>();
    private ActivityController<CallActivity> screen;
    private Core core;

    @Before
    public void loginAndInitSip() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The property is set before launch so every request made during the test goes to this
        // server.
        System.setProperty(OkHttpUtils.BASE_URL_PROPERTY, server.url("/").toString());
        // Every media source reports a 1000 ms duration with no preparation delay, and ring volume
        // is nonzero, so the ringtone checked by ringing() can actually play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        host.launch();
        host.call("onClickLogin");
        // Index 1 is the second storage read of this first login, the "userId,deptId,userName"
        // string; the token read at index 0 is left unanswered.
        AppHost.PageShadow.callbacks.get(1).onReceiveValue("\"7,3,Li Lei\"");
        host.call("initSdks");
        core = host.linphone.getCore();
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so later tests fall back to the default base URL.
        System.clearProperty(OkHttpUtils.BASE_URL_PROPERTY);
        server.shutdown();
    }

    // The oldest call screen intent the app started, as a new screen or as a new intent to the open one.
    private void next(boolean newScreen) {
        ArrayDeque<Intent> fresh = new ArrayDeque<>();
        // Drains all started activities and keeps only call screens. push reverses each drained
        // batch before it is appended, which gives the order the comment above describes.
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("CallActivity")) {
                fresh.push(i);
            }
        }
        started.addAll(fresh);
        Intent i = started.remove();
        // A new screen is built through setup; otherwise the intent goes to onNewIntent of the
        // current controller, which must already exist.
        if (newScreen) {
            screen = Robolectric.buildActivity(CallActivity.class, i).setup();
        } else {
            screen.newIntent(i);
        }
        AppHost.idle(100);
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // isShown is true only if the view and all its ancestors are visible.
        return screen.get().findViewById(id).isShown();
    }

    private void click(int id) {
        // Asserting visibility first makes a tap on a hidden control fail the test instead of
        // silently firing its listener.
        assertTrue(shown(id));
        screen.get().findViewById(id).performClick();
        AppHost.idle(100);
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void assertEnded() throws Exception {
        // takeRequest consumes one request, waiting up to 5 s, so each ended call must send
        // exactly one removeEstablishUser before the next check.
        assertTrue(screen.get().isFinishing());
        assertEquals("/web/sipcall/removeEstablishUser", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    private boolean ringing() throws Exception {
        // Reads LinphoneService's private ringtone and asks whether it is playing now.
        java.lang.reflect.Field f = LinphoneService.class.getDeclaredField("mRingtone");
        f.setAccessible(true);
        return ((Ringtone) f.get(host.linphone)).isPlaying();
    }

    private NotificationManager background() {
        // Reports the app's own process as background importance; under it an incoming call posts
        // a notification instead of opening the screen.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = host.app.getPackageName();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(host.app.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
        return host.app.getSystemService(NotificationManager.class);
    }

    private void comeBack() {
        // Pauses then resumes MainActivity, as when the user returns to the app.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host.main);
    }

    @Test
    public void initSipRegistersTheStoredUserOverTlsAndLogoutClearsIt() {
        String ua = "com.zenlanor.cyoubike/3.13.16";
        assertEquals(ua + " sip:7@pbx.voip-host.example sip:pbx.voip-host.example;transport=tls Ok", Pbx.registered(core));
        host.call("onClickLoginout");
        assertEquals(ua, Pbx.registered(core));
    }

    @Test
    public void sipUserCallInvitesWithTheHeadersAndHangUpCancels() throws Exception {
        host.call("sipUserCall/1002/Wang/audio");
        next(true);
        Call call = core.getCurrentCall();
        assertEquals("sip:1002@pbx.example OutgoingProgress None video=false Earpiece Android: 0 (back) "
                + "{X-CH-MEDIA=audio, X-CH-SOURCE=Li Lei, X-CH-SOURCE-ID=7}", Pbx.media(call));
        assertEquals("Wang 等待接听语音通话", text(R.id.targetText) + " " + text(R.id.statusText));
        click(R.id.hangUpAudioIcon);
        assertToast("已取消通话");
        assertTrue(Pbx.media(call).contains("Released"));
        next(false);
        assertEnded();
    }

    @Test
    public void videoCallReleasedBeforeAnswerIsARefusal() throws Exception {
        host.call("sipUserCall/1002/Wang/video");
        next(true);
        Call call = core.getCurrentCall();
        assertTrue(Pbx.media(call).contains("video=true"));
        assertEquals("等待接听视频通话", text(R.id.statusText));
        Pbx.play(call, End, Released);
        next(false);
        assertToast("对方已拒绝通话");
        AppHost.idle(1100);
        assertEnded();
    }

    @Test
    public void incomingCallInFrontOpensTheInviteWithAcceptByMedia() {
        Pbx.incoming(core, "audio");
        next(true);
        assertEquals("Zhao 邀请语音", text(R.id.targetText) + " " + text(R.id.statusText));
        assertTrue(shown(R.id.calleeAcceptIcon) && shown(R.id.calleeRejectIcon) && !shown(R.id.calleeAcceptVideoIcon));
        Pbx.incoming(core, "video");
        next(true);
        assertEquals("邀请视频通话", text(R.id.statusText));
        assertTrue(shown(R.id.calleeAcceptVideoIcon) && !shown(R.id.calleeAcceptIcon));
    }

    @Test
    public void incomingCallInBackgroundNotifiesRingsAndOpensOnReturn() throws Exception {
        NotificationManager nm = background();
        Pbx.incoming(core, "video");
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        assertEquals("通话请求", nm.getActiveNotifications()[0].getNotification().extras.getString("android.title"));
        assertTrue(ringing());
        comeBack();
        assertFalse(ringing());
        next(true);
        assertEquals("Zhao 邀请视频通话", text(R.id.targetText) + " " + text(R.id.statusText));
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void callerGivingUpInBackgroundStopsTheRingAndLeavesNothingToOpen() throws Exception {
        NotificationManager nm = background();
        nm.notify(1, new Notification.Builder(host.app, "patrol").setSmallIcon(R.drawable.icon).setContentTitle("定位").build());
        Pbx.play(Pbx.incoming(core, "audio"), End, Released);
        assertFalse(ringing());
        assertEquals("定位", nm.getActiveNotifications()[0].getNotification().extras.getString("android.title"));
        assertEquals(1, nm.getActiveNotifications().length);
        next(true);
        assertEnded();
        comeBack();
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void acceptAudioAcceptVideoAndRejectActOnTheCurrentCall() throws Exception {
        Call call = Pbx.incoming(core, "audio");
        next(true);
        click(R.id.calleeAcceptIcon);
        assertToast("接听语音通话");
        next(false);
        assertTrue(Pbx.media(call).contains("StreamsRunning None video=false"));
        assertTrue(shown(R.id.audioTimerContainer) && !shown(R.id.videoContainer));
        call = Pbx.incoming(core, "video");
        next(true);
        click(R.id.calleeAcceptVideoIcon);
        next(false);
        assertTrue(Pbx.media(call).contains("StreamsRunning None video=true"));
        assertTrue(shown(R.id.remoteVideo) && !shown(R.id.audioTimerContainer));
        call = Pbx.incoming(core, "audio");
        next(true);
        click(R.id.calleeRejectIcon);
        assertToast("拒绝通话");
        assertTrue(Pbx.media(call).contains("Released Declined"));
    }

    @Test
    public void ongoingCallTimerSpeakerCameraVideoSwapAndHangUp() throws Exception {
        host.call("sipUserCall/1002/Wang/audio");
        next(true);
        Call call = core.getCurrentCall();
        Pbx.play(call, Connected, StreamsRunning);
        next(false);
        // Advances both real time and looper time, up to 60 rounds, so the timer reaches one
        // second whichever clock it reads.
        for (int i = 0; i < 60 && !"00:00:01".equals(text(R.id.audioTimerText)); i++) {
            Thread.sleep(50);
            AppHost.idle(50);
        }
        assertEquals("00:00:01", text(R.id.audioTimerText));
        click(R.id.audio_speaker_off_Icon);
        assertTrue(Pbx.media(call).contains("Speaker") && shown(R.id.audio_speaker_open_Icon));
        click(R.id.audio_speaker_open_Icon);
        assertTrue(Pbx.media(call).contains("Earpiece"));
        host.call("sipToggleVideo/on");
        next(false);
        assertTrue(shown(R.id.videoContainer) && !shown(R.id.audioTimerContainer));
        host.call("sipToggleVideo/off");
        next(false);
        assertTrue(shown(R.id.audioTimerContainer) && !shown(R.id.videoContainer));
        click(R.id.switchVideoIcon);
        assertTrue(shown(R.id.videoContainer) && Pbx.media(call).contains("video=true"));
        click(R.id.toggleCameraIcon);
        assertTrue(Pbx.media(call).contains("Android: 1 (front)"));
        click(R.id.toggleCameraIcon);
        assertTrue(Pbx.media(call).contains("Android: 0 (back)"));
        ViewGroup videos = screen.get().findViewById(R.id.videoContainer);
        View local = screen.get().findViewById(R.id.localVideo), remote = screen.get().findViewById(R.id.remoteVideo);
        // Tapping a video view makes it full-height (-1 is MATCH_PARENT) and moves the other view
        // above it; the timer bar stays above the local view.
        click(R.id.localVideo);
        assertTrue(videos.indexOfChild(remote) > videos.indexOfChild(local) && local.getLayoutParams().height == -1);
        click(R.id.remoteVideo);
        assertTrue(videos.indexOfChild(local) > videos.indexOfChild(remote) && remote.getLayoutParams().height == -1);
        View timerBar = (View) screen.get().findViewById(R.id.videoTimerText).getParent();
        assertTrue(videos.indexOfChild(timerBar) > videos.indexOfChild(local));
        ArrayList<View> hangUp = new ArrayList<>();
        videos.findViewsWithText(hangUp, "挂断", View.FIND_VIEWS_WITH_TEXT);
        // The button is found by its text before a full stop/restart cycle, checking that the same
        // hang-up view still works afterwards.
        screen.pause().stop().restart().start().resume();
        hangUp.get(0).performClick();
        assertToast("已挂断通话");
        assertTrue(Pbx.media(call).contains("Released"));
        next(false);
        assertEnded();
    }

    @Test
    public void screenWithoutACallStaysPutAndHangUpStillEndsIt() throws Exception {
        host.call("sipUserCall/1002/Wang/audio");
        next(true);
        Pbx.play(core.getCurrentCall(), Connected, End, Released);
        next(false);
        assertTrue(text(R.id.statusText).startsWith("等待接听") && !shown(R.id.audioTimerContainer));
        click(R.id.hangUpAudioIcon);
        assertToast("已挂断通话");
        next(false);
        assertEnded();
    }
}
