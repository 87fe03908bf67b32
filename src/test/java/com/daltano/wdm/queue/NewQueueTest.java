/*
 * Adds a queue from the queue list's floating button. The name, label and the trial and frequency
 * seek bars are filled in and saved, and the stored DownloadTask row is checked. A second dialog
 * then gets a name that differs only in letter case, and the test checks that the error shows, the
 * button stays disabled and the dialog stays open.
 */
package com.daltano.wdm.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.core.model.DownloadTask;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewQueueTest {

    @Test
    public void fabOnQueueListAddsQueueAndRefusesEmptyOrTakenName() throws Exception {
        MainActivity activity = Jobs.main();
        Jobs.drawer(activity, R.id.queue);
        activity.findViewById(R.id.fab).performClick();
        Jobs.idle();
        MaterialDialog dialog = (MaterialDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dlg_add_new_queue")).getDialog();
        TextInputLayout name = (TextInputLayout) dialog.findViewById(R.id.til_name);
        // With the name empty, the positive button starts disabled.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        name.getEditText().setText("Music");
        ((EditText) dialog.findViewById(R.id.editor_label)).setText("work");
        ((SeekBar) dialog.findViewById(R.id.seekbar_trial)).setProgress(3);
        ((SeekBar) dialog.findViewById(R.id.seekbar_frequency)).setProgress(2);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The dialog closes once the queue is saved, so its dismissal is what the test waits for.
        Jobs.await(5000, () -> !dialog.isShowing());

        Realm realm = Realm.getDefaultInstance();
        DownloadTask queue = realm.where(DownloadTask.class).equalTo("name", "Music").findFirst();
        assertNotNull(queue);
        assertEquals("work", queue.getLabel());
        // The seek bar progress values 3 and 2 are stored as they are.
        assertEquals(3, queue.getTrial());
        assertEquals(2, queue.getFrequency());
        realm.close();

        activity.findViewById(R.id.fab).performClick();
        Jobs.idle();
        MaterialDialog again = (MaterialDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dlg_add_new_queue")).getDialog();
        TextInputLayout name2 = (TextInputLayout) again.findViewById(R.id.til_name);
        // "music" is refused because "Music" exists, so the name check ignores letter case.
        name2.getEditText().setText("music");
        assertEquals(activity.getString(R.string.queue_name_exists), name2.getError().toString());
        assertFalse(again.getActionButton(DialogAction.POSITIVE).isEnabled());
        assertTrue(again.isShowing());
    }
}
