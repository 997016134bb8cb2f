/*
 * Turns the native client's JSON answers into response objects. A subclass calls parseBaseResponse
 * to fill the shared head, then reads its own payload only when isSuccess is true. The static list
 * helpers turn JSON arrays into RemoteFile and Device lists and skip any entry that fails to
 * parse, so one bad entry does not fail the whole list. The fields are protected so that subclass
 * parse methods can write them directly.
 */
package com.priviren.xcloud.domain.dtconnection;

import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.type.RemoteFileType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 底层返回的JSON的公共部分
 * <p>
 * Every answer of the native client carries the same head:
 * {"Success":bool, "ErrorCode":int, "ErrorMessage":str, "Id":str, "CreateTime":long,
 * "LastUpdateTime":long}. Only Success and ErrorCode are always sent. Error codes shared by all
 * answers: 0 ok, -1 network error, -3 the asked object does not exist.
 */
public class DTConnectionBaseResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 网络错误
	 */
	public static final int ERROR_CODE_NET = -1;

	/**
	 * Starts false, so a response that was never parsed, or whose JSON failed, reads as failed.
	 */
	protected boolean isSuccess = false;
	/**
	 * An answer that cannot be read counts as a network error.
	 */
	protected int errorCode = ERROR_CODE_NET;
	protected String errorMessage;
	protected String id;
	protected long createTime;
	protected long lastUpdateTime;

	public DTConnectionBaseResponse() {
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Fills the common head of response from inJson. A null or unreadable answer leaves the
	 * response failed with ERROR_CODE_NET.
	 */
	protected static void parseBaseResponse(String inJson, DTConnectionBaseResponse response) {
		if (inJson == null) {
			return;
		}
		// If the text is not valid JSON, the constructor throws before any field is written, so
		// the defaults survive. A key missing from valid JSON falls back to its opt default
		// instead.
		try {
			JSONObject jsonObject = new JSONObject(inJson);
			response.isSuccess = jsonObject.optBoolean("Success", false);
			// A readable answer without ErrorCode still carries -1, even when Success is true.
			response.errorCode = jsonObject.optInt("ErrorCode", ERROR_CODE_NET);
			response.errorMessage = jsonObject.optString("ErrorMessage", null);
			response.id = jsonObject.optString("Id", null);
			response.createTime = jsonObject.optLong("CreateTime", 0L);
			response.lastUpdateTime = jsonObject.optLong("LastUpdateTime", 0L);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the common head of an answer.
	 */
	public static DTConnectionBaseResponse parse(String inJson) {
		DTConnectionBaseResponse response = new DTConnectionBaseResponse();
		parseBaseResponse(inJson, response);
		return response;
	}

	/**
	 * Reads a file list: [{"FileName":absolute path, "FileSize":long, "FileType":int,
	 * "ModifyTime":str, "IsHidden":bool}]. FileType is a RemoteFileType value (0 is a folder);
	 * other files send -1. A bad entry is skipped.
	 */
	public static List<RemoteFile> parseRemoteFileList(JSONArray listJson) {
		// A fresh list is always returned and never null, so callers can iterate it directly even
		// for a null array.
		List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();
		if (listJson == null) {
			return remoteFileList;
		}
		for (int i = 0; i < listJson.length(); i++) {
			try {
				// getJSONObject and getString throw when the entry is not an object or FileName is
				// missing, which drops only this entry.
				JSONObject fileJson = listJson.getJSONObject(i);
				String absolutePath = fileJson.getString("FileName");
				RemoteFileType remoteFileType = RemoteFileType.getObject(fileJson.optInt("FileType", -1));

				RemoteFile remoteFile = new RemoteFile();
				remoteFile.setAbsolutePath(absolutePath);
				// 文件名为路径的最后一段
				String name = absolutePath;
				// Example: "/data/movies/a.mp4" has its last '/' at index 12, so the name becomes
				// "a.mp4". A path ending in '/', such as "/data/", or one with no '/' keeps the
				// whole path as its name.
				int index = absolutePath.lastIndexOf('/');
				if (index >= 0 && index < absolutePath.length() - 1) {
					name = absolutePath.substring(index + 1);
				}
				remoteFile.setName(name);
				// Only a type equal to TYPE_DIR marks the entry as a directory.
				remoteFile.setDirectory(remoteFileType == RemoteFileType.TYPE_DIR);
				remoteFile.setRemoteFileType(remoteFileType);
				remoteFile.setSize(fileJson.optLong("FileSize", 0L));
				// When IsHidden is absent, a name starting with '.', such as ".config", counts as
				// hidden.
				remoteFile.setHidden(fileJson.optBoolean("IsHidden", name.startsWith(".")));
				remoteFile.setModifyTime(fileJson.optString("ModifyTime", null));
				remoteFileList.add(remoteFile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return remoteFileList;
	}

	/**
	 * Reads a device list in the form of the login answer: [{"WorkName", "IP", "PubPort",
	 * "OsType", "Uuid"}], plus "Mac" and "Version" where the device sends them. A bad entry is
	 * skipped.
	 */
	public static List<Device> parseDeviceList(JSONArray listJson, boolean isLanDevice) {
		List<Device> deviceList = new ArrayList<Device>();
		if (listJson == null) {
			return deviceList;
		}
		for (int i = 0; i < listJson.length(); i++) {
			try {
				// A missing or wrongly typed WorkName, IP, PubPort, OsType or Uuid throws and
				// skips the device. Mac and Version default to "" and 0.
				JSONObject deviceJson = listJson.getJSONObject(i);
				Device device = new Device();
				device.setName(deviceJson.getString("WorkName"));
				device.setIp(deviceJson.getString("IP"));
				device.setPort(deviceJson.getInt("PubPort"));
				device.setDeviceType(Device.DeviceType.getTypeByValue(deviceJson.getInt("OsType")));
				device.setKey(deviceJson.getString("Uuid"));
				device.setMac(deviceJson.optString("Mac", ""));
				device.setXcloudVerion(deviceJson.optInt("Version", 0));
				// Every parsed device is stamped with the caller's LAN flag and marked online,
				// because the answer itself carries neither.
				device.setLanDevice(isLanDevice);
				device.setStatus(Device.DeviceOnlineStatus.ONLINE);
				deviceList.add(device);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return deviceList;
	}
}
