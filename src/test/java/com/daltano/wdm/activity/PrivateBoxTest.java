/*
 * Exercises the password-protected private box across MainActivity, PrivateBoxActivity and the
 * settings screen. Each test shares one default Realm opened in setUp and deletes every task in
 * tearDown. Tasks are written with an explicit groupLevel, which the tests expect to be 4 inside
 * the box and 0 outside it. Password dialogs are found by fragment tag, filled through their
 * fields and confirmed with the positive button, and the looper is idled so the resulting activity
 * start, toast or write happens before the assertions. The stored password is read back from
 * default shared preferences as an MD5 hex string.
 */
package com.daltano.wdm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.daltano.wdm.config.ActionType;
import java.util.ArrayList;
import java.util.List;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.fragment.FragmentTask;
import com.daltano.wdm.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/**
 * The private box behind its password: registering and checking the password, the private tasks
 * listed by state and label, moving tasks in and out, pausing them all, and changing the password.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateBoxTest {

    /**
     * The form the password takes in preferences once registered or accepted.
     */
    private static final String SECRET_MD5 = "5eb65d433a752f20d1da4eb86c784c8a"; // "secret"

    private SharedPreferences prefs;
    /**
     * Opened in setUp and closed in tearDown; addTask, statusOf and the cleanup all go through
     * this one instance.
     */
    private Realm realm;

    @Before
    public void setUp() {
        // Granted before any activity is built, so the screens here start with storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.executeTransaction(r -> r.where(DownloadItem.class).findAll().deleteAllFromRealm());
        realm.close();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Looks up a dialog fragment by tag; an unknown tag throws a NullPointerException, and any
     * dialog other than a MaterialDialog throws a ClassCastException.
     */
    private static MaterialDialog dialogOf(FragmentActivity activity, String tag) {
        return (MaterialDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static EditText field(MaterialDialog dialog, int id) {
        // The password fields live in the dialog's custom view, not in its standard input.
        return (EditText) dialog.getCustomView().findViewById(id);
    }

    private static void positive(MaterialDialog dialog) {
        // A click only triggers the dialog's callback; the idle afterwards runs the work it posts.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private MainActivity openPrivateBoxFromMain() {
        // Built directly, skipping the splash, then the private box drawer item is selected as a
        // tap would; the password dialog shows as fragment "dlg_input_pass".
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.private_box));
        idle();
        return main;
    }

    private void addTask(int id, int status, int state, String label) {
        // Every field is set by hand. Creation time is the id in seconds (id 7 gives 7000 ms) so
        // tasks sort by id, and the long multiplication keeps large ids from overflowing int.
        DownloadItem item = new DownloadItem();
        item.setId(id);
        item.setName("file" + id);
        item.setUrl("https://files.example/file" + id);
        item.setGroupLevel(status);
        item.setCreatedAt(new java.util.Date(id * 1000L));
        item.setState(state);
        item.setLabel(label);
        item.setSaveDir(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath());
        item.setTempDir(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
        realm.executeTransaction(r -> r.copyToRealm(item));
    }

    private int statusOf(int id) {
        // Reads the task's current groupLevel from Realm; an id with no task makes findFirst
        // return null and throws.
        return realm.where(DownloadItem.class).equalTo("id", id).findFirst().groupLevel;
    }

    private static int listed(Fragment fragment) {
        // Counts the adapter's items rather than laid-out rows, so no layout is needed, but any
        // header row is included in the count.
        return ((RecyclerView) fragment.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private static Fragment tab(FragmentActivity activity, int position) {
        return (Fragment) MainActivity.findFragmentAtPosition(activity.getSupportFragmentManager(), position);
    }

    /** Long-presses the first row, as the list's gesture detector reports it. */
    private static void longPressFirstRow(Fragment fragment) {
        // The event is placed one pixel inside the first child, so a lookup by position lands on
        // that row.
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        View row = list.getChildAt(0);
        ((FragmentTask) fragment).onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                row.getX() + 1, row.getY() + 1, 0));
        idle();
    }

    private void waitForStatus(int id, int status) {
        // Polls for up to 5 s, because the move may reach Realm after the click returns; on
        // timeout the final assertion reports the value actually stored.
        long deadline = System.currentTimeMillis() + 5000;
        while (statusOf(id) != status && System.currentTimeMillis() < deadline) idle();
        assertEquals(status, statusOf(id));
    }

    @Test
    public void registeredPasswordOpensThePrivateBox() {
        MainActivity main = openPrivateBoxFromMain();
        MaterialDialog dialog = dialogOf(main, "dlg_input_pass");
        View register = dialog.getActionButton(DialogAction.POSITIVE);
        // As asserted here, a five-letter password keeps the register button disabled, as does a
        // confirmation that differs only by case. Six matching letters enable it: text1 holds the
        // password and text2 the confirmation.
        field(dialog, android.R.id.text1).setText("short");
        assertFalse(register.isEnabled());
        field(dialog, android.R.id.text1).setText("secret");
        field(dialog, android.R.id.text2).setText("secreT");
        assertFalse(register.isEnabled());
        field(dialog, android.R.id.text2).setText("secret");
        assertTrue(register.isEnabled());
        positive(dialog);
        // Registering stores the hash and then starts PrivateBoxActivity.
        assertEquals(SECRET_MD5, prefs.getString("private_box_password", null));
        assertEquals(PrivateBoxActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        // commit() writes synchronously, so the activity finds a stored password and shows the
        // single-field check instead of registration.
        prefs.edit().putString("private_box_password", SECRET_MD5).commit();
        MainActivity main = openPrivateBoxFromMain();
        MaterialDialog dialog = dialogOf(main, "dlg_input_pass");
        dialog.getInputEditText().setText("secret1");
        positive(dialog);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A wrong password only toasts and starts nothing; the dialog can be opened again and the
        // right password then gets through.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onNavigationItemSelected(new RoboMenuItem(R.id.private_box));
        idle();
        dialog = dialogOf(main, "dlg_input_pass");
        dialog.getInputEditText().setText("secret");
        positive(dialog);
        assertEquals(PrivateBoxActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privateTasksAreListedByStateAndLabel() {
        // Ids 1 to 4 have groupLevel 4 with states 3, 4, 8 and 9; id 5 has groupLevel 0. The
        // labels are work, home, work, none and work.
        addTask(1, 4, 3, "work");
        addTask(2, 4, 4, "home");
        addTask(3, 4, 8, "work");
        addTask(4, 4, 9, null);
        addTask(5, 0, 3, "work");
        PrivateBoxActivity box = Robolectric.buildActivity(PrivateBoxActivity.class).setup().get();
        idle();
        // Tab 0 expects 4 tasks, so task 5 outside the box is left out. Each of tabs 1 to 4
        // expects exactly one task.
        int[] expected = {4, 1, 1, 1, 1};
        for (int position = 0; position < 5; position++) {
            box.tabs.getTabAt(position).select();
            idle();
            assertEquals("tab " + position, expected[position], listed(tab(box, position)));
        }
        Menu labels = box.navigationView.getMenu();
        // Three drawer entries, with "home" second, taken from the labels of the boxed tasks.
        assertEquals(3, labels.size());
        assertEquals("home", labels.getItem(1).getTitle().toString());
        // Selecting the third entry narrows every tab. The counts match the label "work": tab 4
        // drops to 0 because its task has no label, tab 3 keeps task 3, and tab 0 shows tasks 1
        // and 3.
        box.onNavigationItemSelected(labels.getItem(2));
        idle();
        assertEquals(0, listed(tab(box, 4)));
        assertEquals(1, listed(tab(box, 3)));
        box.tabs.getTabAt(0).select();
        idle();
        assertEquals(2, listed(tab(box, 0)));
    }

    @Test
    public void taskMovesIntoAndOutOfThePrivateBox() {
        addTask(7, 0, 4, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Fragment all = tab(main, 0);
        assertEquals(2, listed(all)); // the header row and the task
        RecyclerView list = all.getView().findViewById(R.id.recycler_view);
        // Child 0 is the header row, so child 1 is the task that gets long-pressed.
        View row = list.getChildAt(1);
        ((FragmentTask) all).onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.getX() + 1, row.getY() + 1, 0));
        idle();
        ((FragmentTask) all).onActionItemClicked(null, new RoboMenuItem(R.id.action_move_to_private_box));
        // Moving a task into the box sets its groupLevel to 4.
        waitForStatus(7, 4);

        PrivateBoxActivity box = Robolectric.buildActivity(PrivateBoxActivity.class).setup().get();
        idle();
        Fragment privateAll = tab(box, 0);
        assertEquals(1, listed(privateAll));
        longPressFirstRow(privateAll);
        ((FragmentTask) privateAll).onActionItemClicked(null, new RoboMenuItem(R.id.action_move_out_private_box));
        // Moving out asks for confirmation first; confirming the latest dialog sets groupLevel
        // back to 0.
        positive((MaterialDialog) ShadowDialog.getLatestDialog());
        waitForStatus(7, 0);
    }

    @Test
    public void pauseAllSendsTheCommandToTheService() {
        PrivateBoxActivity box = Robolectric.buildActivity(PrivateBoxActivity.class).setup().get();
        idle();
        final List<Intent> commands = new ArrayList<>();
        // Registered after the box is built, so only the command sent by the pause action is
        // counted.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter("receive_task_from_activity_to_service"));
        box.onOptionsItemSelected(new RoboMenuItem(R.id.action_pause));
        idle();
        assertEquals(1, commands.size());
        // In the box, pause sends STOP_ALL_PRIVATE exactly once instead of the main screen's
        // per-list commands.
        assertEquals(ActionType.STOP_ALL_PRIVATE,
                commands.get(0).getParcelableExtra("receive_task_from_activity_to_service"));
    }

    @Test
    public void changePasswordChecksTheOldOneAndStoresTheNew() {
        prefs.edit().putString("private_box_password", SECRET_MD5).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                        .putExtra("screen_key", "screen_private_box")).setup().get();
        idle();
        ((android.support.v7.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("Settings")).findPreference("private_box_password").performClick();
        idle();
        MaterialDialog dialog = dialogOf(settings, "dlg_change_pass");
        // android.R.id.input takes the old password; text1 and text2 take the new one and its
        // confirmation.
        field(dialog, android.R.id.input).setText("secret1");
        field(dialog, android.R.id.text1).setText("better1");
        field(dialog, android.R.id.text2).setText("better1");
        positive(dialog);
        // A wrong old password leaves the stored hash as it was and keeps the dialog open for
        // another try.
        assertEquals(SECRET_MD5, prefs.getString("private_box_password", null));
        assertTrue(dialog.isShowing());

        // Only the old-password field changes; the new fields still hold "better1" from the first
        // attempt.
        field(dialog, android.R.id.input).setText("secret");
        positive(dialog);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        // The new password is stored as its MD5 hex string.
        assertEquals(org.apache.commons.codec.digest.DigestUtils.md5Hex("better1"), prefs.getString("private_box_password", null));
    }
}
