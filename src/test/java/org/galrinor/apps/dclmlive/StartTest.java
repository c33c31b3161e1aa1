/*
 * Checks the splash screen's two launch paths. With every permission in PERMISSIONS granted, it
 * starts StartActivity exactly once, and that activity's web view loads the webcast site. With
 * none granted, it asks for permissions, including RECORD_AUDIO, and starts nothing after the
 * request.
 */
package org.galrinor.apps.dclmlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The full set granted to skip the permission request; StartApp and StartupTest reuse it.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET};
    private Application app;

    @Before
    public void setUp() {
        app = Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void launcherWithPermissionsOpensTheWebcastView() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Half a second lets the splash's delayed start fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // Two more seconds must not start a second activity, so the splash hands off only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());

        StartActivity main = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        WebView web = main.findViewById(R.id.loadWebView);
        assertEquals("https://webcast.dclm.org", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void launcherWithoutPermissionsAsksForThem() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Robolectric records the permission request as a started activity with this action, and
        // nothing may follow it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
