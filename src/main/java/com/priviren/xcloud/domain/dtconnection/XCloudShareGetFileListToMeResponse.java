/*
 * Parses the file list of a folder shared to the user. After a successful head it reuses
 * parseRemoteFileList from the base class. On failure the list stays empty rather than null.
 */
package com.priviren.xcloud.domain.dtconnection;

import com.priviren.xcloud.domain.RemoteFile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 共享给我的目录下的文件列表（key List），格式与目录列表相同。错误码-3：共享不存在
 */
public class XCloudShareGetFileListToMeResponse extends DTConnectionBaseResponse {

	private static final long serialVersionUID = 1L;

	private List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();

	public List<RemoteFile> getRemoteFileList() {
		return remoteFileList;
	}

	public static XCloudShareGetFileListToMeResponse parse(String inJson) {
		XCloudShareGetFileListToMeResponse response = new XCloudShareGetFileListToMeResponse();
		parseBaseResponse(inJson, response);
		if (response.isSuccess) {
			try {
				JSONObject jsonObject = new JSONObject(inJson);
				// Names are cut from each absolute path and bad entries are skipped inside the
				// base helper.
				response.remoteFileList = parseRemoteFileList(jsonObject.optJSONArray("List"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}
}
