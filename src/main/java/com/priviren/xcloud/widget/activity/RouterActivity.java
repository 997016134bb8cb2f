/*
 * Runs the router management screen: it shows the Wi-Fi SSID and the live WAN upload and download
 * rate, and sends five buttons to the plugin manager, the device list, aria2 download, a Wi-Fi
 * password change or a router restart. Each router request runs on its own background thread and
 * posts its result back with runOnUiThread. Thread and progress dialog fields let the synchronized
 * starters skip a launch while a previous one is still alive. onResume starts SSID polling, a
 * silent basic-info fetch that caches romVersion, and the rate polling loop, and onPause stops
 * that loop. The plugin and download buttons compare the cached or freshly fetched ROM version
 * against routerLowestVersion before opening anything.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.database.PCDeviceSqliteHelper;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.basic.RouterBasicInfo;
import com.priviren.xcloud.domain.router.basic.RouterTransmissionRate;
import com.priviren.xcloud.domain.router.basic.RouterWifiInfo;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.Aria2ProgressDialog;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.services.impl.RouterAria2Manager;
import com.priviren.xcloud.services.impl.RouterManger;
import com.priviren.xcloud.type.CompareResult;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.VersionUtil;

/**
 * 路由功能界面类
 */
public class RouterActivity extends BaseActivity implements View.OnClickListener,
		OnPCConnectChangedListener {
	/**
	 * 支持路由插件管理和路由下载功能的最低路由系统版本号（即：版本号低于此的路由，将不能使用这些功能）
	 */
	private final static String routerLowestVersion = "1.0.0.7";
	/**
	 * Set in onCreate from RouterManger.getInstance, and used by every router request in this
	 * screen, always from worker threads.
	 */
	private RouterManger routerManger;
	private TextView xrouterSSIDTxv, routerUploadSpeedTxv,
			routerDownloadSpeedTxv;
	private Button xrouterAppBtn, xrouterDeviceBtn, xrouterDownloadBtn,
			xrouterChangePasswordBtn, xrouterRestartBtn;

	/**
	 * Loop condition of the rate polling thread. startDetectRouterSpeed sets it to true before
	 * starting the thread, and stopDetectRouterSpeed clears it.
	 */
	private boolean isDetectingRouterSpeed;
	/**
	 * Milliseconds slept between rate polls, so the speed text refreshes about once per second
	 * plus the time the request takes.
	 */
	private int detectRouterSpeedInterval = 1000;
	/**
	 * Thread references are kept so that the starters can check isAlive() and avoid running two
	 * copies of the same job.
	 */
	private Thread detectRouterSpeedThread;
	private Thread getRouterWifiInfoThread;
	private ProgressDialog getRouterWifiInfoProgressDialog;
	Thread changeWifiPasswordThread;
	Thread restartRouterThread;
	ProgressDialog changeWifiPasswordProgressDialog;
	ProgressDialog restartRouterProgressDialog;
	/** 修改密码的dialog */
	AlertDialogExp changeWifiPasswordDialog;
	/** 重启路由器的dialog */
	AlertDialogExp restartRouterDialog;

	/**
	 * Both are written by the getRouterBasicInfo worker thread. romVersion is replaced only on a
	 * successful response, so a later failed fetch keeps the last good version.
	 */
	private RouterBasicInfo routerBasicInfo = null;
	private String romVersion = null;

	/**
	 * 启动路由中间服务的线程
	 */
	private Thread startRouterAriaServceThread;
	/**
	 * 进入路由下载的进度框
	 */
	Aria2ProgressDialog goIntoAriaProgressDialog;

	/**
	 * 开始修改wifi密码
	 */
	private synchronized void startChangePassword() {
		// Reuses a progress dialog that is already showing instead of stacking a second one on a
		// repeated tap.
		if (getRouterWifiInfoProgressDialog == null
				|| !getRouterWifiInfoProgressDialog.isShowing()) {
			getRouterWifiInfoProgressDialog = ProgressDialog.show(
					this,
					"",
					getString(R.string.router_manager_getting_wifi_info_tip));
		}
		// While a fetch is still running, a new call only makes sure the dialog is showing; the
		// running thread dismisses it when it finishes.
		if (getRouterWifiInfoThread == null
				|| !getRouterWifiInfoThread.isAlive()) {
			getRouterWifiInfoThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Blocking network request, which is why it runs off the UI thread.
					final RouterWifiInfo routerWifiInfo = routerManger
							.getRouterWifiInfo();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (getRouterWifiInfoProgressDialog != null
									&& getRouterWifiInfoProgressDialog
											.isShowing()) {
								getRouterWifiInfoProgressDialog.dismiss();
							}
							// On success the fetched info goes to the edit dialog, so the new
							// password can be compared with the current one and the same object
							// can be reused for the update.
							if (routerWifiInfo.isSuccess()) {

								showChangeWifiPasswordDialog(routerWifiInfo);
							} else {
								ToastExp.makeText(
										RouterActivity.this,
										R.string.router_manager_get_wifi_info_failed_tip,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			getRouterWifiInfoThread.start();
		}
	}

	/**
	 * 显示修改WIFI密码的dialog
	 */
	private void showChangeWifiPasswordDialog(
			final RouterWifiInfo routerWifiInfo) {
		// Builds a new dialog only when none is currently showing, so a double trigger gives one
		// dialog.
		if (changeWifiPasswordDialog == null
				|| !changeWifiPasswordDialog.isShowing()) {
			View view = getLayoutInflater().inflate(
					R.layout.router_change_password_layout, null);
			final EditText passwordET = (EditText) view
					.findViewById(R.id.routerWifiPasswordET);

			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(RouterActivity.this);
			builder.setTitle(R.string.router_manager_change_password_title);
			builder.setContentView(view);
			// Every closing path below calls dismiss() itself, and the validation failures return
			// without it, so the dialog stays open after a format or empty-input toast.
			builder.setAutoDismiss(false);
			builder.setNegativeButton(R.string.global_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(R.string.global_confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String password = passwordET.getText().toString();
							if (TextUtils.isEmpty(password)) { // 校验输入是否为空
								ToastExp.makeText(
										RouterActivity.this,
										R.string.router_manager_change_password_is_empty_tip,
										Toast.LENGTH_SHORT).show();
								passwordET.requestFocus();
							} else {
								// An OTHER encryption type is promoted to WPA2_PSK before
								// validation, so the 8 to 64 length rule applies to it as well.
								if (routerWifiInfo.getEncryptionType() == RouterWifiInfo.EncryptionType.OTHER)

									routerWifiInfo
											.setEncryptionType(RouterWifiInfo.EncryptionType.WPA2_PSK);

								// For example, a 7-character password is rejected and focus goes
								// back to the field, 8 or 64 characters pass, and 65 are rejected.
								// Other encryption types skip this check entirely.
								if (routerWifiInfo.getEncryptionType() == RouterWifiInfo.EncryptionType.WPA2_PSK) { // wifi密码只能是8到64个字符
									int length = password.length();
									if (length < 8 || length > 64) {
										ToastExp.makeText(
												RouterActivity.this,
												R.string.router_manager_change_password_format_error_tip,
												Toast.LENGTH_SHORT).show();
										passwordET.requestFocus();
										return;
									}

								}
								// Entering the current password closes the dialog with a success
								// toast and sends no request to the router.
								if (password
										.equals(routerWifiInfo.getPassword())) {// 输入跟原密码一致，无需修改
									dialog.dismiss();
									ToastExp.makeText(
											RouterActivity.this,
											R.string.global_operate_succeed,
											Toast.LENGTH_SHORT).show();
								} else {
									// Mutates the fetched RouterWifiInfo in place and passes that
									// same object on as the update request.
									routerWifiInfo.setPassword(password);
									dialog.dismiss();
									changeWifiPassword(routerWifiInfo);// 保存新修改的密码
								}
							}
						}
					});

			changeWifiPasswordDialog = builder.create();
			changeWifiPasswordDialog.show();
		}
	}

	/**
	 * 修改wifi密码
	 */
	private synchronized void changeWifiPassword(
			final RouterWifiInfo routerWifiInfo) {
		// The progress dialog is shown before the thread check, so a call made while an update is
		// running just keeps the dialog up.
		if (changeWifiPasswordProgressDialog == null
				|| !changeWifiPasswordProgressDialog.isShowing()) {
			changeWifiPasswordProgressDialog = ProgressDialog
					.show(this,
							"",
							getString(R.string.router_manager_changing_password_tip));
		}
		if (changeWifiPasswordThread == null
				|| !changeWifiPasswordThread.isAlive()) {
			changeWifiPasswordThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Repeats the OTHER to WPA2_PSK mapping on the worker thread, so the request
					// never carries OTHER.
					if (routerWifiInfo.getEncryptionType() == RouterWifiInfo.EncryptionType.OTHER)

						routerWifiInfo
								.setEncryptionType(RouterWifiInfo.EncryptionType.WPA2_PSK);

					final RouterBaseResponse routerBaseResponse = routerManger
							.setRouterWifiInfo(routerWifiInfo);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (changeWifiPasswordProgressDialog != null
									&& changeWifiPasswordProgressDialog
											.isShowing()) {
								changeWifiPasswordProgressDialog.dismiss();
							}
							// On success the connection is dropped through ConnectionUtil and this
							// screen closes. On failure only a toast appears and the screen stays
							// open, so the user can retry.
							if (routerBaseResponse.isSuccess()) {
								ToastExp.makeText(
										RouterActivity.this,
										R.string.router_manager_change_password_success_tip,
										Toast.LENGTH_SHORT).show();
								ConnectionUtil
										.disConnect(getApplicationContext());
								RouterActivity.this.finish();

							} else {
								ToastExp.makeText(
										RouterActivity.this,
										R.string.router_manager_change_password_failed_tip,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			changeWifiPasswordThread.start();
		}
	}

	/**
	 * 显示重启路由的dialog
	 */
	private synchronized void showRestartRouterDialog() {
		// Creates the confirmation dialog only when none is showing.
		if (restartRouterDialog == null || !restartRouterDialog.isShowing()) {
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(RouterActivity.this);
			builder.setTitle(R.string.dialog_title);
			builder.setMessage(R.string.router_manager_restart_router_tip);
			builder.setNegativeButton(R.string.global_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(R.string.global_confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming only calls restartRouter, which ignores the tap while a
							// restart thread is still alive.
							restartRouter();
						}
					});
			restartRouterDialog = builder.create();
			restartRouterDialog.show();
		}
	}

	/**
	 * 重启路由
	 */
	private synchronized void restartRouter() {
		// Unlike changeWifiPassword, the progress dialog here is shown only when a new restart
		// thread is actually going to start.
		if (restartRouterThread == null || !restartRouterThread.isAlive()) {
			if (restartRouterProgressDialog == null
					|| !restartRouterProgressDialog.isShowing()) {
				restartRouterProgressDialog = ProgressDialog
						.show(this,
								"",
								getString(R.string.router_manager_restarttting_router_tip));
			}
			restartRouterThread = new Thread(new Runnable() {

				@Override
				public void run() {
					final RouterBaseResponse routerBaseResponse = routerManger
							.setRouterReset(1);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (restartRouterProgressDialog != null
									&& restartRouterProgressDialog.isShowing()) {
								restartRouterProgressDialog.dismiss();
							}
							// A successful restart disconnects first, then shows the toast and
							// finishes the activity.
							if (routerBaseResponse.isSuccess()) {
								/* 断开连接，并返回 */
								ConnectionUtil
										.disConnect(getApplicationContext());
								ToastExp.makeText(
										RouterActivity.this,
										R.string.router_manager_restart_router_success_tip,
										Toast.LENGTH_SHORT).show();
								RouterActivity.this.finish();
							} else {
								ToastExp.makeText(
										RouterActivity.this,
										R.string.router_manager_restart_router_failed_tip,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			restartRouterThread.start();
		}
	}

	/**
	 * 启动路由上网速度的检测
	 */
	private synchronized void startDetectRouterSpeed() {
		// Sets the flag before starting the thread, so the loop's first check after the initial
		// sleep sees true.
		if (detectRouterSpeedThread == null
				|| !detectRouterSpeedThread.isAlive()) {
			isDetectingRouterSpeed = true;
			detectRouterSpeedThread = new Thread() {
				@Override
				public void run() {
					try {
						// Waits one second before the first poll, so the first rate request comes
						// a moment after the screen resumes.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// An interrupt from stopDetectRouterSpeed only cuts a sleep short; the catch
					// just prints, and the loop ends when this flag is seen as false.
					while (isDetectingRouterSpeed) {
						RouterTransmissionRate routerTransmissionRate = routerManger
								.getRouterTransmissionRate(RouterTransmissionRate.TransmissionConnectType.WAN);
						int uploadRate, downloadRate;
						// A failed response displays 0 for both directions instead of keeping the
						// last shown rate.
						if (routerTransmissionRate.isSuccess()) {
							uploadRate = routerTransmissionRate
									.getUploadRate();
							downloadRate = routerTransmissionRate
									.getDownloadRate();
						} else {
							uploadRate = 0;
							downloadRate = 0;
						}
						refreshRouterRateOnUI(uploadRate, downloadRate);
						try {
							Thread.sleep(detectRouterSpeedInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			detectRouterSpeedThread.start();
		}
	}

	/**
	 * 刷新路由上网速度在UI上
	 * 
	 * @param upload
	 *            上传速度
	 * @param download
	 *            下载速度
	 */
	private void refreshRouterRateOnUI(final int upload, final int download) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both rates are formatted by FileUtil.formateFileSizeUnit with 0 as the second
				// argument, then get a "/S" suffix.
				String uploadRateStr = FileUtil.formateFileSizeUnit(upload, 0)
						+ "/S";
				String downloadRateStr = FileUtil.formateFileSizeUnit(download,
						0) + "/S";
				routerUploadSpeedTxv.setText(uploadRateStr);
				routerDownloadSpeedTxv.setText(downloadRateStr);
			}
		});
	}

	/**
	 * 停止检测路由上网速度
	 */
	private synchronized void stopDetectRouterSpeed() {
		// The flag is cleared before the interrupt, so the thread woken from its sleep finds false
		// at the loop check and exits.
		isDetectingRouterSpeed = false;
		if (detectRouterSpeedThread != null) {
			if (detectRouterSpeedThread.isAlive()) {
				detectRouterSpeedThread.interrupt();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// All five buttons are wired to this handler in initViews.
		switch (view.getId()) {
		case R.id.xrouterAppBtn:
			// There are two routes to the plugin manager: the callback handed to checkStatus, run
			// on the UI thread with its result, and the block below, taken when checkStatus itself
			// returns true.
			if (ConnectionUtil.checkStatus(this, false, true, null,
					new ConnectionUtil.CheckStatusCallback() {
						@Override
						public void callback(final boolean result) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (result) {

										// With no cached version, basic info is fetched with a
										// blocking progress dialog, and the decision is made in
										// its callback.
										if (TextUtils.isEmpty(romVersion)) {

											getRouterBasicInfo(true,
													new CallBack() {

														@Override
														public void callBack(
																String version) {
															if (TextUtils
																	.isEmpty(version)) {
																ToastExp.makeText(
																		RouterActivity.this,
																		getString(R.string.get_router_info_failed_tip),
																		Toast.LENGTH_SHORT)
																		.show();

															} else {
																// The version check's result drives
																// gotoRouterPluginManager: LESS_THAN blocks entry,
																// NONE reports failure, and anything else opens the
																// manager.
																CompareResult compareResult = VersionUtil
																		.compareVersion(
																				version,
																				routerLowestVersion);
																gotoRouterPluginManager(compareResult);
															}
														}
													});

										} else {
											CompareResult compareResult = VersionUtil
													.compareVersion(romVersion,
															routerLowestVersion);
											gotoRouterPluginManager(compareResult);
										}

									}
								}
							});

						}
					}, true, true)) {
				// Uses the cache only when the last basic-info fetch succeeded and produced a
				// non-empty ROM version; otherwise it fetches again.
				if (routerBasicInfo != null && routerBasicInfo.isSuccess()
						&& !TextUtils.isEmpty(romVersion)) {
					CompareResult compareResult = VersionUtil
							.compareVersion(romVersion, routerLowestVersion);
					gotoRouterPluginManager(compareResult);
				} else {

					getRouterBasicInfo(true, new CallBack() {

						@Override
						public void callBack(String version) {
							if (TextUtils.isEmpty(version)) {
								ToastExp.makeText(
										RouterActivity.this,
										getString(R.string.get_router_info_failed_tip),
										Toast.LENGTH_SHORT).show();
							} else {
								CompareResult result = VersionUtil
										.compareVersion(version,
												routerLowestVersion);
								gotoRouterPluginManager(result);
							}
						}
					});
				}
			}
			break;
		case R.id.xrouterDeviceBtn:
			// Opens the device manager only after a plain connection check, with no version gate.
			if (ConnectionUtil.checkStatus(this)) {
				startActivity(new Intent(this, RouterDeviceManagerActivity.class));
			}
			break;
		case R.id.xrouterDownloadBtn:

			// Follows the same two-route version check as the plugin button, but ends in
			// goIntoRotuerAria2Download.
			if (ConnectionUtil.checkStatus(this, false, true, null,
					new ConnectionUtil.CheckStatusCallback() {
						@Override
						public void callback(final boolean result) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (result) {

										if (result) {
											if (TextUtils.isEmpty(romVersion)) {
												getRouterBasicInfo(true,
														new CallBack() {

															@Override
															public void callBack(
																	String version) {
																if (TextUtils
																		.isEmpty(version)) {
																	ToastExp.makeText(
																			RouterActivity.this,
																			getString(R.string.get_router_info_failed_tip),
																			Toast.LENGTH_SHORT)
																			.show();
																} else {
																	CompareResult compareResult = VersionUtil
																			.compareVersion(
																					version,
																					routerLowestVersion);
																	goIntoRotuerAria2Download(compareResult);
																}
															}
														});
											} else {
												CompareResult compareResult = VersionUtil
														.compareVersion(
																romVersion,
																routerLowestVersion);
												goIntoRotuerAria2Download(compareResult);
											}
										}
									}
								}
							});

						}
					}, true, true)) {
				if (routerBasicInfo != null && routerBasicInfo.isSuccess()
						&& !TextUtils.isEmpty(romVersion)) {
					CompareResult compareResult = VersionUtil.compareVersion(
							romVersion, routerLowestVersion);
					goIntoRotuerAria2Download(compareResult);
				} else {

					getRouterBasicInfo(true, new CallBack() {

						@Override
						public void callBack(String version) {
							if (TextUtils.isEmpty(version)) {
								ToastExp.makeText(
										RouterActivity.this,
										getString(R.string.get_router_info_failed_tip),
										Toast.LENGTH_SHORT).show();
							} else {
								CompareResult result = VersionUtil
										.compareVersion(version,
												routerLowestVersion);
								goIntoRotuerAria2Download(result);
							}
						}
					});
				}
			}

			break;
		case R.id.xrouterChangePasswordBtn:
			if (ConnectionUtil.checkStatus(this)) {
				// Asks for confirmation first; Continue calls startChangePassword, which fetches
				// the current Wi-Fi settings before showing the edit dialog.
				AlertDialogExp alertDialog = new AlertDialogExp.Builder(this)
						.setTitle(R.string.dialog_title)
						.setMessage(R.string.router_manager_change_password_tip)
						.setNegativeButton(R.string.global_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.global_continue,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startChangePassword();
									}
								}).create();
				alertDialog.show();
			}
			break;
		case R.id.xrouterRestartBtn:
			// Restart goes through its own confirmation dialog after the connection check.
			if (ConnectionUtil.checkStatus(this)) {
				showRestartRouterDialog();
			}
			break;
		}
	}

	/**
	 * 获取wifi当前的网络名称，即SSID
	 */
	private void getWifiInfo() {
		// Polls the SSID on a new thread each time it is called. Each onResume and each
		// onPCConnected starts another such thread.
		new Thread(new Runnable() {
			// 每间隔2秒获取一次，多次均没有返回有效的名字时，显示为未知并停止继续获取
			boolean isGetWifi = true;
			int getTime = 0;

			@Override
			public void run() {
				while (isGetWifi) {
					RouterWifiInfo routerWifiInfo = routerManger
							.getRouterWifiInfo();
					String ssid = null;
					if (routerWifiInfo != null && routerWifiInfo.isSuccess()) {
						ssid = routerWifiInfo.getSsid();
					}
					final String finalSsidStr = ssid;
					// 在UI线程上刷新wifi名称显示
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!TextUtils.isEmpty(finalSsidStr)) {
								xrouterSSIDTxv.setText(finalSsidStr);
								isGetWifi = false;
							} else {
								// getTime counts empty results on the UI thread. With the first
								// five empties it goes 0 to 5, and the sixth empty result finds 5,
								// shows the unknown text and stops polling.
								if (getTime >= 5) {
									xrouterSSIDTxv
											.setText(R.string.ssid_unknow_text);
									isGetWifi = false;
								}
								++getTime;
							}
						}
					});
					// A non-empty SSID stops the worker at once. After an empty result it sleeps
					// two seconds, leaving the stop decision to the posted UI counter.
					if (TextUtils.isEmpty(ssid)) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						// 不为空前台已经刷新显示，不需要继续获取
						isGetWifi = false;
					}
				}
			}
		}).start();
	}

	/**
	 * 获取路由的基本信息，可选择显示进度框
	 * <p>
	 * 会开启一个新的线程，并非阻塞在这里，其 CallBack 回调函数在 UI 线程上执行
	 */
	private void getRouterBasicInfo(boolean hasToast, final CallBack callBack) {

		// Declared final so the UI runnable can use it; it is null when no progress dialog is
		// wanted.
		final ProgressDialog finalProgressDialog;

		if (hasToast) {
			finalProgressDialog = new ProgressDialog(this);
			finalProgressDialog.setMessage(getString(R.string.get_router_info_msg));
			// Not cancelable, so the user waits until the fetch returns and the UI runnable
			// dismisses it.
			finalProgressDialog.setCancelable(false);
			finalProgressDialog.show();
		}else {
			finalProgressDialog = null;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				// routerBasicInfo is overwritten even by a failed or null result, but romVersion
				// keeps any earlier successful value, so the callback can still receive an old
				// version.
				routerBasicInfo = routerManger.getRouterBasicInfo();
				if (routerBasicInfo != null && routerBasicInfo.isSuccess()) {

					romVersion = routerBasicInfo.getRomVersion();
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (finalProgressDialog != null
								&& finalProgressDialog.isShowing()) {
							finalProgressDialog.dismiss();
						}

						// A null callback is allowed; onResume uses that to refresh the cache
						// silently.
						if (callBack != null) {
							callBack.callBack(romVersion);
						}
					}
				});

			}
		}).start();
	}

	/**
	 * 通过比较版本号来决定是否进入路由插件管理
	 */
	private void gotoRouterPluginManager(CompareResult compareResult) {

		// Three-way decision on the version comparison: too old, unknown (NONE), or allowed.
		if (CompareResult.LESS_THAN.equals(compareResult)) {
			ToastExp.makeText(RouterActivity.this,
					getString(R.string.router_version_code_not_support_tip),
					Toast.LENGTH_SHORT).show();

		} else if (CompareResult.NONE.equals(compareResult)) {
			ToastExp.makeText(RouterActivity.this,
					getString(R.string.get_router_info_failed_tip),
					Toast.LENGTH_SHORT).show();

		} else {
			startActivity(new Intent(RouterActivity.this,
					RouterAppManagerActivity.class));
		}

	}

	/**
	 * 进入路由 ARIA2 下载管理
	 */
	private synchronized void goIntoRotuerAria2Download(
			CompareResult compareResult) {
		// Makes the same three-way version decision as gotoRouterPluginManager before starting the
		// aria2 middle service.
		if (CompareResult.LESS_THAN.equals(compareResult)) {

			ToastExp.makeText(RouterActivity.this,
					getString(R.string.router_version_code_not_support_tip),
					Toast.LENGTH_SHORT).show();
		} else if (CompareResult.NONE.equals(compareResult)) {
			ToastExp.makeText(RouterActivity.this,
					getString(R.string.get_router_info_failed_tip),
					Toast.LENGTH_SHORT).show();
		} else {

			// Only one start request at a time: taps while the thread is alive are ignored, and no
			// second progress dialog is created.
			if (startRouterAriaServceThread == null
					|| !startRouterAriaServceThread.isAlive()) {
				goIntoAriaProgressDialog = Aria2ProgressDialog.show(this,

				R.string.router_aria2_starting_service_tip);

				startRouterAriaServceThread = new Thread() {

					@Override
					public void run() {
						// The service is started for the key of the PC device currently held in
						// Global.
						final RouterBaseResponse startServiceResponse = RouterAria2Manager
								.getInstance().startAria2MiddleService(

								Global.getInstance().getCurPCDevice().getKey());

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The reference is cleared after dismissal, so the dialog is not
								// reused later.
								if (goIntoAriaProgressDialog != null
										&& goIntoAriaProgressDialog.isShowing()) {
									goIntoAriaProgressDialog.dismiss();
									goIntoAriaProgressDialog = null;
								}
								if (startServiceResponse.isSuccess()) {
									Intent toAriaIntent = new Intent(
											RouterActivity.this,
											RouterAria2DownloadActivity.class);
									startActivity(toAriaIntent);
								} else {
									// Each known failure type gets its own toast; any other
									// response type falls to the generic init-failed message.
									switch (startServiceResponse
											.getResponseType()) {
									case FAILED_ARIA2_NOT_INSTALL:
										// 未安装 aria2
										ToastExp.makeText(
												RouterActivity.this,
												R.string.router_aria2_not_install_tip,
												Toast.LENGTH_SHORT).show();
										break;
									case FAILED_ARIA2_NOT_RUNNING:
										// Aria2 未运行
										ToastExp.makeText(
												RouterActivity.this,
												R.string.router_aria2_not_running_tip,
												Toast.LENGTH_SHORT).show();
										break;
									case FAILED_ARIA2_MIDDLE_SERVICE_NOT_RUNNING:
										// Aria2 中间服务未启动 FAILED_ARIA2_MIDDLE_SERVICE_NOT_RUNNING
										ToastExp.makeText(
												RouterActivity.this,
												R.string.router_aria2_service_not_start_tip,
												Toast.LENGTH_SHORT).show();
										break;
									default:
										// 初始化失败
										ToastExp.makeText(
												RouterActivity.this,
												R.string.router_aria2_init_failed_tip,
												Toast.LENGTH_SHORT).show();
										break;
									}

								}

							}
						});
					}

				};
				startRouterAriaServceThread.start();

			}

		}

	}

	/**
	 * 初始化 UI
	 */
	private void initViews() {
		// topTitleTxv comes from BaseActivity.
		topTitleTxv.setText(getString(R.string.xrouter_top_title));
		xrouterSSIDTxv = (TextView) findViewById(R.id.xrouterSSIDTxv);
		routerUploadSpeedTxv = (TextView) findViewById(R.id.routerUploadSpeedTxv);
		routerDownloadSpeedTxv = (TextView) findViewById(R.id.routerDownloadSpeedTxv);
		xrouterAppBtn = (Button) findViewById(R.id.xrouterAppBtn);
		xrouterDeviceBtn = (Button) findViewById(R.id.xrouterDeviceBtn);
		xrouterDownloadBtn = (Button) findViewById(R.id.xrouterDownloadBtn);
		xrouterChangePasswordBtn = (Button) findViewById(R.id.xrouterChangePasswordBtn);
		xrouterRestartBtn = (Button) findViewById(R.id.xrouterRestartBtn);
		xrouterAppBtn.setOnClickListener(this);
		xrouterDeviceBtn.setOnClickListener(this);
		xrouterDownloadBtn.setOnClickListener(this);
		xrouterChangePasswordBtn.setOnClickListener(this);
		xrouterRestartBtn.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.xrounter_layout);
		super.onCreate(savedInstanceState);
		// The manager must be set before onResume, which sends the first router requests through
		// it.
		routerManger = RouterManger.getInstance(getApplicationContext());
		initViews();

		// Registers for PC connect and disconnect events; onDestroy removes the same registration.
		Global.getInstance().registerOnPCConnectChangedListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the rate loop is stopped on pause; onResume starts it again together with a fresh
		// SSID poll and basic-info fetch.
		stopDetectRouterSpeed();

	}

	@Override
	protected void onResume() {
		super.onResume();
		getWifiInfo();
		// Silent fetch with no dialog and no callback, only to fill routerBasicInfo and romVersion
		// for the button handlers.
		getRouterBasicInfo(false, null);
		startDetectRouterSpeed();

	}

	@Override
	protected void onDestroy() {
		Global.getInstance().unregisterOnPCConnectChangedListener(this);
		// Asks the router to stop the aria2 middle service on a background thread, only while
		// still connected. super.onDestroy does not wait for this thread.
		new Thread() {
			@Override
			public void run() {
				if (Global.getInstance().isConnected()) {
					RouterAria2Manager.getInstance()
							.stopAria2MiddleService(

							Global.getInstance().getCurPCDevice().getKey());
				}
			}

		}.start();

		super.onDestroy();
	}

	@Override
	public void onPCConnected(final PCDevice curConnectedPCDevice, boolean isSuccess) {

		// Runs whatever isSuccess is: the stored credentials for the connected device are looked
		// up by key, the device is authenticated, and then SSID and rate polling restart.
		new Thread() {
			@Override
			public void run() {

				PCDeviceSqliteHelper db = null;
				try {
					db = new PCDeviceSqliteHelper(getApplicationContext());

					// Nothing happens for a device with no stored record.
					if (db.hasData(curConnectedPCDevice.getKey())) {
						PCDevice device = db.getByKey(curConnectedPCDevice
								.getKey());
						RouterManger
								.getInstance(getApplicationContext())
								.authentication(device.getKey(),
										device.getDeviceUserName(),
										device.getDevicePassword());
						getWifiInfo();
						startDetectRouterSpeed();
					}
				} catch (Exception e) {
					// 出错时忽略，仅关闭数据库
				} finally {
					// Any exception from the lookup or authentication is swallowed, and the
					// finally block still closes the database helper.
					if (db != null) {
						db.close();
					}
				}

			}
		}.start();

	}

	@Override
	public void onPCDisconnect() {
		// A disconnect stops only the rate loop; an SSID polling thread still running ends by its
		// own counter.
		stopDetectRouterSpeed();

	}
	
	/**
	 * Gets the cached ROM version on the UI thread; it is null or empty when no fetch has ever
	 * succeeded.
	 */
	private interface CallBack{
		void callBack(String version);
	}

}
