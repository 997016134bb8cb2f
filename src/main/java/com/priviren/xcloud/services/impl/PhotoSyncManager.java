/*
 * Keeps photo auto-sync in step with settings, charging state, battery level and device
 * connection. Each listener callback compares the new value with a snapshot taken by initSetting,
 * then opens or closes the camera match and file observers through startTaskAndObserver and
 * stopTaskAndObserver. When an observer reports a new image that was not taken through the camera
 * path, the file is hashed into a FileSyncRecord, queued for upload and held in a map keyed by
 * path. When its upload completes, the record gets the device key and is saved to the database.
 * The static notificationAutoSync posts and refreshes a progress notification under id 4, and all
 * instances share its static state.
 */
package com.priviren.xcloud.services.impl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.FileSyncRecordSqLiteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.FileSyncRecord;
import com.priviren.xcloud.domain.SyncBaseManager;
import com.priviren.xcloud.domain.SyncDirectory;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.OnBatteryChangeListener;
import com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener;
import com.priviren.xcloud.interfaces.OnDeviceKeyChangedListener;
import com.priviren.xcloud.interfaces.OnFileObserverListener;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.interfaces.OnSyncSetChangedListener;
import com.priviren.xcloud.services.BaseService;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.util.BatteryChangeNotifyUtil;
import com.priviren.xcloud.util.CameraUploadUtil;
import com.priviren.xcloud.util.CameraUtil;
import com.priviren.xcloud.util.DeviceKeyChangeUtil;
import com.priviren.xcloud.util.MD5Util;
import com.priviren.xcloud.util.NotificationUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.activity.XCloudAutoSyncActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 照片同步管理类
 */
public class PhotoSyncManager extends SyncBaseManager implements OnFileObserverListener,
        OnSyncSetChangedListener, OnBatteryChangeListener, OnDeviceConnectChangedListener,
        OnDeviceKeyChangedListener, OnFileUploadListener,
        BaseService {

    /**
     * Global singleton that supplies the settings (photo pass, charge-only, charging, sync
     * directories, Wi-Fi and charge-open flags) and takes the connection listener.
     */
    private Global global = Global.getInstance();

    private Context mContext;
    /**
     * Records of queued uploads keyed by local file path. Entries are added in uploadSyncFile only
     * when the queue accepts the file and removed in onFileUploadComplete, both under a lock on
     * this map.
     */
    private Map<String, FileSyncRecord> fileSyncRecordHashMap = new HashMap<String, FileSyncRecord>();
    /**
     * Snapshots taken by initSetting and updated by the change callbacks, so each callback acts
     * only on a real change. For example, onAutoSyncChanged(true) does nothing when
     * beforePhotoPass is already true.
     */
    private boolean beforePhotoPass;
    private boolean beforeIsChargeOnly;
    private boolean beforeIsCharge;
    /**
     * onSyncDirectoryChanged also compares against this list to find the directories that were
     * dropped.
     */
    private List<SyncDirectory> beforeSyncDirectoryList = new ArrayList<SyncDirectory>();// 上一次设置的同步文件列表
    private SyncUploadManager syncUploadManager;
    /**
     * Shared by all instances because notificationAutoSync is static. It stays null until the
     * first progress notification is built, and only after that can its text be refreshed.
     */
    private static Notification notification;
    /**
     * True while the progress notification is shown. It is set when the notification is first
     * posted and cleared when the upload back list is empty.
     */
    private static volatile boolean isNotificationSync = false;
    public static final String NOTIFICATION_ACTION = "notification";
    private static volatile boolean isMatchEndSync = false;
    /**
     * Set once startTaskAndObserver opens the match and observer, and cleared in
     * stopTaskAndObserver. Callbacks read it to decide whether a restart must stop first.
     */
    private volatile boolean isOpenSync = false;
    private boolean isDestroy = false;
    private FileSyncRecordSqLiteHelper fileSyncRecordSqLiteHelper;// 文件同步信息存库操作类
    /**
     * Name of the thread that last opened sync. It is passed to the match tasks, used as the key
     * for SyncUploadManager records, and reset to empty on stop.
     */
    private static String curSyncName = "";
    /**
     * Time of the last posted progress refresh, used by the 300 ms throttle in
     * notificationAutoSync.
     */
    private static long preTime = 0;
    /**
     * Path of the last file handled by onNewFileCreate, used to drop repeated events for that
     * path.
     */
    private String curFilePath = "";


    /**
     * With a null context nothing is set up and no listener is registered. Settings are
     * snapshotted before the listeners are registered, so the first callbacks compare against
     * current values.
     */
    public PhotoSyncManager(Context context) {
        if (context != null) {
            mContext = context;
            isDestroy = false;
            initSetting();
            syncUploadManager = new SyncUploadManager(context);
            AutoSyncServiceImpl.registerOnSyncSetChangedListener(this);
            BatteryChangeNotifyUtil.registerOnBatteryChangeListener(this);
            global.registerOnDeviceConnectChangedListener(this);
            DeviceKeyChangeUtil.registerOnDeviceKeyChangedListener(this);
            this.fileSyncRecordSqLiteHelper = new FileSyncRecordSqLiteHelper(mContext);
            XLog.d("xCloud", "Sync ：同步管理类 PhotoSyncManager create ...");
        }
    }

    /**
     * 初始化设置
     */
    private void initSetting() {
        this.beforePhotoPass = global.isPhotoPass();
        this.beforeIsChargeOnly = global.isChargeOnly();
        this.beforeIsCharge = global.isCharge();
        // The directory list is copied only when it is non-null; otherwise the previous snapshot
        // is kept.
        if (global.getSyncDirectoryList() != null) {
            beforeSyncDirectoryList.clear();
            beforeSyncDirectoryList.addAll(global.getSyncDirectoryList());
        }
    }

    /**
     * Thread name of the open sync, or empty when none is open.
     */
    public static String getCurSyncName() {
        return curSyncName;
    }

    /**
     * 启动拍照CameraMatch和CameraObserver
     */
    private synchronized void startTaskAndObserver() {
        XLog.d("xCloud", "Sync ：startTaskAndObserver ---> 开启同步 ");
        // When CameraUploadUtil.isCanExecuteSync rejects the start, nothing opens and isOpenSync
        // stays false, so the caller's restart has no effect.
        if (CameraUploadUtil.isCanExecuteSync(mContext)) {
            // The calling thread's name becomes the sync key, so a restart run on
            // connectedTaskThread and one run from a settings callback use different keys.
            this.curSyncName = Thread.currentThread().getName();
            XLog.d("xCloud", "Sync ：PhotoSyncManager ---> 开启同步" + curSyncName);
            CameraUploadUtil.openSysCameraMatch(mContext, curSyncName);// 开启拍照Camera匹配类
            CameraUploadUtil.openSysCameraObserver(mContext);// 开启拍照Camera监控类
            CameraUploadUtil.registerOnFileObserverListener(this);
            UploadQueueManager.registerFileUploadListener(this);
            isOpenSync = true;
        }
    }

    /**
     * 关闭拍照CameraMatch和CameraObserver
     *
     * @param isClearData 是否清除同步过程中的数据
     */
    private synchronized void stopTaskAndObserver(boolean isClearData) {
        XLog.d("xCloud", "Sync ：PhotoSyncManager ---> 关闭同步" + curSyncName);
        // The observer is shut and this listener unregistered before the match is stopped.
        CameraUploadUtil.offSysCameraObserver();// 关闭拍照Camera监控类
        CameraUploadUtil.unregisterOnFileObserverListener(this);

        CameraUploadUtil.offSysCameraMatch();// 关闭拍照Camera匹配类
        UploadQueueManager.unregisterFileUploadListener(this);
        // Pending entries in the upload back list are always dropped. Finished entries and the
        // SyncUploadManager data for curSyncName are dropped only when isClearData is true, which
        // every call in this class passes.
        UploadQueueManager.clearAllFromUploadFileBackList();

        if (isClearData) {
            UploadQueueManager.clearAllUploadFileBackFinishedList();
            syncUploadManager.clearSyncData(curSyncName);// 设置同步过程中的数据清除
        }

        // 停止同步线程
        UploadQueueManager.stopCurTask(TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE, true);
        NotificationUtil.removeNotifycation(mContext, 4);
        // Cleared only after clearSyncData above has used it as the key.
        curSyncName = "";
        isOpenSync = false;
    }

    /**
     * 开启同步
     *
     * @see com.priviren.xcloud.services.BaseService#startSyncWork()
     */
    @Override
    public void startSyncWork() {
        this.startTaskAndObserver();
        // Clears the restart flag after starting, the opposite of the callbacks that stop sync and
        // call setNeedRestart(true).
        this.setNeedRestart(false);
    }

    /**
     * 销毁同步管理类
     *
     * @see com.priviren.xcloud.services.BaseService#destroy()
     */
    @Override
    public void destroy() {
        XLog.d("xCloud", "Sync ：PhotoSyncManager ---> destroy");
        // Stops sync with data clearing, then unregisters the four listeners the constructor
        // registered. isDestroy is set last.
        stopTaskAndObserver(true);
        AutoSyncServiceImpl.unregisterOnSyncSetChangedListener(this);
        BatteryChangeNotifyUtil.unregisterOnBatteryChangeListener(this);
        global.unregisterOnDeviceConnectChangedListener(this);
        DeviceKeyChangeUtil.unregisterOnDeviceKeyChangedListener(this);
        if (fileSyncRecordSqLiteHelper != null) {
            fileSyncRecordSqLiteHelper.close();
        }
        syncUploadManager.destroy();
        isDestroy = true;
    }

    public boolean isDestroy() {
        return isDestroy;
    }

    /**
     * 判断是否与上次上传的文件路径相同
     *
     * @param filePath
     */
    private boolean isFilePathExist(String filePath) {
        // Only the most recent path is remembered, so the sequence A, B, A uploads A twice.
        return this.curFilePath != null && this.curFilePath.equals(filePath);
    }

    @Override
    public void onNewFileCreate(FileType fileType, final String filePath, String matchPath) {
        if (fileType == null) {
            return;
        }
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(matchPath)) {
            return;
        }
        // 这里的判断是为了防止某些手机，拍照一次，漂漂写入多次照片到数据库，造成第二次便成了编辑过的图片，造成文件名称相同的BUG
        if (isFilePathExist(filePath)) {
            return;
        }
        // The path is stored before the file checks, so a repeated event for a path that failed
        // them (missing, hidden or a directory) is still ignored.
        curFilePath = filePath;
        File file = new File(filePath);
        if (!file.exists() || file.isHidden() || file.isDirectory()) { // 判断文件是否隐藏
            return;
        }
        // Only IMAGE is handled; any other type passes through the switch and nothing happens.
        switch (fileType) {
            case IMAGE:
                XLog.d("xCloud", "Sync ：PhotoSyncManager 是否是即拍即传 CameraUtil.isCamera() === "
                        + CameraUtil.isCamera());
                // Files for which CameraUtil.isCamera() is true are skipped here.
                if (!CameraUtil.isCamera()) {
                    // 如果不是拍照上传文件 , 进行文件MD5码值计算
                    String md5 = MD5Util.getFileMD5String(file);
                    // 文件同步信息记录
                    final FileSyncRecord fileSyncRecord = new FileSyncRecord(); // 文件同步记录
                    fileSyncRecord.setFilePath(filePath);
                    fileSyncRecord.setFileMD5(md5);
                    fileSyncRecord.setFileType(FileType.IMAGE);
                    fileSyncRecord.setWatchedFolder(matchPath);
                    // The record is handed to CameraMatchManager under its watched folder before
                    // any upload is attempted.
                    CameraMatchManager.addSyncImagefile(matchPath, fileSyncRecord);

                    // checkStatus both returns a result and takes a callback. The file is uploaded
                    // when the returned value is true or when the callback reports true.
                    boolean b = ConnectionUtil.checkStatus(mContext, false, true, null, new ConnectionUtil.CheckStatusCallback() {
                        @Override
                        public void callback(boolean result) {
                            if (result) {
                                uploadSyncFile(filePath, fileSyncRecord);
                            }
                        }
                    }, true, false);
                    if (b) {
                        uploadSyncFile(filePath, fileSyncRecord);
                    }
                }
                break;
        }
    }

    /**
     * 上传文件
     */
    private void uploadSyncFile(String filePath, final FileSyncRecord fileSyncRecord) {
        if (TextUtils.isEmpty(filePath) || fileSyncRecord == null) {
            return;
        }
        // Only a SUCCESS result records the file; any other result leaves no record and shows no
        // notification.
        AddTransmissionTaskResult addTransmissionTaskResult = CameraUploadUtil.addFileUploadQueue(filePath, mContext);// 把匹配到的文件添加到文件队列中
        if (AddTransmissionTaskResult.SUCCESS.equals(addTransmissionTaskResult)) {
            // The map entry, the SyncUploadManager record under curSyncName and the notification
            // start all happen under one lock on the map, the same lock onFileUploadComplete
            // takes.
            synchronized (fileSyncRecordHashMap) {
                fileSyncRecordHashMap.put(filePath, fileSyncRecord);// 把文件保存到保存HASH表中，等待上传成功之后，进行存库
                SyncUploadManager.addFileSyncRecord(filePath, fileSyncRecord, curSyncName);// 添加一个需要同步的文件
                // With isTask true, this posts the notification only when none is showing.
                PhotoSyncManager.notificationAutoSync(mContext, true);
            }
        }

    }

    /**
     * The last restart thread. A connect event starts a new one only when this is null or
     * finished, so overlapping connects never run restarts in parallel.
     */
    Thread connectedTaskThread;

    @Override
    public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
        // Settings are re-read on every connect, even when a restart thread is still running and
        // no new one starts.
        initSetting();
        if (connectedTaskThread == null || !connectedTaskThread.isAlive()) {
            connectedTaskThread = new Thread() {
                @Override
                public void run() {
                    // Stops first when sync is open, so the match and observer are reopened from
                    // scratch.
                    if (isOpenSync) {
                        stopTaskAndObserver(true);
                    }
                    PhotoSyncManager.this.startTaskAndObserver();
                }
            };
            connectedTaskThread.start();
        }
    }

    /**
     * 设备断开连接
     *
     * @see com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener#onDeviceDisconnect()
     */
    @Override
    public void onDeviceDisconnect() {
        // A disconnect clears sync data and does not set the restart flag.
        stopTaskAndObserver(true);
    }

    /**
     * 设备的DeviceKey改变的时候执行该方法 重新开启同步线程
     *
     * @see com.priviren.xcloud.interfaces.OnDeviceKeyChangedListener#deviceKeyChanged(java.lang.String)
     */
    @Override
    public void deviceKeyChanged(String deviceKey) {
        // An empty key is ignored; any other key fully stops and reopens sync.
        if (!TextUtils.isEmpty(deviceKey)) {
            stopTaskAndObserver(true);
            startTaskAndObserver();
        }
    }

    @Override
    public void onFileUploadStarted(UploadFile uploadFile) {
    }

    @Override
    public void onFileUploading(UploadFile uploadFile, final long uploadedSize) {
    }

    @Override
    public void onFileUploadComplete(UploadFile uploadFile) {
        // The notification is cleared once the back list is null or empty, before the record
        // handling below.
        List<UploadFile> uploadFileList = UploadQueueManager.getUploadFileBackList();
        if (uploadFileList == null || uploadFileList.isEmpty()) {
            isNotificationSync = false;
            NotificationUtil.removeNotifycation(mContext, 4);
        }
        if (uploadFile == null || fileSyncRecordHashMap.isEmpty()) {
            return;
        }
        String path = uploadFile.getUploadFileLocalPath();
        synchronized (fileSyncRecordHashMap) {
            // Only uploads queued by uploadSyncFile have an entry here; other completions are
            // ignored. The device key is read at completion time, not at queue time.
            if (fileSyncRecordHashMap.containsKey(path)) { // 上传完成的同步文件：存库并从待存表中移除

                FileSyncRecord fileSyncRecord = fileSyncRecordHashMap.get(path);
                String deviceKey = DeviceKeyChangeUtil.getDeviceUniqueNum(mContext);
                fileSyncRecord.setDeviceUniqueNum(deviceKey);
                fileSyncRecordSqLiteHelper.save(fileSyncRecord);

                fileSyncRecordHashMap.remove(path);
                // Progress is refreshed only while the notification is active.
                if (isNotificationSync) {
                    PhotoSyncManager.notificationAutoSync(mContext, false);
                }
            }
        }
    }

    @Override
    public void onFileUploadError(UploadFile uploadFile) {
        // On error the record stays in the map. The notification is removed when nothing is
        // pending; otherwise its progress text is refreshed.
        List<UploadFile> uploadFileList = UploadQueueManager.getUploadFileBackList();
        if (uploadFileList == null || uploadFileList.isEmpty()) {
            isNotificationSync = false;
            NotificationUtil.removeNotifycation(mContext, 4);
        } else {
            PhotoSyncManager.notificationAutoSync(mContext, false);
        }
    }

    @Override
    public void onAutoSyncChanged(boolean isAutoSync) {
        // Acts only when the value differs from beforePhotoPass. Turning sync on restarts it,
        // stopping first if it is open; turning it off stops it.
        if (beforePhotoPass != isAutoSync) {
            beforePhotoPass = isAutoSync;
            if (isAutoSync) {
                if (isOpenSync) {
                    stopTaskAndObserver(true);
                }
                PhotoSyncManager.this.startTaskAndObserver();
            } else {
                stopTaskAndObserver(true);
            }
        }
    }

    @Override
    public void onChargeOnlyChanged(boolean isChargeOnly) {
        // Turning charge-only on starts sync when charging and not already open, and stops it when
        // not charging. Turning charge-only off starts sync only when photo pass is on and sync is
        // not open. For example, enabling charge-only while unplugged stops sync.
        if (beforeIsChargeOnly != isChargeOnly) {
            beforeIsChargeOnly = isChargeOnly;
            if (isChargeOnly) {
                XLog.d("xCloud", "Sync ：PhotoSyncManager ... beforeIsCharge..." + beforeIsCharge);
                if (beforeIsCharge) {
                    if (!isOpenSync) {
                        PhotoSyncManager.this.startTaskAndObserver();
                    }
                } else {
                    stopTaskAndObserver(true);
                }
            } else {
                if (beforePhotoPass && !isOpenSync) {
                    PhotoSyncManager.this.startTaskAndObserver();
                }
            }
        }
    }

    /**
     * 同步文件夹的变化
     *
     * @see com.priviren.xcloud.interfaces.OnSyncSetChangedListener#onSyncDirectoryChanged(java.util.List)
     */
    @Override
    public void onSyncDirectoryChanged(List<SyncDirectory> syncDirectoryList) {

        // 检测本次同步列表与上一次同步列表进行删除相同路径
        if (beforeSyncDirectoryList != null && !beforeSyncDirectoryList.isEmpty() && syncDirectoryList != null) {
            // Example: with previous [A, B] and new [B, C], B is removed from the snapshot,
            // leaving [A]. A's observer and match task are then closed, and the snapshot becomes
            // [B, C].
            List<SyncDirectory> temp = new ArrayList<SyncDirectory>();
            temp.addAll(beforeSyncDirectoryList);
            // Loops over a copy because entries are removed from beforeSyncDirectoryList inside
            // the loop. Removing while iterating the list itself would throw
            // ConcurrentModificationException.
            for (SyncDirectory syncDirectory : temp) {
                String path = syncDirectory.getSyncDirectory();
                for (SyncDirectory newDirectory : syncDirectoryList) {
                    String newPath = newDirectory.getSyncDirectory();
                    if (path.equals(newPath)) {
                        beforeSyncDirectoryList.remove(syncDirectory);
                    }
                }
            }
        }

        // 如果之前是有同步项目的话，全部关闭
        if (beforeSyncDirectoryList != null && !beforeSyncDirectoryList.isEmpty()) {
            for (SyncDirectory beforeSyncDir : beforeSyncDirectoryList) {
                CameraUploadUtil.offFileObserver(beforeSyncDir.getSyncDirectory());// 关闭之前的同步路径监控类
                CameraMatchManager.removeCameraMatchTask(beforeSyncDir.getSyncDirectory());
            }
            beforeSyncDirectoryList.clear();
        }
        // 将新的同步项目添加
        if (syncDirectoryList != null && beforeSyncDirectoryList != null) {
            // The snapshot is replaced by the new list even when photo sync is off, so later
            // changes compare against it.
            beforeSyncDirectoryList.addAll(syncDirectoryList);
        }

        // 同步列表不为空且已开启照片同步时，为同步路径开启监控和匹配
        if ((syncDirectoryList != null && !syncDirectoryList.isEmpty()) && beforePhotoPass) {
            // Every directory in the new list is opened and started, including any kept from
            // before, such as B in the example. Nothing opens when the list is empty or
            // beforePhotoPass is false.
            for (SyncDirectory syncDirectory : beforeSyncDirectoryList) {
                String newObserverPath = syncDirectory.getSyncDirectory();
                CameraUploadUtil.openFileObserver(mContext, newObserverPath, false);// 将新的同步路径添加的监控列表中
                CameraMatchManager.addCameraMatchTask(newObserverPath, mContext, false, curSyncName);
                CameraMatchManager.startTask(newObserverPath);
            }
            CameraUploadUtil.registerOnFileObserverListener(this);
        }
    }

    @Override
    public void onWifiAutoSyncChanged(boolean isWifiAutoSync) {
        // Reacts only when XCloudAutoSyncActivity reports coming from the background. Sync stops
        // and the restart flag is set when Wi-Fi auto sync is turned off and charging cannot keep
        // sync on, which it can only do when charge-open-sync is on and the device is charging.
        if (XCloudAutoSyncActivity.isIsComeFromBack()) {
            XLog.d("xCloud", "Sync ：后台自动同步状态改变...." + isWifiAutoSync);
            boolean isCanChargeSync = false;
            if (global.isChangeOpenSync()) {
                isCanChargeSync = global.isCharge();
            }
            if (isOpenSync && !isWifiAutoSync && !isCanChargeSync) {
                stopTaskAndObserver(true);
                setNeedRestart(true);
            }
        }
    }

    @Override
    public void onChargeOpenSyncChanged(boolean isChangeOpenSync) {
        // The same rule seen from the other setting: sync stops when charge-open-sync is turned
        // off while Wi-Fi auto sync is off.
        if (XCloudAutoSyncActivity.isIsComeFromBack()) {
            XLog.d("xCloud", "Sync ：后台充电时即同步状态改变...." + isChangeOpenSync);
            if (isOpenSync && !global.isWifiAutoSync() && !isChangeOpenSync) {
                stopTaskAndObserver(true);
                setNeedRestart(true);
            }
        }
    }

    @Override
    public void onBatteryIsCharging(boolean isCharging) {
        // Matters only in charge-only mode, where plugging in restarts sync and unplugging stops
        // it. Outside charge-only, the new state is only recorded.
        if (beforeIsCharge != isCharging) {
            beforeIsCharge = isCharging;
            if (beforeIsChargeOnly) {
                if (isCharging) {
                    if (isOpenSync) {
                        stopTaskAndObserver(true);
                    }
                    PhotoSyncManager.this.startTaskAndObserver();
                } else {
                    stopTaskAndObserver(true);
                }
            }
        }

    }

    @Override
    public void onDeviceOpenCharging(boolean isOpenCharging) {
        // Runs when no activity is running or when coming from the background. It stops sync only
        // when Wi-Fi auto sync is off, charge-open-sync is on and charging has stopped.
        if (!global.hasActivityRunning() || XCloudAutoSyncActivity.isIsComeFromBack()) {
            XLog.d("xCloud", "Sync ：后台同步充电状态变化...." + isOpenCharging);
            if (isOpenSync
                    && !global.isWifiAutoSync()
                    && global.isChangeOpenSync()
                    && !isOpenCharging) {
                stopTaskAndObserver(true);
                setNeedRestart(true);
            }
        }
    }

    @Override
    public void onBatteryLevelChange(int batteryLevel) {
        // Checked only when no activity is running. CameraUploadUtil decides the battery
        // condition, and batteryLevel is not read here.
        if (!global.hasActivityRunning()) {
            if (!CameraUploadUtil.isBatteryConditionIsMet()) {
                stopTaskAndObserver(true);
                setNeedRestart(true);
            }
        }
    }

    /**
     * Has two modes: isTask true posts the notification once per active period, and isTask false
     * refreshes the uploaded/total text.
     */
    public static void notificationAutoSync(Context context, boolean isTask) {
        if (context == null) {
            return;
        }
        String msg = "";
        // A call with isTask true while the notification is already showing falls into the else
        // branch and does nothing there.
        if (!isNotificationSync && isTask) {
            String title = context.getString(R.string.back_auto_sync_notification_title);
            msg = context.getString(R.string.back_auto_sync_notification_msg);
            notification = showMessageNotify(context, XCloudAutoSyncActivity.class, title, msg, 4);
            isNotificationSync = true;
        } else {
            // 通知尚未创建时无法更新进度
            if (!isTask && notification != null) {
                // The text is updated on every call, but posting is throttled. With preTime 1000
                // and now 1200, the 200 ms gap is below 300, so only the in-memory view changes;
                // at 1300 the notification is posted.
                notification.contentView.setTextViewText(R.id.msg, context.getString(R.string.back_auto_sync_notification_file_num_msg,
                        SyncUploadManager.getFileSyncRecordUploadedSize(), SyncUploadManager.getFileSyncRecordsSize(curSyncName)));
                if (preTime == 0 || System.currentTimeMillis() - preTime >= 300) {
                    preTime = System.currentTimeMillis();
                    // When image sync is no longer running, the notification is removed instead of
                    // posted, and isNotificationSync is left unchanged.
                    if (UploadQueueManager.isSynchronizationRunning()) {
                        final NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(4, notification);
                    } else {
                        NotificationUtil.removeNotifycation(context, 4);
                    }
                }
            }
        }
    }

    /**
     * Returns null without posting when any argument is missing or tag is not positive. Otherwise
     * it posts under tag and returns the notification so notificationAutoSync can update it.
     */
    public static Notification showMessageNotify(Context context, Class<? extends Activity> activityClass, String title, String message, int tag) {
        Notification notification = null;
        if (context == null || activityClass == null || TextUtils.isEmpty(title) || TextUtils.isEmpty(message) || tag <= 0) {
            return notification;
        }
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 创建一个Notification
        int icon = R.drawable.icon_notification;
        CharSequence tickerText = title;
        notification = new Notification(icon, tickerText, System
                .currentTimeMillis());
        // Both the ongoing and auto-cancel flags are set, along with default and flashing lights.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS; // 呼吸的灯光
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // 设置notification的显示内容
        CharSequence contentTitle = title;
        CharSequence contentText = message;
        // Title and message go into the layout's text and msg views; msg is the view
        // notificationAutoSync rewrites with progress.
        notification.contentView = new RemoteViews(context.getPackageName(),
                R.layout.xcloud_sync_notification_layout);
        notification.contentView.setTextViewText(R.id.text, contentTitle);
        notification.contentView.setTextViewText(R.id.msg, contentText);

        // 设置当单击这个notification的时候，启动程序
        Intent notificationIntent = new Intent(context, activityClass);
        // With FLAG_ACTIVITY_SINGLE_TOP, an instance of the activity already on top receives the
        // intent instead of a new one being created.
        notificationIntent.setAction(NOTIFICATION_ACTION);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and flags 0 mean every call resolves to the same PendingIntent for this
        // activity and action.
        PendingIntent contentItent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        notification.contentIntent = contentItent;
        // 把这个notification显示出来
        notificationManager.notify(tag, notification);
        return notification;
    }
}
