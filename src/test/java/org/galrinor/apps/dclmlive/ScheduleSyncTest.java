/*
 * Checks how the served schedule reaches the local SQLite store and what the store then answers.
 * Programmes served through Host are fetched either by the job intent service's _app_sync_ action,
 * through the sync helper, or by BackGroundService with the isSched extra. The tests then read the
 * DCLM_REMD table through the one SwSqliteDb handle taken in setUp after Host.start. Further tests
 * check that an element missing a key is skipped, that a non-200 answer stores nothing, that a
 * repeated did replaces its row, and call the store's query, update, delete and reset methods
 * directly.
 */
package org.galrinor.apps.dclmlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixrofen.apps.db.ProgScheduleModel;
import com.ixrofen.apps.db.SwSqliteDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleSyncTest {
    /**
     * Taken from getInstance after Host.start, so it binds to the started application.
     */
    private SwSqliteDb db;

    @Before
    public void setUp() {
        db = SwSqliteDb.getInstance(Host.start());
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void firstStartSyncsTheScheduleAndTheNextStartShowsIt() throws Exception {
        Host.serve(Host.programme("1", Host.TODAY, "00:00", "Morning Prayer"),
                Host.programme("2", Host.TODAY, "23:58", "Bible Study"),
                Host.programme("3", Host.TODAY, "23:59", "Sunday Service"));
        Host.launchMain();
        // The first launch runs the sync, storing all three served rows.
        assertEquals(3, db.getTableCount("DCLM_REMD"));
        // The test expects the daily alarm action to run straight after the _app_sync_ work.
        assertEquals("org.galrinor.apps.dclmlive.action.DAILYB.ALARM",
                Host.ranWork.get(Host.ranWork.indexOf("_app_sync_") + 1));

        StartActivity main = Host.launchMain();
        // a programme stays next for an hour after it starts
        String next = Host.gmt("HH:mm").compareTo("01:00") < 0 ? "Morning Prayer by 00:00" : "Bible Study by 23:58";
        // next ends in a space and a five-character time, so substring(length - 6) keeps " 00:00"
        // or " 23:58"; joined to TODAY this gives the date and time getDate formats.
        assertEquals("Next: " + next + " GMT (" + new ClassUtils(main).getDate(Host.TODAY + next.substring(next.length() - 6), false) + ")",
                ((TextView) main.findViewById(R.id.nextProg)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.menuSched);
        Host.runQueuedWork();
        ScheduleFrag schedule = (ScheduleFrag) main.getFragmentManager().findFragmentById(R.id.content_frame);
        ListAdapter rows = schedule.getListView().getAdapter();
        assertEquals(3, rows.getCount());
        // Item 0 is the earliest programme; its view type is 1 while the later rows use 0, so the
        // first row has a layout of its own.
        assertEquals("Morning Prayer", ((ProgScheduleModel) rows.getItem(0)).getpName());
        assertEquals(1, rows.getItemViewType(0));
        assertEquals(0, rows.getItemViewType(1));
        assertEquals(0, rows.getItemViewType(2));
    }

    @Test
    public void backgroundServiceWithIsSchedStoresTheSameRows() throws Exception {
        Host.serve(Host.programme("7", Host.TODAY, "23:59", "Bible Study"));
        // isSched makes the service fetch the schedule; onHandleIntent is called directly so the
        // work runs on the test thread.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackGroundService.class).putExtra("isSched", true);
        Robolectric.buildService(BackGroundService.class, intent).create().get().onHandleIntent(intent);
        assertTrue(db.isPresDclmSched(Host.TODAY, "23:59"));
    }

    @Test
    public void elementMissingAKeyIsSkippedAndTheRestStored() throws Exception {
        // The first element is built by hand with four tab-separated fields instead of through
        // Host.programme, so it lacks a key; only the second element may be stored.
        Host.serve("1\t" + Host.TODAY + "\t23:58\tNo Tag", Host.programme("2", Host.TODAY, "23:59", "Bible Study"));
        sync();
        List<ProgScheduleModel> stored = db.getProgSched();
        assertEquals(1, stored.size());
        assertEquals("Bible Study", stored.get(0).getpName());
    }

    @Test
    public void answerOtherThan200StoresNothing() throws Exception {
        Host.serve(Host.programme("1", Host.TODAY, "23:59", "Bible Study"));
        // Appending to the base URL sends the sync to a path the server does not answer with 200.
        ClassUtils.WEB_URL += "missing";
        sync();
        assertEquals(0, db.getTableCount("DCLM_REMD"));
        // A failed sync must also skip the daily alarm.
        assertFalse(Host.ranWork.contains("org.galrinor.apps.dclmlive.action.DAILYB.ALARM"));
    }

    @Test
    public void programmeWithTheSameDidIsReplaced() throws Exception {
        // Both syncs use did 5, so the second must replace the row rather than add one.
        Host.serve(Host.programme("5", Host.TODAY, "23:59", "Old Name"));
        sync();
        Host.serve(Host.programme("5", Host.TODAY, "23:59", "New Name"));
        sync();
        List<ProgScheduleModel> stored = db.getProgSched();
        assertEquals(1, stored.size());
        assertEquals("New Name", stored.get(0).getpName());
    }

    @Test
    public void scheduleStoreCallsWorkOnTheStoredRows() throws Exception {
        Host.serve(Host.programme("1", Host.TODAY, "23:58", "Bible Study"),
                Host.programme("2", Host.TODAY, "23:59", "Evening Service"));
        sync();
        assertTrue(db.isPresDclmSched(Host.TODAY, "23:58"));
        assertFalse(db.isPresDclmSched(Host.TODAY, "23:57"));
        assertTrue(db.uploadTable().contains("\"ptype\":\"Bible Study\""));
        assertEquals(23, db.getCount("Bible Study"));
        // updateCnt reports one row changed for today's Bible Study.
        assertEquals(1, db.updateCnt(Host.TODAY, "Bible Study"));

        // Deleting the first stored programme leaves Evening Service at the head of the list.
        assertEquals(1, db.delSwfBlkTable(db.getProgSched().get(0)));
        assertEquals("Evening Service", db.getProgSched().get(0).getpName());
        // getTableCount still answers after closeDB, and an unknown table counts as zero rather
        // than throwing.
        db.closeDB();
        assertEquals(1, db.getTableCount("DCLM_REMD"));
        assertEquals(0, db.getTableCount("no_such_table"));

        // reSetTable empties DCLM_REMD.
        db.reSetTable("DCLM_REMD");
        assertEquals(0, db.getTableCount("DCLM_REMD"));
    }

    /**
     * Enqueues the _app_sync_ action on the job intent service and runs the queued work at once,
     * as an app start would.
     */
    private static void sync() {
        Intent sync = new Intent(RuntimeEnvironment.getApplication(), BackGroundJobIntentService.class)
                .setAction("_app_sync_");
        BackGroundJobIntentService.enqueueWork(RuntimeEnvironment.getApplication(), sync);
        Host.runQueuedWork();
    }
}
