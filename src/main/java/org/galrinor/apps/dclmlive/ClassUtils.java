package org.galrinor.apps.dclmlive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's shared helpers: logging, preferences, schedule dates, the download folder, dialogs and
 * the keys and addresses the other classes share.
 */
public class ClassUtils {

    /**
     * The app's server. The system property dclm.web.url sets it; without one it is the server
     * stand-in on this machine (stubs/server).
     */
    public static String WEB_URL = System.getProperty("dclm.web.url", "https://localhost:8443/");
    public static final String KJV_URL = WEB_URL + "kjv";
    public static final String _KJV_DWN_ = "_kjv_dwn_";
    public static final String _UPC_PROG_IMG_URL_ = "upc_prog_img_url";
    public static final String _UPC_PROG_TITLE_ = "upc_prog_title";
    public static final String _UPC_PROG_DESC_ = "upc_prog_desc";

    private static final String TAG = "DCLM_LIVE";
    private static ClassUtils instance;
    private final Context context;

    public ClassUtils(Context context) {
        this.context = context;
    }

    public static synchronized ClassUtils getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ClassUtils(context.getApplicationContext());
        }
        return instance;
    }

    public void showLog(Object msg) {
        showLogger(msg);
    }

    public static void showLogger(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public SharedPreferences getSharedPref() {
        return getSharedPref(context);
    }

    public static SharedPreferences getSharedPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void saveStrSharedPref(String key, String value) {
        getSharedPref().edit().putString(key, value).apply();
    }

    public void saveBoolSharedPref(String key, boolean value) {
        getSharedPref().edit().putBoolean(key, value).apply();
    }

    public int getAppVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            showLogger(e);
            return 0;
        }
    }

    public String getAppPackageName() {
        return context.getPackageName();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Takes a schedule "yyyy-MM-dd HH:mm" in GMT and gives it in local time: as "yyyy-MM-dd hh:mm
     * a" in Locale.UK (the form the schedule and alarm code parse) when forParsing is true, else as
     * a readable date and time. A malformed value gives "".
     */
    public String getDate(String dateTime, boolean forParsing) {
        try {
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = gmt.parse(dateTime);
            return new SimpleDateFormat(forParsing ? "yyyy-MM-dd hh:mm a" : "d MMM yyyy, hh:mm a",
                    Locale.UK).format(date);
        } catch (ParseException e) {
            showLogger(e);
            return "";
        }
    }

    /** The weekday's name for a Calendar.DAY_OF_WEEK value, 1 (Sunday) to 7. */
    public String getDays(int dayOfWeek) {
        return new DateFormatSymbols(Locale.UK).getWeekdays()[dayOfWeek];
    }

    /** The days, hours and minutes from start to end, to the nearest minute. */
    public static String printDifference(Date start, Date end) {
        long minutes = Math.round((end.getTime() - start.getTime()) / 60000.0);
        return String.format(Locale.UK, "%d days, %d hours, %d minutes",
                minutes / 1440, minutes % 1440 / 60, minutes % 60);
    }

    /** The DCLM_Live folder in external storage, where downloads and recordings go. */
    public File getRootDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCLM_Live");
        dir.mkdirs();
        return dir;
    }

    /** The file name at the end of a URL, without its query and decoded. */
    public String cleanUpUrl(String url) {
        int query = url.indexOf('?');
        String name = (query < 0 ? url : url.substring(0, query));
        name = name.substring(name.lastIndexOf('/') + 1);
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            return name;
        }
    }

    public void screenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void screenOff(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void showSnack(String msg, View view) {
        Toast.makeText(view.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    public void alertMsg(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    public void shareDialog(Activity activity, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, "Share via"));
    }

    public int getNoteSmalIcon() {
        return R.drawable.ic_launcher;
    }

    public Bitmap getNoteLargIcon() {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
    }
}
