package org.galrinor.apps.dclmlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebcastTest {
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
    public void pageIsTheArgumentElseTheLastFinishedPage() {
        StartActivity main = Host.launchMain();
        LoadViewFragment page = LoadViewFragment.newInstance("https://localhost/live");
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, page).commitNow();
        WebView web = page.getView().findViewById(R.id.loadWebView);
        assertEquals("https://localhost/live", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        View progress = page.getView().findViewById(R.id.prDial);
        client.onPageStarted(web, "https://localhost/live", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, "https://localhost/live");
        assertEquals(View.GONE, progress.getVisibility());
        client.onPageFinished(web, "file:///android_asset/");

        web = Host.launchMain().findViewById(R.id.loadWebView);
        assertEquals("https://localhost/live", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksInThePage() {
        StartActivity main = Host.launchMain();
        WebView web = main.findViewById(R.id.loadWebView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "https://localhost/watch?player=video"));
        assertEquals("https://localhost/watch?player=video", shadowOf(web).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(web, "rtsp://wowza.localhost/live"));
        assertEquals("https://localhost/watch?player=video", shadowOf(web).getLastLoadedUrl());

        new ClassUtils(main).saveBoolSharedPref("_DCLM_REC_", true);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://localhost/other"));
        assertEquals("https://localhost/watch?player=video", shadowOf(web).getLastLoadedUrl());
        assertEquals("Message Recording Is Active. Stop Recording To Visit Other Pages",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void offlinePageUntilTheNetworkReturns() throws Exception {
        Host.connectivityChange(false);
        ActivityController<StartActivity> main = Robolectric.buildActivity(StartActivity.class).setup();
        WebView web = main.get().findViewById(R.id.loadWebView);
        ShadowWebView.LoadDataWithBaseURL offline = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", offline.baseUrl);
        assertTrue(offline.data.contains("href='css/style.css'") && offline.data.contains("src='dlbc.png'"));
        app.getAssets().open("css/style.css").close();
        app.getAssets().open("dlbc.png").close();
        assertNull(shadowOf(web).getLastLoadedUrl());

        Host.connectivityChange(true);
        assertEquals("https://webcast.dclm.org", shadowOf(web).getLastLoadedUrl());
        assertTrue(pageReceiverRegistered());
        web.loadUrl("https://localhost/next");
        main.pause();
        assertFalse(pageReceiverRegistered());
        // Registering again hands over the last connectivity broadcast, which is sticky
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost/next", shadowOf(web).getLastLoadedUrl());
    }

    private boolean pageReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver.getClass().getName().endsWith("InternetConnectionReceiver")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backAndForwardButtonsShowOnTouchAndFadeAfterSevenSeconds() {
        StartActivity main = Host.launchMain();
        WebView web = main.findViewById(R.id.loadWebView);
        View back = main.findViewById(R.id.lbut);
        View forward = main.findViewById(R.id.rbut);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        shadowOf(web).pushEntryToHistory("https://webcast.dclm.org");
        shadowOf(web).pushEntryToHistory("https://localhost/next");
        touch(web);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, forward.getVisibility());

        back.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
        touch(web);
        forward.performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        shadowOf(web).pushEntryToHistory("https://localhost/next");
        pressBack(web);
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, back.getVisibility());

        web.goBack();
        back.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void downloadAsksThenQueuesIntoTheFolderAndAsksAgainForAnExistingFile() throws Exception {
        // The app targets 28, where external storage is legacy and any public folder takes
        // downloads; Robolectric's request takes only the standard folders, so this one is let in.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        String[] standard = Environment.STANDARD_DIRECTORIES;
        String kept = standard[0];
        standard[0] = "/DCLM_Live";
        try {
            StartActivity main = Host.launchMain();
            WebView web = main.findViewById(R.id.loadWebView);
            shadowOf(web).getDownloadListener().onDownloadStart("https://localhost/files/sermon.mp3", "agent",
                    "", "audio/mpeg", 2048);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Download File", shadowOf(ask).getTitle());
            assertEquals("sermon.mp3    (Size: 2.000000 KB)", shadowOf(ask).getMessage());
            click(ask, DialogInterface.BUTTON_POSITIVE);
            DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(downloads).getRequestCount());
            assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/DCLM_Live/sermon.mp3"));
            assertEquals("Downloading file...sermon.mp3", ShadowToast.getTextOfLatestToast());

            new File(new ClassUtils(app).getRootDir(), "sermon.mp3").createNewFile();
            shadowOf(web).getDownloadListener().onDownloadStart("https://localhost/files/sermon.mp3", "agent",
                    "", "audio/mpeg", 2048);
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("File Already Exist", shadowOf(again).getTitle());
            assertEquals(1, shadowOf(downloads).getRequestCount());
            click(again, DialogInterface.BUTTON_POSITIVE);
            assertEquals(2, shadowOf(downloads).getRequestCount());
        } finally {
            standard[0] = kept;
        }
    }

    @Test
    public void fullScreenVideoAndTheBackButtonLeavingIt() {
        StartActivity main = Host.launchMain();
        WebView web = main.findViewById(R.id.loadWebView);
        View video = new FrameLayout(main);
        final boolean[] hidden = {false};
        shadowOf(web).getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.videoLayout).getVisibility());
        assertEquals(video.getParent(), main.findViewById(R.id.videoLayout));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.nonVideoLayout).getVisibility());
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(fullScreen, main.getWindow().getAttributes().flags & fullScreen);

        main.findViewById(R.id.lbut).performClick();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, main.findViewById(R.id.videoLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(0, main.getWindow().getAttributes().flags & fullScreen);
        assertFalse(main.isFinishing());
    }

    @Test
    public void openFileShowsTheFolderElseTheFileWithItsType() {
        Intent open = new Intent(app, OpenFileActivity.class).putExtra("fOpen", true)
                .putExtra("fpath", "/sdcard/DCLM_Live/sermon.mp3").putExtra("ftype", "mp3");
        OpenFileActivity activity = Robolectric.buildActivity(OpenFileActivity.class, open).create().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("View File", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", view.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/DCLM_Live/sermon.mp3")), view.getData());

        Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("/sdcard/DCLM_Live"), "resource/folder");
        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new android.content.pm.ActivityInfo();
        files.activityInfo.packageName = "files.app";
        files.activityInfo.name = "Files";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(folder, files);
        activity = Robolectric.buildActivity(OpenFileActivity.class, open).create().get();
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("View File Location", chooser.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void cancelDownloadAsksOnlyWithATaskId() {
        Intent cancel = new Intent(app, OpenFileActivity.class).putExtra("actCancel", true)
                .putExtra("fpath", "/sdcard/DCLM_Live/sermon.mp3");
        Robolectric.buildActivity(OpenFileActivity.class, cancel).create();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        OpenFileActivity activity = Robolectric.buildActivity(OpenFileActivity.class,
                cancel.putExtra("ftaskID", 7)).create().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel Download?", shadowOf(ask).getTitle());
        assertEquals("sermon.mp3", shadowOf(ask).getMessage());
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A WebView in Robolectric hands no key to its listener, so both halves of a press go to it as the view would. */
    private static void pressBack(View view) {
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
