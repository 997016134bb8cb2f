/*
 * Turns automatic photo sync on and off as the auto-sync setting, the charge-only setting, battery
 * charging, PC connection and the device key change, and queues new images from watched folders
 * for upload. The listeners registered in the constructor all end in startTaskAndObserver or
 * stopTaskAndObserver, and isOpenSync records which of the two ran last. A new image gets a
 * FileSyncRecord with its MD5, is added to the upload queue, and waits in the per-instance map
 * until onFileUploadComplete saves it to the database. The static record maps and the notification
 * flag are shared by all instances, and a forced stop empties both maps.
 */
package com.priviren.xcloud.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.priviren.xcloud.R;
import com.priviren.xcloud.database.FileSyncRecordSqLiteHelper;
import com.priviren.xcloud.domain.FileSyncRecord;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.SyncDirectory;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnBatteryChangeListener;
import com.priviren.xcloud.interfaces.OnDeviceKeyChangedListener;
import com.priviren.xcloud.interfaces.OnFileObserverListener;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.interfaces.OnSyncSetChangedListener;
import com.priviren.xcloud.services.impl.AutoSyncServiceImpl;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.util.CameraUploadUtil;
import com.priviren.xcloud.util.CameraUtil;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.DeviceKeyChangeUtil;
import com.priviren.xcloud.util.MD5Util;
import com.priviren.xcloud.util.NotificationUtil;
import com.priviren.xcloud.widget.activity.AutoSyncActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 照片同步管理
 */
public class PhotoSyncManager implements OnFileObserverListener,
		OnSyncSetChangedListener, OnBatteryChangeListener,
		OnPCConnectChangedListener, OnDeviceKeyChangedListener,
		UploadQueueManager.OnFileUploadListener {

	private Context mContext;

	private Global global = Global.getInstance();

	/**
	 * Last auto-sync setting seen; callbacks compare against it so only real changes act, and it
	 * gates restarts in onChargeOnlyChanged and onSyncDirectoryChanged.
	 */
	private boolean beforePhotoPass; // 是否开启了自动同步

	/**
	 * Last charging state seen, read by onChargeOnlyChanged and updated only in onBatteryIsCharge.
	 */
	private boolean beforeIsCharge; // 上次是否在充电

	private boolean beforeIsChargeOnly; // 上次是否设置了只有接着充电时才同步

	/**
	 * Records queued by this instance, keyed by local file path, kept until onFileUploadComplete
	 * saves them; writers lock on the map itself.
	 */
	private Map<String, FileSyncRecord> fileSyncRecordHashMap = new HashMap<String, FileSyncRecord>();

	/**
	 * Directories currently being watched; onSyncDirectoryChanged compares a new list against it
	 * to find the directories that were dropped.
	 */
	private List<SyncDirectory> beforeSyncDirectoryList = new ArrayList<SyncDirectory>();

	/**
	 * 已加入自动同步上传队列的记录 键：文件路径 值：FileSyncRecord
	 */
	private static Map<String, FileSyncRecord> fileSyncRecordMap = new HashMap<String, FileSyncRecord>();
	/**
	 * 已上传的同步记录 键：文件路径 值：FileSyncRecord
	 */
	private static Map<String, FileSyncRecord> fileSyncRecordUploadedMap = new HashMap<String, FileSyncRecord>();

	/**
	 * 当前通知栏是否有显示后台同步通知
	 */
	private static volatile boolean isNotificationSync = false;

	/**
	 * Keeps only the first record for a path, so a later record for the same path is ignored; an
	 * empty path or a null record is dropped. Locks on the class, as do the other static
	 * accessors.
	 */
	public static synchronized void addFileSyncRecord(String filePath,
			FileSyncRecord fileSyncRecord) {
		if (TextUtils.isEmpty(filePath) || fileSyncRecord == null)
			return;

		if (!fileSyncRecordMap.containsKey(filePath)) {
			fileSyncRecordMap.put(filePath, fileSyncRecord);
		}
	}

	/**
	 * Same first-record-wins rule as addFileSyncRecord, applied to the uploaded map.
	 */
	public static synchronized void addUploadedFileSyncRecord(String filePath,
			FileSyncRecord fileSyncRecord) {
		if (TextUtils.isEmpty(filePath) || fileSyncRecord == null)
			return;

		if (!fileSyncRecordUploadedMap.containsKey(filePath)) {
			fileSyncRecordUploadedMap.put(filePath, fileSyncRecord);
		}
	}

	public static synchronized int getFileSyncRecordUploadedSize() {
		return fileSyncRecordUploadedMap != null ? fileSyncRecordUploadedMap
				.size() : 0;
	}

	public static synchronized int getFileSyncRecordsSize() {
		return fileSyncRecordMap != null ? fileSyncRecordMap.size() : 0;
	}

	/**
	 * An empty path always yields false without touching the map.
	 */
	public static synchronized boolean hasUploaded(String filePath) {
		return TextUtils.isEmpty(filePath) ? false : fileSyncRecordUploadedMap
				.containsKey(filePath);
	}

	/**
	 * Shows notification 4 only when no activity is running and the flag says it is not already
	 * shown; the upload complete and error callbacks reset the flag once the back upload list is
	 * empty.
	 */
	public static void notificationBackSync(Context context) {
		if (context != null && !isNotificationSync) {
			boolean hasUIRunning = Global.getInstance()
					.hasActivityRunning();
			if (!hasUIRunning) {
				String contentTitle = context
						.getString(R.string.back_auto_sync_notification_title);
				String contentText = context
						.getString(R.string.back_auto_sync_notification_msg);
				NotificationUtil.showMessageNotify(context, AutoSyncActivity.class,
						contentTitle, contentText, 4, true);
				isNotificationSync = true;
			}
		}
	}

	/**
	 * Takes a snapshot of the current settings so later callbacks can detect changes. It does not
	 * start syncing; startWork does. With a null context nothing is registered and the database
	 * helper stays null.
	 */
	public PhotoSyncManager(Context context) {
		if (context != null) {
			this.mContext = context;

			beforePhotoPass = global.isPhotoPass();
			beforeIsChargeOnly = global.isChargeOnly();
			beforeIsCharge = global.isCharge();

			if (global.getSyncDirectoryList() != null)
				beforeSyncDirectoryList.addAll(global.getSyncDirectoryList());

			AutoSyncServiceImpl.registerOnSyncSetChangedListener(this);
			AutoSyncServiceImpl.registerOnBatteryChangeListener(this);
			global.registerOnPCConnectChangedListener(this);

			DeviceKeyChangeUtil.registerOnDeviceKeyChangedListener(this);

			fileSyncRecordSqLiteHelper = new FileSyncRecordSqLiteHelper(this.mContext);
		}
	}

	private FileSyncRecordSqLiteHelper fileSyncRecordSqLiteHelper;

	/**
	 * True between a successful startTaskAndObserver and the next stopTaskAndObserver.
	 */
	private volatile boolean isOpenSync = false;

	/**
	 * Does nothing, and leaves isOpenSync unchanged, when CameraUploadUtil.isCanExecuteSync
	 * refuses. Otherwise it opens camera matching and the observer, then registers for file and
	 * upload events.
	 */
	private synchronized void startTaskAndObserver() {
		Log.d("xCloud", "startTaskAndObserver ---> 开启同步 ");
		if (CameraUploadUtil.isCanExecuteSync(mContext)) {
			Log.d("xCloud", "PhotoSyncManager ---> 开启同步");
			CameraUploadUtil.openSysCameraMatch(mContext);
			CameraUploadUtil.openSysCameraObserver(mContext);
			CameraUploadUtil.registerOnFileObserverListener(this);
			UploadQueueManager.registerFileUploadListener(this);

			isOpenSync = true;
		}
	}

	/**
	 * Undoes startTaskAndObserver, empties the pending back upload list and stops the current
	 * image sync task. With force it also clears the finished list and both static record maps,
	 * which resets the uploaded count. Every caller here passes true.
	 */
	private synchronized void stopTaskAndObserver(boolean force) {
		Log.d("xCloud", "PhotoSyncManager ---> 关闭同步");
		CameraUploadUtil.offSysCameraObserver();
		CameraUploadUtil.unregisterOnFileObserverListener(this);
		CameraUploadUtil.offSysCameraMatch();

		UploadQueueManager.unregisterFileUploadListener(this);
		UploadQueueManager.clearAllFromUploadFileBackList();

		if (force) {
			UploadQueueManager.clearAllUploadFileBackFinishedList();
			PhotoSyncManager.fileSyncRecordMap.clear();
			PhotoSyncManager.fileSyncRecordUploadedMap.clear();
		}

		UploadQueueManager.stopCurTask(
				TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE, true);

		isOpenSync = false;
	}


	/**
	 * Forced stop first, then removes every listener the constructor registered and closes the
	 * database helper.
	 */
	public void destroy() {
		Log.d("xCloud", "PhotoSyncManager ---> destroy");
		this.stopTaskAndObserver(true);

		AutoSyncServiceImpl.unregisterOnSyncSetChangedListener(this);
		AutoSyncServiceImpl.unregisterOnBatteryChangeListener(this);
		global.unregisterOnPCConnectChangedListener(this);

		DeviceKeyChangeUtil.unregisterOnDeviceKeyChangedListener(this);

		if (fileSyncRecordSqLiteHelper != null) {
			fileSyncRecordSqLiteHelper.close();
		}
	}


	/**
	 * An empty key is ignored. Any other key forces a restart, so the record maps start empty
	 * under the new key.
	 */
	@Override
	public void deviceKeyChanged(String newDeviceUniqueNum) {
		if (!TextUtils.isEmpty(newDeviceUniqueNum)) {
			this.stopTaskAndObserver(true);
			this.startTaskAndObserver();
		}
	}


	/**
	 * Acts only on a real change. For example, going from false to true while sync is running
	 * gives a forced stop and then a fresh start.
	 */
	@Override
	public void onAutoSyncChanged(boolean isOpen) {
		if (this.beforePhotoPass != isOpen) {
			this.beforePhotoPass = isOpen;

			if (isOpen) {
				if (this.isOpenSync)
					this.stopTaskAndObserver(true);

				this.startTaskAndObserver();
			} else {
				this.stopTaskAndObserver(true);
			}
		}
	}


	@Override
	public void onWifiAutoSyncChanged(boolean isOpen) {}


	/**
	 * Turning charge-only on starts sync if charging and not running, and stops it if not
	 * charging. Turning it off starts sync again only when auto sync is enabled and sync is not
	 * running.
	 */
	@Override
	public void onChargeOnlyChanged(boolean isOpen) {
		if (this.beforeIsChargeOnly != isOpen) {
			this.beforeIsChargeOnly = isOpen;

			if (isOpen) {
				Log.d("xCloud", "PhotoSyncManager ... beforeIsCharge..."+beforeIsCharge);
				if (this.beforeIsCharge) {
					if (!this.isOpenSync) {
						this.startTaskAndObserver();
					}
				} else {
					this.stopTaskAndObserver(true);
				}
			} else {
				if (!this.beforePhotoPass)
					return;

				if (!this.isOpenSync) {
					this.startTaskAndObserver();
				}
			}
		}
	}

	/**
	 * Ignored unless charge-only is set. Plugging in restarts sync (stopping it first if running),
	 * and unplugging stops it.
	 */
	@Override
	public void onBatteryIsCharge(boolean charge) {
		if (this.beforeIsCharge != charge) {
			this.beforeIsCharge = charge;

			if (this.beforeIsChargeOnly) {
				if (charge) {
					if (this.isOpenSync)
						this.stopTaskAndObserver(true);

					this.startTaskAndObserver();
				} else {
					this.stopTaskAndObserver(true);
				}
			}
		}
	}

	/**
	 * Restarts sync on a separate thread. If an earlier restart thread is still alive, this event
	 * is dropped.
	 */
	@Override
	public void onPCConnected(PCDevice pc, boolean isConnected) {
		if (this.connectedTaskThread == null
				|| !this.connectedTaskThread.isAlive()) {

			this.connectedTaskThread = new Thread() {

				@Override
				public void run() {
					if (PhotoSyncManager.this.isOpenSync)
						PhotoSyncManager.this.stopTaskAndObserver(true);

					PhotoSyncManager.this.startTaskAndObserver();
				}
			};
			this.connectedTaskThread.start();
		}
	}

	@Override
	public void onPCDisconnect() {
		this.stopTaskAndObserver(true);
	}

	/**
	 * The restart thread started by onPCConnected, checked so that only one runs at a time.
	 */
	Thread connectedTaskThread;

	/**
	 * For example, with the old list [A,B] and the new list [B,C], the first loop leaves [A], A's
	 * observer and match task are removed, the list becomes [B,C], and observers and match tasks
	 * for B and C are opened only if auto sync is on. The comparison is skipped when the old list
	 * is empty.
	 */
	@Override
	public void onSyncDirectoryChanged(List<SyncDirectory> syncDirectories) {
		if (beforeSyncDirectoryList != null
				&& !beforeSyncDirectoryList.isEmpty() && syncDirectories != null) {
			List<SyncDirectory> tempBeforList = new ArrayList<SyncDirectory>();
			// Iterates a copy because removing from beforeSyncDirectoryList while looping over it
			// would throw ConcurrentModificationException.
			tempBeforList.addAll(beforeSyncDirectoryList);
			for (SyncDirectory tempbefore : tempBeforList) {
				String before = tempbefore.getSyncDirectory();
				for (SyncDirectory tempBefore : syncDirectories) {
					String temp = tempBefore.getSyncDirectory();
					if (before.equals(temp)) {
						beforeSyncDirectoryList.remove(tempbefore);
					}
				}
			}
		}

		if (this.beforeSyncDirectoryList != null
				&& !this.beforeSyncDirectoryList.isEmpty()) {
			for (SyncDirectory directory : this.beforeSyncDirectoryList) {
				CameraUploadUtil.offFileObserver(directory.getSyncDirectory());
				CameraMatchManager.removeCameraMatchTask(directory
						.getSyncDirectory());
			}

			this.beforeSyncDirectoryList.clear();
		}

		if (syncDirectories != null && this.beforeSyncDirectoryList != null) {
			this.beforeSyncDirectoryList.addAll(syncDirectories);
		}

		if (syncDirectories != null && !syncDirectories.isEmpty()
				&& this.beforePhotoPass) {
			// The list now holds exactly the new directories, so every one of them is (re)opened,
			// including ones that were already watched.
			for (SyncDirectory directory : this.beforeSyncDirectoryList) {
				String dir = directory.getSyncDirectory();
				CameraUploadUtil.openFileObserver(mContext, dir, false);
				CameraMatchManager.addCameraMatchTask(dir, mContext, false);

				CameraMatchManager.startTask(dir);
			}

			CameraUploadUtil.registerOnFileObserverListener(this);
		}
	}


	/**
	 * Records the file only when the queue accepts it with SUCCESS. A second call for the same
	 * path replaces the instance-map entry, but the static map keeps the first record.
	 */
	private void uploadSyncFile(String filePath, FileSyncRecord fileSyncRecord) {
		if (!TextUtils.isEmpty(filePath) && fileSyncRecord != null) {
			AddTransmissionTaskResult addFileUploadQueue = CameraUploadUtil
					.addFileUploadQueue(filePath, mContext);
			if (AddTransmissionTaskResult.SUCCESS.equals(addFileUploadQueue)) {
				synchronized (fileSyncRecordHashMap) {
					fileSyncRecordHashMap.put(filePath, fileSyncRecord);
					PhotoSyncManager.addFileSyncRecord(filePath,
							fileSyncRecord);
					PhotoSyncManager.notificationBackSync(mContext);
				}
			}
		}
	}

	/**
	 * Only existing, visible, non-directory images are handled; all other types fall through to
	 * default.
	 */
	@Override
	public void onNewFileCreate(final FileType type, final String filePath,
			String watchedFolder) {
		if (type != null && !TextUtils.isEmpty(filePath)
				&& !TextUtils.isEmpty(watchedFolder)) {

			final File file = new File(filePath);
			if (file.exists() && !file.isHidden() && !file.isDirectory()) {
				switch (type) {
				case IMAGE:
					Log.d("xCloud", "PhotoSyncManager 是否是即拍即传 " + "CameraUtil.isCamera() === " + CameraUtil.isCamera());
					// While CameraUtil.isCamera() is true the image is skipped here.
					if (CameraUtil.isCamera())
						return;

					// The MD5 is computed before queuing so the saved record describes the file as
					// it was when detected.
					String fileMD5 = MD5Util.getFileMD5String(file);
					final FileSyncRecord fileSyncRecord = new FileSyncRecord();
					fileSyncRecord.setFilePath(filePath);
					fileSyncRecord.setFileMD5(fileMD5);
					fileSyncRecord.setFileType(FileType.IMAGE);
					fileSyncRecord.setWatchedFolder(watchedFolder);

					// Upload happens either at once when checkStatus returns true, or later from
					// its callback when that reports a login.
					boolean ret = ConnectionUtil.checkStatus(mContext, false, true, null, 
							new ConnectionUtil.CheckStatusCallback() {
								
								@Override
								public void callback(boolean isLogined) {
									if (isLogined) {
										uploadSyncFile(filePath, fileSyncRecord);
									}
								}
						}, true, false);
					
					if (ret) {
						uploadSyncFile(filePath, fileSyncRecord);
					}
					break;
				default:
					break;
				}
			}
		}
	}


	@Override
	public void onFileUploadStarted(UploadFile file) {}


	/**
	 * Clears notification 4 and its flag once the back upload list is empty. A pending record
	 * whose path matches the upload's local path is stamped with the current device unique number,
	 * saved and removed.
	 */
	@Override
	public void onFileUploadComplete(UploadFile file) {
		List<UploadFile> uploadFileBackList = UploadQueueManager
				.getUploadFileBackList();
		if (uploadFileBackList == null || uploadFileBackList.isEmpty()) {
			isNotificationSync = false;
			NotificationUtil.removeNotifycation(
					this.mContext, 4);
		}

		// The quick unlocked isEmpty check skips the lookup when this instance has nothing
		// pending.
		if (file == null || fileSyncRecordHashMap.isEmpty())
			return;

		String uploadFileLocalPath = file.getUploadFileLocalPath();

		synchronized (fileSyncRecordHashMap) {
			if (fileSyncRecordHashMap.containsKey(uploadFileLocalPath)) {
				FileSyncRecord fileSyncRecord = fileSyncRecordHashMap
						.get(uploadFileLocalPath);
				fileSyncRecord.setDeviceUniqueNum(DeviceKeyChangeUtil
						.getDeviceUniqueNum(mContext));
				this.fileSyncRecordSqLiteHelper.save(fileSyncRecord);
				fileSyncRecordHashMap.remove(uploadFileLocalPath);
			}
		}
	}

	@Override
	public void onFileUploading(UploadFile file, long size) {}

	/**
	 * Only clears the notification; the pending record for the failed file stays in the instance
	 * map.
	 */
	@Override
	public void onFileUploadError(UploadFile file) {
		List<UploadFile> uploadFileBackList = UploadQueueManager
				.getUploadFileBackList();
		if (uploadFileBackList == null || uploadFileBackList.isEmpty()) {
			isNotificationSync = false;
			NotificationUtil.removeNotifycation(
					this.mContext, 4);
		}
	}

	/**
	 * Begins syncing after construction, subject to the same isCanExecuteSync check.
	 */
	public void startWork() {
		this.startTaskAndObserver();
	}
}
