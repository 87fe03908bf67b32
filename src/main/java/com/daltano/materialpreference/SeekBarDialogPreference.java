package com.daltano.materialpreference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * SeekBarPreference edited in a dialog; the value is stored only when OK is pressed.
 */
public class SeekBarDialogPreference extends SeekBarPreference {

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        final TextView valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER_HORIZONTAL);
        final SeekBar seekBar = new SeekBar(context);
        // The SeekBar runs from 0, so its progress is offset by min.
        seekBar.setMax(getMax() - getMin());
        seekBar.setProgress(getValue() - getMin());
        valueText.setText(formatValue(getValue()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueText.setText(formatValue(progress + getMin()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(valueText);
        layout.addView(seekBar);

        new MaterialDialog.Builder(context)
                .title(getTitle())
                .customView(layout, false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        int newValue = seekBar.getProgress() + getMin();
                        if (callChangeListener(newValue)) setValue(newValue);
                    }
                })
                .show();
    }
}
