/*
 * Launches the app twice through the splash screen. The first run is closed through pause, stop
 * and destroy, and its queued work such as the sync is run. The second run shows the screen that
 * is dumped as text and as a PNG at the 360 by 640 dp, xhdpi size set in Config. WEB_URL is
 * pointed at Host.APP_SERVER before the first launch so both runs fetch from the host server, and
 * NATIVE graphics mode lets draw put real pixels into the bitmap.
 */
package org.galrinor.apps.dclmlive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command's host driver (see README), not a test: it starts the app in Robolectric from
 * its launcher activity with the permissions granted, runs the work the app queues, starts it a
 * second time, prints the main screen's texts and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        shadowOf(Host.start()).grantPermissions(StartTest.PERMISSIONS);
        ClassUtils.WEB_URL = Host.APP_SERVER;
        // The first launch is closed fully so the second starts as a fresh activity, as a second
        // app start would.
        launch().pause().stop().destroy();
        // Runs the work the first launch queued before the second launch reads its results.
        Host.runQueuedWork();
        View screen = launch().get().getWindow().getDecorView();
        print(screen);
        // The bitmap matches the decor view's laid-out size; PNG is lossless, so the quality of
        // 100 has no effect.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/main-screen.png");
        Host.stop();
    }

    private static ActivityController<StartActivity> launch() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Half a second lets the splash's delayed start of the next activity fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The main activity is built from the intent the splash sent, so it gets the same extras.
        ActivityController<StartActivity> main = Robolectric.buildActivity(StartActivity.class, next).setup();
        Host.runQueuedWork();
        return main;
    }

    /**
     * Walks the view tree depth first, printing visible non-empty texts and web view URLs; a
     * hidden view and all its children are skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("[web view] " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
