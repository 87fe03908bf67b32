/*
 * Shows a dialog that creates or edits a timed schedule for downloads, saves it to Realm and arms
 * an AlarmManager broadcast for each saved entry. All user choices live in a Parcelable
 * ScheduleBuilder, which ScheduleBuilder.show passes in the fragment arguments. The date, time,
 * pause, label and item-picker callbacks each write into that builder, and the positive button
 * reads it back. Saving runs as an async Realm transaction that creates one DownloadQueue per
 * selected id, or updates one existing entry when editing; the success callback then schedules
 * alarms and may navigate to the result. The item picker lists DownloadItem or DownloadTask rows
 * through ScheduleItemAdapter, whose checkbox state is mirrored into the builder's taskIds or
 * queueIds set.
 */
package com.daltano.wdm.dialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.util.DialogUtils;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.TaskStatus;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.fragment.FragmentLabel;
import com.daltano.wdm.model.DateEntry;
import com.daltano.wdm.receiver.AppReceiver;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.xpece.android.support.widget.XpAppCompatSpinner;

/**
 * Acts as its own listener for both pickers, so date and time choices go straight into the builder
 * and the on-screen labels.
 */
public class DialogNewSchedule extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Views bound by ButterKnife from the custom view in onCreateDialog; they stay null until that
     * bind runs.
     */
    @BindView(android.R.id.text1) TextView title;
    @BindView(R.id.tv_task_queue_name) TextView name;
    @BindView(R.id.editor_label) EditText editText;
    @BindView(R.id.tv_sch_date) TextView date;
    @BindView(R.id.tv_sch_time) TextView time;
    @BindView(R.id.schedule_now) CheckBox cbNow;
    @BindView(R.id.tv_pause_after) TextView tvPauseAfter;

    /**
     * Kept so the item picker's dismiss listener can enable or disable this dialog's positive
     * button.
     */
    private MaterialDialog dialog;
    /**
     * Single holder of the form state; every callback reads or writes it, and the positive button
     * builds the saved entries from it.
     */
    private ScheduleBuilder builder;

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        // Stores only the chosen day, at 00:00:00 local time; the hour and minute come from
        // builder.hour and builder.minute and are merged in when the user confirms. Milliseconds
        // keep the current clock's value here and are zeroed at save.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        builder.startTimeMillis = calendar.getTimeInMillis();
        date.setText(java.text.DateFormat.getDateInstance().format(calendar.getTime()));
    }

    @Override
    public void onTimeSet(TimePickerDialog timePickerDialog, int hourOfDay, int minute, int second) {
        // Only the hour and minute are kept in the builder; the calendar is used just to format
        // the label in the device's 12- or 24-hour style.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        time.setText(DateFormat.getTimeFormat(getActivity()).format(calendar.getTime()));
        builder.minute = minute;
        builder.hour = hourOfDay;
    }

    @OnClick(R.id.btn_browse_label) void browseLabel() {
        // With no saved labels a toast is shown instead of a list. Picking a label sets the edit
        // text, which fires labelChanged and so updates builder.label.
        if (builder.labels.isEmpty()) Toast.makeText(getActivity(), R.string.no_labels_added, Toast.LENGTH_SHORT).show();
        else new MaterialDialog.Builder(getActivity())
                .title(R.string.saved_labels)
                .items(builder.labels)
                .itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                editText.setText(charSequence.toString());
            }
        }).show();
    }

    @OnTextChanged(R.id.editor_label) void labelChanged(CharSequence text) {
        // Stored trimmed; a label that is blank after trimming is saved as null.
        builder.label = text.toString().trim();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder comes from the arguments set in ScheduleBuilder.show, so the dialog needs
        // those arguments to be created.
        builder = getArguments().getParcelable("builder_sch");
        final BaseActivity activity = (BaseActivity) getActivity();
        // autoDismiss is off so a rejected date or time leaves the dialog open; the success
        // callback and the cancel button dismiss it themselves.
        dialog = new MaterialDialog.Builder(activity)
                .positiveText(builder.editing ? android.R.string.ok : R.string.add)
                .negativeText(android.R.string.cancel)
                .autoDismiss(false)
                .customView(ViewUtils.createToolbarLayout(activity, R.layout.dialog_add_schedule,
                        builder.editing ? R.string.edit_schedule : R.string.new_schedule), false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Combines the stored day with the stored hour and minute, dropping
                        // seconds and milliseconds; a day D with 14:30 gives D at 14:30:00.000.
                        final Calendar chosenCal = Calendar.getInstance();
                        chosenCal.setTimeInMillis(builder.startTimeMillis);
                        chosenCal.set(Calendar.SECOND, 0);
                        chosenCal.set(Calendar.MILLISECOND, 0);
                        chosenCal.set(Calendar.HOUR_OF_DAY, builder.hour);
                        chosenCal.set(Calendar.MINUTE, builder.minute);

                        // The chosen moment must lie more than 59 seconds ahead: with the clock at
                        // 10:00:30, a choice of 10:01 is only 30 seconds away and is rejected,
                        // while 10:02 passes.
                        if (chosenCal.getTimeInMillis() <= System.currentTimeMillis() + 59000) {
                            Toast.makeText(activity, R.string.select_valid_time, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Calendar currentCal = Calendar.getInstance();
                            // A second check rejects a day in the current year whose day of year
                            // is earlier than today's.
                            if (currentCal.get(Calendar.YEAR) == chosenCal.get(Calendar.YEAR) &&
                                    chosenCal.get(Calendar.DAY_OF_YEAR) < currentCal.get(Calendar.DAY_OF_YEAR)) {
                                Toast.makeText(activity, R.string.select_valid_date, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        // Read once before the async transaction so the saved active flag and the
                        // alarm decision use the same value.
                        final boolean startNow = cbNow.isChecked();
                        // One slot per selected id when creating, taking taskIds whenever it is
                        // non-empty and queueIds otherwise, or a single slot when editing. Three
                        // checked rows in task mode give an array of three.
                        final DownloadQueue[] scheduleEntries = new DownloadQueue[!builder.editing ? (!
                                builder.taskIds.isEmpty() ?
                                builder.taskIds : builder.queueIds).size() : 1];
                        // Opened on this thread only to start the async transaction; the
                        // transaction body receives its own instance on Realm's background thread,
                        // and this one is closed in onSuccess.
                        final Realm realm = Realm.getDefaultInstance();
                        Realm.Transaction transaction = new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                if (builder.editing) {
                                    // Editing updates the existing entry found by
                                    // builder.scheduleId in place.
                                    DownloadQueue scheduleEntry = realm.where(DownloadQueue.class)
                                            .equalTo("id", builder.scheduleId)
                                            .findFirst();
                                    scheduleEntry.setLabel(StringUtils.isBlank(builder.label) ? null : builder.label);
                                    // Pause is stored in seconds: 1 hour 30 minutes gives 3600 +
                                    // 1800 = 5400.
                                    scheduleEntry.setPauseSeconds(builder.pauseHours * 3600 + builder.pauseMinutes * 60);
                                    scheduleEntry.setWhen(chosenCal.getTimeInMillis());
                                    scheduleEntry.setActive(startNow);
                                    realm.insertOrUpdate(scheduleEntry);
                                    // The array is read in onSuccess after this background
                                    // transaction ends, so it receives the result of copy() rather
                                    // than the object bound to this Realm instance.
                                    scheduleEntries[0] = scheduleEntry.copy();
                                } else {
                                    // Same rule as the array size: taskIds wins when non-empty, so
                                    // the loop count matches the array length.
                                    boolean tasksMode = !builder.taskIds.isEmpty();
                                    int index = 0;
                                    Set<Integer> ids = tasksMode ?
                                            builder.taskIds : builder.queueIds;
                                    for (Integer id : ids) {
                                        DownloadQueue scheduleEntry = new DownloadQueue();
                                        // Every new entry gets a fresh id, which later also serves
                                        // as the request code of its alarm's PendingIntent.
                                        scheduleEntry.setId(DownloadManager.idGenerator.nextScheduleId());
                                        scheduleEntry.setLabelAndWhen(StringUtils.isBlank(builder.label) ? null : builder.label,
                                                chosenCal.getTimeInMillis());
                                        scheduleEntry.setPauseSeconds(builder.pauseHours * 3600 + builder.pauseMinutes * 60);
                                        scheduleEntry.setActive(startNow);
                                        if (tasksMode) {
                                            // In this mode the id names a DownloadItem; its group
                                            // level becomes 2 if it was 0 and 3 otherwise.
                                            scheduleEntry.setItem(realm.where(DownloadItem.class)
                                                    .equalTo("id", id)
                                                    .findFirst());
                                            scheduleEntry.getItem().setGroupLevel(
                                                    scheduleEntry.getItem().getGroupLevel() == 0 ? 2 : 3);
                                        } else {
                                            // Otherwise the id names a DownloadTask, which is
                                            // flagged as scheduled.
                                            scheduleEntry.setQueue(realm.where(DownloadTask.class)
                                                    .equalTo("id", (int) id)
                                                    .findFirst());
                                            scheduleEntry.getQueue().setScheduled(true);
                                        }
                                        realm.insertOrUpdate(scheduleEntry);

                                        scheduleEntries[index] = scheduleEntry.copy();
                                        index++;
                                    }
                                }
                            }
                        };
                        Realm.Transaction.OnSuccess onSuccess = new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // Closes the instance opened before the transaction; from here on
                                // only the copies in scheduleEntries are read.
                                realm.close();
                                AlarmManager alarmManager = ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
                                Intent filterIntentQueue;
                                PendingIntent filterPendingIntentQueue;
                                for (DownloadQueue scheduleEntry : scheduleEntries) {
                                    filterIntentQueue = new Intent(activity, AppReceiver.class)
                                            .putExtra("scheduleId", scheduleEntry.getId());
                                    // The schedule id is the request code, so each entry has its
                                    // own PendingIntent, and FLAG_UPDATE_CURRENT lets a second
                                    // request for the same id replace the extras rather than add
                                    // another intent.
                                    filterPendingIntentQueue = PendingIntent.getBroadcast(activity, scheduleEntry.getId(), filterIntentQueue, PendingIntent.FLAG_UPDATE_CURRENT);
                                    // When editing, any alarm already armed for this entry is
                                    // cancelled first; if the start-now box is unchecked no new
                                    // alarm is set, so the entry is left without one.
                                    if (builder.editing)
                                        alarmManager.cancel(filterPendingIntentQueue);
                                    // RTC_WAKEUP fires at the wall-clock time from getWhen and
                                    // wakes the device if it is asleep.
                                    if (startNow) alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleEntry.getWhen(), filterPendingIntentQueue);
                                }

                                // Navigation happens only for new schedules, only while the
                                // activity reports itself visible, and only when the preference,
                                // which defaults to true, is on.
                                if (activity.isVisible()) {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                    if (!builder.editing && prefs.getBoolean("auto_open_details_on_added", true)) {
                                        // A single new entry opens its detail page with the linked
                                        // item's id and true, or the linked queue's id and false;
                                        // several entries open the schedule list instead.
                                        if (scheduleEntries.length == 1) {
                                            ((MainActivity) activity).navigator
                                                    .openSchedule(scheduleEntries[0].getId(),
                                                            scheduleEntries[0].getItem() != null ?
                                                                    scheduleEntries[0].getItem().getId() :
                                                                    scheduleEntries[0].getQueue().getId(),
                                                            scheduleEntries[0].getItem() == null ? false : true
                                                    );
                                        } else {
                                            ((MainActivity) activity).navigator.showSchedules();
                                        }
                                    }
                                }
                                // Dismissed only after the save has succeeded.
                                materialDialog.dismiss();
                            }
                        };
                        realm.executeTransactionAsync(transaction, onSuccess);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                })
                .build();
        // Binds the fields declared above; every view access below depends on this call.
        ButterKnife.bind(this, dialog.getCustomView());
        cbNow.setTypeface(ResourcesCompat.getFont(activity, R.font.hind_vadodara));
        int color = DialogUtils.resolveColor(activity, R.attr.colorAccent);
        MDTintHelper.setTint(cbNow, color);
        name.setText(builder.name);
        editText.setText(builder.label);
        // Adding is possible only once some task or queue id is selected; editing needs no
        // selection.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(builder.editing || (!builder.taskIds.isEmpty() || !builder.queueIds.isEmpty()));

        // The title names the kind of target selected, checking taskIds first.
        if (!builder.taskIds.isEmpty()) this.title.setText(R.string.task);
        else if (!builder.queueIds.isEmpty()) this.title.setText(R.string.queue);
        // The target cannot be changed while editing, so its browse button is hidden.
        dialog.getCustomView().findViewById(R.id.btn_browse_task_queue).setVisibility(builder.editing ? View.GONE : View.VISIBLE);

        // Both labels come from startTimeMillis, which for a new schedule is the current minute.
        date.setText(java.text.DateFormat.getDateInstance().format(builder.startTimeMillis));
        time.setText(DateFormat.getTimeFormat(activity).format(builder.startTimeMillis));
        // Zero seconds of pause shows as unset, any other value as a formatted duration.
        int totalPauseSec = builder.pauseMinutes * 60 + builder.pauseHours * 3600;
        tvPauseAfter.setText(totalPauseSec == 0 ? getString(R.string.unset) : FormatUtils.formatDuration(activity, totalPauseSec));

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picker fragments restored by the FragmentManager, for instance after rotation, are found
        // by their tags and pointed back at this instance so their results still reach the
        // builder.
        TimePickerDialog tpd = (TimePickerDialog) getFragmentManager().findFragmentByTag("picker_sch_time");
        if (tpd != null) tpd.setOnTimeSetListener(this);
        DatePickerDialog dpd = (DatePickerDialog) getFragmentManager().findFragmentByTag("picker_sch_date");
        if (dpd != null) dpd.setOnDateSetListener(this);
    }

    @OnClick(R.id.btn_dlg_pause_after) void pauseAfter() {
        // Pause length is chosen as hours and minutes with two NumberPickers; the builder changes
        // only when OK is pressed.
        MaterialDialog dialogPicker = new MaterialDialog.Builder(getActivity())
                .title(R.string.force_pause_after)
                .positiveText(android.R.string.ok).negativeText(android.R.string.cancel)
                .customView(R.layout.dialog_legacy_time_picker, true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        builder.pauseMinutes = ((NumberPicker) materialDialog.getCustomView().findViewById(R.id.min_picker)).getValue();
                        builder.pauseHours = ((NumberPicker) materialDialog.getCustomView().findViewById(R.id.hr_picker)).getValue();
                        // 0 hours 0 minutes gives 0 and shows as unset; 2 hours 15 minutes gives
                        // 8100 seconds.
                        int totalSecs = builder.pauseMinutes * 60 + builder.pauseHours * 3600;
                        tvPauseAfter.setText(totalSecs == 0 ?
                                getString(R.string.unset) : FormatUtils.formatDuration(getActivity(), totalSecs));
                    }
                })
                .build();

        NumberPicker hrPicker = dialogPicker.getCustomView().findViewById(R.id.hr_picker);
        // Hours range 0 to 23 and minutes 0 to 59, so the pause stays under one day; each maximum
        // is set before the value so the stored value fits the range.
        hrPicker.setMaxValue(23);
        hrPicker.setValue(builder.pauseHours);

        NumberPicker minPicker = dialogPicker.getCustomView().findViewById(R.id.min_picker);
        minPicker.setMaxValue(59);
        minPicker.setValue(builder.pauseMinutes);

        dialogPicker.show();
    }

    @OnClick(R.id.btn_dlg_sch_date) void schDate() {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on the stored start day when that lies after now, else on today, since
        // an earlier day would fall below the minimum date.
        if (builder.startTimeMillis > calendar.getTimeInMillis()) calendar.setTimeInMillis(builder.startTimeMillis);
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dpd.setVersion(DatePickerDialog.Version.VERSION_2);
        // Selectable days run from today to one year ahead.
        dpd.setMinDate(Calendar.getInstance());
        dpd.vibrate(false);
        Calendar calendarMax = Calendar.getInstance();
        calendarMax.add(Calendar.YEAR, 1);
        dpd.setMaxDate(calendarMax);
        // The tag lets onResume reconnect the listener after recreation.
        dpd.show(getFragmentManager(), "picker_sch_date");
    }

    @OnClick(R.id.btn_dlg_sch_time) void schTime() {
        // Opens on the stored hour and minute in 24-hour mode.
        TimePickerDialog tpd = TimePickerDialog.newInstance(this, builder.hour, builder.minute, true);
        tpd.vibrate(false);
        tpd.setVersion(TimePickerDialog.Version.VERSION_2);
        tpd.show(getFragmentManager(), "picker_sch_time");
    }

    @OnClick(R.id.btn_browse_task_queue) void selectItem() {
        // Orientation stays locked while the picker is open and is unlocked in the dismiss
        // listener, which runs however the picker closes.
        DownloadManager.lockOrientation(getActivity());
        final ScheduleItemAdapter adapter = new ScheduleItemAdapter();
        MaterialDialog tqPicker = new MaterialDialog.Builder(getActivity())
                .negativeText(android.R.string.cancel)
                .positiveText(android.R.string.ok)
                .canceledOnTouchOutside(false)
                .customView(R.layout.dialog_schedule_item_picker, false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Builds a display name from the checked labels joined by semicolons:
                        // labels A and B give "A; B; ", trimmed to "A; B;". An empty selection
                        // starts from the none-selected text.
                        int size = adapter.tasksMode ?
                                builder.taskIds.size() : builder.queueIds.size();
                        builder.name = (size == 0) ? getString(R.string.none_selected) : "";

                        List<String> names = adapter.getSelectedNames();
                        for (String name : names)
                            builder.name = builder.name.concat(name).concat("; ");
                        builder.name = builder.name.trim();
                        DialogNewSchedule.this.name.setText(builder.name);

                        // With nothing selected in the current mode the title prompts for a
                        // choice. Otherwise the title names the mode and the other mode's id set
                        // is cleared, so only one kind of target is saved. With tasksMode true the
                        // picker lists DownloadItem rows whose ids go into taskIds.
                        if (builder.queueIds.isEmpty() && builder.taskIds.isEmpty() ||
                                (builder.taskIds.isEmpty() && adapter.tasksMode) ||
                                (builder.queueIds.isEmpty() && !adapter.tasksMode))
                            title.setText(R.string.select_task_or_queue);
                        else {
                            Set selectedIds;
                            if (adapter.tasksMode) {
                                title.setText(R.string.task);
                                selectedIds = builder.queueIds;
                            } else {
                                title.setText(R.string.queue);
                                selectedIds = builder.taskIds;
                            }
                            selectedIds.clear();
                        }
                    }
                }).dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Enables the main dialog's positive button only when the current mode has
                        // at least one id, whichever button closed the picker.
                        int size = adapter.tasksMode ?
                                builder.taskIds.size() : builder.queueIds.size();
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(size != 0);
                        DownloadManager.unlockOrientation(getActivity());
                    }
                })
                .build();

        final TextView tvEmpty = tqPicker.getCustomView().findViewById(R.id.tv_empty);
        RecyclerView recyclerView = tqPicker.getCustomView().findViewById(R.id.recycler_view);
        ViewUtils.setupRecyclerView(recyclerView, null);
        recyclerView.setAdapter(adapter);

        final XpAppCompatSpinner spinner = tqPicker.getCustomView().findViewById(R.id.spinner);

        // Runs on every layout pass and recolors the spinner's selected text white, casting the
        // selected view to TextView.
        spinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ((TextView) spinner.getSelectedView()).setTextColor(Color.WHITE);
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
                // Each selection opens a short-lived Realm, loads rows and closes it straight
                // away; this works because ListItem copies id, name and subtitle out of each row
                // while the adapter is filled.
                Realm realm = Realm.getDefaultInstance();
                // Position 0 lists DownloadItem rows with a finished status and group level 0 or
                // 1; any other position lists DownloadTask rows with state 0, no schedule and at
                // least one task. Both lists are sorted by name.
                if (position == 0) {
                    RealmResults<DownloadItem> queues = realm.where(DownloadItem.class)
                            .in("state", TaskStatus.finishedStatusCodes)
                            .in("group_level", new Integer[]{0, 1})
                            .sort("name").findAll();
                    adapter.setQueues(queues, getActivity());
                    tvEmpty.setVisibility(queues.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                } else {
                    RealmResults<DownloadTask> taskList = realm.where(DownloadTask.class)
                            .equalTo("state", 0)
                            .equalTo("has_schedule", false)
                            .isNotEmpty("tasks")
                            .sort("name").findAll();
                    adapter.setTasks(taskList);
                    tvEmpty.setVisibility(taskList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                }
                realm.close();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // The condition reduces to taskIds empty and queueIds non-empty; then the spinner moves to
        // position 1, whose listener loads the task list. Otherwise the listener is called
        // directly for position 0 so the list is filled before the picker shows.
        if (builder.taskIds.isEmpty() && (!builder.taskIds.isEmpty() || !builder.queueIds.isEmpty()))
            spinner.setSelection(1);
        else spinner.getOnItemSelectedListener().onItemSelected(null, null, 0, 0);

        tqPicker.show();
    }

    /**
     * Backs the picker list: items holds the rows in display order, checkedStates maps each row id
     * to its checked state, and tasksMode records which of the builder's id sets the checkboxes
     * write to.
     */
    class ScheduleItemAdapter extends RecyclerView.Adapter {

        List<ListItem> items = new ArrayList<>();
        SparseBooleanArray checkedStates = new SparseBooleanArray();
        boolean tasksMode = true;

        /**
         * Fills the list with DownloadTask rows, pre-checking those already in builder.queueIds,
         * and directs checkbox writes to queueIds.
         */
        void setTasks(RealmResults<DownloadTask> tasks) {
            tasksMode = false;
            items.clear();
            checkedStates.clear();
            for (DownloadTask task : tasks) {
                ListItem item = new ListItem(task);
                items.add(item);
                checkedStates.put(task.getId(), builder.queueIds.contains(item.id));
            }
            notifyDataSetChanged();
        }

        /**
         * Fills the list with DownloadItem rows, pre-checking those in builder.taskIds, and
         * directs checkbox writes to taskIds.
         */
        void setQueues(RealmResults<DownloadItem> queues, Context context) {
            tasksMode = true;
            items.clear();
            checkedStates.clear();
            for (DownloadItem queue : queues) {
                ListItem item = new ListItem(queue, context);
                items.add(item);
                checkedStates.put(queue.getId(), builder.taskIds.contains(item.id));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.base_list_checkbox, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = items.get(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.summary.setText(item.subtitle);
            // The tag must be set before setChecked, because setChecked can fire onCheckedChanged,
            // which reads the tag to know which id changed; the re-applied state writes the same
            // value back, so the sets are unchanged.
            itemViewHolder.checkBox.setTag(item.id);
            itemViewHolder.checkBox.setText(item.label);
            itemViewHolder.checkBox.setChecked(checkedStates.get(item.id, false));
        }

        List<String> getSelectedNames() {
            // Collects the labels of checked rows in list order.
            List<String> names = new ArrayList<>();
            // Look up each listed item by its id; the checked states are keyed by id, not by list position
            for (ListItem item : items) {
                if (checkedStates.get(item.id))
                    names.add(item.label);
            }
            return names;
        }

        class ListItem {
            int id;
            String label, subtitle;

            ListItem(DownloadTask task) {
                id = task.getId();
                label = task.getName();
                // The subtitle counts the task's items in state 8 against all its items, for
                // example "3/5".
                subtitle = task.getItems().where().equalTo("state", 8).count() + "/" + task.getItems().size();
            }

            ListItem(DownloadItem item, Context context) {
                id = item.getId();
                label = item.getName();
                // The subtitle is the item's size formatted by the platform as a human-readable
                // size.
                subtitle = Formatter.formatFileSize(context, item.getSize());
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
            TextView summary;
            CheckBox checkBox;

            ItemViewHolder(View itemView) {
                super(itemView);
                summary = itemView.findViewById(android.R.id.summary);
                checkBox = itemView.findViewById(android.R.id.checkbox);
                // One listener per holder; when the holder is rebound, onBindViewHolder retags the
                // checkbox, so the same listener then updates the new row's id.
                checkBox.setOnCheckedChangeListener(this);
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Keeps checkedStates and the builder's id set in step. The tag holds an Integer
                // id, and remove receives that object, so the matching Integer leaves the set.
                checkedStates.put((int) compoundButton.getTag(), isChecked);

                Set selectedIds = tasksMode ? builder.taskIds : builder.queueIds;
                if (isChecked) selectedIds.add((int) compoundButton.getTag());
                else selectedIds.remove(compoundButton.getTag());
            }
        }
    }

    /**
     * Carries all dialog state and travels inside the fragment arguments as a Parcelable. Call
     * fromDownloadInfo first to edit an existing entry, then show to open the dialog.
     */
    public static class ScheduleBuilder implements Parcelable {

        /**
         * For a new schedule this is the current minute; after a date pick or fromDownloadInfo it
         * is midnight of the chosen day, with hour and minute supplying the time.
         */
        public long startTimeMillis;
        /**
         * Saved label names offered by the browse button, loaded in show.
         */
        Set<String> labels;
        public String label = "";
        public String name;
        /**
         * Selected DownloadItem ids; when both sets are non-empty at save, this one is used.
         */
        Set<Integer> taskIds = new HashSet<>();
        /**
         * Selected DownloadTask ids, used at save only when taskIds is empty.
         */
        Set<Integer> queueIds = new HashSet<>();
        boolean editing;
        int scheduleId;
        int hour, minute, pauseHours, pauseMinutes;

        private ScheduleBuilder(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them; changing one order
            // without the other corrupts every field after the change.
            startTimeMillis = in.readLong();
            hour = in.readInt();
            minute = in.readInt();
            pauseHours = in.readInt();
            pauseMinutes = in.readInt();
            label = in.readString();
            name = in.readString();
            editing = in.readByte() != 0;
            scheduleId = in.readInt();
            // The three sets are written with writeValue and come back as raw Sets cast to their
            // declared types.
            labels = (Set) in.readValue(Set.class.getClassLoader());
            taskIds = (Set) in.readValue(Set.class.getClassLoader());
            queueIds = (Set) in.readValue(Set.class.getClassLoader());
        }

        public ScheduleBuilder() {
        }

        /**
         * Switches to editing the entry with ent.downloadId and splits its stored values:
         * pauseSeconds 5400 gives 1 hour and 30 minutes, and a timestamp at 14:30 gives hour 14,
         * minute 30 and a start of 00:00 on that day.
         */
        public ScheduleBuilder fromDownloadInfo(DateEntry ent) {
            editing = true;
            scheduleId = ent.downloadId;
            name = ent.name;
            label = ent.label;
            pauseHours = ent.pauseSeconds / 3600;
            pauseMinutes = ent.pauseSeconds % 3600 / 60;
            startTimeMillis = ent.timestamp;
            // A timestamp of 0 or less is kept as it is, and hour and minute stay 0.
            if (startTimeMillis > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(startTimeMillis);
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                startTimeMillis = cal.getTimeInMillis();
            }
            return this;
        }

        public void show(BaseActivity activity) {
            if (name == null) name = activity.getString(R.string.none_selected);
            Realm realm = Realm.getDefaultInstance();
            // Labels are loaded again on every show so the list matches what is saved.
            labels = FragmentLabel.loadLabels(realm);
            realm.close();

            if (!editing) {
                // A new schedule starts at the current minute, with seconds and milliseconds
                // dropped.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                startTimeMillis = calendar.getTimeInMillis();
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            }

            DialogNewSchedule dialog = new DialogNewSchedule();
            Bundle bundle = new Bundle();
            bundle.putParcelable("builder_sch", this);
            dialog.setArguments(bundle);

            FragmentManager fragmentManager = activity.getFragmentManager();
            // Any dialog already shown under the same tag is dismissed and removed first, so at
            // most one schedule dialog exists at a time.
            Fragment fragment = fragmentManager.findFragmentByTag("dlg_add_new_sch");
            if (fragment != null) {
                ((DialogFragment) fragment).dismiss();
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
            dialog.show(fragmentManager, "dlg_add_new_sch");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order must match the Parcel constructor; the boolean goes as one byte, 1 for
            // true.
            dest.writeLong(startTimeMillis);
            dest.writeInt(hour);
            dest.writeInt(minute);
            dest.writeInt(pauseHours);
            dest.writeInt(pauseMinutes);
            dest.writeString(label);
            dest.writeString(name);
            dest.writeByte((byte) (editing ? 1 : 0));
            dest.writeInt(scheduleId);
            dest.writeValue(labels);
            dest.writeValue(taskIds);
            dest.writeValue(queueIds);
        }

        @SuppressWarnings("unused")
        public static final Creator<ScheduleBuilder> CREATOR = new Creator<ScheduleBuilder>() {
            @Override
            public ScheduleBuilder createFromParcel(Parcel in) {
                return new ScheduleBuilder(in);
            }

            @Override
            public ScheduleBuilder[] newArray(int size) {
                return new ScheduleBuilder[size];
            }
        };
    }
}
