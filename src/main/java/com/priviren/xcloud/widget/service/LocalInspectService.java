package com.priviren.xcloud.widget.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.SyncBaseManager;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.interfaces.OnSettingChangeListener;
import com.priviren.xcloud.interfaces.SyncManagerLoadInterface;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SystemUtil;

/**
 * Runs the photo sync manager that the application hands over (it watches the camera and sync
 * folders and queues new photos for upload), and watches MediaStore counts to trigger rescans. A
 * start with SCAN_FILE_TYPE_PARAM ("all", "image", "video" or "audio") rescans that type.
 */
public class LocalInspectService extends Service implements
		OnSettingChangeListener, OnScanFileListener {
	/**
	 * Extra of the start intent: the type of files to rescan, as ScanFileService takes it.
	 */
	public static final String SCAN_FILE_TYPE_PARAM = ScanUtil.SCAN_FILE_TYPE_PARAM;
	/**
	 * Gives the sync manager; set by the application before the service starts.
	 */
	private static SyncManagerLoadInterface syncManagerLoadInterface;
	/**
	 * Static so a later onCreate still sees a scan thread that is running.
	 */
	private static ScanThread scanThread;
	/**
	 * Null until onCreate has run.
	 */
	public static String SYSTEM_CAMERA_PATH;

	private Context context;
	private SyncBaseManager syncManager;
	/** The "sync while charging" setting last seen, to tell its changes */
	private boolean beforeChangeOpenSync;
	private Handler handler;
	private Thread memeryDebugThread;
	private boolean isMemeryDebugThreadRunning;
	private FileType currentScanFileType;

	/**
	 * Static and volatile so isScanning can be read from other threads without an instance.
	 * Content observers set them true; scan-finished callbacks set them false.
	 */
	private static volatile boolean isImageScanning = false;
	private static volatile boolean isVideoScanning = false;
	private static volatile boolean isAudioScanning = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.context = this;
		SYSTEM_CAMERA_PATH = SystemUtil.getSystemCameraPath(context);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.i("xCloud", "handle message.......");
				super.handleMessage(msg);
			}
		};

		Global global = Global.getInstance();
		if (global != null) {
			// Snapshot of the setting that onSettingChange compares the new value against.
			beforeChangeOpenSync = global.isChangeOpenSync();

			// The sync manager watches the camera and sync folders and queues new photos.
			startSyncWork();

			// Registered before any scan starts so the finish callback of that scan reaches this
			// service.
			ScanUtil.registerOnScanFileListener(this);

			Global.getInstance().registerOnSettingChangeListener(this);
            registerContentObserver(this);
		}
	}

	/**
	 * Loads the sync manager through the interface the application set, and starts its work. A
	 * manager that was destroyed is replaced by the loader.
	 */
	private void startSyncWork() {
		SyncManagerLoadInterface loader = syncManagerLoadInterface;
		if (loader == null) {
			Log.d("xCloud", "LocalInspectService: no sync manager loader");
			return;
		}
		syncManager = loader.loadSyncManager();
		if (syncManager != null) {
			syncManager.startSyncWork();
		}
	}

	/**
	 * Set by the application (and the background sync helper) before the service starts.
	 */
	public static void setSyncManagerLoadInterface(SyncManagerLoadInterface syncManagerLoadInterface) {
		LocalInspectService.syncManagerLoadInterface = syncManagerLoadInterface;
	}

	/**
	 * A start with SCAN_FILE_TYPE_PARAM rescans that type. A start while the sync manager waits to
	 * be restarted (it stopped because a condition such as Wi-Fi or charging failed) starts its work
	 * again.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			return;
		}
		String scanFileType = intent.getStringExtra(SCAN_FILE_TYPE_PARAM);
		if (!TextUtils.isEmpty(scanFileType)) {
			if ("all".equals(scanFileType)) {
				isImageScanning = true;
				isVideoScanning = true;
				isAudioScanning = true;
				scanLocalFiles(null);
			} else if ("image".equals(scanFileType)) {
				isImageScanning = true;
				scanLocalFiles(FileType.IMAGE);
			} else if ("video".equals(scanFileType)) {
				isVideoScanning = true;
				scanLocalFiles(FileType.VIDEO);
			} else if ("audio".equals(scanFileType)) {
				isAudioScanning = true;
				scanLocalFiles(FileType.AUDIO);
			}
		}
		if (syncManager == null || syncManager.isNeedRestart()) {
			startSyncWork();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("xCloud", "* Info: LocalInspectService on destroy.");

		// Undoes each registration made in onCreate.
		if (syncManager != null) {
			syncManager.destroy(); // 停止同步
			syncManager = null;
		}
		Global.getInstance().unregisterOnSettingChangeListener(this);
        unregisterContentObserver(this);
        ScanUtil.unregisterOnScanFileListener(this);
	}

	/**
	 * Only the "sync while charging" setting concerns this service; its changes go to the sync
	 * manager.
	 */
	@Override
	public void onSettingChange(Setting setting) {
		if (setting == null) {
			return;
		}
		if (beforeChangeOpenSync == setting.isChangeOpenSync()) {
			return;
		}
		beforeChangeOpenSync = setting.isChangeOpenSync();
		if (syncManager != null) {
			syncManager.onChargeOpenSyncChanged(beforeChangeOpenSync);
		}
	}

	/**
	 * 扫描本地文件
	 *
	 * @param fileType the type to scan, null for all
	 */
	private void scanLocalFiles(FileType fileType) {
		// Each request gets its own thread; ScanFileService runs the scans one after another.
		scanThread = new ScanThread(fileType);
		scanThread.start();
	}

	private class ScanThread extends Thread {
		/**
		 * Checked once, at the start of run.
		 */
		private boolean isValidate = true;
		private FileType fileType;

		public ScanThread(FileType fileType) {
			this.fileType = fileType;
		}

		public void run() {
			if (isValidate) {
				// 查询媒体数据库信息
                ScanUtil.openScanFileService(LocalInspectService.this.context, fileType);
			}
		}

		public void disable() {
			isValidate = false;
		}
	}

	/**
	 * True while a rescan for any media type is pending.
	 */
	public static boolean isScanning() {
		return isAudioScanning || isImageScanning || isVideoScanning;
	}

	@Override
	public void onScanFileFinished(boolean isAllScan, FileType fileType) {
		// A full scan clears all three flags; otherwise only the flag for fileType is cleared, and
		// other types change nothing.
		if (isAllScan) {
            isImageScanning = false;
            isAudioScanning = false;
            isVideoScanning = false;
		} else {
            switch(fileType) {
                case IMAGE:
                    isImageScanning = false;
                    break;
                case AUDIO:
                    isAudioScanning = false;
                    break;
                case VIDEO:
                    isVideoScanning = false;
                    break;
            }
        }
        Log.i("xCloud", "isImageScanning = " + isImageScanning
                + ", isVideoScanning = " + isVideoScanning
                + ", isAudioScanning = " + isAudioScanning);
	}

	/**
	 * Field initializers run before onCreate, so handler is still null here, and these observers
	 * get onChange on a binder thread rather than on the handler's thread.
	 */
	private ContentObserver contentObserverAudio = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // The count check means MediaStore notifications with no count change start no rescan.
            boolean hasChange = ScanUtil.fileCountHasChange(context, FileType.AUDIO);
            Log.i("xCloud", "ContentObserverAudio onChange hasChange....." + hasChange);
            if (hasChange) {
                ScanUtil.openScanFileService(LocalInspectService.this, FileType.AUDIO);
                isAudioScanning = true;
            }
        }
    };
    private ContentObserver contentObserverImage = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            boolean hasChange = ScanUtil.fileCountHasChange(context, FileType.IMAGE);
            Log.i("xCloud", "ContentObserverImage onChange hasChange..." + hasChange);
            if (hasChange) {
                ScanUtil.openScanFileService(LocalInspectService.this, FileType.IMAGE);
                isImageScanning = true;
            }
        }
    };

    private ContentObserver contentObserverVideo = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            boolean hasChange = ScanUtil.fileCountHasChange(context, FileType.VIDEO);
            Log.i("xCloud", "ContentObserverVideo onChange hasChange..." + hasChange);
            if (hasChange) {
                ScanUtil.openScanFileService(LocalInspectService.this, FileType.VIDEO);
                isVideoScanning = true;
            }
        }
    };

    public void registerContentObserver(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        // true also delivers changes to URIs under each collection, such as single items.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserverImage);
        contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserverVideo);
        contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, contentObserverAudio);
    }

    /**
     * Undoes registerContentObserver; each observer is registered once, in onCreate.
     */
    public void unregisterContentObserver(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.unregisterContentObserver(contentObserverImage);
        contentResolver.unregisterContentObserver(contentObserverVideo);
        contentResolver.unregisterContentObserver(contentObserverAudio);
    }
}
