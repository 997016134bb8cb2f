/*
 * Tracks, per sync name, which file paths are waiting to be synced, plus a global set of paths
 * already queued for upload, all in static maps shared by every instance. Callers fill the pending
 * map through the static add and remove methods. When a camera match finishes for the active sync
 * name, onMatchFinish checks the connection and calls uploadSyncFile. That method queues the
 * pending paths not yet marked as uploaded and then reports the end of the pass through
 * CameraMatchManager.notifySyncFileAddUploadFinish. Each instance listens for match events from
 * construction until destroy is called.
 */
package com.priviren.xcloud.services.impl;

import android.content.Context;
import android.text.TextUtils;

import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.FileSyncRecord;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.util.CameraUploadUtil;
import com.priviren.xcloud.util.XLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SyncUploadManager implements CameraMatchManager.OnCameraMatchListener {

    /**
     * 同步文件列表的key是同步名称，value是文件路径与文件同步记录对应关系的map。
     */
    private static Map<String, Map<String, FileSyncRecord>> fileSyncRecordMapData = new HashMap<String, Map<String, FileSyncRecord>>();
    /**
     * 已经添加上传的文件，key是文件路径。
     */
    private static Map<String, FileSyncRecord> fileSyncRecordUploadedMap = new HashMap<String, FileSyncRecord>();
    private Context context;

    /**
     * Registers the instance right away, so match events can arrive before the constructor's
     * caller does anything else.
     */
    public SyncUploadManager(Context context) {
        this.context = context;
        CameraMatchManager.registerOnCameraMatchListener(this);
    }

    /**
     * Must be called to stop receiving match callbacks; it does not touch the static maps.
     */
    public void destroy() {
        CameraMatchManager.unregisterOnCameraMatchListener(this);

    }

    /**
     * 清除同步相关数据。
     * 
     * @param syncName
     *            同步名称。
     */
    public synchronized void clearSyncData(String syncName) {
        // Locks the outer map object itself, while the static methods lock the class.
        synchronized (fileSyncRecordMapData) {
            Map<String, FileSyncRecord> fileSyncRecordMap = fileSyncRecordMapData.get(syncName);
            if (fileSyncRecordMap != null) {
                fileSyncRecordMap.clear();
                fileSyncRecordMapData.remove(syncName);
            }
        }
        // Empties the uploaded set for every path, even when syncName had no pending records.
        fileSyncRecordUploadedMap.clear();
    }

    /**
     * 添加同步的文件。
     * 
     * @param path
     *            文件路径。
     * @param fileSyncRecord
     *            同步记录。
     * @param syncName
     *            同步名称。
     */
    public static synchronized void addFileSyncRecord(String path, FileSyncRecord fileSyncRecord, String syncName) {
        // Empty path or sync name, or a null record, is ignored silently.
        if (!TextUtils.isEmpty(path) && fileSyncRecord != null && !TextUtils.isEmpty(syncName)) {
            Map<String, FileSyncRecord> fileSyncRecordMap = fileSyncRecordMapData.get(syncName);
            if (fileSyncRecordMap == null) {
                fileSyncRecordMap = new HashMap<String, FileSyncRecord>();
                fileSyncRecordMapData.put(syncName, fileSyncRecordMap);
            }
            // The first record for a path is kept; adding the same path again under the same name
            // leaves it unchanged.
            if (!fileSyncRecordMap.containsKey(path)) {
                fileSyncRecordMap.put(path, fileSyncRecord);
            }
        }
    }

    /**
     * 移除同步记录文件。
     * 
     * @param path
     *            文件路径。
     * @param syncName
     *            同步名称。
     */
    public static synchronized void removeFileSyncRecord(String path, String syncName) {
        // Missing names or paths are a no-op.
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(syncName)) {
            Map<String, FileSyncRecord> fileSyncRecordMap = fileSyncRecordMapData.get(syncName);
            if (fileSyncRecordMap != null && fileSyncRecordMap.containsKey(path)) {
                fileSyncRecordMap.remove(path);
            }
        }
    }

    /**
     * 添加已经添加上传的文件。
     * 
     * @param path
     *            文件路径。
     * @param fileSyncRecord
     *            同步记录。
     */
    public static synchronized void addUploadedFileSyncRecord(String path, FileSyncRecord fileSyncRecord) {
        // Like the pending map, the first record stored for a path wins.
        if (!TextUtils.isEmpty(path) && fileSyncRecord != null) {
            if (!fileSyncRecordUploadedMap.containsKey(path)) {
                fileSyncRecordUploadedMap.put(path, fileSyncRecord);
            }
        }
    }

    /**
     * 是否已经上传。
     * 
     * @param path
     *            文件路径。
     */
    public static synchronized boolean hasUploaded(String path) {
        // Null or empty paths count as not uploaded.
        return TextUtils.isEmpty(path) ? false : fileSyncRecordUploadedMap.containsKey(path);
    }

    /**
     * 获得同步记录的数量。
     * 
     * @param syncName
     *            同步名称。
     */
    public synchronized static int getFileSyncRecordsSize(String syncName) {
        // An unknown sync name yields 0 rather than failing.
        Map<String, FileSyncRecord> fileSyncRecordMap = fileSyncRecordMapData.get(syncName);
        return fileSyncRecordMap != null ? fileSyncRecordMap.size() : 0;
    }

    /**
     * 获得已经上传列表的大小。
     */
    public synchronized static int getFileSyncRecordUploadedSize() {
        // The map is created at class load and never reassigned, so the null branch does not occur
        // in this code.
        return fileSyncRecordUploadedMap != null ? fileSyncRecordUploadedMap.size() : 0;
    }

    /**
     * No action is needed when a match begins.
     */
    @Override
    public void onMatchStart(String curSyncName) {

    }

    /**
     * Only the sync name currently active in PhotoSyncManager proceeds; any other or empty name
     * returns without sending a finish notification.
     */
    @Override
    public void onMatchFinish(final String curSyncName) {
        // 当前匹配同步名称为空，不同步。
        // 当前匹配同步名称与启动服务的同步名称相同，才进行同步上传。

        if (TextUtils.isEmpty(curSyncName) || !curSyncName.equals(PhotoSyncManager.getCurSyncName())) {
            return;
        }
        // The pending map is looked up once here and passed on, possibly to a later callback.
        final Map<String, FileSyncRecord> fileSyncRecordMap = fileSyncRecordMapData.get(curSyncName);
        // Either a true return value or a true callback result leads to uploadSyncFile; a false
        // callback result ends the pass with a finish notification instead.
        boolean localCheck = ConnectionUtil.checkStatus(context, false, true, null, new ConnectionUtil.CheckStatusCallback() {
            @Override
            public void callback(boolean result) {
                if (result) {
                    uploadSyncFile(fileSyncRecordMap, curSyncName);
                } else {
                    // 总线程的同步队列处理完毕。
                    CameraMatchManager.notifySyncFileAddUploadFinish(curSyncName);
                }
            }
        }, true, false);
        if (localCheck) {
            uploadSyncFile(fileSyncRecordMap, curSyncName);
        }
    }

    /**
     * 将同步信息添加到上传队列中。
     */
    private void uploadSyncFile(Map<String, FileSyncRecord> fileSyncRecordMap, final String curSyncName) {
        // With nothing pending, the pass still reports completion so the waiting sync queue is not
        // left open.
        if (fileSyncRecordMap == null || fileSyncRecordMap.isEmpty()) {
            // 总线程的同步队列处理完毕。
            CameraMatchManager.notifySyncFileAddUploadFinish(curSyncName);
            return;
        }
        XLog.d("xCloud", "Sync ：添加同步文件到上传队列" + PhotoSyncManager.getCurSyncName());

        // The list is collected inside the try block and only handed to the queue once the whole
        // scan has succeeded.
        final List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
        try {
            // 遍历同步记录，收集尚未上传的文件
            for (Iterator<FileSyncRecord> iter = fileSyncRecordMap.values().iterator(); iter.hasNext();) {
                // Each record becomes an UploadFile tagged as a synchronization image. For
                // example, with three records of which one path is already uploaded, two files are
                // queued.
                FileSyncRecord fileSyncRecord = iter.next();
                String path = fileSyncRecord.getFilePath();
                UploadFile uploadFile = new UploadFile(path);
                uploadFile.setTransmissionTaskType(TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE);

                if (!hasUploaded(path)) {
                    uploadFileList.add(uploadFile);
                }
            }
        } catch (Exception e) {
            // Any exception while scanning ends the pass with a finish notification, and nothing
            // is queued.
            e.printStackTrace();
            // 总线程的同步队列处理完毕。
            CameraMatchManager.notifySyncFileAddUploadFinish(curSyncName);
            return;
        }

        // The connection is checked a second time before queuing; both the immediate and the
        // callback paths end with a finish notification.
        boolean localCheck = ConnectionUtil.checkStatus(context, false, true, null, new ConnectionUtil.CheckStatusCallback() {

            @Override
            public void callback(boolean result) {
                if (result) {
                    // Queuing and the auto-sync notification happen only when CameraUploadUtil
                    // allows sync, but the finish notification is sent either way.
                    if (CameraUploadUtil.isCanExecuteSync(context)) {
                        UploadQueueManager.addToUploadQueue(uploadFileList, context, false, null, false);
                        PhotoSyncManager.notificationAutoSync(context, true);
                    }
                }
                // 总线程的同步队列处理完毕。
                CameraMatchManager.notifySyncFileAddUploadFinish(curSyncName);
            }
        }, true, false);
        // This mirrors the callback path, for when the check succeeds at once.
        if (localCheck) {
            // 检测是否可以执行同步操作。
            if (CameraUploadUtil.isCanExecuteSync(context)) {
                UploadQueueManager.addToUploadQueue(uploadFileList, context, false, null, false);
                PhotoSyncManager.notificationAutoSync(context, true);
            }
            // 总线程的同步队列处理完毕。
            CameraMatchManager.notifySyncFileAddUploadFinish(curSyncName);
        }

    }
}
