/*
 * Robolectric tests that drive the page-to-native bridge through AppHost. Each test launches
 * MainActivity, invokes a bridge method by name with host.call, then checks what reached the page
 * (the last evaluated JavaScript), what was saved through getStringData, which activity was
 * started or which toast showed. Small helpers answer the page's pending storage reads for login,
 * record SIP account registration changes, feed simulated GPS fixes and set the active network.
 * Several tests first reset singletons (PushManager's initialized field, GPSUtils or
 * LocationContinueUtils instances), so the outcome does not depend on what an earlier test already
 * set up.
 */
package com.zenlanor.cyoubike;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.igexin.sdk.PushManager;
import com.zenlanor.cyoubike.location.CheckPermissionsActivity;
import com.zenlanor.cyoubike.location.LocationBackGroundActivity;
import com.zenlanor.cyoubike.utils.AppConstant;
import com.zenlanor.cyoubike.utils.GPSUtils;
import com.zenlanor.cyoubike.utils.LocationContinueUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Account;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * JUnit builds a new test instance per test, so every test gets its own AppHost;
     * getDeviceIdKeepsItsIdAcrossCallsAndRestarts builds a second one to relaunch.
     */
    private final AppHost host = new AppHost();

    /**
     * Most bridge answers are asserted through this, so it only shows the newest script: any later
     * evaluation replaces the one a test wants to check.
     */
    private String last() {
        return host.web().getLastEvaluatedJavascript();
    }

    /**
     * Reads back the values that the login answers store, through MainActivity's own getter.
     */
    private String pref(String key) {
        return host.main.getStringData(key);
    }

    /**
     * Each call consumes one started intent from the application shadow, so a second call returns
     * a different intent or null.
     */
    private Intent started() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    // the page answers onClickLogin's two storage reads: token, then "userId,deptId,userName"
    private void login(String ids) {
        host.call("onClickLogin");
        // The two newest callbacks belong to this login: second-to-last is the token read, last is
        // the ids read. Values are JSON-quoted as a WebView returns strings, so "\"tok\"" is
        // stored as tok.
        int n = AppHost.PageShadow.callbacks.size();
        AppHost.PageShadow.callbacks.get(n - 2).onReceiveValue("\"tok\"");
        AppHost.PageShadow.callbacks.get(n - 1).onReceiveValue("\"" + ids + "\"");
    }

    /**
     * The listener is attached now, so only registrations caused by later calls are recorded, as
     * "State identity". The returned list is live and fills while those calls run.
     */
    private List<String> sipRegistrations() {
        List<String> events = new ArrayList<>();
        host.linphone.getCore().addListener(new CoreListenerStub() {
            @Override
            public void onAccountRegistrationStateChanged(Core c, Account a, RegistrationState s, String m) {
                events.add(s + " " + a.getParams().getIdentityAddress().asString());
            }
        });
        return events;
    }

    /**
     * Sets the push SDK singleton's initialized field back to false, so getGTCid and initSdks run
     * as on a fresh start whatever an earlier test did.
     */
    private static void pushNotInitialised() {
        ReflectionHelpers.setField(PushManager.getInstance(), "initialized", false);
    }

    /**
     * Counts every evaluated script containing the function name. It is used where the last script
     * alone can't show that a callback fired a given number of times or stopped firing.
     */
    private int count(String function) {
        return (int) AppHost.PageShadow.scripts.stream().filter(s -> s.contains(function)).count();
    }

    private ShadowLocationManager gps() {
        return shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
    }

    // GPS fixes two seconds apart at longitude 116.4074; AMap hands on the fixes after the first
    private void fixes(double lat, int n) {
        for (int i = 0; i < n; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(116.4074);
            // Both wall-clock and elapsed-realtime stamps come from the current clocks so each fix
            // is fresh; the fix is set as last known and also simulated as a live update.
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
            gps().simulateLocation(l);
            // Advancing the main looper two seconds per fix spaces the fixes apart and lets queued
            // location callbacks run.
            AppHost.idle(2000);
        }
    }

    private void gpsOn() throws Exception {
        // Permissions are granted before launch so the activity starts with location access; the
        // GPS provider is enabled afterwards on the same app's location manager.
        shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        host.launch();
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null means no active network at all. Otherwise a connected NetworkInfo of the given type
        // is set, and netWorkResult then reports it to the page.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        host.call("netWorkResult");
    }

    @Test
    public void loginSavesTokenAndUser() throws Exception {
        host.launch();
        login("7,3,Li Lei");
        assertEquals("tok", pref("token"));
        assertEquals("tok", AppConstant.ADMIN_TOKEN);
        assertEquals(List.of("7", "3", "Li Lei"), List.of(pref("userId"), pref("deptId"), pref("username")));
    }

    @Test
    public void loginLeavesThePrefOfAnEmptyValue() throws Exception {
        host.launch();
        login("7,3,Li Lei");
        login("8,,");
        assertEquals(List.of("8", "3", "Li Lei"), List.of(pref("userId"), pref("deptId"), pref("username")));
    }

    @Test
    public void logoutStopsPatrolAndUnregistersSip() throws Exception {
        host.launch();
        login("7,3,Li Lei");
        List<String> sip = sipRegistrations();
        host.call("initSdks");
        host.call("onClickLoginout");
        Intent it = started();
        assertEquals(LocationBackGroundActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("stop", it.getStringExtra("command"));
        assertEquals("true", it.getStringExtra("finish"));
        String me = "sip:7@pbx.voip-host.example";
        assertEquals(List.of("Ok " + me, "Cleared " + me), sip);
    }

    @Test
    public void netWorkResultHandsTheActiveNetworkType() throws Exception {
        host.launch();
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("javascript:nativeCallJs({'method':'deviceResult','param':'WIFI'})", last());
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals("javascript:nativeCallJs({'method':'deviceResult','param':'MOBILE'})", last());
        network(null);
        assertEquals("javascript:nativeCallJs({'method':'deviceResult','param':'NONE'})", last());
    }

    @Test
    public void getVersionAndVersionName() throws Exception {
        host.launch();
        host.call("getVersion");
        assertEquals("javascript:setAppVersion('3.13.16')", last());
        host.call("getVersionName");
        assertEquals("javascript:nativeCallJsWithVersionName('3.13.16')", last());
    }

    @Test
    public void getDeviceIdKeepsItsIdAcrossCallsAndRestarts() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("MI 9");
        host.launch();
        host.call("getDeviceId");
        String first = last();
        assertTrue(first, first.matches("javascript:bindDeviceId\\('Xiaomi MI 9', '[0-9a-f-]{36}'\\)"));
        host.call("getDeviceId");
        assertEquals(first, last());
        AppHost again = new AppHost();
        again.launch();
        again.call("getDeviceId");
        assertEquals(first, again.web().getLastEvaluatedJavascript());
    }

    @Test
    public void getGTCidAfterInitAndNotificationSettings() throws Exception {
        pushNotInitialised();
        host.launch();
        host.call("initSdks");
        host.call("getGTCid");
        String cid = PushManager.getInstance().getClientid(host.app);
        assertNotNull(cid);
        assertEquals("javascript:bindUserCid('" + cid + "')", last());
        host.call("notificationSettings");
        Intent it = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.getAction());
        assertEquals(host.app.getPackageName(), it.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void getGTCidBeforePushInitToasts() throws Exception {
        pushNotInitialised();
        host.launch();
        host.call("getGTCid");
        assertEquals("cid获取失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("bindUserCid"));
    }

    @Test
    public void openUrlLoadsTheUrl() throws Exception {
        host.launch();
        host.call("openUrl#http://127.0.0.1/news?id=1#/detail");
        assertEquals("http://127.0.0.1/news?id=1#/detail", host.web().getLastLoadedUrl());
    }

    /**
     * Serves one response on a loopback port chosen by the system (port 0). The download address
     * is URL-encoded so its slashes and colon stay inside the single argument after "updateAPP/".
     * The loop then polls up to 300 × 100 ms of looper time for a started activity, because the
     * download completes asynchronously. It returns null if nothing started, after checking that
     * the server saw the /app.apk request.
     */
    private Intent update(MockWebServer server, MockResponse response) throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        server.enqueue(response);
        host.launch();
        host.call("updateAPP/" + URLEncoder.encode(server.url("/app.apk").toString(), "UTF-8"));
        Intent it = null;
        for (int i = 0; i < 300 && it == null; i++) {
            AppHost.idle(100);
            it = started();
        }
        assertEquals("/app.apk", server.takeRequest().getPath());
        server.shutdown();
        return it;
    }

    @Test
    public void updateAppDownloadsTheApkAndStartsTheInstaller() throws Exception {
        Intent it = update(new MockWebServer(), new MockResponse().setBody("APK"));
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertEquals("content://com.zenlanor.cyoubike.fileprovider/files/update.apk", it.getDataString());
        assertEquals("APK", new String(Files.readAllBytes(new File(host.app.getFilesDir(), "update.apk").toPath())));
    }

    @Test
    public void failedDownloadStartsNoInstaller() throws Exception {
        assertNull(update(new MockWebServer(), new MockResponse().setResponseCode(404)));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locaResultHandsOneFixToThePage() throws Exception {
        gpsOn();
        shadowMainLooper().idleFor(Duration.ofSeconds(60)); // the phone has been up a minute
        host.call("locaResult");
        fixes(39.9042, 2);
        assertTrue(last(), last().matches("javascript:nativeLocationInfoCallJs\\('116\\.4136\\d*','39\\.9055\\d*',''\\)"));
        shadowMainLooper().idleFor(Duration.ofSeconds(60));
        host.call("locaResult");
        fixes(39.9142, 2);
        assertTrue(last(), last().matches("javascript:nativeLocationInfoCallJs\\('116\\.4136\\d*','39\\.9155\\d*',''\\)"));
        assertEquals(2, count("nativeLocationInfoCallJs"));
    }

    @Test
    public void localContinueHandsEachFixUntilStopped() throws Exception {
        ReflectionHelpers.setStaticField(LocationContinueUtils.class, "instance", null);
        gpsOn();
        host.call("localContinueStart");
        fixes(39.9042, 2);
        int n = count("nativeLocationInfoContinueCallJs");
        fixes(39.9142, 1);
        assertEquals(n + 1, count("nativeLocationInfoContinueCallJs"));
        assertTrue(last(), last().matches("javascript:nativeLocationInfoContinueCallJs\\('116\\.4136\\d*','39\\.9155\\d*'\\)"));
        host.call("localContinueStop");
        fixes(39.9242, 2);
        assertEquals(n + 1, count("nativeLocationInfoContinueCallJs"));
    }

    @Test
    public void checkPermissionsAsksForTheMissingOnesThenFinishes() throws Exception {
        shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        host.launch();
        host.call("checkPermissions");
        CheckPermissionsActivity a = Robolectric.buildActivity(CheckPermissionsActivity.class, started()).setup().get();
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(List.of(CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), List.of(r.requestedPermissions));
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[4]);
        assertTrue(a.isFinishing());
    }

    @Test
    public void goToSettingOpensTheVendorScreenOrAppDetails() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        host.launch();
        host.call("goToSetting");
        Intent it = started();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", it.getAction());
        assertEquals(host.app.getPackageName(), it.getStringExtra("extra_pkgname"));
        ShadowBuild.setManufacturer("Google");
        host.call("goToSetting");
        it = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.getAction());
        assertEquals("package:" + host.app.getPackageName(), it.getDataString());
    }

    @Test
    public void initSdksStartsPushAndSipAndAsksForGps() throws Exception {
        pushNotInitialised();
        ReflectionHelpers.setStaticField(GPSUtils.class, "instance", null);
        host.launch();
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        login("7,3,Li Lei");
        List<String> sip = sipRegistrations();
        host.call("initSdks");
        assertNotNull(PushManager.getInstance().getClientid(host.app));
        assertEquals(List.of("Ok sip:7@pbx.voip-host.example"), sip);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
    }
}
