/*
 * Binds the picker's edit text and connects its plus and minus buttons to increment and decrement,
 * keeping the button references so unbind can detach the listeners.
 */
package com.daltano.wdm.widget;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class HorizontalNumberPicker_ViewBinding implements Unbinder {
    private HorizontalNumberPicker target;

    private View buttonPlusView;
    private View buttonMinusView;

    public HorizontalNumberPicker_ViewBinding(final HorizontalNumberPicker target, View source) {
        this.target = target;

        View view;
        // A missing view or one of the wrong type throws here, and the text names the field for
        // the error message.
        target.editText = Utils.findRequiredViewAsType(source, android.R.id.input, "field 'editText'", EditText.class);
        // The description names the handler method, so a missing button's error points to
        // increment.
        view = Utils.findRequiredView(source, R.id.button_plus, "method 'increment'");
        buttonPlusView = view;
        // The debouncing listener drops taps that come too close together, so a fast double tap
        // cannot step twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.increment();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_minus, "method 'decrement'");
        buttonMinusView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.decrement();
            }
        });
    }

    @Override
    public void unbind() {
        HorizontalNumberPicker target = this.target;
        // After the first unbind the target is null, so a second call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.editText = null;

        // The listeners are removed so the buttons no longer hold the anonymous classes, which
        // keep a reference to the target.
        buttonPlusView.setOnClickListener(null);
        buttonPlusView = null;
        buttonMinusView.setOnClickListener(null);
        buttonMinusView = null;
    }
}
