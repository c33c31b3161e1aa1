/*
 * Robolectric tests that drive recording through the main screen's menu. Start, pause, resume and
 * stop each make or close a part file. Stopping shows the "save" dialog for one part or the
 * "merge" dialog for several. The save helper fills each part with known bytes, types a name and
 * presses OK. The tests then check the dialog messages and the exact contents of the DCLM_Live
 * folder.
 */
package org.galrinor.apps.dclmlive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private StartActivity main;
    private File folder;

    @Before
    public void setUp() {
        // Host.start resets the shared state before launchMain grants the permissions and opens
        // the screen.
        Host.start();
        main = Host.launchMain();
        // getRootDir also creates the folder. The tests compare its whole listing, so any file
        // left over fails them.
        folder = new ClassUtils(main).getRootDir();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void recordPauseResumeStopAndSaveLeaveOneFileWithBothParts() throws Exception {
        menu(R.id.recStart);
        assertTrue(recording());
        menu(R.id.recPause);
        menu(R.id.recResume);
        menu(R.id.recStop);
        assertFalse(recording());

        // The merge dialog lives in the support fragment manager, while the single-part "save"
        // dialog is found in the platform one.
        SaveRecordedFileDialogMerge merge = mergeDialog();
        List<String> parts = merge.getArguments().getStringArrayList("fnList");
        // One pause and resume splits the recording in two, so two parts.
        assertEquals(2, parts.size());
        // The name has two spaces. The saved file shows that this run becomes one underscore and
        // that ".mp3" is added.
        save(merge.getView(), parts, "sunday  service");
        assertEquals("File Saved Successful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Only the merged file is left, so the parts are removed once they are joined.
        assertArrayEquals(new String[]{"sunday_service.mp3"}, folder.list());
        // The parts are joined byte for byte in list order, with nothing between them.
        assertEquals("part 0|part 1|", read(new File(folder, "sunday_service.mp3")));
    }

    @Test
    public void onePartIsRenamedInItsFolder() throws Exception {
        menu(R.id.recStart);
        menu(R.id.recStop);
        SaveRecordedFileDialog save = (SaveRecordedFileDialog) main.getFragmentManager().findFragmentByTag("save");
        List<String> part = Collections.singletonList(save.getArguments().getString("fName"));
        // With one part there is no merge: the part is renamed in place and its bytes stay as they
        // are.
        save(save.getView(), part, "midweek");
        assertArrayEquals(new String[]{"midweek.mp3"}, folder.list());
        assertEquals("part 0|", read(new File(folder, "midweek.mp3")));
    }

    @Test
    public void threePartsMergeInOrderAndLeaveNoOtherFile() throws Exception {
        menu(R.id.recStart);
        menu(R.id.recPause);
        menu(R.id.recResume);
        menu(R.id.recPause);
        menu(R.id.recResume);
        menu(R.id.recStop);
        SaveRecordedFileDialogMerge merge = mergeDialog();
        // Two pause and resume pairs give three parts.
        save(merge.getView(), merge.getArguments().getStringArrayList("fnList"), "sermon");
        assertArrayEquals(new String[]{"sermon.mp3"}, folder.list());
        assertEquals("part 0|part 1|part 2|", read(new File(folder, "sermon.mp3")));
    }

    @Test
    public void aMissingPartSavesNothingAndKeepsTheOtherPart() throws Exception {
        menu(R.id.recStart);
        menu(R.id.recPause);
        menu(R.id.recResume);
        menu(R.id.recStop);
        SaveRecordedFileDialogMerge merge = mergeDialog();
        List<String> parts = merge.getArguments().getStringArrayList("fnList");
        // Only the first part is written, so the second part's file does not exist. The merge then
        // fails: the dialog stays open and the written part stays in the folder.
        save(merge.getView(), parts.subList(0, 1), "sermon");
        assertTrue(merge.getDialog().isShowing());
        assertArrayEquals(new String[]{new File(parts.get(0)).getName()}, folder.list());
    }

    @Test
    public void emptyNameAsksForOneAndCancelCloses() throws Exception {
        menu(R.id.recStart);
        menu(R.id.recStop);
        SaveRecordedFileDialog save = (SaveRecordedFileDialog) main.getFragmentManager().findFragmentByTag("save");
        List<String> part = Collections.singletonList(save.getArguments().getString("fName"));
        // An empty name brings up "File Name Missing" and leaves the part under its own name.
        save(save.getView(), part, "");
        assertEquals("File Name Missing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(new File(part.get(0)).getName(), folder.list()[0]);

        // The cancel button closes the dialog.
        save.getView().findViewById(R.id.subCbut).performClick();
        assertFalse(save.getDialog().isShowing());
    }

    /**
     * Idling the main looper lets the work the menu item posts run before the test checks
     * anything.
     */
    private void menu(int item) {
        shadowOf(main).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SaveRecordedFileDialogMerge mergeDialog() {
        return (SaveRecordedFileDialogMerge) main.getSupportFragmentManager().findFragmentByTag("merge");
    }

    /**
     * The recording state is a flag in the default preferences, and it counts as false when
     * missing.
     */
    private boolean recording() {
        return ClassUtils.getSharedPref(main).getBoolean("_DCLM_REC_", false);
    }

    /** Writes each part's bytes, as the microphone would have, then saves under the name. */
    private static void save(View dialog, List<String> parts, String name) throws Exception {
        // Writing creates each part file, so a part left out of the list never exists on disk.
        for (int i = 0; i < parts.size(); i++) {
            Files.write(new File(parts.get(i)).toPath(), ("part " + i + "|").getBytes(StandardCharsets.UTF_8));
        }
        ((EditText) dialog.findViewById(R.id.bno)).setText(name);
        dialog.findViewById(R.id.subOkBut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
