/*
 * Connects a DialogNewTask instance to its inflated layout through the ButterKnife Unbinder
 * contract. The constructor stores thirteen required views in the dialog's fields and wires
 * callbacks: text watchers on the label, URL and name editors, checked-change listeners on two
 * checkboxes, and debounced click listeners on three buttons. Each callback forwards to one dialog
 * method. Views with a detachable listener are kept in fields here so unbind can detach it. unbind
 * may be called only once; it nulls the dialog's view fields, removes the watchers and
 * checked-change listeners, and drops the stored references.
 */
package com.daltano.wdm.dialog;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class DialogNewTask_ViewBinding implements Unbinder {
  /**
   * Dialog that receives the views and callbacks; nulled by unbind so a second call is refused.
   */
  private DialogNewTask target;

  private View viewEditorLabel;

  private TextWatcher viewEditorLabelTextWatcher;

  private View viewConnect;

  private View viewPrivateBox;

  private View viewDownloadNow;

  private View viewBrowseDir;

  private View viewBrowseLabel;

  private View viewEditorUrl;

  /**
   * The URL and name editors are kept only for their watchers; the dialog's inputUrl and inputName
   * fields hold TextInputLayout views found under separate ids.
   */
  private TextWatcher viewEditorUrlTextWatcher;

  private View viewEditorName;

  private TextWatcher viewEditorNameTextWatcher;

  public DialogNewTask_ViewBinding(final DialogNewTask target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing under source or the view has another type,
    // naming the quoted field in the message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tv_save_address = Utils.findRequiredViewAsType(source, R.id.tv_dir_path, "field 'tv_save_address'", TextView.class);
    target.tv_ext = Utils.findRequiredViewAsType(source, R.id.tv_extension, "field 'tv_ext'", TextView.class);
    target.tv_fileSize = Utils.findRequiredViewAsType(source, R.id.tv_file_size, "field 'tv_fileSize'", TextView.class);
    target.tv_resumable = Utils.findRequiredViewAsType(source, R.id.tv_resumable, "field 'tv_resumable'", TextView.class);
    // One lookup serves both the editor_label field and the labelChanged watcher, so the view is
    // found once and cast afterwards.
    view = Utils.findRequiredView(source, R.id.editor_label, "field 'editor_label' and method 'labelChanged'");
    target.editor_label = Utils.castView(view, R.id.editor_label, "field 'editor_label'", EditText.class);
    viewEditorLabel = view;
    viewEditorLabelTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Only onTextChanged forwards, with the full current text; before and after callbacks stay
        // empty.
        target.labelChanged(text);
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(viewEditorLabelTextWatcher);
    target.inputUrl = Utils.findRequiredViewAsType(source, R.id.til_url, "field 'inputUrl'", TextInputLayout.class);
    target.inputName = Utils.findRequiredViewAsType(source, R.id.til_name, "field 'inputName'", TextInputLayout.class);
    target.progress_fileSize = Utils.findRequiredViewAsType(source, R.id.progress_file_size, "field 'progress_fileSize'", ProgressBar.class);
    target.progress_resumable = Utils.findRequiredViewAsType(source, R.id.progress_resumable, "field 'progress_resumable'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_connect, "field 'btnConnect' and method 'connect'");
    target.btnConnect = Utils.castView(view, R.id.btn_connect, "field 'btnConnect'", Button.class);
    viewConnect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // castParam turns the clicked view into the Button that connect expects, throwing with the
        // callback and parameter positions in its message if the type does not match.
        target.connect(Utils.castParam(clicked, "doClick", 0, "connect", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.private_box, "field 'privateBox' and method 'setPrivateBox'");
    target.privateBox = Utils.castView(view, R.id.private_box, "field 'privateBox'", CheckBox.class);
    viewPrivateBox = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Fires on every change of the checked state, including ones made with setChecked from
        // code, and is not debounced.
        target.setPrivateBox(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.download_now, "field 'cbNow' and method 'checkDownloadNow'");
    target.cbNow = Utils.castView(view, R.id.download_now, "field 'cbNow'", CheckBox.class);
    viewDownloadNow = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // checkDownloadNow receives the new state on each change, under the same rule as the
        // private box.
        target.checkDownloadNow(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_browse_dir, "method 'browseDir'");
    viewBrowseDir = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.browseDir();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_browse_label, "method 'browseLabel'");
    viewBrowseLabel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.browseLabel();
      }
    });
    // Found by id only to attach its watcher; no dialog field is filled from this view.
    view = Utils.findRequiredView(source, R.id.editor_url, "method 'urlChanged'");
    viewEditorUrl = view;
    viewEditorUrlTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        // urlChanged is called with the entire URL text after each edit, not just the changed
        // span.
        target.urlChanged(text);
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(viewEditorUrlTextWatcher);
    view = Utils.findRequiredView(source, R.id.editor_name, "method 'inputNameChanged'");
    viewEditorName = view;
    viewEditorNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        // inputNameChanged likewise receives the whole name text on every change.
        target.inputNameChanged(text);
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(viewEditorNameTextWatcher);
  }

  @Override
  public void unbind() {
    DialogNewTask target = this.target;
    // target is null only after an earlier unbind, so a repeat call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tv_save_address = null;
    target.tv_ext = null;
    target.tv_fileSize = null;
    target.tv_resumable = null;
    target.editor_label = null;
    target.inputUrl = null;
    target.inputName = null;
    target.progress_fileSize = null;
    target.progress_resumable = null;
    // Nulling the dialog's fields lets it notice the views are gone after the layout is released.
    target.btnConnect = null;
    target.privateBox = null;
    target.cbNow = null;

    ((TextView) viewEditorLabel).removeTextChangedListener(viewEditorLabelTextWatcher);
    viewEditorLabelTextWatcher = null;
    viewEditorLabel = null;
    // The connect click listener stays on the button; only this reference is dropped.
    viewConnect = null;
    ((CompoundButton) viewPrivateBox).setOnCheckedChangeListener(null);
    // Cleared after its checked-change listener was set to null on the line above.
    viewPrivateBox = null;
    ((CompoundButton) viewDownloadNow).setOnCheckedChangeListener(null);
    viewDownloadNow = null;
    viewBrowseDir = null;
    viewBrowseLabel = null;
    ((TextView) viewEditorUrl).removeTextChangedListener(viewEditorUrlTextWatcher);
    // The URL watcher is dropped only after removeTextChangedListener has detached it.
    viewEditorUrlTextWatcher = null;
    viewEditorUrl = null;
    ((TextView) viewEditorName).removeTextChangedListener(viewEditorNameTextWatcher);
    // Same order for the name editor: detach first, then clear the watcher and view references.
    viewEditorNameTextWatcher = null;
    viewEditorName = null;
  }
}
