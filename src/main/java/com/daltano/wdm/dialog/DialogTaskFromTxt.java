/*
 * Shows a dialog for choosing a plain-text file and, on confirmation, asks a local broadcast
 * receiver to add tasks from it. The chosen path lives in the fragment's arguments under "path",
 * starting as the no-file marker. onCreateDialog reads that path to set the label and the Add
 * button's state, and onResult replaces it once a file is picked. Picking goes through the system
 * document picker, with results handled in onActivityResult, or a file chooser dialog where that
 * picker is unavailable. The Add button's callback sends both checkbox states and the stored path.
 */
package com.daltano.wdm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.ViewUtils;

public class DialogTaskFromTxt extends DialogFragment implements Toolbar.OnMenuItemClickListener, StringCallback {

  @BindView(R.id.download_now) CheckBox downloadNow;
  @BindView(R.id.private_box) CheckBox privateBox;
  @BindView(R.id.tv_dir_path) TextView tvPath;
  @BindView(R.id.toolbar) Toolbar toolbar;

  /**
   * Set in onCreateDialog and used by onResult, so onResult must not run before the dialog has
   * been created.
   */
  private View positiveButton;

  /**
   * Any dialog already registered under this tag is dismissed and removed before the new one is
   * shown.
   */
  public static void show(FragmentActivity activity) {
    Bundle args = new Bundle();
    // "/.." stands for "no file chosen yet"
    args.putString("path", "/..");

    DialogTaskFromTxt dialog = new DialogTaskFromTxt();
    dialog.setArguments(args);

    Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("DialogTaskFromTxt");
    if (prev != null) {
      ((DialogFragment) prev).dismiss();
      activity.getSupportFragmentManager().beginTransaction()
          .remove(prev)
          .commit();
    }
    dialog.show(activity.getSupportFragmentManager(), "DialogTaskFromTxt");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode != Activity.RESULT_OK) return;
    // 12: a text file was picked, 15: access to an SD card root was picked
    if (requestCode == 12) {
      // Only documents from the external-storage provider are accepted; anything else gets a toast
      // and the stored path stays as it was.
      if ("com.android.externalstorage.documents".equals(data.getData().getAuthority())) {
        String path = FileUtils.getPath(data);
        // A path not starting with "/" is cut at its first colon, and the part before it must
        // already have storage access; otherwise the user is asked for the SD card root under code
        // 15.
        if (path.startsWith("/") || FileUtils.hasStorageAccess(getContext(), path.substring(0, path.indexOf(':')))) {
          onResult(path);
        } else {
          Toast.makeText(getContext(), R.string.please_select_sdcard_root, Toast.LENGTH_LONG).show();
          startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 15);
        }
      } else {
        Toast.makeText(getContext(), R.string.please_select_correct_storage, Toast.LENGTH_SHORT).show();
      }
    } else if (requestCode == 15) {
      if (FileUtils.grantSdCardAccess(getContext(), data)) {
        Toast.makeText(getContext(), R.string.you_can_select_sdcard, Toast.LENGTH_SHORT).show();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), 12);
      }
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    String url;
    // The help page depends on the language preference: "in" picks one page, and any other value
    // picks the other.
    switch (PreferenceManager.getDefaultSharedPreferences(getContext())
        .getString("language", getString(R.string.default_lang))) {
      case "in": url = "https://guide.example/id#8a7f"; break;
      default: url = "https://guide.example/en#bc12"; break;
    }
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    // Returns true for every item, so each menu click counts as handled.
    return true;
  }

  @Override
  public void onResult(String path) {
    // Storing the path in the arguments bundle keeps it when the fragment is re-created, and
    // onCreateDialog reads it back from there.
    getArguments().putString("path", path);
    tvPath.setText(path);
    positiveButton.setEnabled(true);
  }

  @OnClick(R.id.btn_browse_dir) void browse() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("text/plain");
    // The system picker is used only from KitKat on and only if some app resolves the intent;
    // otherwise the material file chooser opens under its own tag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && intent.resolveActivity(getContext().getPackageManager()) != null) {
      startActivityForResult(intent, 12);
    } else {
      new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(getActivity())
          .tag("task_from_txt_file")
          .mimeType("text/plain")
          .show(getFragmentManager());
    }
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The custom view is a toolbar layout with the help menu; passing false keeps MaterialDialogs
    // from wrapping it in a scroll view.
    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
        .positiveText(R.string.add)
        .negativeText(android.R.string.cancel)
        .customView(ViewUtils.createToolbarLayoutWithMenu(getContext(),
            R.layout.dialog_task_from_file, R.string.task_from_file,
            R.menu.base_help, this), false)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            // Checkbox states are read from the dialog's views at click time and the path from the
            // arguments, so the values sent are those current when Add is pressed.
            LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(new Intent("receive_task_from_activity_to_service")
                    .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.ADD_TASKS_FROM_TXT)
                    .putExtra("downloadNow", ((CheckBox) dialog.findViewById(R.id.download_now)).isChecked())
                    .putExtra("privateBox", ((CheckBox) dialog.findViewById(R.id.private_box)).isChecked())
                    .putExtra("txt", getArguments().getString("path")));
          }
        }).build();
    // Binding must happen before toolbar, tvPath and the checkboxes are used below.
    ButterKnife.bind(this, dialog.getCustomView());

    positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
    toolbar.getMenu().findItem(R.id.action_help).setTitle(R.string.read_txt_rules);

    String path = getArguments().getString("path");
    // Add is enabled only when a real path is stored; onResult enables it later after a pick.
    positiveButton.setEnabled(!path.equals("/.."));
    tvPath.setText(path);

    // The same font is applied to both checkboxes.
    Typeface font = ResourcesCompat.getFont(getContext(), R.font.hind_vadodara);
    downloadNow.setTypeface(font);
    privateBox.setTypeface(font);
    return dialog;
  }
}
