/*
 * Connects the hash-check dialog's layout to its fields and handlers. Each required view is looked
 * up in the given root and assigned. The spinner's selection goes to spinnerSelected, a click on
 * the browse button goes to browseFile, and every text change in the hash field goes to inputHash.
 * unbind undoes this by nulling the fields and detaching each listener; a second call throws.
 */
package com.daltano.wdm.dialog;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

import net.xpece.android.support.widget.XpAppCompatSpinner;

public class DialogCheckFileHash_ViewBinding implements Unbinder {
  /**
   * Set to null in unbind, which then marks the bindings as already released.
   */
  private DialogCheckFileHash target;

  /**
   * The views and watcher are kept so unbind can detach exactly the listeners installed here.
   */
  private View spinnerView;

  private View browseButton;

  private View inputArea;

  private TextWatcher inputAreaTextWatcher;

  public DialogCheckFileHash_ViewBinding(final DialogCheckFileHash target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with an error naming the field when the id is missing from the
    // layout or holds another view type.
    target.progressBar = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.tvHash = Utils.findRequiredViewAsType(source, R.id.tv_hash, "field 'tvHash'", TextView.class);
    target.tvResult = Utils.findRequiredViewAsType(source, R.id.tv_result, "field 'tvResult'", TextView.class);
    target.tvPath = Utils.findRequiredViewAsType(source, R.id.tv_dir_path, "field 'tvPath'", TextView.class);
    view = Utils.findRequiredView(source, R.id.spinner, "field 'spinner' and method 'spinnerSelected'");
    target.spinner = Utils.castView(view, R.id.spinner, "field 'spinner'", XpAppCompatSpinner.class);
    spinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.spinnerSelected(position);
      }

      // Losing the selection is ignored, so algorithm keeps its last value.
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    target.inputLayout = Utils.findRequiredViewAsType(source, android.R.id.input, "field 'inputLayout'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_browse_dir, "method 'browseFile'");
    browseButton = view;
    // The debouncing listener drops rapid repeated taps on the browse button.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.browseFile();
      }
    });
    view = Utils.findRequiredView(source, android.R.id.inputArea, "method 'inputHash'");
    inputArea = view;
    inputAreaTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        target.inputHash(text);
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(inputAreaTextWatcher);
  }

  @Override
  public void unbind() {
    DialogCheckFileHash target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.tvHash = null;
    target.tvResult = null;
    target.tvPath = null;
    target.spinner = null;
    target.inputLayout = null;

    ((AdapterView<?>) spinnerView).setOnItemSelectedListener(null);
    spinnerView = null;

    browseButton.setOnClickListener(null);
    browseButton = null;
    ((TextView) inputArea).removeTextChangedListener(inputAreaTextWatcher);
    inputAreaTextWatcher = null;
    inputArea = null;
  }
}
