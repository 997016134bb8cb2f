/*
 * Runs the app's startup screen: it makes sure external storage is present, shows a
 * language-specific background image from storage, and one second later runs the startup work.
 * That work clears old caches on a background thread, starts the local scan service, and then
 * sends the user to the guide screen or the main screen two seconds later. For a remembered user
 * with a network, it also starts a background auto-login whose result is reported through toasts
 * and by refreshing a running MainActivity. Login and connection flags live in the shared global
 * object, which both the navigation timers and the login callback read.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.api.XCloudAPI;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.constant.PublicConstant;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.CacheFileSqliteHelper;
import com.priviren.xcloud.database.ImageCacheSqliteHelper;
import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.database.SyncDeviceSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.domain.dtconnection.GetDeviceByDeviceIdAndBdussResponse;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.CheckServerInfoUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.NetWorkUtil;
import com.priviren.xcloud.util.NotificationUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 应用程序启动时的欢迎页面
 * 
 * 
 */
public class WelcomeActivity extends BaseXCloudActivity {

	/**
	 * 欢迎界面停留时间
	 */
	private final int STAY_TIME_AT_WELCOME = 2000;
	
	/**
	 * Used only to read the last logged-in user; onDestroy closes it only if it is not already
	 * closed.
	 */
	private UserSqliteHelper userSqliteHelper;

	private SettingSqLiteHelper settingSqLiteHelper;

	private SyncDeviceSqLiteHelper syncDeviceSqLiteHelper;
	
	/**
	 * Shared with the clearCache background thread, which purges old image cache rows through it.
	 */
	private ImageCacheSqliteHelper imageCacheSqliteHelper;
	/**
	 * 判断是否已经执行初始化操作
	 */
	private volatile boolean isInitialized = false;

	/**
	 * 当前界面中的主Layout
	 */
	LinearLayout welecomeLayout;
	
	//是否启动百度云测试
	boolean isTestBaidu = false;

	/**
	 * Every database helper is built on the application context, which outlives this activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_layout);
		welecomeLayout = (LinearLayout) findViewById(R.id.welecomeLayout);
		
		userSqliteHelper = new UserSqliteHelper(getApplicationContext());
		settingSqLiteHelper = new SettingSqLiteHelper(getApplicationContext());
		syncDeviceSqLiteHelper = new SyncDeviceSqLiteHelper(getApplicationContext());
		imageCacheSqliteHelper = new ImageCacheSqliteHelper(getApplicationContext());
		
		setRunningNormal(true);
		//umeng
		MobclickAgent.updateOnlineConfig(getApplicationContext());
		// Turns on encryption of the data the analytics library sends.
		AnalyticsConfig.enableEncrypt(true);  
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs each time the screen returns to the front, for example after the storage
		// dialog closes, so this flag limits the startup sequence to one run. It is set before the
		// storage check, so a missing card is never checked again.
		if (!isInitialized) {
			isInitialized = true;

			// Without external storage, startup stops here and the dialog's only button exits the
			// app; init is never scheduled.
			if (!FileUtil.isAvaiableSDCard()) {
				XAlertDialog.Builder builder = new XAlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_title);
				builder.setMessage(R.string.welcome_sdcard_not_available);
				builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SystemUtil.exitSystem(WelcomeActivity.this, true);
					}

				});
				// The dialog is shown only while the activity is not finishing, because a
				// finishing activity cannot host a new window.
				if (this != null && !this.isFinishing()) {
					builder.create().show();
				}
				return;
			}
			
			//检查是否有可用的背景
			initBackground();

			// Startup work is posted one second after the background is set, and init then
			// schedules navigation 2000 ms later, so the welcome screen stays up about three
			// seconds in all.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					init();
				}
			}, 1000);
		}
	}

	/**
	 * <p>
	 * 初始化背景图片，并检查服务器端是否有新的启动图片
	 * </p>
	 * 
	 */
	private void initBackground() {
		// The system language is read with English as the fallback. ZH and TW pick their own file
		// names, and every other language gets the _en file, for example storage path + resource
		// path + separator + "welcome_background_en".
		Language lan = SystemUtil.getSystemLanguage(Language.EN);
		String backgroundPath = FileUtil.getSDCardPath() + FileConstant.FILE_RESOURCE_PATH;

		switch (lan) {
		case ZH:
			backgroundPath += File.separator + "welcome_background_zh";
			break;
		case TW:
			backgroundPath += File.separator + "welcome_background_tw";
			break;
		default:
			backgroundPath += File.separator + "welcome_background_en";
			break;
		}

		File backgroundFile = new File(backgroundPath);
		// Only an existing file replaces the layout's background, and a decode failure is caught
		// so the default background stays. The update check runs afterwards, so any newly fetched
		// image can only show on a later call of this method.
		if (backgroundFile.isFile() && backgroundFile.exists()) {
			try {
				BitmapDrawable d = new BitmapDrawable(backgroundPath);
				welecomeLayout.setBackgroundDrawable(d);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 检查服务器端是否有新的欢迎背景图
		CheckServerInfoUtil.autoUpdateWelecomeBackground(getApplicationContext());
	}

	/**
	 * <p>
	 * 执行初始化操作
	 * </p>
	 * 
	 */
	private void init() {
		
		// This test branch runs only when both DEBUGABLE and isTestBaidu are true. It connects as
		// root to the first device in the returned list and does nothing if the list is empty or
		// the request fails.
		if (PublicConstant.DEBUGABLE) {
			if(isTestBaidu){
				//百度云测试代码
				String deviceIdFromBaidu = "DEVICE_ID_PLACEHOLDER";

				String bdussFromBaidu = "BDUSS_PLACEHOLDER";

				String sign = "SIGN_PLACEHOLDER";
				
				GetDeviceByDeviceIdAndBdussResponse response = XCloudAPI.getDeviceListByDeviceIdAndBdussRemoteForBaidu(this, deviceIdFromBaidu, bdussFromBaidu, sign);
				if (response.isSuccess()) {
					List<Device> deviceList = response.getDeviceList();
					if (!deviceList.isEmpty()) {
						Device device = deviceList.get(0);
						XCloudAPI.connectDeviceRemoteForBaidu(this, device, "root", XCloudAPI.getEncryption("PASSWORD_PLACEHOLDER"));
					}
				}
			}
		}
		
		// Preferences are loaded before any global getter below reads login, first-run or version
		// state.
		global.loadGlobalConfigFromPref();
		// 清除缓存文件
		clearCache();
		SystemUtil.getSystemRealCameraPath(this);
		// 开启本地扫描服务
		Intent localServiceIntent = new Intent(this, LocalInspectService.class);

		// 如果文件夹列表为空，则是重新扫描
		ScanUtil scanUtil = ScanUtil.getInstance();
		// If any of the album, audio or video folder lists is null or empty, the service is asked
		// to scan "all". Otherwise the intent carries no scan type. Each list is null-checked
		// before isEmpty is called.
		if (scanUtil.getAlbumsFolderList() == null || scanUtil.getAlbumsFolderList().isEmpty()
				|| scanUtil.getAudiosFolderList() == null || scanUtil.getAudiosFolderList().isEmpty()
				|| scanUtil.getVideosFolderList() == null || scanUtil.getVideosFolderList().isEmpty()) {
			localServiceIntent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");
		}
		startService(localServiceIntent);
		// 开始判断是否需要进行一些初始化操作
		// 自动登陆处理
		if (global.isLogin() || global.isConnected()) {
			XLog.d("xCloud", "用户已经在线，直接跳转到主界面");
			// A session that is already logged in or connected skips network detection, the
			// shortcut, the guide check and auto-login, and goes straight to the main screen.
			gotoMainActivity(STAY_TIME_AT_WELCOME, true);
			return;
		}
		// The network type is stored before logic(), which uses it to choose between offline login
		// and auto-login.
		NetworkType networkType = NetWorkUtil.getConnctedNetworkType(this);
		global.setNetworkType(networkType);
		
		//第一次运行，创建小图标
		if (global.isFirstRun()) {
			// The shortcut is added once; saveFirstRun persists the flag so later launches skip
			// this.
			SystemUtil.addShortcut(getApplicationContext(), this.getClass().getName(), R.drawable.icon);
			global.saveFirstRun();
		}

		logic();
	}
	
	private void logic() {
		// A null user means no one has logged in on this device, so that launch stays a tourist
		// session.
		User user = userSqliteHelper.getLastLoginUser();

		// 判断是否需要显示引导界面
		boolean isNeedGotoGuide = false;
		if (PublicConstant.IS_SHOW_WELCOME_IN_THIS_VERSION) {
			// The guide is due when the stored version code differs from the current one, as on a
			// fresh install or an upgrade, which also resets the shown flag. It is also due when
			// the version matches but the guide was never finished.
			if (global.getPreVersionCode() != VersionUtil.getVersionCode(this)) {
				isNeedGotoGuide = true;
				//新版本需要重新显示引导页
				global.setShownGuide(false);
			} else if (!global.isShownGuide()) {
				isNeedGotoGuide = true;
			}
		}

		// The current version code is saved right away, so the next launch of the same version
		// depends only on the shown-guide flag.
		global.setPreVersionCode(VersionUtil.getVersionCode(this));
		global.saveGlobalConfigToPref();

		// 先以游客身份登录
		ConnectionUtil.touristLogin(this);

		// 如果没有检测到默认用户，说明此终端用户首次登陆此设备，默认为游客身份未登录状态
		if (user != null) {
			// 检测到用户，获取默认配置
			Setting setting = settingSqLiteHelper.getSettingById(user.getId());
			// A user with no settings row gets default settings under the user's id, saved so that
			// later lookups by that id find them.
			if (setting == null) {
				// 取默认配置
				setting = SettingUtil.newDefaultSetting();
				setting.setId(user.getId());
				settingSqLiteHelper.saveSetting(setting);
			}
			global.setSetting(setting);

			// The no-network toast is shown only to a known user, before the login choice below.
			if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NONE) {
				XToast.showToast(R.string.welcome_network_not_available_tip,
						Toast.LENGTH_SHORT);
			}

			// 记住登录时，根据网络状态决定是否自动登录
			if (setting.isRememberLogin()) {
				// With no network, offline data is loaded for the remembered user. Navigation runs
				// on a 2000 ms timer, so the offlineLogin call is made before the screen changes.
				if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NONE) {
					// 如果非第一次进，则进入主界面
					if (isNeedGotoGuide) {
						gotoGuideFlyActivity(STAY_TIME_AT_WELCOME, true);
					} else {
						gotoMainActivity(STAY_TIME_AT_WELCOME, true);
					}

					// 加载离线数据相关
					ConnectionUtil.offlineLogin(getApplicationContext(), user);
				} else {
					// 用户自动登录
					XToast.showToast(R.string.welcome_login_auto_logging_on, Toast.LENGTH_SHORT);
					
					// 加载离线数据相关
					ConnectionUtil.offlineLogin(getApplicationContext(), user);

					// 登录操作
					autoLogin(user);

					// 如果非第一次进，则进入主界面
					if (isNeedGotoGuide) {
						// autoLogin returns as soon as its thread starts, so navigation is
						// scheduled without waiting for the login result. The result handler later
						// updates whichever MainActivity is running.
						gotoGuideFlyActivity(STAY_TIME_AT_WELCOME, true);
					} else {
						gotoMainActivity(STAY_TIME_AT_WELCOME, true);
					}
				}
			} else {
				// 如果非第一次进，则进入主界面
				if (isNeedGotoGuide) {
					// When login is not remembered, no login is attempted and the tourist session
					// started above stays in place.
					gotoGuideFlyActivity(STAY_TIME_AT_WELCOME, true);
				} else {
					gotoMainActivity(STAY_TIME_AT_WELCOME, true);
				}
			}
		} else {
			// 如果非第一次进，则进入主界面
			if (isNeedGotoGuide) {
				gotoGuideFlyActivity(STAY_TIME_AT_WELCOME, true);
			} else {
				gotoMainActivity(STAY_TIME_AT_WELCOME, true);
			}
		}
	}

	/**
	 * <p>
	 * 自动登录
	 * </p>
	 * 
	 * @param user
	 */
	private void autoLogin(final User user) {

		// Login runs on its own thread. The auto-logging flag is set before the call and cleared
		// in the callback, so gotoMainActivity and other screens can see that it is still in
		// progress.
		new Thread() {
			public void run() {
				XLog.d("xCloud", "正在执行自动登录,用户是:" + user.getUserName());
				// 显示自动登录通知
				NotificationUtil.showMessageNotify(getApplicationContext(),
						getString(com.priviren.xcloud.dragoneyelib.R.string.app_name),
						getString(R.string.welcome_login_tip), 2, false,
						false, R.drawable.icon_notification);

				// The device name is only logged; the device key is passed to login so it can
				// reconnect to the last device.
				String synDeviceName = global.getLastLoginDeviceName();
				String synDericeKey = global.getLastLoginDeviceKey();
				XLog.d("xCloud", "用户" + user.getUserName() + "设备是：" + synDeviceName);

				global.setAutoLogining(true);
				ConnectionUtil.login(getApplicationContext(), user.getUserName(),
						user.getPassword(), new OnUserAutoLoginAndConnectEndListener() {

							@Override
							public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, User loginedUser) {
								global.setAutoLogining(false);
								
								// Notification id 2 matches the id passed to showMessageNotify
								// above, so the login notice is removed whatever the result.
								NotificationUtil.removeNotifycation(getApplicationContext(), 2);

								// Toasts and MainActivity updates are posted to the UI thread. An
								// exception thrown in the switch is caught and printed, so the
								// user sees nothing for that result.
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											switch (loginResult) {
											case SUCCESS_AND_CONNECTING:
												// The labeled loop switches only the first
												// non-finishing MainActivity in the global list to
												// device mode. If navigation has not happened yet,
												// nothing is refreshed, and gotoMainActivity's own
												// showMode extra covers that case.
												activityEnd: for (Activity activity : global.getActivityList()) {
													if (activity instanceof MainActivity) {
														if (!activity.isFinishing()) {
															MainActivity mainActivity = (MainActivity) activity;
															mainActivity.setShowModeAndRefreshUIOnUI(MainActivity.ShowMode.MODE_MAIN_DEVICE);
															break activityEnd;
														}
													}
												}
												break;
											case SUCCESS_AND_CONNECTED:
												// This reads the current connected device's name. A
												// null device would throw inside the try, and no
												// toast would appear.
												XToast.showToast(getString(R.string.welcome_connected_to_device_tip, global.getCurConnectedDevice().getName()), Toast.LENGTH_LONG);
												break;
											case SUCCESS_NOT_CONNECTED:
												XToast.showToast(getString(R.string.login_success_no_connected_tip), Toast.LENGTH_LONG);
												activityEnd: for (Activity activity : global.getActivityList()) {
													if (activity instanceof MainActivity) {
														if (!activity.isFinishing()) {
															MainActivity mainActivity = (MainActivity) activity;
															mainActivity.setShowModeAndRefreshUIOnUI(MainActivity.ShowMode.MODE_MAIN_DEVICE);
															break activityEnd;
														}
													}
												}
												break;
											case FAILED_MULTI_ONLINE_DEVICE:
												activityEnd: for (Activity activity : global.getActivityList()) {
													if (activity instanceof MainActivity) {
														if (!activity.isFinishing()) {
															MainActivity mainActivity = (MainActivity) activity;
															mainActivity.setShowModeAndRefreshUIOnUI(MainActivity.ShowMode.MODE_MAIN_DEVICE);
															break activityEnd;
														}
													}
												}
												break;
											case FAILED_CONNECT_DEVICE:
												activityEnd: for (Activity activity : global.getActivityList()) {
													if (activity instanceof MainActivity) {
														if (!activity.isFinishing()) {
															MainActivity mainActivity = (MainActivity) activity;
															mainActivity.setShowModeAndRefreshUIOnUI(MainActivity.ShowMode.MODE_MAIN_DEVICE);
															break activityEnd;
														}
													}
												}
												break;
											case FAILED_NO_FREE_TIME:
												XToast.showToast(R.string.welcome_login_failed_no_free_time_tip, Toast.LENGTH_LONG);
												break;
											case FAILED_NET_ERROR:
												XToast.showToast(R.string.welcome_login_auto_failed, Toast.LENGTH_LONG);
												break;
											case FAILED_NO_DEVICE:
												XToast.showToast(R.string.welcome_login_success_no_online_device_tip, Toast.LENGTH_LONG);
												break;
											case FAILED_USERNAME_PASSWORD_ERROR:
												// With a wrong password, the app falls back to a
												// tourist session and turns off remember-login for
												// the user, so the next launch does not retry the
												// stored password.
												ConnectionUtil.touristLogin(getApplicationContext());
												XToast.showToast(R.string.welcome_auto_login_failed_password_error_tip, Toast.LENGTH_LONG);
												Setting setting = SettingUtil.getInstance(getApplicationContext()).getSettingById(user.getId());
												if (setting != null) {
													setting.setRememberLogin(false);
													SettingUtil.getInstance(WelcomeActivity.this).updateSettingById(setting);
												}
												break;
											// FAILED_LOGGING shows nothing, and any result not
											// listed falls to the generic failure toast.
											case FAILED_LOGGING:
												break;
											default:
												XToast.showToast(R.string.welcome_login_auto_failed, Toast.LENGTH_LONG);
												break;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						}, synDericeKey, false, false);
			}
		}.start();
	}

	/**
	 * <p>
	 * 清除缓存文件
	 * </p>
	 * 
	 */
	private void clearCache() {
		// Cache cleanup runs on its own thread so file deletion does not block startup.
		new Thread() {
			public void run() {
				XLog.d("xCloud", "后台开始清理缓存文件");
				
				CacheFileSqliteHelper cacheFileSqliteHelper = null;
				try {
					long lastClearLocalImageCahceTime = global.getLastClearLocalImageCacheTime();
					//清理间隔为5天
					if (((System.currentTimeMillis() - lastClearLocalImageCahceTime) / (1000 * 3600 * 24))  >= 5) {
						XLog.d("xCloud", "准备清理本地缓存文件");
						String cahcePath = FileUtil.getSDCardPath() + File.separator + FileConstant.FILE_CACHE_PATH;
						File cacheFile = new File(cahcePath);
						// The clear time is recorded only when the cache directory exists. If it
						// is missing, the five-day check passes again on every launch and the
						// cache table is wiped each time.
						if (cacheFile.exists()) {
							boolean result = FileUtil.delAllFile(cahcePath);

							XLog.d("xCloud", "清理本地缓存文件结果：" + result);

							// 记录最后一次清理时间
							global.setLastClearLocalImageCacheTime(System.currentTimeMillis());
							global.saveGlobalConfigToPref();
						}

						//清理缓存文件
						cacheFileSqliteHelper = new CacheFileSqliteHelper(WelcomeActivity.this);
						cacheFileSqliteHelper.deleteAll();
						XLog.d("xCloud", "本地缓存文件清理完毕");
					}
					
					//清理数据库图片缓存文件
					XLog.d("xCloud", "准备清理数据库图片缓存文件");
					// The image cache purge is outside the five-day gate, so deleteByDay(7) runs
					// on every launch.
					boolean result = imageCacheSqliteHelper.deleteByDay(7);
					XLog.d("xCloud", "清理数据库图片缓存文件结果：" + result);
					XLog.d("xCloud", "数据库图片缓存文件清理完毕");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The helper is created only when the five-day branch runs, and it is closed
					// here even if deletion throws.
					if (cacheFileSqliteHelper != null) {
						cacheFileSqliteHelper.close();
					}
				}
			};
		}.start();
	}

	/**
	 * <p>
	 * 从欢迎界面跳转到应用主界面
	 * </p>
	 * 
	 * @param timer
	 *            距离跳转时间
	 * @param isFinishThis
	 *            是否销毁此欢迎页
	 */
	private void gotoMainActivity(int timer, final boolean isFinishThis) {
		// Each call makes a new Timer, and the task cancels itself after one run. Starting and
		// finishing activities are posted to the UI thread because the task runs on the timer's
		// thread.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
						// The device view is requested while login is in progress or done and a
						// device is still connecting or not connected. For example, during
						// auto-login isLogining is true and isConnected is false, so the extra is
						// added.
						if ((global.isLogining() || global.isLogin()) && (global.isConnecting() || !global.isConnected())) {
							mainIntent.putExtra("showMode", "showDevice");
						}
						startActivity(mainIntent);
						if (isFinishThis) {
							finish();
						}
					}
				});
				cancel();
			}
		}, timer);
	}

	/**
	 * <p>
	 * 立即跳转到主界面
	 * </p>
	 * 
	 * @param isFinishThis
	 *            是否销毁此欢迎页
	 */
	private void gotoMainActivity(boolean isFinishThis) {
		// Unlike the timed overload, this starts the main screen at once and never adds the
		// showMode extra.
		Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
		startActivity(mainIntent);
		if (isFinishThis) {
			finish();
		}
	}

	/**
	 * <p>
	 * 立即跳转到主界面
	 * </p>
	 * 
	 */
	private void gotoMainActivity() {
		gotoMainActivity(true);
	}

	/**
	 * <p>
	 * 从欢迎界面跳转到引导界面
	 * </p>
	 * 
	 * @param timer
	 *            距离跳转时间
	 * @param isFinishThis
	 *            是否销毁此欢迎页
	 */
	private void gotoGuideFlyActivity(int timer, final boolean isFinishThis) {
		// This works like the timed gotoMainActivity but opens GuideActivity with action "1", and
		// it adds no login-dependent extras.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent guideItent = new Intent(WelcomeActivity.this,
								GuideActivity.class);
						guideItent.setAction("1");
						startActivity(guideItent);
						if (isFinishThis) {
							finish();
						}
					}
				});
				cancel();
			}
		}, timer);
	}
	
	/**
	 * Shared by every back press; each first press schedules a reset task on this one timer.
	 */
	private Timer exitTimer = new Timer();
	private int pressBackKeyTimer = 0;

	@Override
	public void onBackPressed() {
		// A first press shows the exit hint, counts to 1 and schedules a reset to 0 after 3000 ms.
		// Any further press within those 3 seconds exits the app.
		if (pressBackKeyTimer == 0) {
			XToast.showToast(R.string.global_exit_tip, Toast.LENGTH_SHORT);
			pressBackKeyTimer++;
			exitTimer.schedule(new TimerTask(){

				@Override
				public void run() {
					pressBackKeyTimer = 0;
					cancel();
				}
				
			}, 3000);
		} else {
			SystemUtil.exitSystem(this, true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//释放数据库连接
		if (!userSqliteHelper.isClosed()) {
			userSqliteHelper.close();
		}
		settingSqLiteHelper.close();
		syncDeviceSqLiteHelper.close();
		imageCacheSqliteHelper.close();
	}

}
