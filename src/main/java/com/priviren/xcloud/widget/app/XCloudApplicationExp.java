/*
 * Extends the base application with photo backup sync, transfer-screen navigation and UI settings.
 * Before base setup runs, it turns off Umeng's automatic activity-duration tracking and gives
 * LocalInspectService a loader for the photo sync manager. After base setup, it sets the toast
 * layout, the callbacks that open the transfer manager and several Global flags. It also adds two
 * listeners: one starts a backup sync check when charging begins, and the other triggers
 * background Wi-Fi handling when the device switches to Wi-Fi with no activity running. The
 * service and the battery path share one lazily built PhotoSyncManager through the same loader.
 */
package com.priviren.xcloud.widget.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.SyncBaseManager;
import com.priviren.xcloud.interfaces.CallBackActivity;
import com.priviren.xcloud.interfaces.OnBatteryChangeListener;
import com.priviren.xcloud.interfaces.OnNetworkChangeListener;
import com.priviren.xcloud.interfaces.SyncManagerLoadInterface;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.PhotoSyncManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.services.impl.XCloudSyncHelper;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.BatteryChangeNotifyUtil;
import com.priviren.xcloud.widget.activity.TransmissionManagerActivity;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;
import com.umeng.analytics.MobclickAgent;

public class XCloudApplicationExp extends XCloudApplication {
	
	/**
	 * Shared instance handed out by syncManagerLoadInterface; it is rebuilt whenever it is missing
	 * or reports itself destroyed.
	 */
	private PhotoSyncManager photoSyncManager;
	private SyncManagerLoadInterface syncManagerLoadInterface = new SyncManagerLoadInterface() {
		
		@Override
		public SyncBaseManager loadSyncManager() {
			// Example: once the manager is destroyed, the next call builds a new one with the
			// application context, so the returned instance was not destroyed at the time of the
			// call.
			if (photoSyncManager == null || photoSyncManager.isDestroy()) {
				photoSyncManager = null;
				photoSyncManager = new PhotoSyncManager(getApplicationContext());
			}
			return photoSyncManager;
		}
	};
	
	private OnBatteryChangeListener onBatteryChangeListener = new OnBatteryChangeListener() {
		
		@Override
		public void onDeviceOpenCharging(boolean isOpenCharging) {
			// Only the start of charging triggers a check; the loader is set each time, so
			// XCloudSyncHelper builds the manager through the same shared instance.
			if (isOpenCharging) {
				XCloudSyncHelper.setSyncManagerLoadInterface(syncManagerLoadInterface);
				XCloudSyncHelper.startBackUpSyncCheck();
			}
		}
		
		@Override
		public void onBatteryLevelChange(int batteryLevel) {
		}
		
		@Override
		public void onBatteryIsCharging(boolean isCharging) {
		}
	};
	
	private OnNetworkChangeListener onNetworkChangeListener = new OnNetworkChangeListener() {
		
		@Override
		public void onChange(Context context, Intent intent, NetworkType currentNetworkType,
				NetworkInfo netNetworkInfo, NetworkInfo wifiNetworkInfo) {
			// Other network types are ignored, as is Wi-Fi while Global reports a running
			// activity.
			if (currentNetworkType == NetworkType.NETWORK_TYPE_WIFI && !Global.getInstance().hasActivityRunning()) {
				XCloudSyncHelper.handleWiFiEnabledEventOnBackground(context, true);
			}
		}
	};
	@Override
	public void onCreate() {
		MobclickAgent.openActivityDurationTrack(false);
		// Set before super.onCreate, whose background thread starts LocalInspectService, so the
		// loader is already in place when the service is requested.
		LocalInspectService.setSyncManagerLoadInterface(syncManagerLoadInterface);
		super.onCreate();
		
		//初始化 土司消息
		XToast.init(R.layout.toast_view, R.id.toastTxv);
		
		//定义 进入传输设置时 回调
		DownloadQueueManager.setOnGotoDownloadListener(new CallBackActivity() {			
			@Override
			public void call(Activity activity) {
				// Both callbacks open the same screen; the show extra, modeDownload or modeUpload,
				// tells it which mode to display.
				Intent intent = new Intent(activity, TransmissionManagerActivity.class);
				intent.putExtra("show", "modeDownload");
				activity.startActivity(intent);
			}
		});
		UploadQueueManager.setOnGotoUploadListener(new CallBackActivity() {  
			@Override
			public void call(Activity activity) {
				Intent intent = new Intent(activity, TransmissionManagerActivity.class);
				intent.putExtra("show", "modeUpload");
				activity.startActivity(intent);
			}
		});
		
		// These flags are set after super.onCreate returns, while the base class's background
		// setup may still be running.
		global.setAutoShowReconnectDialogWhenDisconnected(true);
		global.setUseThunderInHttp(true);
		global.setAutoNotifyWhenConnected(true);
		global.setAutoShowReconnectDialogWhenDisconnected(true);
		
		// The listeners are registered last, after the loader and flags they use are configured.
		BatteryChangeNotifyUtil.registerOnBatteryChangeListener(onBatteryChangeListener);
		global.registerOnNetworkChange(onNetworkChangeListener);
	}
	
}
