/*
 * Connects the edit dialog's views to its fields and handlers, using butterknife helper calls. The
 * constructor finds each view by id in the source view, stores the six bound views in the target's
 * fields, and hooks up the handlers. Text watchers send every text change to labelChanged,
 * urlChanged or nameChanged, and debounced click listeners call browseLabel and browseDir. The
 * views and listeners are kept in fields so that unbind can detach each listener and clear the
 * target's view fields.
 */
package com.daltano.wdm.dialog;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class DialogEditTask_ViewBinding implements Unbinder {
  private DialogEditTask target;

  /**
   * The label editor is both a bound field and the source of text-change events, so its view and
   * watcher are kept together for removal.
   */
  private View viewEditorLabel;
  private TextWatcher viewEditorLabelTextWatcher;

  private View viewBrowseLabel;

  private View viewBrowseDir;

  /**
   * The URL and name editors are not stored on the target; the dialog reaches them through their
   * TextInputLayouts. They are kept here only to remove their watchers later.
   */
  private View viewEditorUrl;
  private TextWatcher viewEditorUrlTextWatcher;

  private View viewEditorName;
  private TextWatcher viewEditorNameTextWatcher;

  public DialogEditTask_ViewBinding(final DialogEditTask target, View source) {
    this.target = target;

    View view;
    target.tvExt = Utils.findRequiredViewAsType(source, R.id.tv_extension, "field 'tvExt'", TextView.class);
    target.tvPath = Utils.findRequiredViewAsType(source, R.id.tv_dir_path, "field 'tvPath'", TextView.class);
    view = Utils.findRequiredView(source, R.id.editor_label, "field 'editorLabel' and method 'labelChanged'");
    target.editorLabel = Utils.castView(view, R.id.editor_label, "field 'editorLabel'", EditText.class);
    viewEditorLabel = view;
    // Only onTextChanged does any work; the before and after hooks are empty, so each keystroke
    // calls the handler once with the full current text.
    viewEditorLabelTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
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
    target.inputName = Utils.findRequiredViewAsType(source, R.id.til_name, "field 'inputName'", TextInputLayout.class);
    target.inputUrl = Utils.findRequiredViewAsType(source, R.id.til_url, "field 'inputUrl'", TextInputLayout.class);
    target.buttonConnect = Utils.findRequiredViewAsType(source, R.id.btn_connect, "field 'buttonConnect'", Button.class);
    view = Utils.findRequiredView(source, R.id.btn_browse_label, "method 'browseLabel'");
    viewBrowseLabel = view;
    // The debouncing listener ignores rapid repeat taps, so one tap opens the label list only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.browseLabel();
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
    view = Utils.findRequiredView(source, R.id.editor_url, "method 'urlChanged'");
    viewEditorUrl = view;
    viewEditorUrlTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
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
    view = Utils.findRequiredView(source, R.id.editor_name, "method 'nameChanged'");
    viewEditorName = view;
    viewEditorNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        target.nameChanged(text);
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
    DialogEditTask target = this.target;
    // A second unbind throws, because the target reference is cleared right below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the target's view fields stops the dialog from holding onto the old views after
    // unbinding.
    target.tvExt = null;
    target.tvPath = null;
    target.editorLabel = null;
    target.inputName = null;
    target.inputUrl = null;
    target.buttonConnect = null;

    ((TextView) viewEditorLabel).removeTextChangedListener(viewEditorLabelTextWatcher);
    viewEditorLabelTextWatcher = null;
    viewEditorLabel = null;
    // Click listeners are set to null and text watchers are removed, so late events from the old
    // views no longer reach the dialog.
    viewBrowseLabel.setOnClickListener(null);
    viewBrowseLabel = null;
    viewBrowseDir.setOnClickListener(null);
    viewBrowseDir = null;
    ((TextView) viewEditorUrl).removeTextChangedListener(viewEditorUrlTextWatcher);
    viewEditorUrlTextWatcher = null;
    viewEditorUrl = null;
    ((TextView) viewEditorName).removeTextChangedListener(viewEditorNameTextWatcher);
    viewEditorNameTextWatcher = null;
    viewEditorName = null;
  }
}
