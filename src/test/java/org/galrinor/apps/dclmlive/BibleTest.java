/*
 * Robolectric tests of the bible tables that the background service loads after a connection comes
 * up. The first test edits one book row and one verse row, runs the service again, and checks that
 * the book edit survives while the verse is restored and no rows are duplicated. The second checks
 * the cursor and count queries against the loaded data, including ids past the end.
 */
package org.galrinor.apps.dclmlive;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixrofen.apps.db.SwSqliteDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleTest {
    private Application app;
    private SwSqliteDb db;

    @Before
    public void setUp() {
        // Host.start must come before the database singleton is taken, so each test gets a fresh
        // application and a fresh instance.
        app = Host.start();
        db = SwSqliteDb.getInstance(app);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void serviceStartedOnConnectingLoadsTheTablesOnce() {
        runServiceFromConnectivityChange();
        assertEquals(66, db.getTableCount("bobs"));
        assertEquals(1189, db.getTableCount("bobsChapts"));
        assertEquals(31, db.getTableCount("bobsVerses"));

        SQLiteDatabase sql = db.getWritableDatabase();
        // A changed book name that survives the second run shows the books table is not loaded
        // again.
        sql.execSQL("UPDATE bobs SET bkname = 'kept' WHERE bid = '1'");
        sql.execSQL("UPDATE bobsVerses SET vtxt = 'lost' WHERE vnum = '1'");
        runServiceFromConnectivityChange();
        assertEquals("kept", DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT bkname FROM bobs WHERE bid = '1'", null));
        // The verse comes back from 'lost' while the count stays 31, so the verses are written
        // again in place of the old rows, not added to them.
        assertEquals("In the beginning God created the heaven and the earth.", DatabaseUtils.stringForQuery(
                db.getReadableDatabase(), "SELECT vtxt FROM bobsVerses WHERE vnum = '1'", null));
        assertEquals(66, db.getTableCount("bobs"));
        assertEquals(31, db.getTableCount("bobsVerses"));
    }

    @Test
    public void bibleCallsAnswerFromTheLoadedTables() {
        runServiceFromConnectivityChange();
        Cursor books = db.getBookCursor();
        assertEquals(66, books.getCount());
        // Position 18 is the nineteenth row; its _id is "19", so the cursor runs in id order from
        // 1.
        books.moveToPosition(18);
        assertEquals("19", books.getString(books.getColumnIndex("_id")));
        assertEquals("Psalms", books.getString(books.getColumnIndex("bkname")));
        books.close();

        assertEquals(50, db.getChaptsNum("1"));
        assertEquals(150, db.getChaptsNum("19"));
        assertEquals(31, db.getChaptVersesNum("1", "1"));
        assertEquals(176, db.getChaptVersesNum("19", "119"));
        // A book or chapter past the end gives 0, not an exception.
        assertEquals(0, db.getChaptsNum("67"));
        assertEquals(0, db.getChaptVersesNum("1", "51"));
        assertEquals(0, db.getChaptVersesNum("67", "1"));
    }

    private void runServiceFromConnectivityChange() {
        // Disconnecting first matters: the service starts once per connection, so a second connect
        // alone would start nothing. runQueuedWork then runs the started service.
        Host.connectivityChange(false);
        Host.connectivityChange(true);
        Host.runQueuedWork();
    }
}
