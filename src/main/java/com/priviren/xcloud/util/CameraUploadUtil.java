/*
 * Manages photo backup by keeping one RecursiveFileObserver per folder path in a static map. It
 * opens observers for the system camera path and for each configured sync directory, and attaches
 * or detaches listeners on whichever observers exist at the time of the call. The same set of
 * paths is queued as match tasks with CameraMatchManager. Single files are added to the upload
 * queue only after isCanExecuteSync checks the account, connection, Wi-Fi, charging and battery
 * state, and confirms that the connected device key equals the stored one. Per-user sync-device
 * bindings are read and written through SyncDeviceSqLiteHelper, and changeSyncDevice rewrites a
 * binding on a background thread.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.text.TextUtils;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.DeviceSqliteHelper;
import com.priviren.xcloud.database.SyncDeviceSqLiteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.SyncDevice;
import com.priviren.xcloud.domain.SyncDirectory;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.OnFileObserverListener;
import com.priviren.xcloud.services.impl.CameraMatchManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 功能描述:相册相关操作类
 */
public class CameraUploadUtil {
	
	/**
	 * Called from the worker thread started by changeSyncDevice, not from the caller's thread;
	 * isChange is the result of changeDeviceKey and toDevice is the device that was passed in.
	 */
	public interface ChangeDeviceCallBack{
		/**
		 * 回调
		 * @param isChange
		 * @param toDevice
		 */
		public void callBack(boolean isChange, Device toDevice);
	}

	/**
	 * A key is present only while its observer has been started, which is how openFileObserver
	 * avoids watching a folder twice. All access goes through static synchronized methods, so the
	 * class lock guards this shared map.
	 */
	private static Map<String, RecursiveFileObserver> recursiveFileObserverMap = new HashMap<String, RecursiveFileObserver>();

	/**
	 * 方法说明:开启监听相机文件夹
	 * 
	 * @param context
	 * @return void
	 */
	public static synchronized void openSysCameraObserver(Context context) {

		XLog.d("xCloud", "Sync ：CameraUploadUtil -> 开启目录监听。");

		// 添加系统相册目录监听
		CameraUploadUtil.openFileObserver(context,
				LocalInspectService.SYSTEM_CAMERA_PATH, true);
		// Only the system camera path is opened with isObserverChild true; each custom sync
		// directory is opened with false.
		List<SyncDirectory> syncDirectoryList = Global.getInstance()
				.getSyncDirectoryList();
		if (syncDirectoryList != null && !syncDirectoryList.isEmpty()) {
			// 添加自定义目录监听
			for (SyncDirectory syncDirectory : syncDirectoryList) {
				CameraUploadUtil.openFileObserver(context,
						syncDirectory.getSyncDirectory(), false);
			}
		}
	}

	/**
	 * 方法说明:开启监听文件夹
	 * 
	 * @param context
	 * @param path
	 * @param isObserverChild
	 * @return RecursiveFileObserver
	 */
	public static synchronized RecursiveFileObserver openFileObserver(
			Context context, String path, boolean isObserverChild) {

		// Null is returned both for an empty path and for a path already being watched. For
		// example, a second call with the same path returns null while the first observer keeps
		// running, so null does not mean that watching failed.
		RecursiveFileObserver recursiveFileObserver = null;
		// 如果文件夹路径合法且map集合中不存在此监听器则新建进行监听
		if (!TextUtils.isEmpty(path)
				&& !recursiveFileObserverMap.containsKey(path)) {
			// 新建监听器
			recursiveFileObserver = new RecursiveFileObserver(context, path,
					isObserverChild);
			// 保存此监听器
			recursiveFileObserverMap.put(path, recursiveFileObserver);
			// 开启监听
			recursiveFileObserver.startWatching();
		}

		return recursiveFileObserver;
	}

	/**
	 * 方法说明:关闭监听文件夹
	 * 
	 * @param path
	 * @return void
	 */
	public static synchronized void offFileObserver(String path) {
		if (!TextUtils.isEmpty(path) && recursiveFileObserverMap != null) {
			// 获取map集合中的相应文件夹监听器
			RecursiveFileObserver recursiveFileObserver = recursiveFileObserverMap
					.get(path);
			// The observer is stopped before its entry is removed, so none is left running without
			// a map entry; an unknown path does nothing.
			if (recursiveFileObserver != null) {
				// 停止监听
				recursiveFileObserver.stopWatching();
			}
			// 如果map集合中存在则将其移除出去
			if (recursiveFileObserverMap.containsKey(path)) {
				recursiveFileObserverMap.remove(path);
			}
		}
	}

	/**
	 * 方法说明:关闭手机相册监听。
	 * 
	 * @return void
	 */
	private static synchronized void offAllFileObserver() {

		XLog.d("xCloud", "Sync ：CameraUploadUtil -> 关闭所有目录的监听。");

		// Every observer is stopped inside the loop and the map is cleared afterwards, because
		// removing entries while iterating the entry set would throw
		// ConcurrentModificationException.
		Set<Entry<String, RecursiveFileObserver>> entrySet = recursiveFileObserverMap
				.entrySet();

		// 遍历map集合获取文件夹监听器
		for (Map.Entry<String, RecursiveFileObserver> entry : entrySet) {
			// 获取监听器
			RecursiveFileObserver recursiveFileObserver = entry.getValue();
			// 停止监听
			recursiveFileObserver.stopWatching();
		}

		// 最后清空集合数据
		recursiveFileObserverMap.clear();
	}

	/**
	 * 方法说明:注册文件变化监听。
	 * 
	 * @param fileObserverListener
	 * @return void
	 */
	public static synchronized void registerOnFileObserverListener(
			OnFileObserverListener fileObserverListener) {
		// The listener is only attached to observers already in the map, so call this after
		// openSysCameraObserver; observers opened later start without it.
		if (fileObserverListener != null) {
			Collection<RecursiveFileObserver> values = recursiveFileObserverMap
					.values();
			for (RecursiveFileObserver recursiveFileObserver : values) {
				recursiveFileObserver.addFileObserverListener(fileObserverListener);
			}
		}
	}

	/**
	 * 方法说明:取消注册文件变化监听。
	 * 
	 * @param fileObserverListener
	 * @return void
	 */
	public static synchronized void unregisterOnFileObserverListener(
			OnFileObserverListener fileObserverListener) {
		if (fileObserverListener != null) {
			Collection<RecursiveFileObserver> values = recursiveFileObserverMap
					.values();
			for (RecursiveFileObserver recursiveFileObserver : values) {
				recursiveFileObserver.removeFileObserverListener(fileObserverListener);
			}
		}
	}

	/**
	 * 方法说明:是否是图片或视频文件
	 * 
	 * @param fileName
	 * @return boolean
	 */
	public static synchronized boolean fileIsCamera(String fileName) {
		// The type is taken from the file name by FileType.getFileType; a null or empty name
		// returns false.
		boolean result = false;
		if (!TextUtils.isEmpty(fileName)) {
			FileType fileType = FileType.getFileType(fileName);
			if (fileType == FileType.IMAGE || fileType == FileType.VIDEO) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 方法说明:开启系统相册比对
	 * 
	 * @param context
	 * @param curSyncName
	 * @return void
	 */
	public static void openSysCameraMatch(Context context,String curSyncName) {
		
		// Without a context or a sync name, no match task is queued and none is started.
		if(context == null || TextUtils.isEmpty(curSyncName)){
			return;
		}
		
		XLog.d("xCloud", "Sync ：CameraUploadUtil -> 开启相册匹配。");
		//添加系统相册比对
		CameraMatchManager.addCameraMatchTask(LocalInspectService.SYSTEM_CAMERA_PATH,context,true,curSyncName);
		//开启自定义目录对比
		List<SyncDirectory> syncDirectoryList = Global.getInstance().getSyncDirectoryList();
		if(syncDirectoryList != null && !syncDirectoryList.isEmpty()){
			//添加自定义目录监听
			for(SyncDirectory directory : syncDirectoryList){
				// These tasks cover the same paths that openSysCameraObserver watches. Tasks are
				// only queued here and begin when startAllTask runs after the loop.
				CameraMatchManager.addCameraMatchTask(directory.getSyncDirectory(), context,false,curSyncName);
			}
		}
		//开始队列
		CameraMatchManager.startAllTask();
	}
	
	/**
	 * 方法说明:关闭系统相册比对
	 * 
	 * @return void
	 */
	public static void offSysCameraMatch() {
		XLog.d("xCloud", "Sync ：CameraUploadUtil -> 关闭相册匹配。");
		// stopAllTask runs before removeAll, the reverse of the add-then-start order used by
		// openSysCameraMatch.
		CameraMatchManager.stopAllTask();
		CameraMatchManager.removeAll();
	}
	
	/**
	 * 方法说明:关闭手机相册文件夹监听
	 * @return void
	 */
	public static void offSysCameraObserver(){
		offAllFileObserver();
	}
	
	/**
	 * 方法说明:添加文件到上传队列
	 * @param path
	 * @param context
	 * @return AddTransmissionTaskResult
	 */
	public static AddTransmissionTaskResult addFileUploadQueue(String path, Context context){
		// FAILED is returned unchanged for a missing path or context, when isCanExecuteSync is
		// false, or when an internet connection fails the pay check.
		AddTransmissionTaskResult result = AddTransmissionTaskResult.FAILED;
		if(!TextUtils.isEmpty(path) && context != null){
			if(CameraUploadUtil.isCanExecuteSync(context)){
				UploadFile file = new UploadFile(path);
				file.setTransmissionTaskType(TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE);
				if(Global.getInstance().isConnected()){
					// Over an internet connection, checkPayStatus must also pass; any other
					// connected net type goes straight to the queue.
					if(Global.getInstance().getCurConnectedDevice().getConnectedNetType() == Device.ConnectedNetType.INTERNET){
						//互联网连接
						if(ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), false, null)){
							// All three branches pass the same flags, so only the gate before the
							// call differs.
							result = UploadQueueManager.addToUploadQueue(file, context, false, false,false);
						}
					}else{
						//非互联网连接
						result = UploadQueueManager.addToUploadQueue(file, context, false, false,false);
					}
				}else{
					result = UploadQueueManager.addToUploadQueue(file, context, false, false,false);
				}
			}
		}
		return result;
	}
	
	/**
	 * 方法说明:判断能否执行相册备份
	 */
	public synchronized static boolean isCanExecuteSync(Context context){
		boolean result = false;
		if(context != null){
			XLog.d("xCloud", "Sync ：CameraUploadUtil ---> isCanExecuteSync");
			Global global = Global.getInstance();
			// All four conditions must hold: not a tourist, connected, photo backup enabled, and
			// Wi-Fi; mobile data never passes this check.
			if(!global.isTourist() && global.isConnected() && global.isPhotoPass() && global.getNetworkType() == NetworkType.NETWORK_TYPE_WIFI){
				boolean isChargeOnly = global.isChargeOnly();//相册设置只允许充电同步
				boolean isCharge = global.isCharge();//是否正在充电
				// If the setting allows sync only while charging, the device must be charging; the
				// battery rule applies on top of that. For example, 15% and not charging gives
				// false, while 50% gives true whether or not it is charging.
				if((!isChargeOnly || isCharge) && isBatteryConditionIsMet()){
					//安全检测、获取数据库连接设备key，判断与当前连接设备一致才上传，否则上传的图片同步到不同的PC
					String curDeviceKey = global.getCurConnectedDevice().getKey();
					String nowDeviceKey = DeviceKeyChangeUtil.getDeviceUniqueNum(context);
					// If either key is empty the result stays false rather than being treated as a
					// match.
					if(!TextUtils.isEmpty(curDeviceKey) && !TextUtils.isEmpty(nowDeviceKey)){
						if(curDeviceKey.equals(nowDeviceKey)){
							result = true;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 方法说明:判断用户的相册能否同步到目标设备
	 */
	public synchronized static boolean isCanBeSync(Context context,User user,String targetDeviceKey){
		boolean result = false;
		// Unlike isCanExecuteSync, this reads the user's own Setting instead of Global flags, and
		// does not check the connection or network type. The user id must be above 0.
		if(context != null && user != null && !TextUtils.isEmpty(targetDeviceKey) && user.getId() > 0){
			SettingUtil settingUtil = SettingUtil.getInstance(context);
			Setting setting = settingUtil.getSettingById(user.getId());
			if(setting != null){
				if(setting.isPhotoPass()){
					boolean isChargeOnly = setting.isChargeOnly();//相册设置只允许充电同步
					boolean isCharge = Global.getInstance().isCharge();//是否正在充电
					if((!isChargeOnly || isCharge) && isBatteryConditionIsMet()){
						SyncDevice syncDevice = null;
						SyncDeviceSqLiteHelper sqLiteHelper = null;
						// A database error is printed and leaves syncDevice null, which returns
						// false just like a missing row; the helper is closed in both cases.
						try {
							sqLiteHelper = new SyncDeviceSqLiteHelper(context);
							syncDevice = sqLiteHelper.selectSyncDeviceByUserId(user.getId());
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							if(sqLiteHelper != null){
								sqLiteHelper.close();
							}
						}
						if(syncDevice == null){
							return false;
						}else{
							String localDeviceUniqueNum = syncDevice.getDeviceUniqueNum();
							if(!TextUtils.isEmpty(localDeviceUniqueNum)){
								if(targetDeviceKey.equals(localDeviceUniqueNum)){
									result = true;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 方法说明:判断当前设备是否为用户同步设备。
	 * @return boolean
	 */
	public synchronized static boolean isSyncDevice(Context context,User user,String curDeviceKey){
		//安全检测
		boolean result = false;
		// This does the same stored-key lookup as isCanBeSync but without any setting, charging or
		// battery checks; an empty key returns false before the database is opened.
		if(!TextUtils.isEmpty(curDeviceKey)){
			SyncDevice syncDevice = null;
			SyncDeviceSqLiteHelper sqLiteHelper = null;
			try {
				sqLiteHelper = new SyncDeviceSqLiteHelper(context);
				syncDevice = sqLiteHelper.selectSyncDeviceByUserId(user.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(sqLiteHelper != null){
					sqLiteHelper.close();
				}
			}
			if(syncDevice != null){
				String localDeviceUniqueNum = syncDevice.getDeviceUniqueNum();
				if(!TextUtils.isEmpty(localDeviceUniqueNum)){
					if(curDeviceKey.equals(localDeviceUniqueNum)){
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 方法说明:切换同步设备。
	 * @param device 当前连接到的设备。
	 * @return boolean
	 */
	public static boolean changeSyncDevice(final Context context,final Device device,final User user,final ChangeDeviceCallBack callBack){
		
		boolean result = false;
		
		if(context != null && device != null && user != null){
			final String nowPCDeviceKey = device.getKey();
			if(!TextUtils.isEmpty(nowPCDeviceKey)){
				
				// The method returns true as soon as this thread starts, so true only means the
				// change was scheduled. The real outcome reaches callBack on this worker thread,
				// so UI work there needs a thread switch.
				new Thread(new Runnable(){

					@Override
					public void run() {
						boolean isChange = changeDeviceKey(context,nowPCDeviceKey,user);
						if(isChange){
							//数据库操作
							DeviceSqliteHelper sqLiteHelper = null;
							try {
								// The device is saved only after the binding changed; a failure
								// here is only printed and does not alter the isChange value
								// passed to the callback.
								sqLiteHelper = new DeviceSqliteHelper(context);
								//保存到数据库
								sqLiteHelper.save(device);
							} catch (Exception e) {
								e.printStackTrace();
							} finally{
								if(sqLiteHelper != null){
									sqLiteHelper.close();
								}
							}
						}
						if(callBack != null){
							callBack.callBack(isChange,device);
						}
					}
					
				}).start();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 根据最新的key更换对比列表中同步数据的deviceKey
	 */
	private static boolean changeDeviceKey(Context context,String nowPCDeviceKey,User user){
		boolean result = false;
		if(!TextUtils.isEmpty(nowPCDeviceKey) && user != null){
			SyncDeviceSqLiteHelper sqLiteHelper = null;
			// id stays 0 if an exception is thrown, and then the method returns false.
			long id = 0;
			try {
				sqLiteHelper = new SyncDeviceSqLiteHelper(context);
				SyncDevice syncDevice = sqLiteHelper.selectSyncDeviceByUserId(user.getId());
				// The user's existing binding is updated in place; if none exists, a new row is
				// inserted for that user id.
				if(syncDevice != null){
					syncDevice.setDeviceUniqueNum(nowPCDeviceKey);
					id = sqLiteHelper.updateSyncDeviceById(syncDevice);
				}else{
					SyncDevice newSyncDevice = new SyncDevice();
					newSyncDevice.setDeviceUniqueNum(nowPCDeviceKey);
					newSyncDevice.setUserId(user.getId());
					id = sqLiteHelper.save(newSyncDevice);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(sqLiteHelper != null){
					sqLiteHelper.close();
				}
			}
			// onDeviceKeyChanged is called only when the update or insert returned an id above 0.
			if(id > 0){
				DeviceKeyChangeUtil.onDeviceKeyChanged(nowPCDeviceKey);
				result = true;
			}
		}
		return result;
	}
	
	public synchronized static boolean isBatteryLow(){
		// The threshold is strict: a level of 19 is low, while 20 is not.
		return Global.getInstance().getBatteryLevel() < 20;
	}
	
	public synchronized static boolean isBatteryConditionIsMet(){
		boolean result = true;
		// A battery at or above 20 always meets the condition; below 20, it is met only while
		// charging.
		if(isBatteryLow()){
			result = Global.getInstance().isCharge();
		}
		return result;
	}

}
