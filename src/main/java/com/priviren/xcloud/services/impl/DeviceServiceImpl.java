/*
 * Supplies device lists for the UI from three sources: the server's online devices for a user, a
 * LAN search, and the devices a user connected to before, read from a local SQLite table. A
 * broadcast LAN search refreshes its cache itself, while the server cache changes only through
 * setUserDeviceListCache. Both caches are copies guarded by the instance lock, and every read
 * returns a new filtered list. Before lists go out, refreshDeviceConnectStatus marks each device
 * connected, connecting or disconnected against the global connection state, matching keys
 * case-insensitively.
 */
package com.priviren.xcloud.services.impl;

import android.content.Context;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.DeviceConnectedWithUserSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.domain.dtconnection.ConnectServerResponse;
import com.priviren.xcloud.interfaces.DeviceFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备服务：用户的在线设备、局域网设备、用户连接过的设备及其连接状态
 * <p>
 * The last lists read from the server and from the LAN are kept as caches.
 */
public class DeviceServiceImpl {

	/**
	 * 只保留电脑、NAS和路由器，过滤掉摄像头等其他设备
	 */
	public static DeviceFilter deviceFilterForDragon = new DeviceFilter() {
		@Override
		public boolean accept(Device device) {
			int value = device.getDeviceType().getValue();
			return Device.DeviceType.isPC(value) || Device.DeviceType.isNAS(value)
					|| Device.DeviceType.isRouter(value);
		}
	};

	private static DeviceServiceImpl instance;

	private Global global = Global.getInstance();
	/**
	 * 用户的在线设备（最近一次从服务器得到的）
	 */
	private List<Device> userDeviceListCache = new ArrayList<Device>();
	/**
	 * 局域网设备（最近一次查找得到的）
	 */
	private List<Device> lanDeviceListCache = new ArrayList<Device>();

	private DeviceServiceImpl() {
	}

	public static synchronized DeviceServiceImpl getInstance() {
		if (instance == null) {
			instance = new DeviceServiceImpl();
		}
		return instance;
	}

	/**
	 * A null filter accepts every device. The result is always a new list, so a caller changing it
	 * never touches a cache.
	 */
	private static List<Device> filter(List<Device> deviceList, DeviceFilter deviceFilter) {
		List<Device> resultList = new ArrayList<Device>();
		for (Device device : deviceList) {
			if (deviceFilter == null || deviceFilter.accept(device)) {
				resultList.add(device);
			}
		}
		return resultList;
	}

	/**
	 * 保存从服务器得到的用户设备列表，并通知设备列表的监听
	 */
	public void setUserDeviceListCache(List<Device> userDeviceList) {
		synchronized (this) {
			// Copies under the lock, so later changes to the caller's list do not reach the cache.
			// Listeners are then notified outside the lock, with the caller's own list.
			userDeviceListCache = new ArrayList<Device>(userDeviceList);
		}
		global.notifyUserDeviceListChanged(userDeviceList);
	}

	/**
	 * 从服务器得到用户的在线设备
	 * 
	 * @return 失败时为null
	 */
	public List<Device> getOnlineDeviceListByUser(Context context, User user, DeviceFilter deviceFilter) {
		// A missing user or a tourist gets null, the same value as a failed server call.
		if (user == null || user.isTourist()) {
			return null;
		}
		ConnectServerResponse response = ConnectionUtil.connectServer(context, user.getUserName(),
				user.getPassword());
		if (!response.isSuccess()) {
			return null;
		}
		// Filtering happens before the status refresh, so only kept devices are updated. This
		// result is not written to userDeviceListCache.
		List<Device> deviceList = filter(response.getDeviceList(), deviceFilter);
		refreshDeviceConnectStatus(deviceList);
		return deviceList;
	}

	/**
	 * 缓存中用户的在线设备
	 */
	public synchronized List<Device> getUserDeviceListCache(DeviceFilter deviceFilter) {
		return filter(userDeviceListCache, deviceFilter);
	}

	/**
	 * 查找局域网设备
	 * 
	 * @param isOnlyIp true时只查找ip，false时在子网内广播查找
	 */
	public List<Device> getLanDeviceList(Context context, boolean isOnlyIp, String ip, DeviceFilter deviceFilter) {
		// The second argument asks for a broadcast, so it is the inverse of isOnlyIp.
		List<Device> deviceList = ConnectionUtil.findLanDevice(context, !isOnlyIp, ip);
		// Only a broadcast search replaces the LAN cache, so a single-ip lookup never shrinks the
		// cache to one device.
		if (!isOnlyIp) {
			synchronized (this) {
				lanDeviceListCache = new ArrayList<Device>(deviceList);
			}
		}
		return filter(deviceList, deviceFilter);
	}

	/**
	 * 缓存中的局域网设备，不会为null
	 */
	public synchronized List<Device> getLanDeviceListCache(DeviceFilter deviceFilter) {
		return filter(lanDeviceListCache, deviceFilter);
	}

	/**
	 * 用户在本机连接过的设备；在线状态按服务器上的在线设备判断
	 */
	public List<Device> getLocalConnectedDeviceListByUser(Context context, User user) {
		List<Device> deviceList = new ArrayList<Device>();
		// Unlike getOnlineDeviceListByUser, a missing user or tourist gets an empty list, never
		// null.
		if (user == null || user.isTourist()) {
			return deviceList;
		}
		DeviceConnectedWithUserSqliteHelper helper = new DeviceConnectedWithUserSqliteHelper(context);
		List<Device> savedList = helper.getPCDeviceByUserName(user.getUserName());
		helper.close();
		if (savedList == null) {
			return deviceList;
		}
		// Asks the server with no filter so every online device can match. If the server call
		// fails, the cached list is used instead, so the status may be stale but matching still
		// runs.
		List<Device> onlineList = getOnlineDeviceListByUser(context, user, null);
		if (onlineList == null) {
			onlineList = getUserDeviceListCache(null);
		}
		for (Device device : savedList) {
			// Each saved device starts OFFLINE and becomes ONLINE at the first online device whose
			// key matches ignoring case. For example, saved "ab12" matches online "AB12".
			device.setStatus(Device.DeviceOnlineStatus.OFFLINE);
			for (Device onlineDevice : onlineList) {
				if (onlineDevice.getKey().equalsIgnoreCase(device.getKey())) {
					device.setStatus(Device.DeviceOnlineStatus.ONLINE);
					break;
				}
			}
			deviceList.add(device);
		}
		refreshDeviceConnectStatus(deviceList);
		return deviceList;
	}

	/**
	 * 按当前的连接刷新设备的连接状态
	 */
	public void refreshDeviceConnectStatus(List<Device> deviceList) {
		if (deviceList == null) {
			return;
		}
		// The global device objects count only when the matching flag is set, so a leftover
		// connecting or connected device marks nothing.
		Device curDevice = global.isConnected() ? global.getCurConnectedDevice() : null;
		Device connectingDevice = global.isConnecting() ? global.getConnectingDevice() : null;
		for (Device device : deviceList) {
			// When one key is both current and connecting, connected wins. Every other device is
			// set to DISCONNECT, which overwrites any earlier status.
			if (curDevice != null && curDevice.getKey().equalsIgnoreCase(device.getKey())) {
				device.setConnectStatus(Device.DeviceConnectStatus.CONNECTED);
			} else if (connectingDevice != null && connectingDevice.getKey() != null
					&& connectingDevice.getKey().equalsIgnoreCase(device.getKey())) {
				device.setConnectStatus(Device.DeviceConnectStatus.CONNECTING);
			} else {
				device.setConnectStatus(Device.DeviceConnectStatus.DISCONNECT);
			}
		}
	}
}
