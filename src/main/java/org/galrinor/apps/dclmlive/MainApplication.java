/*
 * Sets up process-wide services when the app starts: crash reporting, the Facebook SDK and app
 * events, Firebase Remote Config defaults and fetch, and a connectivity receiver. It also reads
 * the saved night-mode flag into a static field that the theme getters consult. The class
 * registers itself for activity lifecycle callbacks and counts started activities. When the last
 * one stops without a configuration change, it enqueues a background job.
 */
package org.galrinor.apps.dclmlive;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class MainApplication extends Application
		implements Application.ActivityLifecycleCallbacks {

	/**
	 * Number of activities currently started; it rises in onActivityStarted and falls in
	 * onActivityStopped, so it is 0 only when no activity is visible.
	 */
	private int activityReferences = 0;
	/**
	 * Set from the activity being stopped, so that a rotation, which stops and restarts the
	 * activity, does not count as the app going to background.
	 */
	private boolean isActivityChangingConfigurations = false;
	/**
	 * Static, so both theme getters see the value set by setNightModeEnabled or loaded in
	 * onCreate.
	 */
	private static boolean isNightModeEnabled = false;
	private static MainApplication appInstance;

	public void setNightModeEnabled(boolean enabled) {
		isNightModeEnabled = enabled;
	}

	public static synchronized MainApplication getInstance() {
		if (appInstance == null)
			appInstance = new MainApplication();
		return appInstance;
	}

	public boolean isNightModeEnabled() {
		return isNightModeEnabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that getInstance returns the framework-created instance from here on.
		appInstance = this;
		FirebaseRemoteConfig firebaseRemoteConfig;
		try {
			Fabric.with(this, new Crashlytics());
		} catch (Exception ce) {
			ClassUtils.showLogger(ce);
		}

		try {
			FacebookSdk.sdkInitialize(getApplicationContext());
		} catch (Exception fe) {
			fe.printStackTrace();
		}
		try {
			AppEventsLogger.activateApp(this);
		} catch (Exception ae) {
			ae.printStackTrace();
		}
		try {
			// Any failure while reading the preference is swallowed and leaves night mode off.
			isNightModeEnabled = ClassUtils.getSharedPref(
					getApplicationContext()).getBoolean("ngton", false);
		} catch (Exception ex) {
		}
		firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

		ClassUtils cls = ClassUtils.getInstance(getApplicationContext());
		HashMap<String, Object> firebaseDefaultMap = new HashMap<>();
		// Defaults apply until fetched values are activated: no forced update, and the current
		// version is this build's version code, so before any fetch the stored version matches the
		// installed one.
		firebaseDefaultMap.put(ForceUpdateChecker.KEY_UPDATE_REQUIRED, false);
		firebaseDefaultMap.put(ForceUpdateChecker.KEY_CURRENT_VERSION,
				cls.getAppVersionCode());
		firebaseDefaultMap.put(ForceUpdateChecker.KEY_UPDATE_URL,
				"https://play.google.com/store/apps/details?id=e.churchapps.dclmlive");
		firebaseRemoteConfig.setDefaultsAsync(firebaseDefaultMap);

		// Fetch with a 60-second cache expiry; on success fetchAndActivate fetches again and makes
		// the values visible to readers of the config.
		firebaseRemoteConfig.fetch(60).addOnCompleteListener(
				new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							ClassUtils.showLogger("remote config is fetched.");
							firebaseRemoteConfig.fetchAndActivate();
						}
					}
				});
		try {
			// A failure to register is ignored, and then the foreground and background counting
			// never runs.
			registerActivityLifecycleCallbacks(this);
		} catch (Exception ex) {
		}
		// From Android 7 a receiver declared in the manifest gets no connectivity change, so the
		// app registers it for as long as it runs.
		registerReceiver(new InternetListenerReceiver(),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Picks a theme with an action bar, chosen from the static night-mode flag alone.
	 */
	public int getAppTheme(boolean nightModeOff) {
		if (isNightModeEnabled) {
			return R.style.NightTheme;
		}
		return R.style.AppTheme;
	}

	/**
	 * The night-mode flag wins; otherwise the "thm" preference decides: "night" gives the night
	 * theme, while "def" or any other value gives the default theme, both without an action bar.
	 */
	public int getAppTheme() {
		if (isNightModeEnabled) {
			return R.style.NightTheme_NoActionBar;
		}
		switch (ClassUtils.getSharedPref(MainApplication.this).getString(
				"thm", "def")) {
		case "night":
			return R.style.NightTheme_NoActionBar;
		case "def":
			return R.style.AppTheme_NoActionBar;
		default:
			return R.style.AppTheme_NoActionBar;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		ClassUtils.showLogger("App Enters Foreground 1");
		// Pre-increment makes this true only for the first started activity (count 0 to 1), and
		// the flag skips restarts that follow a configuration change.
		if (++activityReferences == 1 && !isActivityChangingConfigurations) {
			// App enters foreground
			ClassUtils.showLogger("App Enters Foreground 2");

		}
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		ClassUtils.showLogger("App Enters Background 1");
		// Read before the decrement so that a stop caused by rotation does not trigger the job
		// below.
		isActivityChangingConfigurations = activity.isChangingConfigurations();
		// Example: the only activity stops normally, the count goes from 1 to 0 with the flag
		// false, and the DAILYB alarm action is handed to BackGroundJobIntentService.
		if (--activityReferences == 0 && !isActivityChangingConfigurations) {
			ClassUtils.showLogger("App Enters Background 1");
			Intent intent = new Intent(getApplicationContext(),
					BackGroundJobIntentService.class);
			intent.setAction("org.galrinor.apps.dclmlive.action.DAILYB.ALARM");
			BackGroundJobIntentService.enqueueWork(getApplicationContext(),
					intent);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}
}
