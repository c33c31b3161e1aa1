/*
 * Runs queued background work that is chosen by the intent action. The "_app_sync_" action posts a
 * form request to ClassUtils.WEB_URL, turns the returned "dclmlivedb" array into ProgScheduleModel
 * rows stored through SwSqliteDb, and then queues this service again with the daily-bread action.
 * The launch and daily-bread actions set or cancel an alarm through CronTaskReceiver according to
 * the "notify_prog" preference. The connection, stream and writer are fields that urlBeginSet
 * fills and dlSchedule then uses. A separate notification path posts or removes an ongoing
 * notification according to the "bstic" preference.
 */
package org.galrinor.apps.dclmlive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.ixrofen.apps.db.ProgScheduleModel;
import com.ixrofen.apps.db.SwSqliteDb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackGroundJobIntentService extends JobIntentService {
    /**
     * JobIntentService requires this ID to be the same for all work enqueued for this class.
     */
    private static final int JOB_ID = 1011;

    /**
     * Filled by urlBeginSet and used by dlSchedule within the same sync; each sync replaces them.
     */
    HttpsURLConnection conn;
    URL url;
    OutputStream os;
    BufferedWriter writer;

    SwSqliteDb swSql;
    ClassUtils cls;


    /**
     * Lets callers queue work without knowing the job ID; the intent later reaches onHandleWork on
     * a background thread.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, BackGroundJobIntentService.class, JOB_ID, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Intents with no action are dropped here, because the equals call below would throw on a
        // null action.
        if(intent == null) return;

        if(intent.getAction() == null) return;
        // Both helpers are fetched before dispatch because dlSchedule reads through cls and writes
        // through swSql.
        cls = ClassUtils.getInstance(getApplicationContext());
        swSql = SwSqliteDb.getInstance(getApplicationContext());
        String action = intent.getAction();
        // The three action strings differ, so at most one branch runs for a given intent.
        if(action.equals("_app_sync_")){
             dlSchedule();
        }

        if ("org.galrinor.apps.dclmlive.action.LAUNCH_INTENT".equals(action)) {
            setLaunchAlarm("org.galrinor.apps.dclmlive.action.LAUNCH_INTENT");
        }
        if ("org.galrinor.apps.dclmlive.action.DAILYB.ALARM".equals(action)) {
            setLaunchAlarm("org.galrinor.apps.dclmlive.action.DAILYB.ALARM");
        }

    }

    public void setLaunchAlarm(String action) {
        ClassUtils.showLogger("BackGroundJobIntentService  setLaunchAlarm() Entered 1");
        // Any failure is logged and swallowed, so the work item still completes normally.
        try {
            SharedPreferences prefs = ClassUtils.getSharedPref(getApplicationContext());
            // The default is true, so on a fresh install with no saved preference the alarm is set
            // rather than cancelled.
            boolean notifyProg = prefs.getBoolean("notify_prog", true);
            if(notifyProg){
                ClassUtils.showLogger("BackGroundJobIntentService  setLaunchAlarm() Entered 2");
                CronTaskReceiver.setAlarm(action);
            }else{
                CronTaskReceiver.cancelAlarm(action);
                ClassUtils.showLogger("BackGroundJobIntentService  setLaunchAlarm() Entered 3");
            }
        }  catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    private void dlSchedule() {
        ClassUtils.showLogger("BackGroundJobIntentService dlSchedule() Entered... ");
        try {
            // An empty string makes urlBeginSet use ClassUtils.WEB_URL and leaves conn, os and
            // writer ready for the request body.
            urlBeginSet("");
            String strResponse = "", s = "";
            // Produces a form-encoded body such as opt=downSched&swid=<saved id>; if "_APID_" was
            // never saved, swid is sent empty.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("opt", "downSched")
                    .appendQueryParameter("swid", cls.getSharedPref().getString("_APID_", ""));
            s = builder.build().getEncodedQuery();
            writer.write(s);
            writer.flush();
            // Closing the writer and the stream finishes the request body before getResponseCode
            // waits for the reply.
            writer.close();
            os.close();
            // Any status other than 200 skips parsing and queues no follow-up job.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                String line;

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    // Line breaks are dropped while joining, which JSON parsing tolerates because
                    // they only separate tokens.
                    strResponse += line;
                }
                br.close();

                ClassUtils.showLogger("BackGroundJobIntent() DLSCHEDULE FOR LOOP:  ");

                JSONObject obj = new JSONObject(strResponse);
                // A missing "dclmlivedb" key throws JSONException into the outer catch, so no rows
                // are stored and no follow-up is queued.
                JSONArray arr = obj.getJSONArray("dclmlivedb");

                for (int i = 0; i < arr.length(); i++)
                {
                    // Each item has its own catch, so an item missing any of the seven keys is
                    // skipped; with three items where the second lacks "prog_img_url", the first
                    // and third are still stored.
                    try{
                        JSONObject subItem =  arr.getJSONObject(i);

                        String id = subItem.getString("did");
                        String pdate = subItem.getString("pdate");
                        String ptime = subItem.getString("ptime");
                        String prog = subItem.getString("prog");
                        String prepeat = subItem.getString("prepeat");
                        String ptag = subItem.getString("prog_tag");
                        String progimgurl = subItem.getString("prog_img_url");

                        ProgScheduleModel model = new ProgScheduleModel(id, pdate, ptime, prog, prepeat, ptag, progimgurl);
                        swSql.insProgSched(model) ;
                    } catch (JSONException e) {
                        ClassUtils.showLogger(e);
                    }
                }

                //On Successfull Load of Schedule immediately Load DailyBread
                Intent dbIntent = new Intent(getApplicationContext(), BackGroundJobIntentService.class);
                dbIntent.setAction("org.galrinor.apps.dclmlive.action.DAILYB.ALARM");
                enqueueWork(getApplicationContext(), dbIntent);

                return;

            }
        }catch(Exception ex){
            ClassUtils.showLogger(ex);
        }

    }



    /**
     * Only delegates to notifyIntent.
     */
    private void keepNotSticky(){
        ClassUtils.showLogger("BackGroundJobIntentService  keepNotSticky() Entered 1");
        notifyIntent();
    }


    private boolean isStickyNoticeMissing() {

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and matching uses
        // request code 10099 and the target component while ignoring flags, so null means the
        // notification has not been posted.
        PendingIntent contentIntent = PendingIntent.getActivity(BackGroundJobIntentService.this, 10099, new Intent(getApplicationContext(), StartActivity.class), PendingIntent.FLAG_NO_CREATE);
        return (contentIntent == null);
    }

    private void notifyIntent(){
        ClassUtils.showLogger("BackGroundJobIntentService  keepNotSticky() notifyIntent() Entered 1");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences prefs = ClassUtils.getSharedPref(getApplicationContext());
        // The default is false, so without the preference the else branch cancels notification ID
        // 0.
        boolean stickyNotice = prefs.getBoolean("bstic", false);
        {
            if(stickyNotice){
                if(isStickyNoticeMissing()) {
                    ClassUtils.showLogger("BackGroundJobIntentService  keepNotSticky() notifyIntent() Entered 2");
                    final String NOTI_CHANNEL_ID = "channel-dclmlive";
                    final int NOTI_ID = 0;
                    Notification notification;
                    Intent notificationIntent = new Intent(getApplicationContext(), StartActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ClassUtils cls = ClassUtils.getInstance(getApplicationContext());

                    // Uses the same request code and target as isStickyNoticeMissing, so later
                    // checks find this PendingIntent and skip reposting.
                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 10099, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    long lcktim = System.currentTimeMillis();
                    Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    // Android 8.0 and later need a channel before posting to it; creating a
                    // channel that already exists is allowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(NOTI_CHANNEL_ID, "DCLM-LIVE Channel", NotificationManager.IMPORTANCE_HIGH);
                        try {
                            nm.createNotificationChannel(channel);
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(), NOTI_CHANNEL_ID)
                            .setSmallIcon(cls.getNoteSmalIcon())
                            .setContentTitle(getString(R.string.app_name))
                            .setContentIntent(contentIntent)
                            .setColor(Color.RED)
                            .setWhen(lcktim);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification = b.build();
                    } else {
                        notification = b.build();
                    }

                    // Ongoing and no-clear flags keep the notification from being swiped away or
                    // removed by clear-all.
                    notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                    nm.notify(NOTI_ID,notification);
                }

            }else{
                // ID 0 matches NOTI_ID above.
                nm.cancel(0);
            }
        }
    }

    /**
     * On IOException the error is only logged and the fields may be left unset; a null writer then
     * throws inside dlSchedule, whose own catch logs it.
     */
    private void urlBeginSet(String url) {
        try {
            if (url.isEmpty()) {
                this.url = new URL(ClassUtils.WEB_URL);
            } else {
                this.url = new URL(url);
            }

            conn = (HttpsURLConnection) this.url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // getOutputStream connects, so the request method and flags must be set before this
            // call.
            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        } catch (IOException e) {
            ClassUtils.showLogger(e);
        }
    }


}
