/*
 * Connects a DialogNewSchedule instance to its inflated layout through the ButterKnife Unbinder
 * contract. The constructor looks up each required view under the given source and stores it in
 * the dialog's fields. It attaches a text watcher to the label editor and debounced click
 * listeners to five buttons, each forwarding to one dialog method. It keeps its own references to
 * the listener-carrying views so unbind can detach the watcher later. unbind may run once; it
 * clears the dialog's view fields and these references.
 */
package com.daltano.wdm.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class DialogNewSchedule_ViewBinding implements Unbinder {
  /**
   * Dialog that receives the views and callbacks; unbind sets it to null, which is how a second
   * unbind call is detected.
   */
  private DialogNewSchedule target;

  private View viewEditorLabel;

  /**
   * Held so unbind can remove exactly this watcher instance from the label editor.
   */
  private TextWatcher viewEditorLabelTextWatcher;

  private View viewBrowseLabel;

  private View viewBrowseTaskQueue;

  private View viewSchTime;

  private View viewSchDate;

  private View viewPauseAfter;

  public DialogNewSchedule_ViewBinding(final DialogNewSchedule target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent under source or the view has another type;
    // the quoted description ends up in that error message.
    target.cbNow = Utils.findRequiredViewAsType(source, R.id.schedule_now, "field 'cbNow'", CheckBox.class);
    // The label editor both fills a dialog field and hosts a watcher, so it is found once and then
    // cast separately.
    view = Utils.findRequiredView(source, R.id.editor_label, "field 'editText' and method 'labelChanged'");
    target.editText = Utils.castView(view, R.id.editor_label, "field 'editText'", EditText.class);
    viewEditorLabel = view;
    viewEditorLabelTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Only this callback forwards, passing the whole current text on every edit; the other two
        // callbacks do nothing.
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
    target.time = Utils.findRequiredViewAsType(source, R.id.tv_sch_time, "field 'time'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.tv_sch_date, "field 'date'", TextView.class);
    // Looked up by the platform id text1 rather than an app id, so the layout must give the title
    // view that id.
    target.title = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'title'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.tv_task_queue_name, "field 'name'", TextView.class);
    target.tvPauseAfter = Utils.findRequiredViewAsType(source, R.id.tv_pause_after, "field 'tvPauseAfter'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_browse_label, "method 'browseLabel'");
    viewBrowseLabel = view;
    // A debounced listener drops extra clicks that arrive before the previous one has been
    // handled, so a quick double tap calls browseLabel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.browseLabel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_browse_task_queue, "method 'selectItem'");
    viewBrowseTaskQueue = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.selectItem();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_dlg_sch_time, "method 'schTime'");
    viewSchTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.schTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_dlg_sch_date, "method 'schDate'");
    viewSchDate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.schDate();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_dlg_pause_after, "method 'pauseAfter'");
    viewPauseAfter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.pauseAfter();
      }
    });
  }

  @Override
  public void unbind() {
    DialogNewSchedule target = this.target;
    // The first unbind nulled target, so a repeat call fails here instead of touching cleared
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cbNow = null;
    target.editText = null;
    target.time = null;
    target.date = null;
    target.title = null;
    target.name = null;
    target.tvPauseAfter = null;

    ((TextView) viewEditorLabel).removeTextChangedListener(viewEditorLabelTextWatcher);
    // Cleared only after removeTextChangedListener above has used this instance to detach it.
    viewEditorLabelTextWatcher = null;
    viewEditorLabel = null;
    // Click listeners stay set on these buttons; only this object's references are dropped.
    viewBrowseLabel = null;
    viewBrowseTaskQueue = null;
    viewSchTime = null;
    viewSchDate = null;
    viewPauseAfter = null;
  }
}
