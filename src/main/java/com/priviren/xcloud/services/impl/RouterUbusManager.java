/*
 * Builds ubus JSON-RPC 2.0 "call" requests for a router and turns the replies into response
 * objects, booleans or an int. Every method wraps a four-element params array (session slot,
 * object path, method name, argument object) in the same envelope, sends it, and reads the reply's
 * result array: element 0 is the ubus error code and element 1 the payload object. Most calls go
 * through ConnectionUtil.excuteUbusCmd, while login and config copy post directly to the URL from
 * getUrl. The shared instance keeps no per-call state, so calls are independent. The only ordering
 * is that RouterUbusCopyRouterConfig and getRouterXcloudUbusLanIp put a caller-supplied session id
 * in the session slot, such as the one routerUBusLogin reads from ubus_rpc_session.
 */
package com.priviren.xcloud.services.impl;

import android.text.TextUtils;

import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.dtconnection.GetXunleiInfoResponse;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInfo;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalledList;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerPlugin;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerStatus;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerStatusList;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginRunStatus;
import com.priviren.xcloud.domain.router.ubus.RouterFwDownLoadResponse;
import com.priviren.xcloud.domain.router.ubus.RouterFwUpGradeResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusAutoUpGradeResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusAutoUpGradestate;
import com.priviren.xcloud.domain.router.ubus.RouterUbusCopyRouterConfigResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusGetLanIpResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusGetVersionResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusLoginResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusStopDownLoadFwResponse;
import com.priviren.xcloud.type.RouterUbusErrorType;
import com.priviren.xcloud.type.router.RouterPluginResponseType;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits getRouterAddress and parseBaseResponse from RouterBaseService; each public method is
 * one self-contained request and reply round trip.
 */
public class RouterUbusManager extends RouterBaseService {

	/**
	 * Created lazily by getInstance and never reset; it is the class's only field, so the shared
	 * object carries no mutable state between calls.
	 */
	private static RouterUbusManager instance;

	/**
	 * synchronized makes the null check and the construction one atomic step, so concurrent first
	 * callers still end up with a single instance.
	 */
	public synchronized static RouterUbusManager getInstance() {
		if(instance == null) {
			instance = new RouterUbusManager();
		}
		return instance;
	}

	public String getUrl(String ip) {
		String url = "http://" + getRouterAddress(ip) + "/ubus";
		return url;
	}

	/**
	 * Sends xapi.basic get_version and fills the distrib_* fields. Two flags are kept apart:
	 * success follows the ubus code in result[0], and getVersionSuccess follows the payload
	 * status. Example: the reply [0,{"status":0,"distrib_id":"x"}] sets both flags true and
	 * distrib_id to x, while [0,{}] sets success true and leaves getVersionSuccess at its
	 * constructed value.
	 */
	public RouterUbusGetVersionResponse getRouterVersion(String ip) {
		RouterUbusGetVersionResponse response = new RouterUbusGetVersionResponse();
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			// Slot order is fixed by the ubus call form: session, object, method, arguments. This
			// call uses the fixed constant in the session slot, not a caller session.
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("get_version");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// JSON-RPC 2.0 envelope; every method in this class builds these same four keys around
			// its own params array.
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// No ip is passed here, so the target of the request is decided inside ConnectionUtil.
		String resultJson = ConnectionUtil
				.excuteUbusCmd(requestJsonObject.toString());
		if(!TextUtils.isEmpty(resultJson)) {
			try {
				JSONObject jsonObject = new JSONObject(resultJson);
				// A reply without a result key skips all parsing, leaving both flags as
				// constructed.
				if(jsonObject.has("result")) {
					JSONArray ja = jsonObject.getJSONArray("result");
					int status = ja.getInt(0);
					if(status == 0) {
						response.setSuccess(true);
					}else  {
						response.setSuccess(false);
					}
					// If element 1 is missing, get throws JSONException, and the catch below
					// clears both flags.
					JSONObject jsonPra = (JSONObject)ja.get(1);
					if(jsonPra.has("status")) {
						if(jsonPra.getInt("status") == 0) {
							response.setGetVersionSuccess(true);
							// Each distrib_* key is optional; an absent key leaves that field at
							// its constructed value instead of failing the call.
							if(jsonPra.has("distrib_id")) {
								response.setDistrib_id(jsonPra.getString("distrib_id"));
							}
							if(jsonPra.has("distrib_release")) {
								response.setDistrib_release(jsonPra.getString("distrib_release"));
							}
							if(jsonPra.has("distrib_platform")) {
								response.setDistrib_platform(jsonPra.getString("distrib_platform"));
							}
							if(jsonPra.has("distrib_codename")) {
								response.setDistrib_condename(jsonPra.getString("distrib_codename"));
							}
						}else {
							response.setGetVersionSuccess(false);
						}
					}
				}
			} catch (JSONException e) {
				response.setSuccess(false);
				response.setGetVersionSuccess(false);
				e.printStackTrace();
			}
		}else {
			response.setSuccess(false);
			response.setGetVersionSuccess(false);
		}

		return response;
	}

	/**
	 * Posts session.login with the user name, password and a timeout argument to getUrl(ip). A
	 * result[0] of 0 sets both success and loginSuccess true. The session id is copied from
	 * ubus_rpc_session in element 1 whenever that key is present, whatever the code. Empty
	 * replies, parse errors and IOException all clear both flags.
	 */
	public RouterUbusLoginResponse routerUBusLogin(String userName, String passattr, String ip) {
		String result = null;
		RouterUbusLoginResponse response = new RouterUbusLoginResponse();
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("session");
			jsonArray.put("login");
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("username", userName);
			jsonObj.put("password", passattr);
			jsonObj.put("timeout", 5000);
			jsonArray.put(jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Unlike most methods here, this one posts to the ip-derived URL through
			// HttpUtil.post, which is why IOException is caught around it.
			result = HttpUtil.post(getUrl(ip) ,requestJsonObject.toString());
			if(!TextUtils.isEmpty(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A reply lacking result leaves both flags untouched, so they keep their
					// constructed values.
					if(jsonObject.has("result")) {
						JSONArray ja = jsonObject.getJSONArray("result");
						int status = ja.getInt(0);
						if(status == 0) {
							response.setSuccess(true);
							response.setLoginSuccess(true);
						}else  {
							response.setSuccess(false);
							response.setLoginSuccess(false);
						}

						JSONObject jsonPra = (JSONObject)ja.get(1);
						if(jsonPra.has("ubus_rpc_session")) {
							response.setSessionId(jsonPra.getString("ubus_rpc_session"));
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					response.setSuccess(false);
					response.setLoginSuccess(false);
				}
			}else {
				response.setSuccess(false);
				response.setLoginSuccess(false);
			}
		} catch (IOException e) {
			e.printStackTrace();
			response.setSuccess(false);
			response.setLoginSuccess(false);
		}

		return response;
	}

	/**
	 * Sends xapi.basic get_tp_config under the caller's session. success mirrors result[0]. The
	 * payload status is mapped to CopyRouterErrorType, and copySuccess is true only for status 0.
	 * Example: [0,{"status":3}] gives success true, copySuccess false, and the error type for
	 * value 3.
	 */
	public RouterUbusCopyRouterConfigResponse RouterUbusCopyRouterConfig(String sessionId, String ip) {
		String result = null;
		RouterUbusCopyRouterConfigResponse response = new RouterUbusCopyRouterConfigResponse();
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			// The caller's session id fills the session slot here instead of the fixed constant,
			// so this call needs a prior login.
			jsonArray.put(sessionId);
			jsonArray.put("xapi.basic");
			jsonArray.put("get_tp_config");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try{
			result = HttpUtil.post(getUrl(ip) ,requestJsonObject.toString());
			if(!TextUtils.isEmpty(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.has("result")) {
						JSONArray ja = jsonObject.getJSONArray("result");
						int status = ja.getInt(0);
						if(status == 0) {
							response.setSuccess(true);
						}else  {
							response.setSuccess(false);
						}

						JSONObject jsonPra = (JSONObject)ja.get(1);
						if(jsonPra.has("status")) {
							int errorValue = jsonPra.getInt("status");
							// Any status, including 0, is mapped and stored. What an unrecognised
							// value yields is decided by getTypeByValue.
							RouterUbusCopyRouterConfigResponse.CopyRouterErrorType type = RouterUbusCopyRouterConfigResponse.CopyRouterErrorType.getTypeByValue(errorValue);
							response.setErrorType(type);
							if(errorValue == 0) {
								response.setCopySuccess(true);
							}else {
								response.setCopySuccess(false);
							}
						}else {
							response.setCopySuccess(false);
						}

					}else {
						response.setSuccess(false);
						response.setCopySuccess(false);
					}

				} catch (JSONException e) {
					response.setSuccess(false);
					response.setCopySuccess(false);
					e.printStackTrace();
				}
			}else {
				response.setSuccess(false);
				response.setCopySuccess(false);
			}

		}catch (IOException e) {
			response.setSuccess(false);
			response.setCopySuccess(false);
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Sends xapi.basic auto_upgrade_info. success mirrors result[0]. When the payload status is 0,
	 * the firmware description fields are copied. distrib_release is the only optional one; the
	 * rest are read with getString or getInt and throw if absent. This catch takes any Exception
	 * but clears only success.
	 */
	public RouterUbusAutoUpGradeResponse getRouterAutoUpGradeInfo(String sessionId, String ip)
	{
		String resultJson = null;
		RouterUbusAutoUpGradeResponse response = new RouterUbusAutoUpGradeResponse();
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("auto_upgrade_info");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());

		if(!TextUtils.isEmpty(resultJson)) {
			try {
				JSONObject jsonObject = new JSONObject(resultJson);
				if(jsonObject.has("result")) {
					JSONArray ja = jsonObject.getJSONArray("result");
					// errorcode is the ubus-level code in result[0], separate from the payload
					// status read below.
					int errorcode = ja.getInt(0);
					if (errorcode == 0) {
						response.setSuccess(true);
					}else {
						response.setSuccess(false);
					}
					JSONObject jsonPra = (JSONObject)ja.get(1);
					if(jsonPra.has("status")) {
						int errorValue = jsonPra.getInt("status");
						RouterUbusAutoUpGradeResponse.AutoUpGradeErrorType type = RouterUbusAutoUpGradeResponse.AutoUpGradeErrorType.getTypeByValue(errorValue);
						response.setErrorType(type);
						if(errorValue == 0) {
							response.setAutoUpGradeSuccess(true);
							response.setFwCondeName(jsonPra.getString("distrib_condename"));
							response.setFwLog(jsonPra.getString("distrib_log"));
							response.setFwId(jsonPra.getString("distrib_id"));
							response.setFwPlatform(jsonPra.getString("distrib_platform"));
							// org.json getInt accepts a number or a numeric string; anything else
							// throws into the catch.
							response.setFwSize(jsonPra.getInt("distrib_size"));
							if(jsonPra.has("distrib_release")) {
								response.setFwRelease(jsonPra.getString("distrib_release"));
							}
							response.setFwMD5(jsonPra.getString("distrib_md5"));
							response.setFwCanUpgrade(jsonPra.getInt("upgrade"));
						}else {
							// A nonzero status still stores its mapped error type above before
							// marking the query as failed.
							response.setAutoUpGradeSuccess(false);
						}
					}else {
						response.setAutoUpGradeSuccess(false);
					}
				}
			} catch (Exception e) {
				response.setSuccess(false);
			}
		}else {
			// An empty reply clears success; this method never touches autoUpGradeSuccess on that
			// path.
			response.setSuccess(false);
		}


		return response;

	}

	/**
	 * Sends xapi.basic auto_upgrade_download. success follows result[0], and fwDownLoadSuccess is
	 * true only for payload status 0. The status is also mapped to AutoDownLoadErrorType. An empty
	 * reply returns the response exactly as constructed.
	 */
	public RouterFwDownLoadResponse routerFwAutoDownLoad(String sessionId, String ip)
	{
		String resultJson = null;
		RouterFwDownLoadResponse response = new RouterFwDownLoadResponse();
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("auto_upgrade_download");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());
		// No else branch: on an empty reply both flags keep their constructed values, unlike
		// getRouterAutoUpGradeInfo, which clears success.
		if (!TextUtils.isEmpty(resultJson)) {
			try {
				JSONObject jsonObject = new JSONObject(resultJson);
				if (jsonObject.has("result")) {
					JSONArray ja = jsonObject.getJSONArray("result");
					int errorcode = ja.getInt(0);
					if (errorcode == 0) {
						response.setSuccess(true);
					}else {
						response.setSuccess(false);
					}
					JSONObject jsonPra = (JSONObject)ja.get(1);
					if (jsonPra.has("status")) {
						// Example: [0,{"status":0}] gives success true, fwDownLoadSuccess true,
						// and the type for value 0.
						int errorValue = jsonPra.getInt("status");
						RouterFwDownLoadResponse.AutoDownLoadErrorType type = RouterFwDownLoadResponse.AutoDownLoadErrorType.getTypeByValue(errorValue);
						response.setErrorType(type);
						if(errorValue == 0) {
							response.setFwDownLoadSuccess(true);
						}else {
							response.setFwDownLoadSuccess(false);
						}
					}else {
						response.setFwDownLoadSuccess(false);
					}

				}
			} catch (JSONException e) {
				response.setSuccess(false);
				response.setFwDownLoadSuccess(false);
				e.printStackTrace();
			}

		}

		return response;
	}

	/**
	 * Sends xapi.basic auto_upgrade_action, using the same decode as routerFwAutoDownLoad. success
	 * follows result[0], DLAndUGSuccess is true only for status 0, and the status maps to
	 * UpGradeErrorType. Parse errors clear both flags; an empty reply leaves them as constructed.
	 */
	public RouterFwUpGradeResponse routerFwDownLoadAndUpGrade(String sessionId, String ip)
	{
		String resultJson = null;
		RouterFwUpGradeResponse response = new RouterFwUpGradeResponse();
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("auto_upgrade_action");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());
		if (!TextUtils.isEmpty(resultJson)) {
			try {
				JSONObject jsonObject = new JSONObject(resultJson);
				if (jsonObject.has("result")) {
					JSONArray ja = jsonObject.getJSONArray("result");
					int errorcode = ja.getInt(0);
					if (errorcode == 0) {
						response.setSuccess(true);
					}else {
						response.setSuccess(false);
					}
					JSONObject jsonPra = (JSONObject)ja.get(1);
					if (jsonPra.has("status")) {
						int errorValue = jsonPra.getInt("status");
						RouterFwUpGradeResponse.UpGradeErrorType type = RouterFwUpGradeResponse.UpGradeErrorType.getTypeByValue(errorValue);
						response.setErrorType(type);
						if(errorValue == 0) {
							response.setDLAndUGSuccess(true);
						}else {
							response.setDLAndUGSuccess(false);
						}
					}else {
						response.setDLAndUGSuccess(false);
					}
				}
			} catch (JSONException e) {
				response.setSuccess(false);
				response.setDLAndUGSuccess(false);
				e.printStackTrace();
			}

		}

		return response;
	}

	/**
	 * Sends xapi.basic auto_upgrade_stop, with the same decode shape. success follows result[0],
	 * stopDownLoadSuccess is true only for status 0, and the status maps to StopDownLoadErrorType.
	 */
	public RouterUbusStopDownLoadFwResponse stopRouterFwDownLoad(String sessionId, String ip)
	{
		String resultJson = null;
		RouterUbusStopDownLoadFwResponse response = new RouterUbusStopDownLoadFwResponse();
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("auto_upgrade_stop");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());


		if (!TextUtils.isEmpty(resultJson)) {
			try {
				JSONObject jsonObject = new JSONObject(resultJson);
				if (jsonObject.has("result")) {
					JSONArray ja = jsonObject.getJSONArray("result");
					int errorcode = ja.getInt(0);
					if (errorcode == 0) {
						response.setSuccess(true);
					}else {
						response.setSuccess(false);
					}
					JSONObject jsonPra = (JSONObject)ja.get(1);
					if (jsonPra.has("status")) {
						int errorValue = jsonPra.getInt("status");
						RouterUbusStopDownLoadFwResponse.StopDownLoadErrorType type = RouterUbusStopDownLoadFwResponse.StopDownLoadErrorType.getTypeByValue(errorValue);
						response.setErrorType(type);
						if(errorValue == 0) {
							response.setStopDownLoadSuccess(true);
						}else {
							response.setStopDownLoadSuccess(false);
						}
					}else {
						response.setStopDownLoadSuccess(false);
					}
				}
			} catch (JSONException e) {
				response.setSuccess(false);
				response.setStopDownLoadSuccess(false);
				e.printStackTrace();
			}

		}

		return response;
	}

	/**
	 * Polls xapi.basic auto_upgrade_stat. Payload status 0 and status 1 both count as
	 * getDownLoadStateSuccess; any other status fails. Example:
	 * [0,{"status":1,"download_progress":"40"}] gives success true, progress "40", and state
	 * success true.
	 */
	public RouterUbusAutoUpGradestate getRouterFwAutoUpgrageState(String sessionId, String ip)
	{
		String resultJson = null;
		RouterUbusAutoUpGradestate response = new RouterUbusAutoUpGradestate();
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("auto_upgrade_stat");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());

		if (!TextUtils.isEmpty(resultJson)) {
			try {
				JSONObject jsonObject = new JSONObject(resultJson);
				if (jsonObject.has("result")) {
					JSONArray ja = jsonObject.getJSONArray("result");
					int errorcode = ja.getInt(0);
					if (errorcode == 0) {
						response.setSuccess(true);
					}else {
						response.setSuccess(false);
					}
					JSONObject jsonPra = (JSONObject)ja.get(1);
					if (jsonPra.has("status")) {
						int errorValue = jsonPra.getInt("status");
						RouterUbusAutoUpGradestate.AutoUpGradestateErrorType type = RouterUbusAutoUpGradestate.AutoUpGradestateErrorType.getTypeByValue(errorValue);
						response.setErrorType(type);
						// download_progress is read before the status test, so a payload with
						// status but no download_progress throws here and the catch clears both
						// flags.
						response.setDownloadProgress(jsonPra.getString("download_progress"));
						// Two status values are accepted here, whereas the other firmware calls
						// treat only 0 as success.
						if( (errorValue == 0) || (errorValue == 1) ) {
							response.setGetDownLoadStateSuccess(true);
						}else {
							response.setGetDownLoadStateSuccess(false);
						}
					}else {
						response.setGetDownLoadStateSuccess(false);
					}
				}
			} catch (JSONException e) {
				response.setSuccess(false);
				response.setGetDownLoadStateSuccess(false);
				e.printStackTrace();
			}

		}

		return response;
	}

	/**
	 * Only assembles the request with the fixed session constant. Sending, parsing and every field
	 * of the returned object come from the ConnectionUtil call below.
	 */
	public GetXunleiInfoResponse getXunleiActivityKey()
	{
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("get_xunlei_info");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		GetXunleiInfoResponse response = new GetXunleiInfoResponse();
		response = ConnectionUtil.GetXunleiInfo(requestJsonObject.toString());

		return response;
	}

	/**
	 * Builds the request and returns ConnectionUtil's boolean as is; this method adds no parsing
	 * or error mapping of its own.
	 */
	public boolean IsXunleiExist()
	{
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("judge_xunlei_exist");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ConnectionUtil.IsXunleiExist(requestJsonObject.toString());
	}

	/**
	 * Same pattern as IsXunleiExist: the request is built here, and ConnectionUtil decides the
	 * returned boolean.
	 */
	public boolean InstallXunlei()
	{
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("install_xunlei");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ConnectionUtil.InstallXunlei(requestJsonObject.toString());
	}

	/**
	 * Sends get_lan_ip under the caller's session. parseBaseResponse must accept the reply first;
	 * only then is it parsed again here. result[0] maps to RouterUbusErrorType, and success is
	 * true only for UBUS_STATUS_OK. ipaddr, netmask and macaddr are copied whenever present,
	 * whatever the code. An empty reply leaves the response as constructed.
	 */
	public RouterUbusGetLanIpResponse getRouterXcloudUbusLanIp(String sessionId)
	{
		String resultJson = null;
		RouterUbusGetLanIpResponse response = new RouterUbusGetLanIpResponse();
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put(sessionId);
			jsonArray.put("xapi.basic");
			jsonArray.put("get_lan_ip");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());
		if(!TextUtils.isEmpty(resultJson)) {
			// The base check runs on the raw text before local parsing. When it fails, success is
			// cleared and the fields stay unset.
			RouterBaseResponse routerBaseResponse = this.parseBaseResponse(resultJson);
			if(routerBaseResponse.isSuccess()) {
				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					if(jsonObject.has("result")) {
						JSONArray ja = jsonObject.getJSONArray("result");
						int errorcode = ja.getInt(0);
						RouterUbusErrorType errorType = RouterUbusErrorType.getRouterUbusErrorTypeByValue(errorcode);
						response.setErrorType(errorType);
						if (errorType == RouterUbusErrorType.UBUS_STATUS_OK) {
							response.setSuccess(true);
						}else {
							response.setSuccess(false);
						}

						// getJSONObject throws JSONException when element 1 is absent or not an
						// object; the catch then clears success.
						JSONObject jsonInfo = ja.getJSONObject(1);
						if (jsonInfo.has("ipaddr")) {
							String ipaddr = jsonInfo.getString("ipaddr");
							response.setIpaddr(ipaddr);
						}
						if (jsonInfo.has("netmask")) {
							String netmask = jsonInfo.getString("netmask");
							response.setNetmask(netmask);
						}
						if (jsonInfo.has("macaddr")) {
							String macaddr = jsonInfo.getString("macaddr");
							response.setMacaddr(macaddr);
						}
					}
				} catch (JSONException e) {
					response.setSuccess(false);
					e.printStackTrace();
				}
			}else {
				response.setSuccess(false);
			}
		}

		return response;
	}

	/**
	 * Sends xipk update with the plugin id and package url. Returns false on an empty reply, a
	 * failed base check, a nonzero result[0], a nonzero payload status, or a parse error. Returns
	 * true otherwise, including for a reply without a result key or a payload without status.
	 */
	public boolean InstallAndUpdatePlugin(String pluginID, String pluginUrl)
	{
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xipk");
			jsonArray.put("update");

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("id", pluginID);
			jsonObj.put("url", pluginUrl);
			jsonArray.put(jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());
		System.out.println("resultJson======================================:\n"+resultJson);
		if(!TextUtils.isEmpty(resultJson)) {
			RouterBaseResponse routerBaseResponse = this.parseBaseResponse(resultJson);
			// Failing the base check returns immediately, so the reply is never parsed locally.
			if(!routerBaseResponse.isSuccess()) {
				return false;
			}else {
				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					if(jsonObject.has("result")) {
						JSONArray ja = jsonObject.getJSONArray("result");
						int errorcode = ja.getInt(0);
						if (errorcode != 0) {
							return false;
						}else {
							JSONObject jsonInfo = ja.getJSONObject(1);
							// A payload missing status is treated as success; only an explicit
							// nonzero status fails.
							if (jsonInfo.has("status")) {
								int iRet = jsonInfo.getInt("status");
								if (iRet != 0) {
									return false;
								}
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
		}else {
			return false;
		}

		return true;
	}

	/**
	 * Sends xipk start with only the plugin id. It uses the same decision chain as
	 * InstallAndUpdatePlugin: any failure signal returns false, and anything else falls through to
	 * true.
	 */
	public boolean StartPlugin(String pluginID)
	{
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xipk");
			jsonArray.put("start");

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("id", pluginID);

			jsonArray.put(jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());

		if(!TextUtils.isEmpty(resultJson)) {
			RouterBaseResponse routerBaseResponse = this.parseBaseResponse(resultJson);
			if(!routerBaseResponse.isSuccess()) {
				return false;
			}else {
				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					if(jsonObject.has("result")) {
						JSONArray ja = jsonObject.getJSONArray("result");
						int errorcode = ja.getInt(0);
						if (errorcode != 0) {
							return false;
						}else {
							JSONObject jsonInfo = ja.getJSONObject(1);
							if (jsonInfo.has("status")) {
								int iRet = jsonInfo.getInt("status");
								if (iRet != 0) {
									return false;
								}
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
		}else {
			return false;
		}

		return true;
	}

	/**
	 * Sends xipk stop with the plugin id. Like StartPlugin, true means no failure was reported,
	 * not that a status was confirmed.
	 */
	public boolean StopPlugin(String pluginID)
	{
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xipk");
			jsonArray.put("stop");

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("id", pluginID);

			jsonArray.put(jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());

		if(!TextUtils.isEmpty(resultJson)) {
			RouterBaseResponse routerBaseResponse = this.parseBaseResponse(resultJson);
			if(!routerBaseResponse.isSuccess()) {
				return false;
			}else {
				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					if(jsonObject.has("result")) {
						JSONArray ja = jsonObject.getJSONArray("result");
						int errorcode = ja.getInt(0);
						if (errorcode != 0) {
							return false;
						}else {
							JSONObject jsonInfo = ja.getJSONObject(1);
							if (jsonInfo.has("status")) {
								int iRet = jsonInfo.getInt("status");
								if (iRet != 0) {
									return false;
								}
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
		}else {
			return false;
		}

		return true;
	}

	/**
	 * Sends xipk uninstall with the plugin id, using the same false-on-any-failure chain as the
	 * other plugin commands.
	 */
	public boolean UninstallPlugin(String pluginID)
	{
		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xipk");
			jsonArray.put("uninstall");

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("id", pluginID);

			jsonArray.put(jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());

		if(!TextUtils.isEmpty(resultJson)) {
			RouterBaseResponse routerBaseResponse = this.parseBaseResponse(resultJson);
			if(!routerBaseResponse.isSuccess()) {
				return false;
			}else {
				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					if(jsonObject.has("result")) {
						JSONArray ja = jsonObject.getJSONArray("result");
						int errorcode = ja.getInt(0);
						if (errorcode != 0) {
							return false;
						}else {
							JSONObject jsonInfo = ja.getJSONObject(1);
							if (jsonInfo.has("status")) {
								int iRet = jsonInfo.getInt("status");
								if (iRet != 0) {
									return false;
								}
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
		}else {
			return false;
		}

		return true;
	}

	/**
	 * Requests xipk get_info with type all and builds one plugin entry per element of the appinfo
	 * array. The result starts with success false, so a missing appinfo or any caught exception
	 * returns failure without an error message. A non-numeric plugin_ID or plugin_Space throws
	 * NumberFormatException, which the catch absorbs, and the whole list is discarded.
	 */
	public RouterPluginManagerInstalledList getRouterPluginInfo()
	{
		RouterPluginManagerInstalledList result = new RouterPluginManagerInstalledList();
		result.setSuccess(false);

		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xipk");
			jsonArray.put("get_info");
			jsonArray.put((new JSONObject()).put("type", "all"));

			requestJsonObject.put("jsonrpc", "2.0");
			// The plugin queries send the JSON-RPC id as the string "1" where other methods use
			// the number 1; JSON-RPC permits either.
			requestJsonObject.put("id", "1");
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());
		if(!TextUtils.isEmpty(resultJson)) {
			RouterBaseResponse routerBaseResponse = this.parseBaseResponse(resultJson);
			if(routerBaseResponse.isSuccess()) {
				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					if(jsonObject.has("result")) {
						JSONArray jsonResult = jsonObject.getJSONArray("result");
						// The payload must carry appinfo as an array. Without it, control drops to
						// the final return with success still false.
						if(jsonResult.getJSONObject(1).has("appinfo")) {
							JSONArray appinfo =  jsonResult.getJSONObject(1).getJSONArray("appinfo");
							List<RouterPluginManagerPlugin> pluginList = new ArrayList<RouterPluginManagerPlugin>();
							for(int i = 0; i < appinfo.length(); i++) {
								JSONObject pluginObj = appinfo.getJSONObject(i);
								int pluginID = Integer.parseInt(pluginObj.getString("plugin_ID"));
								int pluginSize = Integer.parseInt(pluginObj.getString("plugin_Space"));
								String pluginVersionName = pluginObj.getString("plugin_VersionName");
								String  pluginName = pluginObj.getString("plugin_Name");
								String pluginIconPath = pluginObj.getString("plugin_Smallicon");
								String pluginDesc = pluginObj.getString("plugin_Info");
								String pluginAuthor = pluginObj.getString("plugin_Author");
								// plugin_Source "1" maps to type value 0 and any other string to
								// 1; for example, "2" gives value 1. A missing key throws before
								// the mapping.
								RouterPluginManagerPlugin.PluginInstallType pluginInstallType = RouterPluginManagerPlugin.PluginInstallType.getTypeByValue(pluginObj.getString("plugin_Source").equals("1") ? 0 : 1);
								// The version name fills both version arguments, and every entry
								// from this list is given STATUS_SUCCESS_INSTALL.
								RouterPluginManagerPlugin routerPluginManagerPlugin = new RouterPluginManagerPlugin(pluginID, pluginSize, pluginVersionName,
										pluginVersionName, pluginName, pluginIconPath, pluginDesc, pluginAuthor, pluginInstallType, RouterPluginManagerPlugin.PluginInstallStatus.STATUS_SUCCESS_INSTALL);
								// The reply has no install time, so an empty string is stored for
								// every entry.
								routerPluginManagerPlugin.setPluginInstallTime("");
								pluginList.add(routerPluginManagerPlugin);
							}
							result.setPluginList(pluginList);
							result.setSuccess(true);
							result.setResponseType(routerBaseResponse.getResponseType());
							// Returning here is the only success exit. Reaching the final return
							// means something failed, and success is still false.
							return result;
						}
					}else {
						result.setSuccess(false);
						result.setResponseType(routerBaseResponse.getResponseType());
						result.setErrorMsg(routerBaseResponse.getErrorMsg());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				result.setSuccess(false);
				result.setResponseType(routerBaseResponse.getResponseType());
				result.setErrorMsg(routerBaseResponse.getErrorMsg());
			}
		}

		return result;
	}

	/**
	 * Requests xipk install_status for all plugins and keeps only the entries whose id appears in
	 * pluginIDs, one status per match. Example: if the router lists ids 5 and 7 and the caller
	 * passes {7}, the list holds one entry for 7. Duplicate ids in pluginIDs give duplicate
	 * entries, and an empty array gives an empty but successful list.
	 */
	public RouterPluginManagerStatusList getRouterPluginInstallStatus(Integer[] pluginIDs)
	{
		RouterPluginManagerStatusList result = new RouterPluginManagerStatusList();
		result.setSuccess(false);

		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xipk");
			jsonArray.put("install_status");
			jsonArray.put((new JSONObject()).put("type", "all"));

			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", "1");
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());
		if(!TextUtils.isEmpty(resultJson)) {
			RouterBaseResponse routerBaseResponse = this.parseBaseResponse(resultJson);
			if(routerBaseResponse.isSuccess()) {
				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					if(jsonObject.has("result")) {
						JSONArray jsonResult = jsonObject.getJSONArray("result");
						if(jsonResult.getJSONObject(1).has("installstatus")) {
							JSONArray installstatus =  jsonResult.getJSONObject(1).getJSONArray("installstatus");
							List<RouterPluginManagerStatus> pluginStatusList = new ArrayList<RouterPluginManagerStatus>();
							for(int i = 0; i < installstatus.length(); i++) {
								JSONObject pluginObj = installstatus.getJSONObject(i);
								// Ids arrive as strings and go through Integer.parseInt; a
								// non-numeric id throws and the catch leaves success false.
								int pluginID = Integer.parseInt(pluginObj.getString("id"));
								for(int j = 0; j < pluginIDs.length; j++) {
									// pluginIDs[j] is unboxed for the comparison, so a null
									// element throws NullPointerException, which the catch
									// absorbs.
									if(pluginIDs[j] == pluginID) {
										// The status string is parsed to an int and mapped through
										// PluginInstallStatus.getTypeByValue.
										RouterPluginManagerPlugin.PluginInstallStatus pluginInstallStatus = RouterPluginManagerPlugin.PluginInstallStatus.getTypeByValue(Integer.parseInt(pluginObj.getString("status")));
										pluginInstallStatus.setDownloadedSize(0);
										pluginInstallStatus.setTotalSize(0);
										RouterPluginManagerStatus routerPluginManagerStatus = new RouterPluginManagerStatus();
										routerPluginManagerStatus.setPluinId(pluginID);
										routerPluginManagerStatus.setPluginInstallStatus(pluginInstallStatus);
										pluginStatusList.add(routerPluginManagerStatus);
									}
								}
							}
							result.setRouterPluginManagerStatusList(pluginStatusList);
							result.setSuccess(true);
							result.setResponseType(routerBaseResponse.getResponseType());
							return result;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				result.setSuccess(false);
				result.setResponseType(routerBaseResponse.getResponseType());
				result.setErrorMsg(routerBaseResponse.getErrorMsg());
			}
		}

		return result;
	}

	/**
	 * Single-plugin form of get_info: type carries the id as a string (pluginId 12 sends "12"),
	 * and appinfo must be an object, not an array. With no early return, the final return serves
	 * both success and failure. A missing appinfo leaves success false with no message.
	 */
	public RouterPluginManagerInfo getRouterPluginInfo(int pluginId)
	{
		RouterPluginManagerInfo result = new RouterPluginManagerInfo();
		result.setSuccess(false);

		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xipk");
			jsonArray.put("get_info");
			jsonArray.put((new JSONObject()).put("type", String.valueOf(pluginId)));

			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", "1");
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());
		if(!TextUtils.isEmpty(resultJson)) {
			RouterBaseResponse routerBaseResponse = this.parseBaseResponse(resultJson);
			if(routerBaseResponse.isSuccess()) {
				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					if(jsonObject.has("result")) {
						JSONArray jsonResult = jsonObject.getJSONArray("result");
						if(jsonResult.getJSONObject(1).has("appinfo")) {
							// If appinfo is not an object, the cast throws ClassCastException; the
							// catch Exception absorbs it and success stays false.
							JSONObject appinfo =  (JSONObject)(jsonResult.getJSONObject(1).get("appinfo"));
							int pluginID = Integer.parseInt(appinfo.getString("plugin_ID"));
							int pluginSize = Integer.parseInt(appinfo.getString("plugin_Space"));
							String pluginVersionName = appinfo.getString("plugin_VersionName");
							String  pluginName = appinfo.getString("plugin_Name");
							String pluginIconPath = appinfo.getString("plugin_Smallicon");
							String pluginDesc = appinfo.getString("plugin_Info");
							String pluginAuthor = appinfo.getString("plugin_Author");
							RouterPluginManagerPlugin.PluginInstallType pluginInstallType = RouterPluginManagerPlugin.PluginInstallType.getTypeByValue(appinfo.getString("plugin_Source").equals("1") ? 0 : 1);
							RouterPluginManagerPlugin routerPluginManagerPlugin = new RouterPluginManagerPlugin(pluginID, pluginSize, pluginVersionName,
									pluginVersionName, pluginName, pluginIconPath, pluginDesc, pluginAuthor, pluginInstallType, RouterPluginManagerPlugin.PluginInstallStatus.STATUS_SUCCESS_INSTALL);
							routerPluginManagerPlugin.setPluginInstallTime("");
							result.setRouterPluginManagerPlugin(routerPluginManagerPlugin);
							result.setSuccess(true);
							result.setResponseType(routerBaseResponse.getResponseType());
						}
					}else {
						result.setSuccess(false);
						result.setResponseType(routerBaseResponse.getResponseType());
						result.setErrorMsg(routerBaseResponse.getErrorMsg());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				result.setSuccess(false);
				result.setResponseType(routerBaseResponse.getResponseType());
				result.setErrorMsg(routerBaseResponse.getErrorMsg());
			}
		}

		return result;
	}

	/**
	 * Builds the request and returns ConnectionUtil's int unchanged; the meaning of each value is
	 * defined there.
	 */
	public int CheckXunleiInstallState()
	{

		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("install_xunlei_status");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ConnectionUtil.CheckXunleiInstallState(requestJsonObject.toString());
	}

	/**
	 * Requests xipk run_status for one plugin. A status string of "0" is reported as runStatus 1
	 * with errorCode 1 and SUCCESS. Any other status, a missing result key, or an empty reply
	 * gives FAILED_CANT_CONNECT. A failed base check passes on the base response type and message.
	 */
	public RouterPluginRunStatus getPluginRunStatus(int pluginId)
	{
		RouterPluginRunStatus result = new RouterPluginRunStatus();
		result.setSuccess(false);

		JSONObject requestJsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xipk");
			jsonArray.put("run_status");
			jsonArray.put((new JSONObject()).put("type", String.valueOf(pluginId)));

			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", "1");
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);

		} catch (Exception e) {
			e.printStackTrace();
		}
		String resultJson = ConnectionUtil.excuteUbusCmd(requestJsonObject.toString());
		if(!TextUtils.isEmpty(resultJson)) {

			RouterBaseResponse routerBaseResponse = this.parseBaseResponse(resultJson);

			if(routerBaseResponse.isSuccess()) {

				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					if(jsonObject.has("result")) {
						JSONArray jsonResult = jsonObject.getJSONArray("result");
						// Without run_status in the payload, nothing is set here, and the result
						// keeps success false with no response type.
						if(jsonResult.getJSONObject(1).has("run_status")) {
							JSONObject runStatus =  (JSONObject)(jsonResult.getJSONObject(1).get("run_status"));

							// The id value is discarded, but reading it still throws when the key
							// is missing, sending control to the catch with success still false.
							runStatus.getString("id");
							if(runStatus.getString("status").equals("0")) {
								result.setErrorCode(1);
								result.setRouterPluginResponseType(RouterPluginResponseType.SUCCESS);
								result.setRunStatus(1);
								result.setSuccess(true);
								result.setResponseType(routerBaseResponse.getResponseType());

							}else {
								result.setSuccess(false);
								result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
							}
						}
					}else {
						result.setSuccess(false);
						result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				result.setSuccess(false);
				result.setResponseType(routerBaseResponse.getResponseType());
				result.setErrorMsg(routerBaseResponse.getErrorMsg());
			}
		}else {
			result.setSuccess(false);
			result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
		}

		return result;
	}

	/**
	 * Sends xapi.basic get_usb_info. Returns true only when the base check passes and the payload
	 * holds a non-empty usb array. An empty array, a missing key, an empty reply or any exception
	 * all give false.
	 */
	public boolean GetUsbStatus(){
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put("00000000000000000000000000000000");
			jsonArray.put("xapi.basic");
			jsonArray.put("get_usb_info");
			jsonArray.put(new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONObject requestJsonObject = new JSONObject();
		try {
			requestJsonObject.put("jsonrpc", "2.0");
			requestJsonObject.put("id", 1);
			requestJsonObject.put("method", "call");
			requestJsonObject.put("params", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String resultJson = ConnectionUtil
				.excuteUbusCmd(requestJsonObject.toString());
		if(!TextUtils.isEmpty(resultJson)) {
			RouterBaseResponse routerBaseResponse = this.parseBaseResponse(resultJson);
			if(routerBaseResponse.isSuccess()){
				try {
					JSONObject jsonObject = new JSONObject(resultJson);
					if(jsonObject.has("result")) {
						JSONArray jsonResult = jsonObject.getJSONArray("result");
						JSONObject jsonInfo = jsonResult.getJSONObject(1);
						if (jsonInfo.has("usb")){
							JSONArray array = jsonInfo.getJSONArray("usb");
							if (array.length() > 0)
								return true;
						}
					}
				}catch (Exception e){
					e.printStackTrace();
					return false ;
				}
			}
		}
		return false ;

	}
}
