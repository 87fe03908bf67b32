/*
 * Connects the bookmark dialog's layout to its fields. The URL text view and the input layout are
 * looked up by id and must exist. The input view gets a watcher that forwards every text change to
 * titleChanged. unbind nulls the fields and removes that watcher; calling it a second time throws.
 */
package com.daltano.wdm.dialog;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DialogEditBookmark_ViewBinding implements Unbinder {
  private DialogEditBookmark target;

  private View inputView;

  private TextWatcher inputViewTextWatcher;

  public DialogEditBookmark_ViewBinding(final DialogEditBookmark target, View source) {
    this.target = target;

    View view;
    target.mTextURL = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mTextURL'", TextView.class);
    target.mInputLayout = Utils.findRequiredViewAsType(source, android.R.id.inputArea, "field 'mInputLayout'", TextInputLayout.class);
    // The watched view has a different id from the layout bound to mInputLayout.
    view = Utils.findRequiredView(source, android.R.id.input, "method 'titleChanged'");
    inputView = view;
    inputViewTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Only onTextChanged is forwarded, so titleChanged receives the whole new text on every
        // edit.
        target.titleChanged(text);
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(inputViewTextWatcher);
  }

  @Override
  public void unbind() {
    DialogEditBookmark target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextURL = null;
    target.mInputLayout = null;

    ((TextView) inputView).removeTextChangedListener(inputViewTextWatcher);
    inputViewTextWatcher = null;
  }
}
