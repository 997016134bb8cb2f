/*
 * Parses the list of folders the user shares out. parseShareFileInfoList is public and static so
 * that the device-list answer can reuse it for each device's FileList. parse applies it to the
 * top-level List only after a successful head.
 */
package com.priviren.xcloud.domain.dtconnection;

import com.priviren.xcloud.domain.ShareFileInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我共享出去的目录列表（key List）
 */
public class XCloudShareGetDirListFromMeResponse extends DTConnectionBaseResponse {

	private static final long serialVersionUID = 1L;

	private List<ShareFileInfo> shareFileInfoList = new ArrayList<ShareFileInfo>();

	public List<ShareFileInfo> getShareFileInfoList() {
		return shareFileInfoList;
	}

	/**
	 * Reads shared folders: [{"FileName":name, "FilePath":path, "ShareKey":code,
	 * "ShareUsers":[user name...]}]. A bad entry is skipped.
	 */
	public static List<ShareFileInfo> parseShareFileInfoList(JSONArray listJson) {
		// Never returns null: a null array gives an empty list.
		List<ShareFileInfo> shareFileInfoList = new ArrayList<ShareFileInfo>();
		if (listJson == null) {
			return shareFileInfoList;
		}
		for (int i = 0; i < listJson.length(); i++) {
			try {
				// FileName and FilePath are required. If either is missing, the exception skips
				// only this folder and keeps the others.
				JSONObject infoJson = listJson.getJSONObject(i);
				ShareFileInfo shareFileInfo = new ShareFileInfo();
				shareFileInfo.setFileName(infoJson.getString("FileName"));
				shareFileInfo.setFilePath(infoJson.getString("FilePath"));
				shareFileInfo.setShareCode(infoJson.optString("ShareKey", null));
				// A folder without ShareUsers gets an empty user list rather than null.
				List<String> shareUserList = new ArrayList<String>();
				JSONArray usersJson = infoJson.optJSONArray("ShareUsers");
				if (usersJson != null) {
					for (int j = 0; j < usersJson.length(); j++) {
						shareUserList.add(usersJson.getString(j));
					}
				}
				shareFileInfo.setShareUserList(shareUserList);
				shareFileInfoList.add(shareFileInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return shareFileInfoList;
	}

	public static XCloudShareGetDirListFromMeResponse parse(String inJson) {
		XCloudShareGetDirListFromMeResponse response = new XCloudShareGetDirListFromMeResponse();
		parseBaseResponse(inJson, response);
		if (response.isSuccess) {
			try {
				JSONObject jsonObject = new JSONObject(inJson);
				// The list is replaced only here, so it stays empty whenever the head reports
				// failure.
				response.shareFileInfoList = parseShareFileInfoList(jsonObject.optJSONArray("List"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}
}
