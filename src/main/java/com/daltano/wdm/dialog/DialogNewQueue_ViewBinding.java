/*
 * Connects DialogNewQueue's annotated fields and handlers to the views under a given root. Each
 * required view is looked up by id and assigned to its field. Text watchers forward every text
 * change to editLabel and editName, and a debounced click listener calls browseLabel. The
 * constructor keeps these views and listeners so that unbind can detach them and clear the fields.
 */
package com.daltano.wdm.dialog;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class DialogNewQueue_ViewBinding implements Unbinder {

	/**
	 * Non-null while bound; unbind uses it to detect a second call.
	 */
	private DialogNewQueue target;
	private View labelView;
	private TextWatcher labelWatcher;
	private View browseView;
	private View nameView;
	private TextWatcher nameWatcher;

	public DialogNewQueue_ViewBinding(final DialogNewQueue target, View source) {
		this.target = target;

		View view;
		target.inputName = Utils.findRequiredViewAsType(source, R.id.til_name, "field 'inputName'", TextInputLayout.class);
		// One lookup serves both the etLabel field and the editLabel watcher.
		view = Utils.findRequiredView(source, R.id.editor_label, "field 'etLabel' and method 'editLabel'");
		target.etLabel = Utils.castView(view, R.id.editor_label, "field 'etLabel'", EditText.class);
		labelView = view;
		// Fires on each edit, so the builder's label follows the text as typed.
		labelWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				target.editLabel(s);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		((TextView) view).addTextChangedListener(labelWatcher);
		target.tvTrial = Utils.findRequiredViewAsType(source, R.id.tv_trial, "field 'tvTrial'", TextView.class);
		target.tvFreq = Utils.findRequiredViewAsType(source, R.id.tv_frequency, "field 'tvFreq'", TextView.class);
		target.sbTrial = Utils.findRequiredViewAsType(source, R.id.seekbar_trial, "field 'sbTrial'", AppCompatSeekBar.class);
		target.sbFreq = Utils.findRequiredViewAsType(source, R.id.seekbar_frequency, "field 'sbFreq'", AppCompatSeekBar.class);
		view = Utils.findRequiredView(source, R.id.btn_browse_label, "method 'browseLabel'");
		browseView = view;
		// Debouncing drops a click that arrives too soon after another.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.browseLabel();
			}
		});
		// The name's EditText has no field of its own; it sits inside the TextInputLayout, and its
		// watcher also fires when onCreateDialog sets the initial name.
		view = Utils.findRequiredView(source, android.R.id.input, "method 'editName'");
		nameView = view;
		nameWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				target.editName(s);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		((TextView) view).addTextChangedListener(nameWatcher);
	}

	@Override
	public void unbind() {
		DialogNewQueue target = this.target;
		// A second unbind throws instead of silently doing nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// The fields are nulled so the fragment stops holding views after unbinding.
		target.inputName = null;
		target.etLabel = null;
		target.tvTrial = null;
		target.tvFreq = null;
		target.sbTrial = null;
		target.sbFreq = null;

		((TextView) labelView).removeTextChangedListener(labelWatcher);
		labelWatcher = null;
		labelView = null;
		browseView.setOnClickListener(null);
		browseView = null;
		((TextView) nameView).removeTextChangedListener(nameWatcher);
		nameWatcher = null;
		nameView = null;
	}
}
