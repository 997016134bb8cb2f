/*
 * Keeps a static list of battery listeners and passes level, charging and power-plug changes to
 * each of them. Registration and copying lock the list. Notification loops over a copy, so a
 * listener may register or unregister during a callback without breaking the loop.
 */
package com.priviren.xcloud.util;

import com.priviren.xcloud.interfaces.OnBatteryChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 电量、充电状态变化的通知，由 BatteryChangedReceiver 调用
 */
public class BatteryChangeNotifyUtil {

	private static final List<OnBatteryChangeListener> onBatteryChangeListenerList = new ArrayList<OnBatteryChangeListener>();

	public static void registerOnBatteryChangeListener(OnBatteryChangeListener listener) {
		synchronized (onBatteryChangeListenerList) {
			// Null and duplicate listeners are ignored, so each listener gets exactly one call per
			// event.
			if (listener != null && !onBatteryChangeListenerList.contains(listener)) {
				onBatteryChangeListenerList.add(listener);
			}
		}
	}

	public static void unregisterOnBatteryChangeListener(OnBatteryChangeListener listener) {
		synchronized (onBatteryChangeListenerList) {
			onBatteryChangeListenerList.remove(listener);
		}
	}

	/**
	 * 电量变化
	 */
	public static void notifyBatteryLevelChange(int batteryLevel) {
		for (OnBatteryChangeListener listener : getListeners()) {
			// A listener that throws is logged and skipped, so the remaining listeners still get
			// the event.
			try {
				listener.onBatteryLevelChange(batteryLevel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 充电状态变化
	 */
	public static void notifyBatteryIsCharging(boolean isCharging) {
		for (OnBatteryChangeListener listener : getListeners()) {
			try {
				listener.onBatteryIsCharging(isCharging);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 接上（true）或拔掉（false）电源
	 */
	public static void notifyDeviceOpenCharging(boolean isOpenCharging) {
		for (OnBatteryChangeListener listener : getListeners()) {
			try {
				listener.onDeviceOpenCharging(isOpenCharging);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static List<OnBatteryChangeListener> getListeners() {
		synchronized (onBatteryChangeListenerList) {
			// The copy is made under the lock, and the notify methods then run outside it.
			return new ArrayList<OnBatteryChangeListener>(onBatteryChangeListenerList);
		}
	}
}
