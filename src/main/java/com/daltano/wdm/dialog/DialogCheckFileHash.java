/*
 * Checks a file's digest against a hash the user types. The file is picked through the system
 * document picker, with an SD card tree grant step when needed, or through a library file chooser,
 * and the chosen path arrives in onResult. The typed hash, algorithm choice, path and results all
 * live in one HashCheckState. HashCheckState.show puts it in the fragment arguments, and
 * onCreateDialog reads it back. Check hashes the file on a background thread and posts the hex
 * digest and match verdict back to the UI thread; ButterKnife binding in onCreateDialog must come
 * before any handler touches the views.
 */
package com.daltano.wdm.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.xpece.android.support.widget.XpAppCompatSpinner;

public class DialogCheckFileHash extends DialogFragment implements StringCallback {
    @BindView(android.R.id.progress) ProgressBar progressBar;
    @BindView(R.id.tv_hash) TextView tvHash;
    @BindView(R.id.tv_result) TextView tvResult;
    @BindView(R.id.tv_dir_path) TextView tvPath;
    @BindView(R.id.spinner) XpAppCompatSpinner spinner;
    @BindView(android.R.id.input) TextInputLayout inputLayout;
    /**
     * Cached after the dialog is built so onResult and inputHash can enable or disable Check.
     */
    private View positiveButton;
    /**
     * Shared by the UI handlers and the hashing thread, which writes actualHash and resultText
     * into it.
     */
    private HashCheckState hashState;
    /**
     * True while the worker thread runs; it makes a second Check press and Close do nothing.
     */
    private boolean hashing;

    /**
     * Maps the verdict resource in resultText to a colour: teal for a match, the theme's
     * colorError for a mismatch, and the primary text colour for the initial placeholder or any
     * other id.
     */
    private int resultColor(HashCheckState hashState) {
        switch (hashState.resultText) {
            case R.string.match:
                return android.support.v4.content.ContextCompat.getColor(getContext(), R.color.material_teal_500);
            case R.string.doesnt_match:
                return com.afollestad.materialdialogs.util.DialogUtils.resolveColor(getContext(), R.attr.colorError);
            default:
                return com.afollestad.materialdialogs.util.DialogUtils.resolveColor(getContext(), android.R.attr.textColorPrimary);
        }
    }
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or grant leaves the state unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;

        // 12: a document was picked, 15: access to an SD card tree was granted
        switch (requestCode) {
            case 12:
                // Only documents whose URI authority is the external storage provider are taken;
                // any other provider gets a toast and the path stays as it was.
                if ("com.android.externalstorage.documents".equals(data.getData().getAuthority())) {
                    String path = FileUtils.getPath(data);
                    // A path starting with "/" is used as is; otherwise the text before its first
                    // ':' is passed to hasStorageAccess, e.g. "ABCD-1234:docs/a.iso" checks
                    // "ABCD-1234".
                    if (path.startsWith("/") || FileUtils.hasStorageAccess(getContext(), path.substring(0, path.indexOf(':')))) {
                        onResult(path);
                    } else {
                        Toast.makeText(getContext(), R.string.please_select_sdcard_root, Toast.LENGTH_LONG).show();
                        // Without access the tree picker opens; its result comes back as code 15,
                        // and after a successful grant the document picker reopens with code 12.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 15);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.please_select_correct_storage, Toast.LENGTH_SHORT).show();
                }
                break;

            case 15:
                // If the grant fails nothing reopens, and the user must browse again.
                if (FileUtils.grantSdCardAccess(getContext(), data)) {
                    Toast.makeText(getContext(), R.string.you_can_select_sdcard, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*");
                    startActivityForResult(intent, 12);
                }
                break;
        }
    }

    @Override
    public void onResult(String path) {
        // Called with each picked path; here whitespace-only hash input counts as empty, so Check
        // stays disabled until both a file and a non-blank hash are present.
        hashState.path = path;
        tvPath.setText(path);
        positiveButton.setEnabled(!hashState.path.equals("/..")
                && inputLayout.getEditText().getText().toString().trim().length() != 0);
    }

    @OnClick(R.id.btn_browse_dir)
    void browseFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*");
        // The system document picker is used when some activity handles ACTION_OPEN_DOCUMENT;
        // otherwise the library chooser tagged "check_hash" opens instead.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, 12);
        } else {
            com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder builder = new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(getActivity())
                .tag("check_hash")
                .mimeType("*/*");
            // With a file already chosen, the chooser starts in that file's folder.
            if (!hashState.path.equals("/.."))
                builder.initialPath(new File(hashState.path).getParent());
            builder.show(getFragmentManager());
        }
    }

    @OnTextChanged(android.R.id.inputArea)
    void inputHash(CharSequence input) {
        // Stored untrimmed and later compared case-insensitively with the lowercase hex digest, so
        // uppercase input still matches.
        hashState.expectedHash = input.toString();
        // An empty field shows the "empty" error; any text clears it.
        inputLayout.setError(hashState.expectedHash.length() == 0 ? getString(R.string.empty) : null);
        positiveButton.setEnabled(!hashState.path.equals("/..")
                && hashState.expectedHash.length() != 0);
    }

    @OnItemSelected(R.id.spinner)
    void spinnerSelected(int position) {
        // The spinner position is stored directly as the algorithm code read by the hashing
        // switch.
        hashState.algorithm = position;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The state must be in the arguments under "DialogCheckFileHash", as show puts it there.
        hashState = getArguments().getParcelable("DialogCheckFileHash");

        final Activity activity = getActivity();
        // autoDismiss(false) keeps the dialog open after Check so the result stays visible, which
        // is why Close dismisses it by hand.
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
            .positiveText(R.string.check)
            .negativeText(R.string.close)
            .autoDismiss(false)
            .customView(ViewUtils.createToolbarLayout(getContext(),
                    R.layout.dialog_check_file_hash, R.string.check_file_hash), false)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    // A press while a hash is already running is ignored.
                    if (hashing) return;
                    // Orientation stays locked until the success or error runnable posted below
                    // unlocks it.
                    DownloadManager.lockOrientation(activity);
                    tvHash.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Created on the UI thread, so the runnables posted to it update the views on
                    // that thread rather than on the worker.
                    final Handler handler = new Handler();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Set inside the worker and cleared at the end of run after either
                                // outcome.
                                hashing = true;
                                InputStream inputStream = FileUtils.openInputStream(activity, hashState.path);
                                // Position 1 gives SHA-1, 2 SHA-256, 3 SHA-384, 4 SHA-512, and 0
                                // or any other value MD5; each digest becomes lowercase hex, e.g.
                                // 16 MD5 bytes become 32 characters.
                                switch (hashState.algorithm) {
                                    case 1:
                                        hashState.actualHash = String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.sha1(inputStream)));
                                        break;
                                    case 2:
                                        hashState.actualHash = String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.sha256(inputStream)));
                                        break;
                                    case 3:
                                        hashState.actualHash = String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.sha384(inputStream)));
                                        break;
                                    case 4:
                                        hashState.actualHash = String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.sha512(inputStream)));
                                        break;
                                    default:
                                        hashState.actualHash = String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(inputStream)));
                                }
                                // The verdict is kept as a string resource id, which both
                                // resultColor and tvResult read.
                                hashState.resultText = hashState.actualHash.equalsIgnoreCase(hashState.expectedHash)
                                        ? R.string.match : R.string.doesnt_match;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvHash.setVisibility(View.VISIBLE);
                                        tvHash.setText(hashState.actualHash);
                                        tvResult.setTextColor(resultColor(hashState));
                                        tvResult.setText(hashState.resultText);
                                        progressBar.setVisibility(View.GONE);
                                        DownloadManager.unlockOrientation(activity);
                                    }
                                });
                            } catch (IOException e) {
                                // On a read failure the digest shows a dash, and the verdict text
                                // and colour keep their previous values.
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                                        progressBar.setVisibility(View.GONE);
                                        tvHash.setText("\u2014");
                                        tvHash.setVisibility(View.VISIBLE);
                                        hashState.actualHash = "\u2014";
                                        DownloadManager.unlockOrientation(activity);
                                    }
                                });
                            }
                            hashing = false;
                        }
                    }).start();
                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    // Close is ignored while a hash is running.
                    if (!hashing)
                        materialDialog.dismiss();
                }
            })
            .build();
        // Binding must come first because every following line reads a bound view.
        ButterKnife.bind(this, dialog.getCustomView());

        // The enabled state set here is computed again when the saved hash is written into the
        // field below, because the text watcher is already attached and calls inputHash.
        positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(!hashState.path.equals("/..")
                && !inputLayout.getEditText().getText().toString().trim().isEmpty());
        // Restores the saved inputs and results so a recreated dialog shows what it showed before.
        inputLayout.getEditText().setText(hashState.expectedHash);
        spinner.setSelection(hashState.algorithm, false);
        tvPath.setText(hashState.path);
        tvHash.setText(hashState.actualHash);
        tvResult.setTextColor(resultColor(hashState));
        tvResult.setText(hashState.resultText);

        inputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The keyboard's Done action hides the keyboard and presses Check, passing through
                // the same guard and hashing as a tap.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewUtils.hideSoftKeyboard(getContext(), inputLayout.getEditText());
                    positiveButton.performClick();
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    /**
     * Everything the dialog shows and edits, kept in one Parcelable so it can travel in the
     * fragment arguments.
     */
    public static class HashCheckState implements Parcelable {
        // "/.." means that no file has been chosen yet
        String path = "/..";
        /**
         * The em dash is shown as the digest until a hash has been computed.
         */
        String actualHash = "\u2014";
        String expectedHash = "";

        /**
         * A string resource id that starts at the neutral "result" label, which resultColor paints
         * in the primary text colour.
         */
        int resultText = R.string.result;
        int algorithm;

        public static final Creator<HashCheckState> CREATOR = new Creator<HashCheckState>() {
            public HashCheckState createFromParcel(Parcel reader) {
                return new HashCheckState(reader);
            }

            public HashCheckState[] newArray(int size) {
                return new HashCheckState[size];
            }
        };

        /**
         * Fields are read in the same order writeToParcel writes them; changing one order without
         * the other scrambles the restored state.
         */
        private HashCheckState(Parcel reader) {
            path = reader.readString();
            actualHash = reader.readString();
            expectedHash = reader.readString();
            resultText = reader.readInt();
            algorithm = reader.readInt();
        }

        public HashCheckState() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel writer, int flags) {
            writer.writeString(path);
            writer.writeString(actualHash);
            writer.writeString(expectedHash);
            writer.writeInt(resultText);
            writer.writeInt(algorithm);
        }

        /**
         * Wraps this state in new arguments and shows a fresh dialog, first dismissing and
         * removing any dialog already under the same tag.
         */
        public void show(FragmentActivity activity) {
            Bundle args = new Bundle();
            args.putParcelable("DialogCheckFileHash", this);
            DialogFragment dialog = new DialogCheckFileHash();
            dialog.setArguments(args);
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("DialogCheckFileHash");
            if (prev != null) {
                ((DialogFragment) prev).dismiss();
                activity.getSupportFragmentManager().beginTransaction().remove(prev).commit();
            }
            dialog.show(activity.getSupportFragmentManager(), "DialogCheckFileHash");
        }
    }
}
