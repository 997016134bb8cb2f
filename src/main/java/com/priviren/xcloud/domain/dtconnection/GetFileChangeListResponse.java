/*
 * Turns the JSON reply to an incremental file-change query into a list of RemoteFileChange
 * records, each tagged with the storage key the caller passes in. It also keeps the server's
 * current timestamp and an ErrorType taken from the base error code. parse fills everything, and
 * the getters only read the result.
 */
package com.priviren.xcloud.domain.dtconnection;

import com.priviren.xcloud.domain.RemoteFileChange;
import com.priviren.xcloud.type.RemoteFileType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取文件的增量状态的响应
 *
 */
public class GetFileChangeListResponse extends DTConnectionBaseResponse {

	private static final long serialVersionUID = 1L;
	/**
	 * 出错的类型
	 */
	private ErrorType errorType = ErrorType.TYPE_ERROR_PARAM;
	/**
	 * 当前的时间戳
	 */
	private String curTimeStamp = "";
	/**
	 * 远程文件变化的列表
	 */
	private List<RemoteFileChange> remoteFileChangeList = new ArrayList<RemoteFileChange>();

	public ErrorType getErrorType() {
		return errorType;
	}

	public String getCurTimeStamp() {
		return curTimeStamp;
	}
	
	public List<RemoteFileChange> getRemoteFileChangeList() {
		return remoteFileChangeList;
	}
	
	/**
	 * Maps the server's numeric codes to named outcomes; getObject scans the values in order and
	 * returns null for a code with no match, such as -2.
	 */
	public enum ErrorType {
		TYPE_SUCCESS(0), 
		TYPE_ERROR_NET(-1), 
		TYPE_ERROR_PARAM(-5),
		TYPE_ERROR_TIME_STAMP(1),
		TYPE_SCANING(2),
		TYPE_NOT_MOUNT_STORAGE_DEVICE(3),
		TYPE_DISK_READONLY(18),
		TYPE_DISK_NOSPACE(19);

		private int value;

		private ErrorType(int value) {
			this.value = value;
		}

		static public ErrorType getObject(int value) {
			for (ErrorType e : ErrorType.values()) {
				if (e.value == value) {
					return e;
				}
			}

			return null;
		}
	}

	public static GetFileChangeListResponse parse(String usbKey, String inJson) {

		GetFileChangeListResponse response = new GetFileChangeListResponse();

		parseBaseResponse(inJson, response);

		// Replaces the TYPE_ERROR_PARAM default, so an unlisted error code leaves errorType null.
		response.errorType = ErrorType.getObject(response.getErrorCode());

		boolean isSuccess = response.isSuccess;

		try {
			if (isSuccess) {

				JSONObject jsonObject = new JSONObject(inJson);

				// Without a "TimeStamp" key, curTimeStamp stays the empty string.
				if (jsonObject.has("TimeStamp")) {
					String curTimeStamp = jsonObject.getString("TimeStamp");
					response.curTimeStamp = curTimeStamp;
				}

				if (jsonObject.has("List")) {

					JSONArray dataListJson = jsonObject.getJSONArray("List");

					// A bad entry throws inside this loop and ends it through the outer catch,
					// keeping what came before: if the third of five entries lacks "FileSize", the
					// list holds the first two.
					for (int i = 0; i < dataListJson.length(); ++i) {
						JSONObject dataJson = (JSONObject) dataListJson.get(i);

						String fileAbsPath = dataJson.getString("FileName");
						long fileSize = dataJson.getLong("FileSize");
						RemoteFileType fileType = RemoteFileType
								.getObject(dataJson.getInt("FileType"));
						String modifyTime = dataJson.getString("ModifyTime");
						RemoteFileChange.OperateType operateType = RemoteFileChange.OperateType.getObject(dataJson
								.getInt("OpType"));

						RemoteFileChange remoteFileChange = new RemoteFileChange(
								usbKey,
								fileAbsPath, 
								fileSize, 
								fileType, 
								modifyTime,
								operateType);
						

						response.remoteFileChangeList.add(remoteFileChange);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
}
