/*
 * Lets the user adjust picture settings for a camera passed in through the intent extra "camera",
 * whose name labels the back link. Checked-change events drive the state: a picture auto toggle
 * enables or disables the three seek bars, and the fixed and manual toggles act as a pair in which
 * the checked one is locked, tracked in manualModeFlag. The scan link shows a loading dialog and
 * runs ConnectTask on a new thread unless a previous one is still alive.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.router.camera.CameraInfo;
import com.priviren.xcloud.services.impl.DeviceManager;
import com.priviren.xcloud.widget.expand.LoadingDialog;

public class RouterDragonEyeSettingActivity extends BaseXCloudActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Mirrors the checked state of toggle_setting_auto.
	 */
	boolean enabledFlag = true;
	/**
	 * True while manual is the checked toggle of the fixed/manual pair.
	 */
	boolean manualModeFlag = false;

	private ToggleButton autoToggle;
	private ToggleButton manualToggle;
	private ToggleButton fixedToggle;
	SeekBar qualitySeekBar;
	SeekBar frameRateSeekBar;
	SeekBar bitrateSeekBar;
	private TextView cameraNameView;
	private TextView scanButton;

	DeviceManager deviceManager;
	CameraInfo camera;

	LoadingDialog loadingDialog;
	/**
	 * Held so the scan link can tell whether a ConnectTask thread is still running.
	 */
	private Thread scanThread;

	private boolean initialFlag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_router_dragoneye_setting);

		deviceManager = DeviceManager.getInstance();

		Intent intent = getIntent();
		if (intent != null) {
			// camera stays null when the extra is missing, which leaves the layout's own text on
			// the back link.
			camera = (CameraInfo) intent.getSerializableExtra("camera");
		}

		autoToggle = (ToggleButton) findViewById(R.id.toggle_setting_auto);
		autoToggle.setOnCheckedChangeListener(this);
		// The field is reassigned to the picture toggle; the settings auto toggle keeps this
		// activity as its listener but no field refers to it any more.
		autoToggle = (ToggleButton) findViewById(R.id.toggle_picture_auto);
		autoToggle.setOnCheckedChangeListener(this);
		manualToggle = (ToggleButton) findViewById(R.id.toggle_setting_manual);
		manualToggle.setOnCheckedChangeListener(this);
		fixedToggle = (ToggleButton) findViewById(R.id.toggle_setting_fixed);
		fixedToggle.setOnCheckedChangeListener(this);
		qualitySeekBar = (SeekBar) findViewById(R.id.seekbar_picture_quality);
		qualitySeekBar.setOnSeekBarChangeListener(this);
		frameRateSeekBar = (SeekBar) findViewById(R.id.seekbar_picture_frame_rate);
		frameRateSeekBar.setOnSeekBarChangeListener(this);
		bitrateSeekBar = (SeekBar) findViewById(R.id.seekbar_picture_bit_rate);
		bitrateSeekBar.setOnSeekBarChangeListener(this);
		cameraNameView = (TextView) findViewById(R.id.txt_back);
		if (camera != null) {
			cameraNameView.setText(camera.getName());
		}
		cameraNameView.setOnClickListener(this);

		scanButton = (TextView) findViewById(R.id.txt_settings);
		scanButton.setOnClickListener(this);

		// start in fixed mode
		fixedToggle.setClickable(false);
		// Listeners are already attached, so if these calls change a toggle's state,
		// onCheckedChanged runs and setToggleMode(false) applies these same values again.
		manualToggle.setClickable(true);
		fixedToggle.setChecked(true);
		manualToggle.setChecked(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.toggle_setting_auto:
			if (isChecked) {
				enabledFlag = true;
			} else {
				enabledFlag = false;
			}
			break;
		case R.id.toggle_picture_auto:
			// Picture auto mode locks the seek bars, and unchecking it lets the user move them.
			if (!isChecked) {
				qualitySeekBar.setEnabled(true);
				frameRateSeekBar.setEnabled(true);
				bitrateSeekBar.setEnabled(true);
			} else {
				qualitySeekBar.setEnabled(false);
				frameRateSeekBar.setEnabled(false);
				bitrateSeekBar.setEnabled(false);
			}
			break;
		// Only the checked transition is handled; the unchecked event that setToggleMode fires on
		// the other toggle is ignored, which keeps the two cases from calling each other back.
		case R.id.toggle_setting_manual:
			if (isChecked) {
				setToggleMode(true);
			}
			break;
		case R.id.toggle_setting_fixed:
			if (isChecked) {
				setToggleMode(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Locks the newly checked toggle so it cannot be unchecked directly, and unchecks and unlocks
	 * the other; for example, tapping manual while fixed is on leaves manual checked and locked,
	 * fixed unchecked and clickable, and manualModeFlag true.
	 */
	private void setToggleMode(boolean isManual) {
		if (isManual) {
			manualToggle.setClickable(false);
			fixedToggle.setChecked(false);
			fixedToggle.setClickable(true);
			manualModeFlag = true;
		} else {
			fixedToggle.setClickable(false);
			manualToggle.setClickable(true);
			manualToggle.setChecked(false);
			manualModeFlag = false;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_back:
			onBackPressed();
			break;
		case R.id.txt_settings:
			// Any dialog still showing is closed first; if the previous thread is alive, no new
			// dialog or thread follows, so the tap only closes the dialog.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			if (scanThread == null || !scanThread.isAlive()) {
				loadingDialog = LoadingDialog.show(RouterDragonEyeSettingActivity.this,
						getString(R.string.txt_dragoneye_setting_scanning));
				scanThread = new Thread(new ConnectTask());
				scanThread.start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class ConnectTask implements Runnable {

		public ConnectTask() {
		}

		@Override
		public void run() {
		}
	}
}
