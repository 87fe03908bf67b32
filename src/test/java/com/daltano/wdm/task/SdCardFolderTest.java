/*
 * Drives the task detail screen's edit dialog directly: a stored task is opened by id, the edit
 * menu item shows the dialog, and a folder-picker result is handed straight to the dialog
 * fragment. The test then expects a toast and a fresh folder-tree picker, which is how the dialog
 * turns away a pick it does not accept.
 */
package com.daltano.wdm.task;

import static com.daltano.wdm.task.TaskTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityTaskDetail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The edit dialog asks for the SD card root; a pick that is not the root sends the user back to the picker. */
@RunWith(RobolectricTestRunner.class)
public class SdCardFolderTest {

    @After
    public void tearDown() {
        deleteAllTasks();
    }

    @Test
    public void pickThatIsNotTheSdCardRootReopensThePicker() {
        grantStorage();
        // The task is only stored, never downloaded, so the URL only has to be well formed.
        int id = storeTask("clip", "http://127.0.0.1:1/file/clip.bin", 2, null).getId();
        ActivityTaskDetail details = Robolectric.buildActivity(ActivityTaskDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityTaskDetail.class).putExtra("id", id)).setup().get();
        details.onOptionsItemSelected(shadowOf(details).getOptionsMenu().findItem(R.id.action_edit));
        // Idling runs the pending fragment transaction, so the dialog can be found by its tag
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        details.getSupportFragmentManager().findFragmentByTag("dlg_edit_task").onActivityResult(14, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:Music")));
        // Both checks follow onActivityResult with no idling in between, so the toast and the
        // relaunch must happen inside that call.
        assertEquals(details.getString(R.string.you_can_select_sdcard), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(details).getNextStartedActivity().getAction());
    }
}
