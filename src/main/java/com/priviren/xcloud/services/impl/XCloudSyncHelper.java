/*
 * Decides whether Wi-Fi or charging events should start the background upload services for the
 * last logged-in user, and starts them when they should. startBackUpSyncCheck reads that user's
 * Setting into Global. When charge sync is on and the app is in the background, it runs
 * openAutoSync. That method either switches Wi-Fi on, nudges a running upload by toggling Global's
 * photo-pass flag, or falls through to handleWiFiEnabledEventOnBackground to launch
 * NetTransmissionService and LocalInspectService. The callback given to
 * setSyncManagerLoadInterface is held statically and passed to LocalInspectService just before the
 * services start.
 */
package com.priviren.xcloud.services.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.database.SyncDeviceSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.SyncManagerLoadInterface;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.CameraUploadUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.activity.XCloudAutoSyncActivity;
import com.priviren.xcloud.widget.service.LocalInspectService;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.util.List;

public class XCloudSyncHelper {
	/**
	 * Held statically for the process. It stays null until setSyncManagerLoadInterface is called,
	 * and whatever value is here when the services start is what LocalInspectService receives.
	 */
	private static SyncManagerLoadInterface syncManagerLoadInterface;

	/**
	 * Starts both background services only when all of these hold: a last-login user exists, that
	 * user has both a Setting and a sync device, remember-login is on, Wi-Fi auto sync or charge
	 * sync is on, and CameraUploadUtil.isCanBeSync accepts the device key. In every other case,
	 * including a missing user, it logs and, if isExitApp is true, exits the app. Exceptions are
	 * printed and swallowed.
	 */
	public static void handleWiFiEnabledEventOnBackground(Context context,
			boolean isExitApp) {
		// Declared outside the try so the finally block can close whichever helpers were actually
		// opened. A missing user leaves the later two null.
		UserSqliteHelper userHelper = null;
		SettingSqLiteHelper settingHelper = null;
		SyncDeviceSqLiteHelper syncDeviceHelper = null;
		try {
			userHelper = new UserSqliteHelper(context);
			User user = userHelper.getLastLoginUser();
			if (user != null) {
				settingHelper = new SettingSqLiteHelper(context);
				Setting setting = settingHelper.getSettingById(user.getId());
				syncDeviceHelper = new SyncDeviceSqLiteHelper(context);
				Device syncDevice = syncDeviceHelper.getDeviceByUserId(user
						.getId());
				// A null Setting counts as both switches off, so the condition below fails before
				// any Setting method is called on it.
				boolean isBackgroundSync = setting == null ? false : setting
						.isWifiAutoSync();
				boolean isChargeSync = setting == null ? false : setting
						.isChangeOpenSync();
				if (setting != null && syncDevice != null
						&& setting.isRememberLogin()
						&& (isBackgroundSync || isChargeSync)) {
					if (CameraUploadUtil.isCanBeSync(context, user,
							syncDevice.getKey())) {
						// 满足同步条件，启动后台服务
						LocalInspectService
								.setSyncManagerLoadInterface(syncManagerLoadInterface);
						// The callback is handed to LocalInspectService before either service is
						// started. NetTransmissionService is started first with action "8", then
						// LocalInspectService.
						Intent netIntent = new Intent(context,
								NetTransmissionService.class);
						netIntent.setAction("8");
						context.startService(netIntent);

						Intent localIntent = new Intent(context,
								LocalInspectService.class);
						context.startService(localIntent);
						XLog.d("xCloud", "Sync ：Wifi连接上，满足同步条件，启动后台服务");
						// Returning here skips the exit path below, but the finally block still
						// closes all three helpers.
						return;
					}
				}
			}
			XLog.d("xCloud", "Sync ：Wifi连接上，不满足同步条件");
			// The app exits only on this path, where nothing was started. When the services were
			// started, the method has already returned above.
			if (isExitApp) {
				SystemUtil.exitSystem(context, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (userHelper != null) {
				userHelper.close();
			}
			if (settingHelper != null) {
				settingHelper.close();
			}
			if (syncDeviceHelper != null) {
				syncDeviceHelper.close();
			}
		}
	}

	/**
	 * Uses the application context from Global, so no Activity is needed. Only the charge-sync
	 * switch leads on to openSyncCheck; Wi-Fi auto sync alone does nothing here.
	 */
	public static void startBackUpSyncCheck() {
		Global instance = Global.getInstance();
		UserSqliteHelper helper = new UserSqliteHelper(instance
				.getApplicationContext());
		User lastUser = helper.getLastLoginUser();
		SettingSqLiteHelper settingHelper = new SettingSqLiteHelper(instance
				.getApplicationContext());
		if (lastUser != null) {
			Setting setting = settingHelper.getSettingById(lastUser.getId());
			// Global's Setting is replaced, even with null, before the charge-sync check below
			// reads from Global.
			instance.setSetting(setting);
			if (instance.isChangeOpenSync()) {
				XLog.d("xCloud", "充电时开启同步......");
				// 充电时
				openSyncCheck();
			}
		}
		if (helper != null) {
			helper.close();
		}
		if (settingHelper != null) {
			settingHelper.close();
		}
	}

	/**
	 * Proceeds only when isBackground reports background. It always passes true, so openAutoSync
	 * takes its service-check branch.
	 */
	private static void openSyncCheck() {
		if (isBackground()) {
			// 如果在后台，进行下面的逻辑
			openAutoSync(true);
		}
	}

	/**
	 * Three outcomes. Without Wi-Fi, it only asks WifiManager to enable Wi-Fi and returns. On
	 * Wi-Fi with isChange true, it starts the services through handleWiFiEnabledEventOnBackground
	 * unless both are already running. Otherwise it nudges an idle upload by toggling Global's
	 * photo-pass flag.
	 */
	private static void openAutoSync(boolean isChange) {
		NetworkType networkType = Global.getInstance().getNetworkType();
		if (NetworkType.NETWORK_TYPE_WIFI != networkType) {
			WifiManager wifiManager = (WifiManager) Global.getInstance()
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			if (wifiManager != null) {
				wifiManager.setWifiEnabled(true);
				XLog.d("xCloud", "开启wifi.....");
			}
		} else {
			if (isChange) {
				// 来自后台，检查后台服务是否在运行
				boolean isServiceRun = isServiceRun(Global.getInstance()
						.getApplicationContext());
				// Running means both services are up. If only one is, control goes to the else
				// branch and both are started.
				if (isServiceRun) {
					XLog.d("xCloud", "后台服务正在运行.....");
					// The nudge happens only when UploadQueueManager reports no synchronization
					// running and the photo-pass flag is currently true.
					if (!UploadQueueManager.isSynchronizationRunning()
							&& Global.getInstance().isPhotoPass()) {
						try {
							Global.getInstance().setPhotoPass(false);
							// Holds the flag false for 200 ms on the calling thread before setting
							// it back. If the sleep is interrupted, the second setter is skipped
							// and the flag stays false.
							Thread.sleep(200);
							Global.getInstance().setPhotoPass(true);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					XLog.d("xCloud", "后台开启同步.....");
					// Passing true makes the app exit if the sync conditions turn out not to be
					// met.
					XCloudSyncHelper.handleWiFiEnabledEventOnBackground(Global
							.getInstance().getApplicationContext(), true);
				}
			} else {
				// Same nudge as the one above, used when isChange is false.
				if (!UploadQueueManager.isSynchronizationRunning()
						&& Global.getInstance().isPhotoPass()) {
					try {
						Global.getInstance().setPhotoPass(false);
						Thread.sleep(200);
						Global.getInstance().setPhotoPass(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	// 判断服务是否运行
	private static boolean isServiceRun(Context applicationContext) {
		// Returns true only when both LocalInspectService and NetTransmissionService appear in the
		// running-service list; either one alone counts as not running.
		boolean isRunning = isServiceRunning(applicationContext,
				LocalInspectService.class);
		boolean isRunning2 = isServiceRunning(applicationContext,
				NetTransmissionService.class);
		// 两个服务都在运行
		if (isRunning && isRunning2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @desc 此方法可以查看系统正在运行的所有服务，如果存在指定服务，则返回true
	 * @param context
	 *            上下文对象
	 * @param serviceName
	 *            服务的类（例如：com.priviren.xcloud.widget.service.NetTransmissionService）
	 * @return true代表存在，false代表不存在
	 */
	private static boolean isServiceRunning(Context context, Class<?> serviceName) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the system will report, so the search
		// is not cut short by a list limit.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		// Compares the fully qualified class name exactly with each entry's component class and
		// stops at the first hit; an empty list yields false.
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceName.getName().equals(
					serviceList.get(i).service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	private static boolean isBackground() {
		// Counts as background when Global reports no activity running, or when
		// XCloudAutoSyncActivity's flag says it came from the background, even while an activity
		// is up.
		return !Global.getInstance().hasActivityRunning()
				|| (XCloudAutoSyncActivity.isIsComeFromBack());
	}

	/**
	 * Affects only services started after this call, since the field is read when
	 * handleWiFiEnabledEventOnBackground starts them.
	 */
	public static void setSyncManagerLoadInterface(
			SyncManagerLoadInterface syncManagerLoadInterface) {
		XCloudSyncHelper.syncManagerLoadInterface = syncManagerLoadInterface;
	}

}
