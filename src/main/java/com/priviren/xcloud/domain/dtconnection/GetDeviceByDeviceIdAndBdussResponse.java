/*
 * Reads a device lookup answer: first the shared head, then, on success only, the List array as
 * non-LAN devices.
 */
package com.priviren.xcloud.domain.dtconnection;

import com.priviren.xcloud.domain.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 通过设备ID和BDUSS查询设备的响应，设备列表的格式与登录时相同（key List）
 */
public class GetDeviceByDeviceIdAndBdussResponse extends DTConnectionBaseResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty and is replaced only by a successful parse, so a failed answer gives an empty
	 * list, never null.
	 */
	private List<Device> deviceList = new ArrayList<Device>();

	public List<Device> getDeviceList() {
		return deviceList;
	}

	/**
	 * The devices are read only on success; they are reached over the internet.
	 */
	public static GetDeviceByDeviceIdAndBdussResponse parse(String inJson) {
		GetDeviceByDeviceIdAndBdussResponse response = new GetDeviceByDeviceIdAndBdussResponse();
		parseBaseResponse(inJson, response);
		if (response.isSuccess) {
			try {
				// The text is parsed a second time here because parseBaseResponse keeps no parsed
				// object.
				JSONObject jsonObject = new JSONObject(inJson);
				response.deviceList = parseDeviceList(jsonObject.optJSONArray("List"), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}
}
