/*
 * Keeps a NewTaskArgs in step with the dialog through ButterKnife text and check watchers, and
 * uses it to store one download task. connect() starts a DownloadThread probe, and its callbacks
 * post the result to the main thread. A result is applied only when its run number still equals
 * connectRun, so any later edit, connect or dismiss makes it stale. A used probe leaves its
 * reserved id in args.taskId. That id is given back on a URL change, a new connect or a dismiss,
 * or it passes to the stored task in addTask. onCreateDialog must set downloadButton before it
 * fills the views, because the watchers call updateDownloadButton.
 */
package com.daltano.wdm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.config.FileCategory;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadSegment;
import com.daltano.wdm.core.scheduler.DownloadThread;
import com.daltano.wdm.fragment.FragmentLabel;
import com.daltano.wdm.service.DownloadService;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.FilenameInputFilter;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Dialog for a new task. The URL is typed or passed in; Connect asks the server for the file name,
 * size and resumability without storing anything, and Download stores the task and, when
 * "download now" is checked, starts it. It is always hosted by DialogActivity, which it closes when
 * dismissed. All state lives in the NewTaskArgs kept in the arguments under "DialogNewTask".
 */
public class DialogNewTask extends DialogFragment implements Toolbar.OnMenuItemClickListener,
  DialogTaskPart.ConfirmListener {

  /**
   * These are set by ButterKnife.bind in onCreateDialog; the probe callbacks check inputName for
   * null before they touch any view.
   */
  @BindView(R.id.toolbar)
  Toolbar toolbar;
  @BindView(R.id.tv_dir_path)
  TextView tv_save_address;
  @BindView(R.id.tv_extension)
  TextView tv_ext;
  @BindView(R.id.tv_file_size)
  TextView tv_fileSize;
  @BindView(R.id.tv_resumable)
  TextView tv_resumable;
  @BindView(R.id.editor_label)
  EditText editor_label;
  @BindView(R.id.til_url)
  TextInputLayout inputUrl;
  @BindView(R.id.til_name)
  TextInputLayout inputName;
  @BindView(R.id.progress_file_size)
  ProgressBar progress_fileSize;
  @BindView(R.id.progress_resumable)
  ProgressBar progress_resumable;
  @BindView(R.id.btn_connect)
  Button btnConnect;
  @BindView(R.id.private_box)
  CheckBox privateBox;
  @BindView(R.id.download_now)
  CheckBox cbNow;

  /**
   * Read from the arguments Bundle in onCreateDialog; every watcher writes the user's edits
   * straight into it.
   */
  private NewTaskArgs args;
  /**
   * The positive action button; updateDownloadButton enables it only when no probe is running and
   * neither input shows an error.
   */
  private View downloadButton;
  /**
   * Probe runs started by connect(). Only the latest one may update the dialog.
   */
  private int connectRun;
  /**
   * True while a probe runs. Size and resumability are then hidden behind spinners, and both
   * Connect and Download are disabled.
   */
  private boolean connecting;

  /**
   * The dialog is always shown inside DialogActivity, so the folder chooser's answer reaches
   * setDirectory and closing the dialog closes the host.
   */
  public static void show(Context context, NewTaskArgs args) {
    // Inside DialogActivity the args are shown directly with showIn, which first fills the folder,
    // labels and stored paths.
    if (context instanceof DialogActivity) {
      args.showIn((DialogActivity) context);
      return;
    }
    Intent intent = new Intent(context, DialogActivity.class).putExtra("DialogNewTask", args);
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
    if (!(context instanceof Activity))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @OnTextChanged(R.id.editor_url)
  void urlChanged(CharSequence text) {
    String url = text.toString().trim();
    // A different URL invalidates what an earlier connect found out.
    if (!url.equals(args.url)) {
      // onCreateDialog sets the same URL that args already holds, so this branch does not run then
      // and an earlier connect result survives.
      args.url = url;
      args.connected = false;
      args.size = 0;
      args.resumable = false;
      args.releaseTaskId();
      // Raising connectRun makes a probe that is still running drop its result and give its id
      // back.
      connectRun++;
      showConnecting(false);
      updateInfo();
    }
    // The error is set on every change, because updateDownloadButton decides from whether an error
    // is present.
    inputUrl.setError(isValidUrl(url) ? null : getString(R.string.bad_url));
    updateDownloadButton();
  }

  @OnTextChanged(R.id.editor_name)
  void inputNameChanged(CharSequence text) {
    // A blank name is allowed: the task then takes the name the server gives when it starts.
    inputName.setError(null);
    args.name = text.toString().trim();
    String desiredName = buildFileName();
    // existingNames holds full file paths, so a name is flagged only when it is used in the target
    // folder. For example, name "a" with ".zip" shown is looked up as the target folder joined
    // with "a.zip".
    if (!args.name.isEmpty()
      && args.existingNames.contains(FileUtils.joinPath(targetDirectory(), desiredName)))
      inputName.setError(getString(R.string.task_exists_in_dir, desiredName));
    updateDownloadButton();
  }

  @OnTextChanged(R.id.editor_label)
  void labelChanged(CharSequence text) {
    args.label = text.toString().trim();
  }

  @OnCheckedChanged(R.id.private_box)
  void setPrivateBox(boolean checked) {
    args.privateBox = checked;
    // The private box uses its own folder, so the shown folder and the name check are redone for
    // the new target.
    tv_save_address.setText(targetDirectory());
    inputNameChanged(args.name);
  }

  @OnCheckedChanged(R.id.download_now)
  void checkDownloadNow(boolean checked) {
    args.downloadNow = checked;
  }

  private static boolean isValidUrl(String url) {
    return url != null && !url.isEmpty() && StringUtils.isHttpUrl(url);
  }

  private String buildFileName() {
    // tv_ext already holds the leading dot or nothing, so "movie" and ".zip.003" give
    // "movie.zip.003".
    return args.name + tv_ext.getText().toString();
  }

  /**
   * Tasks for the private box are saved in its own folder, whatever folder is shown otherwise.
   */
  private String targetDirectory() {
    // The private folder is read from the "private_box_dir" preference, with getPrivateBoxDir as
    // its default.
    if (args.privateBox)
      return PreferenceManager.getDefaultSharedPreferences(getContext())
        .getString("private_box_dir", DefaultPaths.getPrivateBoxDir(getContext()));
    return args.directory;
  }

  private void updateDownloadButton() {
    downloadButton.setEnabled(!connecting && inputUrl.getError() == null && inputName.getError() == null);
  }

  private void showConnecting(boolean connecting) {
    this.connecting = connecting;
    progress_fileSize.setVisibility(connecting ? View.VISIBLE : View.GONE);
    progress_resumable.setVisibility(connecting ? View.VISIBLE : View.GONE);
    tv_fileSize.setVisibility(connecting ? View.GONE : View.VISIBLE);
    tv_resumable.setVisibility(connecting ? View.GONE : View.VISIBLE);
    btnConnect.setEnabled(!connecting);
    updateDownloadButton();
  }

  /**
   * Size and resumability are known only after a successful connect; until then both read
   * "unknown".
   */
  private void updateInfo() {
    // A reported size of zero or less still reads "unknown", even after a successful connect.
    tv_fileSize.setText(args.connected && args.size > 0 ?
      Formatter.formatFileSize(getContext(), args.size) : getString(R.string.unknown));
    tv_resumable.setText(!args.connected ? R.string.unknown :
      args.resumable ? R.string.yes : R.string.no);
    tv_ext.setText(buildExtension().isEmpty() ? "" : "." + buildExtension());
  }

  /**
   * Returns the extension without a leading dot, with the part number added for a multipart task:
   * "zip" and part 3 give "zip.003".
   */
  public String buildExtension() {
    String sequence = "";
    if (args.isMultipart) {
      // Two zeros are added in front and the last three characters are kept: part 3 gives "003"
      // and part 12 gives "0012", which becomes "012".
      String number = "00" + args.partNumber;
      sequence = '.' + number.substring(number.length() - 3);
    }
    if (args.extension.length() != 0)
      return args.extension + sequence;
    // With no extension, the part number alone is returned without its dot, so part 3 gives "003".
    return sequence.isEmpty() ? "" : sequence.substring(1);
  }

  @Override
  public void onConfirm() {
    // The part dialog changed the part settings, so the shown extension follows them.
    tv_ext.setText(buildExtension().isEmpty() ? "" : "." + buildExtension());
    // The full file name changed with the extension, so the duplicate check is run again.
    inputNameChanged(args.name);
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // Parts can be set only for a file the server reported as resumable.
    if (args.connected && args.resumable)
      DialogTaskPart.show((BaseActivity) getActivity(), "DialogNewTask", "DialogNewTask", args.size);
    else
      Toast.makeText(getContext(), R.string.unresumable_task_warning, Toast.LENGTH_SHORT).show();
    return true;
  }

  /**
   * Asks the server about the URL. The probe thread does not store anything; its answer fills the
   * name, extension, size and resumability.
   */
  @OnClick(R.id.btn_connect)
  void connect(Button button) {
    if (!isValidUrl(args.url)) {
      inputUrl.setError(getString(R.string.bad_url));
      Toast.makeText(getContext(), R.string.bad_url, Toast.LENGTH_SHORT).show();
      return;
    }
    // An id held from an earlier connect goes back first. The new probe's id is kept only if its
    // result is applied.
    args.releaseTaskId();
    args.connected = false;
    // Each callback compares this captured number with connectRun to tell whether its result is
    // still wanted.
    final int run = ++connectRun;
    showConnecting(true);
    updateInfo();

    // The application context is kept because the callbacks can run after the fragment is gone,
    // and the failure toast still needs a context.
    final Context context = getContext().getApplicationContext();
    // Results are posted here so they are applied on the main thread, where views may be changed.
    final Handler handler = new Handler(Looper.getMainLooper());
    DownloadItem probe = new DownloadItem(context,
      PreferenceManager.getDefaultSharedPreferences(context), null, args.url);
    if (args.userAgent != null) probe.setUserAgent(args.userAgent);
    DownloadThread thread = new DownloadThread(context, probe, new DownloadThread.Callback() {
      @Override
      public void onStopped(int id) {
      }

      @Override
      public void onCompleted(Realm realm, DownloadItem download) {
        // Read here: the thread's Realm closes when this returns.
        final int id = download.getId();
        final String name = download.getName();
        final String extension = download.getExtensionFromUrl();
        final long size = download.getContentLength();
        final boolean resumable = download.isResumable();
        handler.post(new Runnable() {
          @Override
          public void run() {
            // A stale result, or one that arrives after the fragment has gone, returns its id
            // instead of keeping it, so ids do not leak.
            if (run != connectRun || !isAdded() || inputName == null) {
              DownloadManager.idGenerator.releaseTaskIds(id);
              return;
            }
            args.taskId = id;
            args.connected = true;
            args.size = size;
            args.resumable = resumable;
            args.extension = extension == null ? "" : extension;
            // Parts need a resumable file.
            if (!resumable) args.reset();
            showConnecting(false);
            updateInfo();
            // The server's name fills the field only when the user typed none or the caller gave
            // no file name. setText fires inputNameChanged, so the name check runs on both
            // branches.
            if (StringUtils.isBlank(args.name) || args.fileName == null)
              inputName.getEditText().setText(name);
            else
              inputNameChanged(args.name);
          }
        });
      }

      @Override
      public void onFailed(Realm realm, DownloadItem download, int statusCode, final String errorMessage) {
        final int id = download.getId();
        handler.post(new Runnable() {
          @Override
          public void run() {
            // A failed probe never keeps its id, even when it is the current run, so args.taskId
            // stays 0.
            DownloadManager.idGenerator.releaseTaskIds(id);
            // For a current failure, connected is already false from connect(), so the info shows
            // "unknown" again.
            if (run != connectRun || !isAdded() || inputName == null) return;
            showConnecting(false);
            updateInfo();
            Toast.makeText(context, errorMessage == null ?
              context.getString(R.string.error_occurred) : errorMessage, Toast.LENGTH_LONG).show();
          }
        });
      }
    });
    if (args.fileName != null) thread.setCustomFileName(args.fileName);
    // Cancelled before it starts, the thread only asks the server and stores nothing.
    thread.cancel();
    thread.start();
  }

  @OnClick(R.id.btn_browse_dir)
  void browseDir() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // The folder chooser answers DialogActivity, which passes the folder to setDirectory.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && intent.resolveActivity(getContext().getPackageManager()) != null)
      startActivityForResult(intent, 11);
    else
      new com.afollestad.materialdialogs.folderselector.FolderChooserDialog.Builder(getActivity())
        .chooseButton(R.string.choose)
        .initialPath(args.directory)
        .show(getFragmentManager());
  }

  @OnClick(R.id.btn_browse_label)
  void browseLabel() {
    if (args.labels.isEmpty())
      Toast.makeText(getContext(), R.string.no_labels_added, Toast.LENGTH_SHORT).show();
    else
      new MaterialDialog.Builder(getContext())
        .title(R.string.saved_labels)
        .items(args.labels)
        .itemsCallback(new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            editor_label.setText(text);
          }
        })
        .show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker leaves the folder unchanged.
    if (resultCode != Activity.RESULT_OK)
      return;
    // 11: a folder was picked; a value that is not an absolute path must be the SD card root.
    // 14: the SD card root was granted, so the folder is picked again.
    if (requestCode == 11) {
      String dir = FileUtils.getPath(data);
      if (!dir.startsWith("/") && !FileUtils.isSdCardRoot(getContext(), data)) {
        Toast.makeText(getContext(), R.string.please_select_sdcard_root, Toast.LENGTH_LONG).show();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 14);
      } else
        setDirectory(dir);
    } else if (requestCode == 14) {
      // When the granted folder is not the SD card root, the folder picker opens again with
      // request 11. Otherwise nothing more happens and the folder stays as it was.
      if (FileUtils.isNotSdcardRoot(getContext(), data)) {
        Toast.makeText(getContext(), R.string.you_can_select_sdcard, Toast.LENGTH_SHORT).show();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 11);
      }
    }
  }

  /**
   * Takes a folder from a picker. Too long paths and folders that can't be written are refused
   * with a message and the folder stays as it was.
   */
  public void setDirectory(String dir) {
    String error = null;
    // 245 caps the folder and file name together: a 240-character folder with "movie.zip" (9
    // characters) gives 249 and is refused.
    if (dir.length() + buildFileName().length() > 245)
      error = getString(R.string.path_long);
    else if (dir.startsWith("/") &&
      (dir.equals("/") || StringUtils.startsWithAny(dir, DefaultPaths.restrictedPaths)))
      error = getString(R.string.path_not_writable);
    if (error == null) {
      args.directory = dir;
      tv_save_address.setText(targetDirectory());
    } else
      Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
    // This runs even when the folder is refused, so the name error always matches the folder now
    // shown.
    inputNameChanged(args.name);
  }

  /**
   * Stores the task and, with "download now", asks DownloadService to start it.
   */
  private void addTask(final MaterialDialog materialDialog) {
    if (!isValidUrl(args.url)) {
      inputUrl.setError(getString(R.string.bad_url));
      Toast.makeText(getContext(), R.string.bad_url, Toast.LENGTH_SHORT).show();
      return;
    }
    final Context context = getContext().getApplicationContext();
    final String directory = targetDirectory();
    final String name = buildFileName();
    try {
      // A blank name skips the check. A PermissionDeniedException from the check is ignored, and
      // the task is stored anyway.
      if (!args.name.isEmpty() && FileUtils.fileExists(context, directory, name)) {
        inputName.setError(getString(R.string.file_exists_in_dir, name));
        return;
      }
    } catch (com.daltano.wdm.core.report.exceptions.PermissionDeniedException ignored) {
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final DownloadItem task = new DownloadItem(context, prefs, args.name, args.url);
    // The id from the connect is used, so the probe's name check and the stored task agree.
    task.setId(args.connected && args.taskId > 0 ? args.taskId : DownloadManager.idGenerator.nextTaskId());
    // Clearing taskId hands the id over to the stored task, so a later releaseTaskId in onDismiss
    // does not give it back.
    args.taskId = 0;
    task.setSaveDir(directory);
    task.setLabel(StringUtils.isBlank(args.label) ? null : args.label);
    if (args.userAgent != null) task.setUserAgent(args.userAgent);
    if (args.referer != null) task.setReferrer(args.referer);
    // Only a connected task gets the reported size and resumability, state 2, and a category taken
    // from its URL extension.
    if (args.connected) {
      task.setContentLength(args.size);
      task.setResumable(args.resumable);
      task.setState(2);
      task.setCategory(FileCategory.getCategoryId(task.getExtensionFromUrl(), null));
    }
    // A part range is used only when the server reported a resumable file; otherwise the whole
    // file is stored as one task.
    if (args.isMultipart && args.connected && args.resumable)
      task.setSegment(new DownloadSegment(task.getId(), args.partNumber, args.rangeStart, args.rangeEnd));
    // A connected task skips DownloadThread's naming step, so its part's bytes are laid out here.
    if (task.isSegmented()) task.getSegment().setTotalSize(args.size);
    // Private tasks are kept apart in group 4, which the private box lists.
    if (args.privateBox) task.setGroupLevel(4);

    // These are copied before the write so that the callbacks use what was chosen now, not later
    // changes to args.
    final boolean downloadNow = args.downloadNow;
    final boolean startToast = args.startToast;
    final int taskId = task.getId();
    // Realm's async transaction runs on another thread with its own instance; this instance exists
    // only to be closed in onSuccess.
    final Realm realm = Realm.getDefaultInstance();
    realm.executeTransactionAsync(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        realm.insertOrUpdate(task);
      }
    }, new Realm.Transaction.OnSuccess() {
      @Override
      public void onSuccess() {
        realm.close();
        if (downloadNow) {
          // Sent only after the commit, so the service finds the stored task.
          Intent intent = new Intent("receive_task_from_activity_to_service")
            .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.DOWNLOAD)
            .putIntegerArrayListExtra("task_id", new ArrayList<>(Collections.singletonList(taskId)));
          // A running service gets a local broadcast. Otherwise the same intent, aimed at the
          // service class, starts the service and delivers the task.
          if (DownloadService.running)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          else
            context.startService(intent.setClass(context, DownloadService.class));
          if (startToast)
            Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
        }
        // Lists are told to refresh whether or not the download was started.
        DownloadManager.broadcastUpdateView(context);
      }
    });
    // The dialog closes before the write finishes; the copied values keep the callbacks
    // independent of it.
    materialDialog.dismiss();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The arguments must hold a NewTaskArgs under "DialogNewTask", as showIn() puts it.
    args = getArguments().getParcelable("DialogNewTask");

    final LinearLayout toolbarLayout = ViewUtils.createToolbarLayoutWithMenu(
      getContext(),
      R.layout.dialog_new_task,
      R.string.new_task,
      R.menu.new_task,
      this);

    // autoDismiss is off so that addTask can keep the dialog open after a bad URL or an existing
    // file.
    MaterialDialog dialog = new MaterialDialog.Builder(getContext())
      .autoDismiss(false)
      .positiveText(R.string.download)
      .negativeText(android.R.string.cancel)
      .customView(toolbarLayout, false)
      .onPositive(new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog materialDialog, DialogAction which) {
          addTask(materialDialog);
        }
      })
      .onNegative(new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog materialDialog, DialogAction which) {
          materialDialog.dismiss();
        }
      })
      .build();
    // downloadButton must be set before the texts below are filled, because they fire the text
    // watchers, which update it.
    downloadButton = dialog.getActionButton(DialogAction.POSITIVE);
    ButterKnife.bind(this, dialog.getCustomView());

    // The watchers fired by these calls write the same values back into args, so an earlier
    // connect stays valid.
    showConnecting(false);
    tv_save_address.setText(targetDirectory());
    editor_label.setText(args.label);
    cbNow.setChecked(args.downloadNow);
    privateBox.setChecked(args.privateBox);
    // The filter limits what may be typed as a file name.
    inputName.getEditText().setFilters(new InputFilter[]{new FilenameInputFilter()});
    // updateInfo fills tv_ext before the name is set, because the name watcher builds the full
    // file name from it.
    updateInfo();
    // URL and name are filled last, so their watchers see the folder, extension and info already
    // in place.
    inputUrl.getEditText().setText(args.url);
    inputName.getEditText().setText(args.name);

    // A passed link is connected at once when asked for, but only the first time.
    if (savedInstanceState == null && args.autoConnect && !args.connected && isValidUrl(args.url))
      connect(btnConnect);
    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    Activity activity = getActivity();
    // A rotation dismisses the dialog too, but the recreated one goes on with the same args.
    if (activity != null && activity.isChangingConfigurations()) return;
    // An id taken by a connect but never stored goes back.
    if (args != null) args.releaseTaskId();
    // A probe still running after the dismiss drops its result and returns its id.
    connectRun++;
    if (activity instanceof DialogActivity)
      activity.finish();
  }

  /**
   * Everything the new-task dialog shows, built by the callers with the with/enable methods. The
   * inherited taskId holds the task id a connect took, and the part settings are edited by
   * DialogTaskPart.
   */
  public static class NewTaskArgs extends DialogTaskPart.PartSettings {

    public static final Parcelable.Creator<NewTaskArgs> CREATOR = new Parcelable.Creator<NewTaskArgs>() {
      @Override
      public NewTaskArgs createFromParcel(Parcel in) {
        return new NewTaskArgs(in);
      }

      @Override
      public NewTaskArgs[] newArray(int size) {
        return new NewTaskArgs[size];
      }
    };

    String url;
    /**
     * The base name without extension. Empty means the server's name is taken when the task
     * starts.
     */
    String name = "";
    /**
     * The name the caller asked for; the server's name is used when it is null.
     */
    String fileName;
    /**
     * Kept without a leading dot; buildExtension and updateInfo add the dot and the part number.
     */
    String extension = "";
    String directory;
    String label = "";
    String referer;
    String userAgent;
    String cookies;
    long size;
    boolean resumable;
    boolean connected;
    boolean startToast;
    boolean autoConnect;
    /**
     * Defaults to starting the download as soon as the task is stored.
     */
    boolean downloadNow = true;
    boolean privateBox;

    /**
     * Saved label names offered by browseLabel.
     */
    Set<String> labels = new HashSet<>();
    /**
     * Full file paths of all stored tasks, filled by showIn and used by inputNameChanged.
     */
    Set<String> existingNames = new HashSet<>();

    public NewTaskArgs() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them.
     */
    private NewTaskArgs(Parcel in) {
      // The part settings come first, matching writeToParcel, which calls super before writing its
      // own fields.
      super(in);
      url = in.readString();
      name = in.readString();
      fileName = in.readString();
      extension = in.readString();
      directory = in.readString();
      label = in.readString();
      referer = in.readString();
      userAgent = in.readString();
      cookies = in.readString();
      size = in.readLong();
      resumable = in.readByte() != 0;
      connected = in.readByte() != 0;
      startToast = in.readByte() != 0;
      autoConnect = in.readByte() != 0;
      downloadNow = in.readByte() != 0;
      privateBox = in.readByte() != 0;
      labels = (Set<String>) in.readValue(Set.class.getClassLoader());
      existingNames = (Set<String>) in.readValue(Set.class.getClassLoader());
    }

    public NewTaskArgs withUrl(String url) {
      this.url = url;
      return this;
    }

    public NewTaskArgs withFileName(String fileName) {
      this.fileName = fileName;
      return this;
    }

    public NewTaskArgs withReferer(String referer) {
      this.referer = referer;
      return this;
    }

    public NewTaskArgs withUserAgent(String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public NewTaskArgs withCookies(String cookies) {
      this.cookies = cookies;
      return this;
    }

    public NewTaskArgs enableStartToast() {
      startToast = true;
      return this;
    }

    public NewTaskArgs enableAutoConnect() {
      autoConnect = true;
      return this;
    }

    /**
     * Takes a task the service has already connected: its id, URL, name and what the server
     * reported.
     */
    public NewTaskArgs fromTask(DownloadItem task, Context context) {
      // The existing task's id goes into taskId, the same field a connect fills.
      taskId = task.getId();
      url = task.getUrl();
      name = task.getName() == null ? "" : task.getName();
      fileName = name;
      extension = task.getExtensionFromUrl();
      directory = task.getSaveDir();
      referer = task.getReferrer();
      userAgent = task.getUserAgent();
      size = task.getContentLength();
      resumable = task.isResumable();
      connected = true;
      // A task without a folder gets the "save_dir" preference, or the public Download folder.
      if (directory == null)
        directory = PreferenceManager.getDefaultSharedPreferences(context)
          .getString("save_dir", DefaultPaths.DEFAULT_SAVE_DIR);
      return this;
    }

    /**
     * Gives back a task id taken by a connect that was not stored.
     */
    void releaseTaskId() {
      // Zero means no id is held; resetting to 0 keeps a second call from returning the same id
      // twice.
      if (taskId > 0) DownloadManager.idGenerator.releaseTaskIds(taskId);
      taskId = 0;
    }

    public void showIn(BaseActivity activity) {
      if (directory == null)
        directory = PreferenceManager.getDefaultSharedPreferences(activity)
          .getString("save_dir", DefaultPaths.DEFAULT_SAVE_DIR);
      if (name == null) name = "";
      // A caller's file name is split into a base name and an extension only when no name was set,
      // and an extension already present is kept.
      if (fileName != null && name.isEmpty()) {
        name = FileUtils.getBaseName(fileName);
        if (extension.isEmpty()) extension = FileUtils.getExtension(fileName);
      }

      // Labels and paths are read on the calling thread, then the Realm is closed; existingNames
      // holds plain strings, so nothing from Realm is used afterwards.
      Realm realm = Realm.getDefaultInstance();
      labels = FragmentLabel.loadLabels(realm);
      RealmResults<DownloadItem> tasks = realm.where(DownloadItem.class).findAll();
      // Paths of the stored tasks, so a name already used in the chosen folder is flagged.
      existingNames = new HashSet<>(tasks.size());
      for (DownloadItem item : tasks)
        existingNames.add(item.getFilePath());
      realm.close();

      Bundle bundle = new Bundle();
      bundle.putParcelable("DialogNewTask", this);
      DialogNewTask dialog = new DialogNewTask();
      dialog.setArguments(bundle);

      // Any dialog already shown under the same tag is dismissed and removed, so only one new-task
      // dialog is open at a time.
      Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("DialogNewTask");
      if (fragment != null) {
        ((DialogFragment) fragment).dismiss();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
      }
      dialog.show(activity.getSupportFragmentManager(), "DialogNewTask");
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The order here must match the Parcel constructor field for field, or reading back mixes up
      // the values.
      super.writeToParcel(dest, flags);
      dest.writeString(url);
      dest.writeString(name);
      dest.writeString(fileName);
      dest.writeString(extension);
      dest.writeString(directory);
      dest.writeString(label);
      dest.writeString(referer);
      dest.writeString(userAgent);
      dest.writeString(cookies);
      dest.writeLong(size);
      dest.writeByte((byte) (resumable ? 1 : 0));
      dest.writeByte((byte) (connected ? 1 : 0));
      dest.writeByte((byte) (startToast ? 1 : 0));
      dest.writeByte((byte) (autoConnect ? 1 : 0));
      dest.writeByte((byte) (downloadNow ? 1 : 0));
      dest.writeByte((byte) (privateBox ? 1 : 0));
      dest.writeValue(labels);
      dest.writeValue(existingNames);
    }
  }
}
