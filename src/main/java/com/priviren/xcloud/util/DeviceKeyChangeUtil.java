/*
 * Looks up the current user's sync device number in the sync-device database and broadcasts
 * changes of it to registered listeners. The static listener list is locked for registering,
 * unregistering and copying. onDeviceKeyChanged calls each listener on a copy, outside the lock,
 * so a listener may unregister itself during its call.
 */
package com.priviren.xcloud.util;

import android.content.Context;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.database.SyncDeviceSqLiteHelper;
import com.priviren.xcloud.domain.SyncDevice;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.OnDeviceKeyChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步设备（照片同步到的设备）的唯一编号
 */
public class DeviceKeyChangeUtil {

	private static final List<OnDeviceKeyChangedListener> onDeviceKeyChangedListenerList = new ArrayList<OnDeviceKeyChangedListener>();

	/**
	 * 当前用户的同步设备的唯一编号，没有用户或没有同步设备时为null
	 */
	public static String getDeviceUniqueNum(Context context) {
		User user = Global.getInstance().getUser();
		if (context == null || user == null) {
			return null;
		}
		// A new helper is made for each call and closed in finally, even when the query throws.
		SyncDeviceSqLiteHelper helper = new SyncDeviceSqLiteHelper(context);
		try {
			SyncDevice syncDevice = helper.selectSyncDeviceByUserId(user.getId());
			return syncDevice == null ? null : syncDevice.getDeviceUniqueNum();
		} finally {
			helper.close();
		}
	}

	/**
	 * 同步设备改变后调用，通知所有监听
	 */
	public static void onDeviceKeyChanged(String deviceKey) {
		List<OnDeviceKeyChangedListener> listeners;
		synchronized (onDeviceKeyChangedListenerList) {
			listeners = new ArrayList<OnDeviceKeyChangedListener>(onDeviceKeyChangedListenerList);
		}
		for (OnDeviceKeyChangedListener listener : listeners) {
			try {
				// A listener that throws is logged and does not stop the other listeners.
				listener.deviceKeyChanged(deviceKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void registerOnDeviceKeyChangedListener(OnDeviceKeyChangedListener listener) {
		synchronized (onDeviceKeyChangedListenerList) {
			// Null and already registered listeners are ignored.
			if (listener != null && !onDeviceKeyChangedListenerList.contains(listener)) {
				onDeviceKeyChangedListenerList.add(listener);
			}
		}
	}

	public static void unregisterOnDeviceKeyChangedListener(OnDeviceKeyChangedListener listener) {
		synchronized (onDeviceKeyChangedListenerList) {
			onDeviceKeyChangedListenerList.remove(listener);
		}
	}
}
