package com.priviren.xcloud.service;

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

import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnFileObserverListener;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.interfaces.OnSettingChangeListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.CameraMatchTask;
import com.priviren.xcloud.util.CameraUploadUtil;
import com.priviren.xcloud.util.CameraUtil;
import com.priviren.xcloud.util.InspectFolderInfoUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SystemUtil;

import java.io.File;

/**
 * Watches the camera or observer folder to queue new photos and videos for upload, and watches
 * MediaStore counts to trigger rescans.
 */
public class LocalInspectService extends Service implements
		OnFileObserverListener, OnSettingChangeListener, OnScanFileListener {
	/**
	 * Static so a later onCreate still sees a scan thread that is running.
	 */
	private static ScanThread scanThread;
	/**
	 * Null until onCreate has run.
	 */
	public static String SYSTEM_CAMERA_PATH;

	private Context context;
	private OnFileObserverListener fileObserverListener;
	private boolean beforePhotoPass;
	private String beforeObserverPath;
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

		fileObserverListener = this;
		Global global = Global.getInstance();
		if (global != null) {
			// Snapshot of the settings that onSettingChange compares the new values against.
			beforePhotoPass = global.isPhotoPass();
			beforeObserverPath = global.getObserverPath();

			if (beforePhotoPass) {
				CameraUploadUtil.openSysCameraObserver(LocalInspectService.this);
				openSysCameraMatch();
				addFileObserverListener();
			}

			// Registered before the scan starts so the finish callback of that scan reaches this
			// service.
			ScanUtil.registerOnScanFileListener(this);
			scanLocalFiles();

			Global.getInstance().registerOnSettingChangeListener(this);
            registerContentObserver(this);
		}
	}

	/**
	 * 打开系统相机匹配对象，用于获取拍摄文件信息
	 */
	private void openSysCameraMatch() {
		CameraUploadUtil.openSysCameraMatch(context);
	}

	/**
	 * 把LocalInspectService添加到CameraUploadUtil的监听列表里
	 */
	private void addFileObserverListener() {
		CameraUploadUtil.registerOnFileObserverListener(fileObserverListener);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("xCloud", "* Info: LocalInspectService on destroy.");

		// Undoes each registration made in onCreate.
		CameraUploadUtil.offSysCameraObserver(); // 关闭系统相机观察者
		CameraUploadUtil.unregisterOnFileObserverListener(this); // 取消文件观察者监听
		CameraMatchTask.stopTask(); // 停止相机匹配线程
		Global.getInstance().unregisterOnSettingChangeListener(this);
        unregisterContentObserver(this);
        ScanUtil.unregisterOnScanFileListener(this);
	}

	@Override
	public void onNewFileCreate(FileType fileType, String filePath) {
		// Null type, empty path, and missing or hidden files are ignored; only IMAGE and VIDEO are
		// ever queued.
		if (fileType == null || TextUtils.isEmpty(filePath)) {
			return;
		}
		File file = new File(filePath);
		if (!file.exists() || file.isHidden()) {
			return;
		}

		switch (fileType) {
		case IMAGE:
			Log.i("xCloud", "beingPhotographed() === " + beingPhotographed());
			// Images that arrive while CameraUtil.isCamera() is true are not queued here.
			if (!beingPhotographed()) {
				uploadFile(filePath, context);
			}
			break;
		case VIDEO:
			uploadFile(filePath, context);
			break;
		}
	}

	private boolean beingPhotographed() {
		return CameraUtil.isCamera();
	}

	private void uploadFile(String filePath, Context context) {
        if (!TextUtils.isEmpty(filePath) && context != null) {
            CameraUploadUtil.addFileUploadQueue(filePath, context);
        }
	}

	/**
	 * Three outcomes: nothing changed returns early; a path change with photo pass on moves the
	 * folder observer; anything else applies the photo pass setting. beforeObserverPath is updated
	 * only in the path-change branch.
	 */
	@Override
	public void onSettingChange(Setting setting) {
		if (setting == null) {
			return;
		}
		boolean observerPathChange = true;
		boolean photoPassNoChange = (beforePhotoPass == setting.isPhotoPass());
		String afterSettingPath = setting.getObserverPath();
		// Null and empty count as the same path, so changing null to "" is not a change.
		if (TextUtils.isEmpty(afterSettingPath)
				&& TextUtils.isEmpty(beforeObserverPath)) {
			observerPathChange = false;
		} else if (!TextUtils.isEmpty(afterSettingPath)
				&& !TextUtils.isEmpty(beforeObserverPath)
				&& afterSettingPath.equals(beforeObserverPath)) {
			observerPathChange = false;
		}
		if (photoPassNoChange && !observerPathChange) { // 观察者路径跟即拍即传设置无变化
			return;
		}

		// 观察者路径有变化，更改为新的路径
		if (photoPassNoChange && observerPathChange && setting.isPhotoPass()) {
			// The old observer is turned off and its folder row deleted before the new path is
			// observed.
			if (!TextUtils.isEmpty(beforeObserverPath)) {
				CameraUploadUtil.offFileObserver(beforeObserverPath);
				// 将之前的观察目录,从inspectFolder数据中删除
				InspectFolderInfoUtil.getInstance(context)
						.deleteInspectFolderInfoByPath(beforeObserverPath);
			}

			CameraUploadUtil.openFileObserver(this, afterSettingPath);
			beforeObserverPath = afterSettingPath;
			// 观察对象有效后，重新注册监听
			addFileObserverListener();
		} else {
			beforePhotoPass = setting.isPhotoPass();

			if (setting.isPhotoPass()) {
				Log.i("xCloud", "onSettingChange -> 开启即拍即传。");
				CameraUploadUtil.openSysCameraObserver(LocalInspectService.this);
				openSysCameraMatch();
				addFileObserverListener();
			} else {
				Log.i("xCloud", "onSettingChange -> 关闭即拍即传。");
				CameraUploadUtil.offSysCameraObserver(); // 关闭系统相机观察者
				CameraUploadUtil.offSysCameraMatch(); // 关闭系统相机匹配线程
				CameraUploadUtil.unregisterOnFileObserverListener(this);
			}
		}
	}

	/**
	 * 扫描本地所有文件
	 */
	private void scanLocalFiles() {
		// While a previous scan thread is alive it is disabled and no new scan is started; disable
		// has an effect only if it happens before run checks the flag.
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.disable();
		} else {
			scanThread = new ScanThread();
			scanThread.start();
		}
	}

	private class ScanThread extends Thread {
		/**
		 * Checked once, at the start of run.
		 */
		private boolean isValidate = true;

		public void run() {
			if (isValidate) {
				// 查询媒体数据库信息
                ScanUtil.openScanFileService(LocalInspectService.this.context, null);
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
