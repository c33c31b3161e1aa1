/*
 * Applies the app's remote settings from Firebase Remote Config, reading only the values the
 * instance currently holds; nothing here fetches or activates them. check() asks the listener to
 * prompt for an update when the remote version code is higher than the installed one. It also
 * copies upcoming-programme text and ad and payment flags into shared preferences through
 * ClassUtils, may queue a background sync, and stores whether a survey date lies ahead along with
 * a countdown text. The Builder gathers a context and an optional listener, and its check() builds
 * and runs one checker in a single call.
 */
package org.galrinor.apps.dclmlive;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A Class which checks for applications updates via {@link FirebaseRemoteConfig}
 *
 */
public class ForceUpdateChecker {

    private static final String TAG = ForceUpdateChecker.class.getSimpleName();
    /**
     * These are the Remote Config keys read by check(); the scheduled-sync key gates the
     * background sync.
     */
    public static final String KEY_UPDATE_REQUIRED = "dclmlive_force_update_required";
    public static final String KEY_CURRENT_VERSION = "dclmlive_update_version_code";
    public static final String KEY_UPDATE_URL = "dclmlive_update_store_url";
    public static final String KEY_UPDATE_MSG = "dclmlive_update_msg";
    public static final String KEY_UPDATE_SCHED = "dclmlive_update_sched";

    private Context context;

    private OnUpdateNeededListener onUpdateNeededListener;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public ForceUpdateChecker(Context context, OnUpdateNeededListener onUpdateNeededListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The version comparison runs only while the remote flag is true.
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            String currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
            String appVersion = getAppVersion(context);
            String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);
            String updateMsg = remoteConfig.getString(KEY_UPDATE_MSG);

            try {
                // Both codes are compared as ints. Remote 42 against installed 41 calls the
                // listener, while remote 41 or less does nothing. An empty or non-numeric value,
                // including the empty string getAppVersion returns on failure, is logged and skips
                // the call.
                int appVersion_int = Integer.parseInt(appVersion);
                int currentVersion_int = Integer.parseInt(currentVersion);
                // The listener is optional, since Builder.onUpdateNeeded may never be called.
                if (currentVersion_int > appVersion_int && onUpdateNeededListener != null) {
                    onUpdateNeededListener.onUpdateNeeded(updateUrl, updateMsg);
                }
            }catch (NumberFormatException ne){ ClassUtils.showLogger(ne); }
        }

        ClassUtils cls = ClassUtils.getInstance(this.context);
        // While the remote flag is set, the three upcoming-programme strings are copied into
        // preferences on every check. Otherwise only the flag is stored, as false.
        if (remoteConfig.getBoolean("is_prog_expired")) {
            cls.saveStrSharedPref(ClassUtils._UPC_PROG_IMG_URL_, remoteConfig.getString(ClassUtils._UPC_PROG_IMG_URL_));
            cls.saveStrSharedPref(ClassUtils._UPC_PROG_TITLE_, remoteConfig.getString(ClassUtils._UPC_PROG_TITLE_));
            cls.saveStrSharedPref(ClassUtils._UPC_PROG_DESC_, remoteConfig.getString(ClassUtils._UPC_PROG_DESC_));
        }else{
            cls.saveBoolSharedPref("is_prog_expired", false);
        }

        // Sync needs both the remote flag and a network. From Android O the work is enqueued
        // through BackGroundJobIntentService, because background service starts are restricted
        // there. Older versions start BackGroundService directly with isSched set.
        if (remoteConfig.getBoolean(KEY_UPDATE_SCHED) && cls.isNetworkAvailable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(context, BackGroundJobIntentService.class);
                serviceIntent.setAction("_app_sync_");
                BackGroundJobIntentService.enqueueWork(context, serviceIntent);
            }else{
                Intent serviceIntent = new Intent(context, BackGroundService.class);
                serviceIntent.putExtra("isSched", true);
                context.startService(serviceIntent);
            }
        }

        // These are written on every check, so the preferences follow the remote values each time.
        cls.saveBoolSharedPref("_disable_payst_", remoteConfig.getBoolean("_disable_payst_"));
        cls.saveBoolSharedPref("_disable_ads_", remoteConfig.getBoolean("_disable_ads_"));
        cls.saveBoolSharedPref("_disable_ads_dclmghs_andr_", remoteConfig.getBoolean("_disable_ads_dclmghs_andr_"));

        try {
            Calendar targetCal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
            // A missing or malformed date makes parse throw. The catch below logs it and leaves
            // the stored upd_avail and countdown as they were.
            Date surveyDate = dateFormat.parse(remoteConfig.getString("dclmlive_upd_survey_date"));
            targetCal.setTime(surveyDate);
            // HOUR is the 12-hour field. With the parsed date in its AM half, 12 lands on noon of
            // the survey date.
            targetCal.set(Calendar.HOUR, 12);
            targetCal.set(Calendar.MINUTE, 0);
            targetCal.set(Calendar.SECOND, 0);

            Calendar mCal = Calendar.getInstance();

            mCal.setTime(new Date());
            // HOUR is the 12-hour field, so this gives midnight in the morning and noon in the
            // afternoon; milliseconds are left as they are.
            mCal.set(Calendar.HOUR, 0);
            mCal.set(Calendar.MINUTE, 0);
            mCal.set(Calendar.SECOND, 0);
            // A survey date three days ahead stores the difference text and the survey message and
            // title, with upd_avail true. A date already past stores upd_avail false and an empty
            // countdown.
            if (targetCal.after(mCal)){
                String diff = ClassUtils.printDifference(mCal.getTime(), targetCal.getTime());
                cls.saveStrSharedPref("_upd_togo_", diff);
                cls.saveBoolSharedPref("upd_avail", true);
                cls.saveStrSharedPref("dclmlive_upd_survey_date", remoteConfig.getString("dclmlive_upd_survey_date"));
                cls.saveStrSharedPref("dclmghs_upd_survey_msg", remoteConfig.getString("dclmghs_upd_survey_msg"));
                cls.saveStrSharedPref("dclmghs_upd_survey_title", remoteConfig.getString("dclmghs_upd_survey_title"));
            }else{
                cls.saveBoolSharedPref("upd_avail", false);
                cls.saveStrSharedPref("_upd_togo_", "");
            }
        }catch (Exception e){
            ClassUtils.showLogger(e);
        }

    }

    /**
     * Returns the installed versionCode as text, or an empty string when the package lookup fails.
     * The replaceAll drops letters and hyphens and leaves the digits of the versionCode as they
     * are.
     */
    private String getAppVersion(Context context) {
        String result = "";
        try {
            result = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            result = result.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) { ClassUtils.showLogger(e); }
        return result;
    }


    /**
     * Typical use is with(context).onUpdateNeeded(listener).check(); build() alone returns a
     * checker that has not run.
     */
    public static class Builder {

        private Context context;

        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener);
        }

        public ForceUpdateChecker check() {
            ForceUpdateChecker forceUpdateChecker = build();
            forceUpdateChecker.check();

            return forceUpdateChecker;
        }
    }

    public interface OnUpdateNeededListener {
        /**
         * Called synchronously from check() on the caller's thread, with the store URL and message
         * read from Remote Config.
         */
        void onUpdateNeeded(String updateUrl, String message);
    }
}
