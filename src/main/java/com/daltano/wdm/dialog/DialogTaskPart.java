/*
 * Lets the user limit a download task to one part of a file. A switch turns partial mode on, a
 * range bar picks start and end points that the size formulas treat as percentages of the file
 * size, and a seek bar picks a part number. show() creates the fragment with a blank PartSettings,
 * and onCreateDialog copies the parent dialog's PartSettings into that working copy, which the
 * listeners edit. Save writes the copy back into the parent's settings object and calls the
 * parent's ConfirmListener; cancel leaves the parent untouched. The two bars constrain each other,
 * so a range starting at 0 uses part 1 and any later start uses part 2 or more.
 */
package com.daltano.wdm.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.util.ViewUtils;
import com.appyvet.materialrangebar.IRangeBarFormatter;
import com.appyvet.materialrangebar.RangeBar;

import java.util.Locale;

public class DialogTaskPart extends DialogFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * part is the working copy that the controls edit; parentPart is the parent dialog's own
     * object and is written only when save is pressed.
     */
    private DialogTaskPart.PartSettings part, parentPart;
    private MaterialDialog dialog;

    /**
     * These view fields are filled by DialogTaskPart_ViewBinding when ButterKnife.bind runs in
     * onCreateDialog, and are null before that and after unbind.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.enable_part)
    SwitchCompat enablePart;
    @BindView(R.id.part_seek_bar)
    SeekBar partPicker;
    @BindView(R.id.range_picker)
    RangeBar rangeBar;
    @BindView(R.id.tv_part_number)
    TextView tvPart;
    @BindView(R.id.tv_size_begin)
    TextView tvSizeBegin;
    @BindView(R.id.tv_size_end)
    TextView tvSizeEnd;
    @BindView(R.id.tv_size_range)
    TextView tvSizeRange;


    /**
     * Does nothing unless the activity reports itself visible. Any earlier instance under the same
     * tag is dismissed and removed first, so the new dialog does not stack on an old one;
     * commitAllowingStateLoss lets that removal go through even after the activity has saved its
     * state.
     */
    static void show(BaseActivity activity, String tagParentDialog, String tagParentBuilder, long fileSize) {
        if (activity.isVisible()) {
            Bundle args = new Bundle();
            args.putParcelable("DialogTaskPart", new DialogTaskPart.PartSettings());
            args.putLong("fileSize", fileSize);
            args.putString("tagParentDialog", tagParentDialog);
            args.putString("tagParentBuilder", tagParentBuilder);

            DialogTaskPart dialog = new DialogTaskPart();
            dialog.setArguments(args);
            Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("DialogTaskPart");
            if (frag != null) {
                ((DialogFragment) frag).dismiss();
                activity.getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
            }
            dialog.show(activity.getSupportFragmentManager(), "DialogTaskPart");
        }
    }

    @Override
    public void onDestroy() {
        // Only outside DialogActivity does destroying this fragment ask DownloadManager to
        // broadcast a view update.
        if (!(getContext() instanceof DialogActivity))
            DownloadManager.broadcastUpdateView(getActivity());
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!(getContext() instanceof DialogActivity))
            DownloadManager.getClipboardUrl(getActivity());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String lang = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("language",
                getString(R.string.default_lang));
        // Picks the help guide page from the language preference. Any value other than "in",
        // including the default, opens the English page.
        switch (lang) {
            default:
            case "en":
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/en")));
                break;
            case "in":
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/in")));
                break;
        }
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        part = getArguments().getParcelable("DialogTaskPart");
        // Precondition: the fragment tagged tagParentDialog must still exist, and its arguments
        // must hold a PartSettings under tagParentBuilder, or these lookups throw. It must also
        // implement ConfirmListener for the save callback.
        final Fragment parentDialog = getActivity().getSupportFragmentManager().findFragmentByTag(getArguments().getString("tagParentDialog"));
        parentPart = parentDialog.getArguments().getParcelable(getArguments().getString("tagParentBuilder"));
        final BaseActivity activity = (BaseActivity) getActivity();

        // Copies from the parent only on first creation. After recreation, the working copy comes
        // back with the fragment's arguments, so the user's unsaved edits are not overwritten.
        if (savedInstanceState == null) {
            part.partNumber = parentPart.partNumber;
            part.rangeStart = parentPart.rangeStart;
            part.rangeEnd = parentPart.rangeEnd;
            part.isMultipart = parentPart.isMultipart;
        }

        dialog = new MaterialDialog.Builder(getContext())
                .positiveText(R.string.save).negativeText(android.R.string.cancel)
                .customView(ViewUtils.createToolbarLayoutWithMenu(getContext(), R.layout.dialog_edit_task_advanced_base, R.string.set_file_part, R.menu.base_help, this), false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Save copies the switch state and the working values into the parent's
                        // object in place, then notifies the parent so it can read them.
                        parentPart.isMultipart = enablePart.isChecked();
                        parentPart.partNumber = part.partNumber;
                        parentPart.rangeStart = part.rangeStart;
                        parentPart.rangeEnd = part.rangeEnd;
                        ((ConfirmListener) parentDialog).onConfirm();
                    }
                }).build();
        // Must run before any view field below is touched, since it fills them from the custom
        // view.
        ButterKnife.bind(this, dialog.getCustomView());

        enablePart.setTypeface(ResourcesCompat.getFont(getContext(), R.font.hind_vadodara));
        toolbar.getMenu().findItem(R.id.action_help).setTitle(R.string.read_partial_rules);

        rangeBar.setFormatter(new IRangeBarFormatter() {
            @Override
            public String format(String string) {
                return string + "%";
            }
        });

        final long fileSize = getArguments().getLong("fileSize");

        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pin indices become the range. formatStartSize and formatEndSize also store
                // sizeStart and sizeEnd, so they must run before the difference is shown. Example
                // with fileSize 1000 and pins 25 and 50: start 251, end 500, range 249 bytes.
                part.rangeStart = leftPinIndex;
                part.rangeEnd = rightPinIndex;
                tvSizeBegin.setText(formatStartSize(part.rangeStart, fileSize));
                tvSizeEnd.setText(formatEndSize(part.rangeEnd, fileSize));
                tvSizeRange.setText(Formatter.formatFileSize(activity, part.sizeEnd - part.sizeStart));

                // Save is enabled only while the right pin is past the left pin, so equal pins
                // disable it.
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(rangeBar.getRightIndex() - rangeBar.getLeftIndex() > 0);

                // Keeps the part number in step with the range start: moving the left pin off 0
                // raises a part of 1 or less to 2, and returning it to 0 forces part 1.
                if (leftPinIndex > 0 && partPicker.getProgress() <= 1) partPicker.setProgress(2);
                else if (leftPinIndex == 0) partPicker.setProgress(1);
            }
        });

        // Restores pins, switch and part number from the working copy. enableRangebar is then
        // called directly so the bars match the switch state.
        rangeBar.setRangePinsByValue((float) part.rangeStart, (float) part.rangeEnd);
        enablePart.setChecked(part.isMultipart);
        partPicker.setProgress(part.partNumber);
        enableRangebar(enablePart.isChecked());

        tvPart.setText(String.format(Locale.US, "%d", part.partNumber));
        // Initial labels show the stored byte sizes; the range listener recomputes them whenever
        // the pins move.
        tvSizeBegin.setText(Formatter.formatFileSize(activity, part.sizeStart));
        tvSizeEnd.setText(Formatter.formatFileSize(activity, part.sizeEnd));
        tvSizeRange.setText(Formatter.formatFileSize(activity, part.sizeEnd - part.sizeStart));

        partPicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is stored before it is checked. A corrective setProgress calls this
                // listener again, which stores the corrected value and updates the label. Example:
                // with the left pin at 0, dragging to 3 stores 3, then setProgress(1) re-enters
                // and stores 1.
                part.partNumber = progress;
                // A range starting at 0% allows only part 1; a later start needs at least part 2
                if (rangeBar.getLeftIndex() > 0 && progress <= 1) seekBar.setProgress(2);
                else if (progress < 1 || (progress > 1 && rangeBar.getLeftIndex() == 0))
                    seekBar.setProgress(1);
                else tvPart.setText(String.format(Locale.US, "%d", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return dialog;
    }

    private String formatStartSize(float currentRangeValue, long size) {
        // A start of 0 maps to byte 0; any other value maps to one past its rounded byte offset,
        // e.g. 25 of 1000 gives 1 + 250 = 251. The result is also stored in part.sizeStart.
        long sizeStart = currentRangeValue == 0 ? 0 : 1 + Math.round((currentRangeValue * size) / 100);
        part.sizeStart = sizeStart;
        return Formatter.formatFileSize(getContext(), sizeStart);
    }

    private String formatEndSize(float currentRangeValue, long size) {
        // 100 maps exactly to size and every other value to its rounded byte offset, e.g. 50 of
        // 1000 gives 500. The result is also stored in part.sizeEnd.
        long sizeEnd = (currentRangeValue == 0 || currentRangeValue != 100) ? Math.round((currentRangeValue * size) / 100) : size;
        part.sizeEnd = sizeEnd;
        return Formatter.formatFileSize(getContext(), sizeEnd);
    }

    /**
     * Runs on every switch change through the binding, and once directly in onCreateDialog.
     * INVISIBLE hides the range bar but keeps its layout space.
     */
    @OnCheckedChanged(R.id.enable_part)
    void enableRangebar(boolean enabled) {
        partPicker.setEnabled(enabled);
        rangeBar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Implemented by the parent dialog and called only after save has copied the values into the
     * parent's settings.
     */
    interface ConfirmListener {
        void onConfirm();
    }

    /**
     * Settings passed between the parent and this dialog through fragment arguments. rangeStart
     * and rangeEnd hold range bar pin indices, and sizeStart and sizeEnd the byte offsets derived
     * from them.
     */
    static class PartSettings implements Parcelable {
        int taskId, partNumber = 1, rangeStart, rangeEnd = 50;
        long sizeStart, sizeEnd;
        boolean isMultipart;

        PartSettings() {

        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side alone
         * shifts and corrupts every later field.
         */
        protected PartSettings(Parcel in) {
            taskId = in.readInt();
            partNumber = in.readInt();
            rangeStart = in.readInt();
            rangeEnd = in.readInt();
            sizeStart = in.readLong();
            sizeEnd = in.readLong();
            isMultipart = in.readByte() != 0;
        }

        /**
         * Required by Parcelable so Bundle.getParcelable can rebuild instances.
         */
        public static final Creator<PartSettings> CREATOR = new Creator<PartSettings>() {
            @Override
            public PartSettings createFromParcel(Parcel in) {
                return new PartSettings(in);
            }

            @Override
            public PartSettings[] newArray(int size) {
                return new PartSettings[size];
            }
        };

        /**
         * Restores the defaults except taskId, which is left unchanged.
         */
        public void reset() {
            partNumber = 1;
            rangeStart = 0;
            rangeEnd = 50;
            sizeEnd = sizeStart = 0;
            isMultipart = false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(taskId);
            dest.writeInt(partNumber);
            dest.writeInt(rangeStart);
            dest.writeInt(rangeEnd);
            dest.writeLong(sizeStart);
            dest.writeLong(sizeEnd);
            // isMultipart is sent as a byte, 1 for true, and read back as true when nonzero.
            dest.writeByte((byte) (isMultipart ? 1 : 0));
        }
    }

}
