/*
 * Robolectric tests that drive the patrol flow from the host page through the map screen: going
 * online (savePatrol), heartbeat fixes sent as reportData, going offline (updatePatrol), the
 * offline alerts and the keep-alive music service. setUp resets process-wide statics, starts a
 * local MockWebServer that gives every request the same success body, and points OkHttpUtils at it
 * through a system property. It then grants location permissions, enables GPS, launches the host
 * and answers the login page's query. The helpers keep order: request() takes the server's
 * recorded requests first in, first out, and next() takes intents from the shadow app's queue. So
 * each test reads requests and intents in the order the app produced them.
 */
package com.zenlanor.cyoubike.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.zenlanor.cyoubike.AppHost;
import com.zenlanor.cyoubike.R;
import com.zenlanor.cyoubike.service.DaemonHolder;
import com.zenlanor.cyoubike.service.HeartBeatService;
import com.zenlanor.cyoubike.service.PlayMusicService;
import com.zenlanor.cyoubike.utils.GPSUtils;
import com.zenlanor.cyoubike.utils.OkHttpUtils;
import com.zenlanor.cyoubike.utils.Utils;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Patrol: map screen, going online and offline, heartbeat reports, keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class PatrolTest {
    /**
     * The URL the host's web view must have loaded last once the map screen hands control back to
     * the page.
     */
    private static final String SERVER = "file:///android_asset/index.html#/server";
    private final AppHost host = new AppHost();
    private final MockWebServer server = new MockWebServer();
    private ShadowLocationManager gps;
    /**
     * Kept so later intents can be delivered to the same activity through newIntent, as the system
     * does for a running single instance.
     */
    private ActivityController<LocationBackGroundActivity> screen;
    private LocationBackGroundActivity map;

    @Before
    public void setUp() throws Exception {
        // Clears the GPSUtils singleton so each test starts without an instance built against an
        // earlier test's application.
        ReflectionHelpers.setStaticField(GPSUtils.class, "instance", null);
        Utils.firstOnlineSendFlag = false;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path gets this body; data.id 55 is what tests later find stored under
                // PATROL_ID_KEY and sent back as "id":55 in updatePatrol.
                return new MockResponse().setBody("{\"code\":0,\"data\":{\"id\":55}}");
            }
        });
        // Port 0 lets the system pick a free port; server.url("/") below then carries the real
        // one.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Must be set before the app sends anything; tearDown clears it so no later test reaches a
        // server that has shut down.
        System.setProperty(OkHttpUtils.BASE_URL_PROPERTY, server.url("/").toString());
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.FOREGROUND_SERVICE);
        gps = shadowOf(host.app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(GPS_PROVIDER, true);
        DaemonHolder.mService = null; // statics outlive a test here; a new process has only what its start sets
        host.app.onCreate();
        host.launch();
        host.call("onClickLogin");
        // The page's reply to the login query: savePatrol later sends 7 as bikeBarcode and 3 as
        // sysDeptId.
        answer("xy_userName", "\"7,3,Li Lei\"");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(OkHttpUtils.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /** Answers the latest script that reads key, as the page would. */
    private void answer(String key, String value) {
        // The loop has no end test: if no script contains key, i reaches -1 and get throws,
        // failing the test. scripts and callbacks are read at the same index, so they must stay
        // parallel.
        for (int i = AppHost.PageShadow.scripts.size() - 1; ; i--) {
            if (AppHost.PageShadow.scripts.get(i).contains(key)) {
                AppHost.PageShadow.callbacks.get(i).onReceiveValue(value);
                AppHost.idle(300);
                return;
            }
        }
    }

    /** The next started service or activity whose class or action ends with name. */
    private Intent next(boolean service, String name) {
        Intent i;
        // Each call removes the intent from the queue, so intents that don't match are dropped for
        // later calls too; null once the queue is empty.
        while ((i = service ? shadowOf(host.app).getNextStartedService() : shadowOf(host.app).getNextStartedActivity()) != null) {
            // Explicit intents match by class name and implicit ones by action, so
            // Settings.ACTION_LOCATION_SOURCE_SETTINGS can be found as well.
            if ((i.getComponent() != null ? i.getComponent().getClassName() : i.getAction()).endsWith(name)) {
                return i;
            }
        }
        return null;
    }

    private void open(String command) {
        host.call(command);
        // Builds the activity from the very intent the app started, so its extras (command,
        // offlineAlert) reach onCreate as they would on a device.
        screen = Robolectric.buildActivity(LocationBackGroundActivity.class, next(false, "LocationBackGroundActivity")).setup();
        map = screen.get();
        AppHost.idle(300);
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        map.findViewById(id).performClick();
        AppHost.idle(300);
    }

    private int requests() {
        return gps.getLocationRequests(GPS_PROVIDER).size();
    }

    /** The GPS requests once they are n: AMap clients add and remove them on their own threads. */
    private int requests(int n) {
        // Returns the count even when it never reaches n, so the caller's assertEquals reports the
        // real value.
        AppHost.idleUntil(100, () -> requests() == n);
        return requests();
    }

    private String request(String path) throws InterruptedException {
        // takeRequest gives null after three seconds with no request, and getPath then throws,
        // failing the test.
        RecordedRequest r = server.takeRequest(3, TimeUnit.SECONDS);
        assertEquals("/app/v1/personnel/" + path, r.getPath());
        return r.getBody().readUtf8();
    }

    private HeartBeatService heartBeat() {
        // startId 1 is the first start; tests deliver repeat starts themselves with startId 2 and
        // 3 through onStartCommand.
        HeartBeatService service = Robolectric.buildService(HeartBeatService.class, next(true, "HeartBeatService"))
                .create().startCommand(0, 1).get();
        AppHost.idle(300);
        return service;
    }

    /** Map open, start pressed, savePatrol answered, heartbeat service started as the system would. */
    private HeartBeatService online() throws Exception {
        open("mobileMap");
        click(R.id.bt_enableBackground);
        // The body carries the login answer's fields: 3 as sysDeptId and 7 as bikeBarcode.
        assertEquals("{\"sysDeptId\":3,\"bikeBarcode\":7}", request("savePatrol"));
        // savePatrol's reply is handled asynchronously; wait until the id 55 is stored before
        // building the heartbeat.
        AppHost.idleUntil(100, () -> map.getLongData("PATROL_ID_KEY") != 0);
        return heartBeat();
    }

    private Location location() {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(39.9);
        l.setLongitude(116.4);
        // Bearing 90.7 and speed 3.9 come back in reportData as course 90 and speed 3, so the
        // report drops the fractions.
        l.setBearing(90.7f);
        l.setSpeed(3.9f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A fix as the AMap client hands it to the heartbeat's listener. */
    private void fix(HeartBeatService service, int errorCode) {
        AMapLocation location = new AMapLocation(location());
        // Error code 0 is a good fix that gets reported; heartbeatStartsLocating… shows 12 sends
        // nothing.
        location.setErrorCode(errorCode);
        // Calls the listener directly instead of going through an AMap client, so the fix arrives
        // at once and on this thread.
        service.mLocationListener.onLocationChanged(location);
        AppHost.idle(300);
    }

    private void confirmStop() {
        // Pressing the button while online asks for confirmation before anything is sent.
        click(R.id.bt_enableBackground);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要下线吗？", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
    }

    @Test
    public void mapScreenFromThePageShowsFixesAndLogoutGoesToTheServerRoute() {
        open("mobileMap");
        assertEquals(map.getString(R.string.startLocation), text(R.id.textView));
        assertEquals(R.drawable.walk, shadowOf(map.findViewById(R.id.bt_enableBackground).getBackground()).getCreatedFromResId());
        assertEquals(1, requests());
        AppHost.idle(3000);
        Location l = location();
        gps.setLastKnownLocation(GPS_PROVIDER, l);
        gps.simulateLocation(l);
        AppHost.idle(3000);
        assertTrue(text(R.id.gpsStatsu).matches("\\d+,\\d+"));
        click(R.id.imageLogout);
        assertNotNull(next(false, "MainActivity"));
        assertEquals(SERVER, host.web().getLastLoadedUrl());
        assertTrue(map.isFinishing());
    }

    @Test
    public void backKeyOpensMainOnlyWithoutPageHistoryOrFromTheNotification() {
        host.web().setCanGoBack(true);
        open("mobileMap");
        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(next(false, "MainActivity"));
        assertEquals(SERVER, host.web().getLastLoadedUrl());
        Intent notification = new Intent(host.app, LocationBackGroundActivity.class).putExtra("command", "notification");
        map = Robolectric.buildActivity(LocationBackGroundActivity.class, notification).setup().get();
        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(next(false, "MainActivity"));
    }

    @Test
    public void startGoesOnlineAndTheFirstReportEndsTheWaiting() throws Exception {
        HeartBeatService service = online();
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上线中，请稍等...", shadowOf(waiting).getMessage());
        assertEquals(55, map.getLongData("PATROL_ID_KEY"));
        assertTrue(AppHost.PageShadow.scripts.contains("window.localStorage.setItem('xy_patrol', '1')"));
        assertTrue(map.getBooleanData("U_TRACK"));
        assertEquals(map.getString(R.string.stopLocation), text(R.id.textView));
        assertEquals(R.drawable.walk_switch, shadowOf(map.findViewById(R.id.bt_enableBackground).getBackground()).getCreatedFromResId());
        assertTrue(text(R.id.timeTextView).startsWith("开始时间："));
        fix(service, 0);
        request("reportData");
        // The success reaches the screen only through this new intent; without newIntent the
        // dialog would still show.
        screen.newIntent(next(false, "LocationBackGroundActivity"));
        assertFalse(waiting.isShowing());
        assertEquals("上线成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heartbeatStartsLocatingOnceTrackingAndReportsGoodFixes() throws Exception {
        gps.setProviderEnabled(GPS_PROVIDER, false);
        open("startPatrol");
        request("savePatrol");
        HeartBeatService service = heartBeat();
        gps.setProviderEnabled(GPS_PROVIDER, true);
        AppHost.idle(1000);
        int requests = requests();
        AppHost.idle(30000);
        assertEquals(requests, requests());
        open("startPatrol");
        request("savePatrol");
        requests = requests();
        // startId 2 stands for the system starting the already running service again.
        service.onStartCommand(next(true, "HeartBeatService"), 0, 2);
        AppHost.idle(1000);
        assertEquals(requests + 1, requests());
        fix(service, 0);
        // The report is a one-element array with course and speed as integers, coordinates as
        // strings and a time in yyyy-MM-dd HH:mm:ss form.
        assertTrue(request("reportData").matches("\\[\\{\"course\":90,\"latitude\":\"39.9\",\"longitude\":\"116.4\","
                + "\"speed\":3,\"time\":\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\"}]"));
        fix(service, 12);
        // A fix with error code 12 produces no request within one second.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void stopConfirmedGoesOfflineAndReportingStops() throws Exception {
        HeartBeatService service = online();
        // Two GPS requests are active while online; after going offline only one remains.
        assertEquals(2, requests(2));
        confirmStop();
        // The offline request waits for the page's deptId answer; "7,3" gives bikeBarcode 7 and
        // sysDeptId 3 in updatePatrol.
        answer("xy_deptId", "\"7,3\"");
        assertEquals("{\"id\":55,\"sysDeptId\":3,\"bikeBarcode\":7}", request("updatePatrol"));
        assertEquals("window.localStorage.setItem('xy_patrol', '0')", AppHost.PageShadow.scripts.get(AppHost.PageShadow.scripts.size() - 1));
        assertFalse(map.getBooleanData("U_TRACK"));
        assertEquals(map.getString(R.string.startLocation), text(R.id.textView));
        assertEquals("已下线", ShadowToast.getTextOfLatestToast());
        service.onStartCommand(next(true, "HeartBeatService"), 0, 2);
        // 31 s of main-looper time, long enough for a heartbeat report; the count of 2 (savePatrol
        // and updatePatrol) shows no reportData was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, requests(1));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void backOnlineAfterGoingOfflineTheNewClientLocatesInTheBackground() throws Exception {
        HeartBeatService service = online();
        confirmStop();
        answer("xy_deptId", "\"7,3\"");
        // The service gets start commands 2 and 3 around going online again; the new AMap client
        // then starts APSService with extra i equal to 2001.
        service.onStartCommand(next(true, "HeartBeatService"), 0, 2);
        click(R.id.bt_enableBackground);
        service.onStartCommand(next(true, "HeartBeatService"), 0, 3);
        AppHost.idle(300);
        assertEquals(2001, next(true, "APSService").getIntExtra("i", 0));
    }

    @Test
    public void goingOnlineAgainSoonAfterASuccessWaitsItsOwnTenSeconds() throws Exception {
        HeartBeatService service = online();
        fix(service, 0);
        screen.newIntent(next(false, "LocationBackGroundActivity"));
        confirmStop();
        AppHost.idle(5000);
        click(R.id.bt_enableBackground);
        AppHost.idle(6000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(map.getBooleanData("U_TRACK"));
    }

    @Test
    public void offlineRemindResumesOnlineOnce() throws Exception {
        // The offline command opens the map with a resume dialog and sends savePatrol; a second
        // identical command, delivered through newIntent, shows no new dialog and sends nothing
        // more.
        open("mobileMap offline");
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("恢复上线中，请稍等...", shadowOf(waiting).getMessage());
        request("savePatrol");
        assertTrue(map.getBooleanData("U_TRACK"));
        host.call("mobileMap offline");
        screen.newIntent(next(false, "LocationBackGroundActivity"));
        AppHost.idle(500);
        assertSame(waiting, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void offlineAlertTellsOfTheAutomaticOffline() {
        // The extra is the string "true", not a boolean.
        Intent alert = new Intent(host.app, LocationBackGroundActivity.class).putExtra("offlineAlert", "true");
        Robolectric.buildActivity(LocationBackGroundActivity.class, alert).setup();
        assertEquals("管理员设置了自动下线，已帮您自动下线", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void keepAliveBindsTheHeartbeatAndBringsItBackWhenItDies() throws Exception {
        List<IBinder.DeathRecipient> deaths = new ArrayList<>();
        // bindService to HeartBeatService returns this Binder, which records every death recipient
        // the app links.
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, HeartBeatService.class),
                new Binder() {
                    @Override
                    public void linkToDeath(DeathRecipient recipient, int flags) {
                        deaths.add(recipient);
                    }
                });
        host.call("startPatrol");
        Robolectric.buildActivity(LocationBackGroundActivity.class, next(false, "LocationBackGroundActivity")).setup();
        request("savePatrol");
        heartBeat();
        // Without media info the shadow player has nothing for the data source; MediaInfo(1000, 0)
        // gives a 1000 ms duration and no prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayMusicService music = Robolectric.buildService(PlayMusicService.class, next(true, "PlayMusicService")).create().startCommand(0, 1).get();
        AppHost.idleUntil(100, () -> !deaths.isEmpty());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(music, "mMediaPlayer")).isPlaying());
        assertNotNull(next(true, "HeartBeatService"));
        assertEquals(1, deaths.size());
        // Simulating the heartbeat's death must start the service again and link a second
        // recipient to the new binding.
        deaths.get(0).binderDied();
        AppHost.idle(500);
        assertNotNull(next(true, "HeartBeatService"));
        assertEquals(2, deaths.size());
    }

    @Test
    public void gpsOffPromptsToOpenItAndLeavesThePatrolOffButSaved() throws Exception {
        gps.setProviderEnabled(GPS_PROVIDER, false);
        open("mobileMap");
        click(R.id.bt_enableBackground);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先开启GPS再开始巡检", shadowOf(prompt).getTitle());
        assertFalse(map.getBooleanData("U_TRACK"));
        assertEquals(map.getString(R.string.startLocation), text(R.id.textView));
        request("savePatrol");
        assertNotNull(next(true, "HeartBeatService"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertNotNull(next(false, Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Test
    public void noFirstReportInTenSecondsFailsAndStopsThePatrol() throws Exception {
        online();
        // The dialog still shows at 9 s and closes by 10 s, after online() returns.
        AppHost.idle(9000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AppHost.idle(1000);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("上线失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        answer("xy_deptId", "\"7,3\"");
        request("updatePatrol");
        // The failure also sends updatePatrol and calls the page's nativeCallJsWithUpdatePatrol.
        assertTrue(AppHost.PageShadow.scripts.contains("nativeCallJsWithUpdatePatrol()"));
        assertFalse(map.getBooleanData("U_TRACK"));
    }

    @Test
    public void badIdsSendNeitherSaveNorUpdate() throws Exception {
        // Logs in again with "null" ids; the later reply overrides the one from setUp.
        host.call("onClickLogin");
        answer("xy_userName", "\"null,null,null\"");
        open("mobileMap");
        click(R.id.bt_enableBackground);
        assertNull(next(true, "HeartBeatService"));
        assertFalse(AppHost.PageShadow.scripts.contains("window.localStorage.setItem('xy_patrol', '1')"));
        confirmStop();
        answer("xy_deptId", "\"null,null\"");
        // Both "null,null" and an empty department in "7," send nothing; with no savePatrol
        // either, the server sees zero requests.
        answer("xy_deptId", "\"7,\"");
        assertEquals(0, server.getRequestCount());
    }
}
