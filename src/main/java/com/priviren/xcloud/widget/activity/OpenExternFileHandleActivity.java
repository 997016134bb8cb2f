package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.Global;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener;
import com.priviren.xcloud.services.impl.RouterAria2Manager;
import com.priviren.xcloud.services.impl.RouterVerifyServiceImpl;
import com.priviren.xcloud.type.DeviceType;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.util.BTFileUtil;

import java.io.File;

/**
 * Handles a file opened from outside through the intent data. Only BT files are accepted. They go
 * to RouterAria2Activity when a router is connected, after the router sign-in and the start of its
 * Aria2 service; otherwise the app is started and the file waits for a connection.
 */
public class OpenExternFileHandleActivity extends BaseActivity implements OnDeviceConnectChangedListener{
	private Resources resources;
	private UserSqliteHelper userSqliteHelper;
	Global global=Global.getInstance();
	
	private boolean beAddBTTask=false;
	private String beAddBTFilePath="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.resources=getResources();
		userSqliteHelper=new UserSqliteHelper(OpenExternFileHandleActivity.this);
		global.registerOnDeviceConnectChangedListener(this);
		// No network type is recorded yet, so it is refreshed before any connection check.
		if(NetworkType.NETWORK_TYPE_NONE==global.getNetworkType()){
			global.refreshNetworkType(this);
		}
		Uri uri=getIntent().getData();
		String path=uri.getPath();
		// An empty path leaves nothing to open, so the screen closes.
		if(TextUtils.isEmpty(path)){
			finish();
			return;
		}
		File file=new File(path);
		if(!BTFileUtil.isBTFile(file)){
			ToastExp.makeText(this, R.string.router_aria2_invalid_bt_file_tip, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}else{
			handleBTFile(file);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		if(!userSqliteHelper.isClosed()){
			userSqliteHelper.close();
		}
		global.unregisterOnDeviceConnectChangedListener(this);
		super.onDestroy();
	}

	private void handleBTFile(File btFile){
		try{
			if(global.isConnected()&&DeviceType.isRouter(DTConnection.getInstance().connectInfo(3))){
				openRouterAria2(btFile.getAbsolutePath());
			}else{
				// The connect-first tip is shown only when other activities are in the list, not
				// when this screen is the only one.
				if(global.getActivityList().size()!=1)
				ToastExp.makeText(this, "请先连接如意云路由器后再添加BT任务", Toast.LENGTH_LONG).show();
				// The path is kept so that onDeviceConnected can forward it once a connection is made.
				beAddBTTask=true;
				beAddBTFilePath=btFile.getAbsolutePath();
				startActivity(new Intent(this,WelcomeActivity.class));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 当PC连接状态切换时，触发此回调
	 * 
	 * @param device
	 *            当前已经连接上的PC
	 */
	@Override
	public void onDeviceConnected(Device device, boolean isConnCreated) {
		// This acts only when handleBTFile deferred the file for lack of a router connection. The
		// sign-in shows dialogs, so it runs on the main thread once every listener has been told.
		if(beAddBTTask){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try{
						if(DeviceType.isRouter(DTConnection.getInstance().connectInfo(3))){
							openRouterAria2(beAddBTFilePath);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 与主界面的下载入口一样，先认证路由器管理员并启动Aria2中间服务，再打开下载列表添加BT任务
	 */
	private void openRouterAria2(final String btFilePath){
		RouterVerifyServiceImpl.getInstance().startVerifyRouterUser(this, new RouterVerifyServiceImpl.CallBackVerifyRouterUser() {
			@Override
			public void call(RouterResponseType responseType) {
				if(responseType!=RouterResponseType.SUCCESS){
					return;
				}
				new Thread(){
					public void run() {
						final RouterBaseResponse startServiceResponse=RouterAria2Manager.getInstance().startAria2MiddleService(global.getCurConnectedDevice().getKey());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(startServiceResponse.isSuccess()){
									Intent intent=new Intent(OpenExternFileHandleActivity.this,RouterAria2Activity.class);
									intent.putExtra("btFilePath", btFilePath);
									startActivity(intent);
								}else{
									ToastExp.makeText(OpenExternFileHandleActivity.this, R.string.router_aria2_init_failed_tip, Toast.LENGTH_SHORT).show();
								}
								finish();
							}
						});
					}
				}.start();
			}
		}, R.layout.router_authentication_layout, R.id.routerUserNameET, R.id.routerPasswordET);
	}
	/**
	 * 当PC连接状态切换时，触发此回调
	 */
	@Override
	public void onDeviceDisconnect() {
		
	}
}
