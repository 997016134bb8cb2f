/*
 * Keeps a static registry of CameraMatchTask objects by key, plus a second map of tasks counted as
 * running, with every method locked on the class. addCameraMatchTask creates each key's task once,
 * and startTask and stopTask, alone or for all keys, drive it. addCameraMatchTaskCount and
 * removeCameraMatchTaskCount track the running set and fire onMatchStart and onMatchFinish
 * listeners. removeAll stops every task and empties both maps.
 */
package com.priviren.xcloud.manager;

import android.content.Context;
import android.text.TextUtils;

import com.priviren.xcloud.util.CameraMatchTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CameraMatchManager {

	//存储轮询的Task
	private static HashMap<String, CameraMatchTask> cameraMatchTaskMap = new HashMap<String, CameraMatchTask>();
	//用于统计正在轮询的Task数量
	private static HashMap<String, CameraMatchTask> cameraMatchTaskCountMap = new HashMap<String, CameraMatchTask>();
	
	private static ArrayList<OnCameraMatchListener> matchListenerArrayList = new ArrayList<OnCameraMatchListener>();
	public interface OnCameraMatchListener {
		public void onMatchStart();
		public void onMatchFinish();
	}
	public static synchronized void registerOnCameraMatchListener(OnCameraMatchListener onCameraMatchListener) {
		if (onCameraMatchListener != null && !matchListenerArrayList.contains(onCameraMatchListener)) {
			matchListenerArrayList.add(onCameraMatchListener);
		}
	}
	public static synchronized void unregisterOnCameraMatchListener(OnCameraMatchListener onCameraMatchListener) {
		if (onCameraMatchListener != null && matchListenerArrayList.contains(onCameraMatchListener)) {
			matchListenerArrayList.remove(onCameraMatchListener);
		}
	}
	
	/**
	 * A key already present is ignored, so the first call's context and offline flag stay with it;
	 * the new task is stored but not started.
	 */
	public static synchronized void addCameraMatchTask(String key, Context context, boolean isMatchOfflineList) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		if (context == null) {
			return;
		}
		if (cameraMatchTaskMap.containsKey(key)) {
			return;
		}
		CameraMatchTask cameraMatchTask = new CameraMatchTask(context, key, isMatchOfflineList);
		cameraMatchTaskMap.put(key, cameraMatchTask);
	}
	
	/**
	 * onMatchStart fires only when the count map is empty, that is, when this call adds its first
	 * entry; counting a key already present changes nothing.
	 */
	public static synchronized void addCameraMatchTaskCount(String key, CameraMatchTask cameraMatchTask) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		if (cameraMatchTask == null) {
			return;
		}
		if (cameraMatchTaskCountMap.isEmpty()) {
			for (OnCameraMatchListener onCameraMatchListener : matchListenerArrayList) {
				onCameraMatchListener.onMatchStart();
			}
		}
		if (cameraMatchTaskCountMap.containsKey(key)) {
			return;
		}
		cameraMatchTaskCountMap.put(key, cameraMatchTask);
	}
	
	/**
	 * onMatchFinish fires whenever the map is empty after the call, even if the key was never
	 * counted, so it can repeat.
	 */
	public static synchronized void removeCameraMatchTaskCount(String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		if (cameraMatchTaskCountMap.containsKey(key)) {
			cameraMatchTaskCountMap.remove(key);
		}
		if (cameraMatchTaskCountMap.isEmpty()) {
			for (OnCameraMatchListener onCameraMatchListener : matchListenerArrayList) {
				onCameraMatchListener.onMatchFinish();
			}
		}
	}
	
	/**
	 * Stops the task and drops it from the registry; its entry in the count map stays until
	 * removeCameraMatchTaskCount.
	 */
	public static synchronized void removeCameraMatchTask(String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		if (cameraMatchTaskMap.containsKey(key)) {
			cameraMatchTaskMap.get(key).stopTask();
			cameraMatchTaskMap.remove(key);
		}
	}
	
	/**
	 * Stops each task, then clears both maps; counts cleared this way send no onMatchFinish.
	 */
	public static synchronized void removeAll() {
		Iterator<CameraMatchTask> iterator = cameraMatchTaskMap.values().iterator();
		while (iterator.hasNext()) {
			iterator.next().stopTask();
		}
		cameraMatchTaskMap.clear();
		
		removeAllTaskCount();
	}
	
	public static synchronized void removeAllTaskCount() {
		cameraMatchTaskCountMap.clear();
	}
	
	/**
	 * Keys with no registered task are ignored, here and in stopTask.
	 */
	public static synchronized void startTask(String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		if (cameraMatchTaskMap.containsKey(key)) {
			cameraMatchTaskMap.get(key).startTask();
		}
	}
	
	public static synchronized void stopTask(String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		if (cameraMatchTaskMap.containsKey(key)) {
			cameraMatchTaskMap.get(key).stopTask();
		}
	}
	
	public static synchronized void startAllTask() {
		Iterator<CameraMatchTask> iterator = cameraMatchTaskMap.values().iterator();
		while (iterator.hasNext()) {
			iterator.next().startTask();
		}
	}
	
	public static synchronized void stopAllTask() {
		Iterator<CameraMatchTask> iterator = cameraMatchTaskMap.values().iterator();
		while (iterator.hasNext()) {
			iterator.next().stopTask();
		}
	}
}
