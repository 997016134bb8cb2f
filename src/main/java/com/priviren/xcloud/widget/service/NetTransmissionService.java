/*
 * Long-lived service that owns the upload queue, download queue and heartbeat managers and drives
 * them from three sources: action strings read in onStart, device connect and setting callbacks
 * from Global, and network type changes from NetWorkUtil. Connecting a device starts the
 * heartbeat, the remote storage check and both queues. A disconnect stops the queues and the
 * storage check; a network change stops the queues and the heartbeat. After a network change, the
 * user is logged in again on a worker thread. onCreate registers the listeners, and onDestroy
 * unregisters them before stopping the work.
 */
package com.priviren.xcloud.widget.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.database.SyncDeviceSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener;
import com.priviren.xcloud.interfaces.OnNetworkTypeChangeListener;
import com.priviren.xcloud.interfaces.OnSettingChangeListener;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.LongConnectManager;
import com.priviren.xcloud.services.impl.RemoteStorageServiceImpl;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.NetWorkUtil;
import com.priviren.xcloud.util.NotificationUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.expand.XToast;

/**
 * Runs the upload and download queues, the heartbeat and the remote storage check. Callers send
 * an action ("1".."12", the OPTION_* constants); the service also stops or restarts the work on
 * network, setting and device connection changes.
 */
public class NetTransmissionService extends Service implements OnNetworkTypeChangeListener, OnSettingChangeListener, OnDeviceConnectChangedListener {

	private static final Global global = Global.getInstance();

	private UserSqliteHelper userSqliteHelper;
	private UploadQueueManager uploadQueueManager;
	private DownloadQueueManager downloadQueueManager;
	private LongConnectManager longConnectManager;

	/** 启动上传任务 */
	public static final String OPTION_START_UPLOAD_TASK = "1";
	/** 启动下载任务 */
	public static final String OPTION_START_DOWNLOAD_TASK = "2";
	/** 停止上传任务 */
	public static final String OPTION_STOP_UPLOAD_TASK = "3";
	/** 停止下载任务 */
	public static final String OPTION_STOP_DOWNLOAD_TASK = "4";
	/** 启动心跳 */
	public static final String OPTION_START_HEART_BEAT = "5";
	/** 停止心跳 */
	public static final String OPTION_STOP_HEART_BEAT = "6";
	/** 立即心跳 */
	public static final String OPTION_FORCE_HEART = "7";
	/** 后台同步：登录上次登录的用户并连接其同步设备 */
	public static final String OPTION_BACKGROUND_SYNC_LOGIN = "8";
	/** 启动本地HTTP服务（供播放器读取设备上的文件） */
	public static final String OPTION_START_HTTP_SERVER = "10";
	/** 立即检测远程存储 */
	public static final String OPTION_FORCE_DETECT_STORAGE = "12";

	/** Key of the device the queues were last run for */
	private String lastConnectedDeviceKey;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound, so every request
		// arrives as an action.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		longConnectManager = new LongConnectManager(getApplicationContext());
		uploadQueueManager = new UploadQueueManager(getApplicationContext());
		downloadQueueManager = new DownloadQueueManager(getApplicationContext());
		userSqliteHelper = new UserSqliteHelper(getApplicationContext());

		//网络变化监听
		NetWorkUtil.registerNetworkListener(this);
		//注册配置变化事件
		global.registerOnSettingChangeListener(this);
		// The storage check registers for connection changes when it is created; it is created
		// here, not inside a connection callback, where the listener list is being walked.
		RemoteStorageServiceImpl.getInstance();
		//注册设备连接变化事件
		global.registerOnDeviceConnectChangedListener(this);
		//用户在线时显示上传通知
		if (global.isLogin() && global.getUser() != null && global.getUser().isOnline()) {
			NotificationUtil.showMessageNotify(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_name), getApplicationContext().getResources().getString(R.string.notifycation_start_upload),
					9, false, true, R.drawable.icon_notification);
		}
		// Created after the device was connected: the connection work starts at once.
		if (global.isConnected()) {
			startConnectedWork(global.getCurConnectedDevice());
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		/* 根据action执行对应操作 */
		if (intent != null) {
			// The Global context is set on each start, so Global holds the application context
			// before any action runs.
			global.setContext(getApplicationContext());

			// Only the action string is read; an action that matches no constant does nothing.
			String option = intent.getAction();

			// These branches use the managers made in onCreate, which Android runs before any
			// start call reaches a new service.
			if (OPTION_START_UPLOAD_TASK.equals(option)) {//启动上传
				uploadQueueManager.startUploadTask();
			} else if (OPTION_START_DOWNLOAD_TASK.equals(option)) {//启动下载
				downloadQueueManager.startDownloadTask();
			} else if (OPTION_STOP_UPLOAD_TASK.equals(option)) {//停止上传
				uploadQueueManager.stopUploadTask();
			} else if (OPTION_STOP_DOWNLOAD_TASK.equals(option)) {//停止下载
				downloadQueueManager.stopDownloadTask();
			} else if (OPTION_START_HEART_BEAT.equals(option)) {//启动HEART
				longConnectManager.startHeart();
			} else if (OPTION_STOP_HEART_BEAT.equals(option)) {//停止HEART
				longConnectManager.stopHeart();
			} else if (OPTION_FORCE_HEART.equals(option)) {//立即心跳一次
				longConnectManager.forceHeart();
			} else if (OPTION_BACKGROUND_SYNC_LOGIN.equals(option)) {//后台同步登录
				backgroundSyncLogin();
			} else if (OPTION_START_HTTP_SERVER.equals(option)) {//启动本地HTTP服务
				DTConnection.getInstance().startHttpSer();
			} else if (OPTION_FORCE_DETECT_STORAGE.equals(option)) {//立即检测远程存储
				RemoteStorageServiceImpl.getInstance().forceDetectOnce();
			}
		}
	}

	@Override
	public void onDestroy() {

		//反注册网络变化监听
		NetWorkUtil.unregisterNetworkListener(this);
		//反注册设置事件
		global.unregisterOnSettingChangeListener(this);
		//反注册设备连接变化事件
		global.unregisterOnDeviceConnectChangedListener(this);

		//释放资源
		new Thread(){
			// The stop calls run on their own thread, so onDestroy returns without waiting for the
			// queues, heartbeat, storage check or server disconnect; the listeners are already
			// unregistered, so this service's callbacks no longer restart them meanwhile.
			public void run() {
				uploadQueueManager.stopUploadTask();
				downloadQueueManager.stopDownloadTask();
				longConnectManager.stopHeart();
				RemoteStorageServiceImpl.getInstance().stopDetectStatus();
				ConnectionUtil.disconnectServer(3000);
			}
		}.start();

		// The stop thread above does not use the user helper, so it can be closed without waiting
		// for that thread.
		userSqliteHelper.close();

		super.onDestroy();
	}

	/**
	 * Called while Global holds its lock, so the work is only started here (threads), never
	 * waited for.
	 */
	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		startConnectedWork(curConnectedDevice);
	}

	@Override
	public void onDeviceDisconnect() {
		try {
			// Only the queues and the storage check stop here; the heartbeat keeps running after a
			// disconnect.
			uploadQueueManager.stopUploadTask();
			downloadQueueManager.stopDownloadTask();
			RemoteStorageServiceImpl.getInstance().stopDetectStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Heartbeat, remote storage check and both queues for the connected device. The queues hold
	 * the tasks of one device; when another device is connected they are emptied (the stored tasks
	 * stay) and then loaded again for that device.
	 */
	private void startConnectedWork(Device device) {
		try {
			// Example: last key A and new device B clears both queues before they restart; a
			// reconnect to A keeps the queued tasks, and a null key on either side also skips the
			// clearing.
			String deviceKey = device != null ? device.getKey() : null;
			if (lastConnectedDeviceKey != null && deviceKey != null && !lastConnectedDeviceKey.equals(deviceKey)) {
				UploadQueueManager.clearAll(false);
				DownloadQueueManager.clearAll(false, false);
			}
			lastConnectedDeviceKey = deviceKey;
			// Each of these only starts work and returns at once, which keeps onDeviceConnected
			// from waiting while Global holds its lock.
			longConnectManager.startHeart();
			RemoteStorageServiceImpl.getInstance().startDetectStatus();
			UploadQueueManager.startUploadTask(getApplicationContext());
			DownloadQueueManager.startDownloadTask(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 后台同步：with no connection, the last user to log in is logged in again and connected to
	 * his sync device, so the photo sync can run; the sync manager starts on the connect. Logging
	 * in blocks, so it runs on its own thread.
	 */
	private void backgroundSyncLogin() {
		// Already connected: only the upload queue is started, since no login is needed.
		if (global.isConnected()) {
			UploadQueueManager.startUploadTask(getApplicationContext());
			return;
		}
		// A login already in progress is left to finish rather than starting a second one.
		if (global.isLogining()) {
			return;
		}
		new Thread() {
			public void run() {
				SyncDeviceSqLiteHelper syncDeviceHelper = null;
				try {
					// When there is no stored last user, or that user's name is empty, nothing is
					// attempted.
					User user = userSqliteHelper.getLastLoginUser();
					if (user == null || TextUtils.isEmpty(user.getUserName())) {
						return;
					}
					syncDeviceHelper = new SyncDeviceSqLiteHelper(getApplicationContext());
					Device syncDevice = syncDeviceHelper.getDeviceByUserId(user.getId());
					// The user's saved sync device is preferred; without one, the device key of
					// the last login is used.
					String deviceKey = syncDevice != null ? syncDevice.getKey() : global.getLastLoginDeviceKey();
					XLog.d("xCloud", "Sync ：后台同步登录，用户：" + user.getUserName());
					// The listener only logs the result; nothing in this method starts the queues.
					ConnectionUtil.login(getApplicationContext(), user.getUserName(), user.getPassword(),
							new OnUserAutoLoginAndConnectEndListener() {
								@Override
								public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, User user) {
									XLog.d("xCloud", "Sync ：后台同步登录结果：" + loginResult);
								}
							}, deviceKey, false, true);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// finally also runs on the early return, when the helper is still null, hence
					// the null check.
					if (syncDeviceHelper != null) {
						syncDeviceHelper.close();
					}
				}
			}
		}.start();
	}

	@Override
	public void onNetworkTypeChange(NetworkType networkType) {

		try {
			// Every change, to any type, first stops both queues and the heartbeat; they start
			// again only through a later login or another start request.
			if (uploadQueueManager != null)
				uploadQueueManager.stopUploadTask();//停止上传
			if (downloadQueueManager != null)
				downloadQueueManager.stopDownloadTask();//停止下载
			if (longConnectManager != null)
				longConnectManager.stopHeart();//停止心跳

			switch (networkType) {
			case NETWORK_TYPE_WIFI:
				User user = Global.getInstance().getUser();//获取登录的用户
				// Tourist logins are never re-logged in, so their work stays stopped after a
				// network change.
				if (user != null && !Global.getInstance().isTourist()) {//判断用户是否是游客登录
					Log.d("xCloud", "\u7f51\u7edc\u5207\u6362\uff0c\u540e\u53f0\u6b63\u5728\u91cd\u8fde\u3002\u3002\u3002");
					reLogin(user);//登陆最后一台登陆设备
				}
				break;
			case NETWORK_TYPE_NET:
				// On NETWORK_TYPE_NET the login is retried only when the only-WiFi setting is off;
				// with it on, the work stays stopped.
				if (!global.isOnlyWifi()) {//判断是否只有在wifi下才能管理文件
					User user1 = Global.getInstance().getUser();//获取登录的用户
					if (user1 != null && !Global.getInstance().isTourist()) {//判断用户是否是游客登录
						Log.d("xCloud", "\u7f51\u7edc\u5207\u6362\uff0c\u540e\u53f0\u6b63\u5728\u91cd\u8fde\u3002\u3002\u3002");
						reLogin(user1);//登陆最后一台登陆设备
					}
				}
				break;
			case NETWORK_TYPE_NONE:
				Log.d("xCloud", "\u65e0\u7f51\u7edc\uff0c\u540e\u53f0\u76f4\u63a5\u65ad\u5f00\u8fde\u63a5");
				// The toast goes through Global's handler, so it runs on that handler's thread
				// rather than on the thread making this call.
				global.getHandler().post(new Runnable() {
					public void run() {
						XToast.showToast(R.string.network_not_available_tip, Toast.LENGTH_SHORT);
					}
				});

				ConnectionUtil.disConnect(getApplicationContext());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs the user in again after a network change and connects the device used last. Logging in
	 * blocks, so it runs on its own thread; the queues start again once connected.
	 */
	private void reLogin(final User user) {
		new Thread() {
			public void run() {
				// The current activity is passed as the login context when there is one; otherwise
				// the application context is used.
				ConnectionUtil.login(global.getCurActivity() != null ? global.getCurActivity() : getApplicationContext(), user.getUserName(), user.getPassword(), new OnUserAutoLoginAndConnectEndListener() {
					@Override
					public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, User user) {
						// The queues restart only when the login succeeded and a device is
						// actually connected; a success without a connection leaves them stopped.
						if ((LoginResult.SUCCESS == loginResult || LoginResult.SUCCESS_AND_CONNECTED == loginResult) && global.isConnected()) {
							uploadQueueManager.startUploadTask();//启动上传
							downloadQueueManager.startDownloadTask();//启动下载
						}
					}
				}, global.getLastLoginDeviceKey(), false, true);
			}
		}.start();
	}

	@Override
	public void onSettingChange(Setting setting) {
		// Cases: only-WiFi on and not on WiFi stops both queues; only-WiFi off with any network,
		// or only-WiFi on while on WiFi, starts them; only-WiFi off with no network does nothing.
		// The heartbeat is never touched here.
		if (setting != null) {
			//正在使用移动网络进行上传下载，配置变化需要停止正在进行的上传下载
			if (setting.isOnlyWifi() && global.getNetworkType() != NetworkType.NETWORK_TYPE_WIFI) {
				uploadQueueManager.stopUploadTask();
				downloadQueueManager.stopDownloadTask();
			} else if (!setting.isOnlyWifi() && global.getNetworkType() != NetworkType.NETWORK_TYPE_NONE) {//不限于wifi且有网络，恢复上传下载
				uploadQueueManager.startUploadTask();
				downloadQueueManager.startDownloadTask();
			} else if (setting.isOnlyWifi() && global.getNetworkType() == NetworkType.NETWORK_TYPE_WIFI) {//仅限wifi且正在使用wifi，恢复上传下载
				uploadQueueManager.startUploadTask();
				downloadQueueManager.startDownloadTask();
			}
		}
	}
}
