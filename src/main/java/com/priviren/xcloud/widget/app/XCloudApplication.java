/*
 * Starts the app process: on creation it hands the application context to the Global singleton,
 * installs a process-wide crash handler and initialises XCloudAPI on the main thread, then moves
 * the rest of startup to a background thread. That thread waits 500 ms, then loads the stored
 * config and the current network type. It starts the transfer and inspection services and the
 * upload and download queues, and registers screen, battery and connectivity receivers. It then
 * clears the system-waiting flag, resolves the channel type and finally starts the local HTTP
 * server.
 */
package com.priviren.xcloud.widget.app;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.api.XCloudAPI;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.ChannelType;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.NetWorkUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.broadcast.BatteryChangedReceiver;
import com.priviren.xcloud.widget.broadcast.NetworkChangeReceiver;
import com.priviren.xcloud.widget.broadcast.ScreenChangeReceiver;
import com.priviren.xcloud.widget.service.LocalInspectService;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base application class; the protected global field lets subclasses configure the shared Global
 * instance after super.onCreate() returns.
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
		// Installed before any other setup, so failures in XCloudAPI.init or in the background
		// thread reach this handler; the handler keeps this application as its context.
		XCloudUncaughtExceptionHandler unCatchHandler = new XCloudUncaughtExceptionHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(unCatchHandler);

		//定义 sdk 全局handle
		XCloudAPI.init(this);

		new Thread() {
			public void run() {
				try {
					// The 500 ms pause starts setup slightly after onCreate returns; an interrupt
					// is only logged and setup continues.
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//<---------------- 启动本地 service ---------------->
				init();
				//<---------------- 注册屏幕状态监听器 ---------------->
				screenChangeReceiver  = new ScreenChangeReceiver();
				// init has already run at this point, so Global holds the stored config and the
				// current network type before the first screen, battery or connectivity broadcast
				// can arrive.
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
				registerReceiver(netChanegReceiver, netFilter);
				
				// Cleared only after the services and receivers are set up, so code checking this
				// flag sees the system as waiting until then.
				Global.getInstance().setSystemWaiting(false);
				// 初始化渠道号
				initChannel();
				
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
		globalInstance.loadGlobalConfigFromPref(); // 加载全局配置信息
		// The network type is sampled once here; after this, connectivity changes are delivered to
		// the NetworkChangeReceiver registered in onCreate.
		NetworkType currentNetworkType = NetWorkUtil.getConnctedNetworkType(this);
		globalInstance.setNetworkType(currentNetworkType);
		
		// 开启网络服务
		Intent startNetTransmissionService = new Intent(getApplicationContext(), NetTransmissionService.class);
		getApplicationContext().startService(startNetTransmissionService);
		
		// 开启本地检视服务
		Intent localInspectService = new Intent(getApplicationContext(), LocalInspectService.class);
		getApplicationContext().startService(localInspectService);
		// startService returns immediately, so both services may not be running yet when the
		// upload and download queues start.
		UploadQueueManager.startUploadTask(getApplicationContext());
		DownloadQueueManager.startDownloadTask(getApplicationContext());
		
	}

	/**
	 * Resolves the channel id, preferring a value stored in the .channel file under xCloud/.res on
	 * external storage over the CHANNEL_ID manifest meta-data. On first run the file is created
	 * and seeded with the meta-data value; later runs read its first line and fall back to the
	 * meta-data when that line is empty. Example: meta-data "A" with a file holding "B" gives "B";
	 * no file gives "A" and writes "A". Exceptions are only logged and keep the id found so far,
	 * which is "" if the meta-data lookup failed.
	 */
	private void initChannel()
	{
		DataInputStream dis = null;
		DataOutputStream dos = null;
		File channelFile = null;
		String channelId = "";

		try
		{
			// 读取市场ID
			String channelName = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA).metaData
					.getString("CHANNEL_ID");
			String metaChannelId = channelName;
			channelId = TextUtils.isEmpty(metaChannelId) ? "" : metaChannelId;

			File dir = new File(FileUtil.getSDCardPath() + "/xCloud/.res");

			if (!dir.exists())
			{
				dir.mkdirs();
			}

			channelFile = new File(dir.getAbsolutePath() + File.separator
					+ ".channel");

			// 判断资源文件是否已存在
			if (!channelFile.exists())
			{
				// 创建资源文件
				if (channelFile.createNewFile())
				{
					dos = new DataOutputStream(
							new FileOutputStream(channelFile));
					// Written with no trailing newline; readLine on a later run still returns the
					// whole content as one line.
					dos.write(channelName.getBytes());
				}
			}
			else
			{
				dis = new DataInputStream(new FileInputStream(channelFile));
				// Only the first line is read; a null from an empty file becomes "", which makes
				// the step below fall back to the meta-data value.
				channelName = dis.readLine();
				channelName = TextUtils.isEmpty(channelName) ? "" : channelName;
			}

			channelId = TextUtils.isEmpty(channelName) ? metaChannelId
					: channelName;

		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (dos != null)
			{
				try
				{
					dos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// 设置全局渠道类型
		ChannelType channelType = ChannelType.getChannelType(channelId);
		// Runs after the finally block, so both streams are closed first, and it runs even when
		// reading failed, using whatever id was resolved.
		Global.getInstance().setChannelType(channelType);
	}

	/**
	 * Only delegates to the framework; no caches are released here.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
}
