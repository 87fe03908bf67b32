/*
 * Shows the edit dialog for one existing download task, validates the name, URL and directory the
 * user types in, and saves the changes to Realm. EditTaskState.show loads the task, its labels and
 * the other tasks' file paths into a parcelable state, then opens the dialog with that state as
 * its argument. onCreateDialog reads the state back and fills the views. The text, browse and
 * picker callbacks change editState and set the field errors that enable or disable the save
 * button. Saving either moves the file of a task whose state is 8 (isMoveTask) with a progress
 * notification, or rewrites the task's fields and its segment in an async transaction, then
 * relinks the segment in a second transaction.
 */
package com.daltano.wdm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityTaskDetail;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.config.GuidePreferences;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadSegment;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.fragment.FragmentLabel;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.FilenameInputFilter;

import io.realm.RealmResults;
import io.realm.Realm;

import java.util.HashSet;
import java.util.Set;

public class DialogEditTask extends DialogFragment implements Toolbar.OnMenuItemClickListener,
  DialogTaskPart.ConfirmListener {

  @BindView(R.id.til_name)
  TextInputLayout inputName;
  @BindView(R.id.til_url)
  TextInputLayout inputUrl;

  @BindView(R.id.tv_extension)
  TextView tvExt;
  @BindView(R.id.tv_dir_path)
  TextView tvPath;
  @BindView(R.id.editor_label)
  EditText editorLabel;

  @BindView(R.id.btn_connect)
  Button buttonConnect;

  /**
   * Set only in onCreateDialog from the fragment arguments; every callback reads and writes this
   * one object.
   */
  private DialogEditTask.EditTaskState editState;
  /**
   * The positive action button. It must be set before onCreateDialog puts text into any editor,
   * because those text watchers call updateSaveButton.
   */
  private View saveButton;

  @OnTextChanged(R.id.editor_url)
  void urlChanged(CharSequence text) {
    // Stores the trimmed URL, so a value that is only spaces counts as empty and gets the error.
    editState.url = text.toString().trim();
    inputUrl.setError(editState.url.isEmpty() || !StringUtils.isHttpUrl(editState.url) ?
      getString(R.string.bad_url) : null);
    updateSaveButton();
  }

  @OnTextChanged(R.id.editor_label)
  void labelChanged(CharSequence text) {
    editState.label = text.toString().trim();
  }

  @OnTextChanged(R.id.editor_name)
  void nameChanged(CharSequence text) {
    // Clears the old error first, so a name that now passes both checks leaves the error at null
    // and the save button can turn back on.
    inputName.setError(null);
    editState.name = text.toString().trim();

    // The candidate path joins the current directory, the typed name and the shown extension. For
    // example, with directory "/d", name "a" and extension ".zip", the path is "/d/a.zip".
    String desiredName = buildFileName();
    String desiredPath = FileUtils.joinPath(editState.directory, desiredName);
    // existingNames holds the file paths of the other tasks, so a match is a clash unless it
    // equals this task's own current path.
    if (editState.name.isEmpty())
      inputName.setError(getString(R.string.warning_name_empty));
    else if (editState.existingNames.contains(desiredPath) &&
      !editState.fullPath.equals(desiredPath))
      inputName.setError(getString(R.string.task_exists_in_dir, desiredName));

    updateSaveButton();
  }

  private String buildFileName() {
    // Uses the extension text on screen, so tvExt must already be filled before the name is
    // validated.
    return editState.name + tvExt.getText().toString();
  }

  private void updateSaveButton() {
    // Save is enabled only when neither the name nor the URL field shows an error.
    saveButton.setEnabled(inputName.getError() == null && inputUrl.getError() == null);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled or failed picker leaves the directory as it was.
    if (resultCode != Activity.RESULT_OK)
      return;
    // Request 11 is the tree picker started by browseDir or by the request-14 branch. A picked
    // path that is neither absolute nor an SD-card root starts the picker again under request 14.
    if (requestCode == 11) {
      final String dir = FileUtils.getPath(data);
      if (!dir.startsWith("/") && !FileUtils.isSdCardRoot(getContext(), data)) {
        Toast.makeText(getContext(), R.string.please_select_sdcard_root, Toast.LENGTH_LONG).show();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 14);
      } else {
        final Realm realm = Realm.getDefaultInstance();
        final SharedPreferences preferences =
          GuidePreferences.getGuidePreferences(getContext());
        // The warning appears only when all of these hold: it has not been turned off, the device
        // is older than Nougat, the current directory is not an absolute path, the new directory
        // has a different root, and the task's state is 8. Otherwise the directory changes at
        // once.
        if (!preferences.getBoolean("dont_show_dialog_pre_nougat_move_file_sdcard", false)
          && Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !editState.directory.startsWith("/") &&
          FileUtils.isDifferentRoot(editState.directory, dir) &&
          realm.where(DownloadItem.class)
            .equalTo("id", editState.taskId)
            .findFirst().getState() == 8) {
          // A one-element array, so the anonymous callbacks below can change a flag that the
          // dismiss listener reads later.
          final boolean[] dontShowAgain = new boolean[]{false};
          new MaterialDialog.Builder(getContext())
            .title(R.string.warning)
            .content(R.string.pre_nougat_warning_move_document_file)
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.cancel)
            .items(new CharSequence[]{getString(R.string.dont_show_again)})
            .alwaysCallMultiChoiceCallback()
            .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
              @Override
              public boolean onSelection(MaterialDialog dialog,
                               Integer[] which, CharSequence[] text) {
                // The dialog has a single item, so any checked index means "don't show again" is
                // ticked.
                dontShowAgain[0] = which.length != 0;
                return true;
              }
            })
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog dialog,
                            DialogAction action) {
                // The directory changes only on OK; cancel keeps the old directory.
                changeDirectory(dir);
              }
            })
            .dismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                // This runs on every dismissal, OK or cancel, and saves the checkbox state each
                // time.
                preferences.edit().putBoolean(
                  "dont_show_dialog_pre_nougat_move_file_sdcard",
                  dontShowAgain[0]).apply();
              }
            })
            .show();
        } else
          changeDirectory(dir);
        // The task state was already read for the condition, so the instance can be closed while
        // the warning is still on screen.
        realm.close();
      }
    } else if (requestCode == 14) {
      // Request 14 opens the picker again under 11 only when the pick is not an SD-card root; in
      // the other case nothing more happens here.
      if (FileUtils.isNotSdcardRoot(getContext(), data)) {
        Toast.makeText(getContext(), R.string.you_can_select_sdcard, Toast.LENGTH_SHORT).show();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 11);
      }
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // The menu exists only for resumable states (see the toolbar choice in onCreateDialog()), so this runs only
    // for resumable tasks.
    DialogTaskPart.show((BaseActivity) getActivity(),
      "dlg_edit_task", "DialogEditTask", editState.size);
    return true;
  }

  @Override
  public void onConfirm() {
    // The part number or multipart flag may have changed, so the extension is rebuilt.
    // buildExtension runs twice: once for the empty check and once for the text.
    tvExt.setText(buildExtension().isEmpty() ? "" : "." + buildExtension());
  }

  public String buildExtension() {
    // Examples: multipart with extension "zip" and part 3 gives "zip.003"; multipart with no
    // extension gives "003", because substring(1) drops the leading dot; single-part "zip" gives
    // "zip"; single-part with no extension gives "".
    if (editState.isMultipart && editState.extension.length() != 0)
      return editState.extension + buildSequenceExtension();
    else if (editState.isMultipart && editState.extension.length() == 0)
      return buildSequenceExtension().substring(1);
    else if (!editState.isMultipart && editState.extension.length() != 0)
      return editState.extension;
    else
      return "";
  }

  public String buildSequenceExtension() {
    // Pads to at least three digits and keeps the last three. Part 5 gives "005", so ".005"; part
    // 12 gives "0012", so ".012".
    String extension = "00" + editState.partNumber;
    return '.' + extension
      .substring(extension.length() - 3, extension.length());
  }

  public void changeDirectory(String dir) {
    String desiredName = buildFileName();
    String desiredPath = FileUtils.joinPath(dir, desiredName);
    String error = null;
    // The checks run in this order: combined length over 245, then absolute paths at "/" or under
    // DefaultPaths.restrictedPaths, then a clash with another task's file. Values not starting
    // with "/" skip the protected-path check.
    if (dir.length() + desiredName.length() > 245)
      error = getString(R.string.path_long);
    else if (dir.startsWith("/") &&
      (dir.equals("/") || StringUtils.startsWithAny(dir, DefaultPaths.restrictedPaths)))
      error = getString(R.string.path_not_writable);
    else if (editState.existingNames.contains(desiredPath) &&
      !editState.fullPath.equals(desiredPath))
      error = getString(R.string.task_exists_in_dir, desiredName);
    // The stored and displayed directory changes only when no check failed; on failure a toast
    // shows the reason.
    if (error == null) {
      editState.directory = dir;
      tvPath.setText(dir);
    } else
      Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
    // The name is checked again against whichever directory is now current, so a clash in the new
    // folder shows on the name field.
    nameChanged(editState.name);
  }

  @OnClick(R.id.btn_browse_dir)
  void browseDir() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // Lollipop and later, with an app that handles the tree picker, go through onActivityResult as
    // request 11. Otherwise the library folder chooser is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && intent.resolveActivity(getContext().getPackageManager()) != null)
      startActivityForResult(intent, 11);
    else {
      FragmentActivity activity = getActivity();
      // The chooser builder takes the hosting activity cast to MainActivity or ActivityTaskDetail,
      // so this dialog must be hosted by one of those two.
      new com.afollestad.materialdialogs.folderselector.FolderChooserDialog.Builder(activity instanceof MainActivity ?
        (MainActivity) activity : (ActivityTaskDetail) activity)
        .chooseButton(R.string.choose)
        .initialPath(editState.directory)
        .show(getFragmentManager());
    }
  }

  @OnClick(R.id.btn_browse_label)
  void browseLabel() {
    // Labels come from EditTaskState.show, which loads them from Realm; an empty set only shows a
    // toast.
    if (editState.labels.size() == 0)
      Toast.makeText(getContext(), R.string.no_labels_added, Toast.LENGTH_SHORT).show();
    else
      new MaterialDialog.Builder(getContext())
        .title(R.string.saved_labels)
        .items(editState.labels)
        .itemsCallback(new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(MaterialDialog dialog,
                        View view, int which, CharSequence text) {
            // Setting the text fires the label watcher, so labelChanged stores the chosen label in
            // editState.
            editorLabel.setText(text);
          }
        })
        .show();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The key matches the one EditTaskState.show uses to put this state in the arguments.
    editState = getArguments().getParcelable("DialogEditTask");

    // Only resumable tasks get the part menu handled by onMenuItemClick(MenuItem).
    final LinearLayout toolbarLayout = editState.resumable ?
      ViewUtils.createToolbarLayoutWithMenu(
        getContext(),
        R.layout.dialog_edit_task,
        R.string.edit_task,
        R.menu.new_task,
        this) :
      ViewUtils.createToolbarLayout(
        getContext(),
        R.layout.dialog_edit_task,
        R.string.edit_task);

    // autoDismiss is off so that a failed save check can return and leave the dialog open; both
    // buttons dismiss it explicitly.
    MaterialDialog dialog = new MaterialDialog.Builder(getContext())
      .autoDismiss(false)
      .positiveText(R.string.save)
      .negativeText(android.R.string.cancel)
      .customView(toolbarLayout, false)
      .onPositive(new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog materialDialog,
                               DialogAction which) {
          final String name = buildFileName();
          final String path = FileUtils.joinPath(editState.directory, name);
          try {
            // Only a path different from the task's current one is checked against the disk. If
            // the check is denied permission, it is skipped and the save goes ahead.
            if (!editState.fullPath.equals(path) &&
              FileUtils.fileExists(getContext(), editState.directory, name)) {
              inputName.setError(DialogEditTask.this.getString(R.string.file_exists_in_dir, name));
              return;
            }
          } catch (PermissionDeniedException ignored) {
          }
          final Realm realm = Realm.getDefaultInstance();
          // Created on the thread that handles the click. The async transaction runs elsewhere, so
          // toasts are posted back through this handler.
          final Handler handler = new Handler();
          final Context context = materialDialog.getContext();
          realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
              DownloadItem task = realm.where(DownloadItem.class)
                .equalTo("id", editState.taskId)
                .findFirst();
              // A blank label is stored as null, not as an empty string.
              task.setLabel(StringUtils.isBlank(editState.label) ? null : editState.label);

              if (editState.isMoveTask) {
                try {
                  // If the source file is missing, the move is abandoned and the transaction
                  // commits only the label change.
                  if (!FileUtils.fileExists(context, task.getSaveDir(), task.getDestinationName())) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_SHORT)
                          .show();
                      }
                    });
                    return;
                  }

                  // Kept so that a failed move can put the old name back.
                  final String oldName = task.getName();
                  // Tapping the move notification brings MainActivity to the front with an action
                  // and the task id, so it can open this task's details.
                  final Intent receiver = new Intent(context, MainActivity.class)
                    .setAction("open_detail_task")
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("task_id", task.getId());
                  final PendingIntent intent = PendingIntent.getActivity(
                    context, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
                  final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context,
                    "com.daltano.wdm.service")
                    .setContentIntent(intent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(context.getString(R.string.moving_, task.getFullFileName()))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis());
                  final NotificationManagerCompat notifier = NotificationManagerCompat.from(context);
                  FileUtils.MoveListener listener = new FileUtils.MoveListener() {
                    @Override
                    public boolean isCancelled() {
                      return false;
                    }

                    @Override
                    public void onProgress(int percent, long speed) {
                      builder.setProgress(100, percent, false)
                        .setContentText(FormatUtils.formatPercent(percent) + " — " +
                          Formatter.formatFileSize(context, speed));
                      // Every progress update replaces the same notification, because it uses the
                      // same id each time.
                      notifier.notify(-8, builder.build());
                    }

                    @Override
                    public void onFinished(final String message, boolean success) {
                      // Clears the global moving flag, removes the ongoing notification and
                      // reports the message on the main thread.
                      FileUtils.isMoving = false;
                      notifier.cancel(-8);
                      handler.post(new Runnable() {
                        @Override
                        public void run() {
                          Toast.makeText(context, message, Toast.LENGTH_SHORT)
                            .show();
                        }
                      });
                      // Success records the new directory; failure restores the name set just
                      // before the move.
                      if (success)
                        task.setSaveDir(editState.directory);
                      else
                        task.setName(oldName);
                    }
                  };
                  String source = task.getFilePath();
                  // The new name is set before the move, so getDestinationName gives the target
                  // file name in the new directory.
                  task.setName(editState.name);
                  try {
                    FileUtils.moveFile(context, source,
                      FileUtils.joinPath(editState.directory, task.getDestinationName()),
                      listener);
                  } catch (PermissionDeniedException e) {
                    FileUtils.showPermissionError(context, handler);
                  }
                } catch (PermissionDeniedException e) {
                  FileUtils.showPermissionError(context, handler);
                }
              } else {
                // A task that is not being moved just gets its directory, name and URL
                // overwritten; no file on disk is touched here.
                task.setSaveDir(editState.directory);
                task.setName(editState.name);
                task.setUrl(editState.url);
                // Part settings are stored only for multipart tasks that are resumable and whose
                // state is 2. An existing segment is updated, and a task without one gets a new
                // segment.
                if (editState.isMultipart && editState.resumable &&
                  task.getState() == 2) {
                  DownloadSegment segment = task.getSegment() == null ?
                    new DownloadSegment(editState.taskId) :
                    realm.where(DownloadSegment.class)
                      .equalTo("task_id", editState.taskId)
                      .findFirst();
                  segment.setCounts(editState.partNumber,
                    editState.rangeStart, editState.rangeEnd);
                  segment.setTotalSize(task.getContentLength());
                  realm.insertOrUpdate(segment);
                } else if (!editState.isMultipart && task.getSegment() != null) // delete unused segment
                  realm.where(DownloadSegment.class)
                    .equalTo("task_id", editState.taskId)
                    .findFirst().deleteFromRealm();
              }
            }
          }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
              // The second transaction points the task at whatever segment now exists for its id,
              // which is null if one was just deleted, and then closes the Realm instance opened
              // for saving.
              realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                  DownloadItem task = realm.where(DownloadItem.class)
                    .equalTo("id", editState.taskId)
                    .findFirst();
                  DownloadSegment segment = realm.where(DownloadSegment.class)
                    .equalTo("task_id", editState.taskId)
                    .findFirst();
                  task.setSegment(segment);
                }
              }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                  realm.close();
                }
              });
            }
          });
          // Dismissal happens right after the async save starts; it does not wait for the
          // transaction to finish.
          materialDialog.dismiss();
        }
      })
      .onNegative(new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog materialDialog,
                               DialogAction which) {
          materialDialog.dismiss();
        }
      })
      .build();
    // Views can be bound only after build(), because that is when the custom view exists.
    ButterKnife.bind(this, dialog.getCustomView());

    // Fetched before any setText below, because the text watchers that fire call updateSaveButton.
    saveButton = dialog.getActionButton(DialogAction.POSITIVE);

    buttonConnect.setVisibility(View.GONE);
    // The extension is shown before the name is filled in, because nameChanged reads tvExt through
    // buildFileName.
    tvExt.setText(buildExtension().isEmpty() ? "" : "." + buildExtension());
    tvExt.setSelected(true);
    tvPath.setText(editState.directory);
    editorLabel.setText(editState.label);
    // A move task cannot change its URL.
    inputUrl.setEnabled(!editState.isMoveTask);
    inputUrl.getEditText().setText(editState.url);
    inputName.getEditText().setFilters(new InputFilter[]{
      new FilenameInputFilter()});
    // Setting the name fires nameChanged, so the first check for an empty name or a clash runs as
    // the dialog opens.
    inputName.getEditText().setText(editState.name);

    return dialog;
  }

  /**
   * Parcelable snapshot of one task's editable fields, plus labels and existing file paths used
   * for validation. The inherited taskId holds the task id, and every query in the dialog looks the
   * task up by it.
   */
  public static class EditTaskState extends DialogTaskPart.PartSettings {

    /**
     * Rebuilds the state through the private Parcel constructor, which reads fields in the same
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<EditTaskState> CREATOR = new Parcelable.Creator<EditTaskState>() {
      @Override
      public EditTaskState createFromParcel(Parcel in) {
        return new EditTaskState(in);
      }

      @Override
      public EditTaskState[] newArray(int size) {
        return new EditTaskState[size];
      }
    };

    String url;
    String name;
    String label;
    String directory;
    String extension;
    String fullPath;
    long size;

    boolean resumable;
    boolean isUnset;
    boolean isMoveTask;

    Set<String> labels;
    Set<String> existingNames;

    /**
     * The read order must match writeToParcel exactly: parent fields, six strings, size, three
     * flags, then the two sets.
     */
    private EditTaskState(Parcel in) {
      super(in);
      label = in.readString();
      url = in.readString();
      extension = in.readString();
      name = in.readString();
      directory = in.readString();
      fullPath = in.readString();
      size = in.readLong();
      isMultipart = in.readByte() != 0;
      resumable = in.readByte() != 0;
      isMoveTask = in.readByte() != 0;
      labels = (Set<String>) in.readValue(Set.class.getClassLoader());
      existingNames = (Set<String>) in.readValue(Set.class.getClassLoader());
    }

    public EditTaskState(DownloadItem task) {
      taskId = task.getId();
      url = task.getUrl();
      name = task.getName();
      // The task's current full path, which nameChanged and changeDirectory compare against so
      // that keeping the same name and folder is not a clash.
      fullPath = FileUtils.joinPath(task.getSaveDir(), task.getFullFileName());
      extension = task.getExtensionFromUrl();
      directory = task.getSaveDir();
      size = task.getContentLength();
      // A null label becomes "", so the label editor never gets null.
      label = task.getLabel() == null ? "" : task.getLabel();
      isUnset = task.getState() == 0;
      isMoveTask = task.getState() == 8;
      // Resumable means the task supports resuming and its state is 2.
      resumable = task.isResumable() && task.getState() == 2;
      isMultipart = task.isSegmented();
      // Part fields are copied only from a segmented task; for others they keep the parent class's
      // values.
      if (isMultipart) {
        partNumber = task.getSegment().getPartNumber();
        rangeStart = task.getSegment().getStartPercent();
        rangeEnd = task.getSegment().getEndPercent();
      }
    }

    public void show(BaseActivity activity) {
      final Realm realm = Realm.getDefaultInstance();
      DownloadItem task = realm.where(DownloadItem.class)
        .equalTo("id", taskId)
        .findFirst();
      // A move task whose file still has a temp path is refused with a toast, and no dialog opens.
      if (task.getTempPath() != null && this.isMoveTask) {
        Toast.makeText(activity, R.string.please_move_out_private, Toast.LENGTH_SHORT).show();
        realm.close();
        return;
      }

      labels = FragmentLabel.loadLabels(realm);
      // Collects the file paths of every other task except those whose name contains
      // "server-name"; the names in the dialog are checked against these.
      RealmResults<DownloadItem> tasks = realm.where(DownloadItem.class)
        .notEqualTo("id", taskId)
        .not()
        .contains("name", "server-name")
        .findAll();
      existingNames = new HashSet<>(tasks.size());
      for (DownloadItem item : tasks)
        existingNames.add(item.getFilePath());
      realm.close();

      Bundle args = new Bundle();
      // This state travels into the fragment as a parcel, so the dialog gets its own copy rather
      // than this object.
      args.putParcelable("DialogEditTask", this);
      final DialogEditTask dialog = new DialogEditTask();
      dialog.setArguments(args);

      // Prevent multiple instances
      android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("dlg_edit_task");
      // An older dialog with the same tag is dismissed and removed first, so only one edit dialog
      // is ever shown.
      if (fragment != null) {
        ((DialogFragment) fragment).dismiss();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
      }

      dialog.show(activity.getSupportFragmentManager(), "dlg_edit_task");
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeString(label);
      dest.writeString(url);
      dest.writeString(extension);
      dest.writeString(name);
      dest.writeString(directory);
      dest.writeString(fullPath);
      dest.writeLong(size);
      dest.writeByte((byte) (isMultipart ? 1 : 0));
      dest.writeByte((byte) (resumable ? 1 : 0));
      dest.writeByte((byte) (isMoveTask ? 1 : 0));
      // writeValue is used for the sets; it is what the constructor's readValue reads back.
      dest.writeValue(labels);
      dest.writeValue(existingNames);
    }
  }
}
