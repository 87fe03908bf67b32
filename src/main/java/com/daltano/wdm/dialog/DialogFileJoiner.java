/*
 * Shows a dialog that collects what to join and where to save the result, then sends a join
 * request as a local broadcast. It has two modes, fixed by whether JoinerArgs holds task ids. With
 * ids, onCreate loads the matching DownloadItem rows from Realm, the source row lists their names,
 * and the source browse button is hidden. Without ids, the user picks a file ending in .001
 * through the system picker or a library file chooser. Picker results come back through
 * onActivityResult, which may chain more pickers to get SD-card access, and end in setSourcePath
 * or onResult, both of which write into args; the Realm opened in onCreate stays open until
 * onDestroy.
 */
package com.daltano.wdm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.ViewUtils;

import io.realm.RealmResults;
import io.realm.Realm;

import java.util.ArrayList;

/**
 * Implements StringCallback so that onResult can receive a chosen save path; it is also called
 * directly by the picker handling below.
 */
public class DialogFileJoiner extends DialogFragment implements StringCallback {

    @BindView(R.id.action_delete)
    CheckBox checkBoxDelete;
    @BindView(R.id.title_001)
    TextView title001;
    private MaterialDialog joinDialog;
    private TextView sourcePathView, saveToView;
    /**
     * Shared dialog state (source path, save path, task ids) that the positive button reads when
     * it builds the broadcast.
     */
    private JoinerArgs args;
    /**
     * Stays null in file mode; these are live Realm results and can only be read while realm is
     * open.
     */
    private RealmResults<DownloadItem> partFiles;
    private Realm realm;

    /**
     * Dismisses and removes any dialog already shown under the same tag, so only one joiner is on
     * screen. The removal uses commit(), so this must be called while the activity can still
     * commit fragment transactions.
     */
    public static void show(FragmentActivity activity, int[] taskIds) {
        Bundle args = new Bundle();
        args.putParcelable("DialogFileJoiner", new JoinerArgs(taskIds));

        DialogFileJoiner dialogFileJoiner = new DialogFileJoiner();
        dialogFileJoiner.setArguments(args);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("DialogFileJoiner");
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        dialogFileJoiner.show(activity.getSupportFragmentManager(), "DialogFileJoiner");
    }

    /**
     * Joins full file names in the query's name order with "; ". trim drops only the final space,
     * so parts a.001 and a.002 give "a.001; a.002;". Returns an empty string when no query was
     * made.
     */
    private String joinPartNames() {
        if (partFiles != null) {
            StringBuilder names = new StringBuilder();
            for (DownloadItem task : partFiles)
                names.append(task.getFullFileName()).append("; ");
            return names.toString().trim();
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Closing here invalidates partFiles, so nothing may read it after destruction.
        if (realm != null) realm.close();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful picker results are handled; a cancel leaves the current paths unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        // At most one follow-up picker is chosen by the cases below and started after the switch,
        // with this request code.
        Intent intent = null;
        int code = 0;

        switch (requestCode) {
            case 11: // save-to directory picked
                String dirPath = FileUtils.getPath(data);
                // A path starting with "/" is used directly. Otherwise FileUtils.isSdCardRoot must
                // accept the picked tree, or the user is asked to pick the SD-card root (request
                // 14) before choosing again.
                boolean accessible = dirPath.startsWith("/") || FileUtils.isSdCardRoot(getContext(), data);
                if (!accessible) {
                    Toast.makeText(getContext(), R.string.please_select_sdcard_root, Toast.LENGTH_LONG).show();
                    intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    code = 14;
                } else onResult(dirPath);
                break;

            case 12: // source file picked
                // Only documents from the external storage provider are accepted; anything else
                // produces a toast and changes nothing.
                if ("com.android.externalstorage.documents".equals(data.getData().getAuthority())) {
                    String filePath = FileUtils.getPath(data);
                    // For a non-absolute path, the text before the first ':' is the storage passed
                    // to hasStorageAccess; for example, "X:dir/f.001" checks "X".
                    accessible = filePath.startsWith("/") || FileUtils.hasStorageAccess(getContext(), filePath.substring(0, filePath.indexOf(':')));
                    if (!accessible) {
                        Toast.makeText(getContext(), R.string.please_select_sdcard_root, Toast.LENGTH_LONG).show();
                        intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        code = 15;
                    } else setSourcePath(filePath);
                } else
                    Toast.makeText(getContext(), R.string.please_select_correct_storage, Toast.LENGTH_SHORT).show();
                break;

            case 14: // sd card root picked, then pick the save-to directory again
                // If access is not granted, nothing further happens. If it is granted, the save-to
                // tree picker is reopened under code 11 so the user can retry the choice.
                if (FileUtils.grantSdCardAccess(getContext(), data)) {
                    Toast.makeText(getContext(), R.string.you_can_select_sdcard, Toast.LENGTH_SHORT).show();
                    intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    code = 11;
                }
                break;

            case 15: // sd card root picked, then pick the source file again
                // Same retry as case 14, but it reopens the document picker under code 12 so the
                // user can choose the source file again.
                if (FileUtils.grantSdCardAccess(getContext(), data)) {
                    Toast.makeText(getContext(), R.string.you_can_select_sdcard, Toast.LENGTH_SHORT).show();
                    intent = new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*");
                    code = 12;
                }
                break;
        }
        // Starting the picker from the fragment sends its result back to this method, which makes
        // the request-code chain possible.
        if (intent != null) startActivityForResult(intent, code);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // args must be the bundle built in show(); the mode is fixed by whether taskIds is null.
        args = getArguments().getParcelable("DialogFileJoiner");
        if (args.taskIds != null) {
            realm = Realm.getDefaultInstance();
            // Keeps only rows whose id is among the given ids, whose state is 8 and whose part is
            // non-null, sorted by name. Ids that fail these filters are not listed, but the
            // broadcast still sends every id in args.
            partFiles = realm.where(DownloadItem.class)
                    .in("id", FormatUtils.toIntegerArray(args.getTaskIds()))
                    .equalTo("state", 8)
                    .isNotNull("part")
                    .sort("name")
                    .findAll();
        }
    }

    @Override
    public void onResult(String savePath) {
        // The path is stored in args as well as shown, because the join button sends
        // args.saveToPath rather than the view text.
        args.saveToPath = savePath;
        saveToView.setText(savePath);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        joinDialog = new MaterialDialog.Builder(getContext())
                .positiveText(R.string.join)
                .negativeText(android.R.string.cancel)
                .customView(ViewUtils.createToolbarLayout(getContext(), R.layout.dialog_file_joiner, R.string.file_joiner), false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // In file mode the extras carry the source path and a null id list. In
                        // task mode they carry a null source and the ids. Both modes also send the
                        // delete flag and the save path.
                        LocalBroadcastManager.getInstance(getContext())
                                .sendBroadcast(new Intent("receive_task_from_activity_to_service")
                                        .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.JOIN_FILE)
                                        .putExtra("deletePartFiles", checkBoxDelete.isChecked())
                                        .putExtra("file_001", args.taskIds == null ? args.sourcePath : null)
                                        .putExtra("task_id", args.getTaskIds())
                                        .putExtra("save_to", args.saveToPath));
                        Toast.makeText(getContext(), "File joiner is started...", Toast.LENGTH_SHORT).show();
                    }
                })
                .build();

        // Binding must come after build(), because the bound views live in the custom view;
        // checkBoxDelete and title001 stay null until this point.
        ButterKnife.bind(this, joinDialog.getCustomView());
        // Join starts enabled in task mode, or once sourcePath differs from the initial "/.."
        // value; setSourcePath enables it later in file mode.
        joinDialog.getActionButton(DialogAction.POSITIVE).setEnabled(!args.sourcePath.equals("/..") || args.taskIds != null);
        com.afollestad.materialdialogs.internal.MDTintHelper.setTint(checkBoxDelete,
                com.afollestad.materialdialogs.util.DialogUtils.resolveColor(getContext(), R.attr.colorAccent));
        checkBoxDelete.setTypeface(android.support.v4.content.res.ResourcesCompat.getFont(getContext(), R.font.hind_vadodara));

        View view001 = joinDialog.getCustomView().findViewById(R.id.view_file01);
        sourcePathView = view001.findViewById(R.id.tv_dir_path);
        // In task mode the row shows the joined part names and hides browsing, so the source
        // cannot be changed.
        sourcePathView.setText(args.taskIds != null ? joinPartNames() : args.sourcePath);
        View btnDir = view001.findViewById(R.id.btn_browse_dir);
        btnDir.setVisibility(args.taskIds != null ? View.GONE : View.VISIBLE);
        btnDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*");
                // Uses the system document picker (request 12) on KitKat and later when an
                // activity can handle it. Otherwise it falls back to the library
                // FileChooserDialog, filtered to .001 and tagged so its result can be told apart.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && intent.resolveActivity(getContext().getPackageManager()) != null)
                    startActivityForResult(intent, 12);
                else
                    new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(getActivity())
                            .extensionsFilter(new String[]{".001"})
                            .tag("file_joiner_file01")
                            .show(getFragmentManager());
            }
        });

        // In task mode the source row is labelled as a task.
        if (args.taskIds != null) title001.setText(R.string.task);

        View view002 = joinDialog.getCustomView().findViewById(R.id.view_file_save_to);
        saveToView = view002.findViewById(R.id.tv_dir_path);
        saveToView.setText(args.saveToPath);
        view002.findViewById(R.id.btn_browse_dir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // Uses the tree picker (request 11) on Lollipop and later when it resolves;
                // otherwise it shows the library folder chooser under its own tag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && intent.resolveActivity(getContext().getPackageManager()) != null)
                    startActivityForResult(intent, 11);
                else
                    new com.afollestad.materialdialogs.folderselector.FolderChooserDialog.Builder(getActivity())
                            .chooseButton(R.string.choose)
                            .tag("file_joiner_save_to")
                            .show(getFragmentManager());
            }
        });
        return joinDialog;
    }

    public void setSourcePath(String sourcePath) {
        // Only a first part ending in .001 is accepted. On success, FileUtils.getParentPath of it
        // becomes the save path, replacing any earlier choice, and join is enabled.
        if (sourcePath.endsWith(".001")) {
            args.sourcePath = sourcePath;
            sourcePathView.setText(args.sourcePath);
            onResult(FileUtils.getParentPath(sourcePath));
            joinDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
        } else
            Toast.makeText(getContext(), "File extension must be \".001\"", Toast.LENGTH_SHORT).show();
    }

    /**
     * Parcelable dialog state. writeToParcel must write fields in the same order that the Parcel
     * constructor reads them: source, save path, ids.
     */
    static class JoinerArgs implements Parcelable {

        public static final Creator<JoinerArgs> CREATOR = new Creator<JoinerArgs>() {
            @Override
            public JoinerArgs createFromParcel(Parcel parcel) {
                return new JoinerArgs(parcel);
            }

            @Override
            public JoinerArgs[] newArray(int size) {
                return new JoinerArgs[size];
            }
        };
        String sourcePath;
        String saveToPath;
        int[] taskIds;

        private JoinerArgs(Parcel in) {
            this.sourcePath = in.readString();
            this.saveToPath = in.readString();
            this.taskIds = in.createIntArray();
        }

        JoinerArgs(int[] taskIds) {
            // "/.." means no source file has been chosen yet; onCreateDialog compares against it
            // to decide whether join starts enabled.
            sourcePath = "/..";
            saveToPath = DefaultPaths.DEFAULT_SAVE_DIR;
            this.taskIds = taskIds;
        }

        /**
         * Boxes the ids into an ArrayList, for the Realm in() query and the task_id extra. It
         * returns null in file mode, and that null is sent as the extra.
         */
        ArrayList<Integer> getTaskIds() {
            if (taskIds != null) {
                ArrayList<Integer> ids = new ArrayList<>(taskIds.length);
                for (int id : taskIds) ids.add(id);
                return ids;
            } else return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(sourcePath);
            dest.writeString(saveToPath);
            // A null array is written so that createIntArray reads it back as null, so file mode
            // survives parceling.
            dest.writeIntArray(taskIds);
        }
    }
}
