/*
 * Writes a known 3000-byte file into the default folder, opens the main menu's hash dialog and
 * hands it that file as the picker's result. Then, for every algorithm in the spinner, it compares
 * a reference hash with what the dialog shows. The spinner's item text goes straight to
 * MessageDigest.getInstance, so every entry must be an algorithm name the JDK knows. Each
 * algorithm is tried with a wrong hash and with the right hash in upper case. This shows that the
 * comparison ignores letter case, while tv_hash shows the digest as lowercase hex.
 */
package com.daltano.wdm.task;

import static com.daltano.wdm.task.TaskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.DefaultPaths;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

/** The main menu's file-hash check: a picked file's hash against a typed one, with each algorithm offered. */
@RunWith(RobolectricTestRunner.class)
public class CheckFileHashTest {

    @Test
    public void typedHashMatchesOrNotForEachAlgorithm() throws Exception {
        // Storage permission is granted before the file is written and before the activity starts.
        grantStorage();
        byte[] body = content(3000);
        Files.write(new File(DefaultPaths.DEFAULT_PATH, "hash.bin").toPath(), body);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_check_file_hash);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogCheckFileHash");
        MaterialDialog dialog = (MaterialDialog) fragment.getDialog();
        // Delivers the picker's result straight to the fragment. The document URI names hash.bin
        // on primary storage, the file written above.
        fragment.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3Ahash.bin")));

        Spinner spinner = dialog.getCustomView().findViewById(R.id.spinner);
        EditText input = dialog.getCustomView().findViewById(android.R.id.inputArea);
        TextView hash = dialog.getCustomView().findViewById(R.id.tv_hash), result = dialog.getCustomView().findViewById(R.id.tv_result);
        // Five entries are expected, and the loop below checks each of them.
        assertEquals(5, spinner.getCount());
        for (int i = 0; i < spinner.getCount(); i++) {
            String expected = Hex.encodeHexString(MessageDigest.getInstance(spinner.getItemAtPosition(i).toString()).digest(body));
            spinner.setSelection(i);
            // Replacing the first hex digit with '-' gives a string that can never equal a hex
            // digest, so it must report Doesn't match. The upper-cased digest must report Match.
            for (String typed : new String[]{"-" + expected.substring(1), expected.toUpperCase()}) {
                String shown = typed.equals(expected.toUpperCase()) ? "Match" : "Doesn't match";
                input.setText(typed);
                dialog.getActionButton(DialogAction.POSITIVE).performClick();
                // Both the shown hash and the verdict are polled for up to 5000 ms rather than
                // read right after the click, since they need not be set at once.
                waitFor(spinner.getItemAtPosition(i) + " " + shown, 5_000, () ->
                        expected.equals(hash.getText().toString()) && shown.equals(result.getText().toString()));
            }
        }
    }
}
