/*
 * Lets the user choose between the in-app camera and another camera, and optionally remember that
 * choice. A tap on the in-app camera row opens XCloudCameraActivity, and a tap on the other row
 * returns RESULT_CODE to the caller; both then finish this activity. The checkbox only arms the
 * remember flag. The row taps record the chosen camera code, and onPause writes it to Global and
 * to the stored settings once the finishing activity leaves the foreground.
 */
package com.priviren.xcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.Global;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.XCloudCameraActivity;

/**
 * The activity that change current camera.
 */
public class CameraChoiceActivity extends BaseActivity implements
		View.OnClickListener {

	public static final int REQUEST_CODE = 33;
	/**
	 * Passed to setResult when the other-camera row is tapped.
	 */
	public static final int RESULT_CODE = 34;

	private Global global;

	private LinearLayout xCloudCameraLayout;
	private LinearLayout otherCameraLayout;
	private CheckBox setDefaultCameraCBox;

	/**
	 * Mirrors the checkbox; while false, row taps leave defaultCamera untouched and onPause saves
	 * nothing.
	 */
	private boolean isDefaultCameraTemp;
	/**
	 * Starts from the value stored in Global; a tap with the box checked sets 1 for the in-app
	 * camera or 2 for the other camera.
	 */
	private int defaultCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.camera_choice_layout);
		super.onCreate(savedInstanceState);

		global = Global.getInstance();
		defaultCamera = global.getDefaultCamera();

		initView();
	}

	private void initView() {
		xCloudCameraLayout = (LinearLayout) findViewById(R.id.xCloudCameraLayout);
		otherCameraLayout = (LinearLayout) findViewById(R.id.otherCameraLayout);
		otherCameraLayout.setOnClickListener(this);
		xCloudCameraLayout.setOnClickListener(this);

		setDefaultCameraCBox = (CheckBox) findViewById(R.id.setDefaultCameraCBox);
		setDefaultCameraCBox.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// For example, with the box checked a tap on the other-camera row sets 2, finish() leads
		// to onPause, and 2 is stored in memory and in the database.
		if (isDefaultCameraTemp && defaultCamera != 0) {
			// 当用户选择了设置为默认相机后
			global.setDefaultCamera(defaultCamera);
			// The setting clone supplies the row id that the database update targets.
			Setting setting = global.getSettingClone();
			long result = SettingUtil.getInstance(this)
					.updateCameraDefault(setting.getId(), defaultCamera);
			Log.i("xCloud", "CameraChoiceActivity: save Setting  id = " + result
					+ ", setting is" + setting);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xCloudCameraLayout:
			if (isDefaultCameraTemp) {
				defaultCamera = 1;
			}
			Intent intent = new Intent(this, XCloudCameraActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.otherCameraLayout:
			if (isDefaultCameraTemp) {
				defaultCamera = 2;
			}
			// setResult()方法是一定要在finish()方法执行之前被调用才会有效
			setResult(RESULT_CODE);
			finish();
			break;
		case R.id.setDefaultCameraCBox:
			isDefaultCameraTemp = setDefaultCameraCBox.isChecked();
			// 提示用户在手机上设置默认的相机
			if (isDefaultCameraTemp) {
				Toast.makeText(
						this,
						getString(R.string.camera_choice_reset_camera_tip),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
