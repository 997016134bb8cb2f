/*
 * Shows a start image that, when tapped, is swapped for a frame-animated scanning image while a
 * background ScanThread runs. The thread asks DeviceManager for the current device's API info and
 * a device scan, then opens either the list screen or NoDataActivity and closes this one. If the
 * scan throws ServiceException, the thread posts back to the UI thread to stop the animation and
 * bring the start image back. A settings link opens a non-cancelable dialog whose two port fields
 * are range-checked by ConfirmClickListener before being sent to
 * DeviceManager.changeDragonEyePortMapping. The click handler and the thread share the animation,
 * both images and scanThread.
 */
package com.priviren.xcloud.widget.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.priviren.xcloud.R;
import com.priviren.xcloud.services.impl.DeviceManager;
import com.priviren.xcloud.widget.expand.LoadingDialog;
import com.priviren.xcloud.widget.expand.XToast;

public class RouterDragonEyeScanActivity extends BaseXCloudActivity implements View.OnClickListener {

	TextView settingsButton;
	
	ImageView startImage;

	ImageView scanImage;
	
	/**
	 * Taken from scanImage's background in onCreate, so the layout must give that view an
	 * AnimationDrawable background or the cast fails; its running state also serves as the
	 * scan-in-progress check in onClick.
	 */
	AnimationDrawable frameAnimation;
	
	LoadingDialog loadingDialog;
	
	DeviceManager deviceManager;
	
	/**
	 * Kept so that a tap cannot start a parallel scan while the previous thread is still alive.
	 */
	private ScanThread scanThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_router_dragoneye_scan);

		deviceManager = DeviceManager.getInstance();
		
		startImage = (ImageView) findViewById(R.id.iv_start_scan);
		startImage.setOnClickListener(this);
		scanImage = (ImageView) findViewById(R.id.iv_scanning);
		frameAnimation = (AnimationDrawable) scanImage.getBackground();
		
		settingsButton = (TextView) findViewById(R.id.txt_settings);
		settingsButton.setOnClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.txt_settings: {
			LayoutInflater inflater = LayoutInflater.from(this);
			RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_router_manual_port_mapping_setting, null);

			// The dialog is shown before its window content is replaced, and setCancelable(false)
			// stops back presses and outside taps from closing it, so only the confirm and cancel
			// listeners dismiss it.
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			dialog.setCancelable(false);
			dialog.getWindow().setContentView(layout);
			// AlertDialog windows block the soft keyboard by default; clearing this flag lets the
			// port EditTexts take text input.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			final EditText port1 = (EditText) layout.findViewById(R.id.edt_router_settings_port_1);
			final EditText port2 = (EditText) layout.findViewById(R.id.edt_router_settings_port_2);
			final Button dialog_confirm = (Button) layout.findViewById(R.id.btn_dialog_confirm);
			final Button dialog_cancal = (Button) layout.findViewById(R.id.btn_dialog_cancel);
			dialog_confirm.setOnClickListener(new ConfirmClickListener(port1, port2, dialog));
			dialog_cancal.setOnClickListener(new CancelClickListener(dialog));
			break;
		}
		case R.id.iv_start_scan:
			// A running animation means a scan is already under way, so repeated taps are ignored.
			if (!frameAnimation.isRunning()) {
				startImage.setVisibility(View.GONE);
				scanImage.setVisibility(View.VISIBLE);
				frameAnimation.start();
				
				// A finished Thread cannot be restarted, so a fresh ScanThread is created after a
				// failed scan.
				if (scanThread == null || !scanThread.isAlive()) {
					scanThread = new ScanThread();
					scanThread.start();
				}
			}
			break;
		default:
			break;
		}
	}

	private class ConfirmClickListener implements View.OnClickListener {

		EditText port1, port2;
		AlertDialog dialog;

		public ConfirmClickListener(EditText port1, EditText port2, AlertDialog dialog) {
			this.port1 = port1;
			this.port2 = port2;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// Invalid input leaves the dialog open, with an error shown on the first bad field.
			if (isInputValid(port1, port2)) {
				try {
					// The text is parsed again here; isInputValid has already ensured that both
					// values parse and lie in 0 to 65535.
					deviceManager.changeDragonEyePortMapping(Integer.valueOf(port1.getText().toString()),
							Integer.valueOf(port2.getText().toString()));
				} catch (ServiceException se) {
					// the dialog stays open when the router did not take the ports
					XToast.showToast(R.string.global_operate_failed, Toast.LENGTH_SHORT);
					return;
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}

		/**
		 * Checks port1 first and returns on its first failure, so each tap marks at most one
		 * field; for example, "70000" in port1 marks port1 and port2 is never checked.
		 */
		private boolean isInputValid(EditText port1, EditText port2) {
			// Empty or non-numeric text counts as -1, which the range checks refuse.
			int val1 = parsePort(port1);
			int val2 = parsePort(port2);
			if (val1 == -1 || val1 < 0 || val1 > 65535) {
				port1.setError(getString(R.string.txt_router_scan_port_error_message));
				return false;
			}

			if (val2 == -1 || val2 < 0 || val2 > 65535) {
				port2.setError(getString(R.string.txt_router_scan_port_error_message));
				return false;
			}

			return true;
		}

		/**
		 * Text that is blank, non-numeric or too large for an int, such as "99999999999", makes
		 * Integer.valueOf throw and yields -1.
		 */
		private int parsePort(EditText port) {
			try {
				return Integer.valueOf(port.getText().toString());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	private class CancelClickListener implements View.OnClickListener {

		AlertDialog dialog = null;

		public CancelClickListener(AlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}
	
	/**
	 * As a non-static inner class it reads deviceManager and the views of the enclosing activity
	 * directly.
	 */
	private class ScanThread extends Thread {

		private ScanThread() {}

		@Override
		public void run() {
			// Every path except a ServiceException leaves this screen. On that exception the
			// start image comes back, so the scan can be tried again.
			try {
				
				// The device id from getCurrentDevice feeds dragonEyeDeviceScan below.
				String deviceId = deviceManager.getCurrentDevice().getDevId();
				String apiInfoString = deviceManager.getAPIInfoString(InfoConstants.KEY_INFO_DRAGON_EYE);
				// Without API info for this key no scan is requested, and the no-data screen is
				// shown instead.
				if (apiInfoString == null) {
					Intent intent = new Intent(RouterDragonEyeScanActivity.this, NoDataActivity.class);
					startActivity(intent);
					finish();
					return;
				}
				
				String result = deviceManager.dragonEyeDeviceScan(deviceId, apiInfoString);
				// Any non-null result leads to the list screen; the result itself is not put into
				// the intent.
				if (result != null) {
					Intent intent = new Intent(RouterDragonEyeScanActivity.this, RouterDragonEyeListActivity.class);
					startActivity(intent);
					finish();
					return;
				} else {
					Intent intent = new Intent(RouterDragonEyeScanActivity.this, NoDataActivity.class);
					startActivity(intent);
					finish();
					return;
				}
			} catch (ServiceException se) {
				// Views may only be touched on the UI thread, so the reset is posted there; once
				// the animation has stopped, onClick will start a new scan on the next tap.
				runOnUiThread(new Runnable() {
					public void run() {
						frameAnimation.stop();
						scanImage.setVisibility(View.GONE);
						startImage.setVisibility(View.VISIBLE);
						XToast.showToast(R.string.global_operate_failed, Toast.LENGTH_SHORT);
					}
				});
			}
		}

	}
	
}
