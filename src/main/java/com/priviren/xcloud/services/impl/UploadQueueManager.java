/*
 * Keeps the queue of files to upload to the connected device, runs the uploads on worker threads,
 * and keeps the lists and a local database in step. A file enters through addToUploadQueue, which
 * calls addToUploadQueueReal; that method checks it, gives it a default remote path if it has
 * none, and places it in the ordinary list or in the sync-only back list. It stores non-sync
 * entries in the database and records the local path in a key map so the same path is not queued
 * twice. After an add, startUploadTask(Context) sends an intent to NetTransmissionService. The
 * instance method startUploadTask() runs a dispatcher thread that takes entries from
 * getNextUploadFile and starts one UploadTaskThread per file, up to threadUploadCount at once.
 * Each worker records its result, moves successful entries to a finished list, tells the listeners
 * and updates the database; init reloads the lists from the database whenever the in-memory lists
 * are empty.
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
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.database.UploadFileListSqliteHelper;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.CallBackActivity;
import com.priviren.xcloud.interfaces.OnFileUploadListChangedListener;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.UploadTask;
import com.priviren.xcloud.widget.activity.TransmissionOnlyWifiType;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nearly all state is static and shared. An instance holds only the context used by its dispatcher
 * and worker threads, and its own dispatcher thread.
 */
public final class UploadQueueManager {
	/**
	 * Shared singleton used here for the connection state, the connected device key, the network
	 * type, the Wi-Fi-only and tourist flags, and the UI handler.
	 */
	private static final Global global = Global.getInstance();

	/**
	 * 暂停/等待任务列表 (只供同步任务使用)
	 */
	private static List<UploadFile> uploadFileBackList = new ArrayList<UploadFile>();

	/**
	 * 暂停/等待任务列表
	 */
	private static List<UploadFile> uploadFileList = new ArrayList<UploadFile>();

	/**
	 * 已完成任务列表
	 */
	private static List<UploadFile> uploadFileFinishedList = new ArrayList<UploadFile>();
	
	/**
	 * Sync tasks that finished successfully. addToUploadBackFinishedList fills it. It is never
	 * written to the database or passed to the list listeners.
	 */
	private static List<UploadFile> uploadFileBackFinishedList =new ArrayList<UploadFile>();
	/**
	 * 任务键列表，提升重复验证的操作效率
	 */
	private static ConcurrentHashMap<String, String> uploadKeyMap = new ConcurrentHashMap<String, String>();
	/**
	 * Workers that are running right now. Each worker adds itself when its run starts and removes
	 * itself when it ends. The dispatcher compares the size of this list with threadUploadCount,
	 * and the stop and has methods read it to find the task of a given file or type.
	 */
	private static List<UploadTaskThread> curUploadTaskThreadList = new ArrayList<UploadTaskThread>();
	/**
	 * Upper limit on concurrent workers. startUploadTask() resets it to 3 when connectInfo(2)
	 * returns 0, and to 1 otherwise.
	 */
	private static int threadUploadCount = 3;

	/**
	 * Created lazily by init and created again if it has been closed. Most methods that use it
	 * without a null check depend on init having run first.
	 */
	private static UploadFileListSqliteHelper uploadFileListSqliteHelper;

	/**
	 * Set true once the batch dialog has been built and false when the user sends the dialog to
	 * the background or the batch ends.
	 */
	static volatile boolean isCanAdd = false;

	/**
	 * Chooses where a batch reports: while false, per-file lines go to the batch dialog; once
	 * true, a single toast is shown after the batch. The batch starts it true, and the dialog path
	 * sets it false until the user presses the background button.
	 */
	static volatile boolean isCanShowToast = false;

	/**
	 * Resets both one-time network toasts and loads the stored queues. mContext is kept for the
	 * dispatcher and for the inner worker threads, which read it for priority and heartbeat calls.
	 */
	public UploadQueueManager(Context context) {
		this.mContext = context;
		isAlreadyToastNetWarn = false;
		isAreadyToastCantTran = false;
		init(context);
	}

	/**
	 * Each flag lets toastWarn show its toast once; only a new instance resets them.
	 */
	private static boolean isAlreadyToastNetWarn = false;
	private static boolean isAreadyToastCantTran = false;

	/**
	 * Opens the transfer screen; set by the application (see gotoUploadActivity).
	 */
	private static CallBackActivity onGotoUploadListener;

	/**
	 * Replaces any earlier callback; passing null makes gotoUploadActivity do nothing.
	 */
	public static void setOnGotoUploadListener(CallBackActivity callBackActivity) {
		onGotoUploadListener = callBackActivity;
	}
	
	/**
	 * True while a batch add is running, so other code can ask isAdding() before touching the
	 * queue.
	 */
	private static volatile boolean isAdding = false;

	private Context mContext;

	/**
	 * Listeners for the outcome of each file. The list is handed to every UploadTask, and the
	 * worker calls onFileUploadComplete or onFileUploadError on it.
	 */
	private static List<OnFileUploadListener> onFileUploadListenerList = new ArrayList<OnFileUploadListener>();

	/**
	 * Listeners told whenever the pending or finished list changes; they receive the live list,
	 * not a copy.
	 */
	private static List<OnFileUploadListChangedListener> onFileUploadListChangedListenerList =
		new ArrayList<OnFileUploadListChangedListener>();

	/**
	 * Synchronized on the class. A null listener or one already present is ignored, so each
	 * listener is called once per event.
	 */
	public static synchronized void registerFileUploadListener(
			OnFileUploadListener listener) {
		if (listener != null && !onFileUploadListenerList.contains(listener)) {
			onFileUploadListenerList.add(listener);
		}
	}

	public static synchronized void unregisterFileUploadListener(
			OnFileUploadListener listener) {
		if (listener != null && onFileUploadListenerList.contains(listener)) {
			onFileUploadListenerList.remove(listener);
		}
	}

	public static synchronized void registerFileUploadListChangedListener(
			OnFileUploadListChangedListener listener) {
		if (listener != null
				&& !onFileUploadListChangedListenerList.contains(listener)) {
			onFileUploadListChangedListenerList.add(listener);
		}
	}

	public static synchronized void unregisterFileUploadListChangedListener(
			OnFileUploadListChangedListener listener) {
		if (listener != null
				&& onFileUploadListChangedListenerList.contains(listener)) {
			onFileUploadListChangedListenerList.remove(listener);
		}
	}

	/**
	 * Tourist sessions and a helper that has not been created yet leave the change in memory only.
	 */
	public static void updateUploadFileToSqlite(UploadFile uploadFile) {
		if (!global.isTourist() && null != uploadFileListSqliteHelper
				&& null != uploadFileListSqliteHelper && uploadFile != null) {
			uploadFileListSqliteHelper.update(uploadFile);
		}
	}

	/**
	 * 添加到上传队列
	 * 
	 * @param uploadFile
	 * @param context
	 * @param isShowTip
	 *            是否显示添加结果提示
	 * @return
	 */
	public static AddTransmissionTaskResult addToUploadQueue(
			UploadFile uploadFile, Context context, boolean isShowTip) {
		// Adds at the tail of the queue and opens the transfer screen.
		return addToUploadQueue(uploadFile, context, isShowTip, false);
	}

	/**
	 * 添加到上传队列
	 * 
	 * @param uploadFile
	 * @param context
	 * @param isShowTip
	 *            是否显示添加结果提示
	 * @param isTop
	 *            是否添加到队列头部
	 * @return
	 */
	public static AddTransmissionTaskResult addToUploadQueue(
			UploadFile uploadFile, Context context, boolean isShowTip,
			boolean isTop) {
		// Same as the next overload with the transfer screen opened.
		return addToUploadQueue(uploadFile, context, isShowTip, isTop, true);
	}

	/**
	 * 添加到上传队列
	 * 
	 * @param uploadFile
	 * @param context
	 * @param isShowTip
	 *            是否显示添加结果提示
	 * @param isTop
	 *            是否添加到队列头部
	 * @param isGotoUploadActivity
	 *            是否跳转到传输管理界面
	 */
	public static AddTransmissionTaskResult addToUploadQueue(
			UploadFile uploadFile, Context context, boolean isShowTip,
			boolean isTop, boolean isGotoUploadActivity) {
		// The screen is opened only when the context is an activity that is currently on top.
		if (isGotoUploadActivity && null != context) {
			if (SystemUtil.isTopActivity(context)
					&& context instanceof Activity) {
				gotoUploadActivity((Activity) context);
			}
		}
		AddTransmissionTaskResult result = addToUploadQueueReal(uploadFile,
				context, isTop);
		// On success, running sync uploads are stopped without pausing so the new task gets a
		// slot. The service is then woken to pick the new entry.
		if (result == AddTransmissionTaskResult.SUCCESS) {
			stopCurSynTask(false);
			// 唤起上传服务
			startUploadTask(context);
		}
		// Listeners are told even when the add failed, because the duplicate case can reset an
		// existing entry to WAITING.
		try {
			for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
				uploadCallback.onFileUploadListChanged(uploadFileList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isShowTip) {
			// The result's value indexes the add_transmission_task_result string array, so that
			// array must follow the order of the enum's values. The context must be non-null here.
			final int resultIndex = result.getValue();
			final String resultTip = context.getResources().getStringArray(
					R.array.add_transmission_task_result)[resultIndex];
			
			Global.getInstance().getHandler().post(new Runnable() {
	             public void run() {
	            	 XToast.showToast(resultTip, Toast.LENGTH_SHORT);
	             }
	         });
		}
		// toastWarn runs for every add, but each of its toasts shows at most once per instance.
		toastWarn(context);
		return result;
	}

	/**
	 * 批量添加到上传队列
	 * 
	 * @param uploadFileList
	 * @param context
	 */
	public static void addToUploadQueue(List<UploadFile> uploadFileList,
			Context context, boolean isShowTip) {
		if(global.isConnected() && 
				DTConnection.getInstance().connectInfo(1) == 1 && ConnectionUtil.checkPayStatus(global.getCurActivity(), true, null)) {}
		// Delegates with no dialog listener.
		addToUploadQueue(uploadFileList, context, isShowTip, null);
	}

	/**
	 * 批量添加到上传队列
	 * 
	 * @param uploadFileList
	 * @param context
	 */
	public static void addToUploadQueue(final List<UploadFile> uploadFileList,
			final Context context, final boolean isShowTip,
			final DialogInterface.OnClickListener onClickListener) {
		// Delegates with the transfer screen opened.
		addToUploadQueue(uploadFileList, context, isShowTip, onClickListener,
				true);
	}

	/**
	 * 批量添加到上传队列
	 * 
	 * @param uploadFileList
	 * @param context
	 */
	public static void addToUploadQueue(List<UploadFile> uploadFileList,
			final Context context, boolean isShowTip,
			final DialogInterface.OnClickListener onClickListener,
			boolean isGotoUploadActivity) {
		// A null list or context adds nothing, and isAdding is left unchanged.
		if (null == uploadFileList || null == context) {
			return;
		}
		isAdding = true;
		// isCanShowToast starts true, so without a dialog the single toast after the batch is
		// shown.
		toastWarn(context);
		isCanShowToast = true;
		// Loading the stored queue first lets the duplicate check see paths already in the
		// database.
		init(context);
		if (isGotoUploadActivity) {

			if (SystemUtil.isTopActivity(context)
					&& context instanceof Activity) {
				gotoUploadActivity((Activity) context);
			}
		}
		// With a tip and an activity, a dialog lists the result of each file. The toast after the
		// batch is then shown only once the user has sent the dialog to the background.
		final boolean isShowTipDialog = isShowTip && context instanceof Activity;
		// Indexed by result.getValue(), like the single-add array, so both the dialog lines and
		// the toast come from here.
		final String[] resultTips = context.getResources().getStringArray(
				R.array.add_transmission_upload_task_result);
		// StringBuffer is used because the posted runnables read it on the UI thread while this
		// thread keeps appending. Each runnable sets the whole text so far, so after three files
		// the dialog shows three lines.
		final StringBuffer tipSB = new StringBuffer();
		// Stays FAILED only for an empty list; otherwise the loop below overwrites it.
		AddTransmissionTaskResult batchResult = AddTransmissionTaskResult.FAILED;
		if (isShowTipDialog) {
			isCanShowToast = false;
			global.getHandler().post(new Runnable() {
				/**
				 * Builds the add-task dialog on the UI thread and publishes it through ad and
				 * runBackgroundBtn.
				 */
				public void run() {
					// Building and showing the dialog is posted, so the loop below may start
					// before ad and runBackgroundBtn are set.
					UploadQueueManager.ad = new XAlertDialog.Builder(context).setTitle(R.string.dialog_add_upload_task_title).setMessage("").setPositiveButton(context.getString(R.string.dialog_runback_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (UploadQueueManager.ad != null && UploadQueueManager.ad.isShowing()) {
								UploadQueueManager.ad.dismiss();
								// Sending the dialog to the background ends the per-file lines and
								// lets the final toast show. The caller's listener is called only
								// when the dialog was actually showing.
								UploadQueueManager.isCanAdd = false;
								UploadQueueManager.isCanShowToast = true;
								if (onClickListener != null) {
									onClickListener.onClick(dialog, which);
								}
							}
						}
					}).create();
					UploadQueueManager.ad.setCancelable(true);
					UploadQueueManager.ad.setCanceledOnTouchOutside(false);
					// The dialog is not shown for a finishing activity, but ad and isCanAdd are
					// still set.
					if (null != context && !((Activity) context).isFinishing()) {
						UploadQueueManager.ad.show();
					}
					// Button -1 is the dialog's positive button, the one whose text becomes close
					// after the last file.
					UploadQueueManager.runBackgroundBtn = UploadQueueManager.ad.getButton(-1);
					UploadQueueManager.isCanAdd = true;
				}
			});
		}
		// The parameter shadows the field, so the lock is taken on the field's list object by its
		// qualified name.
		synchronized (UploadQueueManager.uploadFileList) {
			final int size = uploadFileList.size();

			for (int i = 0; i < size; i++) {
				UploadFile uploadFile = uploadFileList.get(i);
				// Gives each file a distinct creation time in list order, 10 ms apart: the third
				// file (i = 2) gets now + 20 ms. addToUploadQueueReal also copies this into
				// lastUpdateTime when that is empty.
				uploadFile.setCreateTime(new Date(System.currentTimeMillis()
						+ i * 10));
				// Batch entries never go to the head unless the file itself asks to upload now.
				AddTransmissionTaskResult result = addToUploadQueueReal(uploadFile, context, false);
				// The batch counts as added when any file was added; otherwise the first failure
				// is told.
				if (result == AddTransmissionTaskResult.SUCCESS || i == 0) {
					// Example: results EXISTS, SUCCESS, FAILED give EXISTS after i = 0 and SUCCESS
					// after i = 1, and i = 2 leaves SUCCESS in place.
					batchResult = result;
				}
				// The dialog is updated until the user sends it to the background.
				if (isShowTipDialog && !isCanShowToast) {
					tipSB.append(uploadFile.getFileName()).append(": ")
							.append(resultTips[result.getValue()]).append("\n");
					// Copied to a final local so the runnable can tell when it handles the last
					// file and change the button text to close.
					final int curIndex = i;
					global.getHandler().post(new Runnable() {
						public void run() {
							UploadQueueManager.ad.setMessage(tipSB);
							if (curIndex == size - 1 && UploadQueueManager.runBackgroundBtn != null) {
								UploadQueueManager.runBackgroundBtn.setText(R.string.global_close);
							}
						}
					});
				}
			}

			// Done once for the whole batch instead of after each file.
			stopCurSynTask(false);
			try {
				for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
					uploadCallback.onFileUploadListChanged(UploadQueueManager.uploadFileList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when no dialog was used, or the user sent the dialog to the background
			// before the loop ended.
			if(isCanShowToast) {
				if (isShowTip && size > 0) {
					final String resultTip = resultTips[batchResult.getValue()];
					global.getHandler().post(new Runnable() {
						public void run() {
							XToast.showToast(resultTip, Toast.LENGTH_SHORT);
						}
					});
				}
			}

			// 唤起上传服务
			startUploadTask(context);
			 isCanAdd = false;
		}

		isAdding = false;
	}

	/**
	 * The current batch dialog, shared between the batch thread and the UI runnables; a newer
	 * batch overwrites it.
	 */
	static XAlertDialog ad;

	/**
	 * The dialog's positive button, kept so its text can change after the last file.
	 */
	static Button runBackgroundBtn;

	public static boolean isAdding() {
		return isAdding;
	}

	/**
	 * The screen to open is chosen by the listener set through setOnGotoUploadListener; without one
	 * nothing is opened.
	 */
	private static void gotoUploadActivity(final Activity activity) {
		// The listener is read once, so a later setOnGotoUploadListener call does not change the
		// callback already posted.
		final CallBackActivity listener = onGotoUploadListener;
		if (listener == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.call(activity);
			}
		});
	}

	/**
	 * Checks in a fixed order: not connected, missing file (or null), zero size, duplicate path.
	 * The first failing check decides the result. Only a file that passes all four is placed in a
	 * list, stored and keyed.
	 */
	private static AddTransmissionTaskResult addToUploadQueueReal(
			UploadFile uploadFile, Context context, boolean isTop) {
		AddTransmissionTaskResult result;
		// 如果当前没登录，则添加失败
		if (!global.isConnected()) {
			result = AddTransmissionTaskResult.FAILED_USER_OFFINE;
		}
		// 如果文件不存在 则不能添加到上传列表中
		else if (null == uploadFile || !uploadFile.isExists()) {
			result = AddTransmissionTaskResult.FAILED_FILE_NOT_EXISTS;
		} else if (uploadFile.getUploadFileSize() == 0) {
			result = AddTransmissionTaskResult.FAILED_FILE_SIZE_ZERO;
		}
		else {
			// Ties the task to the current device; init and every database clear filter by this
			// key.
			uploadFile.setDestDeviceKey(global.getCurConnectedDevice().getKey());

			// 添加到上传任务队列中
			boolean result_bool = false;
			boolean needSaveDb = true;
			init(context);
			
			// The same local path counts as the same task. The add is reported as already
			// existing, but the queued entry is set back to WAITING so it runs again.
			if (containsKey(uploadFile.getUploadFileLocalPath())) {
				result = AddTransmissionTaskResult.FAILED_TASK_EXISTS;
				// 唤起上传服务
				startUploadTask(uploadFile.getUploadFileLocalPath());
			} else {
				// An empty remote path becomes a placeholder folder plus the file name. For
				// example, an audio file "a.mp3" becomes "$DEFAULT_MUSIC$/a.mp3", and an instant
				// photo uses "$DEFAULT_INSTANT$" in place of the picture folder.
				if(TextUtils.isEmpty(uploadFile.getUploadFileRemotePath())) {
					//远程路径为空，则使用默认路径
					FileType fileType = FileType.getFileType(uploadFile
							.getFileName());
					String deaultPath;
					switch (fileType) {
					case AUDIO:
						deaultPath = "$DEFAULT_MUSIC$";
						break;
					case IMAGE:
						if(uploadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_TYPE_INSTANT_TAKE_PHOTO) {
							deaultPath = "$DEFAULT_INSTANT$";
						}else{
							deaultPath = "$DEFAULT_PIC$";
						}
						break;
					case VIDEO:
						deaultPath = "$DEFAULT_VIDEO$";
						break;
					case DOCUMENT:
						deaultPath = "$DEFAULT_DOC$";
						break;
					default:
						deaultPath = "$DEFAULT_DOC$";
						break;
					}
					uploadFile.setUploadFileRemotePath(deaultPath + File.separator + uploadFile.getFileName());
				}
				
				
				
				// A missing creation time becomes now, and a missing last update time copies it,
				// so the finished-list sort always has a time to compare.
				if (uploadFile.getCreateTime() == null) {
					uploadFile.setCreateTime(new java.util.Date());
				}
				if (uploadFile.getLastUpdateTime() == null) {
					uploadFile.setLastUpdateTime(uploadFile.getCreateTime());
				}
				// An upload-now file stops every running task without pausing and is forced to the
				// head of its list.
				if (uploadFile.isUploadNow()) {
					// 直接开始上传
					stopCurTask(false);
					isTop = true;
				}
				switch (uploadFile.getTransmissionTaskType()) {
				// Instant photos always go to the head of the ordinary list, are stored, and stop
				// any other running instant-photo task.
				case TASK_TYPE_INSTANT_TAKE_PHOTO:
					try {
						uploadFileList.add(0, uploadFile);
						// 暂停所有即时拍照任务
						stopCurTask(
								TransmissionTaskType.TASK_TYPE_INSTANT_TAKE_PHOTO,
								false, false);
						result_bool = true;
					} catch (Exception e) {
						e.printStackTrace();
						result_bool = false;
					}
					break;
				default:
					// Sync tasks live only in the back list and are never stored in the database.
					if (TransmissionTaskType.isSynTask(uploadFile
							.getTransmissionTaskType())) {
						// 自动同步，不保存到数据库
						if (isTop) {
							try {
								uploadFileBackList.add(0, uploadFile);
								result_bool = true;
							} catch (Exception e) {
								result_bool = false;
							}
						} else {
							result_bool = uploadFileBackList
									.add(uploadFile);
						}
						needSaveDb = false;
					} else {
						// An add that throws leaves result_bool false, so the result becomes
						// FAILED.
						if (isTop) {
							try {
								uploadFileList.add(0, uploadFile);
								result_bool = true;
							} catch (Exception e) {
							}
						} else {
							result_bool = uploadFileList.add(uploadFile);
						}
						try {
							// An ordinary task stops any running sync upload so it can take the
							// slot.
							if (hasSynUploadTask()) {
								// 如果有自动同步在进行，那么停止自动同步
								stopCurSynTask(false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (result_bool) {
					// The row id returned by save is kept on the entry; deleteById and update use
					// it later.
					if (!global.isTourist() && needSaveDb) {
						long id = uploadFileListSqliteHelper.save(uploadFile);
						uploadFile.setId(id);
					}
					// 添加完成
					putKey(uploadFile.getUploadFileLocalPath());
					result = AddTransmissionTaskResult.SUCCESS;
				} else {
					result = AddTransmissionTaskResult.FAILED;
				}
			}
		}
		return result;
	}

	/**
	 * Pauses every running task, then clears the back, pending and finished lists and the key map.
	 * The finished sync list is left as it is. With deleteDB, the stored rows for the current
	 * device are removed as well.
	 */
	public static boolean clearAll(boolean deleteDB) {

		stopCurTask();
		synchronized (uploadFileList) {
			if (uploadFileBackList != null) {
				uploadFileBackList.clear();
			}
			if (uploadFileList != null) {
				uploadFileList.clear();
			}
			if (uploadFileFinishedList != null) {
				uploadFileFinishedList.clear();
			}
			clearKey();

			if (deleteDB && !global.isTourist()) {
				uploadFileListSqliteHelper.deleteAll(TransmissionStatus.UNKNOW,
						false, global.getCurConnectedDevice().getKey());
			}
			try {
				for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
					uploadCallback.onFileUploadListChanged(uploadFileList);
					uploadCallback
							.onFileUploadFinishedListChanged(uploadFileFinishedList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public static List<UploadFile> getUploadFileBackList() {
		return uploadFileBackList;
	}

	public static List<UploadFile> getUploadFileList() {
		return uploadFileList;
	}

	public static List<UploadFile> getUploadFileFinishedList() {
		return uploadFileFinishedList;
	}

	/**
	 * True when getNextUploadFile finds a pickable entry. The search can remove failed entries as
	 * it goes.
	 */
	public static boolean hasTask() {
		if (null == getNextUploadFile()) {
			return false;
		}
		return true;
	}

	/**
	 * Synchronized on the class. Nothing is loaded while disconnected, because the device key is
	 * needed. A list already holding entries is never reloaded, so this is cheap to call before
	 * each operation.
	 */
	private static synchronized void init(Context context) {
		try {
			if (null == uploadFileListSqliteHelper
					|| uploadFileListSqliteHelper.isClosed()) {
				uploadFileListSqliteHelper = new UploadFileListSqliteHelper(
						context);
			}
			if (global.isConnected()) {
				if (uploadFileList.isEmpty()) {
					// Keys are rebuilt from the stored rows. This also drops the keys of entries
					// in the back list.
					clearKey();
					// Replaces the list object, so any reference taken earlier through
					// getUploadFileList keeps the old list.
					uploadFileList = uploadFileListSqliteHelper.getAll(
							TransmissionStatus.SUCCESS, false, global
									.getCurConnectedDevice().getKey(), false);
					for (UploadFile uploadFile : uploadFileList) {
						// A stored TRANSMITING entry is set to PAUSE so getNextUploadFile can pick
						// it again.
						if (uploadFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING) {
							uploadFile
									.setTransmissionStatus(TransmissionStatus.PAUSE);
						}
						UploadQueueManager.putKey(uploadFile
								.getUploadFileLocalPath());
					}
					if (!uploadFileList.isEmpty()) {
						try {
							for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
								uploadCallback
										.onFileUploadListChanged(uploadFileList);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (uploadFileFinishedList.isEmpty()) {
					uploadFileFinishedList = uploadFileListSqliteHelper.getAll(
							TransmissionStatus.SUCCESS, true, global
									.getCurConnectedDevice().getKey(), true);

					if (!uploadFileFinishedList.isEmpty()) {
						try {
							// Sorted with the newest lastUpdateTime first by comparing o2 with o1.
							Collections.sort(uploadFileFinishedList,
									new Comparator<UploadFile>() {
										public int compare(UploadFile o1,
												UploadFile o2) {
											return (int) (o2
													.getLastUpdateTime())
													.compareTo(o1
															.getLastUpdateTime());
										}
									});
							for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
								uploadCallback
										.onFileUploadFinishedListChanged(uploadFileFinishedList);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure while loading is printed, and the lists stay as far as they got.
			e.printStackTrace();
		}
	}

	/**
	 * Scans the ordinary list first and returns its first WAITING or PAUSE entry in list order.
	 * Only then does it scan the back list, where failed ordinary-type entries are also dropped.
	 * FAILED entries marked remove-if-failed are removed, with their keys, only while scanning
	 * entries before the one returned. Example: [TRANSMITING, FAILED with remove, PAUSE] skips the
	 * first, removes the second and returns the third.
	 */
	private static synchronized UploadFile getNextUploadFile() {
		if (null == uploadFileList) {
			return null;
		}
		try {
			if (!uploadFileList.isEmpty()) {
				Iterator<UploadFile> it = uploadFileList.iterator();
				UploadFile uploadFile;
				while (it.hasNext()) {
					uploadFile = it.next();

					if (uploadFile.getTransmissionStatus() == TransmissionStatus.WAITING
							|| uploadFile.getTransmissionStatus() == TransmissionStatus.PAUSE) {
						return uploadFile;
					} else {
						if (uploadFile.getTransmissionStatus() == TransmissionStatus.FAILED
								&& uploadFile.isRemoveIfFailed()) {
							// 移除失败的任务
							removeKey(uploadFile.getUploadFileLocalPath());
							it.remove();
						}
					}
				}
			}
			// 再从同步任务列表中查找
			if (!uploadFileBackList.isEmpty()) {
				Iterator<UploadFile> it = uploadFileBackList.iterator();
				UploadFile uploadFile;
				while (it.hasNext()) {
					uploadFile = it.next();
					// 普通任务失败将直接删除
					if (uploadFile.getTransmissionStatus() == TransmissionStatus.FAILED
							&& uploadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_TYPE_ORDINARY) {
						// 移除失败的任务
						removeKey(uploadFile.getUploadFileLocalPath());
						it.remove();
					} else {
						if ((uploadFile.getTransmissionStatus() == TransmissionStatus.WAITING || uploadFile
								.getTransmissionStatus() == TransmissionStatus.PAUSE)) {
							return uploadFile;
						} else {
							if (uploadFile.getTransmissionStatus() == TransmissionStatus.FAILED
									&& uploadFile.isRemoveIfFailed()) {
								// 移除失败的任务
								removeKey(uploadFile.getUploadFileLocalPath());
								it.remove();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 如果所有任务都已经执行完了，那么退出
		return null;
	}

	/**
	 * Returns false while disconnected. A tourist's list is cleared in memory only; otherwise the
	 * stored finished rows for the device go too.
	 */
	public static boolean clearFromUploadFinishedList() {
		if (!global.isConnected()) {
			return false;
		} else {
			synchronized (uploadFileFinishedList) {
				if (!global.isTourist()) {
					uploadFileFinishedList.clear();
					uploadFileListSqliteHelper.deleteAll(
							TransmissionStatus.SUCCESS, true,
							global.getCurConnectedDevice().getKey());
					try {
						for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
							uploadCallback
									.onFileUploadFinishedListChanged(uploadFileFinishedList);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					uploadFileFinishedList.clear();
					try {
						for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
							uploadCallback
									.onFileUploadFinishedListChanged(uploadFileFinishedList);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		}
	}

	/**
	 * Removes the keys before clearing so the same paths can be added again. Running workers are
	 * left as they are; only the list, the keys and, with deleteDB, the stored rows change.
	 */
	public static boolean clearFromUploadQueue(boolean deleteDB) {
		if (!global.isConnected()) {
			return false;
		} else {
			synchronized (uploadFileList) {
				try {
					for (UploadFile uploadFile : uploadFileList) {
						removeKey(uploadFile.getUploadFileLocalPath());
					}
					uploadFileList.clear();
					if (deleteDB && !global.isTourist()) {
						uploadFileListSqliteHelper.deleteAll(
								TransmissionStatus.SUCCESS, false, global
										.getCurConnectedDevice().getKey());
					}
					try {
						for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
							uploadCallback
									.onFileUploadListChanged(uploadFileList);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		}
	}

	/**
	 * Every entry ends as FAILED_PAUSED_BY_USER in memory, which getNextUploadFile skips.
	 * resumeAllFromUploadQueue turns them back to WAITING.
	 */
	public static boolean pauseAllFromUploadQueue(Context context) {
		if (!global.isConnected()) {
			return false;
		} else {
			synchronized (uploadFileList) {
				try {
					stopUploadTask(context);
					stopUploadTask(context);
					for (UploadFile uploadFile : uploadFileList) {
						if (TransmissionStatus.TRANSMITING == uploadFile
								.getTransmissionStatus()) {
							// Only transmitting entries need their worker stopped; the status is
							// then overwritten for every entry.
							stopCurTask(uploadFile);
						}
						uploadFile.setTransmissionStatus(TransmissionStatus.FAILED_PAUSED_BY_USER);
					}
					if (!global.isTourist()) {
						// The stored rows are paused separately from the in-memory entries.
						uploadFileListSqliteHelper.pauseAll(global
								.getCurConnectedDevice().getKey());
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		}
	}

	/**
	 * Turns every entry that is not TRANSMITING, SUCCESS or WAITING back to WAITING; this covers
	 * PAUSE, FAILED and user-paused entries. Failure counts are kept, and the service is not
	 * started.
	 */
	public static boolean resumeAllFromUploadQueue(Context context) {
		if (!global.isConnected()) {
			return false;
		} else {
			synchronized (uploadFileList) {
				try {
					for (UploadFile uploadFile : uploadFileList) {
						if (TransmissionStatus.TRANSMITING == uploadFile
								.getTransmissionStatus()) {

						} else {
							switch (uploadFile.getTransmissionStatus()) {
							case SUCCESS:
								break;
							case TRANSMITING:
								break;
							case WAITING:
								break;
							default:
								uploadFile
										.setTransmissionStatus(TransmissionStatus.WAITING);
								break;
							}
						}
					}
					if (!global.isTourist()) {
						uploadFileListSqliteHelper.resumeAll(global
								.getCurConnectedDevice().getKey());
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		}
	}

	/**
	 * As resumeAllFromUploadQueue(Context); with isStartTask the upload service is started
	 * afterwards when the resume worked.
	 */
	public static boolean resumeAllFromUploadQueue(Context context, boolean isStartTask) {
		boolean result = resumeAllFromUploadQueue(context);
		if (result && isStartTask) {
			startUploadTask(context);
		}
		return result;
	}

	/**
	 * Pauses one task at the user's request. FAILED_PAUSED_BY_USER is not picked by
	 * getNextUploadFile, so the task stays paused until resumeUploadFromUploadQueue. The status is
	 * set before the running task is stopped, so the stop does not turn it back into a runnable
	 * state, and the stop is not counted as a failure.
	 */
	public static void pauseUploadFromUploadQueue(Context context, UploadFile uploadFile) {
		if (uploadFile == null
				|| uploadFile.getTransmissionStatus() == TransmissionStatus.SUCCESS) {
			return;
		}
		uploadFile.setTransmissionStatus(TransmissionStatus.FAILED_PAUSED_BY_USER);
		// Only a file that has a worker is stopped; a queued one just keeps the new status.
		if (hasUploadTask(uploadFile)) {
			stopCurTask(uploadFile, false);
		}
		uploadFile.setTransmissionStatus(TransmissionStatus.FAILED_PAUSED_BY_USER);
		// The shown speed is cleared so the list does not show a stale rate for a paused task.
		uploadFile.setSpeed("");
		updateUploadFileToSqlite(uploadFile);
		try {
			for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
				uploadCallback.onFileUploadListChanged(uploadFileList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts a paused or failed task back to WAITING with a fresh failure count. With isStartTask
	 * the upload service is started, so the task runs as soon as a slot is free.
	 */
	public static void resumeUploadFromUploadQueue(Context context, UploadFile uploadFile,
			boolean isStartTask) {
		if (uploadFile == null) {
			return;
		}
		if (uploadFile.getTransmissionStatus() != TransmissionStatus.TRANSMITING
				&& uploadFile.getTransmissionStatus() != TransmissionStatus.SUCCESS) {
			// The failure count returns to 0, so the task again gets the full 100 automatic
			// retries.
			uploadFile.setTransmissionStatus(TransmissionStatus.WAITING);
			uploadFile.setFailedTime(0);
			updateUploadFileToSqlite(uploadFile);
		}
		try {
			for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
				uploadCallback.onFileUploadListChanged(uploadFileList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isStartTask && context != null) {
			startUploadTask(context);
		}
	}

	/**
	 * Removes one entry from the finished list together with its stored row.
	 */
	public static boolean removeFromUploadFinished(UploadFile uploadFile) {
		if (uploadFile == null) {
			return false;
		}
		synchronized (uploadFileFinishedList) {
			// Matching uses the entry's equals. An entry not in the list leaves the database and
			// the listeners untouched.
			if (!uploadFileFinishedList.remove(uploadFile)) {
				return false;
			}
			if (!global.isTourist() && null != uploadFileListSqliteHelper) {
				uploadFileListSqliteHelper.deleteById(uploadFile.getId());
			}
			try {
				for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
					uploadCallback
							.onFileUploadFinishedListChanged(uploadFileFinishedList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * With statusSure, entries whose status equals status are removed; without it, every other
	 * entry is. Example: (SUCCESS, false) removes each entry that is not SUCCESS. The stored rows
	 * are deleted with the same two arguments.
	 */
	public static boolean clearFromUploadQueue(TransmissionStatus status,
			boolean statusSure, boolean deleteDB) {
		if (!global.isConnected()) {
			return false;
		} else {
			synchronized (uploadFileList) {
				try {
					UploadFile uploadFile;
					Iterator<UploadFile> it = uploadFileList.iterator();
					while (it.hasNext()) {
						uploadFile = it.next();
						if (statusSure) {
							if (uploadFile.getTransmissionStatus() == status) {
								it.remove();
								removeKey(uploadFile.getUploadFileLocalPath());
							}
						} else {
							if (uploadFile.getTransmissionStatus() != status) {
								it.remove();
								removeKey(uploadFile.getUploadFileLocalPath());
							}
						}
					}
					if (deleteDB && !global.isTourist()) {
						uploadFileListSqliteHelper.deleteAll(status,
								statusSure, global.getCurConnectedDevice().getKey());
					}
					try {
						for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
							uploadCallback
									.onFileUploadListChanged(uploadFileList);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		}
	}

	/**
	 * Starts a dispatcher only when none is alive, so repeated calls share one. Each pass stops
	 * when the network or the Wi-Fi-only setting forbids uploading. Otherwise it waits while an
	 * instant-photo or sync worker runs, then for a free slot, and starts a worker for the next
	 * entry. It ends when nothing is pickable and no worker runs.
	 */
	public synchronized void startUploadTask() {
		if (uploadThread == null || !uploadThread.isAlive()) {
			isUploading = true;
			if(DTConnection.getInstance().connectInfo(2) == 0) {
				threadUploadCount = 3;
			} else {
				threadUploadCount = 1;
			}
			uploadThread = new Thread() {
				public void run() {
					while (isUploading) {

						if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NONE) {
							// Refreshed only when the type is NONE, since a stale NONE would
							// otherwise stop the loop.
							global.refreshNetworkType(mContext);
						}
						// 如果网络断开 或链接断开或网络为移动流量下且上传网络状态为仅WIFI,则停止上传
						if (!global.isConnected()
								|| ((global.getNetworkType() != NetworkType.NETWORK_TYPE_WIFI) && global
										.isOnlyWifi())) {
							Log.d("xCloud", "不满足上传任务的条件，退出任务");
							// Tasks held back by the Wi-Fi only setting on mobile data are told to
							// the screens, which offer to lift it.
							if (global.isConnected()
									&& global.getNetworkType() == NetworkType.NETWORK_TYPE_NET
									&& hasTask()) {
								global.notifyFlowConsume(TransmissionOnlyWifiType.UPLOAD);
							}
							// Called from the dispatcher itself, so the join is skipped and
							// running tasks are paused.
							stopUploadTask();
							break;
						}
						// The dispatcher runs at minimum priority while the app is on top and at
						// maximum otherwise; workers follow the same rule.
						if (SystemUtil.isTopActivity(mContext)) {
							setPriority(Thread.MIN_PRIORITY);
						} else {
							setPriority(Thread.MAX_PRIORITY);
						}
						final UploadFile uploadFile = getNextUploadFile();
						if (null != uploadFile && isUploading) {
							 // 如果正在执行拍照任务，
							 while (hasUploadTask(TransmissionTaskType.TASK_TYPE_INSTANT_TAKE_PHOTO) || hasSynUploadTask()) {
								 // 等待所有拍照任务完成
								 try {
									 Thread.sleep(100L);
								 } catch (InterruptedException e) {
									 e.printStackTrace();
								 }
							 }
							// 如果线程池中的任务数到达上限，则等待
							if (curUploadTaskThreadList.size() >= threadUploadCount) {
								do {
									try {
										Thread.sleep(100L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} while (curUploadTaskThreadList.size() >= threadUploadCount && isUploading);
							}
							if (!isUploading) {
								// continue goes back to the loop condition, which ends the loop
								// once isUploading is false.
								continue;
							}
							// 如果是拍照任务，那么停止其他所有上传任务
							if (uploadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_TYPE_INSTANT_TAKE_PHOTO) {
								// An instant photo stops every other running task without pausing
								// before it starts.
								stopCurTask(false);
							}
							// Every task shares the same listener list, so listeners registered
							// later are also told.
							UploadTask uploadTask = new UploadTask(mContext,
									uploadFile, onFileUploadListenerList);
							UploadTaskThread uploadTaskThread = new UploadTaskThread(
									uploadTask);
							uploadTaskThread.start();
							// The pause gives the new worker time to add itself to
							// curUploadTaskThreadList before the next pass reads its size. A
							// worker that finds its file already running in another worker ends at
							// once.
							try {
								Thread.sleep(100L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							// Running workers can still fail and leave their entries pickable, so
							// the loop keeps polling every second until the last one ends.
							if (!curUploadTaskThreadList.isEmpty()) {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								Log.d("xCloud", "所有任务完成,停止上传");
								// 唤起下载任务
								if(DownloadQueueManager.hasTask()) {
									DownloadQueueManager.startDownloadTask(mContext);
								}
								break;
							}
						}
					}
					// Cleared on every exit, so the next startUploadTask() creates a fresh thread.
					isUploading = false;
					Log.d("xCloud", "上传线程结束，线程池中还有"
							+ curUploadTaskThreadList.size() + "个任务");
				};
			};
			uploadThread.start();
		}
	}

	/**
	 * 唤起上传服务
	 * 
	 * @param context
	 */
	public static void startUploadTask(Context context) {
		init(context);
		Intent serviceIntent = new Intent(context,
				NetTransmissionService.class);
		serviceIntent.setAction("1");
		context.startService(serviceIntent);
	}

	/**
	 * 将已存在的任务重新置为等待状态
	 */
	private static void startUploadTask(String uploadLocalPath) {

		if (containsKey(uploadLocalPath)) {
			boolean isFoundInUploadList = false;
			Iterator<UploadFile> it = UploadQueueManager.uploadFileList
					.iterator();
			UploadFile uploadFile;
			while (it.hasNext()) {
				uploadFile = it.next();
				if (uploadLocalPath.equals(uploadFile.getUploadFileLocalPath())) {
					isFoundInUploadList = true;
					if (uploadFile.getTransmissionStatus() != TransmissionStatus.TRANSMITING
							&& uploadFile.getTransmissionStatus() != TransmissionStatus.SUCCESS) {
						uploadFile
								.setTransmissionStatus(TransmissionStatus.WAITING);
					}
					break;
				}
			}
			if (!isFoundInUploadList) {
				Iterator<UploadFile> backIt = UploadQueueManager.uploadFileBackList
						.iterator();
				UploadFile backUploadFile;
				while (backIt.hasNext()) {
					backUploadFile = backIt.next();
					if (uploadLocalPath.equals(backUploadFile.getUploadFileLocalPath())) {
						if (backUploadFile.getTransmissionStatus() != TransmissionStatus.TRANSMITING
								&& backUploadFile.getTransmissionStatus() != TransmissionStatus.SUCCESS) {

							backUploadFile
									.setTransmissionStatus(TransmissionStatus.WAITING);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Clearing the flag and interrupting ends the dispatcher's sleeps and loop. Waiting up to 3 s
	 * lets it finish its pass before the running tasks are paused; the wait is skipped when the
	 * dispatcher calls this itself.
	 */
	public void stopUploadTask() {
		if (isUploading) {
			isUploading = false;
			uploadThread.interrupt();
			if ((uploadThread != null) && (uploadThread.isAlive())
					&& (uploadThread != Thread.currentThread())) {
				try {
					uploadThread.join(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			stopCurTask();
			Log.d("xCloud", "停止总上传任务");
		}
	}

	/**
	 * Asks the service, with action "3", to stop uploading.
	 */
	public static void stopUploadTask(Context context) {
		Intent serviceIntent = new Intent(context,
				NetTransmissionService.class);
		serviceIntent.setAction("3");
		context.startService(serviceIntent);
	}

	/**
	 * Pauses every running task.
	 */
	public static boolean stopCurTask() {
		return stopCurTask(true);
	}

	/**
	 * Walks a copy because workers remove themselves while this runs. Only live, started,
	 * listening tasks are stopped. Without pause, the failure count drops by one first, so run's
	 * increment cancels it: 5 becomes 4, then 5 again if the stopped upload does not succeed. Each
	 * join waits at most 200 ms.
	 */
	public static boolean stopCurTask(boolean isPause) {
		boolean result;
		try {
			for (UploadTaskThread uploadTaskThread : new ArrayList<UploadTaskThread>(curUploadTaskThreadList)) {
				UploadTask uploadTask = uploadTaskThread.getUploadTask();
				UploadFile uploadFile = uploadTask.getUploadFile();
				if ((uploadTaskThread != null) && (uploadTaskThread.isAlive())
						&& uploadTask.isStarted() && uploadTask.isListening()) {
					uploadTaskThread.getUploadTask().stopTask(isPause);
					if(!isPause) {
						uploadFile.setFailedTime(uploadFile.getFailedTime() - 1);
					}
					 uploadTaskThread.join(200);
				}
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Only sync tasks are stopped. The count drops by one, and by one more without pause: 5
	 * becomes 3, then 4 after run adds one for the unsuccessful upload.
	 */
	public static boolean stopCurSynTask(boolean isPause) {
		boolean result = false;
		try {
			for (UploadTaskThread uploadTaskThread : new ArrayList<UploadTaskThread>(curUploadTaskThreadList)) {
				if (uploadTaskThread != null) {
					UploadTask uploadTask = uploadTaskThread.getUploadTask();
					UploadFile uploadFile = uploadTask.getUploadFile();
					if (TransmissionTaskType.isSynTask(uploadFile
							.getTransmissionTaskType())
							&& (uploadTaskThread.isAlive())
							&& uploadTask.isStarted()
							&& uploadTask.isListening()) {
						uploadTask.stopTask(isPause);
						uploadFile.setFailedTime(uploadFile.getFailedTime() - 1);
						if(!isPause) {
							uploadFile.setFailedTime(uploadFile.getFailedTime() - 1);
						}
						
						uploadTaskThread.join(200);
					}
				}
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Pauses the worker running this exact file object.
	 */
	public static boolean stopCurTask(UploadFile uploadFile) {
		return stopCurTask(uploadFile, true);
	}

	/**
	 * Matches by reference and stops at the first worker for the file, even when that task is not
	 * running or listening.
	 */
	public static boolean stopCurTask(UploadFile uploadFile, boolean isPause) {
		boolean result;
		try {
			for (UploadTaskThread uploadTaskThread : curUploadTaskThreadList) {
				if (uploadTaskThread != null) {
					UploadTask uploadTask = uploadTaskThread.getUploadTask();
					UploadFile oldUploadFile = uploadTask.getUploadFile();
					if (oldUploadFile == uploadFile) {
						if ((uploadTaskThread.isAlive())
								&& uploadTask.isStarted() && uploadTask.isListening()) {
							uploadTaskThread.getUploadTask().stopTask(isPause);
							if(!isPause) {
								oldUploadFile.setFailedTime(oldUploadFile.getFailedTime() - 1);
							}
							
							uploadTaskThread.join(200);
						}
						break;
					}
				}
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Pauses the running tasks selected by type.
	 */
	public static boolean stopCurTask(TransmissionTaskType transmissionTaskType,
			boolean equals) {
		return stopCurTask(transmissionTaskType, equals, true);
	}

	/**
	 * With equals, tasks of the given type are stopped; without it, tasks of every other type are.
	 * The failure count changes as in stopCurSynTask.
	 */
	public static boolean stopCurTask(TransmissionTaskType transmissionTaskType,
			boolean equals, boolean isPause) {
		boolean result;
		try {
			result = true;
			for (UploadTaskThread uploadTaskThread : new ArrayList<UploadTaskThread>(curUploadTaskThreadList)) {
				if (uploadTaskThread != null) {
					UploadTask uploadTask = uploadTaskThread.getUploadTask();
					UploadFile uploadFile = uploadTask.getUploadFile();
					if (equals ? uploadFile.getTransmissionTaskType() == transmissionTaskType
							: uploadFile.getTransmissionTaskType() != transmissionTaskType) {
						if ((uploadTaskThread.isAlive())
								&& uploadTask.isStarted()
								&& uploadTask.isListening()) {
							uploadTaskThread.getUploadTask().stopTask(isPause);
							uploadFile.setFailedTime(uploadFile.getFailedTime() - 1);
							if(!isPause) {
								uploadFile.setFailedTime(uploadFile.getFailedTime() - 1);
							}
							uploadTaskThread.join(200);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Matches by reference. An exception during the walk, such as when a worker joins or leaves
	 * the list, is printed and counts as false.
	 */
	private static boolean hasUploadTask(UploadFile uploadFile) {
		try {
			for (UploadTaskThread uploadTaskThread : curUploadTaskThreadList) {
				UploadTask uploadTask = uploadTaskThread.getUploadTask();
				if (uploadFile == uploadTask.getUploadFile()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * True when any worker, running or about to end, carries a file of this task type.
	 */
	private static boolean hasUploadTask(TransmissionTaskType transmissionTaskType) {
		try {
			for (UploadTaskThread uploadTaskThread : curUploadTaskThreadList) {
				UploadTask uploadTask = uploadTaskThread.getUploadTask();
				if (transmissionTaskType == uploadTask.getUploadFile()
						.getTransmissionTaskType()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True when any worker carries a sync task, which makes the dispatcher wait.
	 */
	private static boolean hasSynUploadTask() {
		try {
			for (UploadTaskThread uploadTaskThread : curUploadTaskThreadList) {
				UploadTask uploadTask = uploadTaskThread.getUploadTask();
				if (TransmissionTaskType.isSynTask(uploadTask.getUploadFile()
						.getTransmissionTaskType())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * An inner thread, so it can use the mContext of the manager that created it.
	 */
	private class UploadTaskThread extends Thread {
		private UploadTask uploadTask;

		public UploadTaskThread(UploadTask uploadTask) {
			this.uploadTask = uploadTask;
		}

		public UploadTask getUploadTask() {
			return uploadTask;
		}

		@Override
		public void run() {
			// If another worker already carries the same file object, this thread ends without
			// adding itself or uploading.
			if (!hasUploadTask(uploadTask.getUploadFile())) {
				// 添加到运行任务中
				addUploadTaskThread(UploadTaskThread.this);
				if (SystemUtil.isTopActivity(mContext)) {
					setPriority(Thread.MIN_PRIORITY);
				} else {
					setPriority(Thread.MAX_PRIORITY);
				}
				Log.d("xCloud", "开始任务" + uploadTask.getUploadFile());
				// Runs the upload on this thread; its outcome is read right after it returns.
				uploadTask.startTask();
				try {
					uploadTask.getUploadFile().setSpeed("");
					uploadTask.getUploadFile().setLastUpdateTime(new Date());
					// On success, a sync entry moves from the back list to the finished sync list.
					// An ordinary entry leaves the queue with its row kept and joins the finished
					// list; the update below then stores it as SUCCESS.
					if (uploadTask.isSucceed()) {
						uploadTask.getUploadFile().setTransmissionStatus(
								TransmissionStatus.SUCCESS);
						if (TransmissionTaskType.isSynTask(uploadTask
								.getUploadFile().getTransmissionTaskType())) {
							uploadFileBackList.remove(uploadTask.getUploadFile());
							addToUploadBackFinishedList(uploadTask.getUploadFile());
						} else {
							removeFromUploadQueue(uploadTask.getUploadFile(), false);
							addToUploadFinishedList(uploadTask.getUploadFile());
						}
					} else {

						uploadTask.getUploadFile().setFailedTime(uploadTask.getUploadFile().getFailedTime() + 1);
						// After 100 failures the entry becomes FAILED, which getNextUploadFile
						// never picks, so automatic retries stop. Example: the 99th failure leaves
						// its status alone, and the 100th marks it FAILED.
						if(uploadTask.getUploadFile().getFailedTime() >= 100) {
							Log.d("xCloud", "上传任务" + uploadTask.getUploadFile().getFileName() + "失败次数达到最大限制，不再自动重传");
							uploadTask.getUploadFile().setTransmissionStatus(TransmissionStatus.FAILED);
						}
						
						// 任务处于暂停状态时强制检测心跳
						if(uploadTask.getUploadFile().getTransmissionStatus() == TransmissionStatus.PAUSE) {
							Log.d("xCloud", "传输失败，强制检测心跳");
							LongConnectManager.forceHeartTask(mContext);
						}
					}
					// 如果任务已失败且为自动同步任务，那么也移除该任务
					if ((uploadTask.getUploadFile().getTransmissionStatus() == TransmissionStatus.FAILED)
							&& TransmissionTaskType.isSynTask(uploadTask
									.getUploadFile().getTransmissionTaskType())) {
						// A sync entry that ended FAILED, whether after 100 failures or otherwise,
						// is dropped from the back list.
						uploadFileBackList.remove(uploadTask.getUploadFile());
					}
					synchronized (onFileUploadListenerList) {
						// A copy is walked: a listener may unregister itself from its callback.
						List<OnFileUploadListener> listeners = new ArrayList<OnFileUploadListener>(onFileUploadListenerList);
						if (uploadTask.isSucceed()) {
							for (OnFileUploadListener uploadCallback : listeners) {
								uploadCallback.onFileUploadComplete(uploadTask
										.getUploadFile());
							}
						} else {
							for (OnFileUploadListener uploadCallback : listeners) {
								uploadCallback.onFileUploadError(uploadTask
										.getUploadFile());
							}
						}
					}
					// The row is updated for every outcome unless the session is a tourist's.
					if (!global.isTourist()) {
						uploadFileListSqliteHelper.update(uploadTask.getUploadFile());
					}
					Log.d("xCloud", uploadTask.getUploadFile()
							+ "任务完成，结果：" + uploadTask.isSucceed());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 从运行线程移除
				removeUploadTaskThread(UploadTaskThread.this);
			}
		}
	}

	/**
	 * Synchronized on the class, like the removal below, so a worker cannot be added twice.
	 */
	private static synchronized void addUploadTaskThread(
			UploadTaskThread uploadTaskThread) {
		if ((uploadTaskThread != null)
				&& (!curUploadTaskThreadList.contains(uploadTaskThread))) {
			curUploadTaskThreadList.add(uploadTaskThread);
		}
	}

	private static synchronized void removeUploadTaskThread(
			UploadTaskThread uploadTaskThread) {
		if ((uploadTaskThread != null)
				&& (curUploadTaskThreadList.contains(uploadTaskThread))) {
			curUploadTaskThreadList.remove(uploadTaskThread);
		}
	}

	/**
	 * The map is used as a set of local paths; each key maps to itself.
	 */
	private static void clearKey() {
		uploadKeyMap.clear();
	}

	private static boolean containsKey(String key) {
		return uploadKeyMap.containsKey(key);
	}

	private static void putKey(String key) {
		uploadKeyMap.put(key, key);
	}

	private static void removeKey(String key) {
		uploadKeyMap.remove(key);
	}

	/**
	 * Two one-time toasts on mobile data: with Wi-Fi-only off, a traffic warning; with it on, a
	 * notice that nothing can be transferred. Neither shows on Wi-Fi.
	 */
	private static void toastWarn(Context context) {
		if (!isAlreadyToastNetWarn && !global.isOnlyWifi()
				&& global.getNetworkType() == NetworkType.NETWORK_TYPE_NET) {
			Global.getInstance().getHandler().post(new Runnable() {
	             public void run() {
	            	 XToast.showToast(R.string.transmission_net_warn_tip,
	 						Toast.LENGTH_LONG);
	             }
	         });
			
			isAlreadyToastNetWarn = true;
		}
		if (!isAreadyToastCantTran
				&& global.isOnlyWifi()
				&& global.getNetworkType() == NetworkType.NETWORK_TYPE_NET) {
			Global.getInstance().getHandler().post(new Runnable() {
	             public void run() {
	            	 XToast.showToast(
	 						R.string.transmission_cant_transmission_tip,
	 						Toast.LENGTH_LONG);
	             }
	         });
			isAreadyToastCantTran = true;
		}
	}

	/**
	 * 添加到已完成任务列表
	 */
	private static synchronized void addToUploadFinishedList(UploadFile uploadFile) {
		synchronized (uploadFileFinishedList) {
			uploadFileFinishedList.add(uploadFile);
			try {
				Collections.sort(uploadFileFinishedList,
						new Comparator<UploadFile>() {
							public int compare(UploadFile o1, UploadFile o2) {
								return (int) (o2.getLastUpdateTime())
										.compareTo(o1.getLastUpdateTime());
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 更新完了状态
			try {
				for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
					uploadCallback
							.onFileUploadFinishedListChanged(uploadFileFinishedList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sync results are only collected here; nothing sorts them or tells listeners.
	 */
	private static synchronized void addToUploadBackFinishedList(UploadFile uploadFile) {
		synchronized (uploadFileBackFinishedList) {
			uploadFileBackFinishedList.add(uploadFile);
		}
	}
	
	/**
	 * Clears the finished sync list in memory only; it has no rows in the database.
	 */
	public static void clearAllUploadFileBackFinishedList() {
		uploadFileBackFinishedList.clear();
	}

	public static List<UploadFile> getUploadFileBackFinishedList() {
		return uploadFileBackFinishedList;
	}

	/**
	 * 从上传列表队列中删除
	 * 
	 * @param isDBFinished
	 *            是否需要更新数据库
	 * @return
	 */
	public static synchronized boolean removeFromUploadQueue(int setCheckedCount,
			boolean isDBFinished) {
		if (setCheckedCount < 0
				|| setCheckedCount > uploadFileList.size() - 1) {
			return false;
		}
		try {
			stopCurTask(uploadFileList.get(setCheckedCount));
		} catch (Exception e) {
			e.printStackTrace();
		}
		UploadFile uploadFileTemp = uploadFileList.remove(setCheckedCount);

		if (null != uploadFileTemp) {
			removeKey(uploadFileTemp.getUploadFileLocalPath());
			// 更新完了状态
			try {
				for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
					uploadCallback.onFileUploadListChanged(uploadFileList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!global.isTourist() && isDBFinished) {
				long dbTransferSeq = uploadFileTemp.getId();
				uploadFileListSqliteHelper.deleteById(dbTransferSeq);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Entries not in the ordinary list, such as sync tasks, return false. A running worker for the
	 * file is paused before removal. The worker's own success path passes false here, so the row
	 * stays and is updated to SUCCESS.
	 */
	public static synchronized boolean removeFromUploadQueue(UploadFile uploadFile,
			boolean isDBFinished) {
		try {
			if (null != uploadFile && uploadFileList.contains(uploadFile)) {
				// 停止正在进行的上传
				if (hasUploadTask(uploadFile)) {
					UploadQueueManager.stopCurTask(uploadFile);
				}
				if (uploadFileList.remove(uploadFile)) {
					removeKey(uploadFile.getUploadFileLocalPath());
					if (!global.isTourist() && isDBFinished) {
						long dbTransferSeq = uploadFile.getId();
						uploadFileListSqliteHelper.deleteById(dbTransferSeq);
					}
					// 更新完了状态
					try {
						for (OnFileUploadListChangedListener uploadCallback : onFileUploadListChangedListenerList) {
							uploadCallback
									.onFileUploadListChanged(uploadFileList);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Drops the back list's keys and entries so those paths can be queued again. Running sync
	 * workers are not stopped.
	 */
	public static void clearAllFromUploadFileBackList() {
		UploadFile uploadFileTemp;
		Iterator<UploadFile> it = uploadFileBackList.iterator();
		while (it.hasNext()) {
			uploadFileTemp = it.next();
			removeKey(uploadFileTemp.getUploadFileLocalPath());
		}
		uploadFileBackList.clear();
	}

	/**
	 * Writes every pending entry's current state to its row, for example before the app stops.
	 */
	public static synchronized void saveUploadListData() {
		if (!global.isTourist()) {
			try {
				for (UploadFile uploadFile : uploadFileList) {
					uploadFileListSqliteHelper.update(uploadFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes every finished entry's state to its row.
	 */
	public static synchronized void saveUploadFinishedListData() {
		if (!global.isTourist()) {
			try {
				for (UploadFile uploadFileTemp : uploadFileFinishedList) {
					uploadFileListSqliteHelper.update(uploadFileTemp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only while the dispatcher is active and the back list still holds sync entries.
	 */
	public static boolean isSynchronizationRunning() {
		return isUploading && uploadFileBackList!=null && !uploadFileBackList.isEmpty();
	}

	public static boolean isUploading() {
		return isUploading;
	}

	/**
	 * 上传线程
	 */
	private Thread uploadThread;
	/**
	 * 是否正在上传
	 */
	private static volatile boolean isUploading = false;

}
