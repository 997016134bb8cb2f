/*
 * Runs one folder-matching sync job on a low-priority background thread and tracks which matched
 * files are still waiting to be uploaded. startTask starts the thread and registers the task as an
 * upload listener. The thread counts itself in CameraMatchManager, gets records for the path from
 * CameraMatchUtil, and puts each record not already uploaded into both fileSyncRecords and
 * SyncUploadManager. Upload callbacks then save completed records to the database, drop them from
 * the map and refresh the sync notification. stopTask interrupts the thread, closes the database
 * helper and can unregister the listener.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.text.TextUtils;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.database.FileSyncRecordSqLiteHelper;
import com.priviren.xcloud.domain.FileSyncRecord;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.services.impl.CameraMatchManager;
import com.priviren.xcloud.services.impl.PhotoSyncManager;
import com.priviren.xcloud.services.impl.SyncUploadManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.TransmissionTaskType;

import java.util.HashMap;
import java.util.Map;

public class CameraMatchTask implements OnFileUploadListener {
	private String matchPath;
	private String curSyncName;
	private Context context;
	private Global global;
	private FileSyncRecordSqLiteHelper fileSyncRecordSqLiteHelper;
	/**
	 * Pending records keyed by local file path, shared by the matching thread and the upload
	 * callbacks; every write happens while synchronized on this map.
	 */
	private Map<String,FileSyncRecord> fileSyncRecords = new HashMap<String, FileSyncRecord>();
	private boolean isMatchChild = false;
	private CameraMatchThread cameraMatchThread;
	private int notificationTime = 0;//记录同步任务文件上传进度回调的次数，每10次提示主界面状态栏刷新
	
	@SuppressWarnings("unused")
	private CameraMatchTask(){
		// Throwing here means a task can only be built through the constructor that takes a
		// context, path and sync name.
		throw new RuntimeException();
	}
	
	public CameraMatchTask(Context ctx, String matchPath,boolean isMatchChild,String curSyncName){
		// With an empty path or name or a null context the constructor returns early, so the other
		// fields stay null.
		if(TextUtils.isEmpty(matchPath) || ctx == null || TextUtils.isEmpty(curSyncName)){
			return;
		}
		XLog.d("xCloud", "Sync ：新建同步任务 CameraMatchTask's path --->"+matchPath);
		this.matchPath = matchPath;
		this.curSyncName = curSyncName;
		this.context = ctx;
		this.global = Global.getInstance();
		this.isMatchChild = isMatchChild;
		fileSyncRecordSqLiteHelper = new FileSyncRecordSqLiteHelper(context);
	}
	
	public synchronized void startTask(){
		XLog.d("xCloud", "Sync ：开启--同步匹配任务"+curSyncName+"："+"目录 --->" + matchPath);
		// A new thread is made only when there is none, the last one has ended, or its flag was
		// cleared; otherwise the running match keeps going, but the listener is still registered
		// on each call.
		if(cameraMatchThread == null || !cameraMatchThread.isAlive() || !cameraMatchThread.isStarted()){
			cameraMatchThread = new CameraMatchThread();
			// The flag must be set before start() because run() does nothing when it is false.
			cameraMatchThread.setStarted(true);
			cameraMatchThread.setPriority(Thread.MIN_PRIORITY);
			cameraMatchThread.start();
		}
		UploadQueueManager.registerFileUploadListener(this);
	}
	
	public synchronized void stopTask(boolean isUnRegisterUpload){
		XLog.d("xCloud", "Sync ：停止--同步匹配任务"+curSyncName+"："+"目录->"+matchPath);
		if(cameraMatchThread != null){
			cameraMatchThread.setStarted(false);
			if(cameraMatchThread.isAlive()){
				// The interrupt is noticed between records in addFileSyncData, which rolls back
				// the queued records, and cameraMatchByPath may also throw InterruptedException.
				cameraMatchThread.interrupt();
			}
		}
		cameraMatchThread = null;
		
		if(fileSyncRecordSqLiteHelper != null)
			fileSyncRecordSqLiteHelper.close();
		
		if(isUnRegisterUpload)
			UploadQueueManager.unregisterFileUploadListener(this);
	}
	
	private class CameraMatchThread extends Thread{
		private boolean isStarted = false;
		
		public boolean isStarted() {
			return isStarted;
		}

		public void setStarted(boolean isStarted) {
			this.isStarted = isStarted;
		}

		@Override
        public void run(){
			if(isStarted){
				// Both the early return and the finally block remove this count again, so each add
				// is matched by a remove.
				CameraMatchManager.addCameraMatchTaskCount(matchPath, CameraMatchTask.this,curSyncName);
				
				if(!CameraUploadUtil.isCanExecuteSync(context)){
					isStarted = false;
					CameraMatchManager.removeCameraMatchTaskCount(matchPath,curSyncName);
					return ;
				}
				
				try {
					Map<String, FileSyncRecord> fileSyncRecordMap = CameraMatchUtil.cameraMatchByPath(context,matchPath,isMatchChild);
					startUpload(fileSyncRecordMap);
				} catch (InterruptedException e) {
					e.printStackTrace();
					XLog.d("xCloud", "Sync ：中断文件夹匹配任务："+matchPath+curSyncName);
				}finally{
					 CameraMatchManager.removeCameraMatchTaskCount(matchPath,curSyncName);
					 isStarted = false;
				}
			}
		}
	}
	
	@Override
	public void onFileUploadStarted(UploadFile uploadFile) {
		if(uploadFile != null && uploadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE){
			PhotoSyncManager.notificationAutoSync(context,false);
		}
	}
	
	@Override
	public void onFileUploading(UploadFile uploadFile,long onceUploadedSize) {
		if(uploadFile != null && uploadFile.getTransmissionTaskType() == TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE && !fileSyncRecords.isEmpty()){
			synchronized (fileSyncRecords) {
				if(fileSyncRecords.containsKey(uploadFile.getUploadFileLocalPath())){
					// The counter goes from 0 to 10 over the first ten progress calls for tracked
					// files. The 11th call refreshes, resets it to 0 and then raises it to 1, so
					// later refreshes come every ten calls.
					if(notificationTime == 10){
						PhotoSyncManager.notificationAutoSync(context,false);
						notificationTime = 0;
					}
					notificationTime++;
				}
			}
		}
	}

	@Override
	public void onFileUploadComplete(UploadFile uploadFile) {
		if(uploadFile == null || uploadFile.getTransmissionTaskType() != TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE)
			return;
		if(fileSyncRecords.isEmpty()){//如果匹配文件集合为空，切相应的匹配线程已经停止，则应停止该任务
			// Passing false keeps this task registered as an upload listener.
			if(cameraMatchThread != null && !cameraMatchThread.isStarted)
				stopTask(false);
			return;
		}
		
		String path = uploadFile.getUploadFileLocalPath();
		synchronized(fileSyncRecords){
			if(fileSyncRecords.containsKey(path)){
				FileSyncRecord fileSyncRecord = fileSyncRecords.get(path);
				String deviceKey = DeviceKeyChangeUtil.getDeviceUniqueNum(context);
				fileSyncRecord.setDeviceUniqueNum(deviceKey);
				// The record is saved and marked uploaded in SyncUploadManager before it leaves
				// the pending map.
				fileSyncRecordSqLiteHelper.save(fileSyncRecord);
				SyncUploadManager.addUploadedFileSyncRecord(path,fileSyncRecord);
				
				fileSyncRecords.remove(path);
				
				PhotoSyncManager.notificationAutoSync(context,false);
			}
        }
	}

	@Override
	public void onFileUploadError(UploadFile uploadFile) {
	}
	
	private void startUpload(Map<String, FileSyncRecord> fileSyncRecordMap) throws InterruptedException{
		// Sync permission is checked again after matching, before anything is queued.
		if(fileSyncRecordMap == null || fileSyncRecordMap.isEmpty() 
				|| !CameraUploadUtil.isCanExecuteSync(context))
			return;
		XLog.d("xCloud", "Sync ：开始添加到上传集合："+matchPath+curSyncName);
		addFileSyncData(fileSyncRecordMap);
	}
	
	private void addFileSyncData(Map<String, FileSyncRecord> fileSyncRecordMap) throws InterruptedException{
		if(fileSyncRecordMap == null || fileSyncRecordMap.isEmpty())
			return;
		
		for(FileSyncRecord fileSyncRecord: fileSyncRecordMap.values()){
			// Checked before each record. On interrupt, every record this task has queued is
			// removed from SyncUploadManager and the map is cleared. The exception then reaches
			// run(), whose finally block removes the task count.
			if(Thread.currentThread().isInterrupted()){
				//删除同步任务列表数据
				synchronized(fileSyncRecords){
					for(FileSyncRecord fileSynchr : fileSyncRecords.values()){
						String tempPath = fileSynchr.getFilePath();
						SyncUploadManager.removeFileSyncRecord(tempPath,curSyncName);
					}
					
					fileSyncRecords.clear();
				}
				XLog.d("xCloud", "Sync ：检测到中断,上传集合列表数据回滚完成.");
				throw new InterruptedException();
			}
			String path = fileSyncRecord.getFilePath();
			// Files already uploaded are neither tracked nor queued.
			if(SyncUploadManager.hasUploaded(path))
				continue;
			synchronized(fileSyncRecords){
				// The map and SyncUploadManager change under one lock, so a rollback sees the same
				// set in both.
				fileSyncRecords.put(path, fileSyncRecord);
				SyncUploadManager.addFileSyncRecord(path, fileSyncRecord,curSyncName);
            }
		    
        }
	}
	
	/**
	 * Adds one record from outside the matching thread, with no hasUploaded check, under the same
	 * lock as the thread.
	 */
	public void addFileSyncRecord(FileSyncRecord fileSyncRecord){
		synchronized(fileSyncRecords){
			String path = fileSyncRecord.getFilePath();
			fileSyncRecords.put(path, fileSyncRecord);
			SyncUploadManager.addFileSyncRecord(path, fileSyncRecord,curSyncName);
        }
	}
}
