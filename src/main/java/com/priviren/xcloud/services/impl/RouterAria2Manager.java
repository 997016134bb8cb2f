/*
 * Issues offline-download commands to the Aria2 middle service on the router, all through
 * excuteAria2Cmd. That method sends a method name and JSON args to the router's xapi.aria2 object
 * over the session held by the base service. Each public method builds its own response object and
 * lets the command report into it. The check and list calls also parse the returned JSON, and they
 * downgrade the response to FAILED when a field is missing or has the wrong type. The router
 * addressed is the one the current session belongs to.
 */
package com.priviren.xcloud.services.impl;

import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadList;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadTask;
import com.priviren.xcloud.domain.router.aria2.RouterAria2ReqDownload;
import com.priviren.xcloud.domain.router.aria2.RouterAria2StartDownload;
import com.priviren.xcloud.type.router.RouterResponseType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 路由器Aria2离线下载：通过路由器上的中间服务管理Aria2的下载任务
 */
public class RouterAria2Manager extends RouterBaseService {

	private static RouterAria2Manager instance;

	private RouterAria2Manager() {
	}

	public static synchronized RouterAria2Manager getInstance() {
		if (instance == null) {
			instance = new RouterAria2Manager();
		}
		return instance;
	}

	/**
	 * Returns the command's result object. Callers parse it only when it is non-null, and
	 * otherwise rely on the status in the response.
	 */
	private JSONObject excuteAria2Cmd(String method, JSONObject args, RouterBaseResponse response) {
		return excuteRouterCmd(global.getApplicationContext(), routerSessionId, "xapi.aria2", method, args, response);
	}

	/**
	 * 启动路由器上的Aria2中间服务
	 *
	 * @param routerUUID 路由器设备Key
	 */
	public RouterBaseResponse startAria2MiddleService(String routerUUID) {
		RouterBaseResponse response = new RouterBaseResponse();
		// No args are sent, and the outcome is read from the returned response.
		excuteAria2Cmd("start_service", null, response);
		return response;
	}

	/**
	 * 停止路由器上的Aria2中间服务
	 */
	public void stopAria2MiddleService(String routerUUID) {
		// The response is discarded, so callers learn nothing about whether the stop worked.
		excuteAria2Cmd("stop_service", null, new RouterBaseResponse());
	}

	/**
	 * 校验是否允许添加下载任务（任务是否已存在等）
	 */
	public RouterAria2ReqDownload checkAria2DownloadTask(String routerUUID, RouterAria2ReqDownload reqDownload) {
		RouterAria2ReqDownload response = new RouterAria2ReqDownload();
		// The request's file name and type are copied into the response, so callers can match it
		// to their request.
		response.setDestFileName(reqDownload.getDestFileName());
		response.setDownloadType(reqDownload.getDownloadType());
		JSONObject result = excuteAria2Cmd("check_task", getTaskArgs(reqDownload.getDestFileName(),
				reqDownload.getDownloadType()), response);
		// allow and exist are set only when a result came back. Both must be booleans, or the
		// whole check is marked FAILED.
		if (result != null) {
			try {
				response.setAllow(result.getBoolean("allow"));
				response.setExist(result.getBoolean("exist"));
			} catch (JSONException e) {
				e.printStackTrace();
				response.setSuccess(false);
				response.setResponseType(RouterResponseType.FAILED);
			}
		}
		return response;
	}

	/**
	 * 添加下载任务
	 */
	public RouterAria2StartDownload addAria2DownloadTask(String routerUUID, RouterAria2StartDownload startDownload) {
		RouterAria2StartDownload response = new RouterAria2StartDownload();
		response.setDestFileName(startDownload.getDestFileName());
		response.setDownloadType(startDownload.getDownloadType());
		// Uses the same type and path args as the check, so a checked request can be added
		// unchanged.
		excuteAria2Cmd("add_task", getTaskArgs(startDownload.getDestFileName(), startDownload.getDownloadType()),
				response);
		return response;
	}

	private JSONObject getTaskArgs(String destFileName, RouterAria2ReqDownload.Aria2DownloadType downloadType) {
		JSONObject args = new JSONObject();
		try {
			// type carries the enum's value and path the destination file name.
			args.put("type", downloadType.getValue());
			args.put("path", destFileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return args;
	}

	/**
	 * 获取下载任务列表
	 */
	public RouterAria2DownloadList getAria2DownloadTaskList(String routerUUID,
			RouterAria2DownloadList.ReqDownloadListType listType) {
		RouterAria2DownloadList downloadList = new RouterAria2DownloadList();
		JSONObject args = new JSONObject();
		try {
			// The list type's value is sent as type.
			args.put("type", listType.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject result = excuteAria2Cmd("get_task_list", args, downloadList);
		if (result != null) {
			try {
				// Every task needs all six fields. One missing or mistyped field fails the whole
				// list, and the tasks parsed so far are not stored, because setDownloadList runs
				// only after the loop.
				JSONArray tasks = result.getJSONArray("tasks");
				List<RouterAria2DownloadTask> taskList = new ArrayList<RouterAria2DownloadTask>();
				for (int i = 0; i < tasks.length(); i++) {
					JSONObject taskJson = tasks.getJSONObject(i);
					RouterAria2DownloadTask task = new RouterAria2DownloadTask();
					task.setgID(taskJson.getString("gid"));
					task.setFileName(taskJson.getString("file_name"));
					// The status string is mapped through getTypeByValue.
					task.setStatus(RouterAria2DownloadTask.Aria2DownloadTaskStatus.getTypeByValue(taskJson
							.getString("status")));
					// The sizes and the rate are read as longs, so values beyond the int range
					// keep their size.
					task.setDownloadTotalFileSize(taskJson.getLong("total_length"));
					task.setDownloadedFileSize(taskJson.getLong("completed_length"));
					task.setDownloadRate(taskJson.getLong("download_speed"));
					taskList.add(task);
				}
				downloadList.setDownloadList(taskList);
			} catch (JSONException e) {
				e.printStackTrace();
				downloadList.setSuccess(false);
				downloadList.setResponseType(RouterResponseType.FAILED);
			}
		}
		return downloadList;
	}

	/**
	 * 暂停下载任务
	 */
	public RouterBaseResponse pauseAria2DownloadTask(String routerUUID, String[] gids) {
		// Pause, resume and delete share one request shape: a gids array.
		return excuteTaskCmd("pause_task", gids);
	}

	/**
	 * 恢复下载任务
	 */
	public RouterBaseResponse resumeAria2DownloadTask(String routerUUID, String[] gids) {
		return excuteTaskCmd("resume_task", gids);
	}

	/**
	 * 删除下载任务
	 */
	public RouterBaseResponse deleteAria2DownloadTask(String routerUUID, String[] gids) {
		return excuteTaskCmd("delete_task", gids);
	}

	private RouterBaseResponse excuteTaskCmd(String method, String[] gids) {
		RouterBaseResponse response = new RouterBaseResponse();
		JSONObject args = new JSONObject();
		try {
			JSONArray gidArray = new JSONArray();
			// Each gid is added as given, so an empty array sends an empty list.
			for (String gid : gids) {
				gidArray.put(gid);
			}
			args.put("gids", gidArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		excuteAria2Cmd(method, args, response);
		return response;
	}
}
