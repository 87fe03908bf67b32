// Stand-in for net.xpece.android.support.widget.XpAppCompatSpinner (net.xpece support-spinner): a plain AppCompatSpinner with its entries helpers.
package net.xpece.android.support.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Unlike the library, which places its popup over the selected item, this stub keeps
 * AppCompatSpinner's own popup behaviour.
 */
public class XpAppCompatSpinner extends AppCompatSpinner {

    public XpAppCompatSpinner(Context context) {
        super(context);
    }

    public XpAppCompatSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XpAppCompatSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Replaces the spinner's entries with the given texts. */
    public static void setEntries(Spinner spinner, CharSequence[] entries) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(spinner.getContext(),
                android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /** Replaces the spinner's entries with a string array resource. */
    public static void setEntries(Spinner spinner, int entriesResId) {
        setEntries(spinner, spinner.getResources().getTextArray(entriesResId));
    }
}
