/*
 * Parses the devices shared to the user. After the shared head, each List entry becomes a
 * ShareDev. Its folders are read by XCloudShareGetDirListFromMeResponse.parseShareFileInfoList, so
 * both answers share one folder format.
 */
package com.priviren.xcloud.domain.dtconnection;

import com.priviren.xcloud.domain.ShareDev;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 共享给我的设备列表，每台设备带有它共享的目录
 * <p>
 * List: [{"Uuid":str, "WorkName":str, "Online":bool, "UserName":sharing account,
 * "FileList":[shared folder...]}], the folders in the form of XCloudShareGetDirListFromMeResponse.
 * A device shared by two accounts comes once per account. Error -3: the share code does not exist.
 */
public class XCloudShareGetDevListToMeResponse extends DTConnectionBaseResponse {

	private static final long serialVersionUID = 1L;

	private List<ShareDev> shareDevList = new ArrayList<ShareDev>();

	public List<ShareDev> getShareDevList() {
		return shareDevList;
	}

	public static XCloudShareGetDevListToMeResponse parse(String inJson) {
		XCloudShareGetDevListToMeResponse response = new XCloudShareGetDevListToMeResponse();
		parseBaseResponse(inJson, response);
		if (response.isSuccess) {
			try {
				JSONObject jsonObject = new JSONObject(inJson);
				JSONArray listJson = jsonObject.optJSONArray("List");
				if (listJson != null) {
					// Unlike the list helpers, a bad entry here, such as a missing Uuid or a
					// non-object, throws out of the whole loop. The devices read before it are
					// kept and the rest are dropped.
					for (int i = 0; i < listJson.length(); i++) {
						JSONObject devJson = listJson.getJSONObject(i);
						ShareDev shareDev = new ShareDev();
						shareDev.setSharedDeviceUUID(devJson.getString("Uuid"));
						// Only Uuid is required. The name and the account default to "", Online
						// defaults to false, and a missing FileList gives an empty folder list.
						shareDev.setSharedDeviceDesc(devJson.optString("WorkName", ""));
						shareDev.setOnline(devJson.optBoolean("Online", false));
						shareDev.setShareUserAccount(devJson.optString("UserName", ""));
						shareDev.setFileInfoList(XCloudShareGetDirListFromMeResponse
								.parseShareFileInfoList(devJson.optJSONArray("FileList")));
						response.shareDevList.add(shareDev);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}
}
