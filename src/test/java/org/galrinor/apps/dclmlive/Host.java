package org.galrinor.apps.dclmlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.FacebookSdk;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixrofen.apps.db.SwSqliteDb;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpsServer;

import stubserver.ScheduleServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What Android does around the app and Robolectric leaves to the caller: a wall clock, jobs and
 * services that the app queues or starts are run, and the libraries' singletons start afresh for
 * each test's application.
 */
public final class Host {
    static final List<Intent> queuedWork = new ArrayList<>();
    static final List<String> ranWork = new ArrayList<>();
    static final String TODAY = gmt("yyyy-MM-dd");
    /** Today in this machine's time zone, the date the receivers arm alarms for. */
    static final String LOCAL_TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    /** The app's server as its setting gives it, before start() closes it off for a test. */
    static final String APP_SERVER = ClassUtils.WEB_URL;
    private static HttpsServer server;

    /** Keeps the work that JobIntentService.enqueueWork hands to the JobScheduler, to run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueueingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            queuedWork.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    private Host() {
    }

    /** Call first in each test: the app sees the real time, and AsyncTasks run when posted. */
    public static Application start() {
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        queuedWork.clear();
        ranWork.clear();
        Application app = RuntimeEnvironment.getApplication();
        setStatic(FacebookSdk.class, "applicationContext", app);
        // a closed port: a test that starts no server stand-in syncs nothing
        ClassUtils.WEB_URL = "https://localhost:1/";
        return app;
    }

    /** Call last in each test, so that the next test's application starts the singletons anew. */
    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        SwSqliteDb.getInstance(RuntimeEnvironment.getApplication()).close();
        setStatic(SwSqliteDb.class, "sInstance", null);
        setStatic(FirebaseRemoteConfig.class, "instance", null);
        setStatic(FacebookSdk.class, "sdkInitialized", false);
    }

    /** Runs the queued jobs and the started services, as Android would, until none is left. */
    public static void runQueuedWork() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            if (!queuedWork.isEmpty()) {
                Intent work = queuedWork.remove(0);
                ranWork.add(work.getAction());
                Robolectric.buildService(BackGroundJobIntentService.class, work).create().get().onHandleWork(work);
            } else if ((service = nextStartedService()) != null) {
                Robolectric.buildService(BackGroundService.class, service).create().get().onHandleIntent(service);
            } else {
                return;
            }
        }
    }

    /** Starts the server stand-in on a free port with these schedule lines, and points the app at it. */
    static void serve(String... lines) throws Exception {
        if (server != null) {
            server.stop(0);
        }
        File file = File.createTempFile("schedule", ".tsv");
        Files.write(file.toPath(), Arrays.asList(lines));
        server = ScheduleServer.start(file, 0, new File("target/stub-server.p12"));
        ClassUtils.WEB_URL = "https://localhost:" + server.getAddress().getPort() + "/";
    }

    /** A schedule line: did, date, GMT time, programme, then a repeat flag, a tag and an image. */
    static String programme(String did, String date, String time, String name) {
        return String.join("\t", did, date, time, name, "0", name + " tag", "file:///android_asset/dlbc.png");
    }

    /** Now in GMT, formatted, plus the given minutes. */
    static String gmt(String pattern, int... plusMinutes) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(new Date().getTime() + (plusMinutes.length > 0 ? plusMinutes[0] : 0) * 60000L));
    }

    /** Opens the main screen as the splash does, with the permissions granted, and runs its work. */
    static StartActivity launchMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        StartActivity main = Robolectric.buildActivity(StartActivity.class).setup().get();
        runQueuedWork();
        return main;
    }

    /** Sets every network connected or not, and sends the connectivity change Android would send. */
    static void connectivityChange(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next start of BackGroundService, passing over the libraries' own services. */
    static Intent nextStartedService() {
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && (service.getComponent() == null
                || !BackGroundService.class.getName().equals(service.getComponent().getClassName())));
        return service;
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
