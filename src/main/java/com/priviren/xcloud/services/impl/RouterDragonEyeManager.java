/*
 * Sends commands to the router's DragonEye plugin and turns each reply into a typed response
 * object. Each public method builds a JSON argument object, usually starting from cameraArgs with
 * the camera's MAC. It sends the object through excuteDragonEyeCmd to one plugin method and fills
 * a new response from the reply. getStatus reads the reply's "status" code. A method's own success
 * flag is set only when that code is 0 and, for query methods, every required reply field parses.
 * A parse failure marks the response FAILED, and a null reply leaves the response as
 * excuteRouterCmd left it.
 */
package com.priviren.xcloud.services.impl;

import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeAddCamUserResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCameraInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeChangeVideoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeChangeVideoResponse.ChangeVideoErrorType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCloseVideoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCloseVideoResponse.CloseVideoErrorType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeDateQueryResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeDeleteResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeGetCameraListResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeManualRecordResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeManualRecordResponse.DragonEyeManualRecordType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeManualRecordResponse.ManualRecordErrorType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeManualStatusResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeOpenVideoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeOpenVideoResponse.OpenVideoErrorType;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeP2pRegisterResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyePlayInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeSetCameraInfoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeVideoSearchResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordEventInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordFileInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyestreamControlResponse;
import com.priviren.xcloud.type.router.RouterResponseType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 龙眼摄像机管理：通过路由器上的龙眼插件（ubus对象xapi.dragoneye）管理摄像机、视频及录像。
 * Each reply carries "status": 0 for success, otherwise the plugin's error code.
 */
public class RouterDragonEyeManager extends RouterBaseService {

	/**
	 * Every command in this class goes to this one ubus object; only the method name and the
	 * arguments change.
	 */
	private static final String UBUS_OBJECT = "xapi.dragoneye";

	/**
	 * Created lazily by getInstance; the class keeps no other state, so its methods can be called
	 * in any order.
	 */
	private static RouterDragonEyeManager instance;

	private RouterDragonEyeManager() {
	}

	/**
	 * Synchronized so that two threads making the first call at the same moment still get a single
	 * manager.
	 */
	public static synchronized RouterDragonEyeManager getInstance() {
		if (instance == null) {
			instance = new RouterDragonEyeManager();
		}
		return instance;
	}

	private JSONObject excuteDragonEyeCmd(String method, JSONObject args, RouterBaseResponse response) {
		// Uses the application context from global and whatever routerSessionId holds at call
		// time, so a change to that session affects every later call made here.
		return excuteRouterCmd(global.getApplicationContext(), routerSessionId, UBUS_OBJECT, method, args, response);
	}

	/**
	 * The plugin's status code of a reply, or -1 (and the response marked failed) when it has none.
	 */
	private int getStatus(JSONObject result, RouterBaseResponse response) {
		try {
			// Callers compare the result with 0, so a missing status never counts as success. The
			// -1 returned below is also skipped by the methods that map positive codes to error
			// types.
			return result.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
			response.setSuccess(false);
			response.setResponseType(RouterResponseType.FAILED);
			return -1;
		}
	}

	private JSONObject cameraArgs(RouterDragonEyeCamera camera) {
		// Base argument object shared by the camera calls; the methods add their own keys to this
		// same object afterwards.
		JSONObject args = new JSONObject();
		try {
			args.put("mac", camera.getMac());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return args;
	}

	/**
	 * 获取摄像机列表
	 */
	public RouterDragonEyeGetCameraListResponse getCameraList() {
		RouterDragonEyeGetCameraListResponse response = new RouterDragonEyeGetCameraListResponse();
		// get_camera_list takes no arguments, so null is passed instead of an empty object.
		JSONObject result = excuteDragonEyeCmd("get_camera_list", null, response);
		// A non-zero status skips parsing, so setGetSuccess(true) is never reached and no list is
		// set.
		if (result != null && getStatus(result, response) == 0) {
			try {
				// getJSONArray throws when "cameras" is missing, which fails the whole call rather
				// than giving an empty list.
				JSONArray cameras = result.getJSONArray("cameras");
				List<RouterDragonEyeCamera> cameraList = new ArrayList<RouterDragonEyeCamera>();
				for (int i = 0; i < cameras.length(); i++) {
					JSONObject cameraJson = cameras.getJSONObject(i);
					RouterDragonEyeCamera camera = new RouterDragonEyeCamera();
					camera.setName(cameraJson.getString("name"));
					camera.setIp(cameraJson.getString("ip"));
					camera.setMac(cameraJson.getString("mac"));
					camera.setModel(cameraJson.getString("model"));
					// The vendor is the only optional field. Any other missing field throws and
					// drops the list built so far.
					camera.setVendor(cameraJson.optString("vendor"));
					camera.setActive(cameraJson.getInt("active"));
					cameraList.add(camera);
				}
				// The list is stored only after every entry has parsed, so a caller never sees a
				// partial list.
				response.setCameraList(cameraList);
				response.setGetSuccess(true);
			} catch (JSONException e) {
				e.printStackTrace();
				response.setSuccess(false);
				response.setResponseType(RouterResponseType.FAILED);
			}
		}
		return response;
	}

	/**
	 * 获取正在手动录像的摄像机
	 */
	public RouterDragonEyeManualStatusResponse getManualStatus() {
		RouterDragonEyeManualStatusResponse response = new RouterDragonEyeManualStatusResponse();
		JSONObject result = excuteDragonEyeCmd("get_manual_status", null, response);
		if (result != null && getStatus(result, response) == 0) {
			try {
				JSONArray cameras = result.getJSONArray("cameras");
				List<String> cameraIdList = new ArrayList<String>();
				for (int i = 0; i < cameras.length(); i++) {
					// The reply lists plain strings, one per camera that is recording manually,
					// rather than camera objects.
					cameraIdList.add(cameras.getString(i));
				}
				response.setCameraIdList(cameraIdList);
				response.setManualStatusSuccess(true);
			} catch (JSONException e) {
				e.printStackTrace();
				response.setSuccess(false);
				response.setResponseType(RouterResponseType.FAILED);
			}
		}
		return response;
	}

	/**
	 * 修改摄像机信息（名称等）
	 */
	public RouterDragonEyeSetCameraInfoResponse setCameraInfo(RouterDragonEyeCamera camera,
			RouterDragonEyeCameraInfo cameraInfo) {
		RouterDragonEyeSetCameraInfoResponse response = new RouterDragonEyeSetCameraInfoResponse();
		JSONObject args = cameraArgs(camera);
		try {
			// The MAC from cameraArgs names the camera, and these keys carry the values to store.
			// The reply holds nothing but a status.
			args.put("name", cameraInfo.getNewName());
			args.put("ip", cameraInfo.getNewIp());
			args.put("model", cameraInfo.getModel());
			args.put("vendor", cameraInfo.getVendor());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteDragonEyeCmd("set_camera_info", args, response);
		if (result != null) {
			// Success is exactly status == 0. A reply without a status also has FAILED recorded by
			// getStatus.
			response.setSetCameraInfoSuccess(getStatus(result, response) == 0);
		}
		return response;
	}

	/**
	 * 为摄像机添加登录用户，添加后摄像机才能使用
	 */
	public RouterDragonEyeAddCamUserResponse addCameraUser(RouterDragonEyeCamera camera, String account,
			String password) {
		RouterDragonEyeAddCamUserResponse response = new RouterDragonEyeAddCamUserResponse();
		// The camera is attached before the call, so even a failed reply tells the caller which
		// camera it was about.
		response.setRequestCamera(camera);
		JSONObject args = cameraArgs(camera);
		try {
			args.put("user", account);
			args.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteDragonEyeCmd("add_camera_user", args, response);
		if (result != null) {
			response.setAddSuccess(getStatus(result, response) == 0);
		}
		return response;
	}

	/**
	 * 删除摄像机
	 */
	public RouterDragonEyeDeleteResponse deleteCamera(RouterDragonEyeCamera camera) {
		RouterDragonEyeDeleteResponse response = new RouterDragonEyeDeleteResponse();
		JSONObject result = excuteDragonEyeCmd("delete_camera", cameraArgs(camera), response);
		if (result != null) {
			// The plugin's non-zero code is not kept; the caller only sees whether the delete
			// succeeded.
			response.setDeleteSuccess(getStatus(result, response) == 0);
		}
		return response;
	}

	/**
	 * 打开视频：让摄像机把直播或回放推到playInfo给出的地址和端口
	 */
	public RouterDragonEyeOpenVideoResponse openVideo(RouterDragonEyeCamera camera, RouterDragonEyePlayInfo playInfo) {
		RouterDragonEyeOpenVideoResponse response = new RouterDragonEyeOpenVideoResponse();
		JSONObject args = cameraArgs(camera);
		try {
			// The address and RTP port come from playInfo. The session id is the same one that
			// closeVideo and setPlaybackControlParams send later.
			args.put("ip", playInfo.getIp());
			args.put("port", playInfo.getRtpPort());
			args.put("session", playInfo.getSessionId());
			// The optional enums are sent by name() only when set, so the plugin receives no key
			// at all for an unset one. "time" is always sent.
			if (playInfo.getType() != null) {
				args.put("type", playInfo.getType().name());
			}
			if (playInfo.getStreamType() != null) {
				args.put("stream", playInfo.getStreamType().name());
			}
			if (playInfo.getPlayBackType() != null) {
				args.put("playback", playInfo.getPlayBackType().name());
			}
			args.put("time", playInfo.getTimeParams());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteDragonEyeCmd("open_video", args, response);
		if (result != null) {
			// A status of 0 sets success. A positive code is mapped to an error type: for example,
			// 3 gives OpenVideoErrorType.getTypeByValue(3) with success left false. A missing
			// status gives -1, which sets no error type but has already marked the response
			// FAILED.
			int status = getStatus(result, response);
			if (status == 0) {
				response.setOpenVideoSuccess(true);
			} else if (status > 0) {
				response.setErrorType(OpenVideoErrorType.getTypeByValue(status));
			}
		}
		return response;
	}

	/**
	 * 关闭视频
	 */
	public RouterDragonEyeCloseVideoResponse closeVideo(RouterDragonEyeCamera camera, RouterDragonEyePlayInfo playInfo) {
		RouterDragonEyeCloseVideoResponse response = new RouterDragonEyeCloseVideoResponse();
		JSONObject args = cameraArgs(camera);
		try {
			// Only the MAC and the session are needed to stop a stream.
			args.put("session", playInfo.getSessionId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteDragonEyeCmd("close_video", args, response);
		if (result != null) {
			int status = getStatus(result, response);
			if (status == 0) {
				response.setCloseVideoSuccess(true);
			} else if (status > 0) {
				response.setErrorType(CloseVideoErrorType.getTypeByValue(status));
			}
		}
		return response;
	}

	/**
	 * 切换直播清晰度，切换方向由playInfo的ChangeVideoType给出
	 */
	public RouterDragonEyeChangeVideoResponse changeVideo(RouterDragonEyePlayInfo playInfo) {
		RouterDragonEyeChangeVideoResponse response = new RouterDragonEyeChangeVideoResponse();
		// No MAC is sent; the session alone names the stream whose quality changes.
		JSONObject args = new JSONObject();
		try {
			args.put("session", playInfo.getSessionId());
			if (playInfo.getChangeVideoType() != null) {
				args.put("change", playInfo.getChangeVideoType().getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteDragonEyeCmd("change_video", args, response);
		if (result != null) {
			int status = getStatus(result, response);
			// Unlike the other video calls, status 0 also goes through getTypeByValue. Success
			// follows from the mapped type being CHANGESUCCESS, not from status == 0. A code that
			// maps to null is stored as OTHERSERROR with success false, and -1 skips this block.
			if (status >= 0) {
				ChangeVideoErrorType errorType = ChangeVideoErrorType.getTypeByValue(status);
				response.setErrorType(errorType == null ? ChangeVideoErrorType.OTHERSERROR : errorType);
				response.setChangeVideoSuccess(errorType == ChangeVideoErrorType.CHANGESUCCESS);
			}
		}
		return response;
	}

	/**
	 * 远程观看前的P2p注册，得到要P2p连接的设备uuid
	 */
	public RouterDragonEyeP2pRegisterResponse dragonEyeP2pRegister(RouterDragonEyePlayInfo playInfo) {
		RouterDragonEyeP2pRegisterResponse response = new RouterDragonEyeP2pRegisterResponse();
		JSONObject args = new JSONObject();
		try {
			// With no type set, p2p_register is sent an empty argument object.
			if (playInfo.getType() != null) {
				args.put("type", playInfo.getType().name());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteDragonEyeCmd("p2p_register", args, response);
		if (result != null && getStatus(result, response) == 0) {
			try {
				// Registration counts as successful only when the reply also carries a "uuid";
				// status 0 without it is marked FAILED.
				response.setuUid(result.getString("uuid"));
				response.setRegisterSuccess(true);
			} catch (JSONException e) {
				e.printStackTrace();
				response.setSuccess(false);
				response.setResponseType(RouterResponseType.FAILED);
			}
		}
		return response;
	}

	/**
	 * 查询某月哪些天有录像
	 *
	 * @param month 月份，如日历适配器的getTimeStringForMonth
	 */
	public RouterDragonEyeDateQueryResponse getVideoRecodingInfoFromMonth(RouterDragonEyeCamera camera, String month) {
		RouterDragonEyeDateQueryResponse response = new RouterDragonEyeDateQueryResponse();
		JSONObject args = cameraArgs(camera);
		try {
			// The month string is passed on unchanged, so its format must already be what the
			// plugin expects.
			args.put("month", month);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteDragonEyeCmd("search_month", args, response);
		if (result != null && getStatus(result, response) == 0) {
			try {
				// "record_date" is stored as the raw string, and the caller works out which days
				// it marks.
				response.setRecordDate(result.getString("record_date"));
				response.setDateQuerySuccess(true);
			} catch (JSONException e) {
				e.printStackTrace();
				response.setSuccess(false);
				response.setResponseType(RouterResponseType.FAILED);
			}
		}
		return response;
	}

	/**
	 * 查询某天的录像文件及报警事件，日期为playInfo的TimeParams
	 */
	public RouterDragonEyeVideoSearchResponse getVideoRecodingInfoFromDay(RouterDragonEyeCamera camera,
			RouterDragonEyePlayInfo playInfo) {
		RouterDragonEyeVideoSearchResponse response = new RouterDragonEyeVideoSearchResponse();
		JSONObject args = cameraArgs(camera);
		try {
			// The day comes from getTimeParams, the same getter openVideo uses for "time". The
			// search type is added only when set.
			args.put("day", playInfo.getTimeParams());
			if (playInfo.getRouterDragonEyeVideoSearchType() != null) {
				args.put("search_type", playInfo.getRouterDragonEyeVideoSearchType().getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteDragonEyeCmd("search_day", args, response);
		if (result != null && getStatus(result, response) == 0) {
			try {
				List<RouterDragonEyeRecordFileInfo> fileInfoList = new ArrayList<RouterDragonEyeRecordFileInfo>();
				// "files" is required, and a missing array fails the whole search.
				JSONArray files = result.getJSONArray("files");
				for (int i = 0; i < files.length(); i++) {
					JSONObject fileJson = files.getJSONObject(i);
					RouterDragonEyeRecordFileInfo fileInfo = new RouterDragonEyeRecordFileInfo();
					// Start and end are stored as the longs the plugin sends, with no unit
					// conversion.
					fileInfo.setVideoRecordStartTime(fileJson.getLong("start"));
					fileInfo.setVideoRecordEndTime(fileJson.getLong("end"));
					fileInfoList.add(fileInfo);
				}
				List<RouterDragonEyeRecordEventInfo> eventInfoList = new ArrayList<RouterDragonEyeRecordEventInfo>();
				// "events" is optional. optJSONArray gives null when it is absent, the loop
				// condition then stops at once, and the event list stays empty.
				JSONArray events = result.optJSONArray("events");
				for (int i = 0; events != null && i < events.length(); i++) {
					JSONObject eventJson = events.getJSONObject(i);
					RouterDragonEyeRecordEventInfo eventInfo = new RouterDragonEyeRecordEventInfo();
					eventInfo.setEventStartTime(eventJson.getLong("start"));
					eventInfo.setEventEndTime(eventJson.getLong("end"));
					eventInfoList.add(eventInfo);
				}
				response.setFileInfoList(fileInfoList);
				response.setEventInfoList(eventInfoList);
				// Both lists are set together only after both have parsed.
				response.setVideoSearchSuccess(true);
			} catch (JSONException e) {
				e.printStackTrace();
				response.setSuccess(false);
				response.setResponseType(RouterResponseType.FAILED);
			}
		}
		return response;
	}

	/**
	 * 开始或停止手动录像
	 */
	public RouterDragonEyeManualRecordResponse setManualRecord(RouterDragonEyeCamera camera,
			DragonEyeManualRecordType type) {
		RouterDragonEyeManualRecordResponse response = new RouterDragonEyeManualRecordResponse();
		JSONObject args = cameraArgs(camera);
		try {
			args.put("action", type.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteDragonEyeCmd("manual_record", args, response);
		if (result != null) {
			int status = getStatus(result, response);
			if (status == 0) {
				response.setManualRecordSuccess(true);
				// The local camera flag changes only on status 0. TYPE_START sets it to true and
				// any other type to false, so the camera object follows the router only after a
				// confirmed change.
				camera.setManualRecording(type == DragonEyeManualRecordType.TYPE_START);
			} else if (status > 0) {
				response.setErrorType(ManualRecordErrorType.getTypeByValue(status));
			}
		}
		return response;
	}

	/**
	 * 回放控制：暂停、恢复或拖拽到playInfo的StreamControlTime（秒）
	 */
	public RouterDragonEyestreamControlResponse setPlaybackControlParams(RouterDragonEyeCamera camera,
			RouterDragonEyePlayInfo playInfo) {
		RouterDragonEyestreamControlResponse response = new RouterDragonEyestreamControlResponse();
		JSONObject args = cameraArgs(camera);
		try {
			args.put("session", playInfo.getSessionId());
			if (playInfo.getStreamControlType() != null) {
				// The control value is optional, but "time" is always sent, whether or not the
				// control needs it.
				args.put("control", playInfo.getStreamControlType().getValue());
			}
			args.put("time", playInfo.getStreamControlTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteDragonEyeCmd("stream_control", args, response);
		if (result != null) {
			// Success is exactly status == 0, the same as setCameraInfo and deleteCamera.
			response.setStreamControlSuccess(getStatus(result, response) == 0);
		}
		return response;
	}
}
