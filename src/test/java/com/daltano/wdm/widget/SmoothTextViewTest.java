/*
 * Builds a SmoothTextView directly from a themed context and an attribute set holding
 * android:text, checks that the text is shown right after construction, then that a later setText
 * leaves an Animation attached to the view.
 */
package com.daltano.wdm.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;

import com.daltano.wdm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmoothTextViewTest {

    @Test
    public void inflatedWithTextThenFadesInANewText() {
        SmoothTextView view = new SmoothTextView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Ready").build());
        assertEquals("Ready", view.getText().toString());
        view.setText("Done");
        assertNotNull(view.getAnimation());
    }
}
