package com.daltano.wdm.dialog;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.b;

import com.daltano.wdm.R;

/**
 * Connects DialogEditTask's bound fields and its text and click handlers to the views found under
 * source.
 */
public class DialogEditTask_ViewBinding implements Unbinder {
  private DialogEditTask target;

  private View viewEditorLabel;
  private TextWatcher viewEditorLabelTextWatcher;

  private View viewBrowseLabel;

  private View viewBrowseDir;

  private View viewEditorUrl;
  private TextWatcher viewEditorUrlTextWatcher;

  private View viewEditorName;
  private TextWatcher viewEditorNameTextWatcher;

  public DialogEditTask_ViewBinding(final DialogEditTask target, View source) {
    this.target = target;

    View view;
    target.tvExt = b.b(source, R.id.tv_extension, "field 'tvExt'", TextView.class);
    target.tvPath = b.b(source, R.id.tv_dir_path, "field 'tvPath'", TextView.class);
    // editor_label is both a field and a watcher target, so it is looked up once and then cast to
    // EditText.
    view = b.a(source, R.id.editor_label, "field 'editorLabel' and method 'labelChanged'");
    target.editorLabel = b.c(view, R.id.editor_label, "field 'editorLabel'", EditText.class);
    viewEditorLabel = view;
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
    target.inputName = b.b(source, R.id.til_name, "field 'inputName'", TextInputLayout.class);
    target.inputUrl = b.b(source, R.id.til_url, "field 'inputUrl'", TextInputLayout.class);
    target.buttonConnect = b.b(source, R.id.btn_connect, "field 'buttonConnect'", Button.class);
    view = b.a(source, R.id.btn_browse_label, "method 'browseLabel'");
    viewBrowseLabel = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View clicked) {
        target.browseLabel();
      }
    });
    view = b.a(source, R.id.btn_browse_dir, "method 'browseDir'");
    viewBrowseDir = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View clicked) {
        target.browseDir();
      }
    });
    // editor_url and editor_name are bound only for their watchers; the dialog reaches their
    // EditTexts through the TextInputLayouts.
    view = b.a(source, R.id.editor_url, "method 'inputUrl'");
    viewEditorUrl = view;
    viewEditorUrlTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        target.inputUrl(text);
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(viewEditorUrlTextWatcher);
    view = b.a(source, R.id.editor_name, "method 'nameChanged'");
    viewEditorName = view;
    viewEditorNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Passes the raw text; nameChanged() trims it itself.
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

}
