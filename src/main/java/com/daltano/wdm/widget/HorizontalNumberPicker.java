/*
 * A number picker whose value moves by one through plus and minus buttons and is shown in an edit
 * text. Clicks arrive through the bound handlers, setMin and setMax pull the value back inside the
 * range, and every change goes through setValue so the text matches the field. The range and value
 * are written to a Bundle on save and read back on restore.
 */
package com.daltano.wdm.widget;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.daltano.wdm.R;

import java.util.Locale;

public class HorizontalNumberPicker extends LinearLayout {

    @BindView(android.R.id.input) EditText editText;

    private int min, max, value;
    private OnValueChangeListener valueChangeListener;

    @OnClick(R.id.button_plus)
    void increment() {
        // The step is taken only below max, so clicking at max, such as at 100 of 100, does
        // nothing.
        if (value < max) setValue(value + 1);
    }

    @OnClick(R.id.button_minus)
    void decrement() {
        // Mirrors increment: no step below min.
        if (value > min) setValue(value - 1);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state being the Bundle built by onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        min = bundle.getInt("min");
        // With no saved max, 100 is used, while min and value fall back to 0.
        max = bundle.getInt("max", 100);
        value = bundle.getInt("value");
        // The parent's own state is unwrapped and handed on so the base view restores itself.
        state = bundle.getParcelable("state_super");
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putParcelable("state_super", super.onSaveInstanceState());
        bundle.putInt("min", min);
        bundle.putInt("max", max);
        bundle.putInt("value", value);

        return bundle;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getValue() {
        return value;
    }

    public void setMax(int max) {
        this.max = max;
        // Lowering max below the current value pulls the value down and updates the text; raising
        // it leaves the value alone.
        if (value > max) setValue(max);
    }

    public void setMin(int min) {
        this.min = min;
        if (value < min) setValue(min);
    }

    public void setValue(int value) {
        // No range check happens here; the US locale keeps the digits ASCII whatever the device
        // language is.
        this.value = value;
        editText.setText(String.format(Locale.US, "%d", value));
    }

    public void setValueChangeListener(OnValueChangeListener listener) {
        this.valueChangeListener = listener;
    }

    protected HorizontalNumberPicker() {
        super(null);
    }

    public interface OnValueChangeListener {

    }
}
