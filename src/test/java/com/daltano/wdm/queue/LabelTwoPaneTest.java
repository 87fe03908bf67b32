package com.daltano.wdm.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.fragment.FragmentLabel;
import com.daltano.wdm.fragment.FragmentLabelDetails;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Label details beside the label list where the resources say tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class LabelTwoPaneTest {

    @Test
    public void labelDetailsOpenBesideTheListRenameAndDelete() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        int task = Jobs.task(realm, "a", "http://127.0.0.1:9/a.zip");
        realm.executeTransaction(r -> r.where(DownloadItem.class).equalTo("id", task).findFirst().setLabel("work"));
        MainActivity main = Jobs.main();
        Jobs.drawer(main, R.id.labels);
        FragmentLabel labels = (FragmentLabel) main.getSupportFragmentManager().findFragmentByTag("tag_master");
        RecyclerView list = labels.getView().findViewById(R.id.recycler_view);
        Jobs.await(5000, () -> list.getChildCount() == 1);

        Jobs.tap(list, list.getChildAt(0));
        assertNull(shadowOf(main).getNextStartedActivity());
        FragmentLabelDetails details = (FragmentLabelDetails) main.getSupportFragmentManager().findFragmentByTag("details_label");
        Toolbar toolbar = details.getView().findViewById(R.id.toolbar);
        assertEquals("work", toolbar.getTitle());
        RecyclerView tasks = details.getView().findViewById(R.id.recycler_view);
        Jobs.await(5000, () -> tasks.getChildCount() == 1);

        toolbar.getMenu().performIdentifierAction(R.id.action_edit_label, 0);
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText(" job ");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        Jobs.await(5000, () -> "job".equals(toolbar.getTitle()));
        Jobs.await(5000, () -> "job".equals(((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString()));

        toolbar.getMenu().performIdentifierAction(R.id.action_delete_label, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Jobs.await(5000, () -> main.getSupportFragmentManager().findFragmentByTag("details_label") == null);
        assertNull(realm.where(DownloadItem.class).equalTo("id", task).findFirst().getLabel());
        Jobs.await(5000, () -> list.getChildCount() == 0);
        realm.close();
    }
}
