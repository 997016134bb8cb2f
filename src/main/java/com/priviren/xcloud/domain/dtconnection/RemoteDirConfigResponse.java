/*
 * Reads the remote directory configuration from a JSON reply into a map and sets an ErrorType from
 * the base error code. parse copies the six known keys of the "Config_Dir" object.
 * getRemoteDirConfigMap returns the map itself, so callers see and can change the stored entries.
 */
package com.priviren.xcloud.domain.dtconnection;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取大脑旋风远端的配置文件信息
 *
 */
public class RemoteDirConfigResponse extends DTConnectionBaseResponse {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 远端的配置文件信息
	 */
	Map<String, String> remoteDirConfigMap = new HashMap<String, String>();
	private ErrorType errorType;

	public Map<String, String> getRemoteDirConfigMap() {
		return remoteDirConfigMap;
	}
	
	/**
	 * Here 1 means TYPE_SUCCESS and 0 means TYPE_FAILED; getObject returns null for any code not
	 * listed, such as -1.
	 */
	public enum ErrorType {
		TYPE_SUCCESS(1), 
		TYPE_FAILED(0),
		TYPE_NOT_MOUNT(2),
		;

		int value;
		private ErrorType(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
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

	public ErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	public static RemoteDirConfigResponse parse(String inJson) {

		RemoteDirConfigResponse response = new RemoteDirConfigResponse();

		parseBaseResponse(inJson, response);

		// An error code of 0 therefore becomes TYPE_FAILED, and a code outside 0 to 2 leaves
		// errorType null.
		response.setErrorType(ErrorType.getObject(response.getErrorCode()));
		
		boolean isSuccess = response.isSuccess;

		try {
			if (isSuccess) {

				JSONObject jsonObject = new JSONObject(inJson);

				// Each known key is stored under its name wrapped in dollar signs, for example
				// "DEFAULT_PIC" becomes "$DEFAULT_PIC$"; absent keys are skipped and unknown keys
				// are ignored.
				if (jsonObject.has("Config_Dir")) {
					
					JSONObject configJson = jsonObject.getJSONObject("Config_Dir");
					
					if (configJson.has("DEFAULT")) {
						String value = configJson.getString("DEFAULT");
						response.remoteDirConfigMap.put("$DEFAULT$", value);
					}
					
					if (configJson.has("DEFAULT_DOC")) {
						String value = configJson.getString("DEFAULT_DOC");
						response.remoteDirConfigMap.put("$DEFAULT_DOC$", value);
					}
					
					if (configJson.has("DEFAULT_INSTANT")) {
						String value = configJson.getString("DEFAULT_INSTANT");
						response.remoteDirConfigMap.put("$DEFAULT_INSTANT$", value);
					}
					
					if (configJson.has("DEFAULT_MUSIC")) {
						String value = configJson.getString("DEFAULT_MUSIC");
						response.remoteDirConfigMap.put("$DEFAULT_MUSIC$", value);
					}
					
					if (configJson.has("DEFAULT_PIC")) {
						String value = configJson.getString("DEFAULT_PIC");
						response.remoteDirConfigMap.put("$DEFAULT_PIC$", value);
					}
					
					if (configJson.has("DEFAULT_VIDEO")) {
						String value = configJson.getString("DEFAULT_VIDEO");
						response.remoteDirConfigMap.put("$DEFAULT_VIDEO$", value);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The map stays empty when isSuccess is false, when the input is not valid JSON, or when
		// "Config_Dir" is absent.
		return response;
	}

}
