/*
 * Builds the login reply from a JSON string. The shared base fields are read first. On success,
 * each entry of the "List" array becomes a remote, online Device that must pass the global device
 * filter. The "UserInfo" object then becomes a User, and the base error code is mapped to a
 * LoginResult. parse is what fills these fields from JSON, and toString leaves out the user.
 */
package com.priviren.xcloud.domain.dtconnection;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.DeviceFilter;
import com.priviren.xcloud.type.LoginResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectServerResponse extends DTConnectionBaseResponse {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts as FAILED_OTHER and stays so unless parse maps a known error code; parse always
	 * overwrites it at its end.
	 */
	LoginResult loginResult = LoginResult.FAILED_OTHER;
	/**
	 * 获取user信息，key UserInfo
	 * 获取设备列表， key List
	 */
	List<Device> deviceList = new ArrayList<Device>();
	/**
	 * Null until parse finds a "UserInfo" object and reads all four of its keys.
	 */
	private User userInfo;
	
	public User getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(User userInfo) {
		this.userInfo = userInfo;
	}

	public List<Device> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<Device> deviceList) {
		this.deviceList = deviceList;
	}

	public LoginResult getLoginResult() {
		return loginResult;
	}

	public void setLoginResult(LoginResult loginResult) {
		this.loginResult = loginResult;
	}

	@Override
	public String toString() {
		return "ConnectServerResponse [loginResult=" + loginResult
				+ ", deviceList=" + deviceList + ", isSuccess=" + isSuccess
				+ ", errorCode=" + errorCode + ", errorMessage=" + errorMessage
				+ ", id=" + id + ", createTime=" + createTime
				+ ", lastUpdateTime=" + lastUpdateTime + "]";
	}

	/**
	 * parseBaseResponse must run first, since the isSuccess flag and error code it sets decide
	 * whether devices are read and which LoginResult is chosen.
	 */
	public static ConnectServerResponse parse(String inJson) {
		ConnectServerResponse connectServerResponse = new ConnectServerResponse();
		
		// 添加通用的response
		parseBaseResponse(inJson, connectServerResponse);
		
		LoginResult loginResult = LoginResult.FAILED_OTHER;
		
		try {
			JSONObject jsonObject = new JSONObject(inJson);
			// Devices are read only on success; the user info and login result below are handled
			// whatever isSuccess is.
			if (connectServerResponse.isSuccess) {
				if(jsonObject.has("List"))
				{
					JSONArray listJson = (JSONArray)jsonObject.get("List");
					// The filter is fetched once and applied to every entry; a null filter lets
					// all devices through.
					DeviceFilter deviceFilter = Global.getInstance().getDeviceFilter();
					
					int size = listJson.length();
					
					for (int i = 0; i < size; i++) {
						// An entry with a missing key or a wrong type is skipped; the others are kept.
						try {
							JSONObject deviceJson = (JSONObject)listJson.get(i);
							String deviceName = deviceJson.getString("WorkName");
							String deviceIP = deviceJson.getString("IP");
							int devicePort = deviceJson.getInt("PubPort");
							int deviceType = deviceJson.getInt("OsType");
							String deviceUUID = deviceJson.getString("Uuid");
						
							Device device = new Device();
							device.setName(deviceName);
							device.setIp(deviceIP);
							device.setPort(devicePort);
						
							// 服务器的设备类型和我们的类型不一样。需要转换下
							device.setDeviceType(Device.DeviceType.getTypeByValue(deviceType));
							device.setKey(deviceUUID);
							// 远程设备
							device.setLanDevice(false);
							// 认为设备是在线状态
							device.setStatus(Device.DeviceOnlineStatus.ONLINE);
						
							if (null != deviceFilter) {
								if (deviceFilter.accept(device)) {
									// 如果符合过滤
									connectServerResponse.getDeviceList().add(device);
								}
							} else {
								// 如果不进行过滤
								connectServerResponse.getDeviceList().add(device);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// 保存用户登陆时返回的信息
			User userInfo = new User();
			// If any of the four user keys is missing, getString throws JSONException, which jumps
			// to the outer catch and skips the error-code mapping, so the result stays
			// FAILED_OTHER even for an error code of 0.
			if(jsonObject.has("UserInfo"))
			{
				JSONObject listJson = (JSONObject)jsonObject.get("UserInfo");
				userInfo.setUserName(listJson.getString("UserName"));
				userInfo.setUserEmail(listJson.getString("UserEmail"));
				userInfo.setMobilePhone(listJson.getString("UserMobilephone"));
				userInfo.setUserId(listJson.getString("UserID"));
				connectServerResponse.setUserInfo(userInfo);
			}
			
			/*
			 * 登陆时判断结果成功或失败的具体类型
			 */
			int errorCode = connectServerResponse.getErrorCode();
			// Codes 0, -1, -2 and -3 each have their own result; any other code, for example -4,
			// keeps FAILED_OTHER.
			if (0 == errorCode) {
				// 设备不在线时连接成功
				loginResult = LoginResult.SUCCESS_NOT_CONNECTED;
			} else if (-2 == errorCode) {
				loginResult = LoginResult.FAILED_USERNAME_PASSWORD_ERROR;
			} else if (-3 == errorCode) {
				loginResult = LoginResult.FAILED_NO_DEVICE;
			} else if(-1 == errorCode) {
				loginResult = LoginResult.FAILED_NET_ERROR;
			}
		
		} catch (JSONException e) {
		}
		
		// Reached whether or not the JSON parsed, so input that is not valid JSON still returns a
		// response with FAILED_OTHER and an empty device list.
		connectServerResponse.setLoginResult(loginResult);
		
		return connectServerResponse;
	}
	
}
