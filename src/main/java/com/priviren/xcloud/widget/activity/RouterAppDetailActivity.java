/*
 * Shows one router plugin's details and lets the user update, uninstall or open it. onCreate reads
 * the plugin id from the launching intent. loadRouterPluginInfo then fetches the plugin info, the
 * latest server version and a download URL on a worker thread, and fills the views on the UI
 * thread. Update and uninstall requests run on their own worker threads; on success they call
 * refreshPluginInfoStatus, which runs one polling thread that reads the router's install status
 * and feeds it to refreshStatusOnUI. The UI thread and that poller share curOperateStatus, which
 * says what operation a status belongs to, and isRefreshStatus, which keeps the loop alive until a
 * final status, an error or onDestroy clears it.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerAllPluginList;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInfo;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalled;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalledApps;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerPlugin;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerStatus;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerStatusList;
import com.priviren.xcloud.interfaces.ImageCallback;
import com.priviren.xcloud.services.impl.RouterAppManager;
import com.priviren.xcloud.type.CompareResult;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.VersionUtil;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.List;

public class RouterAppDetailActivity extends BaseXCloudActivity implements View.OnClickListener {
	/**
	 * Intent extra key for the plugin id; a missing extra yields -1, which onCreate treats as
	 * invalid.
	 */
	public static final String ROUTER_PLUGIN_ID_PARAM = "pluginId";
	
	
	private TextView appNameTxv, appVersionTxv, updateInfoTxv,
			appAuthorTxv, appSizeTxv, appInstallDateTxv, appSummaryTxv;

	private ImageButton uninstallAppBtn;
	private Button openBtn;

	private Button updateBtn;

	private ImageView appIconImg, updateImg;

	/**
	 * Rotation loaded in onCreate and reused on updateImg whenever a download or install is shown
	 * in progress.
	 */
	private Animation animation;

	private XProgressDialog progressDialog;
	
	private RouterAppManager routerPluginManager;

	private RouterPluginManagerPlugin routerPluginManagerPlugin;
	
	/**
	 * -1 means no valid plugin; updatePlugin and uninstallPlugin do nothing for negative ids.
	 */
	private int pluginId = -1;
	
	/**
	 * Key of the connected router passed to every router call; set by onCreate, onDeviceConnected
	 * and onDeviceDisconnect, and empty when no router is connected.
	 */
	private String routerUUID = "";

	private LinearLayout dataLayout;
	
	private TextView noDataTxv;

	/**
	 * Download URL for updates, filled on the loading thread from the installed-plugin entry whose
	 * app id equals pluginId; stays null if no entry matches.
	 */
	private String pluginUrl;
	
	/**
	 * Which operation the status poller is tracking: INIT for the first poll after loading, UPDATE
	 * or UNINSTALL after a successful request, NONE when nothing is in progress.
	 */
	private enum OperateStatus{
		UPDATE,UNINSTALL,NONE,INIT;
	}
	
	private OperateStatus curOperateStatus = OperateStatus.NONE;
	
	/**
	 * At most one poller runs at a time; refreshPluginInfoStatus reuses a live thread by only
	 * changing curOperateStatus.
	 */
	private Thread refreshPluginStatusThread = null;
	
	/**
	 * Loop condition of the poller; volatile because the UI thread and the status handlers clear
	 * it while the polling thread reads it.
	 */
	private volatile boolean isRefreshStatus = false;
	
	/**
	 * Blocking dialog for the uninstall, separate from progressDialog, which only covers the
	 * initial load.
	 */
	private XProgressDialog progressDialogExp;
	
	/**
	 * Counts repeated STATUS_SUCCESS_INSTALL polls while an uninstall is tracked; reaching ten
	 * stops polling with an error.
	 */
	private int statusIsSameTime = 0;
	
	/**
	 * Status seen on the previous poll, compared with the current one to drive statusIsSameTime.
	 */
	private RouterPluginManagerPlugin.PluginInstallStatus preInstallStatus = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate; initView then looks up views in it and uses
		// topTitleTxv from the base class.
		setContentView(R.layout.router_app_detail_layout);
		super.onCreate(savedInstanceState);
		pluginId = getIntent().getIntExtra(ROUTER_PLUGIN_ID_PARAM, -1);
		initView();
		
		// finish() only schedules closing, so the remaining setup and the load still run after
		// this check.
		if (!isRouter() || pluginId < 0) {
			finish();
		}
		
		animation = AnimationUtils.loadAnimation(this,
				R.anim.tip_announce_rotate);
		routerPluginManager = RouterAppManager.getInstance();

		if (global.getCurConnectedDevice() != null) {
			routerUUID = global.getCurConnectedDevice().getKey();
		}

		loadRouterPluginInfo();
	}

	private void initView() {
		topTitleTxv.setText(getString(R.string.router_app_detail_title));

		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		noDataTxv = (TextView) findViewById(R.id.noDataTxv);
		
		uninstallAppBtn = (ImageButton) findViewById(R.id.uninstallAppBtn);
		updateBtn = (Button) findViewById(R.id.updateBtn);
		openBtn = (Button) findViewById(R.id.openBtn);

		appIconImg = (ImageView) findViewById(R.id.appIconImg);
		updateImg = (ImageView) findViewById(R.id.updateImg);

		appNameTxv = (TextView) findViewById(R.id.appNameTxv);
		appVersionTxv = (TextView) findViewById(R.id.appVersionTxv);
		updateInfoTxv = (TextView) findViewById(R.id.updateInfoTxv);
		appAuthorTxv = (TextView) findViewById(R.id.appAuthorTxv);
		appSizeTxv = (TextView) findViewById(R.id.appSizeTxv);
		appInstallDateTxv = (TextView) findViewById(R.id.appInstallDateTxv);
		appSummaryTxv = (TextView) findViewById(R.id.appSummaryTxv);

		// These labels get an empty argument so only their caption shows; updateUI leaves them
		// that way when author or install time is empty.
		setTextParamEmpty(appAuthorTxv, R.string.router_app_author_name_text);
		setTextParamEmpty(appSizeTxv, R.string.router_app_size_text);
		setTextParamEmpty(appInstallDateTxv,
				R.string.router_app_install_time_text);

		uninstallAppBtn.setOnClickListener(this);
		updateBtn.setOnClickListener(this);
		openBtn.setOnClickListener(this);
	}

	private void setTextParamEmpty(TextView textView, int txtRId) {
		if (textView != null) {
			textView.setText(getString(txtRId, ""));
		}
	}

	/**
	 * True only when a device is connected and Device.DeviceType classifies its type value as a
	 * router.
	 */
	private boolean isRouter() {
		if (null == global.getCurConnectedDevice())
			return false;
		Device.DeviceType deviceType = global.getCurConnectedDevice().getDeviceType();
		return Device.DeviceType.isRouter(deviceType.getValue());
	}

	private void loadRouterPluginInfo() {
		// A non-cancelable dialog blocks the screen until the worker thread posts its result.
		progressDialog = XProgressDialog.show(this,
				getString(R.string.router_app_detail_loading_msg));
		progressDialog.setCancelable(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Device curPC = global.getCurConnectedDevice();
				// Reads the device again on the worker thread; a null key is passed when nothing
				// is connected.
				String uuid = (curPC == null ? null : curPC.getKey());
				final RouterPluginManagerInfo routerPluginManagerInfo = routerPluginManager
						.getRouterPluginInfo(uuid, pluginId);
				
				/** 获取插件服务器上最新版本*/
				RouterPluginManagerAllPluginList routerPluginManagerAllPluginList = RouterAppManagerActivity
						.getRouterPluginManagerAllPluginList();
				// Fallback latest version, kept when the server list is missing or unsuccessful,
				// the info request failed, or the server does not list the plugin.
				String lastVersion = "0.0.0.0";
				if (routerPluginManagerAllPluginList != null
						&& routerPluginManagerAllPluginList.isSuccess()) {
					if (routerPluginManagerInfo.isSuccess()) {
						RouterPluginManagerPlugin pluginManagerPlugin = routerPluginManagerInfo
								.getRouterPluginManagerPlugin();
						// Looks up the server entry by the plugin id the router reported and takes
						// its version code as the latest version.
						RouterPluginManagerPlugin managerPlugin = RouterAppManagerActivity.getRouterServerPluginByPluginId(pluginManagerPlugin.getPluginID());
						if (managerPlugin != null) {
							lastVersion = managerPlugin.getPluginVersionCode();
						}
					}

				}

				// The update package is the one the app store offers for this plugin.
				RouterPluginManagerInstalled appList = routerPluginManager.getRouterInstalledPluginListAll();
				if (appList != null && appList.getApps() != null) {
					for (RouterPluginManagerInstalledApps app : appList.getApps()) {
						// The id is compared as a string against app_id; if several entries match,
						// the last one wins.
						if (String.valueOf(pluginId).equals(app.getApp_id())) {
							pluginUrl = app.getUrl();
						}
					}
				}

				// Copied to a final local so the UI runnable can capture it.
				final String finalLastVersion = lastVersion;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// routerPluginManagerPlugin is assigned here on the UI thread, before the
						// poller starts, so the poller finds it set.
						if (routerPluginManagerInfo.isSuccess()) {
							routerPluginManagerPlugin = routerPluginManagerInfo
									.getRouterPluginManagerPlugin();
							/** 内容显示*/
							dataLayout.setVisibility(View.VISIBLE);
							noDataTxv.setVisibility(View.GONE);
							// updateUI must run before initPluginStatusInfo, because the poller
							// stops at once without routerPluginManagerPlugin and its status
							// handling overrides the update views that updateUI sets.
							updateUI(finalLastVersion);
							initPluginStatusInfo();
						} else {
							dataLayout.setVisibility(View.GONE);
							noDataTxv.setVisibility(View.VISIBLE);
						}
					}
				});

			}
		}).start();
	}
	
	/**
	 * The first poll runs in INIT mode. A download or install already running on the router then
	 * shows as an update, and any settled status ends polling.
	 */
	private void initPluginStatusInfo() {
		isRefreshStatus = true;
		refreshPluginInfoStatus(OperateStatus.INIT);
	}

	/**
	 * Fills the views from routerPluginManagerPlugin and compares its version with
	 * finalLastVersion to decide whether the update button appears.
	 */
	private void updateUI(final String finalLastVersion) {
		if (routerPluginManagerPlugin != null) {
			/** 名称*/
			String appName = routerPluginManagerPlugin.getPluginName();
			appNameTxv.setText(appName);

			/** 版本*/
			String appVersion = routerPluginManagerPlugin.getPluginVersionName();
			appVersionTxv.setText(appVersion);

			/** 作者*/
			String appAuthor = routerPluginManagerPlugin.getPluginAuthor();
			if (!TextUtils.isEmpty(appAuthor)) {
				appAuthorTxv.setText(getString(R.string.router_app_author_name_text, appAuthor));
			}

			/** 大小*/
			long pluginSize = routerPluginManagerPlugin.getPluginSize();
			appSizeTxv.setText(getString(R.string.router_app_size_text, FileUtil.formateFileSizeUnit(pluginSize)));

			/** 时间*/
			String installTime = routerPluginManagerPlugin.getPluginInstallTime();
			if (!TextUtils.isEmpty(installTime)) {
				appInstallDateTxv.setText(getString(
						R.string.router_app_install_time_text, installTime));
			}

			/** 详情*/
			String pluginDesc = routerPluginManagerPlugin.getPluginDesc();
			appSummaryTxv.setText(pluginDesc);

			/** 版本*/
			String version = routerPluginManagerPlugin.getPluginVersionCode();
			// Both versions pass through VersionUtil.formatVersion first. Only a LESS_THAN result
			// shows the update button; any other result hides it along with the progress views.
			version = VersionUtil.formatVersion(version);
			if (VersionUtil.compareVersion(version,
					VersionUtil.formatVersion(finalLastVersion)) == CompareResult.LESS_THAN) {
				updateBtn.setVisibility(View.VISIBLE);
			} else {
				updateBtn.setVisibility(View.GONE);
				updateInfoTxv.setVisibility(View.GONE);
				updateImg.setVisibility(View.GONE);
				updateImg.clearAnimation();
			}

			/** 是否可以打开控制*/

			boolean isShowOpen = isCanOpen(pluginId);
			if (isShowOpen) {
				openBtn.setVisibility(View.VISIBLE);
			} else {
				openBtn.setVisibility(View.GONE);
			}

			/** 卸载按钮状态*/
			RouterPluginManagerPlugin.PluginInstallType pluginInstallType = routerPluginManagerPlugin
					.getPluginInstallType();
			// System-installed plugins get no uninstall button and no install date. Install types
			// without a case here keep the visibility the layout gave them.
			switch (pluginInstallType) {
			case INSTALL_FROM_SYSTEM:
				uninstallAppBtn.setVisibility(View.GONE);
				appInstallDateTxv.setVisibility(View.GONE);
				break;
			case INSTALL_FROM_EXTERNAL:
				uninstallAppBtn.setVisibility(View.VISIBLE);
				appInstallDateTxv.setVisibility(View.VISIBLE);
				break;
			}

			/** 显示图标*/
			String url = routerPluginManagerPlugin.getPluginIconPath();
			// The URL is stored as the view tag. When loadDrawable returns null, the default icon
			// shows until the callback, if it delivers a drawable, replaces it.
			appIconImg.setTag(url);
			Drawable drawable = AsyncThumbnailLoader.getInstance(
					getApplicationContext()).loadDrawable(url,
					new ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable) {
							if (imageDrawable != null && appIconImg != null) {
								appIconImg.setImageDrawable(imageDrawable);
							}
						}
					}, AsyncThumbnailLoader.ImageHandleType.ROUND_CORNER, 0, 0);
			if (drawable != null) {
				appIconImg.setImageDrawable(drawable);
			} else {
				appIconImg.setImageResource(R.drawable.router_plugin_default_icon);
			}
		}
	}

	/**
	 * Only plugin id 10 can be opened; onClick repeats the same id check before launching
	 * RouterDragonEyeActivity.
	 */
	private boolean isCanOpen(int pluginId) {
		if (pluginId == 10) {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Uninstall is refused while an update is tracked, and otherwise needs confirmation in a
		// dialog before uninstallPlugin runs.
		case R.id.uninstallAppBtn:
			/** 更新中， 不让删除*/
			if (curOperateStatus == OperateStatus.UPDATE) {
				XToast.showToast(R.string.xrouter_plugin_update_cannot_remove_tip, Toast.LENGTH_SHORT);
				return;
			}
			XAlertDialog tipDialog = new XAlertDialog.Builder(this)
					.setTitle(R.string.global_tip)
					.setMessage(
							getString(R.string.xrouter_remove_plugin_dialog_msg))
					.setNegativeButton(R.string.global_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setPositiveButton(R.string.global_continue,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									uninstallPlugin(pluginId);
								}
							}).create();
			tipDialog.show();
			break;
		case R.id.openBtn:
			// Opens only when ConnectionUtil.checkStatus passes for this context.
			if (ConnectionUtil.checkStatus(this)&&pluginId==10) {
				gotoDragonEyeActiviy();
				}
			break;
		case R.id.updateBtn:
			// Update is ignored while an uninstall is tracked; pluginUrl comes from the loading
			// step and may be null.
			if (curOperateStatus != OperateStatus.UNINSTALL) {
				updatePlugin(pluginId,pluginUrl);
			}
			break;
		}

	}

	private void gotoDragonEyeActiviy() {
		Intent intent = new Intent(this, RouterDragonEyeActivity.class);
		startActivity(intent);
	}

	/**
	 * Sends the update request off the UI thread. On success the update area switches to an
	 * animated in-progress state and polling starts in UPDATE mode; on failure only a toast is
	 * shown.
	 */
	private void updatePlugin(final int pluginId,final String pluginUrl) {
		if (pluginId >= 0 ) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Integer[] pluginIds = { pluginId };
					final RouterBaseResponse routerBaseResponse = routerPluginManager
							.updateRouterPlugin(routerUUID, pluginIds,pluginUrl);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (routerBaseResponse.isSuccess()) {
								/** 显示更新中动画*/
								updateBtn.setVisibility(View.GONE);
								updateInfoTxv.setVisibility(View.VISIBLE);
								updateInfoTxv
										.setTextColor(getResources()
												.getColor(
														R.color.router_app_install_tip_color));
								updateInfoTxv
										.setText(getString(R.string.xrouter_plugin_updates_status));
								updateImg
										.setImageResource(R.drawable.loading_public);
								updateImg.startAnimation(animation);
								updateImg.setVisibility(View.VISIBLE);
								isRefreshStatus = true;
								refreshPluginInfoStatus(OperateStatus.UPDATE);
							} else {
								XToast.showToast(R.string.xrouter_plugin_update_failed_msg, Toast.LENGTH_SHORT);
							}
						}
					});
				}
			}).start();
		}
	}
	
	@Override
	protected void onDestroy() {
		/** 界面杀死了，线程也要停止刷新状态*/
		if (refreshPluginStatusThread != null && refreshPluginStatusThread.isAlive()) {
			isRefreshStatus = false;
			refreshPluginStatusThread.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * Shows the uninstall dialog unless one is already up and sends the request on a worker
	 * thread. On success polling starts in UNINSTALL mode, and the status handlers report the
	 * final result.
	 */
	private void uninstallPlugin(final int pluginId) {
		if (pluginId >= 0 ) {
			if (progressDialogExp == null || (progressDialogExp != null && !progressDialogExp.isShowing())) {
				progressDialogExp = XProgressDialog.show(this, getString(R.string.xrouter_remove_plugin_proggress_msg));
				progressDialogExp.setCancelable(false);
				progressDialogExp.show();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					Integer[] pluginIds = { pluginId };
					final RouterBaseResponse routerBaseResponse = routerPluginManager
							.uninstallRouterPlugin(routerUUID, pluginIds);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressDialogExp != null && progressDialogExp.isShowing()) {
								progressDialogExp.dismiss();
							}
							if (routerBaseResponse.isSuccess()) {								
								isRefreshStatus = true;
								refreshPluginInfoStatus(OperateStatus.UNINSTALL);
							} else {
								XToast.showToast(R.string.xrouter_remove_plugin_failed_tip, Toast.LENGTH_SHORT);
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * NONE and a repeat of the tracked operation are ignored. Otherwise the new operation is
	 * recorded first, so an already-live poller picks it up on its next read, and a thread starts
	 * only when none is alive. Callers set isRefreshStatus to true beforehand, or a new loop would
	 * exit at once.
	 */
	private void refreshPluginInfoStatus(OperateStatus operateStatus) {
		if (operateStatus == OperateStatus.NONE || curOperateStatus == operateStatus) {
			/** 不需要刷新状态操作*/
			return;
		}
		curOperateStatus = operateStatus;
		if (refreshPluginStatusThread != null && refreshPluginStatusThread.isAlive()) {
			/** 已经在刷新状态了，这里不需要启动新的线程*/
			return;
		}
		refreshPluginStatusThread = new Thread(new Runnable() {
			// Counts consecutive failed status reads; reset after each usable answer.
			private int getStatusFailedTime = 0;
			private int failedMaxTime = 5;
			@Override
			public void run() {
				while (isRefreshStatus) {
					// The plugin's id is needed for the status request, so polling ends without
					// it.
					if (routerPluginManagerPlugin == null) {
						/** 状态参数出错，强制退出*/
						isRefreshStatus = false;
						break;
					}
					RouterPluginManagerStatusList routerPluginManagerStatusList = routerPluginManager.
							getRouterPluginInstallStatus(routerUUID, new Integer[] {routerPluginManagerPlugin.getPluginID()});
					if (routerPluginManagerStatusList.isSuccess()) {
						List<RouterPluginManagerStatus> routerPluginManagerStatuses = routerPluginManagerStatusList.getRouterPluginManagerStatusList();
						// A usable list goes to refreshStatusOnUI from this thread, and that
						// method posts the view changes itself.
						if (routerPluginManagerStatuses != null && !routerPluginManagerStatuses.isEmpty()) {
							refreshStatusOnUI(routerPluginManagerStatuses);
							getStatusFailedTime = 0;
						} else {
							/** 获取状态信息为空*/
							isRefreshStatus = false;
							// An empty status list ends polling. A tracked update gets its button
							// back, and the tracked operation is cleared.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (curOperateStatus == OperateStatus.UPDATE) {
										updateBtn.setVisibility(View.VISIBLE);
										updateInfoTxv.setVisibility(View.GONE);
										updateImg.clearAnimation();
										updateImg.setVisibility(View.GONE);
									}
									curOperateStatus = OperateStatus.NONE;
								}
							});
							break;
						}
					} else {
						/** 获取状态信息失败,超过次数，则停止刷新并提示用户获取数据失败*/ 
						if (getStatusFailedTime > failedMaxTime) {
							refreshStatusGetError();
							isRefreshStatus = false;
							break;
						}
						getStatusFailedTime++;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Retries after the shorter wait and skips the 3 s sleep below.
						continue;
					}
					try {
						// Polling interval after a usable status.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		refreshPluginStatusThread.start();
	}
	
	
	/**
	 * Posts to the UI thread, so the poller can call it; it also closes the uninstall dialog if
	 * that is showing.
	 */
	private void refreshStatusGetError() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (progressDialogExp != null && progressDialogExp.isShowing()) {
					progressDialogExp.dismiss();
				}
				XToast.showToast(R.string.xrouter_get_plugin_info_error_tip, Toast.LENGTH_SHORT);
			}
		});
	}
	
	
	/**
	 * Runs on the polling thread. Only the first status is used, and it is dropped if its id
	 * differs from this page's plugin. The view changes, chosen by the status and by
	 * curOperateStatus, are posted to the UI thread.
	 */
	private void refreshStatusOnUI(List<RouterPluginManagerStatus> routerPluginManagerStatuses) {
		if (routerPluginManagerStatuses == null || routerPluginManagerStatuses.isEmpty()) {
			return;
		}
		final RouterPluginManagerStatus routerPluginManagerStatus = routerPluginManagerStatuses.get(0);
		int id = routerPluginManagerStatus.getPluinId();
		if (id != routerPluginManagerPlugin.getPluginID()) {
			/** id跟当前页面不符*/
			return;
		}
		final RouterPluginManagerPlugin.PluginInstallStatus pluginInstallStatus = routerPluginManagerStatus.getPluginInstallStatus();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (pluginInstallStatus) {
				// Downloading and installing show as an update even when polling started in INIT
				// mode. The tracked operation then becomes UPDATE, so later success or failure
				// statuses are handled as an update's.
				case STATUS_DOWNLOADING:
					if (curOperateStatus == OperateStatus.UPDATE || curOperateStatus == OperateStatus.INIT) {
						/** 下载中..*/
						updateBtn.setVisibility(View.GONE);
						updateInfoTxv.setVisibility(View.VISIBLE);
						updateInfoTxv.setTextColor(getResources().getColor(R.color.router_app_install_tip_color));
						updateInfoTxv.setText(getString(R.string.xrouter_plugin_update_downloading_status));
						updateImg.setImageResource(R.drawable.loading_public);
						updateImg.startAnimation(animation);
						updateImg.setVisibility(View.VISIBLE);
						curOperateStatus = OperateStatus.UPDATE;
					}
					break;
				case STATUS_INSTALLING:
					if (curOperateStatus == OperateStatus.UPDATE || curOperateStatus == OperateStatus.INIT) {
						updateBtn.setVisibility(View.GONE);
						updateInfoTxv.setVisibility(View.VISIBLE);
						updateInfoTxv
								.setTextColor(getResources()
										.getColor(
												R.color.router_app_install_tip_color));
						updateInfoTxv
								.setText(getString(R.string.xrouter_plugin_updates_status));
						updateImg
								.setImageResource(R.drawable.loading_public);
						updateImg.startAnimation(animation);
						updateImg.setVisibility(View.VISIBLE);
						curOperateStatus = OperateStatus.UPDATE;
					}
					break;
				// After an update this status means success and ends polling. During an uninstall
				// polling continues while it persists; each repeat increments statusIsSameTime,
				// and ten repeats (about 30 s at the 3 s interval) stop polling with an error. In
				// any other mode it just ends polling.
				case STATUS_SUCCESS_INSTALL:
					if (curOperateStatus == OperateStatus.UPDATE) {
						updateBtn.setVisibility(View.GONE);
						updateInfoTxv.setVisibility(View.VISIBLE);
						updateInfoTxv
								.setTextColor(getResources()
										.getColor(
												R.color.router_app_install_tip_color));
						updateInfoTxv
								.setText(getString(R.string.xrouter_plugin_update_success_status));
						updateImg.setImageResource(R.drawable.sync_complete_img);
						updateImg.clearAnimation();
						updateImg.setVisibility(View.VISIBLE);
						curOperateStatus = OperateStatus.NONE;
						isRefreshStatus = false;
					} else if (curOperateStatus == OperateStatus.UNINSTALL) {
						/** 卸载时状态连续10次相同仍未变化，则停止刷新并提示错误*/
						if (preInstallStatus == pluginInstallStatus) {
							statusIsSameTime++;
						}
						if (statusIsSameTime >= 10) {
							if (progressDialogExp != null && progressDialogExp.isShowing()) {
								progressDialogExp.dismiss();
							}
							curOperateStatus = OperateStatus.NONE;
							isRefreshStatus = false;
							statusIsSameTime = 0;
							preInstallStatus = null;
							refreshStatusGetError();
						}
						
					} else {
						/** 停止刷新*/
						curOperateStatus = OperateStatus.NONE;
						isRefreshStatus = false;
					}
					
					break;
				// A tracked uninstall closes the dialog, shows success, and after a 500 ms delay
				// on another thread returns result code 8 and closes the activity. Outside an
				// uninstall this status only ends polling.
				case STATUS_SUCCESS_UNINSTALL:
					if (curOperateStatus == OperateStatus.UNINSTALL) {
						if (progressDialogExp != null && progressDialogExp.isShowing()) {
							progressDialogExp.dismiss();
						}
						curOperateStatus = OperateStatus.NONE;
						isRefreshStatus = false;
						XToast.showToast(R.string.xrouter_remove_plugin_success_tip, Toast.LENGTH_SHORT);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								setResult(8);
								finish();
							}
						}).start();
					} else {
						curOperateStatus = OperateStatus.NONE;
						isRefreshStatus = false;
					}
					break;
				// Each failure status restores the update button and shows its own toast only when
				// an update was tracked. In every mode it clears the operation and ends polling.
				case STATUS_FAILED_DOWNLOAD_NET_ERROR:
					if (curOperateStatus == OperateStatus.UPDATE) {
						updateBtn.setVisibility(View.VISIBLE);
						updateInfoTxv.setVisibility(View.GONE);
						updateImg.clearAnimation();
						updateImg.setVisibility(View.GONE);
						XToast.showToast(R.string.xrouter_plugin_update_failed_tip, Toast.LENGTH_SHORT);
					}
					curOperateStatus = OperateStatus.NONE;
					isRefreshStatus = false;
					break;
				case STATUS_FAILED_DISK_NOT_MOUNT:
					if (curOperateStatus == OperateStatus.UPDATE) {
						updateBtn.setVisibility(View.VISIBLE);
						updateInfoTxv.setVisibility(View.GONE);
						updateImg.clearAnimation();
						updateImg.setVisibility(View.GONE);
						XToast.showToast(R.string.xrouter_no_sdcard_plugin_update_failed_tip, Toast.LENGTH_SHORT);
					}
					curOperateStatus = OperateStatus.NONE;
					isRefreshStatus = false;
					break;
				case STATUS_FAILED_DOWNLOAD:
					if (curOperateStatus == OperateStatus.UPDATE) {
						updateBtn.setVisibility(View.VISIBLE);
						updateInfoTxv.setVisibility(View.GONE);
						updateImg.clearAnimation();
						updateImg.setVisibility(View.GONE);
						XToast.showToast(R.string.xrouter_plugin_update_failed_tip, Toast.LENGTH_SHORT);
					}
					curOperateStatus = OperateStatus.NONE;
					isRefreshStatus = false;
					break;
				case STATUS_FAILED_INSTALL:
					if (curOperateStatus == OperateStatus.UPDATE) {
						updateBtn.setVisibility(View.VISIBLE);
						updateInfoTxv.setVisibility(View.GONE);
						updateImg.clearAnimation();
						updateImg.setVisibility(View.GONE);
						XToast.showToast(R.string.xrouter_plugin_update_failed_tip, Toast.LENGTH_SHORT);
					}
					curOperateStatus = OperateStatus.NONE;
					isRefreshStatus = false;
					break;
				case STATUS_FAILED_NOT_ENOUGH_SPACE:
					if (curOperateStatus == OperateStatus.UPDATE) {
						updateBtn.setVisibility(View.VISIBLE);
						updateInfoTxv.setVisibility(View.GONE);
						updateImg.clearAnimation();
						updateImg.setVisibility(View.GONE);
						XToast.showToast(R.string.xrouter_plugin_update_failed_space_not_enough_tip, Toast.LENGTH_SHORT);
					}
					curOperateStatus = OperateStatus.NONE;
					isRefreshStatus = false;
					break;
				// An uninstall failure closes the dialog and shows a toast; the operation is
				// cleared and polling ends in any mode.
				case STATUS_FAILED_UNINSTALL:
					if (curOperateStatus == OperateStatus.UNINSTALL) {
						if (progressDialogExp != null && progressDialogExp.isShowing()) {
							progressDialogExp.dismiss();
						}
						curOperateStatus = OperateStatus.NONE;
						isRefreshStatus = false;
						XToast.showToast(R.string.xrouter_remove_plugin_failed_tip, Toast.LENGTH_SHORT);
					}
					
					curOperateStatus = OperateStatus.NONE;
					isRefreshStatus = false;
					break;
				// Other statuses change nothing, and polling continues.
				default:
					break;
				}
			}
		});
		// Recorded on the polling thread after posting, for the repeat count in the uninstall
		// branch.
		preInstallStatus = pluginInstallStatus;
	}
	
	/**
	 * isRouter checks the global current device; when it is a router, the key comes from
	 * connectedDevice, and otherwise router calls get an empty key.
	 */
	@Override
	public void onDeviceConnected(Device connectedDevice, boolean isReconnect) {
		super.onDeviceConnected(connectedDevice, isReconnect);
		if (isRouter()) {
			routerUUID = connectedDevice.getKey();
		} else {
			routerUUID = "";
		}
	}
	
	@Override
	public void onDeviceDisconnect() {
		// Router calls made after a disconnect use an empty key.
		super.onDeviceDisconnect();
		routerUUID = "";
	}

	
	
}
