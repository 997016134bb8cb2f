/*
 * Checks for a newer app version on a background thread and shows the result on the thread that
 * built the manager, through a shared Handler. defaultUpdateApp refuses while an APK download is
 * flagged. When a check thread is still alive it disables that thread and returns, so a second
 * call acts as a cancel. A manual check shows a cancelable progress dialog. onUpdateEndListener
 * goes to the update dialogs and clears the download flag and the thread reference when they
 * finish.
 */
package com.priviren.xcloud.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.interfaces.OnUpdateEndListener;
import com.priviren.xcloud.util.NotificationUtil;
import com.priviren.xcloud.util.VersionUtil;

/**
 * 版本更新管理器。
 */
public class VersionUpdateManager {
	private Context context;
	/**
	 * Static, so each new manager replaces the one every instance posts to. Handler() binds to the
	 * looper of the thread running the constructor.
	 */
	private static Handler mHandler;

	private ProgressDialog loadingDialog;

	public VersionUpdateManager(Activity activity) {
		this.context = activity;
		mHandler = new Handler();
	}

	/**
	 * 版本检查线程
	 */
	private UpdateAppThread updateAppThread;


	/**
	 * When isAutoUpdate is true no progress dialog appears, and an up-to-date result stays silent.
	 */
	public void defaultUpdateApp(final boolean isAutoUpdate) {
		if (this.context == null)  return;
		
		if (VersionUtil.downloadApk) {
			ToastExp.makeText(context,
					R.string.downloading_latest_apk_tip, Toast.LENGTH_SHORT).show();
			return;
		} else if (this.updateAppThread != null && updateAppThread.isAlive()) {
			updateAppThread.disable();
			return;
		}

		if (!isAutoUpdate) {
			loadingDialog = ProgressDialogExp.show(context, "",
					context.getString(R.string.check_update_msg));
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (updateAppThread != null)
						updateAppThread.disable();
				}
			});
		}

		updateAppThread = new UpdateAppThread(context, isAutoUpdate);
		updateAppThread.start();
	}

	// 版本更新监听
	private OnUpdateEndListener onUpdateEndListener = new OnUpdateEndListener() {
		// Shows a failure toast and removes notification 3 on the handler's thread, then resets
		// the download flag and drops the thread reference.
		@Override
		public void onUpdateEnd(final boolean isSuccess) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isSuccess) {
						ToastExp.makeText(context,
								R.string.app_update_error,
								Toast.LENGTH_SHORT).show();
					}
					NotificationUtil.removeNotifycation(context, 3);
				}
			});
			VersionUtil.downloadApk = false;
			updateAppThread.disable();
			updateAppThread = null;
		}
	};

	private class UpdateAppThread extends Thread {
		private Context context;
		/**
		 * Read only once, when run begins, so disabling after the version lookup has started does
		 * not stop its result from being shown.
		 */
		private boolean isValidate = true;
		private VersionUtil.VersionStatus versionStatus = VersionUtil.VersionStatus.NEED_UPDATE_STATUS;
		private boolean isAutoUpdate = false;

		public UpdateAppThread(Context context, boolean isAutoUpdate) {
			this.context = context;
			this.isAutoUpdate = isAutoUpdate;
		}

		public void disable() {
			this.isValidate = false;
		}

		@Override
		public void run() {
			if (isValidate) {
				versionStatus = VersionUtil.isLatestVersion(context);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.dismiss();

						// A network error always shows a toast, and the update dialog appears
						// whether or not the check was automatic.
						switch (versionStatus) {
						case NETWORK_ERROR: // 网络错误
							ToastExp.makeText(context,
									R.string.login_network_error_tip,
									Toast.LENGTH_SHORT).show();
							break;
						case IS_LATEST_STATUS: // 已是最新版本
							if (!isAutoUpdate)
								VersionUtil.showDefaultDialog(context,
										onUpdateEndListener);
							break;
						case NEED_UPDATE_STATUS: // 需要更新
							VersionUtil.showUpdateDialog(context,
									onUpdateEndListener);
							break;
						default:
							break;
						}
					}
				});
			}
		}
	}
}
