/*
 * Exercises the task edit dialog opened from a task's details screen, from input checks through
 * saving to the database. Each test stores tasks through TaskTestSupport, opens ActivityTaskDetail
 * for one id, and opens the edit dialog from its options menu. Where needed, it also opens the
 * part dialog from the edit dialog's toolbar. Edited values reach Realm only after the positive
 * button is clicked, and the tests take a non-null segment as the sign that the save finished.
 * Tasks are deleted after every test so that names never clash across tests.
 */
package com.daltano.wdm.task;

import static com.daltano.wdm.task.TaskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appyvet.materialrangebar.RangeBar;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityTaskDetail;
import com.daltano.wdm.core.model.DownloadItem;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The details menu edits a task: name checks, URL, label, folder, and the part and byte range. */
@RunWith(RobolectricTestRunner.class)
public class EditTaskTest {

    @After
    public void tearDown() {
        // Removes every stored task so that each test starts with an empty database and no name
        // clashes.
        deleteAllTasks();
    }

    @Test
    public void editRenamesRelabelsMovesAndSetsPart() throws Exception {
        grantStorage();
        // A second task named other with the same .bin extension, so that renaming clip to other
        // triggers the duplicate-name error.
        storeTask("other", "http://127.0.0.1:1/file/other.bin", 2, null);
        DownloadItem stored = storeTask("clip", "http://127.0.0.1:1/file/clip.bin", 2, "work");
        int id = stored.getId();
        Realm realm = Realm.getDefaultInstance();
        // Gives the task a content length of 100_000 inside a transaction, before the details
        // screen is built and loads it.
        realm.executeTransaction(r -> task(r, id).setContentLength(100_000));
        File folder = new File(stored.getSaveDir(), "films");
        folder.mkdirs();

        ActivityTaskDetail details = details(id);
        MaterialDialog dialog = edit(details);
        TextInputLayout name = view(dialog, R.id.til_name), url = view(dialog, R.id.til_url);
        TextView ext = view(dialog, R.id.tv_extension);
        assertEquals("clip", name.getEditText().getText().toString());
        // The name field holds only the base name; the extension is shown apart from it.
        assertEquals(".bin", ext.getText().toString());

        // Each setText runs the field's check at once, so the error text and the positive button's
        // state can be asserted right away.
        name.getEditText().setText("");
        assertEquals("Enter a name", String.valueOf(name.getError()));
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        name.getEditText().setText("other");
        // Name and extension are checked together: other plus .bin clashes with the stored other
        // task.
        assertEquals("A task named other.bin already exists in this folder", String.valueOf(name.getError()));
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        name.getEditText().setText("movie");
        url.getEditText().setText("not a url");
        // A valid name alone is not enough, because a URL that does not parse keeps the positive
        // button disabled too.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        url.getEditText().setText("http://127.0.0.1:1/file/movie.bin");
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        ((TextView) dialog.findViewById(R.id.editor_label)).setText("home");

        setPartTwo(details, dialog);
        // Choosing part 2 appends the part number, padded to three digits, after the extension, so
        // .bin becomes .bin.002.
        assertEquals(".bin.002", ext.getText().toString());

        dialog.findViewById(R.id.btn_browse_dir).performClick();
        idle();
        // The browse click only opens the chooser; its folder callback is then called directly
        // with the new folder.
        details.onFolderSelection(null, folder);
        assertEquals(folder.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.tv_dir_path)).getText().toString());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The save is awaited by polling for up to 5000 ms until the task has a segment, which it
        // lacked before the edit.
        waitFor("saved", 5_000, () -> task(realm, id).getSegment() != null);
        DownloadItem task = task(realm, id);
        assertEquals("movie", task.getName());
        assertEquals("http://127.0.0.1:1/file/movie.bin", task.getUrl());
        assertEquals("home", task.getLabel());
        assertEquals(folder.getAbsolutePath(), task.getSaveDir());
        assertEquals(2, task.getSegment().getPartNumber());
        // The 25 and 75 pins chosen in the part dialog are stored as percentages.
        assertEquals(25, task.getSegment().getStartPercent());
        assertEquals(75, task.getSegment().getEndPercent());
        realm.close();
    }

    @Test
    public void partOfFileWithoutExtensionTakesOneDot() throws Exception {
        grantStorage();
        // The URL's last path element has no extension, which is the case this test covers.
        int id = storeTask("clip", "http://127.0.0.1:1/file/clip", 2, null).getId();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> task(r, id).setContentLength(100_000));
        ActivityTaskDetail details = details(id);
        MaterialDialog dialog = edit(details);
        setPartTwo(details, dialog);
        // With no extension before it, the part suffix stands alone after a single dot.
        assertEquals(".002", ((TextView) view(dialog, R.id.tv_extension)).getText().toString());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("saved", 5_000, () -> task(realm, id).getSegment() != null);
        // The stored full file name is the base name followed by that suffix.
        assertEquals("clip.002", task(realm, id).getFullFileName());
        realm.close();
    }

    /**
     * Builds the details screen for one task, passing its id in the id extra, and runs setup so
     * that its options menu exists.
     */
    private static ActivityTaskDetail details(int id) {
        return Robolectric.buildActivity(ActivityTaskDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityTaskDetail.class).putExtra("id", id)).setup().get();
    }

    /** The details menu's Edit, and the edit dialog it shows. */
    private static MaterialDialog edit(ActivityTaskDetail details) {
        // Calls onOptionsItemSelected with the real menu item so the same handler as a tap runs.
        // idle then commits the dialog fragment's transaction so it can be found by tag.
        details.onOptionsItemSelected(shadowOf(details).getOptionsMenu().findItem(R.id.action_edit));
        idle();
        DialogFragment edit = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("dlg_edit_task");
        return (MaterialDialog) edit.getDialog();
    }

    /** Sets part 2 of the file, from 25% to 75%, in the part dialog of the edit dialog's menu. */
    private static void setPartTwo(ActivityTaskDetail details, MaterialDialog dialog) {
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_file_part, 0);
        // Lets the part dialog fragment's transaction run so that it can be found by tag.
        idle();
        MaterialDialog part = (MaterialDialog) ((DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag("DialogTaskPart")).getDialog();
        ((SwitchCompat) part.findViewById(R.id.enable_part)).setChecked(true);
        ((RangeBar) part.findViewById(R.id.range_picker)).setRangePinsByIndices(25, 75);
        ((SeekBar) part.findViewById(R.id.part_seek_bar)).setProgress(2);
        // Progress 2 on the seek bar must show as part number 2 before the choice is confirmed.
        assertEquals("2", ((TextView) part.findViewById(R.id.tv_part_number)).getText().toString());
        // Confirming hands the choice back to the edit dialog, which then updates its extension
        // view.
        part.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends android.view.View> T view(android.app.Dialog dialog, int id) {
        // An unchecked cast to whatever view type the caller assigns; a wrong type fails with
        // ClassCastException at the call site.
        return (T) dialog.findViewById(id);
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as fragment commits and posted UI
        // updates.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
