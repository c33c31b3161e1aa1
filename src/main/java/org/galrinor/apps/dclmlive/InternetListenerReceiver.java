/*
 * Reacts to each broadcast it receives by checking whether any network is connected. On the first
 * connected result seen by this receiver object, it calls the database's setAlarm with today's
 * date and tries to start BackGroundService. The isConnected field holds that state between calls
 * on the same object and is reset when no network is found. The private sendNotify and
 * sendNotifyCompleted methods build download notifications that open OpenFileActivity.
 */
package org.galrinor.apps.dclmlive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.ixrofen.apps.db.SwSqliteDb;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InternetListenerReceiver extends BroadcastReceiver {
    /**
     * Replaced on every onReceive call.
     */
    ClassUtils cls;
    Context cont;
    /**
     * Starts false in each new instance, so the guard below only suppresses repeats while the same
     * receiver object keeps receiving broadcasts.
     */
    boolean isConnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        cont = context;
        cls = new ClassUtils(context);
        // All the work, including the alarm and the service start, happens inside this check.
        isNetworkAvailable(context);
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // The loop stops at the first entry in CONNECTED state; entries in any other state are
            // skipped.
            NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        // Only the change from not connected to connected sets the alarm and
                        // starts the service. Later broadcasts while still connected return true
                        // at once.
                        if (!isConnected){
                            isConnected = true;
                            Intent serviceIntent = new Intent(context, BackGroundService.class);
                            SwSqliteDb swSqliteDb = SwSqliteDb.getInstance(context);
                            // Locale.US keeps the yyyy-MM-dd text the same whatever the device
                            // locale.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            Date date = new Date();
                            String today = dateFormat.format(date);
                            swSqliteDb.setAlarm(today);
                            // From Android O a background app may not start a service. That start
                            // throws and is logged, and the next app start with a network starts it.
                            try {
                                context.startService(serviceIntent);
                            } catch (IllegalStateException e) {
                                ClassUtils.showLogger(e);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        // Reached when no network is connected or no ConnectivityManager is available. Clearing
        // the flag lets the next connection run the work again.
        isConnected = false;
        return false;
    }

    private void sendNotify(String title, String message, Context context) {
        long time = System.currentTimeMillis();
        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);    //creating the manager
        // The vibration pattern waits 0 ms, then vibrates for 50 ms.
        long[] vibrate = new long[] { 0, 50 };
        int color = Color.parseColor("#3F51B5");
        Notification noti = new NotificationCompat.Builder(context)

                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setColor(color)
                .setVibrate(vibrate)
                .setTicker("DCLM Live Download")
                .setWhen(time)
                .build();

        // Every notification in this class uses id 0, so each one replaces whichever was shown
        // last.
        notificationmanager.notify(0, noti);
    }

    /**
     * Shows a download in progress. With indeterminate set to true, the bar animates and fProgress
     * does not set how far it fills.
     */
    private void sendNotify(int taskID, String fPath,
                            String title, String message,
                            int fProgress, Context context) {
        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);    //creating the manager
        Intent playIntent = new Intent(context, OpenFileActivity.class);
        playIntent.putExtra("fpath", fPath);
        playIntent.putExtra("ftaskID", taskID);
        playIntent.putExtra("actCancel", true);
        playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both PendingIntents in this class target OpenFileActivity with request code 0, and
        // extras do not tell them apart. FLAG_UPDATE_CURRENT therefore makes the later call's
        // extras replace the earlier ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0,
                playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int color = Color.parseColor("#3F51B5");
        Notification noti = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setColor(color)
                .setProgress(100, fProgress, true)
                .build();

        notificationmanager.notify(0, noti);
    }

    /**
     * Tapping opens OpenFileActivity with fpath, ftype and fOpen set.
     */
    private void sendNotifyCompleted( String fPath, String fType,
                            String fileName, Context context) {
        long time = System.currentTimeMillis();
        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);    //creating the manager
        Intent playIntent = new Intent(context, OpenFileActivity.class);
        playIntent.putExtra("fpath", fPath);
        playIntent.putExtra("ftype", fType);
        playIntent.putExtra("fOpen", true);
        playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0,
                playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int color = Color.parseColor("#3F51B5");
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Adds the default notification sound, a short vibration and a red light blinking 3 s on
        // and 3 s off.
        Notification noti = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Download Completed")
                .setContentText("Click to view /DCLM_Live/")
                .setContentIntent(pendingIntent)
                .setColor(color)
                .setSound(defaultSoundUri)
                .setVibrate(new long[] {0, 50})
                .setLights(Color.RED, 3000, 3000)
                .setTicker("Download Completed")
                .setWhen(time)
                .build();
        notificationmanager.notify(0, noti);
    }

}
