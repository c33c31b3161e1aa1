/*
 * Wraps the app's SQLite database, which holds the programme schedule table DCLM_REMD and the
 * tables bobs, bobsChapts, bobsVerses and ghs_hymns. Callers get the shared helper through
 * getInstance, write rows through the ins* methods, and read them back as model lists, counts or
 * cursors. Reading the schedule can also act on the system: getNextSched picks the earliest
 * programme, arms alarms for that programme's date through setAlarm, and queues background work to
 * fetch a fresh schedule, using the stored application Context. Every create statement uses IF NOT
 * EXISTS, and onOpen runs them again, so a dropped table comes back empty the next time the
 * database is opened.
 */
package com.ixrofen.apps.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.galrinor.apps.dclmlive.BackGroundJobIntentService;
import org.galrinor.apps.dclmlive.BackGroundService;
import org.galrinor.apps.dclmlive.ClassUtils;
import org.galrinor.apps.dclmlive.CronTaskReceiver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwSqliteDb extends SQLiteOpenHelper {

    private static final String LOG = "SwSqliteDbHelper";
    /**
     * Set only by the one-argument constructor, together with cls; the four-argument constructor
     * leaves both null, so logging, alarms and service starts need an instance from getInstance or
     * the one-argument constructor.
     */
    Context mContext;
    ClassUtils cls;

    // Database Version
    private static final int DATABASE_VERSION = 6;
    // Database Name
    private static final String DATABASE_NAME = "DCLM_DB";

    // Table Names
    private static final String TABLE_DLCM_LIVE = "DCLM_REMD";
    private static final String BOOKS_TB = "bobs";
    private static final String CHAPTS_TB = "bobsChapts";
    private static final String VERSES_TB = "bobsVerses";
    public static final String GHS_TB = "ghs_hymns";

    // Common column names
    private static final String KEY_PROG = "prog";
    private static final String KEY_DATE = "pdate";
    private static final String KEY_TIME = "ptime";
    private static final String KEY_PREPEAT = "prepeat";

    /**
     * Formatted once, when the instance is built, as a two-digit year, month and day, so the
     * long-lived singleton keeps the day it was created.
     */
    final String tStamp = new SimpleDateFormat("yy-MM-dd", Locale.UK).format(new Date());

    // Table Create Statements
    private static final String CREATE_BOOKS_TB = "CREATE TABLE IF NOT EXISTS bobs(bkname VARCHAR(20), noc VARCHAR(3),sname VARCHAR(4), oname VARCHAR(4), testa VARCHAR(3), bid VARCHAR(2), UNIQUE(bid) ON CONFLICT IGNORE )";
    private static final String CREATE_CHAPS_TB = "CREATE TABLE IF NOT EXISTS bobsChapts(cid VARCHAR(3), nverse VARCHAR(3),bid VARCHAR(2), UNIQUE(bid,cid) ON CONFLICT IGNORE )";
    private static final String CREATE_VERSES_TB = "CREATE TABLE IF NOT EXISTS bobsVerses(vnum VARCHAR(3), cid VARCHAR(3),oref VARCHAR(20), vid INT( 5 ), vtxt VARCHAR, bid VARCHAR(2), UNIQUE(bid,cid,vnum) ON CONFLICT IGNORE )";
    /**
     * ON CONFLICT REPLACE makes an insert with an existing pdid delete the old row and write the
     * new one, so pno_cnt falls back to its default of 0 unless the new values set it.
     */
    private static final String CREATE_TB_DCLM = "CREATE TABLE IF NOT EXISTS DCLM_REMD(pdid VARCHAR(10), pdate VARCHAR(10), ptime VARCHAR(10), prog VARCHAR(255),prog_tag VARCHAR(255),prog_img VARCHAR(255),prepeat VARCHAR(1), pno_cnt INT DEFAULT 0,  UNIQUE(pdid) ON CONFLICT REPLACE )";
    private static final String CREATE_GHS_TB = "CREATE TABLE IF NOT EXISTS ghs_hymns(hymnno INT(5), hymnTitle VARCHAR,hymnBody TEXT, hymnCat VARCHAR, hymnFirstLine VARCHAR, hymnUpdTime VARCHAR, hymnUrl VARCHAR,  UNIQUE(hymnno) ON CONFLICT IGNORE )";

    // Book Table
    private static final String bookID = "bid";
    private static final String bookName = "bkname";
    private static final String numOfChapters = "noc";
    private static final String shortName = "sname";
    private static final String osisName = "oname";
    private static final String testament = "testa";

    // Chapter Table
    private static final String chapterId = "cid";
    private static final String numOfVerses = "nverse";

    // Verse Table
    private static final String verseTxt = "vtxt";
    private static final String verseNum = "vnum";
    private static final String osisRef = "oref";

    // GHS
    public static final String hymnNumber = "hymnno";
    public static final String hymnTitle = "hymnTitle";
    public static final String hymnBody = "hymnBody";
    public static final String hymnCat = "hymnCat";
    public static final String hymnFirstLine = "hymnFirstLine";
    public static final String hymnUpdatedTime = "hymnUpdTime";
    public static final String hymnUrl = "hymnUrl";

    /**
     * Holds the single shared helper for the life of the process once getInstance has run.
     */
    private static SwSqliteDb sInstance;

    /* Get Instance */
    public static synchronized SwSqliteDb getInstance(Context context) {
        // The method is synchronized, so concurrent first calls build only one helper; later calls
        // ignore their context argument.
        if (sInstance == null) {
            /* we will keep app context only to be on the safe side*/
            sInstance = new SwSqliteDb(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Leaves mContext and cls null, so any path that logs through cls or starts services fails on
     * an instance built this way.
     */
    public SwSqliteDb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public SwSqliteDb(Context context) {

        // SQLiteOpenHelper compares DATABASE_VERSION, 6, with the version stored in the file to
        // choose between onCreate and onUpgrade on the first open.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
        cls = new ClassUtils(mContext);
    }

    /**
     * Safe to run on a database that already has these tables, because each statement uses IF NOT
     * EXISTS; onOpen depends on this.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TB_DCLM);
        db.execSQL(CREATE_BOOKS_TB);
        db.execSQL(CREATE_CHAPS_TB);
        db.execSQL(CREATE_VERSES_TB);
        db.execSQL(CREATE_GHS_TB);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        if (newVersion == 6) db.execSQL("DROP TABLE IF EXISTS " + TABLE_DLCM_LIVE);

        // newVersion is the DATABASE_VERSION given to the helper, 6, so only the drop above runs
        // on an upgrade; onOpen runs after onUpgrade and recreates DCLM_REMD empty.
        if (newVersion == 7) db.execSQL(CREATE_GHS_TB);
    }

    /**
     * Calling onCreate on every open recreates any table removed by onUpgrade or reSetTable, while
     * existing tables and their rows stay as they are.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        onCreate(db);
        super.onOpen(db);
    }

    /**
     * CRUD Methods
     ***/

    public boolean insProgSched(ProgScheduleModel mSch) {
        // Tries an insert first; because pdid uses REPLACE, a repeated pdid normally still
        // inserts, so the update by pdid only runs when insert returns -1 or 0. Any exception is
        // logged through cls and gives false.
        long check = 0;
        int updChk = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues pVal = new ContentValues();
            pVal.put("pdid", mSch.getpDid());
            pVal.put(KEY_DATE, mSch.getpDate());
            pVal.put(KEY_PROG, mSch.getpName());
            pVal.put(KEY_TIME, mSch.getpTime());
            pVal.put(KEY_PREPEAT, mSch.getpRepeat());
            pVal.put("prog_tag", mSch.getmProgTag());
            pVal.put("prog_img", mSch.getmProgImgUri());
            check = db.insert(TABLE_DLCM_LIVE, null, pVal);
            if (check > 0) {
                return true;
            } else {
                updChk = db.update(TABLE_DLCM_LIVE, pVal,
                        "pdid=?", new String[]{mSch.getpDid()});

                return updChk > 0;
            }

        } catch (Exception ex) {
            cls.showLog(ex);
            return false;
        }

    }

    /**
     * True only when insert returns a positive row id; an exception is logged and gives false.
     */
    public boolean insBooks(BooksModel mBook) {

        long check = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues pVal = new ContentValues();
            pVal.put(bookID, mBook.getBookID());
            pVal.put(bookName, mBook.getBookName());
            pVal.put(osisName, mBook.getOsisName());
            pVal.put(testament, mBook.getTestament());
            pVal.put(numOfChapters, mBook.getNumOfChapters());
            pVal.put(shortName, mBook.getShortName());

            check = db.insert(BOOKS_TB, null, pVal);

            return check > 0;
        } catch (Exception ex) {
            cls.showLog(ex);
            return false;
        }


    }

    /**
     * Same result rules as insBooks, for one chapter row keyed by bid and cid.
     */
    public boolean insChapts(ChaptersModel mChapt) {

        long check = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues pVal = new ContentValues();
            pVal.put(bookID, mChapt.getBookID());
            pVal.put(chapterId, mChapt.getChapterID());
            pVal.put(numOfVerses, mChapt.getNumOfVerses());

            check = db.insert(CHAPTS_TB, null, pVal);
            return check > 0;
        } catch (Exception ex) {
            cls.showLog(ex);
            return false;
        }

    }

    /**
     * Same result rules as insBooks, for one verse row keyed by bid, cid and vnum.
     */
    public boolean insVerses(VersesModel mVerse) {

        long check = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues pVal = new ContentValues();
            pVal.put(bookID, mVerse.getBookID());
            pVal.put(verseNum, mVerse.getVerseNum());
            pVal.put(verseTxt, mVerse.getVerseText());
            pVal.put(osisRef, mVerse.getOsisRef());
            pVal.put(chapterId, mVerse.getChapterID());
            pVal.put("vid", mVerse.getVerseID());

            check = db.insert(VERSES_TB, null, pVal);

            return check > 0;
        } catch (Exception ex) {
            cls.showLog(ex);
            return false;
        }


    }

    /**
     * Keeps rows whose pdate has the same year and month as SQLite's current UTC date and a day of
     * the month no earlier than today. For example, if today is the 28th, a row on the 2nd of the
     * next month fails the month test and is left out. A pdate that strftime cannot parse yields
     * NULL and never matches.
     */
    public ArrayList<ProgScheduleModel> getProgSched() {

        ArrayList<ProgScheduleModel> progLi = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT  * FROM " + TABLE_DLCM_LIVE + " WHERE strftime('%Y', pdate) = strftime('%Y','now') AND strftime('%m', pdate) = strftime('%m','now') AND strftime('%d', pdate) >= strftime('%d','now') ORDER BY pdate,ptime ASC", null);
            // looping through all rows and adding to list
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        ProgScheduleModel mpSch = new ProgScheduleModel();
                        mpSch.setpDate(c.getString(c.getColumnIndex(KEY_DATE)));
                        mpSch.setpTime(c.getString(c.getColumnIndex(KEY_TIME)));
                        mpSch.setpName(c.getString(c.getColumnIndex(KEY_PROG)));
                        mpSch.setpRepeat(c.getString(c.getColumnIndex(KEY_PREPEAT)));
                        mpSch.setmProgImgUri(c.getString(c.getColumnIndex("prog_img")));
                        mpSch.setmProgTag(c.getString(c.getColumnIndex("prog_tag")));
                        //Push prog to the list
                        progLi.add(mpSch);


                    } while (c.moveToNext());
                }

            }
            c.close();

        } catch (Exception ex) {
            cls.showLog(ex);
        }
        return progLi;

    }

    /**
     * Reads at most three rows and keeps those that started within the last hour or are still to
     * come. If none survive, it queues a refresh and returns null. Otherwise it sorts them, queues
     * a refresh when one or none is left, arms alarms for the first row's date and returns that
     * row. fuDate is shared by the loop and the comparator.
     */
    public ProgScheduleModel getNextSched() {
        SimpleDateFormat fuDate = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.UK);
        ArrayList<ProgScheduleModel> progLi = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Only programmes that started less than an hour ago (GMT) or are still to come are
            // read, in date and time order, so LIMIT 3 takes the three earliest of them, on any
            // later day, month or year.
            Cursor c = db.rawQuery("SELECT  * FROM " + TABLE_DLCM_LIVE + " WHERE datetime(pdate || ' ' || ptime) > datetime('now', '-1 hour') ORDER BY pdate,ptime ASC LIMIT 3", null);
            // looping through all rows and adding to list
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        ProgScheduleModel mpSch = new ProgScheduleModel();
                        mpSch.setpDate(c.getString(c.getColumnIndex(KEY_DATE)));
                        mpSch.setpTime(c.getString(c.getColumnIndex(KEY_TIME)));
                        mpSch.setpName(c.getString(c.getColumnIndex(KEY_PROG)));
                        mpSch.setpRepeat(c.getString(c.getColumnIndex(KEY_PREPEAT)));
                        mpSch.setmProgImgUri(c.getString(c.getColumnIndex("prog_img")));
                        mpSch.setmProgTag(c.getString(c.getColumnIndex("prog_tag")));

                        // Keep programmes that started less than an hour ago or are still to come
                        Date dCheck = fuDate.parse(cls.getDate(mpSch.getpDate() + " " + mpSch.getpTime(), true));
                        // A programme starting at 18:00 stays in the list until 19:00.
                        if (new Date(dCheck.getTime() + DateUtils.HOUR_IN_MILLIS).after(new Date())) {

                            //Push prog to the list
                            progLi.add(mpSch);

                        }


                    } while (c.moveToNext());
                }

            }
            c.close();

        } catch (Exception ex) {
            // A parse failure inside the loop lands here and stops the reading, so only rows added
            // before the failing row are kept.
            ClassUtils.showLogger(ex);
        }

        if (progLi.size() > 0) {

            // The query already orders by date and time; sorting here by the parsed date and time
            // keeps that order. A pair that fails to parse compares as equal.
            Collections.sort(progLi, new Comparator<ProgScheduleModel>() {
                @Override
                public int compare(ProgScheduleModel object1, ProgScheduleModel object2) {
                    try {
                        Date objDate1 = fuDate.parse(cls.getDate(object1.getpDate() + " " + object1.getpTime(), true));
                        Date objDate2 = fuDate.parse(cls.getDate(object2.getpDate() + " " + object2.getpTime(), true));
                        return objDate1.compareTo(objDate2);
                    } catch (ParseException e) {
                        ClassUtils.showLogger(e);
                    }
                    return 0;
                }
            });
            // Only one upcoming programme left, so fetch a fresh schedule
            if (progLi.size() <= 1) {

                // A refresh is queued only when the network is up. From API 26 it goes through
                // enqueueWork with the _app_sync_ action; below that, startService is called with
                // the isSched extra.
                if (cls.isNetworkAvailable()) {
                    Intent serviceIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        serviceIntent = new Intent(mContext, BackGroundJobIntentService.class);
                        serviceIntent.setAction("_app_sync_");
                        BackGroundJobIntentService.enqueueWork(mContext, serviceIntent);
                    } else {
                        serviceIntent = new Intent(mContext, BackGroundService.class);
                        serviceIntent.putExtra("isSched", true);
                        mContext.startService(serviceIntent);
                    }
                }
            }

            //and also set up alarm to run for all program on the same date
            setUpNextDayAlarm();

            // Arms the alarms for every row that shares the first programme's date; an exception
            // here is printed so the first row is still returned.
            try {
                setAlarm(progLi.get(0).getpDate());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return progLi.get(0);

        } else {
            //Fetch new Schedule
            Intent serviceIntent;
            // With no programme left, a refresh is requested without checking the network, unlike
            // the branch above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                serviceIntent = new Intent(mContext, BackGroundJobIntentService.class);
                serviceIntent.setAction("_app_sync_");
                BackGroundJobIntentService.enqueueWork(mContext, serviceIntent);
            } else {
                serviceIntent = new Intent(mContext, BackGroundService.class);
                serviceIntent.putExtra("isSched", true);
                mContext.startService(serviceIntent);
            }

            return null;
        }

    }

    /**
     * Builds a JSON object {"swiftblocdb":[...]} with one entry per DCLM_REMD row in pdate order.
     * As written, "pno" takes pdate, "pcnt" takes the ptime column read with getInt, and "ptype"
     * takes prog. A JSONException returns an empty string.
     */
    public String uploadTable() {
        String outMsg = "";
        try {
            // Convert table rows to JSON array
            JSONArray jsArray = new JSONArray();

            SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery = "SELECT  * FROM " + TABLE_DLCM_LIVE + " ORDER BY pdate ASC";
            Cursor c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    JSONObject jObj1 = new JSONObject();

                    jObj1.put("pno", c.getString(c.getColumnIndex(KEY_DATE)));
                    jObj1.put("pcnt", c.getInt(c.getColumnIndex(KEY_TIME)));
                    jObj1.put("ptype", c.getString(c.getColumnIndex(KEY_PROG)));

                    jsArray.put(jObj1);

                } while (c.moveToNext());
            }
            c.close();

            JSONObject jObj2 = new JSONObject();
            jObj2.put("swiftblocdb", jsArray);
            outMsg = jObj2.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return outMsg;
    }

    /**
     * SUM gives exactly one row, so the loop runs once; with no matching prog the sum is NULL,
     * which getInt returns as 0. Unlike most methods here, exceptions reach the caller.
     */
    public int getCount(String prName) {
        int currCnt = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT SUM(ptime) AS CNTNO FROM " + TABLE_DLCM_LIVE + " WHERE prog= ?",
                new String[]{prName});

        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    currCnt = c.getInt(c.getColumnIndex("CNTNO"));

                } while (c.moveToNext());
            }
        }
        c.close();
        return currCnt;
    }

    /**
     * tblNm is pasted into the SQL, so it must be an existing table name. An unknown name throws
     * inside the try, is logged, and the method returns 0.
     */
    public int getTableCount(String tblNm) {
        int current_progCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor c = db.rawQuery(
                    "SELECT COUNT(*) AS CNTNO FROM " + tblNm, null);

            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    current_progCount = c.getInt(c.getColumnIndex("CNTNO"));

                }
                c.close();
            }
        } catch (Exception ex) {
            cls.showLog(ex);
        }
        return current_progCount;
    }

    /**
     * Drops any table named by the caller, but only bobs, bobsChapts and bobsVerses are recreated
     * here, matched without regard to case. Any other table comes back only when onCreate runs at
     * a later open.
     */
    public void reSetTable(String tblName) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tblName);

            //re-Create Table
            if (tblName.equalsIgnoreCase("bobs")) {
                db.execSQL(CREATE_BOOKS_TB);
            } else if (tblName.equalsIgnoreCase("bobsChapts")) {
                db.execSQL(CREATE_CHAPS_TB);
            } else if (tblName.equalsIgnoreCase("bobsVerses")) {
                db.execSQL(CREATE_VERSES_TB);
            }

        } catch (Exception ex) {
            cls.showLog(ex);
        }
    }


    /**
     * For each row dated mDate whose start is still ahead, arms an RTC_WAKEUP alarm 300000 ms,
     * five minutes, before it. For example, a start of 18:00 gives an alarm at 17:55. A start less
     * than five minutes away gets a trigger time already past, which AlarmManager fires at once.
     */
    public void setAlarm(String mDate) {
        ClassUtils.showLogger("setAlarm Entered:   .....");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_DLCM_LIVE + " WHERE pdate= ?", new String[]{mDate});
        PendingIntent pendingIntent;
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    try {
                        //Get the Time to set alarm
                        String checkDate = cls.getDate(c.getString(c.getColumnIndex("pdate")) + " " + c.getString(c.getColumnIndex("ptime")), true);


                        Calendar cal2 = Calendar.getInstance(TimeZone.getDefault());
                        SimpleDateFormat fSimp = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.UK);
                        Date fDate = fSimp.parse(checkDate);
                        // Formatting now and parsing it back through the same pattern drops
                        // seconds and milliseconds. At 17:59:40 the comparison uses 17:59, so an
                        // 18:00 start still counts as ahead.
                        String myDate = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.UK).format(new Date());
                        Date ssTimeUk = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.UK).parse(myDate);

                        if (ssTimeUk.getTime() < fDate.getTime()) {

                            cal2.setTimeZone(TimeZone.getDefault());
                            //Set alarm for 5 minutes before start of programme
                            cal2.setTimeInMillis(fDate.getTime() - 300000);
                            // Each field is set to the value it already holds, so the time stays
                            // at fDate minus five minutes.
                            cal2.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
                            cal2.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                            cal2.set(Calendar.SECOND, cal2.get(Calendar.SECOND));
                            Intent aIntent;
                            // Both branches end with an explicit CronTaskReceiver component and,
                            // after the setAction below, the same action.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                //Setup intent
                                aIntent = new Intent(mContext,
                                        CronTaskReceiver.class);
                            } else {

                                aIntent = new Intent("org.galrinor.apps.dclmlive.action.LAUNCH_INTENT");
                                aIntent.setClass(mContext, CronTaskReceiver.class);
                            }
                            aIntent.setAction("org.galrinor.apps.dclmlive.action.LAUNCH_INTENT");
                            aIntent.putExtra("LaunchApp", true);
                            aIntent.putExtra("programme", c.getString(c.getColumnIndex("prog")));
                            // Each row of the date gets its own request code, 901 plus its place in
                            // the result, so every programme keeps its alarm. Arming the same date
                            // again gives the same codes, and FLAG_CANCEL_CURRENT replaces them.
                            pendingIntent = PendingIntent.getBroadcast(mContext,
                                    901 + c.getPosition(), aIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                            //Get TimeInMillis for scheduling
                            long cal2Mills = cal2.getTimeInMillis();

                            //Get Alarm Manager Service
                            AlarmManager am = (AlarmManager) mContext.getSystemService(
                                    Context.ALARM_SERVICE);
                            //Set Alarm with Pending Intent
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                // Chooses the alarm call by API level: set below 19, setExact from
                                // 19 to 22, and setExactAndAllowWhileIdle from 23, which can also
                                // fire while the device is idle.
                                am.set(AlarmManager.RTC_WAKEUP, cal2Mills, pendingIntent);
                            } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                am.setExact(AlarmManager.RTC_WAKEUP, cal2Mills, pendingIntent);


                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal2Mills, pendingIntent);

                            }

                        }
                    } catch (Exception ex) {
                        // A row whose date fails to parse is logged and skipped, and the remaining
                        // rows of the date are still armed.
                        ClassUtils.showLogger("DATE PARSED " + ex);
                    }
                } while (c.moveToNext());

                //After setting up 5min before alarm, also set a next-day task to fetch new schedule
                setUpNextDayAlarm();
            }

            // setUpNextDayAlarm runs whether or not any row matched mDate.
            c.close();
        } else {
            c.close();
            //After setting up 5min before alarm, also set a next-day task to fetch new schedule
            setUpNextDayAlarm();
        }
    }

    /**
     * Queues DAILYB.ALARM work on the job intent service at every API level, without the SDK
     * switch that the refresh paths use.
     */
    private void setUpNextDayAlarm() {
        Intent serviceIntent = new Intent(mContext, BackGroundJobIntentService.class);
        serviceIntent.setAction("org.galrinor.apps.dclmlive.action.DAILYB.ALARM");
        BackGroundJobIntentService.enqueueWork(mContext, serviceIntent);
    }

    /**
     * Needs an exact text match on both pdate and ptime, and is true when at least one row
     * matches; an exception is logged and gives false.
     */
    public boolean isPresDclmSched(String whDate, String wtTime) {
        boolean pData = false;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor c = db
                    .rawQuery(
                            "SELECT * FROM " + TABLE_DLCM_LIVE + " WHERE pdate = ? AND ptime = ?",
                            new String[]{whDate, wtTime});
            if (c.getCount() > 0) {
                pData = true;
            }
            c.close();

        } catch (Exception ex) {
            cls.showLog(ex);
        }
        return pData;

    }

    /**
     * Adds one to pno_cnt on every row with this date and programme name in a single statement and
     * returns how many rows changed, 0 when none match; exceptions reach the caller.
     */
    public int updateCnt(String sSyncDate, String mProgNme) {
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement st = db.compileStatement(
                "UPDATE " + TABLE_DLCM_LIVE + " SET pno_cnt = pno_cnt + 1 WHERE pdate = ? AND prog = ?");
        st.bindAllArgsAsStrings(new String[]{sSyncDate, mProgNme});

        return st.executeUpdateDelete();
    }

    /**
     * Matches on pdate and the model's pTime field; it returns the number of rows deleted, or 0
     * when none match or an exception is logged.
     */
    public int delSwfBlkTable(ProgScheduleModel mSWFModel) {
        int chkData = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            chkData = db.delete(TABLE_DLCM_LIVE, "pdate = ? AND ptime = ?",
                    new String[]{mSWFModel.getpDate(), mSWFModel.pTime});

        } catch (Exception ex) {
            cls.showLog(ex);
        }
        return chkData;

    }

    /**
     * getReadableDatabase opens the database if it is closed, and it is then closed; the next
     * get*Database call on the helper opens it again.
     */
    public void closeDB() {
        SQLiteDatabase sDB = this.getReadableDatabase();
        if (sDB != null && sDB.isOpen()) {
            sDB.close();

        }
    }

    /**
     * BOOK SPECIFIC
     **/

    public Cursor getBookCursor() {
        // bid is renamed _id so the cursor can feed a CursorAdapter, which needs that column. The
        // caller owns the returned cursor and must close it; it is null when the query throws.
        Cursor bkCursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            bkCursor = db.rawQuery("SELECT " + bookID + " AS _id," + bookName + " FROM " + BOOKS_TB, null);

        } catch (Exception ex) {
            cls.showLog(ex);
        }

        return bkCursor;

    }

    /**
     * noc is stored as text and parsed here. No matching bid gives 0, and text that is not a
     * number throws NumberFormatException, which is logged and also gives 0.
     */
    public int getChaptsNum(String booID) {
        int chptsNo = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cu = db.rawQuery(
                    "SELECT " + numOfChapters + " FROM " + BOOKS_TB + " WHERE " + bookID
                            + " = ?", new String[]{booID});

            if (cu.getCount() > 0) {
                if (cu.moveToFirst()) {
                    chptsNo = Integer.parseInt(cu.getString(cu.getColumnIndex(numOfChapters)));

                }
            }
            cu.close();
        } catch (Exception ex) {
            cls.showLog(ex);
        }

        return chptsNo;
    }

    /**
     * Same parse rules as getChaptsNum, keyed by bid and cid; each outcome, including no row, is
     * logged through cls.
     */
    public int getChaptVersesNum(String bk, String ch) {
        int count = 0;
        cls.showLog("BK_ID " + bk + "   CH_ID " + ch);

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cu = db.rawQuery(
                    "SELECT " + numOfVerses + " FROM " + CHAPTS_TB + " WHERE " + bookID + "=? AND "
                            + chapterId + "=?", new String[]{bk, ch});
            if (cu.getCount() > 0) {
                if (cu.moveToFirst()) {
                    cls.showLog("Verse CountString: " + cu.getString(cu.getColumnIndex(numOfVerses)));
                    count = Integer.parseInt(cu.getString(cu.getColumnIndex(numOfVerses)));
                    cls.showLog("Verse Count: " + count);
                } else {
                    cls.showLog("Verse Count Move2First Failed");
                }
            } else {
                cls.showLog("Verse Count Null");
            }
            cu.close();


        } catch (Exception ex) {
            cls.showLog(ex);
        }

        return count;
    }

}
