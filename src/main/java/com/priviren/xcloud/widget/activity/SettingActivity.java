/*
 * Runs the settings screen. It keeps a working clone of the app's Setting from Global in sync with
 * on/off image buttons and status text, and writes that clone to storage on pause when a tracked
 * field differs from the baseline. onCreate takes the baseline snapshot, binds views and registers
 * the access-point and PC listeners. onResume marks the screen live and repaints from a fresh
 * clone, and clicks flip local flags, the clone and Global. The no-network connection is started
 * or stopped on background threads through APManager, and its progress returns through callbacks
 * that hop to the UI thread and do nothing while the static live flag is false.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.manager.APManager;
import com.priviren.xcloud.manager.VersionUpdateManager;
import com.priviren.xcloud.type.ConnectXCloudAPResult;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.SettingUtil;

import java.io.File;

public class SettingActivity extends BaseActivity implements View.OnClickListener,
		APManager.OnAPChangedListener, OnPCConnectChangedListener {

	private RelativeLayout userInfoLayout; // 用户信息
	private RelativeLayout deviceManagerLayout;
	private ImageButton photoSetBtn; // 启用图片密码
	private ImageButton nonetConnBtn; // 开启无网传输
	private RelativeLayout neighborLayout;
	private RelativeLayout photoSourceLayout;
	private RelativeLayout photoAutoSyncLayout; // 图片自动同步
	private ImageButton onlyWifiBtn;
	private RelativeLayout updateAppLayout; // 更新软件
	private RelativeLayout guideLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout praiseLayout;
	private TextView photoNameTxv;
	private TextView nonetConnDesTxv;
	/**
	 * Local mirrors of each toggle's state; clicks flip these flags instead of reading the
	 * buttons, and loadData resets them from the clone on every resume.
	 */
	private boolean photoIsChecked = false;
	private boolean onlyWifiIsChecked = false;
	private Context context;
	/**
	 * Compared by exact string equality in loadData, so the photo source row shows the app name
	 * only when the observer path is exactly this folder.
	 */
	private String xCloudPath = FileUtil.getSDCardPath() + "/xCloud/photo";
	/**
	 * Baseline for settingHasChange, taken in onCreate and after each save in onPause.
	 */
	private Setting tempSetting;
	/**
	 * Working clone that the toggles edit in place; loadData replaces it on every resume.
	 */
	private Setting setting;
	private boolean noNetConnIsChecked = false;
	private Global global;
	/**
	 * Set true in onResume and false in onDestroy, and read by callbacks that may run off the UI
	 * thread, hence volatile; being static, it is shared by every instance of this activity.
	 */
	private volatile static boolean thisAcIsOnLive = false;
	/**
	 * Static so that a tap, even from a new instance, does not start a second connect attempt
	 * while one is still alive.
	 */
	private static Thread noNetConnOpenThread;
	private static Thread noNetConnOffThread;

	/**
	 * Passed to startConnectXCloudAP, so each step of a connect attempt lands here; every branch
	 * touches views, so the work is posted to the UI thread.
	 */
	private APManager.OnConnectXCloudAPListener onConnectXCloudAPListener = new APManager.OnConnectXCloudAPListener() {

		@Override
		public void onConnectStatusChanged(
				final ConnectXCloudAPResult connectXCloudAPResult) {
			if (!thisAcIsOnLive) {
				return;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					switch (connectXCloudAPResult) {
					case RESULT_OPENING_WIFI: {
						nonetConnDesTxv
								.setText(getString(R.string.wifi_is_opening));
					}
						break;

					case RESULT_CONNECTING_XCLOUD_AP: {
						nonetConnDesTxv
								.setText(getString(R.string.ap_conn_xcloud_ap));
					}
						break;

					case RESULT_CONNECTING_XCLOUD_SERVER: {
						nonetConnDesTxv
								.setText(getString(R.string.ap_waiting_for_conn_pc));
					}
						break;

					case RESULT_CONNECT_XCLOUD_SERVER_SUCCESS: {
						nonetConnDesTxv
								.setText(getString(R.string.ap_conn_pc_success));
						// Flips the mirror rather than setting it; on the path from a tap on the
						// unchecked button it is false, so it becomes true and Global and the
						// button follow.
						noNetConnIsChecked = noNetConnIsChecked ? false : true;
						global.setNoNetConnOpen(noNetConnIsChecked);
						setChecked(nonetConnBtn, noNetConnIsChecked);
					}
						break;

					// No access point was found: the description goes back to the idle text and a
					// dialog tells the user the PC side is not open.
					case RESULT_NO_XCLOUD_AP: {
						nonetConnDesTxv.setText(R.string.nonet_conn_desc);
						pcNotOpen();
					}
						break;

					case RESULT_OPEN_WIFI_FAILED: {
						// Each failure case opens the retry dialog with its own message, and that
						// dialog decides whether to try again or stop the access point.
						reconnectionDevice(R.string.ap_open_wifi_fail_msg);
					}
						break;

					case RESULT_CONNECT_XCLOUD_SERVER_FAILED:
						reconnectionDevice(R.string.connection_reconnect_failed_msg);
						break;

					case RESULT_CONNECT_XCLOUD_AP_FAILED:
						reconnectionDevice(R.string.ap_conn_ap_fail_msg);
						break;

					default:
						break;
					}
				}
			});
		}
	};

	/**
	 * Toggles the "only Wi-Fi" setting; when turning it on, a progress dialog
	 * is shown for at least about one second.
	 */
	private void changeWifi() {
		// Target state is the opposite of the current mirror; for example, false becomes true and
		// shows the progress dialog, while true becomes false and shows none.
		boolean isChecked = onlyWifiIsChecked ? false : true;
		ProgressDialog progressDialog = null;
		long startTime = System.currentTimeMillis();
		if (isChecked) {
			progressDialog = ProgressDialogExp.show(this, "",
					getString(R.string.global_operating));
			progressDialog.setCancelable(false);
		}
		// The clone is edited on the UI thread at once so onPause sees the change; Global is
		// updated later on the worker thread.
		setting.setOnlyWifi(isChecked);
		setChecked(onlyWifiBtn, isChecked);
		onlyWifiIsChecked = isChecked;
		final ProgressDialog progressDialog2 = progressDialog;
		final boolean isChecked2 = isChecked;
		// Only the few lines above are timed, so time is near zero and turning the setting on
		// normally sleeps a flat 1000 ms, not 1000 minus the elapsed time.
		final long time = System.currentTimeMillis() - startTime;
		new Thread() {
			public void run() {
				if (time < 1000 && isChecked2) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				global.setOnlyWifi(isChecked2);
				// progressDialog2 is null when the setting is being turned off, so only the
				// turn-on path dismisses anything.
				if (progressDialog2 != null && progressDialog2.isShowing()) {
					progressDialog2.dismiss();
				}

			};
		}.start();

	}

	private void initView() {
		userInfoLayout = (RelativeLayout) findViewById(R.id.userInfoLayout);
		photoSetBtn = (ImageButton) findViewById(R.id.photoSetBtn);
		nonetConnBtn = (ImageButton) findViewById(R.id.nonetConnBtn);
		photoNameTxv = (TextView) findViewById(R.id.photoNameTxv);
		deviceManagerLayout = (RelativeLayout) findViewById(R.id.deviceManagerLayout);
		neighborLayout = (RelativeLayout) findViewById(R.id.neighborLayout);
		photoSourceLayout = (RelativeLayout) findViewById(R.id.photoSourceLayout);
		onlyWifiBtn = (ImageButton) findViewById(R.id.onlyWifiBtn);
		updateAppLayout = (RelativeLayout) findViewById(R.id.updateAppLayout);
		guideLayout = (RelativeLayout) findViewById(R.id.guideLayout);
		aboutLayout = (RelativeLayout) findViewById(R.id.aboutLayout);
		praiseLayout = (RelativeLayout) findViewById(R.id.praiseLayout);
		photoAutoSyncLayout = (RelativeLayout) findViewById(R.id.photoAutoSyncLayout);
		nonetConnDesTxv = (TextView) findViewById(R.id.nonetConnDesTxv);
	}

	/**
	 * Fills the views from a fresh clone each time the screen resumes; a null clone returns early
	 * and leaves every view as the layout or the last pass left it.
	 */
	private void loadData() {
		/* init data */
		setting = global.getSettingClone();
		if (setting == null) {
			return;
		}
		setChecked(photoSetBtn, setting.isPhotoPass());
		photoIsChecked = setting.isPhotoPass();
		setChecked(onlyWifiBtn, setting.isOnlyWifi());
		onlyWifiIsChecked = setting.isOnlyWifi();
		setChecked(nonetConnBtn, setting.isNoNetConnOpen());
		noNetConnIsChecked = setting.isNoNetConnOpen();
		// The status text is set only while the toggle is on; when it is off, whatever text is
		// already there stays.
		if (noNetConnIsChecked && global.isConnected()) {
			nonetConnDesTxv.setText(R.string.ap_conn_pc_success);
		} else if (noNetConnIsChecked && !global.isConnected()) {
			nonetConnDesTxv.setText(R.string.ap_disconn_pc);
		}
		String observerPath = setting.getObserverPath();
		if (!TextUtils.isEmpty(observerPath)) {
			File files = new File(observerPath);
			// A path that no longer exists, is not a directory or is hidden returns early and
			// leaves the previous photo source text unchanged.
			if (files == null || !files.exists() || !files.isDirectory()
					|| files.isHidden()) {
				return;
			}

			if (xCloudPath.equals(observerPath)) {
				photoNameTxv.setText(R.string.app_name);
			} else {
				String fileName = FileUtil.getFileName(observerPath);
				photoNameTxv.setText(fileName);
			}
		} else {
			photoNameTxv.setText(R.string.no_photo_source);
		}
	}

	/**
	 * Asks for confirmation before turning the connection off; the flag, Global and the button
	 * change only after stopAP returns on the worker thread, and the caller always passes false.
	 */
	private void offNoNetConn(final boolean isChecked) {
		AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
		builder.setMessage(R.string.off_nonet_conn_msg);
		builder.setTitle(R.string.off_nonet_conn_title);
		builder.setPositiveButton(R.string.app_ok_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// A tap while a stop is still running is ignored, so stopAP is not run
						// twice at the same time.
						if (noNetConnOffThread == null
								|| !noNetConnOffThread.isAlive()) {
							noNetConnOffThread = new Thread() {
								@Override
								public void run() {
									APManager.getInstance(SettingActivity.this)
											.stopAP();
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											ToastExp.makeText(
													SettingActivity.this,
													R.string.nonet_conn_off_success_tip,
													Toast.LENGTH_SHORT).show();
											nonetConnDesTxv
													.setText(R.string.nonet_conn_desc);
											noNetConnIsChecked = isChecked;
											global.setNoNetConnOpen(noNetConnIsChecked);
											setChecked(nonetConnBtn, isChecked);
										}
									});
								}

							};
							noNetConnOffThread.start();
						}
					}
				});
		builder.setNegativeButton(R.string.app_cancel_btn,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		if (this != null && !this.isFinishing()) {
			AlertDialogExp dialog2 = builder.create();
			dialog2.show();
		}
	}

	/**
	 * Starts a connect attempt on a background thread, and its progress comes back through
	 * onConnectXCloudAPListener; a tap while an attempt is alive does nothing.
	 */
	private void openNoNetConn() {
		if (noNetConnOpenThread == null || !noNetConnOpenThread.isAlive()) {
			noNetConnOpenThread = new Thread() {
				@Override
				public void run() {
					APManager.getInstance(SettingActivity.this)
							.startConnectXCloudAP(onConnectXCloudAPListener);
				}

			};
			noNetConnOpenThread.start();
		}
	}

	/**
	 * Informational dialog shown when no access point was found; its only button just closes it.
	 */
	private void pcNotOpen() {
		AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
		builder.setMessage(R.string.pc_not_open_msg);
		builder.setTitle(R.string.pc_not_open_title);
		builder.setPositiveButton(R.string.app_ok_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		if (this != null && !this.isFinishing()) {
			AlertDialogExp dialog2 = builder.create();
			dialog2.show();
		}
	}

	/**
	 * Both buttons close the dialog, so the dismiss listener below runs after either one, as well
	 * as on a back press; after try again it leaves the new attempt running.
	 */
	private void reconnectionDevice(int resId) {
		AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
		builder.setMessage(resId);
		builder.setTitle(R.string.connection_reconnect_failed_title);
		// A one-element array lets the anonymous listeners write a flag that the dismiss listener
		// later reads.
		final boolean[] retrying = { false };
		builder.setPositiveButton(R.string.try_again_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Set before dismiss() because dismissing runs the dismiss listener at
						// once, and it must see the retry so it does not stop the access point
						// under the new attempt.
						retrying[0] = true;
						dialog.dismiss();
						openNoNetConn();
					}
				});
		builder.setNegativeButton(R.string.app_cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						nonetConnDesTxv.setText(R.string.nonet_conn_desc);
						APManager.getInstance(SettingActivity.this).stopAP();
					}
				});
		AlertDialogExp dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (retrying[0]) {
					return;
				}
				nonetConnDesTxv.setText(R.string.nonet_conn_desc);
				APManager.getInstance(SettingActivity.this).stopAP();
			}
		});
		if (this != null && !this.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * The on/off state is shown only through the background drawable; the button holds no checked
	 * state of its own.
	 */
	private void setChecked(ImageButton imagebtn, boolean isChecked) {
		if (isChecked) {
			imagebtn.setBackgroundResource(R.drawable.on_btn_bg);
		} else {
			imagebtn.setBackgroundResource(R.drawable.off_btn_bg);
		}
	}

	private void setViewListener() {
		userInfoLayout.setOnClickListener(this);
		deviceManagerLayout.setOnClickListener(this);
		photoSetBtn.setOnClickListener(this);
		nonetConnBtn.setOnClickListener(this);
		onlyWifiBtn.setOnClickListener(this);
		neighborLayout.setOnClickListener(this);
		photoSourceLayout.setOnClickListener(this);
		updateAppLayout.setOnClickListener(this);
		guideLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		praiseLayout.setOnClickListener(this);
		photoAutoSyncLayout.setOnClickListener(this);
	}

	/**
	 * This compares the snapshot taken in onCreate, or at the last save, with the working clone.
	 * Only these three fields decide whether onPause writes to storage.
	 */
	private boolean settingHasChange() {
		return tempSetting.isOnlyWifi() != setting.isOnlyWifi()
				|| tempSetting.isPhotoPass() != setting.isPhotoPass()
				|| tempSetting.isRememberLogin() != setting.isRememberLogin();
	}

	/**
	 * 当只允许Wifi状态下进行传输时，我们要做一些相应的操作
	 */
	private void showChangeWifiDialog(Context context, final boolean isChecked) {
		if (context != null) {
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
			builder.setMessage(R.string.setting_chang_wifi_tip);
			builder.setTitle(null);
			builder.setPositiveButton(R.string.app_ok_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The confirm dialog is shown only when the setting is on, so
							// changeWifi here turns it off.
							changeWifi();
						}
					});
			builder.setNegativeButton(R.string.app_cancel_btn,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			if (this != null && !this.isFinishing()) {
				AlertDialogExp dialog = builder.create();
				dialog.show();
			}
		}
	}

	/**
	 * 弹出确定是否恢复到当前设备的默认相机
	 */
	private void showResetDefaultCameraDialog(final Context context) {
		if (context != null) {
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
			builder.setMessage(R.string.sure_reset_camera_default_msg);
			builder.setTitle(R.string.sure_reset_camera_default_title);
			builder.setPositiveButton(R.string.app_ok_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Zero is treated as the default camera, so if it is already set only
							// the success toast appears.
							if (global.getDefaultCamera() == 0) {
								ToastExp.makeText(
										context,
										getString(R.string.reset_camera_default_success_tip),
										Toast.LENGTH_SHORT).show();

							} else {
								// Global is updated first, then the stored row with the clone's
								// id; the toast appears only if the update reports a positive
								// result.
								global.setDefaultCamera(0);

								Setting setting = global.getSettingClone();
								long index = SettingUtil.getInstance(context)
										.updateCameraDefault(setting.getId(), 0);
								if (index > 0) {
									ToastExp.makeText(
											context,
											getString(R.string.reset_camera_default_success_tip),
											Toast.LENGTH_SHORT).show();
								}
								Log.i("xCloud",
										"SettingActivity: set Setting's isXcloudDefaultCamera  = false, setting is"
												+ setting);
							}
						}
					});
			builder.setNegativeButton(R.string.app_cancel_btn,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			if (this != null && !this.isFinishing()) {
				AlertDialogExp dialog = builder.create();
				dialog.show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		boolean isChecked;
		switch (view.getId()) {

		case R.id.neighborLayout: {
			// While an auto-login is in progress the neighbor screen is blocked and only a hint is
			// shown.
			if (Global.getInstance().isAutoLogining()) {
				ToastExp.makeText(this, R.string.login_tip, Toast.LENGTH_SHORT)
						.show();
			} else {
				startActivity(new Intent(SettingActivity.this,
						XCloudNeighborActivity.class));
			}
		}
			break;

		case R.id.photoSourceLayout: {
			if (global.isTourist()) {
				ToastExp.makeText(this, R.string.tourist_cant_dothis,
						Toast.LENGTH_SHORT).show();
			} else {
				startActivity(new Intent(SettingActivity.this,
						PhotoSourceActivity.class));
			}
		}
			break;
		// For users who are not tourists this row has no action here.
		case R.id.photoAutoSyncLayout: {
			if (global.isTourist()) {
				ToastExp.makeText(this,
						getString(R.string.photo_sync_need_conn_tip),
						Toast.LENGTH_SHORT).show();
			}
		}
			break;

		case R.id.updateAppLayout: {
			VersionUpdateManager manager = new VersionUpdateManager(this);
			manager.defaultUpdateApp(false);
		}
			break;

		case R.id.guideLayout: {
			Intent intent = new Intent(SettingActivity.this,
					GuideFlyActivity.class);
			intent.setAction("2");
			startActivity(intent);
		}
			break;

		case R.id.photoSetBtn: {
			if (global.isTourist()) {
				ToastExp.makeText(this, R.string.tourist_cant_dothis,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// The clone is edited for the save in onPause, and Global is updated on a separate
			// thread.
			isChecked = photoIsChecked ? false : true;
			setting.setPhotoPass(isChecked);
			setChecked(photoSetBtn, isChecked);
			photoIsChecked = isChecked;
			final boolean isCheckedCopy = isChecked;
			new Thread() {
				@Override
				public void run() {
					global.setPhotoPass(isCheckedCopy);
				}

			}.start();

		}
			break;

		case R.id.nonetConnBtn: {
			if (Global.getInstance().isAutoLogining()) {
				ToastExp.makeText(this, R.string.login_tip, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// Turning on starts the connection without asking and turning off asks first; in both
			// cases the mirror flag changes later, on connect success or after stopAP.
			isChecked = noNetConnIsChecked ? false : true;
			if (isChecked) {
				openNoNetConn();
			} else {
				offNoNetConn(isChecked);
			}
		}
			break;

		case R.id.onlyWifiBtn: {
			if (global.isTourist()) {
				ToastExp.makeText(this, R.string.tourist_cant_dothis,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Reads the current state from Global rather than the local mirror; turning the
			// setting off asks for confirmation, while turning it on goes straight to changeWifi.
			boolean nowState = global.isOnlyWifi();
			if (nowState) {
				showChangeWifiDialog(context, nowState);
			} else {
				changeWifi();
			}
		}
			break;

		case R.id.praiseLayout: {
			// The catch covers devices with no app for the market link and shows a toast instead.
			try {
				Uri uri = Uri
						.parse("https://market.android.com/details?id="
								+ SettingActivity.this.getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				ToastExp.makeText(this, R.string.praise_no_market,
						Toast.LENGTH_SHORT).show();
			}

		}
			break;

		case R.id.aboutLayout: {
			startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
		}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and initView runs only after it, so the lookups
		// find the inflated views.
		setContentView(R.layout.setting_layout);
		super.onCreate(savedInstanceState);
		context = this;
		resources = getResources();
		global = Global.getInstance();
		// This is the baseline for settingHasChange. It is replaced after each save in onPause.
		tempSetting = global.getSettingClone();
		initView();
		setViewListener();
		// These two registrations are undone in onDestroy; between onPause and onDestroy the
		// callbacks still arrive but return early only if the live flag is false.
		APManager.getInstance(this).registerOnAPChangedListener(this);
		global.registerOnPCConnectChangedListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		thisAcIsOnLive = false;
		APManager.getInstance(this).unregisterOnAPChangedListener(this);
		global.unregisterOnPCConnectChangedListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tourists never save their settings, even if the clone was changed.
		if (global.isTourist()) {
			return;
		}
		if (settingHasChange()) {
			long index = SettingUtil.getInstance(this).updateSettingById(
					setting);
			Log.i("xCloud", "save Setting  id = " + index + ", setting is"
					+ setting);
			// After this line the baseline and the working clone are the same object until
			// loadData replaces the clone on the next resume.
			tempSetting = setting;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		thisAcIsOnLive = true;
		loadData();
	}

	@Override
	public void onAPChanged() {
		// Repaints the toggle and status from Global, so a change made elsewhere shows up here.
		if (!thisAcIsOnLive) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setChecked(nonetConnBtn, global.isNoNetConnOpen());
				noNetConnIsChecked = global.isNoNetConnOpen();
				if (noNetConnIsChecked) {
					nonetConnDesTxv
							.setText(R.string.ap_conn_pc_success);
				} else {
					nonetConnDesTxv
							.setText(R.string.nonet_conn_desc);
				}
			}
		});

	}

	@Override
	public void onPCConnected(PCDevice pcDevice,
			boolean noNetConnToXCloudServerOk) {
		// The connected text is shown only when the no-network mode is on and Global already
		// reports a connection.
		if (global.isNoNetConnOpen() && global.isConnected() && this != null
				&& !this.isFinishing()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					nonetConnDesTxv.setText(R.string.ap_conn_pc_success);
				}
			});
		}

	}

	@Override
	public void onPCDisconnect() {
		// The disconnected text is shown only when the mode is still on, so turning it off first
		// keeps the idle description.
		if (global.isNoNetConnOpen() && !global.isConnected() && this != null
				&& !this.isFinishing()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					nonetConnDesTxv.setText(R.string.ap_disconn_pc);
				}
			});
		}
	}

}
