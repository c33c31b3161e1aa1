/*
 * Keeps the app's local book, chapter and verse tables filled and, on request, fetches a program
 * schedule from a web endpoint into the database, all on the IntentService worker thread.
 * onHandleIntent creates the shared ClassUtils and SwSqliteDb helpers, then checks each table's
 * row count and rebuilds any table whose count is off from a bundled CSV raw resource. It then
 * downloads the schedule when the intent asks for it. The HTTP helpers share the url, conn, os and
 * writer fields: urlBeginSet opens a POST connection, and each caller then writes its form query,
 * closes the stream and reads the reply. Further helpers check for an app update, pick another app
 * package to suggest, download a file into Downloads and scan a bundled text asset.
 */
package org.galrinor.apps.dclmlive;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.opencsv.CSVReader;
import com.ixrofen.apps.db.AppModel;
import com.ixrofen.apps.db.BooksModel;
import com.ixrofen.apps.db.ChaptersModel;
import com.ixrofen.apps.db.ProgScheduleModel;
import com.ixrofen.apps.db.SwSqliteDb;
import com.ixrofen.apps.db.VersesModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackGroundService extends IntentService {

    /**
     * Built anew at the start of every intent; the helper methods use it for logging and shared
     * preferences, so they depend on onHandleIntent having set it first.
     */
    ClassUtils cls;
    SwSqliteDb swSql;
    URL url;
    /**
     * Replaced by every urlBeginSet call, so only one request can be in progress at a time through
     * these fields.
     */
    HttpsURLConnection conn;
    BufferedWriter writer;
    OutputStream os;
    /**
     * Fixed when the service instance is created, as a two-digit year, month and day formatted
     * with UK locale rules.
     */
    final String tStamp = new SimpleDateFormat("yy-MM-dd", Locale.UK).format(new Date());
    /**
     * Each flag is raised before its job starts, so a second check made by the same service
     * instance does not start that job again.
     */
    private boolean isResBookRunning = false, isDlSchedRunning = false;
    private boolean isResChaptsRunning = false, isResVersesRunning = false;

    public BackGroundService() {
        super("BackGroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception other than the interrupt caught around each table step ends up in the
        // outer catch, which logs it and returns, so later tables and the schedule download are
        // skipped.
        try {
            cls = new ClassUtils(getApplicationContext());
            swSql = SwSqliteDb.getInstance(getApplicationContext());

            /*
             * RE-LOAD TABLES
             */
            try {
                //check BOOKS table
                int tbCountBob = swSql.getTableCount("bobs");
                // The books table must hold exactly 66 rows; any other count, higher or lower,
                // empties the table and reloads it from the CSV.
                if (tbCountBob != 66 && !isResBookRunning) {
                    isResBookRunning = true;
                    // The table is emptied before the import because each row is inserted again;
                    // without the reset a partial table would end up with duplicates.
                    swSql.reSetTable("bobs");
                    // Each reload waits half a second after the reset before importing. An
                    // interrupt during this wait skips that import but is caught here, so the next
                    // table is still checked.
                    Thread.sleep(500);
                    procBooks();
                }
            } catch (InterruptedException ex) {
                ClassUtils.showLogger(ex);
            }

            try {
                //check CHAPTERS table
                int tbCountBobChapt = swSql.getTableCount("bobsChapts");

                // Chapters need exactly 1189 rows, which matches the 1189 data rows procChapts
                // reads at most.
                if (tbCountBobChapt != 1189 && !isResChaptsRunning) {
                    isResChaptsRunning = true;
                    swSql.reSetTable("bobsChapts");
                    Thread.sleep(500);
                    procChapts();
                }
            } catch (InterruptedException ex) {
                ClassUtils.showLogger(ex);
            }

            try {
                //check VERSES table
                int tbCountBobVerses = swSql.getTableCount("bobsVerses");

                // Verses are only reloaded when below 30999 rows, so a table that already holds
                // more than that but not every row is kept as it is.
                if (tbCountBobVerses < 30999 && !isResVersesRunning) {
                    isResVersesRunning = true;
                    swSql.reSetTable("bobsVerses");
                    Thread.sleep(500);
                    procVerses();
                }
            } catch (InterruptedException ex) {
                ClassUtils.showLogger(ex);
            }

            // The schedule is only fetched when the caller set the boolean extra isSched to true;
            // without the extra the default false skips it.
            if (intent.getBooleanExtra("isSched", false)) {
                dlSchedule();
            }

        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
            return;
        }

        try {
            "procghs".equals(intent.getAction());
        } catch (Exception e) {
        }

    }

    /**
     * Posts a version check with the package name, current version code and the stored _APID_
     * value, and stores what the server sends back in shared preferences.
     */
    private void chk4Update() {
        try {
            urlBeginSet(ClassUtils.WEB_URL);
            final String params = new Uri.Builder()
                    .appendQueryParameter("opt", "chkVer")
                    .appendQueryParameter("pkgName", cls.getAppPackageName())
                    .appendQueryParameter("curVer", cls.getAppVersionCode() + "")
                    .appendQueryParameter("swid", cls.getSharedPref().getString("_APID_", "")).build().getEncodedQuery();
            writer.write(params);
            writer.flush();
            writer.close();
            os.close();

            //getting response code
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            String resp = "";

            while ((line = br.readLine()) != null) {
                resp += line;
            }
            ClassUtils.showLogger("chk4Update() CHECKUPDATE  ***      " + resp);
            if (!resp.equalsIgnoreCase("")) {

                // Replies that look like an HTML page are not parsed but still lead on to getApps.
                if (!resp.contains("<head>") && !resp.contains("<html>")) {
                    try {
                        // Expects at least six fields separated by %%. For example
                        // "12%%notes%%img%%title%%desc%%0" stores 12 and notes, then, because the
                        // sixth field is not 1, stores img, title and desc and clears
                        // is_prog_expired. With fewer fields the index access throws, which the
                        // inner catch logs after the earlier fields have already been saved.
                        String resps[] = resp.split("%%");
                        cls.saveStrSharedPref("_NVERCODE", resps[0]);
                        cls.saveStrSharedPref("_NVERFEAT", resps[1]);
                        if (resps[5].equals("1")) {
                            //set flag for updates
                            cls.saveBoolSharedPref("is_prog_expired", true);
                        } else {
                            cls.saveStrSharedPref(ClassUtils._UPC_PROG_IMG_URL_, resps[2]);
                            cls.saveStrSharedPref(ClassUtils._UPC_PROG_TITLE_, resps[3]);
                            cls.saveStrSharedPref(ClassUtils._UPC_PROG_DESC_, resps[4]);
                            //set flag for updates
                            cls.saveBoolSharedPref("is_prog_expired", false);

                        }

                    } catch (Exception e) {
                        ClassUtils.showLogger(e);
                    }
                }

            }
            getApps();
        } catch (Exception e) {
            cls.showLog(e);
        }

    }

    /**
     * Only does anything while is_prog_expired is set. It then asks the server for a JSON object
     * whose myapps array lists package names and image URLs, and stores one of them under
     * app_down.
     */
    private void getApps() {
        String resp = "";
        if (cls.getSharedPref().getBoolean("is_prog_expired", false)) {
            try {

                urlBeginSet("");
                final String params = new Uri.Builder()
                        .appendQueryParameter("opt", "getApps")
                        .appendQueryParameter("pkgName", cls.getAppPackageName())
                        .appendQueryParameter("swid", cls.getSharedPref().getString("_APID_", "")).build().getEncodedQuery();
                writer.write(params);
                writer.flush();
                writer.close();
                os.close();

                //getting response code
                final int resp_code = conn.getResponseCode();
                ClassUtils.showLogger("getApps()   URL RESP SYNC  ***" + conn.getResponseMessage());
                if (resp_code == HttpURLConnection.HTTP_OK) {
                    List<AppModel> appList = new ArrayList<>();

                    final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        resp += line;
                    }
                    ClassUtils.showLogger("getApps() response  ***      " + resp);
                    final JSONArray jArray = new JSONObject(resp).getJSONArray("myapps");
                    String pkg_name, img_url;
                    for (int iCnt = 0; iCnt < jArray.length(); iCnt++) {
                        try {
                            final JSONObject jObj = jArray.getJSONObject(iCnt);
                            pkg_name = jObj.getString("pkgname");
                            img_url = jObj.getString("upc_prog_img_url");
                            // Empty package names and this app's own package are left out of the
                            // candidate list.
                            if (!pkg_name.isEmpty() && !pkg_name.equals(cls.getAppPackageName())) {
                                appList.add(new AppModel(pkg_name, img_url));
                            }
                        } catch (JSONException ex) {
                            cls.showLog(ex);
                        }
                    }

                    /*
                    * CHECK FOR BIBLE
                     */
                    boolean isAppStored = false;
                    if (appList.size() > 0) {
                        // The package apps.syst.com.devbib comes first. While it is not installed,
                        // only that package can be stored, and only when the server listed it.
                        // Once it is installed, the first listed package that does not contain
                        // e.churchapps.dclmghs and is not installed is stored instead.
                        if (!appInstalledOrNot("apps.syst.com.devbib")) {
                            for (AppModel app : appList) {
                                if (app.getAppPkgName().equals("apps.syst.com.devbib")) {
                                    cls.saveStrSharedPref("app_down", app.getAppPkgName());
                                    cls.saveStrSharedPref(ClassUtils._UPC_PROG_IMG_URL_, app.getAppImgUrl());
                                    isAppStored = true;
                                    break;
                                }
                            }

                        } else {
                            /*
                            *CHECK FOR OTHER APPS
                             */
                            for (AppModel app : appList) {
                                if (!app.getAppPkgName().contains("e.churchapps.dclmghs") && !appInstalledOrNot(app.getAppPkgName())) {
                                    cls.saveStrSharedPref("app_down", app.getAppPkgName());
                                    cls.saveStrSharedPref(ClassUtils._UPC_PROG_IMG_URL_, app.getAppImgUrl());
                                    isAppStored = true;
                                    break;
                                }
                            }

                        }

                        // isAppStored is true only when some package was stored as app_down.
                        if (!isAppStored) {
                            cls.saveBoolSharedPref("is_prog_expired", true);
                        }
                    }
                }
            } catch (Exception ex) {
                cls.showLog(ex);
            } finally {
                isDlSchedRunning = false;
            }
        }

    }

    /**
     * Treats a successful PackageManager lookup as installed; NameNotFoundException means no
     * package of that name is present on the device.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Posts a downSched request and inserts every entry of the reply's dclmlivedb array as a
     * schedule row. The running flag is raised at the start and always cleared in finally, even
     * when the request fails.
     */
    private void dlSchedule() {
        String resp = "";
        ClassUtils.showLogger("dlSchedule() Entered... ");

        try {
            isDlSchedRunning = true;
            urlBeginSet("");
            final String params = new Uri.Builder()
                    .appendQueryParameter("opt", "downSched")
                    .appendQueryParameter("swid", cls.getSharedPref().getString("_APID_", "")).build().getEncodedQuery();
            writer.write(params);
            writer.flush();
            writer.close();
            os.close();

            // With any status other than 200, nothing is read and no rows are inserted.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    resp += line;
                }
                br.close();
                cls.showLog("DLSCHEDULE FOR LOOP:\t\t" + resp);
                JSONObject jObj = new JSONObject(resp);
                JSONArray jArray = jObj.getJSONArray("dclmlivedb");
                for (int iCnt = 0; iCnt < jArray.length(); iCnt++) {
                    // Each entry is parsed on its own, so one entry that lacks a key is logged and
                    // skipped while the others are still inserted.
                    try {
                        jObj = jArray.getJSONObject(iCnt);
                        final String id = jObj.getString("did");
                        final String pdate = jObj.getString("pdate");
                        final String ptime = jObj.getString("ptime");
                        final String prog_name = jObj.getString("prog");
                        final String prog_repeat = jObj.getString("prepeat");
                        final String prog_tag = jObj.getString("prog_tag");
                        final String prog_img_url = jObj.getString("prog_img_url");

                        ProgScheduleModel psm = new ProgScheduleModel(id, pdate, ptime, prog_name, prog_repeat, prog_tag, prog_img_url);
                        swSql.insProgSched(psm);
                    } catch (JSONException ex) {
                        cls.showLog(ex);
                    }
                }
            }
        } catch (Exception ex) {
            cls.showLog(ex);
        } finally {
            isDlSchedRunning = false;
        }

    }

    /**
     * Downloads the file at ClassUtils.KJV_URL into a hidden .kjv file in the public Downloads
     * folder, replacing any earlier copy.
     */
    private void dLFile() {
        try {

            final URL url = new URL(ClassUtils.KJV_URL);
            // Opens one connection just to read the advertised length; the data itself comes
            // through a second connection opened by openStream. If the server gives no length, the
            // value is -1 and creating the buffer throws, which the catch logs.
            int file_size = url.openConnection().getContentLength();
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".kjv");
            if (file.exists()) {
                file.delete();
            }
            DataInputStream stream = new DataInputStream(url.openStream());
            byte[] buffer = new byte[file_size];
            // readFully fills exactly file_size bytes and throws EOFException if the stream ends
            // sooner.
            stream.readFully(buffer);
            stream.close();

            DataOutputStream fos = new DataOutputStream(new FileOutputStream(file));
            fos.write(buffer);
            fos.flush();
            fos.close();
            cls.showLog("kjv File size: " + file.length());

            // The downloaded flag is only set when the written file length matches the advertised
            // size.
            if (file.exists() && file.length() == file_size) {

                cls.saveBoolSharedPref(ClassUtils._KJV_DWN_, true);
            }
        } catch (Exception ex) {
            cls.showLog(ex);
        }

    }

    /**
     * An empty argument selects ClassUtils.WEB_URL. Opening the output stream here starts the
     * request, so callers must write their parameters, flush and close before they read the
     * response code. On an IOException the error is logged and the earlier field values stay in
     * place. A URL that is not HTTPS fails the cast, and that exception reaches the caller's
     * catch.
     */
    private void urlBeginSet(String web_url) {
        try {
            if (web_url.isEmpty()) {
                url = new URL(ClassUtils.WEB_URL);
            } else {
                url = new URL(web_url);
            }
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        } catch (IOException ex) {
            ClassUtils.showLogger(ex);
        }
    }


    /**
     * Reads books.csv from the raw resources, skips its header row and inserts one row per line
     * through a single BooksModel that is refilled each time.
     */
    private final void procBooks() {
        try {
            InputStream inputStream = getApplicationContext().getResources().openRawResource(R.raw.books);
            CSVReader csvFile = new CSVReader(new BufferedReader(new InputStreamReader(inputStream)));

            String[] nextLine;
            BooksModel bm = new BooksModel();
            SwSqliteDb bdb = SwSqliteDb.getInstance(getApplicationContext());
            int cnt = 0;
            while ((nextLine = csvFile.readNext()) != null) {
                if (cnt != 0) {
                    bm.setBookID(nextLine[0]);
                    bm.setBookName(nextLine[1]);
                    bm.setNumOfChapters(nextLine[2]);
                    // Column 3 is not read; the book fields come from columns 0 to 2 and 4 to 6,
                    // so a line with fewer than seven columns throws and ends the whole import.
                    bm.setShortName(nextLine[4]);
                    bm.setOsisName(nextLine[5]);
                    bm.setTestament(nextLine[6]);
                    cls.showLog(bm.toString());
                    /*
                    * INSERTING
                     */
                    cls.showLog("   " + bdb.insBooks(bm));
                }
                cnt++;
                // The header makes cnt 1, so stopping at 67 limits the import to 66 data rows,
                // matching the count onHandleIntent checks.
                if (cnt == 67) {
                    break;
                }
            }
            csvFile.close();
        } catch (Exception ex) {
            cls.showLog(ex);
        }
    }

    private final void procChapts() {
        try {
            InputStream inputStream = getApplicationContext().getResources().openRawResource(R.raw.chapters);
            CSVReader csvFile = new CSVReader(new BufferedReader(new InputStreamReader(inputStream)));

            String[] nextLine;
            ChaptersModel cm = new ChaptersModel();
            SwSqliteDb bdb = SwSqliteDb.getInstance(getApplicationContext());
            int cnt = 0;
            while ((nextLine = csvFile.readNext()) != null) {
                if (cnt != 0) {
                    cm.setBookID(nextLine[0]);
                    cm.setChapterID(nextLine[1]);
                    cm.setNumOfVerses(nextLine[2]);
                    cls.showLog(cm.toString());
                    /*
                    * INSERTING
                     */
                    cls.showLog("   " + bdb.insChapts(cm));
                }
                cnt++;
                // Stopping at 1190 limits the import to 1189 chapter rows after the header.
                if (cnt == 1190) {
                    break;
                }
            }
            csvFile.close();
        } catch (Exception ex) {
            cls.showLog(ex);
        }
    }

    /**
     * Imports verses.csv inside transactions, committing in batches so that a long import does not
     * keep one huge transaction open.
     */
    private final void procVerses() {
        try {
            InputStream inputStream = getApplicationContext().getResources().openRawResource(R.raw.verses);
            CSVReader csvFile = new CSVReader(new BufferedReader(new InputStreamReader(inputStream)));

            String[] nextLine;
            VersesModel vm;
            SwSqliteDb bdb = SwSqliteDb.getInstance(getApplicationContext());
            final SQLiteDatabase db = bdb.getWritableDatabase();

            int cnt = 0;
            db.beginTransaction();
            while ((nextLine = csvFile.readNext()) != null) {
                // The header only raises cnt to 1. Each inserted verse raises it again, so cnt
                // ends as one more than the number of rows inserted.
                if (cnt != 0) {
                    try {
                        vm = new VersesModel();
                        vm.setVerseID(nextLine[0]);
                        vm.setBookID(nextLine[1]);
                        vm.setChapterID(nextLine[2]);
                        vm.setVerseNum(nextLine[3]);
                        vm.setOsisRef(nextLine[4]);
                        vm.setVerseText(nextLine[5]);
                    /*
                    * INSERTING
                     */
                        bdb.insVerses(vm);
                        // A row whose setters or insert throw is logged and not counted, which
                        // keeps cnt from reaching the final total.
                        cnt++;
                        // Because the header already counts as 1, the first commit happens after
                        // 999 verses and each later one after a further 1000, with a 200 ms pause
                        // before the next transaction begins.
                        if (cnt % 1000 == 0) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            Thread.sleep(200);
                            db.beginTransaction();
                            ClassUtils.showLogger("procVerses() - " + cnt);
                        }
                    } catch (Exception ex) {
                        ClassUtils.showLogger(ex);
                    }

                } else {
                    cnt++;
                }

            }
            // Commits the last, partial batch that the modulo check did not reach.
            db.setTransactionSuccessful();
            db.endTransaction();
            csvFile.close();

            ClassUtils.showLogger("Bible:  " + cnt);
            // bible_set is only saved when exactly 31102 verses were inserted after the header;
            // any skipped row leaves it unset.
            if (cnt == 31103) {
                cls.saveBoolSharedPref("bible_set", true);

            }
        } catch (Exception ex) {
            cls.showLog(ex);
        }
    }


    /**
     * Works the same way as the no-argument download, but fetches from file_url and logs the
     * advertised size before downloading; the result is still written to .kjv in Downloads.
     */
    private void dLFile(String file_url, String file_name) {
        try {
            final URL url = new URL(file_url);
            int file_size = url.openConnection().getContentLength();
            cls.showLog("conn File size: " + file_size);

            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".kjv");
            if (file.exists()) {
                file.delete();
            }
            DataInputStream stream = new DataInputStream(url.openStream());
            byte[] buffer = new byte[file_size];
            stream.readFully(buffer);
            stream.close();

            DataOutputStream fos = new DataOutputStream(new FileOutputStream(file));
            fos.write(buffer);
            fos.flush();
            fos.close();
            cls.showLog("kjv File size: " + file.length());

            if (file.exists() && file.length() == file_size) {
                cls.saveBoolSharedPref(ClassUtils._KJV_DWN_, true);
            }
        } catch (Exception ex) {
            cls.showLog(ex);
        }

    }

    /**
     * Scans the kjv asset for distinct book names and logs each one the first time it appears.
     * Empty lines and lines starting with -- are skipped.
     */
    private void setKjv() {
        try {

            InputStream is = getApplicationContext().getAssets().open("kjv");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            List<String> books = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.trim().startsWith("--")) {
                    final String words[] = line.split(":");

                    int word_len = words[0].length();

                    short cnt = 0;
                    StringBuilder sb = new StringBuilder();
                    // The first character is always kept, even a digit, and later digits are
                    // dropped. For example "1John3" gives "1John" and "Gen1" gives "Gen".
                    for (char chars : words[0].toCharArray()) {
                        if (cnt == 0) {
                            sb.append(chars);
                            cnt++;
                        } else {
                            if (!TextUtils.isDigitsOnly(chars + "")) {
                                sb.append(chars);
                            }

                        }
                    }
                    // A linear contains check on the list keeps only the first occurrence of each
                    // name, in the order the names appear in the file.
                    if (!books.contains(sb.toString())) {
                        books.add(sb.toString());
                        cls.showLog("Books: " + sb.toString());

                    }


                }
            }
        } catch (Exception ex) {
            cls.showLog(ex);
        }
    }


}
