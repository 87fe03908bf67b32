/*
 * Shows a dialog that creates a new download queue or edits an existing one, stored as a
 * DownloadTask in Realm. QueueBuilder.show reads every queue's lower-cased name and the saved
 * labels from Realm, and also the queue's current values when its id is non-zero. It then parcels
 * itself into the fragment arguments and shows the dialog under a fixed tag. onCreateDialog
 * restores the builder, binds the views and lets the seek bars and text watchers write each change
 * back into it. The positive button saves the builder in an async transaction; an id of 0 means a
 * new queue.
 */
package com.daltano.wdm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.fragment.FragmentLabel;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DialogNewQueue extends DialogFragment {

	/**
	 * Bound by ButterKnife in onCreateDialog, so these fields are null until that call has run.
	 */
	@BindView(R.id.til_name)
	TextInputLayout inputName;
	@BindView(R.id.editor_label)
	EditText etLabel;
	@BindView(R.id.tv_trial)
	TextView tvTrial;
	@BindView(R.id.tv_frequency)
	TextView tvFreq;
	@BindView(R.id.seekbar_trial)
	AppCompatSeekBar sbTrial;
	@BindView(R.id.seekbar_frequency)
	AppCompatSeekBar sbFreq;

	/**
	 * Holds the form's current values; the listeners below update it and the save transaction
	 * reads it.
	 */
	private QueueBuilder builder;
	private MaterialDialog dialog;

	@OnClick(R.id.btn_browse_label)
	void browseLabel() {
		// The labels set comes from FragmentLabel.loadLabels in show, so it is non-null only when
		// the builder went through show before being parcelled.
		if (builder.labels.isEmpty()) {
			Toast.makeText(getContext(), R.string.no_labels_added, Toast.LENGTH_SHORT).show();
		} else {
			new MaterialDialog.Builder(getActivity())
				.title(R.string.saved_labels)
				.items(builder.labels)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
						etLabel.setText(text.toString());
					}
				}).show();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The key must match the one show puts into the arguments.
		builder = getArguments().getParcelable("builder_queue");
		// A one-element array lets the transaction hand the saved id to the success callback,
		// since anonymous classes can capture only final locals.
		final int[] newId = {0};
		final BaseActivity activity = ((BaseActivity) getActivity());

		dialog = new MaterialDialog.Builder(activity)
			.positiveText(builder.id != 0 ? R.string.save : R.string.add)
			.negativeText(android.R.string.cancel)
			.autoDismiss(false)
			.customView(ViewUtils.createToolbarLayout(getContext(), R.layout.dialog_add_queue, builder.id != 0 ? R.string.edit_queue : R.string.new_queue), false)
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(final MaterialDialog dialog, DialogAction which) {
					Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
						@Override
						public void execute(Realm realm) {
							com.daltano.wdm.core.model.DownloadTask downloadTask;
							// When editing, the stored queue is looked up by id and renamed; a new
							// queue gets its id from the queue id generator.
							if (builder.id != 0) {
								downloadTask = realm.where(com.daltano.wdm.core.model.DownloadTask.class)
									.equalTo("id", builder.id).findFirst();
								downloadTask.setName(builder.name);
							} else {
								downloadTask = new com.daltano.wdm.core.model.DownloadTask(builder.name);
								downloadTask.setId(com.daltano.wdm.core.DownloadManager.idGenerator.nextQueueId());
							}
							downloadTask.setFrequency(builder.frequency);
							downloadTask.setTrial(builder.trial);
							// A blank label is stored as null, not as an empty or whitespace
							// string.
							downloadTask.setLabel(StringUtils.isBlank(builder.label) ? null : builder.label);
							realm.insertOrUpdate(downloadTask);
							newId[0] = downloadTask.getId();
						}
					}, new Realm.Transaction.OnSuccess() {
						@Override
						public void onSuccess() {
							if (activity.isVisible()) {
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
								// Only a newly added queue is opened, and only when the preference
								// is on; it defaults to true when unset.
								if (builder.id == 0 && preferences.getBoolean("auto_open_details_on_added", true)) {
									((MainActivity) activity).navigator.openQueue(newId[0]);
								}
								dialog.dismiss();
							}
						}
					});
				}
			}).onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					dialog.dismiss();
				}
			}).build();

		// This must follow build(), because setting the name below fires editName, which enables
		// or disables the positive button through the dialog field.
		ButterKnife.bind(this, dialog.getCustomView());

		inputName.getEditText().setText(builder.name);
		etLabel.setText(builder.label);

		sbTrial.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvTrial.setText(progress + "");
				builder.trial = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		// The listener is set first, so setting the initial value also updates the label and the
		// builder.
		sbTrial.setProgress(builder.trial);

		sbFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// the frequency never goes below 1
				if (progress == 0) seekBar.setProgress(1);
				else {
					builder.frequency = progress;
					tvFreq.setText(progress + "");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		sbFreq.setProgress(builder.frequency);

		// Posting defers the focus and keyboard request until the current dialog setup has
		// finished.
		inputName.getEditText().post(new Runnable() {
			@Override
			public void run() {
				inputName.getEditText().requestFocus();
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(inputName.getEditText(), InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		return dialog;
	}

	@OnTextChanged(R.id.editor_label)
	void editLabel(CharSequence text) {
		// Trimmed, so "  a " is stored as "a".
		builder.label = text.toString().trim();
	}

	@OnTextChanged(android.R.id.input)
	void editName(CharSequence text) {
		builder.name = text.toString().trim();
		// A new queue named "Music" is rejected when "music" exists, because the check lower-cases
		// the name and existingNames holds lower-cased names; edits skip the duplicate check.
		if (builder.name.isEmpty()) {
			inputName.setError(getString(R.string.warning_name_empty));
		} else if (builder.id == 0 && builder.existingNames.contains(builder.name.toLowerCase())) {
			inputName.setError(getString(R.string.queue_name_exists));
		} else {
			inputName.setError(null);
		}
		// The positive button is enabled only while the name shows no error.
		dialog.getActionButton(DialogAction.POSITIVE).setEnabled(inputName.getError() == null);
	}

	public static class QueueBuilder implements Parcelable {

		String name = "";
		String label;
		int trial = 1;
		int frequency = 1;
		int id;
		List<String> existingNames;
		Set<String> labels;

		public QueueBuilder() {

		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing one side without
		 * the other corrupts every later field.
		 */
		private QueueBuilder(Parcel source) {
			name = source.readString();
			trial = source.readInt();
			frequency = source.readInt();
			existingNames = source.createStringArrayList();
			labels = (Set<String>) source.readValue(Set.class.getClassLoader());
			id = source.readInt();
			label = source.readString();
		}

		public QueueBuilder setId(int id) {
			this.id = id;
			return this;
		}

		/**
		 * Must run on the UI thread, since it reads Realm synchronously and then shows a fragment.
		 */
		public void show(BaseActivity activity) {
			Realm realm = Realm.getDefaultInstance();

			RealmResults<com.daltano.wdm.core.model.DownloadTask> list = realm.where(com.daltano.wdm.core.model.DownloadTask.class).findAll();
			existingNames = new ArrayList<>(list.size());
			labels = FragmentLabel.loadLabels(realm);

			for (com.daltano.wdm.core.model.DownloadTask queue : list) {
				existingNames.add(queue.getName().toLowerCase());
			}

			if (id != 0) {
				com.daltano.wdm.core.model.DownloadTask downloadTask = realm.where(com.daltano.wdm.core.model.DownloadTask.class).equalTo("id", id).findFirst();
				name = downloadTask.getName();
				frequency = downloadTask.getFrequency();
				trial = downloadTask.getTrial();
				label = downloadTask.getLabel();
				existingNames.remove(downloadTask.getName());
			}

			// The needed values have been copied into the builder's fields, so the Realm instance
			// is closed before the dialog opens.
			realm.close();
			DialogNewQueue dialog = new DialogNewQueue();

			Bundle args = new Bundle();
			args.putParcelable("builder_queue", this);
			dialog.setArguments(args);
			// replace a dialog that is still showing
			Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("dlg_add_new_queue");
			// An earlier dialog under the same tag is dismissed and removed, so only one copy is
			// shown.
			if (fragment != null) {
				((DialogFragment) fragment).dismiss();
				activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			}
			dialog.show(activity.getSupportFragmentManager(), "dlg_add_new_queue");
		}

		public static final Creator<QueueBuilder> CREATOR = new Creator<QueueBuilder>() {
			@Override
			public QueueBuilder createFromParcel(Parcel source) {
				return new QueueBuilder(source);
			}

			@Override
			public QueueBuilder[] newArray(int size) {
				return new QueueBuilder[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeInt(trial);
			dest.writeInt(frequency);
			dest.writeStringList(existingNames);
			dest.writeValue(labels);
			dest.writeInt(id);
			dest.writeString(label);
		}
	}
}
