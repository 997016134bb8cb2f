/*
 * Takes files shared into the app through ACTION_SEND or ACTION_SEND_MULTIPLE, turns each shared
 * stream URI into a local path, and queues the paths for upload on a worker thread. If no device
 * is connected at creation, it opens WelcomeActivity instead, and onDeviceConnected later retries
 * addFile. Once the files are queued the activity finishes, except on an internet connection,
 * where a payment-status check decides whether to queue and its callback finishes the activity. An
 * empty path list shows an unsupported-file toast and finishes.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.List;

public class ShareHandleActivity extends BaseXCloudActivity {
    Global global = Global.getInstance();
	
	/**
	 * Last worker started by addFile; addFile checks whether it is still alive, so calls from
	 * onCreate and onDeviceConnected cannot run two uploads at once.
	 */
	Thread addFileThread;
	
	private Resources resources;
	private UserSqliteHelper userSqliteHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		userSqliteHelper = new UserSqliteHelper(this);
        // The network type is refreshed while it is still NONE, before the connection check that
        // follows.
        if(NetworkType.NETWORK_TYPE_NONE == global.getNetworkType()) {
        	global.refreshNetworkType(this);
        }
		if(Global.getInstance().isConnected()){
			addFile();
        } else {
        	// The hint toast is shown only when the global activity list does not hold exactly one
        	// entry.
        	if(global.getActivityList().size() != 1){
        		XToast.showToast(R.string.xcloud_img_share_conn_dev_tip, 1);
        	}
        	Intent intent = new Intent(this, WelcomeActivity.class);
        	startActivity(intent);
        }
	}


	@Override
	protected void onDestroy() {
		// The helper is opened in onCreate and closed here unless it is already closed.
		if(!userSqliteHelper.isClosed()){
			userSqliteHelper.close();
		}
		super.onDestroy();
	}
	
	private void addFile(){
		if(addFileThread==null || 
			!addFileThread.isAlive()){
			addFileThread = new Thread(){
				@Override
				public void run() {
					// URI-to-path resolution and queueing run on this worker thread, not the main
					// thread.
					List<String> filePathList = getFilePathList();
					if(!filePathList.isEmpty()){
						List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
						for(String path : filePathList){
							Log.d("xCloud", "分享路径：" + path);
							UploadFile uploadFile = new UploadFile(path);
							uploadFileList.add(uploadFile);
						}
						// The connection state is read again on the worker, since it may have
						// changed since onCreate.
						if(Global.getInstance().isConnected()){
							if(global.getCurConnectedDevice().getConnectedNetType() == Device.ConnectedNetType.INTERNET){
								// The current activity is passed for the pay check; the callback
								// finishes this activity whatever the flag, and files are queued
								// only when the call returns true.
								boolean isPay =  ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, new ConnectionUtil.CheckStatusCallback() {
									
									@Override
									public void callback(boolean flag) {
										finish();
									}
								});
								if(isPay){
									UploadQueueManager.addToUploadQueue(uploadFileList,ShareHandleActivity.this,true);
								}
							}else{
								UploadQueueManager.addToUploadQueue(uploadFileList,ShareHandleActivity.this,true);
								finish();
							}
						}else{
							// With no connection the files are still queued, and the activity
							// finishes.
							UploadQueueManager.addToUploadQueue(uploadFileList,ShareHandleActivity.this,true);
							finish();
						}
					}else{
						// The toast and finish touch the UI, so they are posted through mHandler
						// instead of running on the worker.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								XToast.showToast(R.string.xcloud_img_share_not_support_the_file_tip,0);
								finish();
							}
						});
					}
				}
			};
			addFileThread.start();
		}
	}
	
	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		// Retries the share once a device connects; the alive check in addFile prevents a
		// duplicate run.
		addFile();
	}


	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
	}


	/**
	 * ACTION_SEND reads one Uri from EXTRA_STREAM and ACTION_SEND_MULTIPLE reads a list; paths
	 * that resolve to null or empty are dropped. Any other action or missing extras gives an empty
	 * list.
	 */
	private List<String> getFilePathList() {
		Intent intent = this.getIntent();
		String action = intent.getAction();
		  
        Bundle bundle = intent.getExtras(); 
        List<String> filePathList = new ArrayList<String>();
		if (Intent.ACTION_SEND.equals(action)) {
			Uri uri =  bundle == null ? null : (Uri) bundle.get(Intent.EXTRA_STREAM);  
	        String path = SystemUtil.getRealPathFromURI(uri,this);
	        if(!TextUtils.isEmpty(path)){
	        	filePathList.add(path);
	        }
		}else if(Intent.ACTION_SEND_MULTIPLE.equals(action)){
			@SuppressWarnings("unchecked")
			List<Uri> uriList = bundle == null ? null : (List<Uri>) bundle.get(Intent.EXTRA_STREAM);  
			if(uriList!=null){
				for(Uri uri : uriList){
					String path = SystemUtil.getRealPathFromURI(uri,this);
			        if(!TextUtils.isEmpty(path)){
			        	filePathList.add(path);
			        }
				}
			}
		}
		return filePathList;
	}


}
