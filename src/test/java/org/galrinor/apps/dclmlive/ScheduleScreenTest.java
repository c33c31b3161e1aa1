/*
 * Drives the schedule screen under Robolectric and checks its rows, toasts, dialogs and the zoomed
 * image the fragment shows. Each test is bracketed by Host.start and Host.stop, launches the main
 * activity and opens the schedule through the menuSched item. openSchedule is the shared path for
 * most tests: it serves four programmes for today, runs the queued work so the fetch completes,
 * and returns the fragment's ListView after checking it holds four rows. Tests that read cls must
 * go through openSchedule, which is the only place it is built.
 */
package org.galrinor.apps.dclmlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.ixrofen.apps.db.SwSqliteDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScheduleScreenTest {
    /**
     * Assigned by openSchedule or by the test itself before any use.
     */
    private StartActivity main;
    /**
     * Built from main in openSchedule only, so it is unset in tests that launch the activity
     * directly.
     */
    private ClassUtils cls;

    @Before
    public void setUp() {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void titleAndRows() throws Exception {
        ListView list = openSchedule();
        // The title joins the bs string with the current month and year formatted as MMM, yyyy in
        // US English, so it follows the JVM clock rather than Host.TODAY.
        assertEquals(main.getString(R.string.bs) + " " + new SimpleDateFormat("MMM, yyyy", Locale.US).format(new Date()),
                ((TextView) main.findViewById(R.id.mTi)).getText().toString());
        // Child 1 holds the second served programme, the 23:58 Bible Study.
        View row = list.getChildAt(1);
        assertEquals("Bible Study", text(row, R.id.mProg));
        // substring(8) drops the first eight characters of TODAY and keeps the day part the row
        // shows.
        assertEquals(Host.TODAY.substring(8), text(row, R.id.mDateDay));
        assertEquals(new SimpleDateFormat("MMM", Locale.US).format(new Date()) + ".", text(row, R.id.mDateMth));
        // The raw time carries a [GMT] marker and a trailing space, while mTimeL carries the
        // local-time form.
        assertEquals("23:58 [GMT] ", text(row, R.id.mTime));
        // The expected local label is rebuilt from the GMT instant: ReminderTest.gmtMillis gives
        // epoch milliseconds, Calendar reads the weekday in the JVM zone and cls formats it, so
        // the check holds in any test time zone.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(ReminderTest.gmtMillis(Host.TODAY + " 23:58"));
        assertEquals(cls.getDays(day.get(Calendar.DAY_OF_WEEK)) + ", " + cls.getDate(Host.TODAY + " 23:58", false),
                text(row, R.id.mTimeL));
        assertEquals("Bible Study tag", text(row, R.id.mProgTag));
        ImageView image = row.findViewById(R.id.mProgImgUrl);
        // Picasso shows ic_launcher until the programme's image has loaded, then the image
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        // Child views exist only for rows laid out on screen, so row 3 is built straight from the
        // adapter; its TBA time gives an empty local-time label.
        View noTime = list.getAdapter().getView(3, null, list);
        assertEquals("Vigil", text(noTime, R.id.mProg));
        assertEquals("", text(noTime, R.id.mTimeL));
    }

    @Test
    public void emptyMonthSaysNoResult() {
        main = Host.launchMain();
        // Nothing was served, so the fetch finds no programme and the fragment reports it in a
        // toast.
        shadowOf(main).clickMenuItem(R.id.menuSched);
        Host.runQueuedWork();
        assertEquals("No Result Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileLoadingClosesTheDialogAndShowsNothing() {
        main = Host.launchMain();
        shadowOf(main).clickMenuItem(R.id.menuSched);
        // Step the main looper one task at a time until the fragment transaction has run, so the
        // loading dialog is up but the queued fetch has not yet run.
        while (!(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ScheduleFrag)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        // Leaving before the work runs must dismiss the dialog with the fragment, and running the
        // work afterwards must produce no toast.
        main.onBackPressed();
        main.getFragmentManager().executePendingTransactions();
        assertFalse(loading.isShowing());
        Host.runQueuedWork();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheProgrammeFromTheStoreAndTheList() throws Exception {
        ListView list = openSchedule();
        // A row click opens a dialog whose positive button deletes; both the adapter and the
        // DCLM_REMD table must drop from four rows to three.
        list.getChildAt(0).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        WebcastTest.click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Delete Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, SwSqliteDb.getInstance(main).getTableCount("DCLM_REMD"));
    }

    @Test
    public void shareToOthersAndToFacebook() throws Exception {
        ListView list = openSchedule();
        // The share dialog's negative button starts the system chooser, whose EXTRA_INTENT holds
        // the inner intent whose text names the programme, the GMT time and the local date.
        list.getChildAt(1).findViewById(R.id.shareBut).performClick();
        WebcastTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("Watch Pastor Kumuyi ministers at Bible Study by 23:58 GMT ("
                        + cls.getDate(Host.TODAY + " 23:58", false) + ")",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // A row click opens the first dialog; its negative button leads to a second dialog whose
        // positive button starts the Facebook activity.
        list.getChildAt(1).performClick();
        WebcastTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        WebcastTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageZoomsOverTheListAndBack() throws Exception {
        ListView list = openSchedule();
        // mExpImg lives in the activity layout over the list, so it is found on main rather than
        // in a row.
        View zoomed = main.findViewById(R.id.mExpImg);
        list.getChildAt(0).findViewById(R.id.mProgImgUrl).performClick();
        assertEquals(View.VISIBLE, zoomed.getVisibility());
        zoomed.performClick();
        // Advance the main looper one second so the delayed hide has finished before visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, zoomed.getVisibility());
    }

    private ListView openSchedule() throws Exception {
        // Three programmes with clock times and one with TBA, which gives the no-time row checked
        // in titleAndRows.
        Host.serve(Host.programme("1", Host.TODAY, "00:00", "Morning Prayer"),
                Host.programme("2", Host.TODAY, "23:58", "Bible Study"),
                Host.programme("3", Host.TODAY, "23:59", "Sunday Service"),
                Host.programme("4", Host.TODAY, "TBA", "Vigil"));
        main = Host.launchMain();
        cls = new ClassUtils(main);
        shadowOf(main).clickMenuItem(R.id.menuSched);
        // Runs the queued fetch so the rows reach the adapter before it is read.
        Host.runQueuedWork();
        ListView list = ((ScheduleFrag) main.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        assertEquals(4, list.getAdapter().getCount());
        return list;
    }

    /**
     * Reads a TextView's text by id; the cast fails if the id names any other view type.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
