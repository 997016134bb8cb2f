/*
 * Entry screen for the webcam viewer. A button click first checks that a device is connected and
 * that DeviceType.isRouter accepts connectInfo(3). A worker thread then calls
 * DTConnection.connectInfo(7), and the UI thread maps the result to either opening
 * DigitalVideoActivity or showing a toast. The click handler, the worker and onDestroy share
 * checkRouterThread and checkRouterProgressDialog.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.type.DeviceType;

/**
 * 视频监控入口
 * 
 */
public class DigitalVideoEntranceActivity extends BaseActivity implements View.OnClickListener {
	private Button digitalVideoEntranceButton;
	
	ProgressDialog checkRouterProgressDialog;
	Thread checkRouterThread;

	private void initView(){
		digitalVideoEntranceButton = (Button) findViewById(R.id.digitalVideoEntranceButton);
		digitalVideoEntranceButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.digitalVideoEntranceButton:{
			// A click while a check is still running is ignored, so only one worker is started at
			// a time from here.
			if (checkRouterThread != null && checkRouterThread.isAlive()) {
				return;
			}

			Global global = Global.getInstance();
			if (!global.isConnected()
					|| !DeviceType.isRouter(DTConnection.getInstance().connectInfo(3))) {
				ToastExp.makeText(this, R.string.digital_video_is_only_support_router,
						0).show();
				return;
			}

			if (checkRouterProgressDialog == null || !checkRouterProgressDialog.isShowing()) {
				checkRouterProgressDialog = ProgressDialogExp.show(this, "",
						R.string.digital_video_check_webcam);
				// Cancelable: closing the dialog leaves the worker running, and its result is
				// still handled when it arrives unless the activity is finishing.
				checkRouterProgressDialog.setCancelable(true);
			}

			if (checkRouterThread != null && checkRouterThread.isAlive()) {
				return;
			}

			checkRouterThread = new Thread() {
				@Override
				public void run() {
					// 检查路由器上的摄像头状态
					final int result = DTConnection.getInstance().connectInfo(7);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Skips all UI work once the activity is finishing, because the worker
							// can return after the screen has closed.
							if (!isFinishing()) {
								if (checkRouterProgressDialog != null
										&& checkRouterProgressDialog.isShowing()) {
									checkRouterProgressDialog.dismiss();
								}

								switch (result) {
								// Result 1 opens the viewer at the current device's IP on port
								// 8801. If there is no current device, nothing happens.
								case 1: {
									Global global = Global.getInstance();
									PCDevice pcDevice = global.getCurPCDevice();
									if (pcDevice != null) {
										Intent intentDigitalVideo = new Intent(
												DigitalVideoEntranceActivity.this,
												DigitalVideoActivity.class);
										intentDigitalVideo.putExtra(DigitalVideoActivity.PARAMS_IP,
												pcDevice.getIp());
										intentDigitalVideo.putExtra(DigitalVideoActivity.PARAMS_PORT,
												8801);
										startActivity(intentDigitalVideo);
									}
									break;
								}
								case 2: {
									ToastExp.makeText(DigitalVideoEntranceActivity.this,
											R.string.digital_video_cant_find_webcam,
											0).show();
									break;
								}
								case 0: {
									ToastExp.makeText(DigitalVideoEntranceActivity.this,
											R.string.digital_video_webcam_invalidate,
											0).show();
									break;
								}
								case -1: {
									ToastExp.makeText(DigitalVideoEntranceActivity.this,
											R.string.login_network_error_tip, 0)
											.show();
									break;
								}
								// Any result other than 1, 0 and -1 gets the same message as 2.
								default:
									ToastExp.makeText(DigitalVideoEntranceActivity.this,
											R.string.digital_video_cant_find_webcam,
											0).show();
									break;
								}
							}
						}
					});
				}
			};
			checkRouterThread.start();
			break;
		}
		default:break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.digital_video_entrance_layout);
		super.onCreate(savedInstanceState);
		// topTitleTxv is used only after super.onCreate, with the layout already set.
		topTitleTxv.setText(R.string.digital_video_entrance_title);
		initView();
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps its window from outliving the destroyed activity.
		if (checkRouterProgressDialog != null && checkRouterProgressDialog.isShowing()) {
			checkRouterProgressDialog.dismiss();
		}
		super.onDestroy();
	}
}
