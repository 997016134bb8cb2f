/*
 * Keeps the app's download queue in static lists and runs it on worker threads. addToDownloadQueue
 * checks each file and picks its local path. It records the remote path in a key map that blocks
 * duplicates and, for ordinary tasks of non-tourist users, saves a row through the SQLite helper.
 * startDownloadTask(Context) then sends an intent to NetTransmissionService. The instance method
 * startDownloadTask() runs a dispatcher thread that takes the next WAITING or PAUSE file from the
 * main list, then the share list, then the hidden list, and runs each file in a DownloadTaskThread
 * up to a limit on parallel tasks. When a task ends, its thread moves the file to the finished
 * list or counts a failure, tells the listeners and updates the stored row, while the pause,
 * resume, clear and remove calls change the same lists and keys and notify the list-changed
 * listeners.
 */
package com.priviren.xcloud.services.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.database.DownloadFileListSqliteHelper;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.FileMapping;
import com.priviren.xcloud.interfaces.CallBackActivity;
import com.priviren.xcloud.interfaces.OnFileDownloadListChangedListener;
import com.priviren.xcloud.interfaces.OnFileDownloadListener;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.util.DownloadTask;
import com.priviren.xcloud.util.FileMappingUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.activity.TransmissionOnlyWifiType;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadQueueManager {
    /**
     * Shared app state read throughout: connection and tourist flags, network type, the current
     * device key and the handler used to post toasts and dialogs.
     */
    private static final Global global = Global.getInstance();

    /**
     * Main queue of ordinary and download-now tasks in run order; index 0 is the head, which
     * download-now tasks take. Most batch operations lock on this object, and init replaces it
     * with the stored unfinished tasks whenever it is empty.
     */
    private static List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
    /**
     * Share downloads, kept only in memory; the dispatcher can still take them from this list
     * while the app is not connected.
     */
    private static List<DownloadFile> downloadFileXCloudShareList = new ArrayList<DownloadFile>();
    /**
     * Tasks of type TASK_HIDDEN; the dispatcher starts a hidden task only when no other hidden
     * task is running, so they run one at a time.
     */
    private static List<DownloadFile> downloadFileBackList = new ArrayList<DownloadFile>();
    /**
     * Finished tasks, kept sorted newest lastUpdateTime first by addToDownloadFinishedList and
     * init.
     */
    private static List<DownloadFile> downloadFileFinishedList = new ArrayList<DownloadFile>();
    /**
     * Remote paths of every queued task in the main, share and hidden lists, stored as key and
     * value alike; containsKey on it is what rejects a second task for the same path.
     * ConcurrentHashMap rejects null keys, so a task needs a non-null remote path.
     */
    private static ConcurrentHashMap<String, String> downloadKeyMap = new ConcurrentHashMap<String, String>();
    /**
     * Created lazily by init and created again when it reports itself closed; tourist sessions
     * never write through it.
     */
    private static DownloadFileListSqliteHelper downloadFileListSqliteHelper = null;
    /**
     * Threads whose task is running; each thread adds itself at the start of run and removes
     * itself at the end, and the dispatcher compares the size with threadDownloadCount to cap
     * parallel tasks.
     */
    private static List<DownloadTaskThread> curDownloadTaskThreadList = new ArrayList<DownloadTaskThread>();
    /**
     * Cap on parallel tasks, set each time the dispatcher starts: 3 or 1 depending on the
     * connection check in startDownloadTask().
     */
    private static int threadDownloadCount = 3;
    /**
     * Each warning toast in toastWarn is shown at most once until the next instance of the manager
     * is constructed, which resets both flags.
     */
    private static boolean isAlreadyToastNetWarn = false, isAreadyToastCantTran = false;
    /**
     * Volatile because the dispatcher loop reads it while startDownloadTask() and
     * stopDownloadTask() write it from other threads.
     */
    private static volatile boolean isDownloading;
    private Context mContext;
    private Thread downloadThread;
    /**
     * True while a batch add is in progress; other code can poll it through isAdding().
     */
    private static volatile boolean isAdding = false;
    /**
     * Listeners told of each finished or failed task; the live list is also handed to every
     * DownloadTask.
     */
    private static List<OnFileDownloadListener> onFileDownloadListenerList = new ArrayList<OnFileDownloadListener>();
    /**
     * Listeners told whenever the main, share or finished list changes; they always receive the
     * live lists, not copies.
     */
    private static List<OnFileDownloadListChangedListener> onFileDownloadListChangedListenerList = new ArrayList<OnFileDownloadListChangedListener>();

    /**
     * Opens the transfer screen; set by the application (see gotoDownloadActivity).
     */
    private static CallBackActivity onGotoDownloadListener;

    /**
     * Dialog that lists the per-file results of a batch add; it is created on the handler thread
     * by RunBackgroundDialogTask.
     */
    static XAlertDialog alertDialog;
    /**
     * isCanShowToast is false while the batch dialog is taking the results and turns true once the
     * user presses its positive button; isCanAdd is true from the moment the dialog is shown until
     * the batch or the button resets it.
     */
    static volatile boolean isCanShowToast, isCanAdd;
    /**
     * Positive button of the batch dialog, relabelled by UpdateDialogMessageTask once the last
     * file has been reported.
     */
    static Button runBackgroundBtn;

    /**
     * Each new instance resets the one-time warning flags and runs init, which opens the database
     * helper and, when connected, loads the stored lists.
     */
    public DownloadQueueManager(Context context) {
        mContext = context;
        isAlreadyToastNetWarn = false;
        isAreadyToastCantTran = false;
        init(mContext);
    }

    /**
     * Synchronized on the class, so adding and removing threads cannot interleave; a thread
     * already in the list is not added twice.
     */
    private static synchronized void addDownloadTaskThread(DownloadTaskThread downloadTaskThread) {
        if (downloadTaskThread != null && !curDownloadTaskThreadList.contains(downloadTaskThread)) {
            curDownloadTaskThreadList.add(downloadTaskThread);
        }
    }

    /**
     * Called from a task thread after it has set lastUpdateTime, so the comparator has a date to
     * compare. A sort that throws is printed and the new file simply stays at the end of the list.
     */
    private static synchronized void addToDownloadFinishedList(DownloadFile downloadFile) {
        synchronized (downloadFileFinishedList) {
            downloadFileFinishedList.add(downloadFile);
            try {
                // Newest first: a file updated at time 5 is placed before one updated at time 3,
                // because the comparator compares file2 against file1.
                Collections.sort(downloadFileFinishedList, new Comparator<DownloadFile>() {
                    public int compare(DownloadFile file1, DownloadFile file2) {
                        return file2.getLastUpdateTime().compareTo(file1.getLastUpdateTime());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                    onFileDownloadListChangedListener.onFileDownloadFinishedListChanged(downloadFileFinishedList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-file add. The transfer screen is opened first, then the file is checked and queued,
     * the service is started only on success, the list listeners are told, the result tip is shown
     * and the one-time network warnings are checked.
     */
    public static AddTransmissionTaskResult addToDownloadQueue(DownloadFile downloadFile, final Context context,
            boolean isNeedShowTip) {
        // The screen is opened only when the context is an Activity and is on top, so adds made
        // from background code do not pull up a screen.
        if (context != null && SystemUtil.isTopActivity(context) && context instanceof Activity) {
            gotoDownloadActivity((Activity) context);
        }

        // The file is checked and queued without locking downloadFileList, unlike the batch add.
        AddTransmissionTaskResult result = addToDownloadQueueReal(downloadFile, context);

        if (result == AddTransmissionTaskResult.SUCCESS) {
            // Only a successful add starts the service; a duplicate, offline or zero-size file
            // leaves the service as it is.
            startDownloadTask(context);
        } else if (result == AddTransmissionTaskResult.FAILED_NOT_AVAILABLE_SDCARD) {
            Global.getInstance().getHandler().post(new Runnable() {
                public void run() {
                    XToast.showToast(R.string.system_storage_not_enough_tip, Toast.LENGTH_LONG);
                }
            });
        }

        try {
            for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                onFileDownloadListChangedListener.onFileDownloadListChanged(downloadFileList);
                onFileDownloadListChangedListener.onFileDownloadXCloudShareListChanged(downloadFileXCloudShareList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isNeedShowTip) {
            // The message is picked by result.getValue() as an index, so the entries of
            // add_transmission_task_result must follow the order of the AddTransmissionTaskResult
            // values. The context must be non-null when isNeedShowTip is set.
            String[] sourceStrArray = context.getResources().getStringArray(R.array.add_transmission_task_result);
            final String addMsg = sourceStrArray[result.getValue()];
            Global.getInstance().getHandler().post(new Runnable() {
                public void run() {
                    XToast.showToast(addMsg, Toast.LENGTH_SHORT);
                }
            });
        }

        // Checked after the add so the warning reflects the network at the time the task was
        // queued.
        toastWarn(context);

        return result;
    }

    /**
     * Same as the full batch add with no dialog button listener; the transfer screen is opened.
     */
    public static void addToDownloadQueue(List<DownloadFile> downloadFileList, Context context,
            boolean isNeedShowTip) {
        addToDownloadQueue(downloadFileList, context, isNeedShowTip, null);
    }

    /**
     * Same as the full batch add with the transfer screen opened.
     */
    public static void addToDownloadQueue(List<DownloadFile> downloadFileList, Context context, boolean isNeedShowTip,
            DialogInterface.OnClickListener posiOnClickListener) {
        addToDownloadQueue(downloadFileList, context, isNeedShowTip, posiOnClickListener, true);
    }

    /**
     * Batch add. Each file is checked and queued in turn while downloadFileList is locked; the
     * batch stops at the first storage failure. Then the list listeners are told, a single toast
     * or the per-file dialog gives the result, and the service is started.
     */
    public static void addToDownloadQueue(List<DownloadFile> downloadFileList, Context context, boolean isNeedShowTip,
            DialogInterface.OnClickListener posiOnClickListener, boolean isNeedGotoActivity) {
        // Nothing happens, not even a toast, for a null list or context.
        if (downloadFileList == null || context == null) {
            return;
        }
        isAdding = true;
        toastWarn(context);
        isCanShowToast = true;
        // Ensures the database helper exists and the stored queue is loaded before any duplicate
        // check runs against the key map.
        init(context);
        if (isNeedGotoActivity && SystemUtil.isTopActivity(context) && context instanceof Activity) {
            gotoDownloadActivity((Activity) context);
        }
        final Context newContext = context;
        // With a tip and an activity, a dialog lists the result of each file. The toast after the
        // batch is then shown only once the user has sent the dialog to the background.
        boolean isShowTipDialog = isNeedShowTip && context instanceof Activity;
        // Uses a separate string array from the single add; it is indexed by result.getValue() in
        // the same way.
        String[] resultTips = context.getResources().getStringArray(R.array.add_transmission_download_task_result);
        StringBuffer tipSB = new StringBuffer();
        // Stays FAILED only when the list is empty; otherwise the first file always sets it.
        AddTransmissionTaskResult batchResult = AddTransmissionTaskResult.FAILED;
        if (isShowTipDialog) {
            // Turned off before the dialog is posted so the loop below writes into the dialog. The
            // dialog and every update are posted to the same handler, so each update runs after
            // the dialog has been created.
            isCanShowToast = false;
            global.getHandler().post(new RunBackgroundDialogTask(context, posiOnClickListener));
        }
        // Locks the main queue object for the whole batch, so other code locking it, such as
        // clearFromDownloadQueue, waits until all files are queued.
        synchronized (DownloadQueueManager.downloadFileList) {
            int size = downloadFileList.size();
            for (int i = 0; i < size; i++) {
                DownloadFile downloadFile = downloadFileList.get(i);
                // Gives each file a distinct, increasing create time, 10 ms apart: the third file
                // gets now + 20 ms. addToDownloadQueueReal keeps a create time that is already
                // set.
                downloadFile.setCreateTime(new Date(System.currentTimeMillis() + i * 10));
                AddTransmissionTaskResult result = addToDownloadQueueReal(downloadFile, newContext);
                // The batch counts as added when any file was added; otherwise the first failure
                // is told.
                if (result == AddTransmissionTaskResult.SUCCESS || i == 0) {
                    // Example: results EXISTS, SUCCESS, FAILED_FILE_SIZE_ZERO give SUCCESS, set at
                    // i = 1; results EXISTS, FAILED_FILE_SIZE_ZERO give EXISTS, set at i = 0 and
                    // never replaced.
                    batchResult = result;
                }
                // The dialog is updated until the user sends it to the background.
                if (isShowTipDialog && !isCanShowToast) {
                    // tipSB holds the lines of every file reported so far, and each update posts
                    // the whole text again, so the dialog shows one line per file.
                    tipSB.append(downloadFile.getFileName()).append(": ").append(resultTips[result.getValue()])
                            .append("\n");
                    // The index and size are passed so that the update for the last file can
                    // relabel the dialog button.
                    global.getHandler().post(new UpdateDialogMessageTask(tipSB, i, size));
                }
                if (result == AddTransmissionTaskResult.FAILED_NOT_AVAILABLE_SDCARD) {
                    Global.getInstance().getHandler().post(new Runnable() {
                        public void run() {
                            XToast.showToast(R.string.system_storage_not_enough_tip, Toast.LENGTH_LONG);
                        }
                    });
                    // Later files are not tried once storage runs short, so the shortage toast is
                    // shown at most once per batch.
                    break;
                }
            }
            try {
                for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                    onFileDownloadListChangedListener.onFileDownloadListChanged(DownloadQueueManager.downloadFileList);
                    onFileDownloadListChangedListener
                            .onFileDownloadXCloudShareListChanged(downloadFileXCloudShareList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // True when no dialog was shown or when the user has already sent the dialog to the
            // background; then one toast reports batchResult.
            if (isCanShowToast) {
                if (isNeedShowTip && size > 0) {
                    final String resultTip = resultTips[batchResult.getValue()];
                    global.getHandler().post(new Runnable() {
                        public void run() {
                            XToast.showToast(resultTip, Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
            // The service is started after every batch, even when no file was added.
            startDownloadTask(newContext);
            isCanAdd = false;
        }
        isAdding = false;
    }

    /**
     * Checks run in this order: connection (not needed for share downloads), zero size, free
     * space, then the device key is filled, the stored queue is loaded and duplicates are
     * rejected. After that the local path and times are filled in and the file is put in the list
     * for its task type. The first check that fails decides the result.
     */
    private static AddTransmissionTaskResult addToDownloadQueueReal(DownloadFile downloadFile, Context context) {
        if (downloadFile.getTransmissionTaskType() != TransmissionTaskType.TASK_XCLOUD_SHARE_DOWNLOAD
                && !global.isConnected()) {
            return AddTransmissionTaskResult.FAILED_USER_OFFINE;
        }
        // A zero-size file is rejected before the free-space check, so it never reports a storage
        // shortage.
        if (downloadFile.getDownloadFileSize() == 0) {
            return AddTransmissionTaskResult.FAILED_FILE_SIZE_ZERO;
        }
        if (!FileUtil.isAvaiableSpace(downloadFile.getDownloadFileSize())) {
            return AddTransmissionTaskResult.FAILED_NOT_AVAILABLE_SDCARD;
        }

        if (TextUtils.isEmpty(downloadFile.getDestDeviceKey())) {
            // A file without a target device is bound to the device connected now; this needs a
            // connected device.
            downloadFile.setDestDeviceKey(global.getCurConnectedDevice().getKey());
        }
        init(context);
        // The key map holds the remote paths from all three lists, so a path queued as a hidden
        // task also blocks an ordinary task for the same path.
        if (containsKey(downloadFile.getDownloadFileRemotePath())) {
            return AddTransmissionTaskResult.FAILED_TASK_EXISTS;
        }

        if (TextUtils.isEmpty(downloadFile.getDownloadFileLocalPath())) {
            // Only files without a local path get one; the folder under the SD card path is chosen
            // from the type that FileType gives for the file name.
            FileType fileType = FileType.getFileType(downloadFile.getFileName());

            String clientPath = FileUtil.getSDCardPath() + File.separator;
            switch (fileType) {
            case VIDEO:
                clientPath += "/xCloud/video";
                break;
            case IMAGE:
                clientPath += "/xCloud/photo";
                break;
            case AUDIO:
                clientPath += "/xCloud/audio";
                break;
            case DOCUMENT:
                clientPath += "/xCloud/document";
                break;
            default:
                clientPath += "/xCloud/other";
            }
            String folderPath = clientPath;
            // The file name is joined onto the folder unchanged, so a name with path parts could
            // point elsewhere; isInsideFolder below decides.
            clientPath += File.separator
                    + downloadFile.getFileName();
            String localPath = FileUtil.formatFilePath(clientPath, File.separator);
            // The file is refused with FAILED when its resolved path falls outside the chosen
            // folder, for instance a name made of ".." segments.
            if (!isInsideFolder(folderPath, localPath)) {
                return AddTransmissionTaskResult.FAILED;
            }
            downloadFile.setDownloadFileLocalPath(localPath);
        }
        // The batch add sets create times beforehand, so this default applies mainly to single
        // adds.
        if (downloadFile.getCreateTime() == null) {
            downloadFile.setCreateTime(new Date());
        }
        if (downloadFile.getLastUpdateTime() == null) {
            // A new task's last update time defaults to its create time, which the finished list
            // sort later needs.
            downloadFile.setLastUpdateTime(downloadFile.getCreateTime());
        }
        // Hidden tasks are kept only in memory and do not stop other running tasks.
        if (downloadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_HIDDEN) {
            if (downloadFileBackList.add(downloadFile)) {
                putKey(downloadFile.getDownloadFileRemotePath());
                return AddTransmissionTaskResult.SUCCESS;
            }
        } else if (downloadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_XCLOUD_SHARE_DOWNLOAD) {
            // Downloads from a share go to their own list; they are kept in memory only.
            if (downloadFileXCloudShareList.add(downloadFile)) {
                putKey(downloadFile.getDownloadFileRemotePath());
                return AddTransmissionTaskResult.SUCCESS;
            }
        } else {
            // A download-now task goes to the head of the queue, and the running tasks give way
            // to it without counting a failure.
            boolean isAdded;
            if (downloadFile.isDownloadNow()) {
                // ArrayList.add(int, E) returns nothing, so the success flag is set by hand for
                // the head insert.
                downloadFileList.add(0, downloadFile);
                isAdded = true;
                // With isForceCancel false, stopCurTask takes one off the failure count of each
                // task it stops. The failure the task thread adds when the stopped task ends
                // therefore cancels out, and the count is unchanged.
                stopCurTask(false);
            } else {
                isAdded = downloadFileList.add(downloadFile);
            }
            if (isAdded) {
                putKey(downloadFile.getDownloadFileRemotePath());
                // Only ordinary tasks of non-tourist users are persisted. The id returned by save
                // is what deleteById uses later. Temporary tasks (e.g. a preview) are not kept.
                if (!global.isTourist()) {
                    if (downloadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_TYPE_ORDINARY
                            && !downloadFile.isTempTask()) {
                        downloadFile.setId(downloadFileListSqliteHelper.save(downloadFile));
                    }
                }
                return AddTransmissionTaskResult.SUCCESS;
            }
        }
        return AddTransmissionTaskResult.FAILED;
    }

    /**
     * Both paths are made canonical, which resolves "." and ".." and links, and the target must
     * begin with the folder plus a separator. Example: folder /s/xCloud/other with path
     * /s/xCloud/other/../a resolves to /s/xCloud/a and is refused. The folder itself is refused
     * too, and any IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every running task is force-stopped first, then the main, finished and hidden lists and all
     * keys are cleared. The share list is cleared only with isShare, and stored rows are deleted
     * only with fromDB for a non-tourist. Always returns true.
     */
    public static boolean clearAll(boolean fromDB, boolean isShare) {
        stopCurTask();
        synchronized (downloadFileList) {
            if (downloadFileList != null)
                downloadFileList.clear();
            if (downloadFileFinishedList != null)
                downloadFileFinishedList.clear();
            if (downloadFileBackList != null)
                downloadFileBackList.clear();
            clearKey();
            if (isShare && downloadFileXCloudShareList != null) {
                downloadFileXCloudShareList.clear();
            }
            if (fromDB && !global.isTourist()) {
                downloadFileListSqliteHelper.deleteAll(TransmissionStatus.UNKNOW, false, global.getCurConnectedDevice()
                        .getKey());
            }
            try {
                for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                    onFileDownloadListChangedListener.onFileDownloadListChanged(downloadFileList);
                    onFileDownloadListChangedListener.onFileDownloadXCloudShareListChanged(downloadFileXCloudShareList);
                    onFileDownloadListChangedListener.onFileDownloadFinishedListChanged(downloadFileFinishedList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Keys are removed first so the same paths can be queued again, then running hidden tasks are
     * force-stopped, then the list is emptied. No lock is taken and no listener is told.
     */
    public static void clearDownloadFileBackList() {
        for (DownloadFile downloadFile : downloadFileBackList) {
            removeKey(downloadFile.getDownloadFileRemotePath());
        }
        stopCurTask(TransmissionTaskType.TASK_HIDDEN, true);
        downloadFileBackList.clear();
    }

    /**
     * Refused with false while disconnected. Both branches empty the finished list and tell the
     * listeners; only a non-tourist also deletes the stored finished rows for the current device.
     */
    public static boolean clearFromDownloadFinishedList() {
        if (!global.isConnected()) {
            return false;
        }
        synchronized (downloadFileFinishedList) {
            if (!global.isTourist()) {
                downloadFileFinishedList.clear();
                downloadFileListSqliteHelper.deleteAll(TransmissionStatus.SUCCESS, true, global.getCurConnectedDevice()
                        .getKey());
                try {
                    for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                        onFileDownloadListChangedListener.onFileDownloadFinishedListChanged(downloadFileFinishedList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                downloadFileFinishedList.clear();
                try {
                    for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                        onFileDownloadListChangedListener.onFileDownloadFinishedListChanged(downloadFileFinishedList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
    }

    /**
     * With eq true, tasks whose status equals the given one are removed; with eq false, all others
     * are. Example: (SUCCESS, false) removes every unfinished task. The main and share lists are
     * filtered and their keys removed, the hidden list is left alone and running tasks are not
     * stopped. Returns false when disconnected or on an exception.
     */
    public static boolean clearFromDownloadQueue(TransmissionStatus transmissionStatus, boolean eq, boolean isDeleteDB) {
        if (!global.isConnected()) {
            return false;
        }
        synchronized (downloadFileList) {
            try {
                Iterator<DownloadFile> iterator = downloadFileList.iterator();
                while (iterator.hasNext()) {
                    DownloadFile downloadFile = iterator.next();
                    if (eq) {
                        if (downloadFile.getTransmissionStatus() == transmissionStatus) {
                            iterator.remove();
                            removeKey(downloadFile.getDownloadFileRemotePath());
                        }
                    } else {
                        if (downloadFile.getTransmissionStatus() != transmissionStatus) {
                            iterator.remove();
                            removeKey(downloadFile.getDownloadFileRemotePath());
                        }
                    }
                }

                // Stored rows are deleted with the same status and eq arguments as the in-memory
                // filter, for the current device only.
                if (isDeleteDB && !global.isTourist()) {
                    downloadFileListSqliteHelper.deleteAll(transmissionStatus, eq, global.getCurConnectedDevice().getKey());
                }

                // Share tasks are filtered by the same rule; they have no stored rows, so only
                // memory changes.
                Iterator<DownloadFile> iterator2 = downloadFileXCloudShareList.iterator();
                while (iterator2.hasNext()) {
                    DownloadFile downloadFile = iterator2.next();
                    if (eq) {
                        if (downloadFile.getTransmissionStatus() == transmissionStatus) {
                            iterator2.remove();
                            removeKey(downloadFile.getDownloadFileRemotePath());
                        }
                    } else {
                        if (downloadFile.getTransmissionStatus() != transmissionStatus) {
                            iterator2.remove();
                            removeKey(downloadFile.getDownloadFileRemotePath());
                        }
                    }
                }

                try {
                    for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                        onFileDownloadListChangedListener.onFileDownloadListChanged(downloadFileList);
                        onFileDownloadListChangedListener.onFileDownloadXCloudShareListChanged(downloadFileXCloudShareList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Empties the main list without stopping running tasks. With isShare the share list is emptied
     * too, first deleting its rows by id when fromDB is set. All keys, hidden ones included, are
     * cleared afterwards. Returns false only when an exception is caught.
     */
    public static boolean clearFromDownloadQueue(boolean fromDB, boolean isShare) {
        synchronized (downloadFileList) {
            try {
                downloadFileList.clear();
                if (isShare) {
                    if (fromDB) {
                        for (DownloadFile downloadFile : downloadFileXCloudShareList) {
                            downloadFileListSqliteHelper.deleteById(downloadFile.getId());
                        }
                    }
                    downloadFileXCloudShareList.clear();
                }
                if (fromDB && !global.isTourist()) {
                    downloadFileListSqliteHelper.deleteAll(TransmissionStatus.SUCCESS, false, global.getCurConnectedDevice()
                            .getKey());
                }

                clearKey();
                try {
                    for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                        onFileDownloadListChangedListener.onFileDownloadListChanged(downloadFileList);
                        onFileDownloadListChangedListener.onFileDownloadXCloudShareListChanged(downloadFileXCloudShareList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Empties the duplicate check for every list at once.
     */
    private static void clearKey() {
        downloadKeyMap.clear();
    }

    /**
     * Lookup by remote path; see downloadKeyMap.
     */
    private static boolean containsKey(String key) {
        return downloadKeyMap.containsKey(key);
    }

    /**
     * Each getter returns a new list, so callers may change it freely, but the DownloadFile
     * objects inside are the ones in the queue.
     */
    public static List<DownloadFile> getDownloadFileBackList() {
        return new ArrayList<DownloadFile>(downloadFileBackList);
    }

    public static List<DownloadFile> getDownloadFileFinishedList() {
        return new ArrayList<DownloadFile>(downloadFileFinishedList);
    }

    public static List<DownloadFile> getDownloadFileList() {
        return new ArrayList<DownloadFile>(downloadFileList);
    }

    public static List<DownloadFile> getDownloadFileXCloudShareList() {
        return new ArrayList<DownloadFile>(downloadFileXCloudShareList);
    }

    /**
     * Next runnable file of any task type.
     */
    private static DownloadFile getNextDownloadFile() {
        return getNextDownloadFile(null);
    }

    /**
     * Looks through the main, share and hidden lists in that order and returns the first file in
     * WAITING or PAUSE, skipping files of another type when taskType is given. FAILED,
     * FAILED_PAUSED_BY_USER, SUCCESS and TRANSMITING files are never picked. An exception during
     * the walk is printed and treated as no task.
     */
    private static DownloadFile getNextDownloadFile(TransmissionTaskType taskType) {
        if (downloadFileList == null) {
            return null;
        }
        try {
            for (DownloadFile downloadFile : downloadFileList) {
                if (downloadFile.getTransmissionStatus() == TransmissionStatus.WAITING
                        || downloadFile.getTransmissionStatus() == TransmissionStatus.PAUSE) {
                    if (taskType != null) {
                        if (downloadFile.getTransmissionTaskType() != taskType) {
                            continue;
                        }
                    }
                    return downloadFile;
                }
            }
            for (DownloadFile downloadFile : downloadFileXCloudShareList) {
                if (downloadFile.getTransmissionStatus() == TransmissionStatus.WAITING
                        || downloadFile.getTransmissionStatus() == TransmissionStatus.PAUSE) {
                    if (taskType != null) {
                        if (downloadFile.getTransmissionTaskType() != taskType) {
                            continue;
                        }
                    }
                    return downloadFile;
                }
            }
            for (DownloadFile downloadFile : downloadFileBackList) {
                if (downloadFile.getTransmissionStatus() == TransmissionStatus.WAITING
                        || downloadFile.getTransmissionStatus() == TransmissionStatus.PAUSE) {
                    if (taskType != null) {
                        if (downloadFile.getTransmissionTaskType() != taskType) {
                            continue;
                        }
                    }
                    return downloadFile;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The screen to open is chosen by the listener set through setOnGotoDownloadListener; without
     * one nothing is opened.
     */
    private static void gotoDownloadActivity(final Activity activity) {
        // Read once into a local so the runnable uses the listener present now even if it is
        // replaced later; the listener is called on the activity's UI thread.
        final CallBackActivity listener = onGotoDownloadListener;
        if (listener == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.call(activity);
            }
        });
    }

    public static void setOnGotoDownloadListener(CallBackActivity callBackActivity) {
        onGotoDownloadListener = callBackActivity;
    }

    /**
     * Compares by identity, so an equal but distinct DownloadFile object does not count as
     * running.
     */
    private static boolean hasDownloadTask(DownloadFile downloadFile) {
        try {
            for (DownloadTaskThread downloadTaskThread : curDownloadTaskThreadList) {
                DownloadFile downloadFileTemp = downloadTaskThread.getDownloadTask().getDownloadFile();
                if (downloadFile == downloadFileTemp) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when any running task has the given type; the dispatcher uses it to keep hidden tasks
     * to one at a time.
     */
    private static boolean hasDownloadTask(TransmissionTaskType transmissionTaskType) {
        try {
            for (DownloadTaskThread downloadTaskThread : curDownloadTaskThreadList) {
                TransmissionTaskType task = downloadTaskThread.getDownloadTask().getDownloadFile()
                        .getTransmissionTaskType();
                if (transmissionTaskType == task) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when any list holds a WAITING or PAUSE file; running tasks alone do not count.
     */
    public static boolean hasTask() {
        return getNextDownloadFile() != null;
    }

    /**
     * Opens the helper if needed and stops there when disconnected. When the main list is empty,
     * it is replaced by the stored unfinished tasks of the current device and the key map is
     * rebuilt; when the finished list is empty, it is reloaded and sorted newest first. Errors are
     * printed and leave the lists as they were at that point.
     */
    private static synchronized void init(Context context) {
        try {
            if (downloadFileListSqliteHelper == null || downloadFileListSqliteHelper.isClosed()) {
                downloadFileListSqliteHelper = new DownloadFileListSqliteHelper(context);
            }
            if (!global.isConnected()) {
                return;
            }

            // An empty main queue is read back from the database on every call, so clearing it in
            // memory without deleting rows lets the stored tasks return at the next init.
            if (downloadFileList.isEmpty()) {
                // The keys are rebuilt from the share and hidden lists plus the list that replaces
                // downloadFileList.
                clearKey();
                for (DownloadFile downloadFile : downloadFileXCloudShareList) {
                    putKey(downloadFile.getDownloadFileRemotePath());
                }
                for (DownloadFile downloadFile : downloadFileBackList) {
                    putKey(downloadFile.getDownloadFileRemotePath());
                }
                downloadFileList = downloadFileListSqliteHelper.getAll(TransmissionStatus.SUCCESS, false, global
                        .getCurConnectedDevice().getKey(), false);
                for (DownloadFile downloadFile : downloadFileList) {
                    // A task stored as TRANSMITING is turned into PAUSE, a status
                    // getNextDownloadFile picks, so it is run again instead of being skipped.
                    if (downloadFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING) {
                        downloadFile.setTransmissionStatus(TransmissionStatus.PAUSE);
                    }
                    putKey(downloadFile.getDownloadFileRemotePath());
                }
                if (!downloadFileList.isEmpty()) {
                    try {
                        for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                            onFileDownloadListChangedListener.onFileDownloadListChanged(downloadFileList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reloaded only when empty, so new finished entries added in memory are not replaced
            // while the list has content.
            if (downloadFileFinishedList.isEmpty()) {
                downloadFileFinishedList = downloadFileListSqliteHelper.getAll(TransmissionStatus.SUCCESS, true,
                        global.getCurConnectedDevice().getKey(), true);
                if (!downloadFileFinishedList.isEmpty()) {
                    try {
                        Collections.sort(downloadFileFinishedList, new Comparator<DownloadFile>() {
                            public int compare(DownloadFile file1, DownloadFile file2) {
                                return file2.getLastUpdateTime().compareTo(file1.getLastUpdateTime());
                            }
                        });
                        for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                            onFileDownloadListChangedListener.onFileDownloadFinishedListChanged(downloadFileFinishedList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAdding() {
        return isAdding;
    }

    public static boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Sends the stop action to the service, force-stops running main and share tasks and marks
     * every main and share task FAILED. FAILED is skipped by getNextDownloadFile, so nothing runs
     * until a resume sets WAITING. Hidden tasks are not touched.
     */
    public static boolean pauseAllFromDownloadQueue(Context context) {
        synchronized (downloadFileList) {
            try {
                stopDownloadTask(context);
                for (DownloadFile downloadFile : downloadFileList) {
                    if (TransmissionStatus.TRANSMITING == downloadFile.getTransmissionStatus()) {
                        stopCurTask(downloadFile);
                    }
                    downloadFile.setTransmissionStatus(TransmissionStatus.FAILED);
                }
                if (!global.isTourist()) {
                    downloadFileListSqliteHelper.pauseAll(global.getCurConnectedDevice().getKey());
                }

                for (DownloadFile downloadFile : downloadFileXCloudShareList) {
                    if (TransmissionStatus.TRANSMITING == downloadFile.getTransmissionStatus()) {
                        stopCurTask(downloadFile);
                    }
                    downloadFile.setTransmissionStatus(TransmissionStatus.FAILED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Key and value are the same string; only the key matters.
     */
    private static void putKey(String key) {
        downloadKeyMap.put(key, key);
    }

    /**
     * Synchronized on the class; the same listener is not added twice, and null is ignored.
     */
    public static synchronized void registerFileDownloadListener(OnFileDownloadListener onFileDownloadListener) {
        if (onFileDownloadListener != null) {
            if (!onFileDownloadListenerList.contains(onFileDownloadListener)) {
                onFileDownloadListenerList.add(onFileDownloadListener);
            }
        }
    }

    /**
     * Same rules as registerFileDownloadListener, for list-changed listeners.
     */
    public static synchronized void registerFileDownloadListChangedListener(
            OnFileDownloadListChangedListener onFileUploadListChangedListener) {
        if (onFileUploadListChangedListener != null) {
            if (!onFileDownloadListChangedListenerList.contains(onFileUploadListChangedListener)) {
                onFileDownloadListChangedListenerList.add(onFileUploadListChangedListener);
            }
        }
    }

    /**
     * Called by each task thread when its run ends, which frees a slot for the dispatcher.
     */
    private static synchronized void removeDownloadTaskThread(DownloadTaskThread downloadTaskThread) {
        if (downloadTaskThread != null && curDownloadTaskThreadList.contains(downloadTaskThread)) {
            curDownloadTaskThreadList.remove(downloadTaskThread);
        }
    }

    /**
     * Force-stops the file's running task, then removes it from the first list that holds it and
     * removes its key; the || chain short-circuits, so only one list is changed. Returns false for
     * null, for a file in no list, or when an exception is caught.
     */
    public static synchronized boolean removeFromDownloadQueue(DownloadFile downloadFile, boolean isDeleteDB) {
        try {
            if (downloadFile != null) {
                if (downloadFileList.contains(downloadFile) || downloadFileXCloudShareList.contains(downloadFile)
                        || downloadFileBackList.contains(downloadFile)) {
                    stopCurTask(downloadFile);
                    if (downloadFileList.remove(downloadFile) || downloadFileXCloudShareList.remove(downloadFile)
                            || downloadFileBackList.remove(downloadFile)) {
                        removeKey(downloadFile.getDownloadFileRemotePath());
                        if (!global.isTourist()) {
                            // The task thread passes false on success so the row survives and can
                            // be updated to SUCCESS, and true when a failed hidden task is
                            // dropped.
                            if (isDeleteDB) {
                                downloadFileListSqliteHelper.deleteById(downloadFile.getId());
                            }
                        }

                        try {
                            for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                                onFileDownloadListChangedListener.onFileDownloadListChanged(downloadFileList);
                                onFileDownloadListChangedListener
                                        .onFileDownloadXCloudShareListChanged(downloadFileXCloudShareList);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void removeKey(String key) {
        downloadKeyMap.remove(key);
    }

    /**
     * Every main and share task not now TRANSMITING becomes WAITING, including FAILED and
     * user-paused ones; failure counts are kept. Returns false when disconnected or on an
     * exception, and does not start the service.
     */
    public static boolean resumeAllFromDownloadQueue(Context context) {
        if (!global.isConnected()) {
            return false;
        }
        synchronized (downloadFileList) {
            try {
                for (DownloadFile downloadFile : downloadFileList) {
                    if (TransmissionStatus.TRANSMITING != downloadFile.getTransmissionStatus()) {
                        downloadFile.setTransmissionStatus(TransmissionStatus.WAITING);
                    }
                }
                if (!global.isTourist()) {
                    // Main-list rows are updated in one call for the current device, while share
                    // tasks are updated row by row below.
                    downloadFileListSqliteHelper.resumeAll(global.getCurConnectedDevice().getKey());
                }
                for (DownloadFile downloadFile : downloadFileXCloudShareList) {
                    if (TransmissionStatus.TRANSMITING != downloadFile.getTransmissionStatus()) {
                        downloadFile.setTransmissionStatus(TransmissionStatus.WAITING);
                        if (!global.isTourist()) {
                            downloadFileListSqliteHelper.update(downloadFile);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * As resumeAllFromDownloadQueue(Context); with isStartTask the download service is started
     * afterwards when the resume worked.
     */
    public static boolean resumeAllFromDownloadQueue(Context context, boolean isStartTask) {
        boolean result = resumeAllFromDownloadQueue(context);
        if (result && isStartTask) {
            startDownloadTask(context);
        }
        return result;
    }

    /**
     * Pauses one task at the user's request. FAILED_PAUSED_BY_USER is not picked by
     * getNextDownloadFile, so the task stays paused until resumeDownloadFromDownloadQueue. The
     * status is set before the running task is stopped, so the stop does not turn it back into a
     * runnable state, and the stop is not counted as a failure.
     */
    public static void pauseDownloadFromDownloadQueue(Context context, DownloadFile downloadFile) {
        if (downloadFile == null || downloadFile.getTransmissionStatus() == TransmissionStatus.SUCCESS) {
            return;
        }
        downloadFile.setTransmissionStatus(TransmissionStatus.FAILED_PAUSED_BY_USER);
        if (hasDownloadTask(downloadFile)) {
            stopCurTask(downloadFile, false);
        }
        // Written again after the stop returns, so any status the stopping task set is overwritten
        // before the row is saved.
        downloadFile.setTransmissionStatus(TransmissionStatus.FAILED_PAUSED_BY_USER);
        downloadFile.setSpeed("");
        // Saved and announced even when no task was running for the file.
        updateDownloadFileToSqlite(downloadFile);
        notifyDownloadListChanged();
    }

    /**
     * Puts a paused or failed task back to WAITING with a fresh failure count. With isStartTask
     * the download service is started, so the task runs as soon as a slot is free.
     */
    public static void resumeDownloadFromDownloadQueue(Context context, DownloadFile downloadFile,
            boolean isStartTask) {
        if (downloadFile == null) {
            return;
        }
        // A running or finished task is left as it is, but the listeners are still told and the
        // service may still be started.
        if (downloadFile.getTransmissionStatus() != TransmissionStatus.TRANSMITING
                && downloadFile.getTransmissionStatus() != TransmissionStatus.SUCCESS) {
            downloadFile.setTransmissionStatus(TransmissionStatus.WAITING);
            // A reset count gives the task the full 100 automatic retries again.
            downloadFile.setFailedTime(0);
            updateDownloadFileToSqlite(downloadFile);
        }
        notifyDownloadListChanged();
        if (isStartTask && context != null) {
            startDownloadTask(context);
        }
    }

    /**
     * Removes one entry from the finished list together with its stored row. The downloaded file
     * itself stays on the phone.
     */
    public static boolean removeFromDownloadFinished(DownloadFile downloadFile) {
        if (downloadFile == null) {
            return false;
        }
        synchronized (downloadFileFinishedList) {
            if (!downloadFileFinishedList.remove(downloadFile)) {
                return false;
            }
            // The helper may not exist yet, so the row is deleted only when it does and the user
            // is not a tourist.
            if (!global.isTourist() && downloadFileListSqliteHelper != null) {
                downloadFileListSqliteHelper.deleteById(downloadFile.getId());
            }
            try {
                for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                    onFileDownloadListChangedListener.onFileDownloadFinishedListChanged(downloadFileFinishedList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Tells every list-changed listener about the main and share lists; exceptions from a listener
     * are printed and stop the remaining listeners.
     */
    private static void notifyDownloadListChanged() {
        try {
            for (OnFileDownloadListChangedListener onFileDownloadListChangedListener : onFileDownloadListChangedListenerList) {
                onFileDownloadListChangedListener.onFileDownloadListChanged(downloadFileList);
                onFileDownloadListChangedListener.onFileDownloadXCloudShareListChanged(downloadFileXCloudShareList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the in-memory state of every finished task to its row; tourists skip it, and the
     * first exception ends the walk.
     */
    public synchronized static void saveDownloadFinishedListData() {
        if (!global.isTourist()) {
            try {
                for (DownloadFile downloadFile : downloadFileFinishedList) {
                    downloadFileListSqliteHelper.update(downloadFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as saveDownloadFinishedListData, for the main queue.
     */
    public synchronized static void saveDownloadloadListData() {
        if (!global.isTourist()) {
            try {
                for (DownloadFile downloadFile : downloadFileList) {
                    downloadFileListSqliteHelper.update(downloadFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * init runs first so the stored queue is loaded before the service is asked to start
     * downloading with action "2".
     */
    public static void startDownloadTask(Context context) {
        init(context);
        Intent intent = new Intent(context, NetTransmissionService.class);
        intent.setAction("2");
        context.startService(intent);
    }

    /**
     * Stops every running task as a forced cancel.
     */
    public static boolean stopCurTask() {
        return stopCurTask(true);
    }

    /**
     * Walks a copy because task threads remove themselves from the live list as they end. Only
     * tasks whose thread is alive and whose task is started and listening are stopped, each
     * followed by a join of up to 200 ms, so three running tasks can take about 600 ms. Returns
     * false if an exception stops the walk.
     */
    public static boolean stopCurTask(boolean isForceCancel) {
        try {
            for (DownloadTaskThread downloadTaskThread : new ArrayList<DownloadTaskThread>(curDownloadTaskThreadList)) {
                DownloadTask downloadTask = downloadTaskThread.getDownloadTask();
                DownloadFile downloadFile = downloadTask.getDownloadFile();
                if (downloadTaskThread != null && downloadTaskThread.isAlive() && downloadTask.isStarted()
                        && downloadTask.isListening()) {
                    downloadTaskThread.getDownloadTask().stopTask(isForceCancel);
                    if (!isForceCancel) {
                        // Example: a count of 4 drops to 3 here, and the failure the thread then
                        // adds brings it back to 4.
                        downloadFile.setFailedTime(downloadFile.getFailedTime() - 1);
                    }
                    downloadTaskThread.join(200);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stops the given file's task as a forced cancel.
     */
    public static boolean stopCurTask(DownloadFile downloadFilePar) {
        return stopCurTask(downloadFilePar, true);
    }

    /**
     * Finds the thread running this exact file object, stops it under the same conditions as
     * stopCurTask(boolean) and ends the walk at the first match.
     */
    public static boolean stopCurTask(DownloadFile downloadFilePar, boolean isForceCancel) {
        try {
            for (DownloadTaskThread downloadTaskThread : curDownloadTaskThreadList) {
                if (downloadTaskThread == null) continue;
                DownloadTask downloadTask = downloadTaskThread.getDownloadTask();
                DownloadFile downloadFile = downloadTask.getDownloadFile();
                if (downloadFile != downloadFilePar) {
                    continue;
                }
                if (downloadTaskThread.isAlive() && downloadTask.isStarted() && downloadTask.isListening()) {
                    downloadTaskThread.getDownloadTask().stopTask(isForceCancel);
                    if (!isForceCancel) {
                        downloadFile.setFailedTime(downloadFile.getFailedTime() - 1);
                    }
                    downloadTaskThread.join(200);
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stops tasks by type as a forced cancel.
     */
    public static boolean stopCurTask(TransmissionTaskType transmissionTaskType, boolean eq) {
        return stopCurTask(transmissionTaskType, eq, true);
    }

    /**
     * With eq true, tasks of the given type are stopped; with eq false, tasks of every other type.
     * The same running conditions and 200 ms join apply as in the other stop methods.
     */
    public static boolean stopCurTask(TransmissionTaskType transmissionTaskType, boolean eq, boolean isForceCancel) {
        try {
            TransmissionTaskType newTransmissionTaskType;
            boolean isEq;
            for (DownloadTaskThread downloadTaskThread : new ArrayList<DownloadTaskThread>(curDownloadTaskThreadList)) {
                if (downloadTaskThread == null) continue;
                DownloadTask downloadTask = downloadTaskThread.getDownloadTask();
                DownloadFile downloadFile = downloadTask.getDownloadFile();
                newTransmissionTaskType = downloadFile.getTransmissionTaskType();
                if (eq) {
                    isEq = newTransmissionTaskType == transmissionTaskType;
                } else {
                    isEq = newTransmissionTaskType != transmissionTaskType;
                }
                if (isEq) {
                    if (downloadTaskThread.isAlive() && downloadTask.isStarted() && downloadTask.isListening()) {
                        downloadTaskThread.getDownloadTask().stopTask(isForceCancel);
                        downloadFile.setFailedTime(downloadFile.getFailedTime() - 1);
                        if (!isForceCancel) {
                            downloadFile.setFailedTime(downloadFile.getFailedTime() - 1);
                        }
                        downloadTaskThread.join(200);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Asks the service to stop downloads by sending action "4"; the service decides what that
     * does.
     */
    public static void stopDownloadTask(Context context) {
        Intent intent = new Intent(context, NetTransmissionService.class);
        intent.setAction("4");
        context.startService(intent);
    }

    /**
     * Two one-time warnings on mobile data: without the Wi-Fi-only setting, the
     * transmission_net_warn_tip toast; with it, the transmission_cant_transmission_tip toast. On
     * Wi-Fi or without a network neither is shown, and the flag stays unset so a later call can
     * still warn.
     */
    private static void toastWarn(Context context) {
        final Context newContext = context;
        if (!isAlreadyToastNetWarn && !global.isOnlyWifi()) {
            if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NET) {
                Global.getInstance().getHandler().post(new Runnable() {
                    public void run() {
                        XToast.showToast(R.string.transmission_net_warn_tip, Toast.LENGTH_SHORT);
                    }
                });
                isAlreadyToastNetWarn = true;
            }
        }
        if (!isAreadyToastCantTran && global.isOnlyWifi()) {
            if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NET) {
                Global.getInstance().getHandler().post(new Runnable() {
                    public void run() {
                        XToast.showToast(R.string.transmission_cant_transmission_tip, Toast.LENGTH_SHORT);
                    }
                });
                isAreadyToastCantTran = true;
            }
        }
    }

    /**
     * Null and unknown listeners are ignored.
     */
    public static synchronized void unregisterFileDownloadListener(OnFileDownloadListener onFileDownloadListener) {
        if (onFileDownloadListener != null) {
            if (onFileDownloadListenerList.contains(onFileDownloadListener)) {
                onFileDownloadListenerList.remove(onFileDownloadListener);
            }
        }
    }

    /**
     * Null and unknown listeners are ignored.
     */
    public static synchronized void unregisterFileDownloadListChangedListener(
            OnFileDownloadListChangedListener onFileUploadListChangedListener) {
        if (onFileUploadListChangedListener != null) {
            if (onFileDownloadListChangedListenerList.contains(onFileUploadListChangedListener)) {
                onFileDownloadListChangedListenerList.remove(onFileUploadListChangedListener);
            }
        }
    }

    /**
     * Skipped for tourists, for null, and when init has not yet created the helper.
     */
    public static void updateDownloadFileToSqlite(DownloadFile downloadFile) {
        if (!global.isTourist()) {
            if (downloadFileListSqliteHelper != null && downloadFile != null) {
                downloadFileListSqliteHelper.update(downloadFile);
            }
        }
    }

    /**
     * Builds and shows the batch-result dialog on the handler thread. The context is cast to
     * Activity, which holds because the batch add posts this task only for an Activity.
     */
    static final class RunBackgroundDialogTask implements Runnable {
        final Context context;
        final DialogInterface.OnClickListener onClickListener;

        RunBackgroundDialogTask(Context context, DialogInterface.OnClickListener onClickListener) {
            this.context = context;
            this.onClickListener = onClickListener;
        }

        public void run() {
            DownloadQueueManager.alertDialog = new XAlertDialog.Builder(context)
                    .setTitle(R.string.dialog_add_download_task_title)
                    .setMessage("")
                    .setPositiveButton(context.getString(R.string.dialog_runback_button),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only while the dialog is showing; it hands the results to the
                            // final toast, since isCanShowToast turns true, and then calls the
                            // caller's listener. Closing the dialog with the back key cancels it
                            // without running this code, so the flags stay unchanged.
                            if (DownloadQueueManager.alertDialog != null && DownloadQueueManager.alertDialog.isShowing()) {
                                DownloadQueueManager.alertDialog.dismiss();
                                DownloadQueueManager.isCanAdd = false;
                                DownloadQueueManager.isCanShowToast = true;
                                if (onClickListener != null) {
                                    onClickListener.onClick(dialog, which);
                                }
                            }
                        }

                    }).create();
            DownloadQueueManager.alertDialog.setCancelable(true);
            DownloadQueueManager.alertDialog.setCanceledOnTouchOutside(false);
            // The dialog is not shown for an activity that is finishing, but the button and flag
            // below are still set.
            if (context != null && !((Activity) context).isFinishing()) {
                DownloadQueueManager.alertDialog.show();
            }
            DownloadQueueManager.runBackgroundBtn = DownloadQueueManager.alertDialog
                    .getButton(DialogInterface.BUTTON_POSITIVE);
            // Marks the dialog as ready to take results; the batch add clears it when done.
            DownloadQueueManager.isCanAdd = true;
        }
    }

    /**
     * Replaces the dialog text with all results so far. After the last file, for example curIndex
     * 2 when size is 3, the button is relabelled with global_close.
     */
    static final class UpdateDialogMessageTask implements Runnable {
        final StringBuffer tipSB;
        final int curIndex;
        final int size;

        UpdateDialogMessageTask(StringBuffer tipSB, int curIndex, int size) {
            this.tipSB = tipSB;
            this.curIndex = curIndex;
            this.size = size;
        }

        public void run() {
            // alertDialog was created by RunBackgroundDialogTask, which was posted to the same
            // handler before any update.
            DownloadQueueManager.alertDialog.setMessage(tipSB);
            if (curIndex == size - 1) {
                if (DownloadQueueManager.runBackgroundBtn != null) {
                    DownloadQueueManager.runBackgroundBtn.setText(R.string.global_close);
                }
            }
        }
    }

    /**
     * Inner class so it can reach mContext; one thread runs one DownloadTask and then does the
     * bookkeeping for its outcome.
     */
    private class DownloadTaskThread extends Thread {
        private DownloadTask downloadTask;

        public DownloadTaskThread(DownloadTask downloadTask) {
            this.downloadTask = downloadTask;
        }

        public DownloadTask getDownloadTask() {
            return downloadTask;
        }

        @Override
        public void run() {
            // A file that another thread is already running, compared by identity, is not started
            // twice; the thread ends without registering.
            if (hasDownloadTask(downloadTask.getDownloadFile())) {
                return;
            }
            addDownloadTaskThread(this);
            // Runs at low priority while the app is on top, so the visible screen gets the CPU
            // first.
            if (SystemUtil.isTopActivity(mContext)) {
                setPriority(Thread.MIN_PRIORITY); // 设置低优先级
            } else {
                setPriority(Thread.MAX_PRIORITY); // 设置高优先级
            }
            Log.d("xCloud", "开始任务" + downloadTask.getDownloadFile());
            // The outcome is read with isSucceed right after startTask returns, so the transfer is
            // expected to have ended by then.
            downloadTask.startTask();
            try {
                downloadTask.getDownloadFile().setSpeed("");
                downloadTask.getDownloadFile().setLastUpdateTime(new Date());
                if (downloadTask.isSucceed()) {
                    downloadTask.getDownloadFile().setTransmissionStatus(TransmissionStatus.SUCCESS);
                    // isDeleteDB false keeps the stored row, which the update below then saves
                    // with status SUCCESS.
                    removeFromDownloadQueue(downloadTask.getDownloadFile(), false);
                    // A temporary task (e.g. a preview) does not enter the finished list.
                    if (!downloadTask.getDownloadFile().isTempTask()) {
                        addToDownloadFinishedList(downloadTask.getDownloadFile());
                    }
                    // Maps the file's md5 to the local path it was saved to.
                    FileMappingUtil.saveFileMapping(mContext, new FileMapping(downloadTask.getDownloadFile().getMd5(),
                            downloadTask.getDownloadFile().getDownloadFileLocalAbsPath()));
                } else {
                    // Every failure adds one; at 100 the task becomes FAILED, which
                    // getNextDownloadFile skips, so it is no longer retried automatically.
                    // Example: 99 failures, one more gives 100 and FAILED.
                    downloadTask.getDownloadFile().setFailedTime(downloadTask.getDownloadFile().getFailedTime() + 1);
                    if (downloadTask.getDownloadFile().getFailedTime() >= 100) {
                        Log.d("xCloud", "下载任务" + downloadTask.getDownloadFile().getFileName()
                                + "失败次数达到最大限制，不再自动重传");
                        downloadTask.getDownloadFile().setTransmissionStatus(TransmissionStatus.FAILED);
                    }
                    // A failed task left in PAUSE, except a share download, makes the app force a
                    // heartbeat check of the long connection.
                    if (downloadTask.getDownloadFile().getTransmissionStatus() == TransmissionStatus.PAUSE
                            && downloadTask.getDownloadFile().getTransmissionTaskType() != TransmissionTaskType.TASK_XCLOUD_SHARE_DOWNLOAD) {
                        Log.d("xCloud", "传输失败，强制检测心跳");
                        LongConnectManager.forceHeartTask(mContext);
                    }
                }
                // A hidden task that ends in FAILED is dropped from the queue and its row deleted.
                if (downloadTask.getDownloadFile().getTransmissionStatus() == TransmissionStatus.FAILED
                        && downloadTask.getDownloadFile().getTransmissionTaskType() == TransmissionTaskType.TASK_HIDDEN) {
                    removeFromDownloadQueue(downloadTask.getDownloadFile(), true);
                }
                // Locks the listener list object itself, which the register and unregister methods
                // do not lock.
                synchronized (onFileDownloadListenerList) {
                    // A copy is walked: a listener may unregister itself from its callback.
                    List<OnFileDownloadListener> listeners = new ArrayList<OnFileDownloadListener>(onFileDownloadListenerList);
                    if (downloadTask.isSucceed()) {
                        for (OnFileDownloadListener onFileDownloadListener : listeners) {
                            onFileDownloadListener.onFileDownloadComplete(downloadTask.getDownloadFile());
                        }
                    } else {
                        for (OnFileDownloadListener onFileDownloadListener : listeners) {
                            onFileDownloadListener.onFileDownloadError(downloadTask.getDownloadFile());
                        }
                    }
                }
                // The row is saved last, after the status and failure count above are final.
                if (!global.isTourist()) {
                    downloadFileListSqliteHelper.update(downloadTask.getDownloadFile());
                }
                Log.d("xCloud", downloadTask.getDownloadFile() + "任务完成，" + "结果：" + downloadTask.isSucceed());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after the bookkeeping even when it threw, so the slot is freed for the
            // dispatcher.
            removeDownloadTaskThread(this);
        }
    }
    
    /**
     * Starts one dispatcher thread per instance; while it is alive, further calls do nothing. The
     * thread runs until the network rules stop it, no task is left, or stopDownloadTask() clears
     * isDownloading.
     */
    public synchronized void startDownloadTask() {
        if (downloadThread != null && downloadThread.isAlive()) {
            return;
        }
        isDownloading = true;
        // When connectInfo(2) returns 0, three tasks may run at once; otherwise one.
        if (DTConnection.getInstance().connectInfo(2) == 0) {
            threadDownloadCount = 3;
        } else {
            threadDownloadCount = 1;
        }
        downloadThread = new Thread() {
            public void run() {
                DownloadFile downloadFile = null;
                // Each round refreshes the network type if none is known, exits under the
                // Wi-Fi-only rule, picks the next file, waits for hidden tasks and a free slot,
                // then starts one task thread.
                while (isDownloading) {
                    if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NONE) {
                        global.refreshNetworkType(mContext);
                    }
                    if (global.getNetworkType() != NetworkType.NETWORK_TYPE_WIFI && global.isOnlyWifi()) {
                        Log.d("xCloud", "已连接,不满足下载任务的条件，退出任务");
                        // Tasks held back by the Wi-Fi only setting on mobile data are told to the
                        // screens, which offer to lift it.
                        if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NET && hasTask()) {
                            global.notifyFlowConsume(TransmissionOnlyWifiType.DOWNLOAD);
                        }
                        // Called on the dispatcher itself; stopDownloadTask() skips the join in
                        // that case, and the break then ends the loop.
                        stopDownloadTask();
                        break;
                    }
                    if (SystemUtil.isTopActivity(mContext)) {
                        setPriority(Thread.MIN_PRIORITY); // 设置低优先级
                    } else {
                        setPriority(Thread.MAX_PRIORITY); // 设置高优先级
                    }
                    // Without a connection only share downloads are taken.
                    if (global.isConnected()) {
                        downloadFile = getNextDownloadFile();
                    } else {
                        downloadFile = getNextDownloadFile(TransmissionTaskType.TASK_XCLOUD_SHARE_DOWNLOAD);
                    }
                    // With nothing to pick, the loop waits while tasks still run, since a failed
                    // task can come back as runnable. Once all threads have ended the dispatcher
                    // exits and, if uploads are queued, starts the upload queue.
                    if (downloadFile == null || !isDownloading) {
                        if (!curDownloadTaskThreadList.isEmpty()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        Log.d("xCloud", "所有任务完成,停止下载");
                        if (UploadQueueManager.hasTask()) {
                            UploadQueueManager.startUploadTask(mContext);
                        }
                        break;
                    } else {
                        // A hidden file waits while another hidden task runs, checked every 100
                        // ms; this wait does not check isDownloading.
                        while (hasDownloadTask(TransmissionTaskType.TASK_HIDDEN)
                                && downloadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_HIDDEN) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Example: with a limit of 3 and three threads running, the loop sleeps in 100
                    // ms steps until one thread removes itself or downloading stops.
                    if (curDownloadTaskThreadList.size() >= threadDownloadCount) {
                        do {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (curDownloadTaskThreadList.size() >= threadDownloadCount && isDownloading);
                    }
                    // Checked again after the waits, so no new task is started after a stop
                    // request.
                    if (isDownloading) {
                        DownloadTask downloadTask = new DownloadTask(mContext, downloadFile, onFileDownloadListenerList);
                        new DownloadTaskThread(downloadTask).start();
                        // The pause gives the new thread time to add itself to
                        // curDownloadTaskThreadList, which the slot count and hasDownloadTask read
                        // before the next pick.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Cleared on every way out of the loop, so a later startDownloadTask() can start a
                // new dispatcher.
                isDownloading = false;
                Log.d("xCloud", "下载线程结束，线程池中还有" + curDownloadTaskThreadList.size() + "个任务");
            }
        };
        downloadThread.start();
    }

    /** 停止下载任务 */
    public void stopDownloadTask() {
        // Clears the flag, interrupts the dispatcher so it leaves any sleep, waits up to 3 s for
        // it unless called from the dispatcher itself, and then force-stops all running tasks.
        if (!isDownloading) {
            return;
        }
        isDownloading = false;
        downloadThread.interrupt();
        if (downloadThread != null && downloadThread.isAlive() && downloadThread != Thread.currentThread()) {
            try {
                downloadThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        stopCurTask();
        Log.d("xCloud", "停止总下载任务");
    }
}
