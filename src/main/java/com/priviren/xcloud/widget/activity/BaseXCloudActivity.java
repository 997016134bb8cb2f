/*
 * Base for the app's screens: it wires the shared title bar, runs analytics sessions, and adds
 * slide animations to every activity start and finish. While alive it listens to Global for remote
 * storage mount changes and device connections, and while resumed it also listens for metered
 * traffic under Wi-Fi only. Each callback acts only when Global reports this activity as the
 * current one. Two static helpers let another activity reuse the mount-status and photo-sync logic
 * with its own handler and listener.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener;
import com.priviren.xcloud.interfaces.OnRemoteStorageMountStatusListener;
import com.priviren.xcloud.interfaces.OnWiFiOnlyAndHasTransmissionListener;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.util.CameraUploadUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XCustomAlertDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;
import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseXCloudActivity extends BaseActivity implements
		OnWiFiOnlyAndHasTransmissionListener,
		OnRemoteStorageMountStatusListener,
		OnDeviceConnectChangedListener {

	/**
	 * Static, so it is shared by every screen: once any instance posts the Wi-Fi tip, later
	 * onFlowConsume calls in all instances skip it, because the code here only ever sets it to
	 * true.
	 */
	private static boolean isShowPopupwindow = false;

	/**
	 * Optional action run when the user confirms the storage-not-mounted dialog; a subclass sets
	 * it before the status changes, and null is allowed and skipped.
	 */
	private DialogInterface.OnClickListener onRemoteStorageUnmountBtnClickListener;
	
	/**
	 * 右上角按钮
	 */
	protected ImageButton topRightBtn;

	/**
	 * 标题栏文字
	 */
	protected TextView topTitleTxv;

	/**
	 * 工具条
	 */
	protected RelativeLayout topToolBar;

	/**
	 * 返回按钮
	 */
	protected ImageButton topGoBackBtn;

	/**
	 * 右上角弹出菜单layout
	 */
	protected LinearLayout rightMenuLayout;

	/** 点击事件。 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tapping the title text acts as a back action and closes the screen, using the
			// reverse slide from finish.
			switch (v.getId()) {
				case R.id.topTitleTxv: {
					BaseXCloudActivity.this.finish();
					break;
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after the subclass's setContentView, so the title-bar views can be found; a
		// subclass that sets its content later gets null views.
		initPublicViews();

		// Registered for the whole lifetime and removed in onDestroy, so a screen in the back
		// stack still receives these events but acts only if it is current.
		global.registerOnRemoteStorageMountStatusListener(this);
		global.registerOnDeviceConnectChangedListener(this);
	}

	@Override
	protected void onDestroy() {
		global.unregisterOnRemoteStorageMountStatusListener(this);
		global.unregisterOnDeviceConnectChangedListener(this);

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Analytics errors are swallowed so they never block the lifecycle; super.onStart still
		// runs.
		try {
			FlurryAgent.onStartSession(getApplicationContext(),
					"YOUR_FLURRY_API_KEY");
		} catch (Exception e) {
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		// stop flurry
		try {
			FlurryAgent.onEndSession(getApplicationContext());
		} catch (Exception e) {
		}
		super.onStop();
	}

	/**
	 * 初始化公共控件
	 */
	private void initPublicViews() {
		topRightBtn = (ImageButton) findViewById(R.id.topRightBtn);
		topTitleTxv = (TextView) findViewById(R.id.topTitleTxv);
		topToolBar = (RelativeLayout) findViewById(R.id.topToolBar);

		// A layout without the title view is tolerated here; the other fields simply stay null.
		if (topTitleTxv != null) {
			topTitleTxv.setOnClickListener(onClickListener);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		offerPhotoSync(this, mHandler, curConnectedDevice, isReconnect);
	}

	/**
	 * Shared with the home screen's SlidingFragmentActivity.
	 */
	public static void offerPhotoSync(Activity activity, Handler handler, Device curConnectedDevice, boolean isReconnect) {
		// The sync screen is offered only on a first connection with authenticated permission,
		// when the guide flag is on, the caller is current and the device is not already a sync
		// device. The device key is read last, so the device is dereferenced only once the other
		// checks pass.
		final Global global = Global.getInstance();
		if (global.getCurActivity() == activity
				&& global.isShownOpenSyncGuide()
				&& !isReconnect
				&& global.getCurDeviceConnectedPermissionType() == Device.DeviceConnectedPermissionType.TYPE_AUTHENTICATION
				&& !CameraUploadUtil.isSyncDevice(global.getCurActivity(),
						global.getUser(), curConnectedDevice.getKey())) {
			if (global.isPhotoPass()) {
				global.setPhotoPass(false);
			}
			// The screen is started 800 ms later from whichever activity is current at that
			// moment, not from the caller.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(global.getCurActivity(),
							XCloudSyncOpenSetActivity.class);
					global.getCurActivity().startActivity(intent);
				}
			}, 800);
		}
	}

	@Override
	public void onDeviceDisconnect() {
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);

		// The Wi-Fi listener is held only while resumed, so onFlowConsume reaches just the
		// foreground screen.
		global.registerOnWiFiOnlyAndHasTransmissionListener(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);

		global.unregisterOnWiFiOnlyAndHasTransmissionListener(this);
		super.onPause();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		// The transition must follow the start call to apply to it: the new screen slides in from
		// the right and this one out to the left.
		overridePendingTransition(R.anim.activity_slide_in_right_anim,
				R.anim.activity_slide_out_left_anim);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.activity_slide_in_right_anim,
				R.anim.activity_slide_out_left_anim);
	}

	@Override
	public void finish() {
		super.finish();
		// The reverse slide, in from the left and out to the right, mirrors the start animation.
		overridePendingTransition(R.anim.activity_slide_in_left_anim,
				R.anim.activity_slide_out_right_anim);
	}

	@Override
	public synchronized void onFlowConsume(TransmissionOnlyWifiType flowConsumeType) {
		// The tip is shown only when "Wi-Fi only" is on, it has not been shown yet, and this is
		// the current screen. The flag is set here, under the lock, so one tip is posted.
		if (global.isOnlyWifi() && !isShowPopupwindow
				&& global.getCurActivity() == this) {
			isShowPopupwindow = true;
			// The dialog is built inside a runnable posted to the UI thread, because views must be
			// created there and the caller's thread is not assumed.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// 产生超出wifi的非免费流量
					showWifiTipPopupWindow();
				}
			});
		}

	}

	protected DialogInterface.OnClickListener getOnRemoteStorageUnmountBtnClickListener() {
		return onRemoteStorageUnmountBtnClickListener;
	}

	protected void setOnRemoteStorageUnmountBtnClickListener(
			DialogInterface.OnClickListener onRemoteStorageUnmountBtnClickListener) {
		this.onRemoteStorageUnmountBtnClickListener = onRemoteStorageUnmountBtnClickListener;
	}

	@Override
	public void onRemoteStorageMountStatusChanged(RemoteStorageMountStatus preStatus, final RemoteStorageMountStatus curStatus) {
		showRemoteStorageMountStatus(this, preStatus, curStatus, onRemoteStorageUnmountBtnClickListener);
	}

	/**
	 * Shared with the home screen's SlidingFragmentActivity; the confirm button of the unmount
	 * dialog calls onRemoteStorageUnmountBtnClickListener, if one is given.
	 */
	public static void showRemoteStorageMountStatus(final Activity activity, RemoteStorageMountStatus preStatus,
			final RemoteStorageMountStatus curStatus,
			final DialogInterface.OnClickListener onRemoteStorageUnmountBtnClickListener) {
		Global global = Global.getInstance();
		// A change to not mounted shows a blocking dialog and a change to mounted shows a toast;
		// changes out of the initial checking state, or while the activity is not current, show
		// nothing. Example: INIT_AND_CHECKING to NOT_MOUNT is silent, but MOUNTED to NOT_MOUNT
		// shows the dialog.
		if (curStatus == RemoteStorageMountStatus.STATUS_NOT_MOUNT
				&& preStatus != RemoteStorageMountStatus.STATUS_INIT_AND_CHECKING
				&& global.getCurActivity() == activity) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// 未插入USB印象盒
					View view = activity.getLayoutInflater().inflate(
							R.layout.router_usb_not_mount_dialog_layout, null);
					XAlertDialog dialog = new XAlertDialog.Builder(
							activity)
							.setContentView(view)
							.setPositiveButton(R.string.confirm_btn_label,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (onRemoteStorageUnmountBtnClickListener != null) {
												onRemoteStorageUnmountBtnClickListener
														.onClick(
																dialog,
																which);
											}
										}
									}).create();
					// Not cancelable, so the dialog cannot be dismissed by cancelling and the user
					// must press confirm.
					dialog.setCancelable(false);
					// The runnable may run after the activity has started finishing, and showing a
					// dialog then would attach it to a dying window.
					if (!activity.isFinishing()) {
						dialog.show();
					}
				}
			});
		} else if (curStatus == RemoteStorageMountStatus.STATUS_MOUNTED
				&& preStatus != RemoteStorageMountStatus.STATUS_INIT_AND_CHECKING
				&& global.getCurActivity() == activity) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					XToast.showToast(
							R.string.remote_storage_mounted_tip,
							Toast.LENGTH_LONG);
				}
			});
		}
	}

	/**
	 * 显示提示对话框
	 */
	protected void showWifiTipPopupWindow() {
		// The view is inflated first so its buttons can be wired below; the dialog is anchored to
		// the bottom of the screen.
		View view = getLayoutInflater().inflate(R.layout.xcloud_only_wifi_dialog_layout, null);

		final XCustomAlertDialog alertDialogExp = new XCustomAlertDialog.Builder(this)
				.setCustomGravity(XCustomAlertDialog.CUSTOM_GRAVITY.BOTTOM).setContentView(view).create();

		if (!isFinishing()) {
			alertDialogExp.show();
		}

		Button changeWiFiBtn = (Button) view.findViewById(R.id.changeWiFiBtn);
		changeWiFiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the main screen with showMode set to showSetting, started from the current
				// activity; this button does not dismiss the tip.
				Intent mainIntent = new Intent(global.getCurActivity(),
						MainActivity.class);
				mainIntent.putExtra("showMode", "showSetting");
				global.getCurActivity().startActivity(mainIntent);
			}
		});
		Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialogExp.dismiss();
			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// After state is saved, each media type whose scanned folder list is null or empty gets
		// its own LocalInspectService start, so up to three scans (image, audio, video) may be
		// requested at once.
		ScanUtil scanUtil = ScanUtil.getInstance();
		
		if(scanUtil.getAlbumsFolderList() == null || scanUtil.getAlbumsFolderList().isEmpty()) {
			Intent localInspectServiceIntent = new Intent(getApplicationContext(), LocalInspectService.class);
			localInspectServiceIntent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "image");
			startService(localInspectServiceIntent);
		}

		if(scanUtil.getAudiosFolderList() == null || scanUtil.getAudiosFolderList().isEmpty()) {
			Intent localInspectServiceIntent = new Intent(getApplicationContext(), LocalInspectService.class);
			localInspectServiceIntent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "audio");
			startService(localInspectServiceIntent);
		}
		
		if(scanUtil.getVideosFolderList() == null || scanUtil.getVideosFolderList().isEmpty()) {
			Intent localInspectServiceIntent = new Intent(getApplicationContext(), LocalInspectService.class);
			localInspectServiceIntent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "video");
			startService(localInspectServiceIntent);
		}
	}

}
