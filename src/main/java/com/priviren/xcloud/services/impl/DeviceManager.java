/*
 * Resolves the connected device and serves the dragon-eye camera calls made from the scan screen.
 * getCurrentDevice reads the connection state from the shared global object. getAPIInfoString
 * hands out the camera plugin's ubus object name only for a router, and dragonEyeDeviceScan
 * requires that same name back along with the id from getCurrentDevice. Port mapping needs no such
 * check and sends its command straight over the base service's router session. One lazily created
 * instance is shared through getInstance.
 */
package com.priviren.xcloud.services.impl;

import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeGetCameraListResponse;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.widget.activity.InfoConstants;
import com.priviren.xcloud.widget.activity.ServiceException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备管理：当前连接的设备、设备上的接口信息、龙眼摄像机扫描及端口映射（扫描界面用）。
 * The dragon-eye calls go to the router's camera plugin, ubus object xapi.dragoneye.
 */
public class DeviceManager extends RouterBaseService {

	/** 龙眼插件的ubus对象 */
	private static final String DRAGON_EYE_API = "xapi.dragoneye";

	private static DeviceManager instance;

	private DeviceManager() {
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build their own instance.
	 */
	public static synchronized DeviceManager getInstance() {
		if (instance == null) {
			instance = new DeviceManager();
		}
		return instance;
	}

	/**
	 * 当前连接的设备
	 *
	 * @throws ServiceException when no device is connected
	 */
	public CurrentDevice getCurrentDevice() {
		Device device = global.getCurConnectedDevice();
		// Both the connected flag and a non-null device are needed, so a device object left behind
		// after a disconnect still counts as no device.
		if (!global.isConnected() || device == null) {
			throw new ServiceException("no device connected");
		}
		return new CurrentDevice(device);
	}

	/**
	 * 当前设备上某个接口的信息；设备没有该接口时为null
	 */
	public String getAPIInfoString(Object key) {
		Device device = global.getCurConnectedDevice();
		if (device == null || device.getDeviceType() == null) {
			return null;
		}
		// 龙眼摄像机只在路由器上
		if (InfoConstants.KEY_INFO_DRAGON_EYE.equals(key) && device.getDeviceType().isRouter()) {
			return DRAGON_EYE_API;
		}
		// Any other key, or a device that is not a router, gives null, and callers treat the
		// interface as absent.
		return null;
	}

	/**
	 * 扫描设备上的龙眼摄像机
	 *
	 * @return 摄像机列表（JSON数组），插件没有安装时为null
	 * @throws ServiceException when the device is not the connected one or can't be reached
	 */
	public String dragonEyeDeviceScan(String deviceId, String apiInfo) {
		// The id must equal the connected device's key, and apiInfo must be exactly the name from
		// getAPIInfoString. getCurrentDevice itself throws when nothing is connected, so a
		// disconnected state also ends in ServiceException.
		if (deviceId == null || !deviceId.equals(getCurrentDevice().getDevId()) || !DRAGON_EYE_API.equals(apiInfo)) {
			throw new ServiceException("no dragon eye on device " + deviceId);
		}
		RouterDragonEyeGetCameraListResponse response = RouterDragonEyeManager.getInstance().getCameraList();
		if (response.isGetSuccess()) {
			JSONArray cameras = new JSONArray();
			try {
				// Each camera becomes an object with name, mac and active fields. For example, two
				// cameras give a two-element array, and an empty camera list gives "[]" rather
				// than null.
				for (RouterDragonEyeCamera camera : response.getCameraList()) {
					cameras.put(new JSONObject().put("name", camera.getName()).put("mac", camera.getMac())
							.put("active", camera.getActive()));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return cameras.toString();
		}
		// A missing plugin is not an error: null tells the caller there is nothing to scan, while
		// every other failure throws with the response type in its message.
		if (response.getResponseType() == RouterResponseType.FAILED_PLUGIN_MANAGER_PLUGIN_NOT_INSTALLED) {
			return null;
		}
		throw new ServiceException("dragon eye scan failed: " + response.getResponseType());
	}

	/**
	 * 手动设置龙眼摄像机的端口映射（两个端口，0到65535）
	 */
	public void changeDragonEyePortMapping(Integer port1, Integer port2) {
		RouterBaseResponse response = new RouterBaseResponse();
		JSONObject args = new JSONObject();
		try {
			args.put("port1", port1);
			args.put("port2", port2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		excuteRouterCmd(global.getApplicationContext(), routerSessionId, DRAGON_EYE_API, "set_port_mapping", args,
				response);
		// The command reports its outcome into response, and any outcome other than success
		// becomes a ServiceException.
		if (!response.isSuccess()) {
			throw new ServiceException("dragon eye port mapping failed: " + response.getResponseType());
		}
	}

	/**
	 * 当前连接的设备，devId为设备的key
	 */
	public static class CurrentDevice {
		/**
		 * Exposes only the device's key, under the name devId, so callers compare ids without
		 * reaching into Device.
		 */
		private final Device device;

		CurrentDevice(Device device) {
			this.device = device;
		}

		public String getDevId() {
			return device.getKey();
		}
	}
}
