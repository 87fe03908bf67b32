/*
 * Checks that FilenameInputFilter drops '/', ':' and '?' from an EditText's input both when
 * characters arrive one at a time and when a whole string is appended at once, the two ways an
 * InputFilter can be handed an edit.
 */
package com.daltano.wdm.widget;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilenameInputFilterTest {

    @Test
    public void typedForbiddenCharactersAreDropped() {
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        name.setFilters(new InputFilter[]{new FilenameInputFilter()});
        for (char c : "my/file:name?.zip".toCharArray()) name.append(String.valueOf(c));
        assertEquals("myfilename.zip", name.getText().toString());
        name.setText("");
        name.append("your/file:name?.zip");
        assertEquals("yourfilename.zip", name.getText().toString());
    }
}
