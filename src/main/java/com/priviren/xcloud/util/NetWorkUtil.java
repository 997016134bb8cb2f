/*
 * Classifies the active connection as Wi-Fi, other or none, and keeps a shared static list of
 * listeners that networkTypeHasChange notifies; the class only relays changes it is told about and
 * does not watch the network itself.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priviren.xcloud.interfaces.OnNetworkTypeChangeListener;
import com.priviren.xcloud.type.NetworkType;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络状态工具
 */
public class NetWorkUtil {

	/**
	 * Guarded by its own monitor; registration rejects null and duplicates.
	 */
	private static final List<OnNetworkTypeChangeListener> onNetworkTypeChangeListenerList = new ArrayList<OnNetworkTypeChangeListener>();

	/**
	 * 当前连接的网络类型：Wi-Fi、其他网络（移动网络等）或没有网络
	 */
	public static NetworkType getConnctedNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return NetworkType.NETWORK_TYPE_NONE;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A missing active network, or one that is not yet connected, counts as none.
		if (networkInfo == null || !networkInfo.isConnected()) {
			return NetworkType.NETWORK_TYPE_NONE;
		}
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkType.NETWORK_TYPE_WIFI;
		}
		// Any connected type other than Wi-Fi, such as mobile, ends up here.
		return NetworkType.NETWORK_TYPE_NET;
	}

	/**
	 * 注册网络类型变化的监听
	 */
	public static void registerNetworkListener(OnNetworkTypeChangeListener listener) {
		synchronized (onNetworkTypeChangeListenerList) {
			if (listener != null && !onNetworkTypeChangeListenerList.contains(listener)) {
				onNetworkTypeChangeListenerList.add(listener);
			}
		}
	}

	public static void unregisterNetworkListener(OnNetworkTypeChangeListener listener) {
		synchronized (onNetworkTypeChangeListenerList) {
			onNetworkTypeChangeListenerList.remove(listener);
		}
	}

	/**
	 * 网络类型变化时由 Global 调用，通知所有监听
	 */
	public static void networkTypeHasChange(NetworkType networkType) {
		List<OnNetworkTypeChangeListener> listeners;
		synchronized (onNetworkTypeChangeListenerList) {
			// Listeners are copied under the lock and called outside it, so a listener can
			// unregister itself during the callback without a ConcurrentModificationException, and
			// a listener that throws does not stop the rest.
			listeners = new ArrayList<OnNetworkTypeChangeListener>(onNetworkTypeChangeListenerList);
		}
		for (OnNetworkTypeChangeListener listener : listeners) {
			try {
				listener.onNetworkTypeChange(networkType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
