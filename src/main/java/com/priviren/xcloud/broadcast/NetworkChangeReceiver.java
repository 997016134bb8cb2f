/*
 * Lets other code observe connectivity broadcasts and keeps the global network type current.
 * Listeners sit in one static list shared by every receiver instance. On each broadcast, while
 * Global reports the program running, every listener gets the intent plus the mobile and Wi-Fi
 * NetworkInfo. For CONNECTIVITY_ACTION, the receiver then either refreshes Global's network type
 * on a background thread or, when not running, calls SystemUtil.exitSystem.
 */
package com.priviren.xcloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.util.NetWorkUtil;
import com.priviren.xcloud.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {
	/**
	 * Static, so registrations outlive any single receiver instance; access is synchronized only
	 * in register and unregister.
	 */
	private static List<OnNetworkChangeListener> onNetworkChangeListenerList = new ArrayList<OnNetworkChangeListener>();

	public static synchronized void registerOnNetworkChange(
			OnNetworkChangeListener onNetworkChangeListener) {
		// A null or already-registered listener is ignored, so each listener is notified at most
		// once per broadcast.
		if ((onNetworkChangeListener == null)
				|| (onNetworkChangeListenerList.contains(onNetworkChangeListener))) {
			return;
		}
		onNetworkChangeListenerList.add(onNetworkChangeListener);
	}

	public static synchronized void unregisterOnNetworkChange(
			OnNetworkChangeListener onNetworkChangeListener) {
		if ((onNetworkChangeListener == null)
				|| (!onNetworkChangeListenerList.contains(onNetworkChangeListener))) {
			return;
		}
		onNetworkChangeListenerList.remove(onNetworkChangeListener);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d("xCloud", "MSG: NetworkChangeReceiver -- " + intent.getAction());

		if (Global.getInstance().isRunningForBroadcast()) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo gprsNetworkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetworkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// A listener that throws ends the loop, so the listeners after it miss this
				// broadcast.
				for (OnNetworkChangeListener listener : onNetworkChangeListenerList) {
					// Either NetworkInfo may be null when the device lacks that network type.
					listener.onChange(context, intent, gprsNetworkInfo,
							wifiNetworkInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			if (Global.getInstance().isRunningForBroadcast()) {
				Log.d("xCloud", "广播接收到网络状态变化，程序正在运行,设置网络项");
				checkNetworkTypeAndSet(context);
			} else {
				Log.d("xCloud", "广播接收到网络状态变化，没有运行");
				SystemUtil.exitSystem(context);
			}
		}
	}

	private void checkNetworkTypeAndSet(final Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo gprsNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A missing NetworkInfo counts as UNKNOWN, so the state checks below never see null.
		State gprsState = State.UNKNOWN;
		if (gprsNetworkInfo != null) {
			gprsState = gprsNetworkInfo.getState();
		}
		State wifiState = State.UNKNOWN;
		if (wifiNetworkInfo != null) {
			wifiState = wifiNetworkInfo.getState();
		}
		// The refresh is skipped only in transitional cases, for example mobile CONNECTING with
		// Wi-Fi DISCONNECTING; a missing Wi-Fi interface (UNKNOWN) still triggers it.
		if (gprsState.equals(State.CONNECTED)
				|| gprsState.equals(State.DISCONNECTED)
				|| wifiState.equals(State.CONNECTED)
				|| wifiState.equals(State.DISCONNECTED)
				|| wifiState.equals(State.UNKNOWN)) {
			// Runs NetWorkUtil's lookup on its own thread rather than the one onReceive runs on.
			Thread th = new Thread() {
				@Override
				public void run() {
					Global.getInstance().setNetworkType(
							NetWorkUtil.getConnctedNetworkType(context));
				}
			};
			th.start();
		}
	}

	public static abstract interface OnNetworkChangeListener {
		public abstract void onChange(Context context, Intent paramIntent,
				NetworkInfo gprsNetworkInfo, NetworkInfo wifiNetworkInfo);
	}

}
