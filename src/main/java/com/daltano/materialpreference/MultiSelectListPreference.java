package com.daltano.materialpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.res.TypedArrayUtils;
import android.util.AttributeSet;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps a set of entry values, persisted as a string set, chosen in a multi-choice dialog.
 */
public class MultiSelectListPreference extends Preference {

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private final Set<String> values = new HashSet<>();

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiSelectListPreference);
        entries = TypedArrayUtils.getTextArray(a, R.styleable.MultiSelectListPreference_entries,
                R.styleable.MultiSelectListPreference_android_entries);
        entryValues = TypedArrayUtils.getTextArray(a, R.styleable.MultiSelectListPreference_entryValues,
                R.styleable.MultiSelectListPreference_android_entryValues);
        a.recycle();
    }

    /**
     * Entries are matched to entryValues by index; a shorter entries array leaves the remaining
     * values out of the dialog.
     */
    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public Set<String> getValues() {
        return values;
    }

    public void setValues(Set<String> newValues) {
        values.clear();
        values.addAll(newValues);
        persistStringSet(values);
    }

    @Override
    protected void onClick() {
        if (entries == null || entryValues == null) return;
        final int count = Math.min(entries.length, entryValues.length);
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (values.contains(entryValues[i].toString())) selected.add(i);
        }
        CharSequence[] shown = new CharSequence[count];
        System.arraycopy(entries, 0, shown, 0, count);

        new MaterialDialog.Builder(getContext())
                .title(getTitle())
                .items(shown)
                .itemsCallbackMultiChoice(selected.toArray(new Integer[0]), new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        return true;
                    }
                })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Set<String> newValues = new HashSet<>();
                        // Values of entries the dialog does not show are kept as they were.
                        for (String value : values) {
                            boolean shownValue = false;
                            for (int i = 0; i < count; i++) shownValue |= value.equals(entryValues[i].toString());
                            if (!shownValue) newValues.add(value);
                        }
                        Integer[] indices = dialog.getSelectedIndices();
                        if (indices != null)
                            for (Integer index : indices) newValues.add(entryValues[index].toString());
                        if (callChangeListener(newValues)) setValues(newValues);
                    }
                })
                .show();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        CharSequence[] defaults = a.getTextArray(index);
        Set<String> result = new HashSet<>();
        if (defaults != null)
            for (CharSequence value : defaults) result.add(value.toString());
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSetInitialValue(Object defaultValue) {
        setValues(getPersistedStringSet(defaultValue == null
                ? Collections.<String>emptySet() : (Set<String>) defaultValue));
    }
}
