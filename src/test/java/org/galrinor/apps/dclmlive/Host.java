package org.galrinor.apps.dclmlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What Android does around the app and Robolectric leaves to the caller: a wall clock, jobs and
 * services that the app queues or starts are run, and the libraries' singletons start afresh for
 * each test's application.
 */
public final class Host {
    static final List<Intent> queuedWork = new ArrayList<>();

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
        Application app = RuntimeEnvironment.getApplication();
        setStatic(FacebookSdk.class, "applicationContext", app);
        return app;
    }

    /** Call last in each test, so that the next test's application starts the singletons anew. */
    public static void stop() {
        SwSqliteDb.getInstance(RuntimeEnvironment.getApplication()).close();
        setStatic(SwSqliteDb.class, "sInstance", null);
        setStatic(FirebaseRemoteConfig.class, "instance", null);
        setStatic(FacebookSdk.class, "sdkInitialized", false);
    }

    /** Runs the queued jobs and the started services, as Android would, until none is left. */
    public static void runQueuedWork() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            if (!queuedWork.isEmpty()) {
                Intent work = queuedWork.remove(0);
                Robolectric.buildService(BackGroundJobIntentService.class, work).create().get().onHandleWork(work);
            } else if ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(BackGroundService.class, service).create().get().onHandleIntent(service);
            } else {
                return;
            }
        }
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
