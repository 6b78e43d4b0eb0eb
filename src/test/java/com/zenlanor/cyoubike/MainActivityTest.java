/*
 * Checks one launch of MainActivity: it loads the bundled index.html, registers the "android"
 * JavaScript interface, and binds AppHost's LinphoneService, whose private mContext field (read by
 * reflection) is the activity itself.
 */
package com.zenlanor.cyoubike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.zenlanor.cyoubike.service.LinphoneService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost host = new AppHost();

    @Test
    public void startShowsThePageWithTheBridgeAndBindsLinphone() throws Exception {
        MainActivity main = host.launch();
        assertEquals("file:///android_asset/index.html", host.web().getLastLoadedUrl());
        assertNotNull(host.web().getJavascriptInterface("android"));
        assertSame(host.linphone, main.linphoneService);
        Field context = LinphoneService.class.getDeclaredField("mContext");
        context.setAccessible(true);
        assertSame(main, context.get(host.linphone));
    }
}
