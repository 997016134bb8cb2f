/*
 * Keeps one process-wide link to a download service from the app named by XUNLEI_PACKAGE_NAME,
 * bound once per Activity. Each activity calls bindDownloadService when it needs the service and
 * unbindDownloadService when done. The map records which activities hold a connection, and the
 * binder delivered to any of them is shared in downloadService. Nothing is bound when that app
 * exports no service.
 */
package com.priviren.xcloud.thirdparty.thunder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绑定迅雷应用的下载服务，未安装迅雷时不绑定
 */
public class XLDownloadManager {
	// 迅雷应用的包名
	private static final String XUNLEI_PACKAGE_NAME = "com.xunlei.downloadprovider";

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static XLDownloadManager instance;

	// 各界面的服务连接
	private Map<Activity, ServiceConnection> serviceConnections = new HashMap<Activity, ServiceConnection>();

	// 已连接的下载服务
	private IBinder downloadService;

	private XLDownloadManager() {
	}

	public static synchronized XLDownloadManager getInstance() {
		if (instance == null) {
			instance = new XLDownloadManager();
		}
		return instance;
	}

	/**
	 * 绑定迅雷应用中的下载服务
	 */
	public synchronized void bindDownloadService(Activity activity) {
		// A repeated call for the same activity is ignored, so each activity binds at most once
		// until it unbinds.
		if (serviceConnections.containsKey(activity)) {
			return;
		}
		// An intent with only a package set matches every service that package exports; the first
		// match is taken.
		Intent queryIntent = new Intent();
		queryIntent.setPackage(XUNLEI_PACKAGE_NAME);
		List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(queryIntent, 0);
		if (services == null || services.isEmpty() || services.get(0).serviceInfo == null) {
			return;
		}
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName,
				services.get(0).serviceInfo.name));
		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				downloadService = service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				downloadService = null;
			}
		};
		try {
			// The connection is recorded only when bindService returns true, so unbind is only
			// attempted for connections that were bound.
			if (activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
				serviceConnections.put(activity, serviceConnection);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解除该界面对下载服务的绑定
	 */
	public synchronized void unbindDownloadService(Activity activity) {
		ServiceConnection serviceConnection = serviceConnections.remove(activity);
		if (serviceConnection != null) {
			activity.unbindService(serviceConnection);
			// downloadService is cleared only after the last activity unbinds, because the other
			// connections still share it.
			if (serviceConnections.isEmpty()) {
				downloadService = null;
			}
		}
	}
}
