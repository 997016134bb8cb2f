package com.priviren.xcloud.widget.app;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.api.XCloudAPI;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.NetWorkUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.broadcast.BatteryChangedReceiver;
import com.priviren.xcloud.widget.broadcast.NetworkChangeReceiver;
import com.priviren.xcloud.widget.broadcast.ScreenChangeReceiver;
import com.priviren.xcloud.widget.service.LocalInspectService;
import com.priviren.xcloud.widget.service.NetTransmissionService;

/**
 * Sets up global state and the crash handler on the calling thread, then moves service start-up
 * and receiver registration to a background thread.
 */
public class XCloudApplication extends Application {
	
	protected Global global = Global.getInstance();
	private ScreenChangeReceiver screenChangeReceiver;
	private BatteryChangedReceiver batteryChangedReceiver;
	
	@Override
	public void onCreate() {
		super.onCreate();
		XLog.d("xCloud", "启动小云Application：" + this);
		Global.getInstance().setApplicationContext(getApplicationContext());
		// The crash handler is installed before any other start-up step, so failures in the later
		// steps also reach it.
		XCloudUncaughtExceptionHandler unCatchHandler = new XCloudUncaughtExceptionHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(unCatchHandler);

		//定义 sdk 全局handle
		XCloudAPI.init(this);

		// Start-up work runs on its own thread after a 500 ms pause, so onCreate returns without
		// waiting for it.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					// An interrupted pause is only logged; start-up still goes ahead.
					e.printStackTrace();
				}
				//<---------------- 启动本地 service ---------------->
				init();
				//<---------------- 注册屏幕状态监听器 ---------------->
				screenChangeReceiver  = new ScreenChangeReceiver();
				IntentFilter screenFilter = new IntentFilter();
				screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
				screenFilter.addAction(Intent.ACTION_SCREEN_ON);
				screenFilter.addAction(Intent.ACTION_USER_PRESENT);
				registerReceiver(screenChangeReceiver, screenFilter);
				
				//<---------------- 注册电池状态监听器 ---------------->
				batteryChangedReceiver = new BatteryChangedReceiver();
				IntentFilter batteryFilter = new IntentFilter();
				batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
				batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
				batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
				registerReceiver(batteryChangedReceiver, batteryFilter);
				
				//<---------------- 注册网络状态监听器 ---------------->
				NetworkChangeReceiver netChanegReceiver = new NetworkChangeReceiver();
				IntentFilter netFilter = new IntentFilter();
				netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				// This receiver is held only in a local variable, so there is no field through
				// which to unregister it later.
				registerReceiver(netChanegReceiver, netFilter);
				
				// This flag is cleared only after all three receivers are registered.
				Global.getInstance().setSystemWaiting(false);
				
				//<---------------- 启动小云引擎 ---------------->
				XCloudAPI.startLocalHttpServer(getApplicationContext());
			};
		}.start();
	}

	/**
	 * Global init
	 * 
	 */
	private void init() {
		//获取 全局信息(本地存储中信息)
		Global globalInstance = Global.getInstance();
		// The config and network type are set before the services and transfer queues below are
		// started.
		globalInstance.loadGlobalConfigFromPref(); // 加载全局配置信息
		NetworkType currentNetworkType = NetWorkUtil.getConnctedNetworkType(this);
		globalInstance.setNetworkType(currentNetworkType);
		
		// 开启网络服务
		Intent startNetTransmissionService = new Intent(getApplicationContext(), NetTransmissionService.class);
		getApplicationContext().startService(startNetTransmissionService);
		
		// 开启本地检视服务
		Intent localInspectService = new Intent(getApplicationContext(), LocalInspectService.class);
		getApplicationContext().startService(localInspectService);
		// The transfer queues are started after both services have been requested.
		UploadQueueManager.startUploadTask(getApplicationContext());
		DownloadQueueManager.startDownloadTask(getApplicationContext());
		
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
}
