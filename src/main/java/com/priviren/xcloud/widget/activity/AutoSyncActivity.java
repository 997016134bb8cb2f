/*
 * Shows and edits the photo auto-sync options (photo sync on/off, charge-only, sync on Wi-Fi),
 * lets the user pick which PC device receives the photos, and shows live upload progress. The
 * three toggle flags are loaded from the Setting object in onResume and written back to the
 * database in onPause, but only when one of them differs. Each toggle is also pushed to Global on
 * a background thread as soon as it flips. Upload and camera-match callbacks, registered in
 * onCreate and removed in onDestroy, arrive off the UI thread and are posted to it, where
 * refreshSyncText picks the status line to show.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.database.PCDeviceSqliteHelper;
import com.priviren.xcloud.database.SyncDeviceSqLiteHelper;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.SyncDevice;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.manager.CameraMatchManager;
import com.priviren.xcloud.manager.PhotoSyncManager;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.type.DeviceType;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.PCDeviceConnectedType;
import com.priviren.xcloud.type.TransmissionTaskType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.DeviceKeyChangeUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.adapter.SyncDeviceListAdapter;

import java.util.List;

/**
 * 自动同步
 * 
 */
public class AutoSyncActivity extends BaseActivity implements
		View.OnClickListener, UploadQueueManager.OnFileUploadListener,
		CameraMatchManager.OnCameraMatchListener {

	/**
	 * Shared app state, assigned in onCreate and used by nearly every method afterwards.
	 */
	private Global global;
	/**
	 * Obtained from Global in onCreate; onPause compares the toggle flags against it to decide
	 * whether to save, then writes the flags into it, so the next comparison sees the saved
	 * values.
	 */
	private Setting setting;

	private ImageButton photoAutoSyncBtn, onlyChargeBtn, wifiAutoSyncBtn;
	private RelativeLayout syncDeviceLayout, photoSourceLayout, syncLayout;
	private TextView deviceNameTxv, fileProgressTxv, syncStatusTxv, syncNumTxv;
	private ProgressBar syncPogressBar;
	private ImageView syncImgView;

	/**
	 * The current toggle states while the screen is open; refreshSyncText and refreshSyncNum read
	 * these rather than the Setting.
	 */
	private boolean photoIsChecked = false, chargeOnlyIsChecked = false,
			wifiAutoSyncIsChecked = false;
	/**
	 * Key of the chosen sync target device, read in loadDate and replaced by changeDeviceKey.
	 */
	private String deviceKey;
	/**
	 * Key of the currently connected PC, read once in onCreate; isRouterSync and refreshSyncText
	 * compare it with deviceKey to tell whether the sync target is the connected PC.
	 */
	private String curDeviceKey;
	/**
	 * Upload being displayed; set in onFileUploadStarted, cleared on complete or error, and
	 * compared by reference so that callbacks for other files are ignored.
	 */
	private UploadFile curUploadFile = null;
	private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();

	/**
	 * Volatile because the upload callback threads write these and refreshSyncNum reads them on
	 * the UI thread.
	 */
	private volatile int totalFiles = 0;
	private volatile int finishFiles = 0;

	/**
	 * Only meaningful for router sync; refreshTopUI resets it to true and its async check then
	 * stores the real result.
	 */
	private boolean hasDiskSpace = true;

	private PCDevice syncPCDevice = null;

	/**
	 * 更改同步设备Key
	 * 
	 * @param nowPCDeviceKey
	 * @param deviceName
	 */
	private void changeDeviceKey(final String nowPCDeviceKey,
			String deviceName) {

		// Both the key and the name must be non-empty, otherwise nothing changes, not even the
		// label. The label is set at once; the database work follows on a worker thread.
		if (!TextUtils.isEmpty(nowPCDeviceKey) && !TextUtils.isEmpty(deviceName)) {
			deviceNameTxv.setText(deviceName);

			new Thread() {

				@Override
				public void run() {

					User user = global.getUser();
					// With no user the thread returns before deviceKey is replaced, so the field
					// keeps the old key even though the label already shows the new name.
					if (user == null) {
						return;
					}

					// Stays 0 if the user has no SyncDevice row or the update throws; in that case
					// the UI reset and the DeviceKeyChangeUtil notification are both skipped.
					long result = 0;
					SyncDeviceSqLiteHelper helper = null;

					try {
						helper = new SyncDeviceSqLiteHelper(
								AutoSyncActivity.this);
						SyncDevice syncDevice = helper
								.selectSyncDeviceByUserId(user.getId());

						if (syncDevice != null) {
							syncDevice.setDeviceUniqueNum(nowPCDeviceKey);
							result = helper.updateSyncDeviceById(syncDevice);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (helper != null) {
							helper.close();
						}
					}

					// Assigned whether or not the database update succeeded.
					deviceKey = nowPCDeviceKey;

					if (result > 0) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// A new target switches photo sync and charge-only off if they
								// were on (status is always false inside this branch). Global gets
								// the change at once, and onPause later sees the flags differ from
								// the Setting and saves them.
								if (photoIsChecked) {
									boolean status = !photoIsChecked ? true
											: false;
									setChecked(photoAutoSyncBtn, status);
									photoIsChecked = status;
									global.setPhotoPass(status);
								}

								if (chargeOnlyIsChecked) {
									boolean status = !chargeOnlyIsChecked;
									setChecked(onlyChargeBtn, status);
									chargeOnlyIsChecked = status;
									global.setChargeOnly(status);
								}

								boolean isSynchronizationRunning = UploadQueueManager
										.isSynchronizationRunning();

								refreshSyncText(isSynchronizationRunning, false);
							}
						});

						// Runs on the worker thread right after the UI update is posted, not after
						// it has run.
						DeviceKeyChangeUtil.onDeviceKeyChanged(nowPCDeviceKey);
					}
				}

			}.start();
		}
	}

	/**
	 * 更改WIFI自动同步状态
	 */
	private void changeWifiAutoSync() {

		// Flips the flag and the button at once; only the Global write goes to a background
		// thread.
		boolean status = !wifiAutoSyncIsChecked ? true : false;
		setChecked(wifiAutoSyncBtn, status);
		wifiAutoSyncIsChecked = status;
		new Thread() {

			@Override
			public void run() {
				global.setWifiAutoSync(status);
			}

		}.start();
	}

	private void initView() {
		// topTitleTxv is not declared here, so it is inherited from BaseActivity.
		topTitleTxv.setText(R.string.auto_sync_title);

		photoAutoSyncBtn = (ImageButton) findViewById(R.id.photoAutoSyncBtn);
		onlyChargeBtn = (ImageButton) findViewById(R.id.onlyChargeBtn);
		wifiAutoSyncBtn = (ImageButton) findViewById(R.id.wifiAutoSyncBtn);

		deviceNameTxv = (TextView) findViewById(R.id.deviceNameTxv);
		syncDeviceLayout = (RelativeLayout) findViewById(R.id.syncDeviceLayout);

		fileProgressTxv = (TextView) findViewById(R.id.fileProgressTxv);
		syncStatusTxv = (TextView) findViewById(R.id.syncStatusTxv);
		syncNumTxv = (TextView) findViewById(R.id.syncNumTxv);
		photoSourceLayout = (RelativeLayout) findViewById(R.id.photoSourceLayout);

		syncLayout = (RelativeLayout) findViewById(R.id.syncLayout);
		syncImgView = (ImageView) findViewById(R.id.syncImgView);

		// All of these clicks go to the switch in onClick.
		photoAutoSyncBtn.setOnClickListener(this);
		onlyChargeBtn.setOnClickListener(this);
		wifiAutoSyncBtn.setOnClickListener(this);
		syncDeviceLayout.setOnClickListener(this);
		photoSourceLayout.setOnClickListener(this);

		syncPogressBar = (ProgressBar) findViewById(R.id.syncPogressBar);
	}

	/**
	 * 是否为路由器同步
	 * 
	 * @return
	 */
	private boolean isRouterSync() {

		// True only when a sync device is known, the connected PC is the sync target, and that
		// device's type is a router. Example: deviceKey "A" and curDeviceKey "B" give false even
		// if syncPCDevice is a router.
		boolean isRouterSync = false;

		if (syncPCDevice != null && !TextUtils.isEmpty(curDeviceKey)
				&& curDeviceKey.equals(deviceKey)) {

			DeviceType deviceType = syncPCDevice.getDeviceType();
			if (deviceType != null && DeviceType.isRouter(deviceType.getValue())) {
				isRouterSync = true;
			}
		}

		return isRouterSync;
	}

	/**
	 * 读取数据
	 */
	private void loadDate() {
		// Called from every onResume. Because onPause writes the flags into this same Setting, the
		// toggles survive a pause and resume.
		boolean photoIsChecked = setting.isPhotoPass();
		setChecked(photoAutoSyncBtn, photoIsChecked);
		this.photoIsChecked = setting.isPhotoPass();

		boolean chargeOnlyIsChecked = setting.isChargeOnly();
		setChecked(onlyChargeBtn, chargeOnlyIsChecked);
		this.chargeOnlyIsChecked = chargeOnlyIsChecked;

		boolean wifiAutoSyncIsChecked = setting.isWifiAutoSync();
		setChecked(wifiAutoSyncBtn, wifiAutoSyncIsChecked);
		this.wifiAutoSyncIsChecked = wifiAutoSyncIsChecked;

		deviceKey = DeviceKeyChangeUtil.getDeviceUniqueNum(this);

		if (!TextUtils.isEmpty(deviceKey)) {
			// The lookup runs on the UI thread. If no row matches the key, syncPCDevice and the
			// label keep their previous values.
			PCDeviceSqliteHelper pcDeviceSqliteHelper = new PCDeviceSqliteHelper(
					this);

			PCDevice pcDevice = pcDeviceSqliteHelper.getByKey(deviceKey);

			if (pcDevice != null) {
				deviceNameTxv.setText(pcDevice.getName());
				syncPCDevice = pcDevice;
			}

			pcDeviceSqliteHelper.close();
			pcDeviceSqliteHelper = null;
		}

		boolean isSynchronizationRunning = UploadQueueManager
				.isSynchronizationRunning();
		// refreshTopUI runs before refreshSyncNum, so a router space check may be started before
		// the counter is drawn.
		refreshTopUI(isSynchronizationRunning, false);

		refreshSyncNum();
	}

	/**
	 * 刷新同步数字
	 */
	private void refreshSyncNum() {

		// The counter is only updated when sync can run: photo sync on, and either charge-only off
		// or the phone charging. Example: photo on, charge-only on, not charging leaves the old
		// text. finishFiles is re-read here; totalFiles keeps its last value.
		if (photoIsChecked && (!chargeOnlyIsChecked || global.isCharge())) {
			finishFiles = PhotoSyncManager.getFileSyncRecordUploadedSize();
			syncNumTxv.setText(finishFiles + "/" + totalFiles);
			syncNumTxv.invalidate();
		}
	}

	/**
	 * 刷新底部同步状态文字
	 */
	private synchronized void refreshSyncText(boolean isSynchronizationRunning,
			boolean hasUploadAllPhoto) {

		// Checks run in priority order (photo sync off, router out of space, charge-only without
		// charging, then running or idle) and the first match returns. setVisibility(8) is
		// View.GONE and 0 is View.VISIBLE, so each branch shows either the progress layout or the
		// status text.
		String text = null;

		if (!photoIsChecked) {

			// With no connected PC key the status text is left unchanged but still made visible.
			if (!TextUtils.isEmpty(curDeviceKey)) {
				if (curDeviceKey.equals(deviceKey)) {
					text = getString(R.string.auto_sync_is_off_tip);// 自动同步未开启
				} else {
					text = getString(R.string.no_sync_task_text);// 无同步任务
				}
				syncStatusTxv.setText(text);
			}

			syncLayout.setVisibility(8);
			syncStatusTxv.setVisibility(0);
			return;
		}

		// 针对路由器同步, 空间不足的判断
		if (!hasDiskSpace && isRouterSync()) {
			text = getString(R.string.sync_has_not_space_msg);
			syncStatusTxv.setText(text);

			syncLayout.setVisibility(8);
			syncStatusTxv.setVisibility(0);

			return;
		}

		if (chargeOnlyIsChecked && !global.isCharge()) {
			text = getString(R.string.only_charge_is_open_tip);
			syncStatusTxv.setText(text);

			syncLayout.setVisibility(8);
			syncStatusTxv.setVisibility(0);
			return;
		}

		if (isSynchronizationRunning) {
			syncLayout.setVisibility(0);
			syncStatusTxv.setVisibility(8);
		} else {
			syncLayout.setVisibility(8);
			syncStatusTxv.setVisibility(0);

			// Only the upload callbacks pass true, and only when the back list is empty.
			if (hasUploadAllPhoto) {
				text = getString(R.string.all_photo_are_uploaded_tip);
			} else {
				text = getString(R.string.no_sync_task_text);// 无同步任务
			}
			syncStatusTxv.setText(text);
		}
	}

	/**
	 * 刷新界面
	 */
	private synchronized void refreshTopUI(final boolean isSynchronizationRunning,
			final boolean hasUploadAllPhoto) {

		// The reset avoids keeping a stale no-space state. The synchronous call at the end draws
		// the status assuming there is space; the callback then redraws it with the real result.
		hasDiskSpace = true;

		// The space check is only started for router sync with photo sync enabled.
		if (photoIsChecked && isRouterSync()) {
			ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback() {

				@Override
				public void callback(final boolean result) {

					// The callback may arrive off the UI thread, so the flag update and the redraw
					// are posted.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hasDiskSpace = result;

							refreshSyncText(isSynchronizationRunning, hasUploadAllPhoto);
						}
					});
				}
			}, true, true);
		}

		refreshSyncText(isSynchronizationRunning, hasUploadAllPhoto);
	}

	private void refreshUploadImage(String path) {

		if (TextUtils.isEmpty(path)) {
			return;
		}

		// loadBitmap may return a cached bitmap at once; otherwise the callback sets the image
		// when loading finishes.
		Bitmap bitmap = imageCacheUtil.loadBitmap(path,
				new ImageCacheUtil.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap) {
						if (bitmap != null) {
							syncImgView.setImageBitmap(bitmap);
						}
					}
				});

		// A recycled Bitmap cannot be drawn, so it is skipped here.
		if (bitmap != null && !bitmap.isRecycled()) {
			syncImgView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 设置背景
	 * 
	 * @param imageButton
	 * @param flag
	 */
	private void setChecked(final ImageButton imageButton,
			final boolean flag) {

		// Posting lets worker threads call this. On the UI thread runOnUiThread runs the action at
		// once, so the button updates right away.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (flag) {
					imageButton.setBackgroundResource(R.drawable.on_btn_bg);
				} else {
					imageButton.setBackgroundResource(R.drawable.off_btn_bg);
				}
			}
		});
	}

	/**
	 * Used only when turning Wi-Fi sync on; OK calls changeWifiAutoSync, and Cancel leaves the
	 * flag unchanged.
	 */
	private void showChangeWifiAutoSyncDialog(Context context) {

		if (context == null) {
			return;
		}

		AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);

		builder.setMessage(getString(R.string.open_wifi_auto_sync_msg));
		builder.setTitle(getString(R.string.wifi_auto_sync_text));

		builder.setPositiveButton(R.string.app_ok_btn,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						changeWifiAutoSync();
					}
				});

		builder.setNegativeButton(R.string.app_cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// A dialog is not shown on an activity that is finishing.
		if (!isFinishing()) {
			builder.create().show();
		}

	}
	
	private void showListDialog(final List<PCDevice> finalOnlinePCDeviceList) {
		View view = getLayoutInflater().inflate(
				R.layout.auto_sync_listdg_layout, null);

		ListView listView = (ListView) view.findViewById(R.id.listView);
		// The adapter gets the current deviceKey along with the list.
		listView.setAdapter(new SyncDeviceListAdapter(this,
				finalOnlinePCDeviceList, deviceKey));

		AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
		builder.setTitle(getString(R.string.change_sync_device_title));
		builder.setContentView(view);
		builder.setNegativeButton(R.string.app_cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		final AlertDialogExp alertDialogExp = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				final PCDevice item = finalOnlinePCDeviceList
						.get(position);
				// This local deviceKey hides the field; the field is reached through
				// AutoSyncActivity.this.
				String deviceKey = item.getKey();
				String deviceName = item.getName();

				// An item with an empty key returns without dismissing the dialog.
				if (TextUtils.isEmpty(deviceKey)) {
					return;
				}

				// Picking the device that is already the target only shows a toast.
				if (deviceKey.equals(AutoSyncActivity.this.deviceKey)) {

					String msg = deviceName + getString(R.string.is_sync_device_tip);
					ToastExp.makeText(
							AutoSyncActivity.this,
							msg,
							Toast.LENGTH_SHORT).show();

				} else {
					// changeDeviceKey finishes on its own thread. The item is saved to the PC
					// device table here so that loadDate's getByKey can find it on the next
					// resume.
					changeDeviceKey(deviceKey, deviceName);

					PCDeviceSqliteHelper helper = null;
					try {
						helper = new PCDeviceSqliteHelper(AutoSyncActivity.this);
						helper.save(item);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (helper != null) {
							helper.close();
						}
					}

					// Set at once so that isRouterSync sees the new device type, while the
					// deviceKey field is replaced later by the worker thread.
					syncPCDevice = item;

					String msg = getString(R.string.sync_device_change_to_tip) + deviceName;

					ToastExp.makeText(
							AutoSyncActivity.this,
							msg,
							Toast.LENGTH_SHORT)
							.show();
				}

				alertDialogExp.dismiss();
			}
		});

		if (!isFinishing()) {
			alertDialogExp.show();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.photoAutoSyncBtn: {// 照片自动同步

			// Tourists get a toast and cannot toggle photo sync.
			if (global.isTourist()) {
				ToastExp.makeText(
						this,
						getString(R.string.photo_sync_need_conn_tip),
						Toast.LENGTH_SHORT).show();
				return;
			}

			final boolean status = photoIsChecked ? false : true;

			setChecked(photoAutoSyncBtn, status);
			photoIsChecked = status;

			boolean isSynchronizationRunning = UploadQueueManager
					.isSynchronizationRunning();

			// refreshTopUI is used rather than refreshSyncText alone, because turning sync on may
			// need the router space check.
			refreshTopUI(isSynchronizationRunning, false);

			new Thread() {

				@Override
				public void run() {
					// Global is updated now; the Setting row is saved in onPause.
					global.setPhotoPass(status);
				}

			}.start();
		}
			break;

		case R.id.onlyChargeBtn: {// 只在充电时备份

			// Tourists are ignored here without a message.
			if (global.isTourist()) {
				return;
			}

			final boolean status = chargeOnlyIsChecked ? false : true;
			setChecked(onlyChargeBtn, status);
			chargeOnlyIsChecked = status;

			boolean isSynchronizationRunning = UploadQueueManager
					.isSynchronizationRunning();

			refreshSyncText(isSynchronizationRunning, false);

			new Thread() {

				@Override
				public void run() {
					global.setChargeOnly(status);
				}

			}.start();
		}
			break;

		case R.id.wifiAutoSyncBtn: {//wifi下自动同步

			if (global.isTourist()) {
				return;
			}

			// Turning Wi-Fi sync off happens at once, while turning it on needs confirmation in a
			// dialog.
			if (wifiAutoSyncIsChecked) {
				changeWifiAutoSync();
			} else {
				showChangeWifiAutoSyncDialog(this);
			}
		}
			break;

		case R.id.syncDeviceLayout: {// 选择备份设备

			// The target can't be changed while a sync is running.
			if (UploadQueueManager.isSynchronizationRunning()) {
				ToastExp.makeText(
						AutoSyncActivity.this,
						R.string.sync_connot_do_this_tip, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (global.getCurPcDeviceConnectedType() == PCDeviceConnectedType.TYPE_NOT_AUTHENTICATION) {
				String msg = getString(R.string.cant_change_sync_device_tip);

				ToastExp.makeText(
						AutoSyncActivity.this,
						msg, Toast.LENGTH_SHORT).show();

				return;
			}

			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.get_sync_device_msg));
			// The worker thread only uses its result while this dialog is still showing.
			progressDialog.show();

			new Thread(new Runnable() {

				@Override
				public void run() {
					List<PCDevice> onlinePCDeviceList = null;

					User user = global.getUser();
					String username = user.getUserName();
					String password = user.getPassword();

					// Reconnects with the stored credentials. FAILED_NO_DEVICE still goes on to
					// fetch the list; any other result shows a toast and leaves the list null.
					LoginResult loginResult = ConnectionUtil.connectServer(
							getApplicationContext(), username,
							password);

					if (loginResult == LoginResult.SUCCESS
							|| loginResult == LoginResult.FAILED_NO_DEVICE) {
						onlinePCDeviceList = ConnectionUtil
								.getDeviceList();
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								String msg = getString(R.string.get_sync_device_fail_tip);

								ToastExp
										.makeText(
												AutoSyncActivity.this,
												msg,
												Toast.LENGTH_SHORT)
										.show();
							}
						});
					}

					// The connected PC is appended when it is missing from a non-null list. When
					// global.isConnected() is false the loop is skipped, so it is appended without
					// any check.
					PCDevice curPCDevice = global.getCurPCDevice();
					boolean isExist = false;

					// 检查当前设备是否已在在线设备列表中
					if (onlinePCDeviceList != null && curPCDevice != null
							&& global.isConnected()) {

						for (PCDevice pcDevice : onlinePCDeviceList) {
							if (pcDevice.getKey().equals(curPCDevice.getKey())) {
								isExist = true;
								break;
							}
						}
					}

					if (!isExist && onlinePCDeviceList != null && curPCDevice != null) {
						onlinePCDeviceList.add(curPCDevice);
					}

					final List<PCDevice> finalOnlinePCDeviceList = onlinePCDeviceList;

					// 在主线程中显示在线设备列表
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// If the progress dialog was already closed, the result is dropped and
							// no list is shown.
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();

								if (finalOnlinePCDeviceList == null
										|| finalOnlinePCDeviceList.isEmpty()) {

									// 无可选在线设备
									String msg = getString(R.string.no_sync_online_device_tip);

									ToastExp.makeText(
											AutoSyncActivity.this,
											msg,
											Toast.LENGTH_SHORT).show();

								} else {

									showListDialog(finalOnlinePCDeviceList);
								}
							}
						}
					});

				}
			}).start();
		}
			break;

		case R.id.photoSourceLayout: {// 选择备份源

			// Tourists and running syncs both block opening the photo source screen.
			if (global.isTourist()) {
				ToastExp.makeText(
						this,
						R.string.tourist_cant_dothis,
						Toast.LENGTH_SHORT).show();

				return;
			}

			if (UploadQueueManager.isSynchronizationRunning()) {
				ToastExp.makeText(
						AutoSyncActivity.this,
						R.string.sync_connot_do_this_tip, Toast.LENGTH_SHORT)
						.show();

				return;
			}

			Intent intent = new Intent(this, PhotoSourceActivity.class);
			startActivity(intent);
		}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.auto_sync_layout);

		super.onCreate(savedInstanceState);

		global = Global.getInstance();
		setting = global.getSettingClone();
		// curDeviceKey is read only here and is not refreshed in onResume.
		PCDevice curPCDevice = global.getCurPCDevice();
		if (null != curPCDevice) {
			curDeviceKey = curPCDevice.getKey();
		}

		// Starting counts for the counter, before any upload callback has arrived.
		totalFiles = PhotoSyncManager.getFileSyncRecordsSize();
		finishFiles = PhotoSyncManager.getFileSyncRecordUploadedSize();

		initView();

		// Both registrations are removed in onDestroy.
		UploadQueueManager.registerFileUploadListener(this);
		CameraMatchManager.registerOnCameraMatchListener(this);
	}

	@Override
	protected void onDestroy() {
		UploadQueueManager.unregisterFileUploadListener(this);
		CameraMatchManager.unregisterOnCameraMatchListener(this);
		super.onDestroy();
	}

	@Override
	public void onFileUploadComplete(final UploadFile uploadFile) {
		// Compared by reference, so completion of an untracked file changes nothing.
		if (uploadFile != curUploadFile) {
			return;
		}

		totalFiles = PhotoSyncManager.getFileSyncRecordsSize();

		if (uploadFile == curUploadFile) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					fileProgressTxv.setText(uploadFile.getTransmissionPercent()
							+ "%");
					fileProgressTxv.invalidate();

					syncPogressBar.setProgress(uploadFile
							.getTransmissionPercent());

					List<UploadFile> uploadFileBackList = UploadQueueManager
							.getUploadFileBackList();

					// An empty back list means the queue has drained, so the "all uploaded" text
					// is shown.
					if (uploadFileBackList == null
							|| uploadFileBackList.isEmpty()) {
						refreshSyncText(false, true);
					} else {
						boolean isSynchronizationRunning = UploadQueueManager
								.isSynchronizationRunning();

						refreshSyncText(isSynchronizationRunning, false);
					}

					refreshSyncNum();
				}
			});
		}

		// Cleared on the calling thread; the posted runnable uses its own uploadFile reference.
		curUploadFile = null;
	}

	@Override
	public void onFileUploadError(UploadFile uploadFile) {

		if (uploadFile != null) {
			// Only synchronization-image tasks are handled. Unlike completion, the failed file
			// does not have to match curUploadFile.
			if (TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE
					.equals(uploadFile.getTransmissionTaskType())) {
				totalFiles = PhotoSyncManager.getFileSyncRecordsSize();
				curUploadFile = null;

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						List<UploadFile> uploadFileBackList = UploadQueueManager
								.getUploadFileBackList();

						if (uploadFileBackList == null
								|| uploadFileBackList.isEmpty()) {
							refreshSyncText(false, true);
						} else {
							boolean isSynchronizationRunning = UploadQueueManager
									.isSynchronizationRunning();

							refreshSyncText(isSynchronizationRunning, false);
						}

						refreshSyncNum();
					}
				});
			}
		}

	}

	@Override
	public void onFileUploadStarted(final UploadFile uploadFile) {

		if (uploadFile != null
				&& TransmissionTaskType.TASK_TYPE_SYNCHRONIZATION_IMAGE
						.equals(uploadFile.getTransmissionTaskType())) {

			// The total is refreshed only when no file is being tracked, so the first start of a
			// run picks up the current count.
			if (curUploadFile == null) {
				totalFiles = PhotoSyncManager.getFileSyncRecordsSize();
			}

			final String uploadFileLocalPath = uploadFile
					.getUploadFileLocalPath();
			curUploadFile = uploadFile;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					fileProgressTxv.setText(uploadFile
							.getTransmissionPercent() + "%");
					fileProgressTxv.invalidate();

					syncPogressBar.setProgress(uploadFile
							.getTransmissionPercent());

					boolean isSynchronizationRunning = UploadQueueManager
							.isSynchronizationRunning();

					refreshSyncText(isSynchronizationRunning, false);
					refreshSyncNum();
					refreshUploadImage(uploadFileLocalPath);
				}
			});
		}

	}

	@Override
	public void onFileUploading(final UploadFile uploadFile, long uploadedSize) {

		// Ignored while no file is tracked. The total is refreshed on every event, but the
		// progress views only change for the tracked file.
		if (curUploadFile != null) {
			totalFiles = PhotoSyncManager.getFileSyncRecordsSize();

			if (uploadFile == curUploadFile) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						fileProgressTxv
								.setText(uploadFile.getTransmissionPercent()
										+ "%");
						fileProgressTxv.invalidate();

						syncPogressBar.setProgress(uploadFile
								.getTransmissionPercent());

						boolean isSynchronizationRunning = UploadQueueManager
								.isSynchronizationRunning();

						refreshSyncText(isSynchronizationRunning, false);
					}
				});
			}

		}

	}

	@Override
	public void onMatchFinish() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				boolean isSynchronizationRunning = UploadQueueManager
						.isSynchronizationRunning();
				// Replaces the matching text set by onMatchStart with the normal status.
				refreshSyncText(isSynchronizationRunning, false);
			}
		});
	}

	@Override
	public void onMatchStart() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The status text is overwritten during matching whichever view is currently
				// visible.
				syncStatusTxv.setText(R.string.back_match_file_tip);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Tourist settings are never saved, and nothing is written unless at least one flag
		// differs. Example: setting photoPass true with photoIsChecked false triggers an update.
		if (!global.isTourist()
				&& (setting.isPhotoPass() != photoIsChecked
						|| setting.isChargeOnly() != chargeOnlyIsChecked || setting
						.isWifiAutoSync() != wifiAutoSyncIsChecked)) {
			setting.setPhotoPass(photoIsChecked);
			setting.setChargeOnly(chargeOnlyIsChecked);
			setting.setWifiAutoSync(wifiAutoSyncIsChecked);

			long result = SettingUtil.getInstance(this)
					.updateSettingById(setting);
			Log.d("xCloud", "Update Setting's photopass and Setting's "
					+ " id = " + result + ", setting is" + setting);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads the flags, device and counter each time the screen becomes visible.
		loadDate();
	}

}
