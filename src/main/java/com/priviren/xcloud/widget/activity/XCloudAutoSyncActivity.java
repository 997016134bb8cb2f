/*
 * Shows the photo auto-sync state and lets the user switch sync, Wi-Fi sync, charge-only sync and
 * charge-triggered sync on or off. onCreate reads the sync counts and registers with the upload
 * and match managers. onResume then calls loadDate, which syncs the switches from a setting clone
 * and draws either the matching view or the idle/syncing view. Upload and match callbacks can
 * arrive off the UI thread, so they post redraws through runOnUiThread. Toggles update local flags
 * at once and save them on short background threads through global and SettingUtil, and onDestroy
 * unregisters every listener.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.DeviceSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.services.impl.CameraMatchManager;
import com.priviren.xcloud.services.impl.PhotoSyncManager;
import com.priviren.xcloud.services.impl.SyncUploadManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.util.CameraUploadUtil;
import com.priviren.xcloud.util.DeviceKeyChangeUtil;
import com.priviren.xcloud.util.NotificationUtil;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.expand.CircleProgressBar;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.List;

/**
 * 自动同步
 */
public class XCloudAutoSyncActivity extends BaseXCloudActivity implements View.OnClickListener, OnFileUploadListener, CameraMatchManager.OnCameraMatchListener, CameraMatchManager.OnSyncUploadListener {

	private CircleProgressBar syncProgressBar;	// 进度条
	private ProgressBar syncLoadingProgressBar;		// 匹配文件加载条
	private Animation loadingProgressAnim = null;	// 动画
	/**
	 * Reset to false on every onCreate and set true only when the screen is opened with the
	 * "notification" action as the only activity in the list. While true, the Wi-Fi and
	 * charge-trigger toggles are not saved right away; onDestroy saves them instead.
	 */
	private static boolean isComeFromBack = false;		//是否从通知进入且为唯一界面，调用isIsComeFromBack() 获取
	private RelativeLayout photoSourceLayout;	// 同步源
	private TextView syncStatusTxv;		// 运行状态
	private ImageView syncStatusImg;		//同步状态
	private LinearLayout fileSyncNumLayout;
	private TextView syncFileNumTxv;		//已同步的图片个数
	private TextView syncTotalNumTxv;		//同步文件总数
	private CheckBox xcloudSyncCheckBox;	// 同步开关
	private LinearLayout xcloudSyncSetLayout;	// 下方的选项
	private CheckBox backAutoSyncCheckBox;	// 仅限WIFI时同步
	private CheckBox onlyChargeCheckBox;	// 仅限充电时同步
	private CheckBox chargeOpenSyncCheckBox;			// 切换充电时同步开关触发
	
	/**
	 * Key of the currently connected device; isSyncDevice compares it with deviceKey, the value
	 * from DeviceKeyChangeUtil.getDeviceUniqueNum.
	 */
	private String curDeviceKey;
	private String deviceKey;
	/**
	 * A clone from global; onPause writes the four switch flags back into this clone only.
	 */
	private Setting setting ;
	private boolean autoSyncIsChecked = false;						// 开关button是否选中
	private boolean chargeOnlyIsChecked = false;	// 仅充电时同步 false 不限制， true 限制
	private boolean backAutoSyncIsChecked = false;	// 自动同步WiFi false 禁止同步， true 同步
	private boolean changeOpenSyncIsChecked = false;	//切换充电是否同步手机照片
	/**
	 * The sync-image upload in progress, compared by reference in the upload callbacks; null means
	 * none, and the next onFileUploadStarted then re-reads totalFiles.
	 */
	private UploadFile curUploadFile = null;
	/**
	 * Volatile because upload callbacks write these counts while the UI thread reads them.
	 */
	private volatile int totalFiles = 0;
	private volatile int finishFiles = 0;
	private SyncUploadManager syncUploadManager;
	/**
	 * Reset to true by each refreshTopUI; only the checkStatus callback can set it to false.
	 */
	private boolean hasDiskSpace  = true;			//是否有磁盘空间
	private Device syncDevice = null;
	private boolean hasRefreshRouter = false;
	private boolean isMatchFile = false ;	//是否正在匹配文件
	/**
	 * Set by changeAutoSyncCheckBox so the next idle redraw keeps the current status text instead
	 * of the "no sync task" text; refreshSyncText clears it after one use.
	 */
	private boolean isOpenCheckBox = false ;	//是否开启或关闭了cheackBox 点击
	private long settingId = 0;	//设置ID
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class runs with this content view
		// already in place.
		setContentView(R.layout.xcloud_auto_sync_activity);
		super.onCreate(savedInstanceState);
		isComeFromBack = false ;
		if(getIntent() != null){
			String action = getIntent().getAction() ;
			if("notification".equals(action) && global.getActivityList().size() == 1 ){
				isComeFromBack = true ;
			}
		}
		setting = global.getSettingClone() ;
		// Seeds the counters from the sync records so the numbers can be shown before the first
		// upload callback.
		totalFiles = SyncUploadManager.getFileSyncRecordsSize(PhotoSyncManager.getCurSyncName()) ;
		finishFiles = SyncUploadManager.getFileSyncRecordUploadedSize() ;
		initViews();
		syncUploadManager = new SyncUploadManager(this);
		// Each of these three registrations is undone in onDestroy.
		UploadQueueManager.registerFileUploadListener(this);
		CameraMatchManager.registerOnCameraMatchListener(this);
		CameraMatchManager.registerOnSyncUploadListener(this);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When not connected, the switches keep their layout defaults and are not read from the
		// setting.
		if(global.isConnected()){
			loadDate();
		}
	}
	
	private void loadDate(){
		Device device = global.getCurConnectedDevice();
		// With no connected device, curDeviceKey keeps its earlier value.
		if(device != null)
			curDeviceKey = device.getKey();
		deviceKey = DeviceKeyChangeUtil.getDeviceUniqueNum(this);
		if(!TextUtils.isEmpty(deviceKey)){
			DeviceSqliteHelper pcDeviceSqliteHelper = new DeviceSqliteHelper(this);
			Device pcDevice = pcDeviceSqliteHelper.getByKey(deviceKey);
			// syncDevice is replaced only when a stored record matches; otherwise it keeps any
			// earlier value.
			if(pcDevice != null){
				syncDevice = pcDevice ;
			}
			pcDeviceSqliteHelper.close();
		}
		// If the connected device is not this phone's sync device, photo pass is forced off in
		// global, and the setting is then re-cloned so the switch shows it off.
		if(!isSyncDevice()){
			global.setPhotoPass(false) ;
			setting = global.getSettingClone() ;
		}else{
			setting = global.getSettingClone() ;
		}
		autoSyncIsChecked = setting.isPhotoPass();
		xcloudSyncCheckBox.setChecked(autoSyncIsChecked);
		chargeOnlyIsChecked = setting.isChargeOnly();
		onlyChargeCheckBox.setChecked(chargeOnlyIsChecked);
		backAutoSyncIsChecked = setting.isWifiAutoSync();
		backAutoSyncCheckBox.setChecked(backAutoSyncIsChecked);
		changeOpenSyncIsChecked = setting.isChangeOpenSync();
		chargeOpenSyncCheckBox.setChecked(changeOpenSyncIsChecked);
		isMatchFile = CameraMatchManager.getIsMatchFile(PhotoSyncManager.getCurSyncName()) ;
		// A match already under way gets the spinner view; otherwise the idle or syncing view is
		// drawn with fresh counts.
		if(isMatchFile){
			onMatchStart(PhotoSyncManager.getCurSyncName()) ;
		}else{
			refreshTopUI(UploadQueueManager.isSynchronizationRunning() , false);
			refreshSyncNum(true) ;
		}		
	}
	
	private boolean isSyncDevice(){
		// True only for a non-empty curDeviceKey equal to deviceKey, e.g. "A" and "A" gives true,
		// while a null curDeviceKey gives false.
		return !TextUtils.isEmpty(curDeviceKey) && curDeviceKey.equals(deviceKey) ;
	}
	
	public static boolean isIsComeFromBack (){
		return isComeFromBack ;
	}
	
	/**
	 * Needs the content view set in onCreate; topTitleTxv comes from the base class.
	 */
	private void initViews() {
		topTitleTxv.setText(getString(R.string.xcloud_auto_sync_top_title));
		syncProgressBar = (CircleProgressBar) findViewById(R.id.syncProgressBar);
		syncLoadingProgressBar = (ProgressBar) findViewById(R.id.syncLoadingProgressBar) ;
		loadingProgressAnim = AnimationUtils.loadAnimation(this, R.anim.public_rotate_anim) ;
		syncStatusTxv = (TextView) findViewById(R.id.syncStatusTxv);
		syncStatusImg = (ImageView) findViewById(R.id.syncStatusImg) ;
		fileSyncNumLayout = (LinearLayout) findViewById(R.id.fileSyncNumLayout);
		syncFileNumTxv = (TextView) findViewById(R.id.syncFileNumTxv);
		syncTotalNumTxv = (TextView) findViewById(R.id.syncTotalNumTxv);
		xcloudSyncCheckBox = (CheckBox) findViewById(R.id.xcloudSyncCheckBox);
		backAutoSyncCheckBox = (CheckBox) findViewById(R.id.backAutoSyncCheckBox);
		onlyChargeCheckBox = (CheckBox) findViewById(R.id.onlyChargeCheckBox);
		chargeOpenSyncCheckBox = (CheckBox) findViewById(R.id.chargeOpenSyncCheckBox) ;
		xcloudSyncSetLayout = (LinearLayout) findViewById(R.id.xcloudSyncSetLayout);
		photoSourceLayout = (RelativeLayout) findViewById(R.id.photoSourceLayout);

		xcloudSyncCheckBox.setOnClickListener(this);
		backAutoSyncCheckBox.setOnClickListener(this);
		onlyChargeCheckBox.setOnClickListener(this);
		chargeOpenSyncCheckBox.setOnClickListener(this);
		photoSourceLayout.setOnClickListener(this);
	}

	/**
	 * 同步源设备是路由
	 * 
	 * @return
	 */
	private boolean isRouterSync(){
		// Uses the same key match as isSyncDevice, then also requires the stored device type to be
		// a router.
		if(syncDevice != null && !TextUtils.isEmpty(curDeviceKey) && curDeviceKey.equals(deviceKey)){
			Device.DeviceType deviceType =  syncDevice.getDeviceType() ;
			if(deviceType != null && Device.DeviceType.isRouter(deviceType.getValue())){
				return true ;
			}
		}
		return false ;
	}
	
	/**
	 * Draws at once with hasDiskSpace true. When sync is on and the source is a router, it also
	 * draws again once checkStatus reports back. isOpenCheckBox is captured first because the
	 * first draw may clear it, and it is restored before the second draw so both draws see the
	 * same flag.
	 */
	private synchronized void refreshTopUI(final boolean sync , final boolean allUploaded){
		hasDiskSpace = true ;
		final boolean isCheckBox =	isOpenCheckBox ;
		if(autoSyncIsChecked && isRouterSync()){
			ConnectionUtil.checkStatus(this , false, false, null, new ConnectionUtil.CheckStatusCallback() {
				@Override
				public void callback(final boolean result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hasDiskSpace = result ;
							isOpenCheckBox = isCheckBox ;
							refreshSyncText(sync, allUploaded);
						}
					}) ;
				}
			} , true, true);
		}
		refreshSyncText(sync, allUploaded) ;
	}
	
	
	/**
	 * Checks run in this order: switch off gives the closed text; a router with no space while
	 * idle gives the no-space text and returns; charge-only while not charging gives the charge
	 * tip; syncing shows the counters; otherwise the completed or reset view. Example: switch on,
	 * charge-only on, not charging, sync true shows the charge tip with the counters hidden.
	 */
	private synchronized void refreshSyncText(boolean sync , boolean allUploaded) {
		// The color is reset first because the all-uploaded branch sets a highlight color.
		syncStatusTxv.setTextColor(getResources().getColor(R.color.list_item_text_color_public));
		if (!autoSyncIsChecked) {
			xcloudSyncSetLayout.setVisibility(View.GONE);
			syncStatusTxv.setText(getString(R.string.xcloud_sync_is_close_text));
			resetImageStatus();
		} else {
			xcloudSyncSetLayout.setVisibility(View.VISIBLE);
			if(!hasDiskSpace && isRouterSync()){
				// While syncing, the no-space case falls through and the normal syncing view is
				// shown.
				if(!sync){
					resetImageStatus();
					syncStatusTxv.setText(getString(R.string.sync_has_not_space_msg));
					return ;
				}
				if(!hasRefreshRouter){
					hasRefreshRouter = true ;
				}
			}
			if (chargeOnlyIsChecked && !global.isCharge()) {
				resetImageStatus();
				syncStatusTxv.setText(getString(R.string.only_charge_is_open_tip));
			} else {
				if(sync){
					syncStatusImg.setVisibility(View.GONE);
					fileSyncNumLayout.setVisibility(View.VISIBLE);
					syncStatusTxv.setText(getString(R.string.xclou_sync_is_doing_text));
				}else{
					fileSyncNumLayout.setVisibility(View.GONE);
					syncStatusImg.setVisibility(View.VISIBLE);
					// While a match is running, the idle branch leaves the spinner and matching
					// text untouched.
					if(!isMatchFile){
						if(allUploaded){
							syncStatusTxv.setTextColor(getResources().getColor(R.color.auto_sync_progress_color));
							syncStatusTxv.setText(getString(R.string.all_photo_are_uploaded_tip));
							syncStatusImg.setImageResource(R.drawable.sync_complete_img);
							syncProgressBar.setProgress(100 , false);
							NotificationUtil.removeNotifycation(this, 4) ;
						}else{		//非正在同步任务关闭同步时
							resetImageStatus();
							// After a toggle the current text is kept once and the flag is
							// cleared, so later idle redraws show the "no sync task" text again.
							if(!isOpenCheckBox){
								syncStatusTxv.setText(R.string.no_sync_task_text);
							}else{
								isOpenCheckBox = false ;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the top area to the idle look: spinner and counters hidden, empty counter texts, the
	 * off icon and zero progress.
	 */
	private void resetImageStatus() {
		syncLoadingProgressBar.clearAnimation() ;
		syncLoadingProgressBar.setVisibility(View.GONE) ;
		fileSyncNumLayout.setVisibility(View.GONE) ;
		syncFileNumTxv.setText("");
		syncTotalNumTxv.setText("");
		syncStatusImg.setVisibility(View.VISIBLE) ;
		syncStatusImg.setImageResource(R.drawable.sync_off_status_img);
		syncStatusTxv.setTextColor(getResources().getColor(R.color.list_item_text_color_public));
		syncProgressBar.setProgress(0  , false) ;
		syncProgressBar.setVisibility(View.VISIBLE);
		hasRefreshRouter = false ;
	}
	
	/**
	 * Runs only when sync is on and the charge-only condition is met. The progress is finishFiles
	 * / totalFiles * 100 and is set only while sync runs, e.g. 3 of 12 gives 25. The counter texts
	 * are always updated.
	 */
	private void refreshSyncNum(boolean refreshProgress) {
		if (autoSyncIsChecked && (!chargeOnlyIsChecked || global.isCharge())) {
			
			finishFiles = SyncUploadManager.getFileSyncRecordUploadedSize() ;
			if (refreshProgress && UploadQueueManager.isSynchronizationRunning()) {
				float progress = ((float) finishFiles / (float) totalFiles) * 100f;
				syncProgressBar.setProgress((int) progress);
			}
			syncFileNumTxv.setText(String.valueOf(finishFiles));
			syncTotalNumTxv.setText("/" + totalFiles);
			syncFileNumTxv.invalidate();
			syncTotalNumTxv.invalidate();
		}
	}
	
	// 匹配文件
	@Override
	public void onMatchStart(String curSyncName) {
		if(TextUtils.isEmpty(curSyncName) || !curSyncName.equals(PhotoSyncManager.getCurSyncName()))
			return ;
		this.runOnUiThread(new Runnable() {
			public void run() {
				if(autoSyncIsChecked){
					syncLoadingProgressBar.setVisibility(View.VISIBLE) ;
					syncProgressBar.setVisibility(View.INVISIBLE) ;
					syncLoadingProgressBar.startAnimation(loadingProgressAnim) ;
					isMatchFile = true ;
					syncStatusImg.setImageResource(R.drawable.sync_loading_status_img);
					syncStatusTxv.setText(R.string.back_match_file_tip);
				}else{
					isMatchFile = false ;
					refreshTopUI(UploadQueueManager.isSynchronizationRunning() , false);
				}
			}
		}) ;
		
	}

	/**
	 * The matching state is cleared in onAddUploadEnd instead of here.
	 */
	@Override
	public void onMatchFinish(String curSyncName) {
		
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.xcloudSyncCheckBox://是否开了自动备份
			// The CheckBox has already toggled itself on click, so it is set back to the stored
			// flag before the toast.
			if (global.isTourist() || !global.isConnected()) {
				xcloudSyncCheckBox.setChecked(autoSyncIsChecked);
				XToast.showToast(R.string.photo_sync_need_conn_tip, 0);
				return;
			}
			// Turning sync on for a device that is not the current sync device first needs a
			// device switch, and an unauthenticated connection blocks that switch.
			if (!autoSyncIsChecked && !isSyncDevice()) { //当前没开开关，且不是当前同步设备
				if(global.getCurDeviceConnectedPermissionType() == Device.DeviceConnectedPermissionType.TYPE_NOT_AUTHENTICATION){
					xcloudSyncCheckBox.setChecked(autoSyncIsChecked);
					XToast.showToast(R.string.cant_change_sync_device_tip, 0);
					return; 
				}
				// On success the callback updates the keys and flips the switch on the UI thread;
				// on failure it restores the box. A false return also restores the box.
				boolean changeResult = CameraUploadUtil.changeSyncDevice(this, global.getCurConnectedDevice(),global.getUser(),new CameraUploadUtil.ChangeDeviceCallBack() {
					@Override
					public void callBack(boolean isChange, Device device) {
						if(isChange){
							syncDevice = device;
							curDeviceKey = device.getKey();
							deviceKey = DeviceKeyChangeUtil.getDeviceUniqueNum(XCloudAutoSyncActivity.this);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									changeAutoSyncCheckBox();
								}
							});
						}else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									xcloudSyncCheckBox.setChecked(autoSyncIsChecked);
								}
							});
						}
					}
				});
				if(!changeResult){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							xcloudSyncCheckBox.setChecked(autoSyncIsChecked);
						}
					});
				}
				// Returns here so the switch flips only from the callback.
				return;
			}
			changeAutoSyncCheckBox();
			break;

		case R.id.photoSourceLayout:
			// The photo source cannot be changed while files are being matched or synced.
			if(isMatchFile || (UploadQueueManager.isSynchronizationRunning()) ){
				XToast.showToast(R.string.sync_connot_do_this_tip, 0);
			}else{
				Intent intent = new Intent(this, PhotoSourceActivity.class);
				startActivity(intent);
			}
			break;

		case R.id.backAutoSyncCheckBox:// 是否开了自动备份wifi
			if (global.isTourist()) 
				return;

			// Turning Wi-Fi sync off happens directly. Turning it on first unticks the box and
			// asks for confirmation, and confirming calls changeWifiAutoSync, which flips it on.
			if (backAutoSyncIsChecked) {
				changeWifiAutoSync() ;
			} else {
				backAutoSyncCheckBox.setChecked(false) ;
				showChangeWifiAutoSyncDialog(this);
			}
			break;

		case R.id.onlyChargeCheckBox:// 是否开了在充电时才备份
			if (global.isTourist()) 
				return;

			// Flips charge-only and redraws at once, which may show the charge tip, before saving
			// in the background.
			if (chargeOnlyIsChecked) {
				onlyChargeCheckBox.setChecked(false) ;
				chargeOnlyIsChecked = false;
			} else {
				onlyChargeCheckBox.setChecked(true) ;
				chargeOnlyIsChecked = true;
			}
			refreshSyncText(UploadQueueManager.isSynchronizationRunning() , false);

			// The new value is copied into a final local for the saving thread.
			final boolean checked = chargeOnlyIsChecked ;
			new Thread(){
				public void run() {
					global.setChargeOnly(checked) ;
					SettingUtil.getInstance(XCloudAutoSyncActivity.this).updateSettingById(global.getSettingClone()) ;
				};
			}.start();
			break;
		//切换充电时是否触发自动同步
		case R.id.chargeOpenSyncCheckBox:  
			if (global.isTourist()) 
				return;

			if (changeOpenSyncIsChecked) {
				chargeOpenSyncCheckBox.setChecked(false) ;
				changeOpenSyncIsChecked = false;
			} else {
				chargeOpenSyncCheckBox.setChecked(true) ;
				changeOpenSyncIsChecked = true;
			}
			
			// When opened from a notification, saving waits until onDestroy.
			if(!isComeFromBack){
				final boolean checked1 = changeOpenSyncIsChecked ;
				new Thread(){
					public void run() {
						global.setChangeOpenSync(checked1) ;
						SettingUtil.getInstance(XCloudAutoSyncActivity.this).updateSettingById(global.getSettingClone()) ;
					};
				}.start();
			}
			break;
		}
	}
	
	/**
	 * Flips the main switch; turning it off also drops the match flag. The thread reads
	 * autoSyncIsChecked when it runs, not when it is started.
	 */
	private void changeAutoSyncCheckBox(){
		autoSyncIsChecked = !autoSyncIsChecked;
		xcloudSyncCheckBox.setChecked(autoSyncIsChecked);
		if(!autoSyncIsChecked)
			isMatchFile = false ;
		isOpenCheckBox = true ;
		refreshTopUI(UploadQueueManager.isSynchronizationRunning() , false);
		//isComeFromBack 每次进此界面都为false 所以也不要作为在关闭或开启自动同步时 用的判断标注
		new Thread(){
			public void run() {
				global.setPhotoPass(autoSyncIsChecked) ;
				SettingUtil.getInstance(XCloudAutoSyncActivity.this).updateSettingById(global.getSettingClone()) ;
			};
		}.start();
	}
	
	/**
	 * The dialog is shown only while the activity is not finishing; cancel leaves the box
	 * unticked, as the caller set it.
	 */
	private void showChangeWifiAutoSyncDialog(Context context) {
		if(context == null)
			return ;
		XAlertDialog.Builder builder = new XAlertDialog.Builder(context);
		builder.setMessage(getString(R.string.open_wifi_auto_sync_msg));
		builder.setTitle(getString(R.string.wifi_auto_sync_text));
		builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				changeWifiAutoSync() ;
			}
		});
		builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if(!isFinishing()){
			builder.create().show();
		}
	}
	
	private void changeWifiAutoSync(){
		// Inverts the current flag: true becomes false and false becomes true.
		boolean isChecked = backAutoSyncIsChecked ? false : true ;
		backAutoSyncCheckBox.setChecked(isChecked) ;
		backAutoSyncIsChecked = isChecked;
		if(!isComeFromBack){
			final boolean checked2 = isChecked ;
			new Thread(){
				public void run() {
					global.setWifiAutoSync(checked2) ;
					SettingUtil.getInstance(XCloudAutoSyncActivity.this).updateSettingById(global.getSettingClone()) ;
				};
			}.start();
		}
	}

	/**
	 * Copies the four flags into the local clone whenever any differs; nothing is saved here.
	 * Tourists are skipped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(global.isTourist()) 
			return;
		else if(setting.isPhotoPass() != autoSyncIsChecked  || setting.isChargeOnly() != chargeOnlyIsChecked 
				|| setting.isWifiAutoSync() != this.backAutoSyncIsChecked ||
				setting.isChangeOpenSync() != changeOpenSyncIsChecked){
			setting.setPhotoPass(autoSyncIsChecked);
			setting.setChargeOnly(chargeOnlyIsChecked);
			setting.setWifiAutoSync(backAutoSyncIsChecked) ;
			setting.setChangeOpenSync(changeOpenSyncIsChecked) ;
		}
	}
	
	@Override
	protected void onDestroy() {
		// For a notification launch, pushes the Wi-Fi and charge-trigger flags into global if they
		// differ and saves the setting off the UI thread.
		if(isComeFromBack){
			new Thread(new Runnable() {
				public void run() {
					if(global.isWifiAutoSync() != backAutoSyncIsChecked){
						global.setWifiAutoSync(backAutoSyncIsChecked) ;
					}
					if(global.isChangeOpenSync() != changeOpenSyncIsChecked){
						global.setChangeOpenSync(changeOpenSyncIsChecked) ;
					}
					SettingUtil.getInstance(getApplicationContext()).updateSettingById(global.getSettingClone()) ;
				}
			}).start();
			XLog.d("xCloud" , "Sync ：同步条件改变，后台任务服务重新检测状态") ;
		}
		// The listeners are removed before super.onDestroy so managers stop calling back into this
		// activity.
		UploadQueueManager.unregisterFileUploadListener(this);
		CameraMatchManager.unregisterOnCameraMatchListener(this);
		CameraMatchManager.unregisterOnSyncUploadListener(this);
		super.onDestroy();
		
	}

	@Override
	public void onFileUploadStarted(UploadFile uploadFile) {
		// Only sync-image tasks count, and totalFiles is re-read only when no upload was tracked
		// before.
		if (uploadFile != null
				&& TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE.equals(uploadFile.getTransmissionTaskType())) {
			if (curUploadFile == null) {
				totalFiles = SyncUploadManager.getFileSyncRecordsSize(PhotoSyncManager.getCurSyncName()) ;
			}
			curUploadFile = uploadFile;
			this.runOnUiThread(new Runnable() {
				public void run() {
					refreshSyncText(UploadQueueManager.isSynchronizationRunning() , false);
					refreshSyncNum(true);
				}
			});
		}
	}

	@Override
	public void onFileUploading(UploadFile uploadFile, long uploadedSize) {
		// totalFiles is re-read on every progress event, but the UI redraws only for the tracked
		// upload object.
		if (curUploadFile != null) {
			totalFiles = SyncUploadManager.getFileSyncRecordsSize(PhotoSyncManager.getCurSyncName()) ;
			if (uploadFile == curUploadFile) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						refreshSyncText(UploadQueueManager.isSynchronizationRunning() , false);
						refreshSyncNum(true);
					}
				});
			}
		}
	}
	
	@Override
	public void onFileUploadComplete(final UploadFile uploadFile) {
		// An empty back list means everything is uploaded: the completed view is shown and the
		// sync data cleared. Otherwise the normal view is redrawn.
		if(uploadFile == curUploadFile){
			totalFiles = SyncUploadManager.getFileSyncRecordsSize(PhotoSyncManager.getCurSyncName()) ;
			if (uploadFile == curUploadFile) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						boolean notRefresh = false;
						boolean isAllDown = false ;
						List<UploadFile> uploadFileList = UploadQueueManager.getUploadFileBackList() ;
						if(uploadFileList == null || uploadFileList.isEmpty()){
							refreshSyncText(false, true);
							isAllDown = true ;
							syncUploadManager.clearSyncData(PhotoSyncManager.getCurSyncName()) ;
						}else{
							refreshSyncText(UploadQueueManager.isSynchronizationRunning() , false);
							refreshSyncNum(true);
						}
						// After all uploads, refreshSyncNum(false) updates only the counter texts
						// and keeps the 100 progress; otherwise the counts and progress refresh
						// again.
						refreshSyncNum(isAllDown ? notRefresh : true);
					}
				});
				
			}
			// Cleared at once, before the posted redraw runs, so the next start re-reads
			// totalFiles.
			curUploadFile = null ;	// 置为空
		}
	}

	@Override
	public void onFileUploadError(UploadFile uploadFile) {
		// A failed sync upload drops the tracked file, and an empty back list is shown as the
		// completed view.
		if (uploadFile != null
				&& TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE.equals(uploadFile.getTransmissionTaskType())) {
			totalFiles = SyncUploadManager.getFileSyncRecordsSize(PhotoSyncManager.getCurSyncName()) ;
			curUploadFile = null ;
			this.runOnUiThread(new Runnable() {
				public void run() {
					List<UploadFile> uploadFileList = UploadQueueManager.getUploadFileBackList() ;
					if(uploadFileList == null || uploadFileList.isEmpty()){
						refreshSyncText(false , true);
					}else{
						refreshSyncText(UploadQueueManager.isSynchronizationRunning() , false);
					}
					refreshSyncNum(false);
				}
			});
		}
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect) ;
		// Device callbacks may come off the UI thread, so the reload is posted.
		this.runOnUiThread(new Runnable() {
			public void run() {
				loadDate();
			}
		});
	}

	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect() ;
		// Sync data and the upload back list are cleared before the switch is shown off; the flag
		// is changed locally only and not saved.
		syncUploadManager.clearSyncData(PhotoSyncManager.getCurSyncName()) ;
		UploadQueueManager.clearAllFromUploadFileBackList() ;
		runOnUiThread(new Runnable() {
			public void run() {
				if(autoSyncIsChecked){
					autoSyncIsChecked = !autoSyncIsChecked ;
					xcloudSyncCheckBox.setChecked(autoSyncIsChecked);
					refreshTopUI(UploadQueueManager.isSynchronizationRunning() , false);
				}
			}
		});
	}
	
	@Override
	public void onAddUploadEnd(String curSyncName) {
		// Ignores other sync names. The loop blocks the calling thread, polling every 200 ms until
		// adding stops; an interrupt is printed and polling goes on.
		if(TextUtils.isEmpty(curSyncName) || !curSyncName.equals(PhotoSyncManager.getCurSyncName()))
			return ;
		// 空循环等待
		while (UploadQueueManager.isAdding()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		XLog.d("xCloud", "Sync ：onAddUploadEnd...." + PhotoSyncManager.getCurSyncName());
		runOnUiThread(new Runnable() {
			public void run() {
				// Restores the idle look, clears the match flag, then re-reads the total so the
				// counter shows the newly queued files.
				syncLoadingProgressBar.clearAnimation();
				syncLoadingProgressBar.setVisibility(View.GONE) ;
				syncProgressBar.setVisibility(View.VISIBLE);
				syncStatusImg.setImageResource(R.drawable.sync_off_status_img);
				isMatchFile = false ;
				refreshSyncText(UploadQueueManager.isSynchronizationRunning() ,false);
				totalFiles = SyncUploadManager.getFileSyncRecordsSize(PhotoSyncManager.getCurSyncName());
				refreshSyncNum(true);
			}
		});
	}
}
