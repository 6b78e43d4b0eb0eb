/*
 * Runs the app under Robolectric as a script. It launches the app through AppHost, then passes
 * each comma-separated command from the app.commands property to the page's "android" bridge
 * object. After each command it polls 40 times with AppHost.idle(50), printing what the app
 * produced and following screens it opened inside its own package, then saves a picture of the
 * screen in front. The toasts and scripts counters persist between polls so each toast count and
 * page script is reported once. Started services and screens are drained from the application
 * shadow, so each of those is also printed once.
 */
package com.zenlanor.cyoubike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenlanor.cyoubike.utils.OkHttpUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric and runs the bridge commands given in -Dapp.commands (separated by
 * commas) as the page would, printing what the app hands back to the page, the screens and services
 * it starts and its toasts, and drawing the screen in front into target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * toasts holds the toast count already reported. scripts holds how many entries of
     * AppHost.PageShadow.scripts have been printed.
     */
    private final AppHost host = new AppHost();
    private int toasts;
    private int scripts;

    @Test
    public void run() throws Exception {
        if (System.getProperty(OkHttpUtils.BASE_URL_PROPERTY) == null) {
            // the servers the code names are reached on this machine only
            System.setProperty(OkHttpUtils.BASE_URL_PROPERTY, "http://127.0.0.1:8080");
        }
        Activity front = host.launch();
        System.out.println("started " + front.getClass().getName() + ", page " + host.web().getLastLoadedUrl());
        int n = 0;
        // An unset property splits into one empty string, which the isEmpty check skips, so
        // nothing runs and no pictures are saved. "a,,b" likewise runs only a and b.
        for (String command : System.getProperty("app.commands", "").split(",")) {
            if (command.isEmpty()) {
                continue;
            }
            System.out.println("> jsCallNative('" + command + "')");
            ((com.zenlanor.cyoubike.customwebview.x5webview.X5WebViewJSInterface) host.web()
                    .getJavascriptInterface("android")).jsCallNative(command);
            for (int i = 0; i < 40; i++) {
                AppHost.idle(50);
                front = report(front);
            }
            // n is incremented before use, so the first command yields target/screen-1.png.
            AppHost.shot(front, "target/screen-" + (++n) + ".png");
            System.out.println("  screen in front: " + front.getClass().getSimpleName() + " -> target/screen-" + n + ".png");
        }
    }

    private Activity report(Activity front) {
        // Prints only entries added since the last poll, advancing the index as it goes.
        while (scripts < AppHost.PageShadow.scripts.size()) {
            System.out.println("  to the page: " + AppHost.PageShadow.scripts.get(scripts++));
        }
        // If several toasts appear between two polls, only the newest text is printed, and the
        // count jumps to the new total.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent service;
        while ((service = shadowOf(host.app).getNextStartedService()) != null) {
            System.out.println("  service started: " + service.getComponent().getClassName() + " " + service.getExtras());
        }
        Intent started;
        while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
            System.out.println("  screen started: " + started);
            // Only intents naming a component in the app's own package become a live activity.
            // Implicit intents and other packages are printed only, and front stays unchanged.
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(host.app.getPackageName())) {
                try {
                    Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    // setup() takes the new activity through create, start and resume, and it
                    // becomes the screen in front for later polls and the screenshot.
                    front = Robolectric.buildActivity(cls, started).setup().get();
                } catch (ClassNotFoundException e) {
                    System.out.println("  (not in the app: " + e.getMessage() + ")");
                }
            }
        }
        return front;
    }
}
