/*
 * A guide screen that can switch the sync device for the connected device and then leads on to
 * MainActivity. It remembers the activity that was current when it was created and lets the user
 * flip two check boxes by tapping their rows. The go-to-main button saves a guide flag, asks to
 * change the sync device if the first box is checked, and then either starts MainActivity or
 * switches an existing one to main-app mode. The back key is ignored.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.util.CameraUploadUtil;

import java.util.List;

public class XCloudSyncOpenSetActivity extends BaseXCloudActivity implements View.OnClickListener {
	/**
	 * The activity that was current at creation time; it is compared with an existing MainActivity
	 * to decide whether to start a new one, and it is cleared in onDestroy.
	 */
	private Activity preActivity;
	private View notNotifyLayout;
	private CheckBox checkBox;
	private CheckBox notNotificationCheckBox;
	private View autoSysLayout;
	private Button gotoMainBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preActivity = Global.getInstance().getCurActivity();
		setContentView(R.layout.xcloud_sync_open_set_activity);
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		checkBox=(CheckBox)findViewById(R.id.checkBox);
		notNotificationCheckBox=(CheckBox)findViewById(R.id.notNotificationCheckBox);
		gotoMainBtn=(Button)findViewById(R.id.gotoMainBtn);
		autoSysLayout=findViewById(R.id.openSyncLayout);
		notNotifyLayout=findViewById(R.id.notNotifyLayout);
		notNotifyLayout.setOnClickListener(this);
		autoSysLayout.setOnClickListener(this);
		gotoMainBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		preActivity = null;
		super.onDestroy();
	}

	/**
	 * Left empty so the back key does not close this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.openSyncLayout:
			// Tapping anywhere in a row flips that row's check box.
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
			} else {
				checkBox.setChecked(true);
			}
			break;
		case R.id.notNotifyLayout:
			if (notNotificationCheckBox.isChecked()) {
				notNotificationCheckBox.setChecked(false);
			} else {
				notNotificationCheckBox.setChecked(true);
			}
			break;
		case R.id.gotoMainBtn:
			boolean isCheck = checkBox.isChecked();
			// Stores the inverse of the second check box, then saves the global config right away.
			global.setShownOpenSyncGuide(!notNotificationCheckBox.isChecked()?true:false);
			global.saveGlobalConfigToPref();
			if (isCheck) {
				// The photo pass flag is set only when the callback reports a change; the
				// navigation below does not depend on the callback's outcome.
				CameraUploadUtil.changeSyncDevice(this, global.getCurConnectedDevice(), global.getUser(), new CameraUploadUtil.ChangeDeviceCallBack() {
					@Override
					public void callBack(boolean change, Device device) {
						if(change){
							global.setPhotoPass(true);
						}
					}
				});
			}
			boolean isMainActivityExist = false;
			MainActivity mainActivity = null; 
			List<Activity>activities = global.getActivityList();
			// Takes the first MainActivity in the global list that is not finishing.
			for (Activity activity : activities) {
				if (activity instanceof MainActivity && !activity.isFinishing()) {
					isMainActivityExist = true;
					mainActivity = (MainActivity) activity;
					break;
				}
			}
			if (!isMainActivityExist) {
				Intent intent = new Intent(XCloudSyncOpenSetActivity.this, MainActivity.class);
				startActivity(intent);
			} else {
				// If a MainActivity exists but was not the screen shown before this one, a new one
				// is started and this screen stays open; if it was, it is switched to main-app
				// mode and this screen finishes.
				if(preActivity!=(Activity)mainActivity){
					Intent intent = new Intent(XCloudSyncOpenSetActivity.this, MainActivity.class);
					startActivity(intent);
				}else{
					mainActivity.setShowModeAndRefreshUIOnUI(MainActivity.ShowMode.MODE_MAIN_APP);
					finish();
				}
			}
			break;
		}
	}

}
