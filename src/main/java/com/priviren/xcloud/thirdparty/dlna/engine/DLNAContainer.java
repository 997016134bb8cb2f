/*
 * Keeps one shared registry of discovered DLNA devices and of the device chosen for playback.
 * addDevice and removeDevice may be called from any thread, because they post their work to the
 * main looper. There, devices are matched by UDN, the list is changed and the single
 * DeviceChangeListener is told. Selection goes straight through setSelectedDevice, which notifies
 * every registered DeviceConnectChangedListener once before and once after the field changes.
 */
package com.priviren.xcloud.thirdparty.dlna.engine;

import android.os.Handler;
import android.os.Looper;

import org.teleal.cling.model.meta.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * 已发现的DLNA播放设备及当前选中的设备
 * <p>
 * The device list is changed only on the main thread, so an adapter holding it never sees it
 * change between two layouts; the change listener is called right after each change.
 */
public class DLNAContainer {

	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one registry.
	 */
	private static DLNAContainer instance;

	private final List<Device> devices = new ArrayList<Device>();
	private Device selectedDevice;
	private DeviceChangeListener deviceChangeListener;
	private final List<DeviceConnectChangedListener> deviceConnectChangedListeners = new ArrayList<DeviceConnectChangedListener>();
	/**
	 * Bound to the main looper; every list change runs in a Runnable posted here, in posting
	 * order.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private DLNAContainer() {
	}

	public static synchronized DLNAContainer getInstance() {
		if (instance == null) {
			instance = new DLNAContainer();
		}
		return instance;
	}

	/**
	 * The live list; read it on the main thread.
	 */
	public List<Device> getDevices() {
		return devices;
	}

	/**
	 * Adds a found device. One already known by its UDN is kept as it is, so the objects handed
	 * out stay the same.
	 */
	public void addDevice(final Device device) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Compared by UDN string rather than by object identity, so a second announcement
				// of the same device is dropped and no listener is called.
				if (indexOf(device.getIdentity().getUdn().getIdentifierString()) < 0) {
					devices.add(device);
					notifyDeviceChange(device);
				}
			}
		});
	}

	/**
	 * Removes a device that went away; when it was selected, the selection is cleared.
	 */
	public void removeDevice(final Device device) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				int index = indexOf(device.getIdentity().getUdn().getIdentifierString());
				if (index >= 0) {
					// Removes the stored object at the found index, which may be a different
					// instance from the argument that carries the same UDN.
					Device removed = devices.remove(index);
					// Compared by reference with the selection; clearing it runs the
					// connect-changed listeners before the device-change listener.
					if (removed == selectedDevice) {
						setSelectedDevice(null);
					}
					notifyDeviceChange(removed);
				}
			}
		});
	}

	/**
	 * Linear scan that returns the first position whose UDN string equals udn, or -1; addDevice's
	 * check keeps UDNs unique in the list.
	 */
	private int indexOf(String udn) {
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getIdentity().getUdn().getIdentifierString().equals(udn)) {
				return i;
			}
		}
		return -1;
	}

	private void notifyDeviceChange(Device device) {
		if (deviceChangeListener != null) {
			deviceChangeListener.onDeviceChange(device);
		}
	}

	public Device getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * Every registered listener hears of the change before and after it is made.
	 */
	public void setSelectedDevice(Device device) {
		// preDevice is passed to both rounds; setting the same device again still notifies.
		Device preDevice = selectedDevice;
		List<DeviceConnectChangedListener> listeners;
		synchronized (deviceConnectChangedListeners) {
			// Copied under the lock so a listener may register or unregister during the callbacks
			// without changing this round.
			listeners = new ArrayList<DeviceConnectChangedListener>(deviceConnectChangedListeners);
		}
		for (DeviceConnectChangedListener listener : listeners) {
			listener.onDeviceConnecteChangeBefore(preDevice, device);
		}
		selectedDevice = device;
		for (DeviceConnectChangedListener listener : listeners) {
			listener.onDeviceConnecteChanged(preDevice, device);
		}
	}

	public void setDeviceChangeListener(DeviceChangeListener deviceChangeListener) {
		this.deviceChangeListener = deviceChangeListener;
	}

	public void registerDeviceConnectChangedListener(DeviceConnectChangedListener listener) {
		synchronized (deviceConnectChangedListeners) {
			// Null and already registered listeners are ignored, so each listener is called at
			// most once per change.
			if (listener != null && !deviceConnectChangedListeners.contains(listener)) {
				deviceConnectChangedListeners.add(listener);
			}
		}
	}

	public void unregisterDeviceConnectChangedListener(DeviceConnectChangedListener listener) {
		synchronized (deviceConnectChangedListeners) {
			deviceConnectChangedListeners.remove(listener);
		}
	}

	/**
	 * 设备列表变化（发现或离开）
	 */
	public interface DeviceChangeListener {
		public void onDeviceChange(Device device);
	}

	/**
	 * 选中的设备变化
	 */
	public interface DeviceConnectChangedListener {
		public void onDeviceConnecteChangeBefore(Device preConnectedDevice, Device curConnnectedDevice);

		public void onDeviceConnecteChanged(Device preConnectedDevice, Device curConnnectedDevice);
	}
}
