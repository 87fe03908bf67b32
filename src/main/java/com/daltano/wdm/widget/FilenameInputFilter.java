package com.daltano.wdm.widget;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * File name input filter used in edit text. Forbidden characters:<br/>
 * ({@code \}) back slash,<br/>
 * ({@code /}) slash,<br/>
 * ({@code :}) colon,<br/>
 * ({@code *}) asterisk,<br/>
 * ({@code ?}) question mark,<br/>
 * ({@code <}) less-than,<br/>
 * ({@code >}) greater-than and<br/>
 * ({@code |}) pipe
 */
public class FilenameInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Null keeps the inserted text as typed. Otherwise the insertion is kept without its
        // forbidden characters, so a lone forbidden character is discarded.
        if (source == null || !source.subSequence(start, end).toString().matches("(?s).*[\\\\/:*?<>|].*"))
            return null;
        return source.subSequence(start, end).toString().replaceAll("[\\\\/:*?<>|]", "");
    }
}
