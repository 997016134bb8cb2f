/*
 * Sends commands to the router's own ubus objects for login, basic info, Wi-Fi, rates, connected
 * devices, USB storage, speed tests, reset and firmware. authentication logs in on the anonymous
 * session and stores the returned id in routerSessionId. The private excuteRouterCmd overload then
 * sends that id on every later call, so login must come first. Query methods fill a response from
 * the reply and mark it FAILED when a required field is missing. Setters only send arguments and
 * return what excuteRouterCmd recorded. checkRouterNet blocks the calling thread while it polls
 * the speed test and reports through a callback.
 */
package com.priviren.xcloud.services.impl;

import android.content.Context;

import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.basic.RouterBasicInfo;
import com.priviren.xcloud.domain.router.basic.RouterConnectDevice;
import com.priviren.xcloud.domain.router.basic.RouterConnectDeviceNew;
import com.priviren.xcloud.domain.router.basic.RouterConnectedDeviceList;
import com.priviren.xcloud.domain.router.basic.RouterConnectedDeviceNewList;
import com.priviren.xcloud.domain.router.basic.RouterLatestVersion;
import com.priviren.xcloud.domain.router.basic.RouterMountedUsbList;
import com.priviren.xcloud.domain.router.basic.RouterTransmissionRate;
import com.priviren.xcloud.domain.router.basic.RouterUpdateStatus;
import com.priviren.xcloud.domain.router.basic.RouterWifiInfo;
import com.priviren.xcloud.type.RouterType;
import com.priviren.xcloud.type.router.CheckRouterNetStatus;
import com.priviren.xcloud.type.router.CheckRouterNetType;
import com.priviren.xcloud.type.router.RouterResponseType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 路由器管理：鉴权、基本信息、无线、速度、连接设备、USB存储、测速、重启及固件升级
 */
public class RouterManger extends RouterBaseService {

	/**
	 * 网络检测的回调
	 */
	public interface CheckRouterNetCallback {
		/**
		 * @param result 延迟为毫秒，速度为B/s
		 * @return false表示取消检测
		 */
		boolean callback(CheckRouterNetType checkType, CheckRouterNetStatus checkStatus, int result);
	}

	// 测速状态：检测中、已结束、出错
	private static final int SPEED_TEST_STATE_CHECKING = 0;
	/**
	 * These values are compared with the "state" field of each xapi.speedtest get_result reply.
	 */
	private static final int SPEED_TEST_STATE_OVER = 1;
	private static final int SPEED_TEST_STATE_ERROR = 2;

	/**
	 * One manager serves the whole app; cacheRouterBasicInfo and routerType live on it.
	 */
	private static RouterManger instance;

	private Context context;

	// 最近一次取得的路由器基本信息
	private RouterBasicInfo cacheRouterBasicInfo;

	// 当前路由器型号
	private RouterType routerType;

	private RouterManger(Context context) {
		// Only the application context is kept, so the static instance does not hold on to
		// whatever context the first caller passed.
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first call's context is used; later arguments are ignored once the instance exists.
	 */
	public static synchronized RouterManger getInstance(Context context) {
		if (instance == null) {
			instance = new RouterManger(context);
		}
		return instance;
	}

	private JSONObject excuteRouterCmd(String object, String method, JSONObject args, RouterBaseResponse response) {
		// Adds the stored context and the current session id, so most methods only name the
		// object, method and arguments.
		return excuteRouterCmd(context, routerSessionId, object, method, args, response);
	}

	/**
	 * 以管理员账号登录路由器，成功后缓存路由器基本信息
	 *
	 * @param deviceKey 路由器设备Key
	 */
	public RouterResponseType authentication(String deviceKey, String userName, String password) {
		RouterBaseResponse response = new RouterBaseResponse();
		JSONObject args = new JSONObject();
		try {
			args.put("username", userName);
			args.put("password", password);
			// This timeout value is sent to the router as it is.
			args.put("timeout", 5000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The login itself has to use the anonymous session because no session id exists yet. On a
		// null reply, the response type set by excuteRouterCmd is returned.
		JSONObject result = excuteRouterCmd(context, UBUS_ANONYMOUS_SESSION, "session", "login", args, response);
		if (result == null) {
			return response.getResponseType();
		}
		try {
			// Every later call in this class sends this session id. A reply without it is reported
			// as FAILED, and the old id is left in place.
			routerSessionId = result.getString("ubus_rpc_session");
		} catch (JSONException e) {
			e.printStackTrace();
			return RouterResponseType.FAILED;
		}
		// The basic info result is not checked, so SUCCESS is returned even when this fails, and
		// the cache then keeps its earlier value.
		getRouterBasicInfo();
		return RouterResponseType.SUCCESS;
	}

	/**
	 * 获取路由器基本信息（型号、固件版本）
	 */
	public RouterBasicInfo getRouterBasicInfo() {
		RouterBasicInfo routerBasicInfo = new RouterBasicInfo();
		// Passes the response itself as the object that excuteRouterCmd fills, because
		// RouterBasicInfo is also a response type.
		JSONObject result = excuteRouterCmd("xapi.basic", "get_basic_info", null, routerBasicInfo);
		if (result != null) {
			try {
				routerBasicInfo.setProductType(result.getString("product_type"));
				routerBasicInfo.setRomVersion(result.getString("rom_version"));
				// The cache is replaced only after both fields parse, so it never holds
				// half-filled info.
				cacheRouterBasicInfo = routerBasicInfo;
			} catch (JSONException e) {
				e.printStackTrace();
				routerBasicInfo.setSuccess(false);
				routerBasicInfo.setResponseType(RouterResponseType.FAILED);
			}
		}
		return routerBasicInfo;
	}

	/**
	 * 最近一次成功取得的路由器基本信息，没有时为null
	 */
	public RouterBasicInfo getCacheRouterBasicInfo() {
		return cacheRouterBasicInfo;
	}

	public RouterType getRouterType() {
		return routerType;
	}

	/**
	 * Only callers set this value; no method in this class reads it.
	 */
	public void setRouterType(RouterType routerType) {
		this.routerType = routerType;
	}

	/**
	 * 获取2.4G无线网络设置
	 */
	public RouterWifiInfo getRouterWifiInfo() {
		RouterWifiInfo routerWifiInfo = new RouterWifiInfo();
		JSONObject args = new JSONObject();
		try {
			// The frequency is fixed to 2.4G, so this query never reads the 5G settings.
			args.put("frequency", RouterConnectDeviceNew.FrequencyType.TYPE_24G.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteRouterCmd("xapi.wifi", "get_wifi_info", args, routerWifiInfo);
		if (result != null) {
			try {
				routerWifiInfo.setSsid(result.getString("ssid"));
				// The reply's "key" field is the Wi-Fi password.
				routerWifiInfo.setPassword(result.getString("key"));
				// The encryption string is mapped back to the enum through getTypeByValue.
				routerWifiInfo.setEncryptionType(RouterWifiInfo.EncryptionType.getTypeByValue(result
						.getString("encryption")));
			} catch (JSONException e) {
				e.printStackTrace();
				routerWifiInfo.setSuccess(false);
				routerWifiInfo.setResponseType(RouterResponseType.FAILED);
			}
		}
		return routerWifiInfo;
	}

	/**
	 * 保存2.4G无线网络设置（名称、密码、加密方式）
	 */
	public RouterBaseResponse setRouterWifiInfo(RouterWifiInfo routerWifiInfo) {
		RouterBaseResponse response = new RouterBaseResponse();
		JSONObject args = new JSONObject();
		try {
			args.put("frequency", RouterConnectDeviceNew.FrequencyType.TYPE_24G.getValue());
			args.put("ssid", routerWifiInfo.getSsid());
			args.put("key", routerWifiInfo.getPassword());
			// A null encryption type throws NullPointerException here before any call is made,
			// because only JSONException is caught.
			args.put("encryption", routerWifiInfo.getEncryptionType().getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reply body is ignored, and the outcome is only what excuteRouterCmd recorded in the
		// response.
		excuteRouterCmd("xapi.wifi", "set_wifi_info", args, response);
		return response;
	}

	/**
	 * 设置指定频段无线网络的加密
	 *
	 * @param isEncrypt true为WPA2-PSK加密，false为不加密
	 * @param password 无线密码
	 */
	public RouterBaseResponse setRouterWiFiEncrypt(RouterConnectDeviceNew.FrequencyType frequencyType, boolean isEncrypt,
			String password) {
		RouterBaseResponse response = new RouterBaseResponse();
		JSONObject args = new JSONObject();
		try {
			args.put("frequency", frequencyType.getValue());
			// Turning encryption off sends the value of OTHER. The password is sent either way.
			args.put("encryption", isEncrypt ? RouterWifiInfo.EncryptionType.WPA2_PSK.getValue()
					: RouterWifiInfo.EncryptionType.OTHER.getValue());
			args.put("key", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		excuteRouterCmd("xapi.wifi", "set_wifi_encrypt", args, response);
		return response;
	}

	/**
	 * 获取路由器当前的上传、下载速度
	 */
	public RouterTransmissionRate getRouterTransmissionRate(RouterTransmissionRate.TransmissionConnectType connectType) {
		RouterTransmissionRate routerTransmissionRate = new RouterTransmissionRate();
		JSONObject args = new JSONObject();
		try {
			// The connect type's value chooses which link's rates the router reports.
			args.put("type", connectType.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteRouterCmd("xapi.network", "get_rate", args, routerTransmissionRate);
		if (result != null) {
			try {
				// Both rates must be present; either one missing marks the whole response FAILED.
				routerTransmissionRate.setUploadRate(result.getInt("upload_rate"));
				routerTransmissionRate.setDownloadRate(result.getInt("download_rate"));
			} catch (JSONException e) {
				e.printStackTrace();
				routerTransmissionRate.setSuccess(false);
				routerTransmissionRate.setResponseType(RouterResponseType.FAILED);
			}
		}
		return routerTransmissionRate;
	}

	/**
	 * 获取连接路由器的设备列表（旧协议）
	 */
	public RouterConnectedDeviceList getRouterConnectedDeviceList() {
		RouterConnectedDeviceList routerConnectedDeviceList = new RouterConnectedDeviceList();
		JSONObject result = excuteRouterCmd("xapi.device", "get_device_list", null, routerConnectedDeviceList);
		if (result != null) {
			try {
				// Any device missing one of the three keys aborts the list, and no partial list is
				// stored.
				JSONArray devices = result.getJSONArray("devices");
				List<RouterConnectDevice> deviceList = new ArrayList<RouterConnectDevice>();
				for (int i = 0; i < devices.length(); i++) {
					JSONObject deviceJson = devices.getJSONObject(i);
					RouterConnectDevice routerConnectDevice = new RouterConnectDevice();
					routerConnectDevice.setMac(deviceJson.getString("mac"));
					routerConnectDevice.setDeviceName(deviceJson.getString("name"));
					routerConnectDevice.setDisabled(deviceJson.getBoolean("disabled"));
					deviceList.add(routerConnectDevice);
				}
				routerConnectedDeviceList.setRouterConnectDeviceList(deviceList);
			} catch (JSONException e) {
				e.printStackTrace();
				routerConnectedDeviceList.setSuccess(false);
				routerConnectedDeviceList.setResponseType(RouterResponseType.FAILED);
			}
		}
		return routerConnectedDeviceList;
	}

	/**
	 * 获取连接路由器的设备列表及各设备的速度、流量（新协议）
	 */
	public RouterConnectedDeviceNewList getRouterDeviceInfo() {
		RouterConnectedDeviceNewList routerConnectedDeviceNewList = new RouterConnectedDeviceNewList();
		JSONObject result = excuteRouterCmd("xapi.device", "get_device_info", null, routerConnectedDeviceNewList);
		if (result != null) {
			try {
				JSONArray devices = result.getJSONArray("devices");
				List<RouterConnectDeviceNew> deviceList = new ArrayList<RouterConnectDeviceNew>();
				for (int i = 0; i < devices.length(); i++) {
					JSONObject deviceJson = devices.getJSONObject(i);
					// The reply fields are passed by position, so this order must match the
					// RouterConnectDeviceNew constructor exactly. Every key is required, and one
					// missing key in any device fails the whole list.
					RouterConnectDeviceNew device = new RouterConnectDeviceNew(deviceJson.getString("mac"),
							deviceJson.getString("ip"), deviceJson.getBoolean("disabled_net"),
							deviceJson.getBoolean("disabled_24g"), deviceJson.getBoolean("disabled_5g"),
							RouterConnectDeviceNew.FrequencyType.getObject(deviceJson.getInt("frequency")),
							deviceJson.getString("name"), deviceJson.getString("nick_name"),
							deviceJson.getLong("connected_time"), deviceJson.getString("brand"),
							deviceJson.getString("type"), deviceJson.getInt("cur_upload_rate"),
							deviceJson.getInt("cur_download_rate"), deviceJson.getInt("average_upload_rate"),
							deviceJson.getInt("average_download_rate"), deviceJson.getInt("peak_upload_rate"),
							deviceJson.getInt("peak_download_rate"), deviceJson.getLong("total_upload_flow"),
							deviceJson.getLong("total_download_flow"), deviceJson.getInt("bandwidth_limit_min"),
							deviceJson.getInt("bandwidth_limit_max"));
					// Each device is itself a response type, so it is marked successful so that
					// callers checking it one by one see it as valid.
					device.setSuccess(true);
					deviceList.add(device);
				}
				routerConnectedDeviceNewList.setRouterConnectDeviceList(deviceList);
			} catch (JSONException e) {
				e.printStackTrace();
				routerConnectedDeviceNewList.setSuccess(false);
				routerConnectedDeviceNewList.setResponseType(RouterResponseType.FAILED);
			}
		}
		return routerConnectedDeviceNewList;
	}

	/**
	 * 禁止或恢复设备访问网络（旧协议）
	 */
	public RouterBaseResponse setDisabledDevice(String mac, boolean isDisabled) {
		RouterBaseResponse response = new RouterBaseResponse();
		JSONObject args = new JSONObject();
		try {
			args.put("mac", mac);
			args.put("disabled", isDisabled);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		excuteRouterCmd("xapi.device", "set_disabled", args, response);
		return response;
	}

	/**
	 * 禁止或恢复设备以其当前频段（2.4G、5G或有线）连接路由器（新协议）
	 */
	public RouterBaseResponse setRouterDeviceDisableConnectRouter(boolean isDisabled, RouterConnectDeviceNew device) {
		RouterBaseResponse response = new RouterBaseResponse();
		JSONObject args = new JSONObject();
		try {
			args.put("mac", device.getMac());
			// The ban applies to the device's current frequency. A device with a null frequency
			// throws NullPointerException before the call.
			args.put("frequency", device.getFrequency().getValue());
			args.put("disabled", isDisabled);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		excuteRouterCmd("xapi.device", "set_frequency_disabled", args, response);
		return response;
	}

	/**
	 * 获取路由器上挂载的USB存储
	 */
	public RouterMountedUsbList getRouterMountedUsbList() {
		RouterMountedUsbList routerMountedUsbList = new RouterMountedUsbList();
		JSONObject result = excuteRouterCmd("xapi.usb", "get_mounted_list", null, routerMountedUsbList);
		if (result != null) {
			try {
				// group_id is read as an int, and all three keys are required for each mounted
				// device.
				JSONArray mounted = result.getJSONArray("mounted");
				List<RouterMountedUsbList.RouterMontedUsbDevice> mountedList = new ArrayList<RouterMountedUsbList.RouterMontedUsbDevice>();
				for (int i = 0; i < mounted.length(); i++) {
					JSONObject usbJson = mounted.getJSONObject(i);
					RouterMountedUsbList.RouterMontedUsbDevice usbDevice = new RouterMountedUsbList.RouterMontedUsbDevice();
					usbDevice.setDeviceName(usbJson.getString("device_name"));
					usbDevice.setAliasName(usbJson.getString("alias_name"));
					usbDevice.setGroupId(usbJson.getInt("group_id"));
					mountedList.add(usbDevice);
				}
				routerMountedUsbList.setMountedList(mountedList);
			} catch (JSONException e) {
				e.printStackTrace();
				routerMountedUsbList.setSuccess(false);
				routerMountedUsbList.setResponseType(RouterResponseType.FAILED);
			}
		}
		return routerMountedUsbList;
	}

	/**
	 * 卸载（弹出）USB存储
	 *
	 * @param aliasName 挂载名
	 */
	public RouterBaseResponse setRouterUnmounteUsb(String aliasName) {
		RouterBaseResponse response = new RouterBaseResponse();
		JSONObject args = new JSONObject();
		try {
			// Unmounting is keyed by the alias name from getRouterMountedUsbList, not by the
			// device name.
			args.put("alias_name", aliasName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		excuteRouterCmd("xapi.usb", "umount", args, response);
		return response;
	}

	/**
	 * 检测路由器外网的延迟、下载速度或上传速度。在调用线程上执行，检测中每隔duration毫秒回调一次结果
	 *
	 * @param checkTime 检测次数
	 * @param duration 查询结果的间隔，单位毫秒
	 */
	public void checkRouterNet(CheckRouterNetType checkType, int checkTime, int duration, CheckRouterNetCallback callback) {
		String type;
		// Any type other than the two rate checks, including the delay check, is sent as "delay".
		switch (checkType) {
		case NET_DOWNLOAD_RATE:
			type = "download";
			break;
		case NET_UPLOAD_RATE:
			type = "upload";
			break;
		default:
			type = "delay";
			break;
		}
		JSONObject args = new JSONObject();
		try {
			args.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This value is kept across polls and rounds, so the final STATUS_OVER reports the last
		// value of the last round. With checkTime 0 the loop never runs, and STATUS_OVER arrives
		// at once with 0.
		int result = 0;
		// Each round starts a fresh test and polls it until it is over. For example, with
		// checkTime 2 and duration 500, each round is started, then polled every 500 ms. After the
		// second round ends, one STATUS_OVER callback follows.
		for (int i = 0; i < checkTime; i++) {
			RouterBaseResponse response = new RouterBaseResponse();
			// If a start fails, the whole check stops with STATUS_ERROR and the later rounds are
			// not tried.
			if (excuteRouterCmd("xapi.speedtest", "start", args, response) == null) {
				callback.callback(checkType, CheckRouterNetStatus.STATUS_ERROR, 0);
				return;
			}
			boolean isOver = false;
			while (!isOver) {
				try {
					Thread.sleep(duration);
				} catch (InterruptedException e) {
					// 被中断视为取消，保留中断状态
					Thread.currentThread().interrupt();
					// A throwaway response is used for stop, so its outcome does not affect what
					// is reported.
					excuteRouterCmd("xapi.speedtest", "stop", args, new RouterBaseResponse());
					callback.callback(checkType, CheckRouterNetStatus.STATUS_CANCELED, result);
					return;
				}
				JSONObject state = excuteRouterCmd("xapi.speedtest", "get_result", args, response);
				// Starts as an error value so that a null reply or a missing field counts as an
				// error.
				int stateValue = SPEED_TEST_STATE_ERROR;
				if (state != null) {
					try {
						stateValue = state.getInt("state");
						result = state.getInt("result");
					} catch (JSONException e) {
						e.printStackTrace();
						stateValue = SPEED_TEST_STATE_ERROR;
					}
				}
				// An error reports 0, not the last value seen, and the callback's return value is
				// ignored.
				if (stateValue == SPEED_TEST_STATE_ERROR) {
					callback.callback(checkType, CheckRouterNetStatus.STATUS_ERROR, 0);
					return;
				} else if (stateValue == SPEED_TEST_STATE_OVER) {
					// Reaching the end of a round only stops polling; no callback is made until
					// all rounds are done.
					isOver = true;
				} else if (stateValue == SPEED_TEST_STATE_CHECKING) {
					// The callback's return value is only consulted while a check is running.
					// Returning false stops the router's test and sends STATUS_CANCELED with the
					// latest value. A state that matches none of the three values just keeps
					// polling.
					if (!callback.callback(checkType, CheckRouterNetStatus.STATUS_CHECKING, result)) {
						excuteRouterCmd("xapi.speedtest", "stop", args, new RouterBaseResponse());
						callback.callback(checkType, CheckRouterNetStatus.STATUS_CANCELED, result);
						return;
					}
				}
			}
		}
		callback.callback(checkType, CheckRouterNetStatus.STATUS_OVER, result);
	}

	/**
	 * 重启或恢复路由器
	 *
	 * @param type 1：重启；0：恢复出厂设置
	 */
	public RouterBaseResponse setRouterReset(int type) {
		RouterBaseResponse response = new RouterBaseResponse();
		JSONObject args = new JSONObject();
		try {
			// The type is sent as given, with no check that it is one of the two documented
			// values.
			args.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		excuteRouterCmd("xapi.system", "reset", args, response);
		return response;
	}

	/**
	 * 由路由器向升级服务器查询该型号的最新固件版本
	 *
	 * @param romVersion 当前固件版本
	 * @param productType 路由器型号
	 */
	public RouterLatestVersion getRouterLatestVersionFromServer(String romVersion, String productType) {
		RouterLatestVersion routerLatestVersion = new RouterLatestVersion();
		JSONObject args = new JSONObject();
		try {
			args.put("rom_version", romVersion);
			args.put("product_type", productType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteRouterCmd("xapi.firmware", "get_latest_version", args, routerLatestVersion);
		if (result != null) {
			try {
				// "status" is required, but "version_code" is read only when present, so it stays
				// unset otherwise.
				routerLatestVersion.setStatus(result.getInt("status"));
				if (result.has("version_code")) {
					routerLatestVersion.setVersionCode(result.getString("version_code"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				routerLatestVersion.setSuccess(false);
				routerLatestVersion.setResponseType(RouterResponseType.FAILED);
			}
		}
		return routerLatestVersion;
	}

	/**
	 * 让路由器下载并刷写最新固件
	 *
	 * @param isForce 已是最新版本时是否仍然刷写
	 */
	public RouterBaseResponse setRouterUpdate(boolean isForce) {
		RouterBaseResponse response = new RouterBaseResponse();
		JSONObject args = new JSONObject();
		try {
			args.put("force", isForce);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only starts the update. Its progress must then be polled through getRouterUpdateStatus.
		excuteRouterCmd("xapi.firmware", "update", args, response);
		return response;
	}

	/**
	 * 获取固件升级的阶段
	 */
	public RouterUpdateStatus getRouterUpdateStatus() {
		RouterUpdateStatus routerUpdateStatus = new RouterUpdateStatus();
		JSONObject result = excuteRouterCmd("xapi.firmware", "get_update_status", null, routerUpdateStatus);
		if (result != null) {
			try {
				// The integer stage is mapped to the Stage enum through getTypeByValue.
				routerUpdateStatus.setStage(RouterUpdateStatus.Stage.getTypeByValue(result.getInt("stage")));
			} catch (JSONException e) {
				e.printStackTrace();
				routerUpdateStatus.setSuccess(false);
				routerUpdateStatus.setResponseType(RouterResponseType.FAILED);
			}
		}
		return routerUpdateStatus;
	}
}
