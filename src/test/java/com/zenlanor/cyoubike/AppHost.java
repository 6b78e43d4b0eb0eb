/*
 * Simulates the system around the app for Robolectric tests. launch registers LinphoneService's
 * binder before starting the launcher activity, and idle and idleUntil advance fake time on every
 * looper with short real pauses. call and web reach the JavaScript bridge of the web view that
 * X5WebViewJSInterface holds, and PageShadow logs every script the app evaluates so tests can
 * check what the page was told.
 */
package com.zenlanor.cyoubike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.amap.api.maps2d.MapsInitializer;
import com.zenlanor.cyoubike.customwebview.x5webview.X5WebViewJSInterface;
import com.zenlanor.cyoubike.service.LinphoneService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the Android system around the app under Robolectric: launches it, idles, drives the bridge. */
public class AppHost {
    /** The page's side of the web view: every script the app hands to it, with its callback (robolectric.properties). */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * The lists are static, so the record outlives any one web view, and AppHost's constructor
         * clears them. CopyOnWriteArrayList lets tests iterate while other threads append.
         */
        public static final List<String> scripts = new CopyOnWriteArrayList<>();
        public static final List<ValueCallback<String>> callbacks = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.add(callback);
            super.evaluateJavascript(script, callback);
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();

    public AppHost() {
        PageShadow.scripts.clear();
        PageShadow.callbacks.clear();
    }
    public LinphoneService linphone;
    public MainActivity main;

    /** Starts the app from its launcher intent, with LinphoneService bindable as the system would. */
    public MainActivity launch() throws Exception {
        // Called before any activity is built, so the map SDK's network use is off from the start.
        MapsInitializer.setNetworkEnable(false);
        linphone = Robolectric.buildService(LinphoneService.class).create().get();
        // Registers the binder so that the app's bindService to LinphoneService connects to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LinphoneService.class), linphone.onBind(new Intent()));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Follows whatever activity the manifest marks as launcher; the cast fails if that
        // activity is not a MainActivity.
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        main = (MainActivity) Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
        idle(100);
        return main;
    }

    public ShadowWebView web() {
        // Requires the wrapper's view to be a platform WebView so that Robolectric's shadow
        // applies.
        return shadowOf((android.webkit.WebView) X5WebViewJSInterface.getX5WebView().getView());
    }

    /** Calls the bridge as the page does: window.android.jsCallNative(param). */
    public void call(String param) {
        ((X5WebViewJSInterface) web().getJavascriptInterface("android")).jsCallNative(param);
        // The idle lets work that the bridge posts run before the caller checks its effects.
        idle(100);
    }

    /** Runs fake time on every looper, letting the app's own threads (OkHttp) work in between. */
    public static void idle(long millis) {
        // Fake time advances in 50 ms steps, rounding up: 100 gives 2 steps, 120 gives 3 (150 ms),
        // and 0 or less gives none.
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
            for (Looper l : ShadowLooper.getAllLoopers()) {
                // Other loopers only run tasks that are already due; only the main looper moves
                // the fake clock.
                if (l != Looper.getMainLooper()) {
                    try {
                        shadowOf(l).idle();
                    } catch (IllegalStateException quit) {
                        // the looper of a destroyed location client has quit
                    }
                }
            }
            try {
                // Each 50 ms fake step costs 10 ms of real time, and an interrupt aborts with
                // RuntimeException.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles 50 ms at a time, at most tries times, until done: the app's own threads answer in real time. */
    public static void idleUntil(int tries, BooleanSupplier done) {
        // If done never holds, this returns silently after tries × 50 ms of fake time, so the
        // caller must assert the condition itself.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            idle(50);
        }
    }

    /** Draws an activity's window into a PNG. */
    public static void shot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Lays the tree out at a fixed 720 × 1280 before drawing, independent of the emulated
        // screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument 100 has no effect; an existing file at path
            // is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
