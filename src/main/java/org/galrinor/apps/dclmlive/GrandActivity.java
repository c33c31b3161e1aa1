/*
 * Main screen activity. onCreate applies the theme from the night-mode setting, shows the webcast
 * fragment under WEB_TAG, registers for the update check and loads the next programme on a
 * background task. Menu items either show the schedule, flip night mode and rebuild the activity,
 * or go to the webcast fragment's record handler. optInOut flips the "notify_prog" preference and
 * queues the daily-alarm job. The update check and the next-programme lookup run on each create,
 * including each recreate().
 */
package org.galrinor.apps.dclmlive;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.share.widget.ShareDialog;
import com.ixrofen.apps.db.ProgScheduleModel;
import com.ixrofen.apps.db.SwSqliteDb;

/**
 * The main screen: the webcast view, the next programme above it, and a menu for the schedule,
 * night mode and message recording. The fragments it hosts cast their activity to this class.
 */
public class GrandActivity extends AppCompatActivity
        implements ForceUpdateChecker.OnUpdateNeededListener {

    /**
     * Tag under which onCreate adds the webcast fragment; onOptionsItemSelected finds it again by
     * this tag to pass on record items.
     */
    private static final String WEB_TAG = "webcast";
    public ShareDialog shareDialog;
    private ClassUtils cls;
    private TextView nextProg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainApplication app = MainApplication.getInstance();
        // The theme has to be set before super.onCreate and setContentView, because views take
        // their theme when they are inflated; the night-mode item depends on this, since
        // recreate() runs this line again with the new setting.
        setTheme(app.getAppTheme(!app.isNightModeEnabled()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        cls = new ClassUtils(this);
        nextProg = findViewById(R.id.nextProg);
        shareDialog = new ShareDialog(this);
        // After recreate() or a configuration change the fragment manager restores the webcast
        // fragment itself, so adding it again here would put a second copy on the back stack.
        if (savedInstanceState == null) {
            showFragment(new LoadViewFragment(), WEB_TAG);
        }
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
        new NextSchedTask().execute();
    }

    private void showFragment(Fragment fragment, String tag) {
        // Every fragment shown, the first webcast view included, becomes one back-stack entry; the
        // schedule is added with a null tag.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag).commit();
    }

    /** Back closes the screen above the webcast view, and leaves the app from the webcast view. */
    @Override
    public void onBackPressed() {
        // The webcast view is entry one, so popping it would leave content_frame empty. For
        // example, with the schedule shown the count is 2 and Back pops to the webcast; at 1 the
        // activity finishes.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuSched) {
            showFragment(ScheduleFrag.newInstance(), null);
        } else if (id == R.id.menuNight) {
            // The new value is saved under "ngton" so it outlasts the process, and set on
            // MainApplication so that onCreate reads it when recreate() runs.
            boolean night = !MainApplication.getInstance().isNightModeEnabled();
            cls.saveBoolSharedPref("ngton", night);
            MainApplication.getInstance().setNightModeEnabled(night);
            recreate();
        } else {
            // Any other item, such as the record items, goes to the webcast fragment; if that
            // fragment is not found, the item is passed to the framework.
            LoadViewFragment web = (LoadViewFragment) getFragmentManager().findFragmentByTag(WEB_TAG);
            if (web == null) {
                return super.onOptionsItemSelected(item);
            }
            web.onRecordAction(id);
        }
        return true;
    }

    public Animation FadeIn() {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    }

    public Animation FadeOut() {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    /** Asks whether to turn programme reminders on or off, then sets or cancels the daily alarm. */
    public void optInOut() {
        // Reminders count as on until the user turns them off.
        final boolean on = cls.getSharedPref().getBoolean("notify_prog", true);
        new AlertDialog.Builder(this)
                .setTitle("Programme Reminders")
                .setMessage(on ? "Reminders are on. Turn them off?" : "Reminders are off. Turn them on?")
                .setNeutralButton("Cancel", null)
                .setPositiveButton(on ? "Turn Off" : "Turn On", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The job is queued in both cases. The flag is written first, and apply()
                        // updates the in-memory preferences at once, before enqueueWork.
                        cls.saveBoolSharedPref("notify_prog", !on);
                        Intent intent = new Intent(getApplicationContext(), BackGroundJobIntentService.class);
                        intent.setAction("org.galrinor.apps.dclmlive.action.DAILYB.ALARM");
                        BackGroundJobIntentService.enqueueWork(getApplicationContext(), intent);
                    }
                }).show();
    }

    @Override
    public void onUpdateNeeded(final String updateUrl, String message) {
        // Not cancelable, so the only way out is Update, which opens updateUrl with whatever
        // handles ACTION_VIEW.
        new AlertDialog.Builder(this)
                .setTitle("Update Available")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                    }
                }).show();
    }

    /**
     * The database read runs off the main thread; onPostExecute runs on the main thread and is the
     * only place that touches nextProg.
     */
    private class NextSchedTask extends AsyncTask<Void, Void, ProgScheduleModel> {
        @Override
        protected ProgScheduleModel doInBackground(Void... params) {
            return SwSqliteDb.getInstance(GrandActivity.this).getNextSched();
        }

        @Override
        protected void onPostExecute(ProgScheduleModel next) {
            // With no next programme, the text stays as the layout set it.
            if (next != null) {
                // For a time of "20:00" this reads "Next: <name> by 20:00 GMT (<local date and
                // time>)". getDate turns the GMT date and time into local time, and gives "" if
                // they are malformed, which leaves empty brackets.
                nextProg.setText("Next: " + next.getpName() + " by " + next.getpTime() + " GMT ("
                        + cls.getDate(next.getpDate() + " " + next.getpTime(), false) + ")");
            }
        }
    }
}
