/*
 * Keeps a process-wide registry of CameraMatchTask objects keyed by match path, and tracks which
 * paths are currently matching for the active sync. Every method is static and synchronized on the
 * class, so the maps and listener lists are shared and changed under one lock. A task must first
 * be added with addCameraMatchTask before the start, stop and addSyncImagefile methods act on its
 * path. Tasks report progress through addCameraMatchTaskCount and removeCameraMatchTaskCount. The
 * first and last entries in that count map fire onMatchStart and onMatchFinish for registered
 * listeners.
 */
package com.priviren.xcloud.services.impl;

import android.content.Context;
import android.text.TextUtils;

import com.priviren.xcloud.domain.FileSyncRecord;
import com.priviren.xcloud.util.CameraMatchTask;
import com.priviren.xcloud.util.XLog;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraMatchManager {
	/**
	 * Every task that has been added, whether running or stopped; at most one task exists per
	 * path.
	 */
	private static HashMap<String, CameraMatchTask> cameraMatchTaskMap = new HashMap<String, CameraMatchTask>();
	/**
	 * Paths whose tasks are currently matching for the active sync name; empty means no match is
	 * running.
	 */
	private static HashMap<String, CameraMatchTask> cameraMatchTaskCountMap = new HashMap<String, CameraMatchTask>();
	
	private static ArrayList<OnCameraMatchListener> matchListenerArrayList = new ArrayList<OnCameraMatchListener>();
	private static ArrayList<OnSyncUploadListener> syncUploadListenerList = new ArrayList<OnSyncUploadListener>();
	
	/**
	 * Holds true for a sync name only while its count map is non-empty; an absent key reads as
	 * false.
	 */
	private static HashMap<String, Boolean> isMatchFile = new HashMap<String, Boolean>();
	
	/**
	 * 添加通知匹配任务
	 */
	public static synchronized void addCameraMatchTask(String matchPath, Context context, boolean isMatchChild, String curSyncName){
		// Empty arguments are ignored, and an existing path keeps its original task; the new task
		// is created but not started.
		if(!TextUtils.isEmpty(matchPath) && context != null && !TextUtils.isEmpty(curSyncName))
			if(!cameraMatchTaskMap.containsKey(matchPath)){
				CameraMatchTask cameraMatchTask = new CameraMatchTask(context, matchPath, isMatchChild, curSyncName);
				cameraMatchTaskMap.put(matchPath, cameraMatchTask);
			}
	}
	
	/**
	 * 移除通知匹配任务
	 */
	public static synchronized void removeCameraMatchTask(String matchPath){
		// The task is stopped before it is dropped, so no removed task keeps running without a
		// reference here.
		if(!TextUtils.isEmpty(matchPath) && cameraMatchTaskMap.containsKey(matchPath)){
			cameraMatchTaskMap.get(matchPath).stopTask(true);
			cameraMatchTaskMap.remove(matchPath);
		}
	}
	
	/**
	 * 启动任务
	 */
	public static synchronized void startTask(String matchPath){
		if(!TextUtils.isEmpty(matchPath) && cameraMatchTaskMap.containsKey(matchPath)){
			CameraMatchTask cameraMatchTask = cameraMatchTaskMap.get(matchPath);
			cameraMatchTask.startTask();
		}
	}
	
	/**
	 * 停止任务
	 */
	public static synchronized void stopTask(String matchPath){
		if(!TextUtils.isEmpty(matchPath) && cameraMatchTaskMap.containsKey(matchPath)){
			cameraMatchTaskMap.get(matchPath).stopTask(true);
		}
	}
	
	/**
	 * 添加文件
	 */
	public static synchronized void addSyncImagefile(String matchPath, FileSyncRecord fileSyncRecord){
		if(!TextUtils.isEmpty(matchPath) && cameraMatchTaskMap.containsKey(matchPath)){
			CameraMatchTask cameraMatchTask = cameraMatchTaskMap.get(matchPath);
			cameraMatchTask.addFileSyncRecord(fileSyncRecord);
		}
	}
	
	public static synchronized void startAllTask(){
		for(CameraMatchTask cameraMatchTask : cameraMatchTaskMap.values()){
			cameraMatchTask.startTask();
		}
	}
	
	public static synchronized void stopAllTask(){
		for(CameraMatchTask cameraMatchTask : cameraMatchTaskMap.values()){
			cameraMatchTask.stopTask(true);
		}
	}
	
	/**
	 * Clears all state without firing onMatchFinish, so listeners waiting on a match receive no
	 * finish event.
	 */
	public static synchronized void removeAll(){
		for(CameraMatchTask cameraMatchTask : cameraMatchTaskMap.values()){
			cameraMatchTask.stopTask(true);
		}
		cameraMatchTaskMap.clear();
		isMatchFile.clear();
		removeAllTaskCount();
	}
	
	/**
	 * 清除匹配任务计数
	 */
	public static synchronized void removeAllTaskCount(){
		cameraMatchTaskCountMap.clear();
	}
	
	/**
	 * 获取是否有匹配文件
	 */
	public static synchronized boolean getIsMatchFile(String syncName){
		if(!TextUtils.isEmpty(syncName) && isMatchFile.containsKey(syncName)){
			return isMatchFile.get(syncName);
		}
		return false;
	}
	
	/**
	 * 通知匹配数计数
	 */
	public static synchronized void addCameraMatchTaskCount(String path, CameraMatchTask cameraMatchTask, String curSyncName){
		// Calls made for a sync name other than PhotoSyncManager's current one are ignored, so a
		// stale sync cannot change the counts.
		if(!TextUtils.isEmpty(path) && cameraMatchTask != null && !TextUtils.isEmpty(curSyncName) && curSyncName.equals(PhotoSyncManager.getCurSyncName())){
			// The change from empty to non-empty marks the start of matching; a later call with
			// another path adds to the map without firing the event again.
			if(cameraMatchTaskCountMap.isEmpty()){
				XLog.d("xCloud", "Sync ：通知通知匹配开始...." + PhotoSyncManager.getCurSyncName());
				
				isMatchFile.put(curSyncName, true);
				for(OnCameraMatchListener onCameraMatchListener : matchListenerArrayList){
					onCameraMatchListener.onMatchStart(curSyncName);
				}
			}
			if(!cameraMatchTaskCountMap.containsKey(path)){
				cameraMatchTaskCountMap.put(path, cameraMatchTask);
			}
		}
	}
	
	/**
	 * 通知匹配数计数-1
	 */
	public static synchronized void removeCameraMatchTaskCount(String path, String curSyncName){
		if(!TextUtils.isEmpty(path) && !TextUtils.isEmpty(curSyncName) && curSyncName.equals(PhotoSyncManager.getCurSyncName())){
			if(cameraMatchTaskCountMap.containsKey(path)){
				cameraMatchTaskCountMap.remove(path);
			}
			// This fires whenever the map is empty after the call, even if the path was never
			// counted, so a repeated remove sends onMatchFinish again.
			if(cameraMatchTaskCountMap.isEmpty()){
				XLog.d("xCloud", "Sync ：通知通知匹配完成...." + PhotoSyncManager.getCurSyncName());
				isMatchFile.remove(curSyncName);
				for(OnCameraMatchListener onCameraMatchListener : matchListenerArrayList){
					onCameraMatchListener.onMatchFinish(curSyncName);
				}
			}
		}
	}
	
	/**
	 * 添加新增文件匹配监听
	 */
	public static synchronized void registerOnCameraMatchListener(OnCameraMatchListener onCameraMatchListener){
		// Duplicate registrations are ignored. Callbacks run while iterating this list, so a
		// listener must not register or unregister from inside onMatchStart or onMatchFinish.
		if(onCameraMatchListener != null)
			if(!matchListenerArrayList.contains(onCameraMatchListener)){
				matchListenerArrayList.add(onCameraMatchListener);
			}
	}
	
	/**
	 * 注销文件匹配监听
	 */
	public static synchronized void unregisterOnCameraMatchListener(OnCameraMatchListener onCameraMatchListener){
		if(onCameraMatchListener != null)
			if(matchListenerArrayList.contains(onCameraMatchListener)){
				matchListenerArrayList.remove(onCameraMatchListener);
			}
	}
	
	/**
	 * 添加新增同步文件添加到同步任务监听
	 */
	public static synchronized void registerOnSyncUploadListener(OnSyncUploadListener onSyncUploadListener){
		if(onSyncUploadListener != null)
			if(!syncUploadListenerList.contains(onSyncUploadListener)){
				syncUploadListenerList.add(onSyncUploadListener);
			}
	}
	
	/**
	 * 注销新增同步文件添加到同步任务监听
	 */
	public static synchronized void unregisterOnSyncUploadListener(OnSyncUploadListener onSyncUploadListener){
		if(onSyncUploadListener != null)
			if(syncUploadListenerList.contains(onSyncUploadListener)){
				syncUploadListenerList.remove(onSyncUploadListener);
			}
	}
	
	/**
	 * 通知同步模块新增文件添加完成
	 */
	public static synchronized void notifySyncFileAddUploadFinish(String curSyncName){
		// Listeners are told only when no path is still matching; this method does not compare
		// curSyncName with the current sync name.
		if(cameraMatchTaskCountMap.isEmpty()){
			XLog.d("xCloud", "Sync ：通知同步文件到上传队列已完成...." + PhotoSyncManager.getCurSyncName());
			for(OnSyncUploadListener onSyncUploadListener : syncUploadListenerList){
				onSyncUploadListener.onAddUploadEnd(curSyncName);
			}
		}
	}
	
	/**
	 * 文件匹配监听接口
	 */
	public interface OnCameraMatchListener{
		public void onMatchStart(String curSyncName);
		public void onMatchFinish(String curSyncName);
	}
	
	/**
	 * 新增同步文件添加到同步任务监听
	 */
	public interface OnSyncUploadListener{
		public void onAddUploadEnd(String curSyncName);
	}
}
