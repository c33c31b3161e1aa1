/*
 * Acts on intent extras. When "fOpen" is set, it opens the folder that holds the file at "fpath",
 * or the file itself with a MIME type guessed from the "ftype" extension. When "actCancel" is set
 * with a task ID, it asks whether to cancel a download. A chooser result of OK finishes the
 * activity.
 */
package org.galrinor.apps.dclmlive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class OpenFileActivity extends Activity {
    /**
     * Request code checked in onActivityResult; it only needs to be unique within this activity.
     */
    private static final int FILE_OPENED = 919;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When fOpen is true, both extras must be present, since ft and fp are used without null
        // checks.
        String ft = getIntent().getStringExtra("ftype");
        String fp = getIntent().getStringExtra("fpath");
        boolean fOpen = getIntent().getBooleanExtra("fOpen",false);

        if(fOpen) {
            String type = "";
            //Check Types
            type = ft.equalsIgnoreCase("png") | ft.equalsIgnoreCase("jpg") | ft.equalsIgnoreCase("jpeg") | ft.equalsIgnoreCase("gif") ? "image/*" : type;
            type = ft.equalsIgnoreCase("aac") | ft.equalsIgnoreCase("mp3") | ft.equalsIgnoreCase("3gpp") | ft.equalsIgnoreCase("amr") | ft.equalsIgnoreCase("wma") ? "audio/*" : type;
            type = ft.equalsIgnoreCase("mp4") | ft.equalsIgnoreCase("avi") | ft.equalsIgnoreCase("wmv") | ft.equalsIgnoreCase("mov") ? "video/*" : type;
            type = ft.equalsIgnoreCase("flv") | ft.equalsIgnoreCase("mp4") ? "video/*" : type;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File f = new File(fp);
            // The first attempt asks for a viewer of the parent directory path as a folder.
            intent.setDataAndType(Uri.parse(f.getParent()), "resource/folder");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //Open the containing folder if an app can show it, otherwise open the file itself
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                startActivityForResult(Intent.createChooser(intent, "View File Location"), FILE_OPENED);
            } else {
                intent.setDataAndType(Uri.fromFile(f), type);
                startActivityForResult(Intent.createChooser(intent, "View File"), FILE_OPENED);
            }
        }
        boolean actCancel = getIntent().getBooleanExtra("actCancel",false);
        if(actCancel) {
            // A task ID of -1 means none was given, so no dialog is shown.
            int ftid = getIntent().getIntExtra("ftaskID",-1);
            if(ftid == -1) {
                super.onCreate(savedInstanceState);
                return;
            }
            final File f = new File(fp);
            new AlertDialog.Builder(this)
                    .setTitle("Cancel Download?")
                    .setMessage(f.getName())
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OpenFileActivity.this.finish();
                            return;
                        }

                    })
                    .setPositiveButton("Yes, Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();


        }



        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the chooser request closes this activity; a cancelled chooser
        // leaves it open.
        if (resultCode == Activity.RESULT_OK && requestCode == FILE_OPENED) {

            finish();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
