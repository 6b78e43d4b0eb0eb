/*
 * Robolectric tests that drive the call screen TrtcDemoCallActivity and the FloatingWindowService
 * window through call intents, broadcasts, clicks and direct TRTCCloudListener calls. They then
 * check the texts and buttons shown, what the TRTCCloud instance records (room, scene, audio
 * route, views), the ring players in TrtcService, the scripts sent to the page and the toasts.
 * TrtcService is built by hand because Robolectric only queues started-service intents, and
 * ringing passes them on.
 */
package com.tencent.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.tencent.trtc.TRTCCloudDef.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlanor.cyoubike.AppHost;
import com.zenlanor.cyoubike.R;
import com.zenlanor.cyoubike.TrtcDemoCallActivity;
import com.zenlanor.cyoubike.service.FloatingWindowService;
import com.zenlanor.cyoubike.service.TrtcService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The TRTC call screen started by intent over the running app; this package reads the TRTC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrtcCallTest {
    /**
     * The host is built with each test object, so its constructor empties the page's script log
     * before every test.
     */
    private final AppHost host = new AppHost();
    private TrtcService rings;
    private View screen;
    private ActivityController<TrtcDemoCallActivity> controller;
    private TrtcDemoCallActivity activity;
    private TRTCCloud trtc;

    @Before
    public void setUp() throws Exception {
        // Cleared so that trtc, read after a screen opens, is not an instance left by an earlier
        // test.
        TRTCCloud.sInstance = null;
        // Every ring source reports a 1000 ms length and no preparation delay, so the players can
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        rings = Robolectric.buildService(TrtcService.class).create().get();
        host.launch();
    }

    /**
     * The caller is u1, Li Lei, and the receiver is u2, Han Mei. An outgoing screen shows Han Mei
     * and joins as u1; an incoming one shows Li Lei, joins as u2 and binds the remote view to u1.
     */
    private static Intent call(Intent intent, String media, String command) {
        return intent.putExtra("sdkAppId", "1400000001").putExtra("strRoomId", "room-1").putExtra("userSig", "sig")
                .putExtra("callType", media).putExtra("command", command).putExtra("ownerId", "u1")
                .putExtra("ownerName", "Li Lei").putExtra("receiverUserId", "u2").putExtra("receiverName", "Han Mei");
    }

    private void open(String media, String command) {
        // setup takes the screen through create, start and resume, and trtc is read only
        // afterwards.
        controller = Robolectric.buildActivity(TrtcDemoCallActivity.class,
                call(new Intent(host.app, TrtcDemoCallActivity.class), media, command)).setup();
        activity = controller.get();
        screen = activity.getWindow().getDecorView();
        trtc = TRTCCloud.sInstance;
        AppHost.idle(100);
    }

    private void closes() {
        // A finished call closes the screen after a delay, so 1100 ms of fake time pass before
        // isFinishing is checked.
        AppHost.idle(1100);
        assertTrue(activity.isFinishing());
    }

    private static Object field(Object owner, String name) throws Exception {
        // Only the runtime class is searched, so asking for a field declared in a superclass
        // throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Hands the ring commands the app started to TrtcService, as the system would; is that ring playing? */
    private boolean ringing(String ring) throws Exception {
        // Drains every queued started-service intent. TrtcService intents go to rings in order and
        // the others are dropped, so each intent is handled once across repeated calls.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(TrtcService.class.getName())) {
                rings.onStartCommand(i, 0, 1);
            }
        }
        return ((MediaPlayer) field(rings, ring)).isPlaying();
    }

    private void command(String ring) {
        rings.onStartCommand(new Intent().putExtra(TrtcService.RING_COMMAND_KEY, ring), 0, 1);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(View view) {
        view.performClick();
        AppHost.idle(100);
    }

    private void click(int id) {
        click(screen.findViewById(id));
    }

    private void broadcast(String command) {
        // Receivers get the broadcast on the main looper, so the idle is needed before the screen
        // has reacted.
        host.app.sendBroadcast(new Intent("com.zenlanor.cyoubike.trtc").putExtra("trtcCommand", command));
        AppHost.idle(100);
    }

    private static boolean page(String script) {
        // This is an exact match, for example answerCall('room-1'), against the whole script log.
        return AppHost.PageShadow.scripts.contains(script);
    }

    private static TRTCCloudDef.TRTCQuality quality(int value) {
        // Only quality is set; the tests show that 3 raises no toast, while 4 locally and 6
        // remotely each raise one.
        TRTCCloudDef.TRTCQuality q = new TRTCCloudDef.TRTCQuality();
        q.quality = value;
        return q;
    }

    @Test
    public void callOutRingsUntilTheRemoteEntersThenTalksUntilItLeaves() throws Exception {
        open("audio", "call_out");
        assertTrue(ringing("callingRing"));
        assertEquals("Han Mei", text(R.id.targetTextTrtc));
        assertEquals("等待接听语音通话", text(R.id.statusTextTrtc));
        // The answer-result broadcast makes the caller join as u1 in the audio-call scene.
        broadcast("trtcAnswerResult");
        assertEquals("u1", trtc.roomParams.userId);
        assertEquals(TRTC_APP_SCENE_AUDIOCALL, trtc.appScene);
        TRTCCloudListener remote = trtc.listener;
        // Once the remote enters, the calling ring stops, and the 31-second idle shows that the
        // no-answer cancel never fires.
        remote.onRemoteUserEnterRoom("u2");
        assertFalse(ringing("callingRing"));
        shadowMainLooper().idleFor(Duration.ofSeconds(31));
        assertFalse(AppHost.PageShadow.scripts.toString().contains("cancelCallV2"));
        remote.onUserAudioAvailable("u2", true);
        assertEquals("正在通话中", text(R.id.statusTextTrtc));
        assertTrue(shown(R.id.hangUpAudioIconTrtc) && trtc.localAudioStarted);
        // The remote leaving ends the call: a toast is shown, the room is left (roomParams null)
        // and the screen finishes.
        remote.onRemoteUserLeaveRoom("u2", 0);
        assertTrue(ShadowToast.showedToast("对方已挂断"));
        assertNull(trtc.roomParams);
        closes();
    }

    @Test
    public void callOutUnansweredFor30sIsCancelled() throws Exception {
        open("audio", "call_out");
        broadcast("trtcAnswerResult");
        // Exactly 30 s of fake time with nobody entering trips the no-answer timeout: cancelCallV2
        // goes to the page, the room is left and the ring stops.
        shadowMainLooper().idleFor(Duration.ofSeconds(30));
        assertTrue(page("cancelCallV2('room-1')"));
        assertTrue(ShadowToast.showedToast("对方无应答"));
        assertNull(trtc.roomParams);
        assertFalse(ringing("callingRing"));
        closes();
    }

    @Test
    public void callInRingsAndAcceptEntersTheRoomAsTheReceiver() throws Exception {
        open("audio", "call_in");
        assertTrue(ringing("backRing"));
        assertEquals("Li Lei", text(R.id.targetTextTrtc));
        assertEquals("邀请语音", text(R.id.statusTextTrtc));
        // An audio invitation hides the video accept button, and a video invitation does the
        // reverse.
        assertFalse(shown(R.id.calleeAcceptVideoIconTrtc));
        click(R.id.calleeAcceptIconTrtc);
        assertTrue(page("answerCall('room-1')"));
        TRTCCloudDef.TRTCParams params = trtc.roomParams;
        // Accepting joins as receiver u2, with the room and app id taken from the intent.
        assertEquals("u2 room-1 1400000001", params.userId + " " + params.strRoomId + " " + params.sdkAppId);
        assertEquals(TRTC_APP_SCENE_AUDIOCALL, trtc.appScene);
        assertFalse(ringing("backRing"));
        assertTrue(trtc.localAudioStarted);
        // The timer text appears asynchronously, so up to 40 steps of 50 ms are allowed, and the
        // prefix check tolerates a few elapsed seconds.
        AppHost.idleUntil(40, () -> !text(R.id.audioTimerTextTrtc).isEmpty());
        assertTrue(text(R.id.audioTimerTextTrtc).startsWith("00:00:0"));
        // Destroying the screen mid-call must detach it from the SDK listener and drop its audio
        // timer.
        controller.destroy();
        assertTrue(trtc.listener == null && field(activity, "audioTimer") == null);
    }

    @Test
    public void callInRejectedTellsThePageAndCloses() throws Exception {
        open("video", "call_in");
        assertEquals("邀请视频通话", text(R.id.statusTextTrtc));
        assertTrue(shown(R.id.calleeAcceptVideoIconTrtc) && !shown(R.id.calleeAcceptIconTrtc));
        assertTrue(ringing("backRing"));
        // Rejecting tells the page with rejectCall, stops the back ring and shows a toast before
        // the screen closes.
        click(R.id.calleeRejectIconTrtc);
        assertTrue(page("rejectCall('room-1')"));
        assertFalse(ringing("backRing"));
        assertTrue(ShadowToast.showedToast("拒绝通话"));
        closes();
    }

    @Test
    public void callInCancelledByTheCallerStopsTheBackRing() throws Exception {
        open("audio", "call_in");
        assertTrue(ringing("backRing"));
        broadcast("cancelWaiting");
        assertFalse(ringing("backRing"));
        closes();
    }

    @Test
    public void videoCallButtonsRouteAudioSwitchCameraSwapViewsAndHangUp() throws Exception {
        open("video", "call_in");
        // Accepting by video joins in the video-call scene, binds localVideoTrtc as the local view
        // and binds remoteVideoTrtc to caller u1.
        click(R.id.calleeAcceptVideoIconTrtc);
        assertEquals(TRTC_APP_SCENE_VIDEOCALL, trtc.appScene);
        View local = screen.findViewById(R.id.localVideoTrtc);
        View remote = screen.findViewById(R.id.remoteVideoTrtc);
        assertTrue(shown(R.id.videoContainerTrtc) && local == trtc.localView && remote == trtc.remoteViews.get("u1"));
        click(R.id.speaker_off_IconTrtc);
        assertEquals(TRTC_AUDIO_ROUTE_SPEAKER, trtc.audioRoute);
        assertTrue(shown(R.id.speaker_open_IconTrtc) && !shown(R.id.speaker_off_IconTrtc));
        click(R.id.speaker_open_IconTrtc);
        assertEquals(TRTC_AUDIO_ROUTE_EARPIECE, trtc.audioRoute);
        assertTrue(shown(R.id.speaker_off_IconTrtc) && !shown(R.id.speaker_open_IconTrtc));
        click(R.id.toggleCameraIconTrtc);
        assertEquals(false, field(trtc.getDeviceManager(), "frontCamera"));
        click(local);
        assertTrue(remote == trtc.localView && local == trtc.remoteViews.get("u1"));
        ViewGroup controls = screen.findViewById(R.id.videoControlsTrtc);
        // Controls are reached by child index, so reordering the children of videoControlsTrtc
        // breaks this step. Child 3 asks the page for video-to-audio, and child 2 hangs up with
        // cancelCall and leaves the room.
        click(controls.getChildAt(3));
        assertTrue(page("requestVideo2Audio('room-1')"));
        click(controls.getChildAt(2));
        assertTrue(page("cancelCall('room-1')"));
        assertNull(trtc.roomParams);
        closes();
    }

    @Test
    public void videoCallOutFollowsTheRemoteTheNetworkAndThePageBroadcasts() throws Exception {
        open("video", "call_out");
        broadcast("trtcAnswerResult");
        assertEquals(TRTC_APP_SCENE_VIDEOCALL, trtc.appScene);
        // Remote video turning available shows the video container, starts the local preview and
        // binds remoteVideoTrtc to u2.
        trtc.listener.onUserVideoAvailable("u2", true);
        assertTrue(shown(R.id.videoContainerTrtc) && trtc.localPreviewStarted);
        assertSame(screen.findViewById(R.id.remoteVideoTrtc), trtc.remoteViews.get("u2"));
        trtc.listener.onNetworkQuality(quality(3), new ArrayList<>(Collections.singletonList(quality(3))));
        // A count of 0 also proves nothing was toasted earlier in this call.
        assertEquals(0, ShadowToast.shownToastCount());
        trtc.listener.onNetworkQuality(quality(4), new ArrayList<>(Collections.singletonList(quality(6))));
        assertTrue(ShadowToast.showedToast("你的网络不佳") && ShadowToast.showedToast("对方网络不佳"));
        broadcast("video2Audio");
        assertTrue(shown(R.id.hangUpAudioIconTrtc) && !shown(R.id.videoContainerTrtc));
        assertTrue(!trtc.localPreviewStarted && trtc.remoteViews.isEmpty());
        broadcast("cancelWaiting");
        assertNull(trtc.roomParams);
        closes();
    }

    @Test
    public void trtcServiceStartsAndStopsEachRingByItsCommand() throws Exception {
        // The two players are independent: stopping one keeps the other playing, and restarting
        // callingRing leaves backRing stopped.
        command(TrtcService.START_CALLING_RING);
        command(TrtcService.START_BACK_RING);
        assertTrue(ringing("callingRing") && ringing("backRing"));
        command(TrtcService.STOP_CALLING_RING);
        assertTrue(!ringing("callingRing") && ringing("backRing"));
        command(TrtcService.STOP_BACK_RING);
        command(TrtcService.START_CALLING_RING);
        assertTrue(ringing("callingRing") && !ringing("backRing"));
    }

    @Test
    public void trtcServiceIgnoresAnEmptyRingCommand() throws Exception {
        command(TrtcService.START_CALLING_RING);
        // An empty command, an intent without the extra and a null intent all leave both players
        // unchanged.
        command("");
        rings.onStartCommand(new Intent(), 0, 2);
        rings.onStartCommand(null, 0, 3);
        assertTrue(ringing("callingRing") && !ringing("backRing"));
    }

    @Test
    public void floatingWindowShowsTheCallerAndTheAcceptButtonOfTheMedia() throws Exception {
        FloatingWindowService window = window("video").get();
        assertTrue(screen.isAttachedToWindow());
        assertEquals("Li Lei", text(R.id.targetTextTrtc));
        assertEquals("邀请视频通话", text(R.id.statusTextTrtc));
        assertTrue(shown(R.id.calleeAcceptVideoIconTrtc) && !shown(R.id.calleeAcceptIconTrtc));
        // A further start returns START_NOT_STICKY, so the system will not recreate the service
        // after killing it.
        assertEquals(Service.START_NOT_STICKY, window.onStartCommand(call(new Intent(), "video", "call_in"), 0, 2));
    }

    @Test
    public void floatingWindowDestroyedInACallLeavesTheRoomAndLetsGoOfTheSdk() throws Exception {
        ServiceController<FloatingWindowService> window = window("audio");
        // Handlers are called directly with their buttons, and the idle lets the join and the
        // timer start.
        window.get().onCalleeAcceptClick(screen.findViewById(R.id.calleeAcceptIconTrtc));
        AppHost.idle(100);
        assertTrue(trtc.roomParams != null && field(window.get(), "audioTimer") != null);
        // Destroying the service mid-call must leave the room, clear the listener and drop the
        // timer.
        window.destroy();
        assertTrue(trtc.roomParams == null && trtc.listener == null && field(window.get(), "audioTimer") == null);
    }

    private ServiceController<FloatingWindowService> window(String media) throws Exception {
        // Runs onCreate and one onStartCommand with an incoming-call intent. It then points screen
        // and trtc at the window view and its SDK instance, so the helpers read them.
        ServiceController<FloatingWindowService> window = Robolectric.buildService(FloatingWindowService.class,
                call(new Intent(), media, "call_in")).create().startCommand(0, 1);
        screen = (View) field(window.get(), "floatingView");
        trtc = TRTCCloud.sInstance;
        return window;
    }

    /** The service stopped itself; the system destroys it and its window leaves the WindowManager. */
    private void windowCloses(ServiceController<FloatingWindowService> window) {
        // Robolectric only records stopSelf, so the test destroys the service itself before
        // checking that the view has left the window.
        assertTrue(shadowOf(window.get()).isStoppedBySelf());
        window.destroy();
        AppHost.idle(100);
        assertFalse(screen.isAttachedToWindow());
    }

    @Test
    public void floatingWindowGoesAwayWhenTheCallEndsAndShowsVideoInItsOwnViews() throws Exception {
        ServiceController<FloatingWindowService> window = window("audio");
        // Three windows are opened in turn. Rejecting an audio call, the remote leaving an
        // accepted one and hanging up a video call each stop the service and remove its window.
        window.get().onCalleeRejectClick(screen.findViewById(R.id.calleeRejectIconTrtc));
        assertTrue(page("rejectCall('room-1')"));
        windowCloses(window);
        window = window("audio");
        window.get().onCalleeAcceptClick(screen.findViewById(R.id.calleeAcceptIconTrtc));
        AppHost.idle(100);
        trtc.listener.onRemoteUserLeaveRoom("u1", 0);
        assertTrue(ShadowToast.showedToast("对方已挂断"));
        windowCloses(window);
        window = window("video");
        window.get().onCalleeAcceptVideoClick(screen.findViewById(R.id.calleeAcceptVideoIconTrtc));
        AppHost.idle(100);
        assertSame(screen.findViewById(R.id.localVideoTrtc), trtc.localView);
        assertSame(screen.findViewById(R.id.remoteVideoTrtc), trtc.remoteViews.get("u1"));
        window.get().onHangUpClick(((ViewGroup) screen.findViewById(R.id.videoControlsTrtc)).getChildAt(2));
        assertTrue(page("cancelCall('room-1')"));
        windowCloses(window);
    }
}
