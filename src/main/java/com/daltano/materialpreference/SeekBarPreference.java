package com.daltano.materialpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.daltano.wdm.R;

/**
 * Holds an int value between min and max, persisted under the key, and shows it as the summary
 * through the value formatter.
 */
public abstract class SeekBarPreference extends Preference {

    /**
     * Turns a value into the text shown for it.
     */
    public interface ValueFormatter {
        String format(int value);
    }

    private int min;
    private int max;
    private int value;
    private ValueFormatter valueFormatter;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        min = a.getInt(R.styleable.SeekBarPreference_min, 0);
        max = Math.max(min, a.getInt(R.styleable.SeekBarPreference_android_max, 100));
        a.recycle();
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getValue() {
        return value;
    }

    // Out-of-range values are clamped before they are stored.
    public void setValue(int value) {
        value = Math.max(min, Math.min(max, value));
        this.value = value;
        persistInt(value);
        updateSummary();
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
        updateSummary();
    }

    public String formatValue(int value) {
        return valueFormatter != null ? valueFormatter.format(value) : String.valueOf(value);
    }

    private void updateSummary() {
        setSummary(formatValue(value));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedInt(defaultValue == null ? min : (Integer) defaultValue));
    }
}
