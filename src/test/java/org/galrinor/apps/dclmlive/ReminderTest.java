/*
 * Robolectric tests of the programme reminders and the daily alarm. Each test puts schedule rows
 * in the database, sets off one path in the app (opening the main screen, a job, a boot or package
 * broadcast, a change of connection, a long press), then finds the alarms by their PendingIntent
 * request code. Firing a reminder is checked down to its notification and the activity it opens.
 * Times are worked out in GMT the way the schedule stores them, apart from the daily alarm, which
 * uses local time.
 */
package org.galrinor.apps.dclmlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.ixrofen.apps.db.ProgScheduleModel;
import com.ixrofen.apps.db.SwSqliteDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    static final String LAUNCH = "org.galrinor.apps.dclmlive.action.LAUNCH_INTENT";
    static final String DAILY = "org.galrinor.apps.dclmlive.action.DAILYB.ALARM";
    private Application app;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        app = Host.start();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void startArmsEachProgrammeOfTheDayFiveMinutesAheadAndEachOpensTheMainScreen() throws Exception {
        // Both programmes start 30 and 31 minutes from now, so their alarms, five minutes earlier,
        // are still ahead. The date uses the same offset, so near midnight GMT it moves to the
        // next day along with the times.
        String date = Host.gmt("yyyy-MM-dd", 30);
        String[] times = {Host.gmt("HH:mm", 30), Host.gmt("HH:mm", 31)};
        String[] names = {"Bible Study", "Youth Hour"};
        store(date, times[0], names[0]);
        store(date, times[1], names[1]);
        // Opening the screen twice and still finding one alarm per code shows that arming again
        // replaces an alarm rather than adding one.
        Host.launchMain();
        Host.launchMain();

        for (int i = 0; i < 2; i++) {
            // The programmes use request codes 901 and 902, in time order.
            List<ScheduledAlarm> reminders = alarms(901 + i);
            assertEquals(1, reminders.size());
            ScheduledAlarm reminder = reminders.get(0);
            // The trigger is the start in GMT less 300000 ms, five minutes. A start 30 minutes
            // away fires 25 minutes from now.
            assertEquals(gmtMillis(date + " " + times[i]) - 300000, reminder.triggerAtTime);
            Intent fired = shadowOf(reminder.operation).getSavedIntent();
            assertEquals(LAUNCH, fired.getAction());
            assertEquals(CronTaskReceiver.class.getName(), fired.getComponent().getClassName());

            // Firing sends the alarm's broadcast to CronTaskReceiver, and idling lets it post
            // notification 1010. Both programmes use that id, so each pass reads the notification
            // just posted.
            shadowOf(alarmManager).fireAlarm(reminder);
            shadowOf(Looper.getMainLooper()).idle();
            Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(1010);
            assertEquals(names[i] + " Live Broadcast", note.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Watch Live Broadcast in 5 mins", note.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("channel-dclmlive", note.getChannelId());
            // Sending the content intent shows that the notification opens StartActivity.
            note.contentIntent.send();
            assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void nextProgrammeIsTheEarliestToComeEvenNextYearAndIsArmedInAnyLocale() throws Exception {
        // Using the first day of next year puts all four programmes in the future whatever the
        // date today. 08:00 is stored last, so only sorting by time, not insertion order, picks
        // it.
        String date = (Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.YEAR) + 1) + "-01-01";
        store(date, "20:00", "Evening Service");
        store(date, "21:00", "Vigil");
        store(date, "22:00", "Night Prayer");
        store(date, "08:00", "Morning Prayer");
        Locale kept = Locale.getDefault();
        // With a different default locale, the date handling must still find the same programme;
        // the old locale is restored even if the assertion fails.
        Locale.setDefault(Locale.CHINA);
        try {
            assertEquals("Morning Prayer", SwSqliteDb.getInstance(app).getNextSched().getpName());
        } finally {
            Locale.setDefault(kept);
        }
        // The next-programme alarm, code 904, is set five minutes before 08:00 GMT on that day.
        assertEquals(gmtMillis(date + " 08:00") - 300000, alarms(904).get(0).triggerAtTime);
    }

    @Test
    public void launchAlarmJobPostsTheReminderNotification() {
        // The LAUNCH job is queued directly. Running it sets alarm 104, and firing that alarm
        // posts notification 1010.
        BackGroundJobIntentService.enqueueWork(app, new Intent(LAUNCH));
        Host.runQueuedWork();
        shadowOf(alarmManager).fireAlarm(alarms(104).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1010));
    }

    @Test
    public void longPressTurnsRemindersOffAndOnWithTheDailyAlarm() {
        // A programme late today makes opening the screen set the daily alarm, code 101.
        store(Host.TODAY, "23:59", "Evening Service");
        StartActivity main = Host.launchMain();
        assertEquals(1, alarms(101).size());

        // The long press opens the reminder dialog. Reminders start on, so the button reads "Turn
        // Off", and turning them off removes alarm 101.
        longPress(main.findViewById(R.id.loadWebView));
        clickLatestDialog("Turn Off");
        assertEquals(0, alarms(101).size());

        // With "bstartm" at 23:59, turning reminders on sets alarm 101 for 23:59 today in local
        // time.
        ClassUtils.getSharedPref(app).edit().putString("bstartm", "23:59").apply();
        longPress(main.findViewById(R.id.loadWebView));
        clickLatestDialog("Turn On");
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 23);
        expected.set(Calendar.MINUTE, 59);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), alarms(101).get(0).triggerAtTime);
    }

    @Test
    public void dailyAlarmDefaultsToTenPastMidnightTomorrowOnceItHasPassed() {
        // Without "bstartm" the daily job aims at 00:10 local time. That has passed unless the
        // test runs between midnight and 00:10, so the alarm is normally for tomorrow.
        BackGroundJobIntentService.enqueueWork(app, new Intent(DAILY));
        Host.runQueuedWork();
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 0);
        expected.set(Calendar.MINUTE, 10);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (expected.before(Calendar.getInstance())) {
            expected.add(Calendar.DATE, 1);
        }
        ScheduledAlarm daily = alarms(101).get(0);
        assertEquals(expected.getTimeInMillis(), daily.triggerAtTime);
        assertEquals(DAILY, shadowOf(daily.operation).getSavedIntent().getAction());
    }

    @Test
    public void bootReArmsTodaysProgrammes() {
        // LOCAL_TODAY is used because the receivers arm alarms for today in the machine's zone;
        // the boot broadcast then sets alarm 901.
        store(Host.LOCAL_TODAY, "23:59", "Evening Service");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms(901).size());
    }

    @Test
    public void packageReplacedStartsTheServiceForThisAppOnly() {
        // Robolectric's manifest receivers match actions only, not the package: data that the
        // system sends, so the broadcast is handed to the receiver as the system would
        new CronTaskReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        // A replaced package other than this app starts no service; only this app's own package
        // name does.
        assertNull(Host.nextStartedService());
        new CronTaskReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertNotNull(Host.nextStartedService());
    }

    @Test
    public void leavingTheAppQueuesTheDailyAlarmJob() {
        ActivityController<StartActivity> main = Robolectric.buildActivity(StartActivity.class).setup();
        // The first run clears out the work from opening the screen, and clearing ranWork leaves
        // only what leaving the screen queues.
        Host.runQueuedWork();
        Host.ranWork.clear();
        // Pausing and stopping the activity is what queues the DAILY job.
        main.pause().stop();
        Host.runQueuedWork();
        assertTrue(Host.ranWork.contains(DAILY));
    }

    @Test
    public void reconnectingReArmsTodaysAlarmsAndStartsTheServiceOncePerConnection() {
        store(Host.LOCAL_TODAY, "23:59", "Evening Service");
        // The first connect arms today's alarm and starts the service. A second connect with no
        // disconnect starts nothing, and a disconnect followed by a connect starts it again.
        Host.connectivityChange(true);
        assertEquals(1, alarms(901).size());
        assertNotNull(Host.nextStartedService());
        Host.connectivityChange(true);
        assertNull(Host.nextStartedService());
        Host.connectivityChange(false);
        Host.connectivityChange(true);
        assertNotNull(Host.nextStartedService());
    }

    private void store(String date, String time, String name) {
        // The programme name is used for both the first and the fourth field; "0" matches the
        // repeat flag that Host.programme writes.
        SwSqliteDb.getInstance(app).insProgSched(new ProgScheduleModel(name, date, time, name, "0", "tag", ""));
    }

    /**
     * Only alarms still scheduled are listed, so an empty result for a code means its alarm was
     * cancelled or never set.
     */
    private List<ScheduledAlarm> alarms(int requestCode) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** A WebView in Robolectric hands no long press to its listener, so the listener is called as the view would. */
    static void longPress(View view) {
        shadowOf(view).getOnLongClickListener().onLongClick(view);
    }

    private static void clickLatestDialog(String button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the label before clicking confirms which way the dialog is about to flip the
        // setting; the job it queues is then run.
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        WebcastTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        Host.runQueuedWork();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm" in GMT with Locale.UK, the same form and zone that getDate reads
     * schedule times in.
     */
    static long gmtMillis(String dateTime) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(dateTime).getTime();
    }
}
