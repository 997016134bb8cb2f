/*
 * Shows the app's settings screen: an only-Wi-Fi switch plus rows that check for an app update,
 * open the about screen, restart the guide and open the app's store page. onCreate takes a
 * baseline clone of the global setting. onResume reloads an editable clone into setting and
 * redraws the switch. Clicks change that clone through changeWifi, and onPause writes it through
 * SettingUtil. Tourist users can't toggle the switch, and their settings are never saved.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.manager.VersionUpdateManager;
import com.priviren.xcloud.util.SettingUtil;

/**
 * Settings screen. It edits a clone of the global setting and saves that clone in onPause, but
 * only when the only-Wi-Fi value differs from the snapshot taken in onCreate or at the last save.
 */
public class AppSettingActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton    onlyWifiBtn;
	private RelativeLayout updateAppLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout praiseLayout;
	private RelativeLayout newGuideLayout;
	
	private Setting        setting;
	private Setting        tempSetting;
	private Global         global;
	
	/**
	 * Mirrors the switch's drawn state; changeWifi flips it, and loadData resets it from the
	 * reloaded clone on each resume.
	 */
	private boolean onlyWifiIsChecked = false;

	/**
	 * Flips only-Wi-Fi. The local clone, the switch image and onlyWifiIsChecked change at once on
	 * the UI thread, while the global value is set later on a background thread.
	 */
	private void changeWifi(){
		final boolean flag = !onlyWifiIsChecked;

		ProgressDialog progressDialog = null;

		final long startTime = System.currentTimeMillis();
		if (flag) {
			progressDialog = ProgressDialogExp.show(this,
					"",
					this.getString(R.string.only_wifi_opening_des));
			progressDialog.setCancelable(false);
		}
		
		setting.setOnlyWifi(flag);
		setChecked(onlyWifiBtn, flag);
		onlyWifiIsChecked = flag;
		
		final ProgressDialog pd = progressDialog;
		// time is measured right after the dialog is shown. When turning on, the thread sleeps a
		// full second if less than that has passed, then applies the global value and closes the
		// non-cancelable dialog. Turning off shows no dialog and applies without waiting.
		final long time = System.currentTimeMillis() - startTime;
		new Thread() {
			public void run() {
				if (time < 1000 && flag) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				global.setOnlyWifi(flag);

				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
		}.start();
	}
	
	private void initView() {
		onlyWifiBtn     = (ImageButton) findViewById(R.id.onlyWifiBtn);
		updateAppLayout = (RelativeLayout) findViewById(R.id.updateAppLayout);
		aboutLayout     = (RelativeLayout) findViewById(R.id.aboutLayout);
		praiseLayout    = (RelativeLayout) findViewById(R.id.praiseLayout);
		newGuideLayout  = (RelativeLayout) findViewById(R.id.newGuideLayout);

		
		onlyWifiBtn.setOnClickListener(this);
		updateAppLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		praiseLayout.setOnClickListener(this);
		newGuideLayout.setOnClickListener(this);
	}
	
	/**
	 * Runs on every resume, so coming back from another screen redraws the switch from the current
	 * global setting. If the clone is null, the previous setting object and switch state stay as
	 * they were.
	 */
	private void loadData() {
		setting = global.getSettingClone();
		if (setting != null) {
			setChecked(onlyWifiBtn, setting.isOnlyWifi());
			onlyWifiIsChecked = setting.isOnlyWifi();
		}
	}
	
	private void setChecked(ImageButton imageButton, boolean flag){
		if (flag) {
			imageButton.setBackgroundResource(R.drawable.on_btn_bg);
		} else {
			imageButton.setBackgroundResource(R.drawable.off_btn_bg);
		}
	}
	
	/**
	 * Compares only the only-Wi-Fi flag, so other fields of the clone never cause a save. Both
	 * tempSetting and setting must be non-null when onPause calls this.
	 */
	private boolean settingHasChange() {
		boolean flag = false;
		flag = (tempSetting.isOnlyWifi() != setting.isOnlyWifi());
		return flag;
	}
	
	/**
	 * Confirms turning only-Wi-Fi off. OK closes the dialog and runs changeWifi; Cancel only
	 * closes it.
	 */
	private void showChangeWifiDialog(final Context context, boolean flag){
		if (context != null) {
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
			builder.setMessage(R.string.setting_chang_wifi_tip);

			String title = getString(R.string.off_only_wifi_dialog_title);

			builder.setTitle(title);
			builder.setPositiveButton(R.string.app_ok_btn,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							changeWifi();
						}
					});
			builder.setNegativeButton(R.string.app_cancel_btn,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			if (this != null && !this.isFinishing()) {
				builder.create().show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.onlyWifiBtn: {
			// Reads the global flag rather than onlyWifiIsChecked. Turning the option off needs
			// confirmation, while turning it on happens immediately.
			if (global.isTourist()) {
				ToastExp.makeText(this, R.string.tourist_cant_dothis,
						0).show();
			} else {
				boolean flag = global.isOnlyWifi();
				if (flag) {
					showChangeWifiDialog(this, flag);
				} else {
					changeWifi();
				}
			}
			break;
		}
		case R.id.updateAppLayout: {
			new VersionUpdateManager(this).defaultUpdateApp(false);
			break;
		}
		case R.id.aboutLayout: {
			this.startActivity(new Intent(this, AboutUsActivity.class));
			break;
		}
		case R.id.newGuideLayout:{
			// Clears the stored guide state before the main screen opens.
			global.clearGuideState();
			startActivity(new Intent(AppSettingActivity.this, MainActivityNew.class));
			break;
		}
		case R.id.praiseLayout: {
			try {
				// Builds the store link from this app's package name. If no app can open it, the
				// exception is caught and a toast reports that no market is available.
				Uri uri = Uri.parse("https://market.android.com/details?id="
						+ this.getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				ToastExp.makeText(this, R.string.praise_no_market,
						0).show();
			}
			break;
		}
		default:break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.app_setting_layout);
		super.onCreate(savedInstanceState);
		
		global  = (Global) Global.getInstance();
		// Baseline snapshot, taken at creation and replaced after each save, that settingHasChange compares against.
		tempSetting = global.getSettingClone();
		initView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// After a save the baseline points at the saved object itself. loadData gives setting a
		// fresh clone on the next resume, so later edits are compared against the saved value.
		if (!global.isTourist() && settingHasChange()) {
			Log.d("xCloud","save Setting  id = " + SettingUtil.getInstance(this).updateSettingById(setting) + ", setting is" + setting);
			tempSetting = setting;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}
}
