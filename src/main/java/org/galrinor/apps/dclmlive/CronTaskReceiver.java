/*
 * Receives system and app-defined broadcasts and schedules this app's own alarms. onReceive
 * dispatches on the intent action. Boot and the daily alarm call the database's setAlarm with
 * today's date, a replacement of this app's package starts BackGroundService, and the launch
 * action posts a reminder notification. The static setAlarm, cancelAlarm and getPendingIntent
 * build broadcasts aimed back at this receiver through AlarmManager, so a fired daily alarm
 * re-enters onReceive. The static methods get their context from
 * FacebookSdk.getApplicationContext(), so that SDK must be initialised before they run.
 */
package org.galrinor.apps.dclmlive;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.facebook.FacebookSdk;
import com.ixrofen.apps.db.SwSqliteDb;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CronTaskReceiver extends BroadcastReceiver {
    /**
     * Both fields are set afresh at the start of each onReceive call from the context it receives.
     */
    ClassUtils cls;
    Context cont;

    public CronTaskReceiver(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        cls = new ClassUtils(context);
        cont = context;
        // A broadcast with no action does nothing at all, not even the setAlarm call at the end of
        // this block.
        if (intent.getAction() != null) {
            SwSqliteDb swSqliteDb = SwSqliteDb.getInstance(context);
            // Locale.US keeps the yyyy-MM-dd text passed to setAlarm the same whatever the device
            // locale.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = new Date();
            String today = dateFormat.format(date);
            // Each action test sits in its own try block, so an exception in one branch is logged
            // and the later tests and the final setAlarm call still run.
            try {
                if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                    swSqliteDb.setAlarm(today);
                }
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }

            try {
                if (intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
                    Uri packageName = intent.getData();
                    if (packageName != null) {
                        // The data of a package-replaced broadcast is a package: URI, so prefixing
                        // the app's own package name limits the service start to updates of this
                        // app.
                        if (packageName.toString().equals("package:" + cls.getAppPackageName())) {
                            Intent mIntent = new Intent(context, BackGroundService.class);
                            mIntent.setAction("procghs");
                            context.startService(mIntent);
                        }
                    }
                }
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }

            try {
                if (intent.getAction().equals("org.galrinor.apps.dclmlive.action.LAUNCH_INTENT")) {
                    long time = System.currentTimeMillis();
                    NotificationManager notificationmanager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent playIntent = new Intent(context, StartActivity.class);
                    playIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // A fixed notification id means each launch reminder replaces the previous one
                    // instead of adding another.
                    final int NPID = 1010;
                    // Request code 1090 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                    // StartActivity on every broadcast. SINGLE_TOP with CLEAR_TOP brings an
                    // existing StartActivity to the front rather than stacking a new one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            context, 1090,
                            playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    // If the programme extra is missing, getStringExtra returns null and string
                    // concatenation shows the word null in the title.
                    bigStyle.setBigContentTitle(intent.getStringExtra("programme") + " Live Broadcast");
                    bigStyle.bigText("Watch Live Broadcast in 5 mins");
                    bigStyle.setSummaryText(context.getString(R.string.app_name));

                    // The channel id here must equal the one created below, because from Android O
                    // a notification is posted to the channel with that id.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context, "channel-dclmlive")
                                    .setAutoCancel(true)
                                    .setSmallIcon(cls.getNoteSmalIcon())
                                    .setLargeIcon(cls.getNoteLargIcon())
                                    .setStyle(bigStyle)
                                    .setColor(3162000)
                                    .setContentTitle(intent.getStringExtra("programme") + " Live Broadcast")
                                    .setContentText("Watch Live Broadcast in 5 mins")
                                    .setContentIntent(pendingIntent)
                                    .setSound(defaultSoundUri)
                                    .setTicker("Watch Live Broadcast")
                                    .setWhen(time);

                    // Creating a channel that already exists keeps the importance the user last
                    // set, so this can run on every broadcast. A failure is only printed, and
                    // notify still runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(
                                "channel-dclmlive",
                                "DCLM-LIVE Channel",
                                NotificationManager.IMPORTANCE_HIGH);
                        try {
                            notificationmanager.createNotificationChannel(mChannel);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    Notification notification ;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification = mBuilder.build();
                    } else {
                        notification = mBuilder.build();
                    }

                    // The flags are added after build, so the user cannot swipe the notification
                    // away or clear it with the rest. setAutoCancel still removes it when tapped.
                    notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                    notificationmanager.notify(NPID, notification);
                }
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }

            try {
                if (intent.getAction().equals("org.galrinor.apps.dclmlive.action.DAILYB.ALARM")) {
                    swSqliteDb.setAlarm(today);
                }
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }
            // Runs for every broadcast that has an action, after all the branches above and
            // outside any try block, so an exception from it propagates out of onReceive.
            swSqliteDb.setAlarm(today);
        }
    }

    /**
     * The same id gives the same action and request code as in setAlarm. Any exception is logged
     * rather than thrown, including the one getPendingIntent throws for an unknown id.
     */
    public static void cancelAlarm(String alarmId) {
        try {
            AlarmManager alarmMgr = (AlarmManager) FacebookSdk.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(getPendingIntent(alarmId));
        }catch (Exception e){ ClassUtils.showLogger(e); }
    }

    /**
     * Cancelling first leaves one pending alarm per id. An id other than the two known ones makes
     * getPendingIntent throw further down, and that exception is not caught here.
     */
    public static void setAlarm(String alarmId) {
        cancelAlarm(alarmId);
        long alarmTime = 0;
        AlarmManager alarmMgr = (AlarmManager) FacebookSdk.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        if ("org.galrinor.apps.dclmlive.action.DAILYB.ALARM".equalsIgnoreCase(alarmId)) {
            // bstartm holds the start time as HH:mm on the 24-hour clock and defaults to 00:10. A
            // value without a colon or with non-digits makes the indexing or parseInt below throw
            // out of this method.
            String dtime = ClassUtils.getSharedPref(FacebookSdk.getApplicationContext()).getString("bstartm", "00:10");
            ClassUtils.showLogger("CronTaskReceiver setLaunchAlarm() Entered 2\tdtime: "+dtime);
            String[] t_split = dtime.split(":");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The clone keeps the current instant before the fields below move calendar to the
            // target time.
            Calendar nowCalendar = (Calendar) calendar.clone();
            // With dtime 00:10 at 14:30, the fields give 00:10 today, which is before now, so the
            // day is advanced and the alarm is set for 00:10 tomorrow. With 20:00 at 14:30 it
            // stays today.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t_split[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(t_split[1]));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Time already passed today: schedule for tomorrow
            if(calendar.compareTo(nowCalendar) < 0){
                calendar.add(Calendar.DATE, 1);
            }

            alarmTime = calendar.getTimeInMillis();
            ClassUtils.showLogger("CronTaskReceiver \t" + alarmId + "\tcal: " + calendar.getTime());
        }

        // Before KitKat, plain set() is already exact. The branches pick the most precise call
        // each API level offers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime, getPendingIntent(alarmId));
        }else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Precise Alarm Manager is available on API level 19 and greater.
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime, getPendingIntent(alarmId));
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Exact alarms that fire while idle are available on API level 23 and greater.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, getPendingIntent(alarmId));
        }
    }

    /**
     * Each id's intent carries that id as its action, so the receiver runs the matching branch;
     * request codes 101 and 104 keep the two PendingIntents apart. FLAG_CANCEL_CURRENT replaces
     * any existing one. Callers must pass one of the two names, or intent stays null and setClass
     * throws.
     */
    private static PendingIntent getPendingIntent(String alarmId) {
        Intent intent = null;
        int requestCode = 0;
        Context appContext = FacebookSdk.getApplicationContext();
        ClassUtils.getInstance(appContext);
        if ("org.galrinor.apps.dclmlive.action.DAILYB.ALARM".equalsIgnoreCase(alarmId)){
            intent = new Intent("org.galrinor.apps.dclmlive.action.DAILYB.ALARM");
            requestCode = 101;
        }
        if ("org.galrinor.apps.dclmlive.action.LAUNCH_INTENT".equalsIgnoreCase(alarmId)){
            intent = new Intent("org.galrinor.apps.dclmlive.action.LAUNCH_INTENT");
            requestCode = 104;
        }
        intent.setClass(appContext, CronTaskReceiver.class);
        ClassUtils.showLogger("CronTaskReceiver getPendingIntent() \trequestCode: "+requestCode);
        return PendingIntent.getBroadcast(appContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
