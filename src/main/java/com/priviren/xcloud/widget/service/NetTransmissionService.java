package com.priviren.xcloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.activity.BaseActivity;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnNetworkTypeChangeListener;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.interfaces.OnSettingChangeListener;
import com.priviren.xcloud.interfaces.OnUserLoginEndListener;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.manager.LongConnectManager;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.NetWorkUtil;
import com.priviren.xcloud.util.NotificationUtil;
import com.dtBank.app.service.dTCPConnection;

public class NetTransmissionService extends Service implements OnNetworkTypeChangeListener, OnSettingChangeListener, OnPCConnectChangedListener {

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

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		longConnectManager = new LongConnectManager();
		uploadQueueManager = new UploadQueueManager(getApplicationContext());
		downloadQueueManager = new DownloadQueueManager(getApplicationContext());
		userSqliteHelper = new UserSqliteHelper(getApplicationContext());

		//网络变化监听
		NetWorkUtil.registerNetworkListener(this);
		//注册配置变化事件
		global.registerOnSettingChangeListener(this);
		//注册PC连接变化事件
		global.registerOnPCConnectChangedListener(this);
		//用户在线时显示上传通知
		if (global.isLogin() && global.getUser() != null && global.getUser().isOnline()) {
			NotificationUtil.showMessageNotify(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_name), getApplicationContext().getResources().getString(R.string.notifycation_start_upload),
					9, false, true);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		/* 根据action执行对应操作 */
		if (intent != null) {
			global.setContext(getApplicationContext());

			String option = intent.getAction();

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
			}
		}
	}

	@Override
	public void onDestroy() {

		//反注册网络变化监听
		NetWorkUtil.unregisterNetworkListener(this);
		//反注册设置事件
		global.unregisterOnSettingChangeListener(this);
		//反注册PC连接变化事件
		global.unregisterOnPCConnectChangedListener(this);

		//释放资源
		new Thread(){
			public void run() {
				uploadQueueManager.stopUploadTask();
				downloadQueueManager.stopDownloadTask();
				longConnectManager.stopHeart();
				dTCPConnection.disconnectServer();
			}
		}.start();

		userSqliteHelper.close();

		super.onDestroy();
	}

	@Override
	public void onPCConected(PCDevice curConnectedPCDevice) {
	}

	@Override
	public void onPCDisconnect() {
		try {
			uploadQueueManager.stopUploadTask();
			downloadQueueManager.stopDownloadTask();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNetworkTypeChange(NetworkType networkType) {

		try {
			if (uploadQueueManager != null)
				uploadQueueManager.stopUploadTask();//停止上传
			if (downloadQueueManager != null)
				downloadQueueManager.stopDownloadTask();//停止下载
			if (longConnectManager != null)
				longConnectManager.stopHeart();//停止心跳

			switch (networkType) {
			case NETWORK_TYPE_WIFI:
				User user = Global.getInstance().getUser();//获取登录的用户
				if (user != null && !Global.getInstance().isTourist()) {//判断用户是否是游客登录
					Log.d("xCloud", "\u7f51\u7edc\u5207\u6362\uff0c\u540e\u53f0\u6b63\u5728\u91cd\u8fde\u3002\u3002\u3002");
					ConnectionUtil.login(BaseActivity.getCurActivity() != null ? BaseActivity.getCurActivity() : getApplicationContext(), user.getUserName(), user.getPassword(), new OnUserLoginEndListener() {
						@Override
						public void onUserLoginEnd(LoginResult loginResult, User user) {
							if (LoginResult.SUCCESS == loginResult && global.isConnected()) {
								uploadQueueManager.startUploadTask();//启动上传
								downloadQueueManager.startDownloadTask();//启动下载
							}
						}

					}, global.getLastLoginDeviceName(getApplicationContext()));//登陆最后一台登陆设备
				}
				break;
			case NETWORK_TYPE_NET:
				if (!global.isOnlyWifi()) {//判断是否只有在wifi下才能管理文件
					User user1 = Global.getInstance().getUser();//获取登录的用户
					if (user1 != null && !Global.getInstance().isTourist()) {//判断用户是否是游客登录
						Log.d("xCloud", "\u7f51\u7edc\u5207\u6362\uff0c\u540e\u53f0\u6b63\u5728\u91cd\u8fde\u3002\u3002\u3002");
						ConnectionUtil.login(BaseActivity.getCurActivity() != null ? BaseActivity.getCurActivity() : getApplicationContext(), user1.getUserName(), user1.getPassword(), new OnUserLoginEndListener() {
							@Override
							public void onUserLoginEnd(LoginResult loginResult, User user) {
								if (LoginResult.SUCCESS == loginResult && global.isConnected()) {
									uploadQueueManager.startUploadTask();//启动上传
									downloadQueueManager.startDownloadTask();//启动下载
								}
							}
						}, global.getLastLoginDeviceName(getApplicationContext()));//登陆最后一台登陆设备
					}
				}
				break;
			case NETWORK_TYPE_NONE:
				Log.d("xCloud", "\u65e0\u7f51\u7edc\uff0c\u540e\u53f0\u76f4\u63a5\u65ad\u5f00\u8fde\u63a5");
				BaseActivity.mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.network_not_available_tip, Toast.LENGTH_SHORT).show();
					}
				});

				ConnectionUtil.disConnect(getApplicationContext());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSettingChange(Setting setting) {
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
