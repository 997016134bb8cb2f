/*
 * Shows an entry screen for router camera monitoring and keeps its label, logo and button in step
 * with the router's webcam status. While the screen is resumed, or after a device connects, a
 * background thread polls ConnectionUtil.getRouterWebcamStatus once a second. It stores each
 * changed code in the static statusCamera, and refreshCameraStatusUIOnUI turns that code into UI
 * state on the UI thread. Tapping the button runs a one-shot status check on its own thread behind
 * a progress dialog, and on code 1 opens RouterVideoSurveillanceActivity for the connected device.
 * Polling starts and stops with onResume/onPause and with the device connect and disconnect
 * callbacks, through two synchronized methods and the isDetect flag.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

/**
 * 功    能：      路由器监控入口界面
 */
public class RouterVideoSurveillanceEntranceActivity extends BaseXCloudActivity implements View.OnClickListener{
    private Button routerVideoSurveillanceEntranceBtn; 						//路由器监控按钮
 
    private TextView routerVideoSurveillanceEntranceTxv;					// 摄像头状态文本控件
    private ImageView routerVideoSurveillanceEntranceLogo;					// 路由器监控LOGO

    private static final int STATUS_CAMERA_INIT = 99;	// 摄像头状态：初始化状态
    /**
     * Static, so the last polled code carries over to later instances of this screen. The poll
     * thread writes it and the UI runnable reads it; 99 selects the "checking" label.
     */
    private static int statusCamera = STATUS_CAMERA_INIT;

    /**
     * 功    能：   检测摄像头状态（每隔一秒检测一次）
     */
    private Thread detectCameraStatusThread;
    /**
     * Set by startDetectCameraStatus and cleared by stopDetectCameraStatus; the poll loop ends as
     * soon as it reads false.
     */
    private boolean isDetect;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.router_video_surveillance_entrance_activity);
        super.onCreate(savedInstanceState);
        this.initViews();
        // On a first open statusCamera is still 99, so the checking label shows before any poll
        // result arrives.
        this.refreshCameraStatusUIOnUI();
    }

    /**
     * 功    能：初始化视图
     */
    private void initViews(){
    	routerVideoSurveillanceEntranceBtn = (Button) super.findViewById(R.id.routerVideoSurveillanceEntranceBtn);
    	routerVideoSurveillanceEntranceBtn.setOnClickListener(this);
    	
    	routerVideoSurveillanceEntranceLogo = (ImageView) super.findViewById(R.id.routerVideoSurveillanceEntranceLogo);
    	routerVideoSurveillanceEntranceTxv = (TextView) super.findViewById(R.id.routerVideoSurveillanceEntranceTxv);
    	
        //修改标题文本
    	super.topTitleTxv.setText(R.string.router_video_surveillance_entrance_title_label);
    }
    
    /**
     * The dialog and thread for the button's one-shot check; the thread is kept so a second tap
     * while it is alive is ignored.
     */
    XProgressDialog checkRouterProgressDialog;
    Thread checkRouterThread;
    @Override
    protected void onDestroy() {
    	// The dialog is closed here so its window does not outlive the activity.
    	if(checkRouterProgressDialog != null && checkRouterProgressDialog.isShowing()) {
    		checkRouterProgressDialog.dismiss();
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
		case R.id.routerVideoSurveillanceEntranceBtn:
			//防止重复点击
			if(checkRouterThread != null && checkRouterThread.isAlive()) {
				break;
			}
			// 判断连接，不是路由器提示 
			if(this.global.isConnected()) {
				// Only router device types go on to the check; any other type gets a toast. While
				// connected, getCurConnectedDevice is expected to be non-null.
				if(Device.DeviceType.isRouter(this.global.getCurConnectedDevice().getDeviceType().getValue())) {
					// A dialog that is already showing is reused rather than stacked.
					if(checkRouterProgressDialog == null || !checkRouterProgressDialog.isShowing()) {
					    checkRouterProgressDialog = XProgressDialog.show(this, R.string.router_video_surveillance_entrance_starting_tip);
					    checkRouterProgressDialog.setCancelable(true);
					}
					// 线程检测路由器状况
					if(checkRouterThread == null || !checkRouterThread.isAlive()){
						checkRouterThread = new Thread() {
							public void run() {
								// 获取状态码
								final int result = ConnectionUtil.getRouterWebcamStatus();
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The activity may close while the request runs; then no
										// toast is shown and no screen is started.
										if(isFinishing()){
											return;
										}
										if(checkRouterProgressDialog != null && checkRouterProgressDialog.isShowing()){
											checkRouterProgressDialog.dismiss();
										}
										
										 // For example, 1 with a connected device opens the video
										 // screen with extras "ip" and "port" = 8801. -1 and 0
										 // each have their own toast, and 2 and any unlisted code
										 // share the no-webcam toast.
										 switch (result) {
										 case -1:
											 XToast.showToast(R.string.external_device_id_zero_tip, 0);
											 break;
										 case 0:
											 XToast.showToast(R.string.router_video_surveillance_entrance_webcam_not_usable_tip, 0);
											 break;
										 case 1: // 跳转到视频监控，
											 // The device is read again because the connection may
											 // drop during the request; a null device skips the
											 // launch.
											 Device curDevice = Global.getInstance().getCurConnectedDevice();
											 if(curDevice != null) {
												 
												 Intent intent = new Intent(RouterVideoSurveillanceEntranceActivity.this,
														 RouterVideoSurveillanceActivity.class);
													intent.putExtra("ip", curDevice.getIp());
													intent.putExtra("port", 8801);
												 
												 startActivity(intent);
											 }
											 break;
										 case 2:
											 XToast.showToast(R.string.router_video_surveillance_entrance_no_webcam_tip, 0);
											 break;
										 default :							 
											 XToast.showToast(R.string.router_video_surveillance_entrance_no_webcam_tip, 0);
											 break;
											 
										 }
									}
								});
							}
						};
						checkRouterThread.start();
					}
				} else {
					XToast.showToast(R.string.router_video_surveillance_entrance_only_xrouter_support_tip, 0);
				}
			} else {
				XToast.showToast(R.string.router_video_surveillance_entrance_no_connection_tip, 0);
			}
    		break;
    	}
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    	// 开始检测
    	this.startDetectCameraStatus();
    	this.refreshCameraStatusUIOnUI();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// 结束检测
    	this.stopDetectCameraStatus();
    	this.refreshCameraStatusUIOnUI();
    }
    
    /**
     * 功    能：刷新相机状态UI在UI线程
     * 返回值：    void
     */
    private void refreshCameraStatusUIOnUI(){
    	this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// 判断连接
				 if(global.isConnected()) {
					 // 1 shows the button with the normal logo, 0 and 2 hide it with the disabled
					 // logo, and 99 hides it while checking.
					 switch (statusCamera) {
				        case 1 :
				        	routerVideoSurveillanceEntranceTxv.setText(R.string.router_video_surveillance_entrance_normal_camera_label);
				        	routerVideoSurveillanceEntranceBtn.setVisibility(View.VISIBLE);
				    		routerVideoSurveillanceEntranceLogo.setBackgroundResource(R.drawable.router_video_surveillance_entrance_logo);
				
				            break;
				        case 2:
				        	routerVideoSurveillanceEntranceTxv.setText(R.string.router_video_surveillance_entrance_no_camera_label);
				        	routerVideoSurveillanceEntranceLogo.setBackgroundResource(R.drawable.router_video_surveillance_entrance_logo_disable);
				            routerVideoSurveillanceEntranceBtn.setVisibility(View.INVISIBLE);
				            break;
				        case 0:
				        	routerVideoSurveillanceEntranceTxv.setText(R.string.router_video_surveillance_entrance_not_support_label);
				        	routerVideoSurveillanceEntranceBtn.setVisibility(View.INVISIBLE);
				        	routerVideoSurveillanceEntranceLogo.setBackgroundResource(R.drawable.router_video_surveillance_entrance_logo_disable);
				            break;
				        case STATUS_CAMERA_INIT :
				        	routerVideoSurveillanceEntranceTxv.setText(R.string.router_video_surveillance_entrance_checking_camera_label);
				        	routerVideoSurveillanceEntranceBtn.setVisibility(View.INVISIBLE);
				        	routerVideoSurveillanceEntranceLogo.setBackgroundResource(R.drawable.router_video_surveillance_entrance_logo);
				            break;
				        // An unlisted code such as 3 only hides the button and leaves the text and
				        // logo as they were.
				        default :
				        	routerVideoSurveillanceEntranceBtn.setVisibility(View.INVISIBLE);
					 }
				 } else {
					 // Only the text and button change here; the logo keeps its last image.
					 routerVideoSurveillanceEntranceTxv.setText(R.string.router_video_surveillance_entrance_no_device_connected_label);
					 routerVideoSurveillanceEntranceBtn.setVisibility(View.INVISIBLE);
				 }
			}
    	});
    }
    
    /**
     * 功    能：开始状态检测
     * 返回值：    void
     */
    private synchronized void startDetectCameraStatus() {
    	// A new poll thread starts unless one is flagged running and still alive. An earlier
    	// thread that is still alive exits once it is replaced. This method is synchronized with
    	// the stop method.
    	if(isDetect && detectCameraStatusThread != null && detectCameraStatusThread.isAlive()) { 		// 线程未结束不执行
    		return;
    	}
    	isDetect = true;
    	detectCameraStatusThread = new Thread() {
    		@Override
    		public void run() {
    			// The loop also ends when a newer thread replaces this one in
    			// detectCameraStatusThread.
    			while(isDetect && detectCameraStatusThread == this) {
    				if(global.isConnected()) {
    					final int rs = ConnectionUtil.getRouterWebcamStatus();
    					// A -1 reply is dropped, so the shown status stays. Equal codes cause no
    					// refresh, so repeated 1s cost no UI work.
    					if(rs != -1) {
						if (rs != statusCamera) {
    					    statusCamera = rs;
    					    refreshCameraStatusUIOnUI();
    					}
    				    }
    				}
    				//延时一秒
    				try {
					    // An interrupt from stopDetectCameraStatus ends this sleep early. The loop
					    // then reads isDetect, which is already false, and exits.
					    Thread.sleep(1000);
					} catch (InterruptedException e) {
					    e.printStackTrace();
					}
    			}
    		}
    	};
    	detectCameraStatusThread.start();
    }
    
    /**
     * 功    能：结束状态检测
     * 返回值：    void
     */
    private synchronized void stopDetectCameraStatus() {
    	// A stop call when nothing is polling does nothing.
    	if(!isDetect || detectCameraStatusThread == null || !detectCameraStatusThread.isAlive()) { 					// 线程已经结束不执行
    		return ;
    	}
    	isDetect = false;
    	detectCameraStatusThread.interrupt();
    	try {
    		// Waiting at most 300 ms limits how long the caller blocks while the poll thread
    		// finishes its current request.
    		detectCameraStatusThread.join(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 功    能：设备连接成功后
     * 返回值：    void
     */
    @Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
    	super.onDeviceConnected(curConnectedDevice, isReconnect);
    	// Resetting to 99 makes the screen show "checking" for the new device. The first poll
    	// reply other than -1 or 99 then differs from it and triggers a refresh, even if polling
    	// was already running.
    	statusCamera = STATUS_CAMERA_INIT;
    	// 开始检测
    	this.startDetectCameraStatus();
    	this.refreshCameraStatusUIOnUI();
	}

    @Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
		// 结束检测
    	this.stopDetectCameraStatus();
    	// Refreshing after the stop switches the screen to the no-device label once the connection
    	// is gone.
    	this.refreshCameraStatusUIOnUI();
	}

}
