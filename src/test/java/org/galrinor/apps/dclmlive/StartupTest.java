/*
 * Covers process start up to the first screen: the application's setup of Facebook, Firebase
 * Remote Config and night mode, the splash permission flow, the night theme after recreate, and
 * ForceUpdateChecker's handling of remote values. ForceUpdateChecker writes those values to the
 * preferences read through ClassUtils.getSharedPref, taken in setUp after Host.start so each test
 * reads what the app writes. remoteConfig feeds key and value pairs in as Remote Config defaults,
 * so each check sees them without a fetch. The last test drives MyFireBaseService with a data-only
 * message and with a notification message.
 */
package org.galrinor.apps.dclmlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = Host.start();
        prefs = ClassUtils.getSharedPref(app);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void applicationStartsTheLibrariesAndReadsNightMode() {
        // Robolectric creates the application before the test, so the SDKs must already be set up,
        // with remote version 1 and no forced update.
        assertTrue(FacebookSdk.isInitialized());
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        assertEquals("1", config.getString(ForceUpdateChecker.KEY_CURRENT_VERSION));
        assertFalse(config.getBoolean(ForceUpdateChecker.KEY_UPDATE_REQUIRED));
        assertFalse(MainApplication.getInstance().isNightModeEnabled());

        // Setting ngton and calling onCreate again makes the application read the flag afresh;
        // getAppTheme(false) then gives the night style.
        prefs.edit().putBoolean("ngton", true).apply();
        app.onCreate();
        assertTrue(MainApplication.getInstance().isNightModeEnabled());
        assertEquals(R.style.NightTheme, MainApplication.getInstance().getAppTheme(false));
    }

    @Test
    public void splashOpensTheMainScreenOnceThePermissionsAreGranted() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Grant exactly what the splash asked for, then answer with zeros, which equal
        // PERMISSION_GRANTED, before calling back.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Intent next;
        // Skip started intents without a component, such as the permission request, until the
        // explicit start of the main screen appears.
        do {
            next = shadowOf(splash).getNextStartedActivity();
        } while (next.getComponent() == null);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void explanationDialogListsTheDeclinedPermissionsAndAsksAgain() {
        // Every permission but RECORD_AUDIO is granted, so only that one needs explaining.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // PermissionHelper 1.1.0 calls this back only from its one-permission path
        splash.onPermissionNeedExplanation(Manifest.permission.RECORD_AUDIO);

        androidx.appcompat.app.AlertDialog explain = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(explain.isShowing());
        // The message lists each declined permission followed by a newline inside the parentheses.
        assertEquals("Permissions need explanation (" + Manifest.permission.RECORD_AUDIO + "\n)",
                ((TextView) explain.findViewById(android.R.id.message)).getText().toString());
        // The positive button asks again; idling the looper lets the new request be recorded.
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void nightModeToggleRecreatesTheScreenDark() throws Exception {
        shadowOf(app).grantPermissions(StartTest.PERMISSIONS);
        // Built without the splash's intent; the granted permissions let the main screen set up
        // directly.
        ActivityController<StartActivity> main = Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menuNight);
        assertTrue(prefs.getBoolean("ngton", false));
        // The toggle only stores ngton; recreate applies the night theme, whose window background
        // is 0xFF121212.
        main.recreate();
        TypedValue background = new TypedValue();
        main.get().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(0xFF121212, background.data);

        View screen = main.get().getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/night-screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The middle pixel's three channels must sum below 150 of a possible 765, so the drawn
        // screen is dark, not just the theme attribute.
        int middle = png.getPixel(png.getWidth() / 2, png.getHeight() / 2);
        assertTrue(Color.red(middle) + Color.green(middle) + Color.blue(middle) < 150);
    }

    @Test
    public void newerRemoteVersionShowsTheUpdateDialogThatOpensTheStore() {
        // Remote version 2 with update required shows the dialog, whose positive button opens the
        // store URL with ACTION_VIEW.
        remoteConfig(ForceUpdateChecker.KEY_UPDATE_REQUIRED, true, ForceUpdateChecker.KEY_CURRENT_VERSION, 2,
                ForceUpdateChecker.KEY_UPDATE_URL, "https://localhost/store", ForceUpdateChecker.KEY_UPDATE_MSG, "Please update");
        StartActivity main = Host.launchMain();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please update", shadowOf(update).getMessage());
        WebcastTest.click(update, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://localhost/store", store.getDataString());
    }

    @Test
    public void equalOrNonNumericVersionNeedsNoUpdate() {
        // A one-element array lets the anonymous listener record a call, since captured locals
        // must be effectively final.
        final boolean[] asked = {false};
        ForceUpdateChecker.OnUpdateNeededListener listener = new ForceUpdateChecker.OnUpdateNeededListener() {
            @Override
            public void onUpdateNeeded(String updateUrl, String message) {
                asked[0] = true;
            }
        };
        // An equal version of 1 and then the non-numeric 1.1 must both pass without calling the
        // listener.
        remoteConfig(ForceUpdateChecker.KEY_UPDATE_REQUIRED, true, ForceUpdateChecker.KEY_CURRENT_VERSION, 1);
        ForceUpdateChecker.with(app).onUpdateNeeded(listener).check();
        remoteConfig(ForceUpdateChecker.KEY_CURRENT_VERSION, "1.1");
        ForceUpdateChecker.with(app).onUpdateNeeded(listener).check();
        assertFalse(asked[0]);
    }

    @Test
    public void expiredProgrammeStringsFlagsAndScheduleSync() {
        // One check with is_prog_expired true copies the title and the ads flag to preferences,
        // stores _disable_payst_ as false and queues the _app_sync_ work.
        remoteConfig("is_prog_expired", true, ClassUtils._UPC_PROG_TITLE_, "Easter Retreat",
                "dclmlive_update_sched", true, "_disable_ads_", true);
        ForceUpdateChecker.with(app).check();
        assertEquals("Easter Retreat", prefs.getString(ClassUtils._UPC_PROG_TITLE_, null));
        assertTrue(prefs.getBoolean("_disable_ads_", false));
        assertFalse(prefs.getBoolean("_disable_payst_", true));
        assertEquals("_app_sync_", Host.queuedWork.get(0).getAction());

        // With the network off and is_prog_expired false, the second check keeps the stored title
        // and queues nothing.
        Host.connectivityChange(false);
        Host.queuedWork.clear();
        remoteConfig("is_prog_expired", false);
        ForceUpdateChecker.with(app).check();
        assertEquals("Easter Retreat", prefs.getString(ClassUtils._UPC_PROG_TITLE_, null));
        assertTrue(Host.queuedWork.isEmpty());
    }

    @Test
    public void surveyDateAheadPastOrMalformed() {
        // Dates use yyyy-MM-dd in the UK locale; three days ahead gives a countdown starting with
        // 3 days and sets upd_avail and the survey message.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        remoteConfig("dclmlive_upd_survey_date", local.format(new Date(new Date().getTime() + 3 * 86400000L)),
                "dclmghs_upd_survey_msg", "Tell us");
        ForceUpdateChecker.with(app).check();
        assertTrue(prefs.getString("_upd_togo_", "").startsWith("3 days, "));
        assertTrue(prefs.getBoolean("upd_avail", false));
        assertEquals("Tell us", prefs.getString("dclmghs_upd_survey_msg", null));

        // An unparsable date leaves upd_avail as the previous check set it.
        remoteConfig("dclmlive_upd_survey_date", "soon");
        ForceUpdateChecker.with(app).check();
        assertTrue(prefs.getBoolean("upd_avail", false));

        // A date two days past clears upd_avail and empties the countdown.
        remoteConfig("dclmlive_upd_survey_date", local.format(new Date(new Date().getTime() - 2 * 86400000L)));
        ForceUpdateChecker.with(app).check();
        assertFalse(prefs.getBoolean("upd_avail", true));
        assertEquals("", prefs.getString("_upd_togo_", null));
    }

    @Test
    public void pushNotificationIsStoredAndShownDataOnlyIsNot() throws Exception {
        // A data-only message, with no gcm.n keys, neither sets upd_avail nor posts a
        // notification.
        MyFireBaseService service = Robolectric.setupService(MyFireBaseService.class);
        Bundle data = new Bundle();
        data.putString("survey", "1");
        service.onMessageReceived(new RemoteMessage(data));
        assertFalse(prefs.contains("upd_avail"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        Bundle message = new Bundle();
        // gcm.n.e set to 1 with a title and body makes a notification message; the service stores
        // title : body as the survey message and posts a notification whose content intent opens
        // StartActivity.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Survey");
        message.putString("gcm.n.body", "Tell us how we did");
        service.onMessageReceived(new RemoteMessage(message));
        assertTrue(prefs.getBoolean("upd_avail", false));
        assertEquals("Survey : Tell us how we did", prefs.getString("dclmghs_upd_survey_msg", null));
        Notification note = shadowOf(notifications).getNotification(0);
        assertEquals("Survey", note.extras.getString(Notification.EXTRA_TITLE));
        note.contentIntent.send();
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Gives the remote-config stand-in these key, value pairs, as the console would. */
    private static void remoteConfig(Object... pairs) {
        // Pairs are read two at a time, key then value, so keys must be Strings at even positions
        // and the count must be even.
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1]);
        }
        // Defaults are what Remote Config's getters return when no fetched value exists.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }
}
