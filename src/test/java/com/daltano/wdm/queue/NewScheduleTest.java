/*
 * Creates and edits schedules through DialogNewSchedule. The first test picks a task, a label, the
 * now box and a 1 h 30 min pause, and sees a time 30 s ahead refused. It then saves tomorrow at
 * 10:15, checks the stored row and the alarm, and fires that alarm into AppReceiver to see
 * DownloadService started with SCHEDULE_NOW. The second test opens the edit dialog, saves the
 * activity state, sends it through a Parcel as the system does while the process is gone, restores
 * it, and checks that saving writes to the same schedule.
 */
package com.daltano.wdm.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.dialog.DialogNewSchedule;
import com.daltano.wdm.fragment.FragmentSchedule;
import com.daltano.wdm.receiver.AppReceiver;
import com.daltano.wdm.service.DownloadService;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NewScheduleTest {

    @After
    public void tearDown() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.where(DownloadQueue.class).findAll().deleteAllFromRealm());
        realm.close();
    }

    @Test
    public void scheduleRefusesTimeUnderAMinuteAheadThenSetsAlarmThatStartsTheTask() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        int task = Jobs.task(realm, "song", "http://127.0.0.1:9/song.mp3");
        MainActivity activity = Jobs.main();
        Jobs.drawer(activity, R.id.schedule);
        activity.findViewById(R.id.fab).performClick();
        Jobs.idle();
        // The dialog is added to the framework FragmentManager, so it is looked up there.
        DialogNewSchedule fragment = (DialogNewSchedule) activity.getFragmentManager().findFragmentByTag("dlg_add_new_sch");
        MaterialDialog dialog = (MaterialDialog) fragment.getDialog();
        // Saving stays disabled until a task or queue has been picked.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        // Pick the task.
        dialog.findViewById(R.id.btn_browse_task_queue).performClick();
        Jobs.idle();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = (RecyclerView) picker.findViewById(R.id.recycler_view);
        // The checkbox in row 0 picks the only seeded task.
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.checkbox).performClick();
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        Jobs.idle();
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.editor_label)).setText("night");
        ((CheckBox) dialog.findViewById(R.id.schedule_now)).setChecked(true);

        // Pause after 1 h 30 min.
        dialog.findViewById(R.id.btn_dlg_pause_after).performClick();
        MaterialDialog pause = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) pause.findViewById(R.id.hr_picker)).setValue(1);
        ((NumberPicker) pause.findViewById(R.id.min_picker)).setValue(30);
        // One hour and 30 minutes is saved later as 5400 seconds (3600 + 30 × 60).
        pause.getActionButton(DialogAction.POSITIVE).performClick();
        Jobs.idle();

        // Today, 30 seconds from now, is refused.
        Calendar soon = Calendar.getInstance();
        // Only 30 seconds ahead, which is under the one-minute margin, so saving shows a toast and
        // stores no row.
        soon.add(Calendar.SECOND, 30);
        setWhen(activity, dialog, soon);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Jobs.idle();
        assertEquals(activity.getString(R.string.select_valid_time), ShadowToast.getTextOfLatestToast());
        assertEquals(0, realm.where(DownloadQueue.class).count());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 15);
        tomorrow.set(Calendar.SECOND, 0);
        // Seconds and milliseconds are zeroed because the time picker reports seconds as 0 and the
        // stored time is compared exactly.
        tomorrow.set(Calendar.MILLISECOND, 0);
        setWhen(activity, dialog, tomorrow);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Jobs.await(5000, () -> realm.where(DownloadQueue.class).count() == 1);
        DownloadQueue schedule = realm.where(DownloadQueue.class).findFirst();
        assertEquals("night", schedule.getLabel());
        assertEquals(5400, schedule.getPauseSeconds());
        assertEquals(tomorrow.getTimeInMillis(), schedule.getWhen());
        assertEquals(task, schedule.getItem().getId());
        assertEquals(2, realm.where(DownloadItem.class).equalTo("id", task).findFirst().getGroupLevel());

        // The alarm goes off: the system hands its broadcast to the app's receiver.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The alarm may be set only after the save finishes, so it is polled.
        Jobs.await(5000, () -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(tomorrow.getTimeInMillis(), alarm.getTriggerAtMs());
        // The intent inside the alarm's PendingIntent is the broadcast the system would send when
        // the alarm goes off.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Services started earlier are cleared, so the next started service can only come from the
        // receiver.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        new AppReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        Jobs.await(5000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertEquals(ActionType.SCHEDULE_NOW, start.getParcelableExtra("receive_task_from_activity_to_service"));
        // The scheduleId extra names the saved row; 0 is the value read when the extra is missing.
        assertEquals(schedule.getId(), start.getIntExtra("scheduleId", 0));
        realm.close();
    }

    @Test
    public void editDialogRestoredAfterProcessDeathSavesItsSchedule() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        int task = Jobs.task(realm, "song", "http://127.0.0.1:9/song.mp3");
        // A schedule one hour ahead with label "work" for the seeded task; its id is used at the
        // end to check the edit.
        int id = ScheduleListTest.schedule(realm, System.currentTimeMillis() + 3600_000L, "work",
                realm.where(DownloadItem.class).equalTo("id", task).findFirst(), null);
        Jobs.grant();
        // The controller is kept so the same activity can later save its state and be destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Jobs.drawer(controller.get(), R.id.schedule);
        FragmentSchedule tasks = Jobs.shown(controller.get(), FragmentSchedule.class);
        RecyclerView list = tasks.getView().findViewById(R.id.recycler_view);
        // The list must have its adapter and two child views; the long press goes to the second,
        // at index 1.
        Jobs.await(5000, () -> list.getAdapter() != null && list.getChildCount() == 2);
        Jobs.longPress(list, list.getChildAt(1));
        tasks.editSelected();
        Jobs.idle();

        // The system keeps the saved state as a Parcel while the process is gone.
        Bundle state = new Bundle();
        // State is saved before the activity is torn down, in the order the system uses.
        controller.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The read position goes back to the start so the Bundle is read from the beginning.
        parcel.setDataPosition(0);
        // Reading from the Parcel rebuilds every value in the saved state, as a real restore
        // would; the test's class loader resolves the app's classes.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        // setup(restored) hands the Bundle to the new activity, and its fragment manager brings
        // back the open edit dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        Jobs.idle();
        DialogNewSchedule edit = (DialogNewSchedule) activity.getFragmentManager().findFragmentByTag("dlg_add_new_sch");
        MaterialDialog editor = (MaterialDialog) edit.getDialog();
        ((EditText) editor.findViewById(R.id.editor_label)).setText("home");
        editor.getActionButton(DialogAction.POSITIVE).performClick();
        // The same id now holds "home", so the restored dialog updated the existing row rather
        // than adding one.
        Jobs.await(5000, () -> "home".equals(realm.where(DownloadQueue.class).equalTo("id", id).findFirst().getLabel()));
        realm.close();
    }

    /** Sets the date and the time as the two pickers report a user's choice. */
    private static void setWhen(MainActivity activity, MaterialDialog dialog, Calendar when) {
        // Each picker is opened by its button, then its listener is called directly with the
        // chosen values.
        dialog.findViewById(R.id.btn_dlg_sch_date).performClick();
        Jobs.idle();
        DatePickerDialog date = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("picker_sch_date");
        // The month goes through as Calendar's zero-based value.
        date.getOnDateSetListener().onDateSet(date, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.dismiss();
        dialog.findViewById(R.id.btn_dlg_sch_time).performClick();
        Jobs.idle();
        TimePickerDialog time = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag("picker_sch_time");
        // Hour and minute come from when, and seconds are always 0.
        time.getOnTimeSetListener().onTimeSet(time, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), 0);
        time.dismiss();
        // Lets the dialog finish handling both picks before the caller saves.
        Jobs.idle();
    }
}
