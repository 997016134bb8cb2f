/*
 * Runs a mandatory app update. executeForceUpdate asks the server on a background thread whether
 * an update is required and, if so, shows a dialog that cannot be dismissed, offering only exit or
 * update. Choosing update calls startForceUpdate, which installs an APK already on disk if it
 * checks out, or else downloads to a version-tagged temp file behind a progress dialog, then
 * renames and opens it. The static flags record a pending update and whether the APK is present,
 * so onResume can prompt to install again or restart the download. isForceUpdating keeps update
 * runs from overlapping.
 */
package com.priviren.xcloud.services.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.services.BaseService;
import com.priviren.xcloud.util.CheckServerInfoUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.HttpUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.XAlertDialog;

import java.io.File;

/**
 * 强制升级服务
 * 
 */
public class ForceUpdateServiceImpl implements BaseService {

	/**
	 * Static, so the pending-update state set by the check thread is seen by every instance;
	 * onResume acts only once this is true.
	 */
	private static boolean isNeedForceUpdateAPK = false;
	/**
	 * True once an APK sits at the final path, so onResume offers to install instead of
	 * downloading again.
	 */
	private static boolean isDownloadedAPK = false;
	private Thread forceUpdateCheckThread;
	/**
	 * Server values cached by the check thread for later use by startForceUpdate and onResume.
	 */
	private static String forceUpdateURL = "";
	private static long forceUpdateAPKSize;
	private static int forceUpdateVersionCode;
	/**
	 * Volatile because the download callbacks clear it, and they post their UI work through
	 * runOnUiThread, so they are not on the UI thread.
	 */
	private volatile boolean isForceUpdating = false;
	/**
	 * Kept so onResume does not stack a second install prompt over one that is still showing.
	 */
	XAlertDialog installAPKDialog;

	/**
	 * 检查是否需要强制升级
	 * 
	 * @param activity
	 *          对话框所属的Activity
	 */
	public synchronized void executeForceUpdate(final Activity activity) {
		// Because the method is synchronized, this alive check and the thread creation happen
		// atomically, so concurrent calls never start two checks.
		if (forceUpdateCheckThread != null && forceUpdateCheckThread.isAlive()) {
			// 已经有线程在跑,直接return
			return;
		}

		forceUpdateCheckThread = new Thread() {
			@Override
			public void run() {
				// The network check runs here, off the UI thread; the getters below are read only
				// after it reports that an update is needed.
				boolean isNeedForceUpdate = CheckServerInfoUtil.checkForceUpdateInfo(activity);
				if (isNeedForceUpdate) {
					final String forceUpdateText = CheckServerInfoUtil.getForceUpdateText();
					final String forceUpdateUrl = CheckServerInfoUtil.getForceUpdateUrl();
					forceUpdateAPKSize = CheckServerInfoUtil.getForceUPdateFileSize();
					forceUpdateVersionCode = CheckServerInfoUtil.getForceUpdateVersionCode();
					isNeedForceUpdateAPK = true;
					forceUpdateURL = forceUpdateUrl;
					// Dialogs must be built on the UI thread, so the prompt is posted there.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							XAlertDialog forceUpdateDialog = new XAlertDialog.Builder(activity)
									.setMessage(forceUpdateText)
									.setNegativeButton(R.string.force_update_exit, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											SystemUtil.exitSystem(activity, true);
										}
									}).setPositiveButton(R.string.force_update_update_now, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											startForceUpdate(activity, forceUpdateUrl);
										}
									}).create();
							// Back press cannot close it, so the user must either exit the app or
							// update.
							forceUpdateDialog.setCancelable(false);
							forceUpdateDialog.show();
						}
					});
				}
			}
		};
		forceUpdateCheckThread.start();
	}

	private synchronized void startForceUpdate(final Activity activity, final String forceUpdateUrl) {
		// Blocks a second run, for example a retry or install tap while a download is still
		// active.
		if (isForceUpdating) {
			return;
		}
		isForceUpdating = true;

		boolean isNeedDownload;
		String fileName = new String(FileConstant.FILE_NAME_FORCE_UPDATE);
		// The temp name carries the target version, so version 42 gives a name ending in .temp.42;
		// partial data for another version is never mixed with this one.
		final File fileTemp = new File(FileUtil.getSDCardPath() + File.separator + FileConstant.FILE_TEMP_PATH
				+ File.separator + fileName + ".temp." + forceUpdateVersionCode);

		// 弹出进度条对话框
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setButton(activity.getString(R.string.force_update_stop), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stops the transfer for this URL and temp path, then exits, since the update
				// cannot be skipped.
				HttpUtil.stopDownloadFile(forceUpdateUrl, fileTemp.getAbsolutePath(), 200L);
				SystemUtil.exitSystem(activity, true);
			}
		});
		progressDialog.show();

		// 检测文件是否已经下载完成
		final File fileReal = new File(FileUtil.getSDCardPath() + File.separator + FileConstant.FILE_ROOT_SAVE_PATH + File.separator
				+ fileName);
		// Reuses the final file only if it parses as an APK and its length equals the
		// server-reported size; any mismatch deletes it and falls through to a download.
		if (SystemUtil.isAvailablyAPK(activity, fileReal.getAbsolutePath()) && forceUpdateAPKSize == fileReal.length()) {
			PackageInfo packageInfo = SystemUtil.getAPKPackageInfo(activity, fileReal.getAbsolutePath());
			// Also requires this app's own package at exactly the required version code.
			if (packageInfo != null && packageInfo.packageName.equals(activity.getPackageName())
					&& packageInfo.versionCode == forceUpdateVersionCode) {
				// 文件下载已完成,无需下载,直接进行安装
				SystemUtil.openFile(activity, fileReal.getAbsolutePath());
				// Cleared here because no download callback runs on this path to clear it.
				isForceUpdating = false;
				isDownloadedAPK = true;
				progressDialog.dismiss();
				isNeedDownload = false;
			} else {
				fileReal.delete();
				isDownloadedAPK = false;
				isNeedDownload = true;
			}
		} else {
			fileReal.delete();
			isDownloadedAPK = false;
			isNeedDownload = true;
		}

		if (isNeedDownload) {
			// A temp file longer than the expected size cannot be a valid partial download, so it
			// is removed; a shorter one is kept.
			if (fileTemp.length() > forceUpdateAPKSize) {
				fileTemp.delete();
			}

			HttpUtil.downloadFileAsyn(forceUpdateUrl, fileTemp.getAbsolutePath(), false, true,
					new HttpUtil.OnDownloadFileListener() {

						@Override
						public void onDownloadFileStart(String url, File file, final long fileSize) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Sizes the bar from the length reported at start and resets
									// it to zero.
									progressDialog.setMax((int) fileSize);
									progressDialog.setProgress(0);
								}
							});
						}

						@Override
						public void onDownloadFileStop(String url, File file, long downloadedSize) {
							isForceUpdating = false;
							progressDialog.dismiss();
						}

						@Override
						public void onDownloadingFile(String url, long fileSize, long downloadFileSize) {
							final long finalFileSize = fileSize;
							final long finalDownloadSize = downloadFileSize;
							// 更新进度
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.setMax((int) finalFileSize);
									progressDialog.setProgress((int) finalDownloadSize);
								}
							});
						}

						@Override
						public void onDownloadFileFinish(String url, File file) {
							progressDialog.dismiss();

							// Moves the download onto the final path, replacing any old file, so a
							// later startForceUpdate finds and verifies it.
							if (fileReal.exists()) {
								fileReal.delete();
							}
							file.renameTo(fileReal);

							// 记录更新完成
							VersionUpdater.sendUpdateFinish(activity, String.valueOf(forceUpdateVersionCode));
							final File finalFile = file;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.setMax((int) finalFile.length());
									progressDialog.setProgress((int) finalFile.length());
									SystemUtil.openFile(activity, fileReal.getAbsolutePath());
								}
							});

							// Marks the APK as present so onResume shows the install prompt
							// instead of downloading.
							isForceUpdating = false;
							isDownloadedAPK = true;
						}

						@Override
						public void onDownloadError(String url) {
							// Cleared before the retry dialog so that retry can start a new run.
							isForceUpdating = false;
							progressDialog.dismiss();
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									XAlertDialog alertDialogExp = new XAlertDialog.Builder(activity)
											.setMessage(R.string.force_update_failed)
											.setNegativeButton(R.string.force_update_exit, new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													SystemUtil.exitSystem(activity, true);
												}
											}).setPositiveButton(R.string.force_update_retry, new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Retry reruns the whole check, so a complete final
													// file is installed without downloading again.
													startForceUpdate(activity, forceUpdateUrl);
												}
											}).create();
									alertDialogExp.setCancelable(false);
									alertDialogExp.show();
								}
							});
						}
					});
		}
	}

	public void onResume(final Activity activity) {
		// Acts only when the check found a required update and no run is active.
		if (isNeedForceUpdateAPK && !isForceUpdating) {
			if (isDownloadedAPK) {
				if (installAPKDialog == null || !installAPKDialog.isShowing()) {
					installAPKDialog = new XAlertDialog.Builder(activity).setMessage(R.string.force_update_download_finish_tip)
							.setPositiveButton(R.string.force_update_install, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Install goes through startForceUpdate, which verifies the
									// file again and opens it, or downloads it again if the check
									// fails.
									startForceUpdate(activity, forceUpdateURL);
								}
							}).setNegativeButton(R.string.force_update_exit, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									SystemUtil.exitSystem(activity, true);
								}
							}).create();
					installAPKDialog.setCancelable(false);
					installAPKDialog.show();
				}
			} else {
				// The APK is not on disk yet, for example after an interrupted or failed run, so
				// the download starts again.
				startForceUpdate(activity, forceUpdateURL);
			}
		}
	}
}
