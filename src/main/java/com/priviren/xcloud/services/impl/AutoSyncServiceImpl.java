/*
 * Keeps two static listener lists, one for sync settings and one for battery changes, both guarded
 * by the class lock. register and unregister change the lists under that lock. Each notify method
 * copies its list under the lock and then calls every listener outside it. Each listener's
 * exception is caught and printed, so the rest are still called.
 */
package com.priviren.xcloud.services.impl;

import com.priviren.xcloud.domain.SyncDirectory;
import com.priviren.xcloud.interfaces.OnBatteryChangeListener;
import com.priviren.xcloud.interfaces.OnSyncSetChangedListener;
import com.priviren.xcloud.services.BaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动同步设置的通知：Global tells it when a sync setting or the charge state changes, and it
 * passes the change on to the registered sync managers.
 */
public class AutoSyncServiceImpl implements BaseService {
	/**
	 * Static lists hold their listeners strongly for as long as the class is loaded, unless they
	 * are unregistered.
	 */
	private static List<OnSyncSetChangedListener> onSyncSetChangedListenerList = new ArrayList<OnSyncSetChangedListener>();
	private static List<OnBatteryChangeListener> onBatteryChangeListenerList = new ArrayList<OnBatteryChangeListener>();

	/**
	 * The private constructor leaves only the static methods in use.
	 */
	private AutoSyncServiceImpl() {
	}

	public static synchronized void registerOnSyncSetChangedListener(OnSyncSetChangedListener listener) {
		// Null listeners and ones already registered are ignored, so registering twice still
		// delivers each event once.
		if (listener != null && !onSyncSetChangedListenerList.contains(listener)) {
			onSyncSetChangedListenerList.add(listener);
		}
	}

	public static synchronized void unregisterOnSyncSetChangedListener(OnSyncSetChangedListener listener) {
		// Removing a listener that was never registered changes nothing.
		if (listener != null) {
			onSyncSetChangedListenerList.remove(listener);
		}
	}

	public static synchronized void registerOnBatteryChangeListener(OnBatteryChangeListener listener) {
		if (listener != null && !onBatteryChangeListenerList.contains(listener)) {
			onBatteryChangeListenerList.add(listener);
		}
	}

	public static synchronized void unregisterOnBatteryChangeListener(OnBatteryChangeListener listener) {
		if (listener != null) {
			onBatteryChangeListenerList.remove(listener);
		}
	}

	/**
	 * 照片自动同步开关改变
	 */
	public static void onAutoSyncChanged(boolean isAutoSync) {
		// Walks a copy, so a listener registered during the loop is only told from the next event
		// on.
		for (OnSyncSetChangedListener listener : getOnSyncSetChangedListeners()) {
			try {
				listener.onAutoSyncChanged(isAutoSync);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 仅充电时同步的设置改变
	 */
	public static void onChargeOnlyChanged(boolean isChargeOnly) {
		for (OnSyncSetChangedListener listener : getOnSyncSetChangedListeners()) {
			try {
				listener.onChargeOnlyChanged(isChargeOnly);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * WiFi下后台自动同步的设置改变
	 */
	public static void onWifiAutoSyncChanged(boolean isWifiAutoSync) {
		for (OnSyncSetChangedListener listener : getOnSyncSetChangedListeners()) {
			try {
				listener.onWifiAutoSyncChanged(isWifiAutoSync);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 同步文件夹改变
	 */
	public static void onSyncDirectoryChanged(List<SyncDirectory> syncDirectoryList) {
		for (OnSyncSetChangedListener listener : getOnSyncSetChangedListeners()) {
			try {
				listener.onSyncDirectoryChanged(syncDirectoryList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 充电状态改变; the registered battery listeners hear it as onBatteryIsCharging
	 */
	public static void onBatteryIsCharge(boolean isCharge) {
		// Copies the battery list by hand under the class lock, the same way
		// getOnSyncSetChangedListeners copies the other list.
		List<OnBatteryChangeListener> listeners;
		synchronized (AutoSyncServiceImpl.class) {
			listeners = new ArrayList<OnBatteryChangeListener>(onBatteryChangeListenerList);
		}
		for (OnBatteryChangeListener listener : listeners) {
			try {
				listener.onBatteryIsCharging(isCharge);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A copy is walked, so a listener may unregister itself while it is told.
	 */
	private static synchronized List<OnSyncSetChangedListener> getOnSyncSetChangedListeners() {
		// Synchronized on the class like register and unregister, so the copy never sees a change
		// half done.
		return new ArrayList<OnSyncSetChangedListener>(onSyncSetChangedListenerList);
	}
}
