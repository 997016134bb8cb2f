package com.priviren.xcloud.widget.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.DeviceSqliteHelper;
import com.priviren.xcloud.domain.DHCPInfo;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.basic.RouterBasicInfo;
import com.priviren.xcloud.domain.router.basic.RouterConnectDeviceNew.FrequencyType;
import com.priviren.xcloud.domain.router.basic.RouterLatestVersion;
import com.priviren.xcloud.domain.router.basic.RouterTransmissionRate;
import com.priviren.xcloud.domain.router.basic.RouterTransmissionRate.TransmissionConnectType;
import com.priviren.xcloud.domain.router.basic.RouterUpdateStatus;
import com.priviren.xcloud.domain.router.basic.RouterUpdateStatus.Stage;
import com.priviren.xcloud.domain.router.basic.RouterWifiInfo;
import com.priviren.xcloud.domain.router.basic.RouterWifiInfo.EncryptionType;
import com.priviren.xcloud.domain.router.ubus.RouterFwDownLoadResponse;
import com.priviren.xcloud.domain.router.ubus.RouterFwUpGradeResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusAutoUpGradeResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusAutoUpGradestate;
import com.priviren.xcloud.domain.router.ubus.RouterUbusAutoUpGradestate.AutoUpGradestateErrorType;
import com.priviren.xcloud.domain.router.ubus.RouterUbusLoginResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusStopDownLoadFwResponse;
import com.priviren.xcloud.services.impl.RouterManger;
import com.priviren.xcloud.services.impl.RouterUbusManager;
import com.priviren.xcloud.type.CompareResult;
import com.priviren.xcloud.type.RouterType;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;
import com.priviren.xcloud.widget.adapter.ViewPagerAdapter;
import com.priviren.xcloud.widget.expand.CircleMarqueeView;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressBarWithTextView;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.expand.XViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * One onClick handles every menu item on both pager pages, because each item registers this
 * activity as its listener in initViews.
 */
public class RouterManagerActivity extends BaseXCloudActivity implements View.OnClickListener {

	/**
	 * 从此固件版本起支持自动下载升级.
	 */
	private static final String ROUTER_DRAGON_EYE_LOWEST_SUPPORT_VERSION = "2.0.0.0";
	/**
	 * USB管理及路由测速要求的最低xcloud版本.
	 */
	private static final int XCLOUD_LATEST_VERSION = 506;

	/**
	 * Filled only by refreshRouterRateOnUI, which is called from the rate poller thread.
	 */
	private TextView routerManagerUploadRateTxv;
	private TextView routerManagerDownloadRateTxv;

	/**
	 * Shows the SSID once getWifiInfo reads one, or the unknown-SSID text after repeated empty
	 * reads.
	 */
	private TextView routerManagerWifiNameTxv;
	/**
	 * Hidden together with pager scrolling until getRouterBasicInfo has both a product type and a
	 * ROM version.
	 */
	private LinearLayout bottomMenuLayout;
	/**
	 * The enabled states of the two arrows follow the selected page: on page 0 only the right one
	 * is enabled, on page 1 only the left one.
	 */
	private ImageView leftImgLayout;
	private ImageView rightImgLayout;
	/**
	 * Starts with scrolling locked (see setViewPagerScroll), so the second page stays out of reach
	 * until router info has loaded.
	 */
	private XViewPager viewPager;

	/**
	 * Animation runs while a device is connected: onDeviceConnected starts it and
	 * onDeviceDisconnect stops it.
	 */
	private CircleMarqueeView routerManagerRateView;

	// 第一页
	private TextView routerManagerAppManageTxv;// 应用管理
	private TextView routerManagerDeviceManageTxv;// 已连接设备
	private TextView routerManagerChangePasswordTxv;// 修改密码
	private TextView routerManagerRouterUpdateCheckTxv;// 固件升级
	/**
	 * Update badge: made visible when a newer firmware is reported, and hidden when the router or
	 * the server says the current one is current.
	 */
	private ImageView routerRomUpdateTip;// 固件

	// 第二页
	private TextView routerManagerRestartTxv;// 重启路由
	private TextView routerMangerUSBMangerTxv;// USB
	private TextView routerMangerCheckSpeedTxv;// 网络测速

	/**
	 * Both managers are process-wide instances from getInstance, so state such as the router type
	 * set here is seen by other screens too.
	 */
	private RouterManger routerManger;
	private RouterUbusManager routerUbusManager;
	/**
	 * Passed as the session argument to every ubus firmware request in this class.
	 */
	private String sessionId;
	private ViewPagerAdapter viewPagerAdapter;
	
	/**
	 * Last result of getRouterBasicInfo, stored even when null or unsuccessful; the
	 * version-dependent actions treat null or unsuccessful as "fetch again first".
	 */
	private RouterBasicInfo routerBasicInfo = null;
	/**
	 * Set from a successful basic-info read or from RouterManger's cached info; the app-management
	 * click overwrites it with its formatted form.
	 */
	private String romVersion = null;
	private String romProductType = null;

	/**
	 * Shown when a firmware check starts and dismissed on the paths that end that check, including
	 * the finally block of checkRouterRomVersion(boolean).
	 */
	private XProgressDialog progressCheckUpdateDialog;
	/**
	 * Progress dialog of the older update path; a new one is shown only if none is already
	 * showing.
	 */
	XProgressDialog progressDialog;
	/**
	 * Download-progress dialog of the ubus path; the poll loop dismisses it on failure or stop and
	 * relabels its button near the end.
	 */
	XAlertDialog curDialog;

	// 固件下载进度及状态
	private int progressing = 0;
	/**
	 * Keeps the ubus download poll loop running; cleared by a final state from the router or by a
	 * successful stop request.
	 */
	boolean isDownLoading = true;
	/**
	 * True while the download can still be stopped; once the router reports success it turns false
	 * and the dialog's negative button starts the flash instead of a stop.
	 */
	boolean isCanCancle = true;
	/**
	 * Set after the user's stop request succeeds, so the poll loop skips the failure toast when it
	 * then sees the stop state.
	 */
	boolean isCancleUpGrage = false;

	/**
	 * 系统要求路由最低版本.
	 */
	private static final String routerLowestVersion = "1.0.0.7";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.router_manager_activity);
		super.onCreate(savedInstanceState);
		routerManger = RouterManger.getInstance(getApplicationContext());
		// The router type is read off the main thread; app management is disabled for Y1 and
		// Y1S once it is known. The type of a router seen before is cleared first.
		routerManger.setRouterType(null);
		// Must run after routerManger is obtained, because initViews reads
		// routerManger.getRouterType().
		initViews();
		// Nothing in initViews uses the ubus manager, so obtaining it here is early enough for the
		// click and onResume paths.
		routerUbusManager = RouterUbusManager.getInstance(); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				final RouterBasicInfo basicInfo = routerManger.getRouterBasicInfo();
				// A failed read leaves the router type null, so app management stays enabled.
				if (basicInfo == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The type is mapped from the product-type string and set on the UI
						// thread, the same thread that reads it in initViews and onClick.
						routerManger.setRouterType(RouterType.GetRouterType(basicInfo.getProductType()));
						if(routerManger.getRouterType() == RouterType.Y1 
								|| routerManger.getRouterType() == RouterType.Y1S)
						{
							routerManagerAppManageTxv.setEnabled(false);
							routerManagerAppManageTxv.setTextColor(R.color.gray);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Binds the header views, inflates the two pager pages, wires every menu item to onClick and
	 * starts on page 0 with the pager locked.
	 */
	private void initViews() {
		routerManagerUploadRateTxv = (TextView) findViewById(R.id.routerManagerUploadRateTxv);
		routerManagerDownloadRateTxv = (TextView) findViewById(R.id.routerManagerDownloadRateTxv);

		routerManagerWifiNameTxv = (TextView) findViewById(R.id.routerManagerWifiNameTxv);

		leftImgLayout = (ImageView) findViewById(R.id.leftImgLayout);
		rightImgLayout = (ImageView) findViewById(R.id.rightImgLayout);
		// Page 0 is selected at first, so this matches what showLeft(true) would set.
		leftImgLayout.setEnabled(false);
		rightImgLayout.setEnabled(true);

		bottomMenuLayout = (LinearLayout) findViewById(R.id.bottomMenuLayout);
		routerManagerRateView = (CircleMarqueeView) findViewById(R.id.routerManagerRateView);

		topTitleTxv.setText(R.string.router_manager_title_label);

		viewPager = (XViewPager) findViewById(R.id.viewPager);
		LayoutInflater layoutInflater = LayoutInflater.from(this);

		// 第一页.
		View itemView1 = layoutInflater.inflate(R.layout.router_manager_view_paper_item1_layout, null);
		routerManagerAppManageTxv = (TextView) itemView1.findViewById(R.id.routerManagerAppManageTxv);
		routerManagerAppManageTxv.setOnClickListener(this);
		if(routerManger.getRouterType() == RouterType.Y1 
				|| routerManger.getRouterType() == RouterType.Y1S)
		{
			routerManagerAppManageTxv.setEnabled(false);
			routerManagerAppManageTxv.setTextColor(R.color.gray);
		}
		
		routerManagerDeviceManageTxv = (TextView) itemView1.findViewById(R.id.routerManagerDeviceManageTxv);
		routerManagerDeviceManageTxv.setOnClickListener(this);

		routerManagerChangePasswordTxv = (TextView) itemView1.findViewById(R.id.routerManagerChangePasswordTxv);
		routerManagerChangePasswordTxv.setOnClickListener(this);

		routerManagerRouterUpdateCheckTxv = (TextView) itemView1.findViewById(R.id.routerManagerRouterUpdateCheckTxv);
		routerManagerRouterUpdateCheckTxv.setOnClickListener(this);
		routerRomUpdateTip = (ImageView) itemView1.findViewById(R.id.routerUpdteTip);


		// 第二页
		View itemView2 = layoutInflater.inflate(R.layout.router_manager_view_paper_item2_layout, null);
		routerManagerRestartTxv = (TextView) itemView2.findViewById(R.id.routerManagerRestartTxv);
		routerManagerRestartTxv.setOnClickListener(this);

		routerMangerUSBMangerTxv = (TextView) itemView2.findViewById(R.id.routerMangerUSBMangerTxv);
		routerMangerUSBMangerTxv.setOnClickListener(this);

		routerMangerCheckSpeedTxv = (TextView) itemView2.findViewById(R.id.routerMangerCheckSpeedTxv);
		routerMangerCheckSpeedTxv.setOnClickListener(this);

		// Page order matters: itemView1 is index 0 and itemView2 index 1, which is what
		// onPageSelected switches on.
		List<View> transferViews = new ArrayList<View>();
		transferViews.add(itemView1);
		transferViews.add(itemView2);

		viewPagerAdapter = new ViewPagerAdapter(transferViews);
		viewPager.setAdapter(viewPagerAdapter);

		viewPager.setOnPageChangeListener(onPageChangeListener);
		// Stays locked until getRouterBasicInfo sees a non-empty version and product type.
		setViewPagerScroll(false);
	}

	/**
	 * Only onPageSelected does anything; index 0 means the first page and 1 the second, and other
	 * indexes are ignored.
	 */
	private OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			switch (index) {
			case 0:
				showLeft(true);
				break;
			case 1:
				showLeft(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * true means the first page is shown: the left arrow is disabled and the right one enabled;
	 * false flips both.
	 */
	private void showLeft(boolean isShow) {
		if (isShow) {
			leftImgLayout.setEnabled(false);
			rightImgLayout.setEnabled(true);
		} else {
			leftImgLayout.setEnabled(true);
			rightImgLayout.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWifiInfo();
		getRouterBasicInfo(false, null);
		startDetectRouterSpeed();

		checkRouterRomVersionAndUpDateUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The rate poller is stopped whenever the screen leaves the foreground and restarted by
		// the next onResume.
		stopDetectRouterSpeed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Polls the SSID every 2 s on a worker thread. The count of empty reads is kept on the UI
	 * thread: reads 1 to 5 raise getTime from 0 to 5, and the sixth empty read finds getTime at 5,
	 * shows the unknown text and clears the flag, so the loop normally ends after six tries. Each
	 * call starts its own thread.
	 */
	private void getWifiInfo() {
		new Thread(new Runnable() {
			// Loop state lives in fields of the anonymous Runnable so that both the worker and the
			// posted UI Runnables can change it.
			boolean isGetWifi = true;
			int getTime = 0;
			public void run() {
				while (isGetWifi) {
					RouterWifiInfo routerWifiInfo = routerManger.getRouterWifiInfo();
					String ssidStr = null;
					// A null or unsuccessful response leaves the SSID null and counts as an empty
					// read.
					if (routerWifiInfo != null && routerWifiInfo.isSuccess()) {
						ssidStr = routerWifiInfo.getSsid();
					}

					final String finalSsidStr = ssidStr;
					runOnUiThread(new Runnable() {
						public void run() {
							if (!TextUtils.isEmpty(finalSsidStr)) {
								routerManagerWifiNameTxv.setText(finalSsidStr);
								isGetWifi = false;
							} else {
								if (getTime >= 5) {
									routerManagerWifiNameTxv.setText(R.string.ssid_unknow_text);
									isGetWifi = false;
								}
								getTime++;
							}
						}
					});

					// The worker ends the loop on success itself instead of waiting for the posted
					// Runnable to clear the flag.
					if (!TextUtils.isEmpty(finalSsidStr)) {
						isGetWifi = false;
					} else {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} // while (isGetWifi)
			} // run
		}).start();
	}

	/**
	 * Reads basic info on a worker thread, copies the version and product type into fields on
	 * success, then on the UI thread dismisses the optional dialog, unlocks the pager and calls
	 * back. On failure the fields keep their earlier values, so the callback receives those (null
	 * if never loaded).
	 */
	private void getRouterBasicInfo(boolean showDialog, final CallBack callBack) {
		XProgressDialog progressDialog = null;
		if (showDialog) {
			progressDialog = XProgressDialog.show(RouterManagerActivity.this, getString(R.string.get_router_info_msg));
			progressDialog.setCancelable(false);
		}
		final XProgressDialog finalProgressDialog = progressDialog;
		new Thread(new Runnable() {
			@Override
			public void run() {
				 // Stored even when null or unsuccessful; callers check isSuccess before trusting
				 // it.
				 routerBasicInfo = routerManger.getRouterBasicInfo();
				if (routerBasicInfo != null && routerBasicInfo.isSuccess()) {
					romVersion = routerBasicInfo.getRomVersion();
					romProductType = routerBasicInfo.getProductType();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (finalProgressDialog != null && finalProgressDialog.isShowing()) {
							finalProgressDialog.dismiss();
						}

						if (!TextUtils.isEmpty(romProductType) && !TextUtils.isEmpty(romVersion)) {
							// Nothing in this class locks the pager again once it has been
							// unlocked here.
							setViewPagerScroll(true);
						}
						
						if(callBack != null){
							callBack.callBack(romVersion, romProductType);
						}
					}
				});
			}
		}).start();
	}

	private void setViewPagerScroll(boolean isScroll) {
		if (isScroll) {
			bottomMenuLayout.setVisibility(View.VISIBLE);
		} else {
			bottomMenuLayout.setVisibility(View.GONE);
		}
		viewPager.setScrollable(isScroll);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 第一页
		case R.id.routerManagerAppManageTxv:// 应用管理
			// The boolean returned here and the result passed to the callback are handled
			// separately; each, when true, runs the same version check and then
			// gotoRouterPluginManager.
			boolean localCheck = ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback() {				
				@Override
				public void callback(final boolean result) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (result) {
								// With no version known yet, basic info is fetched with a blocking
								// dialog and the check runs in the callback.
								if (TextUtils.isEmpty(romVersion)) {
									getRouterBasicInfo(true, new CallBack() {
										@Override
										public void callBack(String version, String productType) {
											if(TextUtils.isEmpty(version)){
												XToast.showToast(R.string.get_router_info_failed_tip, XToast.LENGTH_SHORT);
											} else {
												// Both sides are formatted before comparing, so the
												// two strings are in the same form when they meet in
												// compareVersion.
												String s = VersionUtil.formatVersion(version);
												String routerLowestVersionStr = VersionUtil.formatVersion(routerLowestVersion);
												CompareResult compareResult = VersionUtil.compareVersion(s, routerLowestVersionStr);
												
												gotoRouterPluginManager(compareResult);
											}
										}
									});
								} else {
									// The formatted value replaces the field, so later comparisons
									// of romVersion see this form.
									romVersion = VersionUtil.formatVersion(romVersion);
									String routerLowestVersionStr = VersionUtil.formatVersion(routerLowestVersion);
									CompareResult compareResult = VersionUtil.compareVersion(romVersion, routerLowestVersionStr);
									gotoRouterPluginManager(compareResult);
								}
							}
						}
					});
					
				}
			}, false, false);
			
			if(localCheck){
				// Fetch again when the cached response is missing, failed or gave no version.
				if (routerBasicInfo == null || !routerBasicInfo.isSuccess() || TextUtils.isEmpty(romVersion)) {
					getRouterBasicInfo(true, new CallBack() {
						@Override
						public void callBack(String version, String productType) {
							if(TextUtils.isEmpty(version)){
								XToast.showToast(R.string.get_router_info_failed_tip, XToast.LENGTH_SHORT);
							} else {
								String s = VersionUtil.formatVersion(version);
								String routerLowestVersionStr = VersionUtil.formatVersion(routerLowestVersion);
								CompareResult compareResult = VersionUtil.compareVersion(s, routerLowestVersionStr);
								
								gotoRouterPluginManager(compareResult);
							}
						}
					});
				} else {
					romVersion = VersionUtil.formatVersion(romVersion);
					String routerLowestVersionStr = VersionUtil.formatVersion(routerLowestVersion);
					CompareResult compareResult = VersionUtil.compareVersion(romVersion, routerLowestVersionStr);
					
					gotoRouterPluginManager(compareResult);
				}
			}
			break;
			
		case R.id.routerManagerDeviceManageTxv:// 已连接设备
			// Opens the connected-devices screen only when the connection check passes.
			if (ConnectionUtil.checkStatus(this)) {
				Intent intent = new Intent(this, RouterDeviceManagerActivity.class);
				startActivity(intent);
			}
			break;
			
		case R.id.routerManagerChangePasswordTxv:// 修改密码
			if (ConnectionUtil.checkStatus(this)) {
				// A warning comes first; Continue calls startChangePassword, which fetches Wi-Fi
				// info, then shows the password dialog, then applies the change.
				XAlertDialog tipDialog =
						new XAlertDialog.Builder(this)
							.setTitle(R.string.global_tip_dialog_title)
							.setMessage(R.string.router_manager_change_password_tip)
							.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setPositiveButton(R.string.global_continue, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startChangePassword();
								}
							})
							.create();
				tipDialog.show();
			}
			break;
			
		case R.id.routerManagerRouterUpdateCheckTxv:// 固件升级
			// The whole firmware check runs on a worker thread; the progress dialog is posted to
			// the UI thread first and the later steps block on network calls.
			new Thread(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressCheckUpdateDialog =	XProgressDialog.show(RouterManagerActivity.this, getString(R.string.router_manager_checking_update_dialog_msg));
							progressCheckUpdateDialog.setCancelable(false);
						}
					});
					
					// Falls back to RouterManger's cached basic info when this screen has not
					// loaded a version yet.
					if (romVersion == null && routerManger.getCacheRouterBasicInfo() != null) {
						romVersion = routerManger.getCacheRouterBasicInfo().getRomVersion();
					}
					
					if (romVersion == null) {// 固件版本号为空
						XToast.showToast(R.string.router_update_get_version_failed, XToast.LENGTH_SHORT);
						if (progressCheckUpdateDialog != null && progressCheckUpdateDialog.isShowing()) {
							progressCheckUpdateDialog.dismiss();
							}
					} else {
						CompareResult result = VersionUtil.compareVersion(romVersion, ROUTER_DRAGON_EYE_LOWEST_SUPPORT_VERSION);
						if (result == CompareResult.MORE_THAN || result == CompareResult.EQUALS) {// 当前固件支持自动下载升级功能.
							final String ip;
							DHCPInfo dhcpInfo;
							dhcpInfo = new DHCPInfo();
							// The router's address is taken as the DHCP server address of the
							// current network.
							dhcpInfo = SystemUtil.getDHCPInfo(RouterManagerActivity.this);
							ip = dhcpInfo.getServerAddress();
							RouterUbusLoginResponse login = new RouterUbusLoginResponse();
							// Flags are reset for this run, so a finished or stopped earlier run
							// does not end the new poll loop at once or suppress its failure
							// toast.
							isDownLoading = true;
							isCanCancle = true;
							isCancleUpGrage = false;
							progressing = 0;
							routerUbusManager.getRouterVersion(ip);
							LayoutInflater inflater = LayoutInflater.from(RouterManagerActivity.this);
							// Two layouts: startLayout holds the version and changelog for the
							// confirm dialog, layout holds the progress bar and tips for the
							// download dialog.
							RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.router_update_dialog_new, null);
							RelativeLayout startLayout = (RelativeLayout) inflater.inflate(R.layout.router_update_dialog_start_tips, null);
							final TextView fwDownLoadTips = (TextView) startLayout.findViewById(R.id.fwDownLoadTips);
							final TextView fwUpDateLog = (TextView) startLayout.findViewById(R.id.upDateLog);
							final XProgressBarWithTextView progress = (XProgressBarWithTextView) layout.findViewById(R.id.downLoadProgressBar);
							final TextView progressTips = (TextView) layout.findViewById(R.id.progressTips);
							final XAlertDialog.Builder builder = new XAlertDialog.Builder(RouterManagerActivity.this);
							builder.setTitle(R.string.router_fw_update);
							builder.setContentView(layout);
							// The negative button has two roles: while isCanCancle is true it asks
							// the router to stop the download; once the router has reported
							// success it asks the router to flash the downloaded firmware. The
							// dialog is dismissed in both cases.
							builder.setNegativeButton(R.string.global_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if(isCanCancle){
												new Thread(new Runnable() {
													@Override
													public void run() {
														RouterUbusStopDownLoadFwResponse stopDownLoad = new RouterUbusStopDownLoadFwResponse();
														stopDownLoad = routerUbusManager.stopRouterFwDownLoad(sessionId, ip);
														// Setting isCancleUpGrage before isDownLoading makes
														// a stop state seen later on skip the failure toast,
														// and clearing isDownLoading ends the poll loop.
														if(stopDownLoad.isStopDownLoadSuccess()){
															XToast.showToast(R.string.router_update_stoped, XToast.LENGTH_SHORT);
															isCancleUpGrage = true;
															isDownLoading = false;
														}									
													}
												}).start();
											} else {
												new Thread(new Runnable() {
													@Override
													public void run() {
														RouterFwUpGradeResponse routerFwUpGradeResponse = new RouterFwUpGradeResponse();
														routerFwUpGradeResponse = routerUbusManager.routerFwDownLoadAndUpGrade(sessionId, ip);
														if(routerFwUpGradeResponse.isDLAndUGSuccess()){
															runOnUiThread(new Runnable() {														
																@Override
																public void run() {
																	XToast.showToast(R.string.router_fw_is_upgrading, Toast.LENGTH_LONG);
																}
															});
														}									
													}
												}).start();
											}	
											dialog.dismiss();	
										}
									});
							RouterUbusAutoUpGradeResponse getupdateResponse = new RouterUbusAutoUpGradeResponse();
							routerUbusManager.getRouterVersion(ip);
							// Asks the router whether a firmware update is available, with its
							// version name, release and changelog.
							getupdateResponse = routerUbusManager.getRouterAutoUpGradeInfo(sessionId, ip);
							if(getupdateResponse.isAutoUpGradeSuccess()){
								final String versionCode = getupdateResponse.getFwCondeName();
								final String version = getupdateResponse.getFwRelease();
								final String upDateLog = getupdateResponse.getFwLog();
								// Values 1 and 2 mean no update is needed; any other value offers
								// the update. checkRouterRomVersionAndUpDateUI instead shows the
								// badge only for 0, so a value of 3 would offer an update here but
								// hide the badge there.
								if(getupdateResponse.getFwCanUpgrade() == 1 || getupdateResponse.getFwCanUpgrade() == 2)
								{
									//不需要更新.
									runOnUiThread(new Runnable() {														
										@Override
										public void run() {
											XToast.showToast(R.string.router_update_not_need, XToast.LENGTH_SHORT);
											if (progressCheckUpdateDialog != null && progressCheckUpdateDialog.isShowing()) {
												progressCheckUpdateDialog.dismiss();
												}
										}
									});									
								} else {
									// The confirm dialog shows the release and code name as format
									// arguments, then the changelog below.
									fwDownLoadTips.setText(getString(R.string.router_fw_download_start_tips, version, versionCode));
									fwUpDateLog.setText(upDateLog);
									final XAlertDialog.Builder dBuilder = new XAlertDialog.Builder(RouterManagerActivity.this);
									dBuilder.setTitle(R.string.router_fw_update);
									dBuilder.setContentView(startLayout);
									// Confirm starts the router's auto download on a new thread;
									// only if the request succeeds is the progress dialog shown
									// and the state polled.
									dBuilder.setPositiveButton(R.string.global_confirm,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													new Thread(new Runnable() {
														@Override
														public void run() {
															RouterFwDownLoadResponse getDownLoad = new RouterFwDownLoadResponse();
															getDownLoad = routerUbusManager.routerFwAutoDownLoad(sessionId, ip);
															if(getDownLoad.isFwDownLoadSuccess()){
																runOnUiThread(new Runnable() {	
																	@Override
																	public void run() {
																		curDialog = builder.create();
																		curDialog.show();
																	}
																});																
																// Polls every 500 ms. UPGRADE_ONGOING updates the
																// progress; UPGRADE_SUCCESS records the final
																// progress, ends the loop and turns off cancelling;
																// UPGRADE_FAILED or UPGRADE_STOP ends the loop and
																// closes the dialog. A progress string that is not a
																// number keeps the previous value.
																while (isDownLoading) {
																	RouterUbusAutoUpGradestate getUpGradeState = new RouterUbusAutoUpGradestate();
																	getUpGradeState = routerUbusManager.getRouterFwAutoUpgrageState(sessionId, ip);
																	if(getUpGradeState.isGetDownLoadStateSuccess()
																			&& getUpGradeState.getErrorType() == AutoUpGradestateErrorType.UPGRADE_ONGOING){
																		String curprogress = getUpGradeState.getDownloadProgress();
																		try{
																			int pg = Integer.valueOf(curprogress);
																			progressing = pg;
																		} catch (Exception e) {
																			e.printStackTrace();
																		}																		
																	}
																	if(getUpGradeState.getErrorType() == AutoUpGradestateErrorType.UPGRADE_SUCCESS){
																		String curprogress = getUpGradeState.getDownloadProgress();
																		try{
																			int pg = Integer.valueOf(curprogress);
																			progressing = pg;
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																		isDownLoading = false;
																		isCanCancle = false;
																	}
																	if(getUpGradeState.getErrorType() == AutoUpGradestateErrorType.UPGRADE_FAILED 
																			|| getUpGradeState.getErrorType() == AutoUpGradestateErrorType.UPGRADE_STOP){
																		isDownLoading = false;
																		curDialog.dismiss();
																		if(!isCancleUpGrage){
																			XToast.showToast(R.string.router_update_failed, XToast.LENGTH_SHORT);
																		}		
																	}
																	runOnUiThread(new Runnable() {																		
																		@Override
																		public void run() {
																			progress.setProgress(progressing);
																		}
																	});	
																	// The tips switch and the button is relabelled once
																	// progress reaches 100, even before UPGRADE_SUCCESS
																	// arrives; what the button does still follows
																	// isCanCancle, so until success it still sends a
																	// stop.
																	if(progressing == 100 || !isCanCancle){
																		runOnUiThread(new Runnable() {																		
																			@Override
																			public void run() {
																				progressTips.setText(getString(R.string.router_update_fw_ongoing, version, versionCode));
																				progress.setVisibility(View.INVISIBLE);
																				if (curDialog != null && curDialog.isShowing()) {
																					curDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.router_update_confirm);
																					}
																			}
																		});
																	}
																	try {
																		Thread.sleep(500);
																	} catch (InterruptedException e) {
																		e.printStackTrace();
																	}
																} 
															} else {
																// The auto-download request itself failed, so no
																// progress dialog was opened.
																runOnUiThread(new Runnable() {														
																	@Override
																	public void run() {
																		XToast.showToast(R.string.router_update_failed, XToast.LENGTH_SHORT);
																		if (curDialog != null && curDialog.isShowing()) {
																			curDialog.dismiss();
																			}
																	}
																});
															}									
														}
													}).start();
												}
											});
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Shows the confirm dialog, then drops the checking
											// dialog.
											dBuilder.create().show();
											if (progressCheckUpdateDialog != null && progressCheckUpdateDialog.isShowing()) {
												progressCheckUpdateDialog.dismiss();
												}	
										}										
									});
								}								
							} else {
								// Getting the update info failed; both dialogs are closed if they
								// are showing.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										XToast.showToast(R.string.router_update_failed, XToast.LENGTH_SHORT);
										if (curDialog != null && curDialog.isShowing()) {
											curDialog.dismiss();
											}
										if (progressCheckUpdateDialog != null && progressCheckUpdateDialog.isShowing()) {
											progressCheckUpdateDialog.dismiss();
											}
									}
								});
							}
						} else {// 不支持自动下载升级功能.
							if(routerBasicInfo == null || !routerBasicInfo.isSuccess() || TextUtils.isEmpty(romVersion) || TextUtils.isEmpty(romProductType)){
								getRouterBasicInfo(false, new CallBack() {
									@Override
									public void callBack(String version, String productType) {
										if(TextUtils.isEmpty(version) || TextUtils.isEmpty(productType)){
											XToast.showToast(R.string.get_router_info_failed_tip, XToast.LENGTH_SHORT);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (progressCheckUpdateDialog != null && progressCheckUpdateDialog.isShowing()) {
														progressCheckUpdateDialog.dismiss();
														}
												}
											});							
										} else {
											// The callback runs on the UI thread, so
											// checkRouterRomVersion(true), which blocks on a
											// network call, is moved to a new thread; in the else
											// branch it already runs on this worker.
											new Thread(new Runnable() {
												@Override
												public void run() {
													checkRouterRomVersion(true);
												}
											}).start();
										}
									}
								});
							} else {
								checkRouterRomVersion(true);
							}
						}
					} 
					
				}
			}).start();
			break;
			
		case R.id.routerManagerRestartTxv:// 重启路由
			if (ConnectionUtil.checkStatus(this)) {
				showRestartRouterDialog();
			}
			break;
		case R.id.routerMangerUSBMangerTxv:// USB管理
			if (ConnectionUtil.checkStatus(this)) {
				// USB management needs a connected xcloud version of at least 506, and opens only
				// then.
				if(global.getCurConnectedDevice().getXcloudVerion() >= 506){
					Intent intent = new Intent(this, RouterUSBManagerActivity.class);
					startActivity(intent);				
				} else {
					XToast.showToast(R.string.router_mananger_fuction_need_update_xcloud_tip, XToast.LENGTH_SHORT);
				}
			}
			break;
			
		case R.id.routerMangerCheckSpeedTxv:// 路由测速
			if (ConnectionUtil.checkStatus(this)) {
				// The speed test has the same xcloud version requirement, through
				// XCLOUD_LATEST_VERSION.
				if(global.getCurConnectedDevice().getXcloudVerion() >= XCLOUD_LATEST_VERSION){
					Intent intent = new Intent(this, RouterNetSpeedDetectActivity.class);
					startActivity(intent);
				} else {
					XToast.showToast(R.string.router_mananger_fuction_need_update_xcloud_tip, XToast.LENGTH_SHORT);
				}
			}
			break;
			
		default:
			break;
		}
	}
	
	private void checkRouterRomVersionAndUpDateUI(){
		new Thread(new Runnable() {
			@Override
			public void run() {		
				if (romVersion == null && routerManger.getCacheRouterBasicInfo() != null) {
					romVersion = routerManger.getCacheRouterBasicInfo().getRomVersion();
				}
				if (romVersion == null) {// 固件版本号为空
					// With no version at all only a toast is shown, and the badge keeps its state.
					XToast.showToast(R.string.router_update_get_version_failed, XToast.LENGTH_SHORT);
				} else {
					CompareResult result = VersionUtil.compareVersion(romVersion, ROUTER_DRAGON_EYE_LOWEST_SUPPORT_VERSION);// 当前固件支持自动下载升级功能.
					if (result == CompareResult.MORE_THAN || result == CompareResult.EQUALS) {
						DHCPInfo dhcpInfo = new DHCPInfo();
						dhcpInfo = SystemUtil.getDHCPInfo(RouterManagerActivity.this);
						String ip = dhcpInfo.getServerAddress();
						RouterUbusLoginResponse login = new RouterUbusLoginResponse();
						routerUbusManager.getRouterVersion(ip);
						RouterUbusAutoUpGradeResponse getupdateResponse = new RouterUbusAutoUpGradeResponse();
						routerUbusManager.getRouterVersion(ip);
						getupdateResponse = routerUbusManager.getRouterAutoUpGradeInfo(sessionId, ip);
						if(getupdateResponse.getFwCanUpgrade() == 0){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									routerRomUpdateTip.setVisibility(View.VISIBLE);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									routerRomUpdateTip.setVisibility(View.INVISIBLE);
								}
							});
						}
					} else {
						if(routerBasicInfo == null || !routerBasicInfo.isSuccess() || TextUtils.isEmpty(romVersion) || TextUtils.isEmpty(romProductType)){
							// The callback runs on the UI thread; checkRouterRomVersion() starts
							// its own thread for the network call.
							getRouterBasicInfo(false, new CallBack() {
								@Override
								public void callBack(String version, String productType) {
									if(TextUtils.isEmpty(version) || TextUtils.isEmpty(productType)){
										XToast.showToast(R.string.get_router_info_failed_tip, XToast.LENGTH_SHORT);					
									} else {
										checkRouterRomVersion();
									}
								}
							});
						} else {
							checkRouterRomVersion();
						}
					}					
				}
			}
		}).start();
	}
	
	/**
	 * Badge-only server check. With status 0 and a non-empty latest code, romVersion is compared
	 * with the formatted latest version: LESS_THAN shows the badge and any other result hides it.
	 * Status -3 hides it, and other statuses, failed responses or exceptions leave the badge as it
	 * was.
	 */
	private void checkRouterRomVersion(){
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					final RouterLatestVersion LatestVersion = routerManger.getRouterLatestVersionFromServer(romVersion, romProductType);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(LatestVersion.isSuccess()){
								if(LatestVersion.getStatus() == 0 && !TextUtils.isEmpty(LatestVersion.getVersionCode())){
									String latestVersion = LatestVersion.getVersionCode();
									latestVersion = VersionUtil.formatVersion(latestVersion);
									CompareResult result = VersionUtil.compareVersion(romVersion, latestVersion);
									if(result == CompareResult.LESS_THAN){
										routerRomUpdateTip.setVisibility(View.VISIBLE);
									} else {
										routerRomUpdateTip.setVisibility(View.INVISIBLE);	
									}
								} else if(LatestVersion.getStatus() == -3){
									routerRomUpdateTip.setVisibility(View.INVISIBLE);	
								}
							} 
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Blocking server check for the firmware click, so it must run off the UI thread. With isCheck
	 * false it only shows the not-supported toast. Otherwise it fetches the latest version and, if
	 * the router is older, offers the update; the finally block always posts the dismissal of the
	 * checking dialog, even after an exception.
	 */
	private void checkRouterRomVersion(boolean isCheck) {
			try {
				if(!isCheck){
					runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							XToast.showToast(R.string.router_version_code_not_support_tip, XToast.LENGTH_SHORT);
						}
					});
				} else {
					final RouterLatestVersion routerLatestVersion = routerManger.getRouterLatestVersionFromServer(romVersion, romProductType);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(routerLatestVersion.isSuccess()){
								if(routerLatestVersion.getStatus() == 0 && !TextUtils.isEmpty(routerLatestVersion.getVersionCode())){
									String latestVersion = routerLatestVersion.getVersionCode();
									latestVersion = VersionUtil.formatVersion(latestVersion);
									CompareResult result = VersionUtil.compareVersion(romVersion, latestVersion);
									// Older than the server's latest: a custom update prompt is
									// built.
									if(result == CompareResult.LESS_THAN){
										final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(RouterManagerActivity.this).inflate(R.layout.router_update_dialog_layout, null);
										final AlertDialog dlg = new AlertDialog.Builder(RouterManagerActivity.this).create();
										// show() comes first so the AlertDialog installs its own
										// content before the window content is replaced with the
										// custom layout; clearing FLAG_ALT_FOCUSABLE_IM lets the
										// window take input-method focus.
										dlg.show();
										dlg.setCancelable(false);
										dlg.getWindow().setContentView(layout);
										dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
										TextView	versionNew = (TextView) layout.findViewById(R.id.findVersionNew);
										TextView	cancleUpdate = (TextView) layout.findViewById(R.id.updateCancle);
										TextView	updateConfirm = (TextView) layout.findViewById(R.id.updateConfirm);
										versionNew.setText(getString(R.string.router_update_to_newversion, latestVersion));
										cancleUpdate.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												dlg.cancel();										
											}
										});
										updateConfirm.setOnClickListener(new View.OnClickListener() {											
											@Override
											public void onClick(View v) {
												dlg.dismiss();
												// Reuses a progress dialog that is already showing
												// instead of stacking a second one.
												if(progressDialog == null || !progressDialog.isShowing()){
													progressDialog = XProgressDialog.show(RouterManagerActivity.this, R.string.router_update_send_ongoing);
													progressDialog.setCancelable(false);
												}
												new Thread(new Runnable() {
													@Override
													public void run() {
														RouterBaseResponse baseResponse = new RouterBaseResponse();
														// Starts the older update path, then polls
														// getRouterUpdateStatus every 100 ms until the stage
														// reaches flashing or the error count ends the loop.
														baseResponse = routerManger.setRouterUpdate(false);
														if(baseResponse.isSuccess()){
															boolean isOnGoing = true;
															int errorCount = 0;
															boolean isFailed = true;
															// DOWNLOADING_FIRMVARE does not count as an error;
															// any other stage that is not a successful
															// FLUSHING_FIRMVARE does. For example DOWNLOADING,
															// X, DOWNLOADING, X, X (X being another stage) ends
															// as a failure at the third X after five polls.
															// While the stage stays DOWNLOADING, the loop has no
															// time limit.
															while (isOnGoing) {
																RouterUpdateStatus status = routerManger.getRouterUpdateStatus();
																if(status.isSuccess() && status.getStage() == Stage.FLUSHING_FIRMVARE){
																	isOnGoing = false;
																	isFailed = false;
																} else {
																	if(status.getStage() != Stage.DOWNLOADING_FIRMVARE){
																		errorCount++;
																		if(errorCount == 3){
																			isOnGoing = false;
																		}
																	}
																}
																try {
																	Thread.sleep(100);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															}
															// isFailed is cleared only by the FLUSHING_FIRMVARE
															// branch, so leaving through the error count reports
															// failure.
															if(isFailed){
																runOnUiThread(new Runnable() {													
																	@Override
																	public void run() {
																		if(progressDialog != null && progressDialog.isShowing()){
																			progressDialog.dismiss();
																		}
																		XAlertDialog.Builder builder = new XAlertDialog.Builder(RouterManagerActivity.this);
																		builder.setTitle(getString(R.string.global_tip_dialog_title));
																		builder.setMessage(R.string.router_update_failed);
																		builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(DialogInterface dialog, int which) {
																				dialog.dismiss();						
																			}
																		});
																		builder.create().show();												
																	}
																});
															} else {
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		if(progressDialog != null && progressDialog.isShowing()){
																			progressDialog.dismiss();
																		}
																		XAlertDialog.Builder builder = new XAlertDialog.Builder(RouterManagerActivity.this);
																		builder.setTitle(getString(R.string.global_tip_dialog_title));
																		builder.setMessage(R.string.router_update_is_ongoing);
																		builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(DialogInterface dialog, int which) {
																				dialog.dismiss();						
																			}
																		});
																		builder.create().show();
																	}
																});
															}
														} else {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	// In this branch the failure alert is shown only
																	// when the progress dialog was still showing.
																	if(progressDialog != null && progressDialog.isShowing()){
																		progressDialog.dismiss();
																		XAlertDialog.Builder builder = new XAlertDialog.Builder(RouterManagerActivity.this);
																		builder.setTitle(getString(R.string.global_tip_dialog_title));
																		builder.setMessage(R.string.router_update_failed);
																		builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(DialogInterface dialog, int which) {
																				dialog.dismiss();						
																			}
																		});
																		builder.create().show();
																	}										
																}
															});
														}
													}
												}).start();												
											}
										});
									} else {
										// The router is not older than the server's latest
										// version, so nothing is offered.
										XToast.showToast(R.string.router_manager_router_version_is_latest_tip, XToast.LENGTH_SHORT);
									}
								} else if(routerLatestVersion.getStatus() == -3){
									// Status -3 is handled the same way as already having the
									// latest version.
									XToast.showToast(R.string.router_manager_router_version_is_latest_tip, XToast.LENGTH_SHORT);
								} else {
									XToast.showToast(R.string.get_router_info_failed_tip, XToast.LENGTH_SHORT);
								}
							} else {
								XToast.showToast(R.string.get_router_info_failed_tip, XToast.LENGTH_SHORT);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressCheckUpdateDialog != null && progressCheckUpdateDialog.isShowing()) {
							progressCheckUpdateDialog.dismiss();
							}
					}
				});
			}
	}

	/**
	 * Maps the version comparison: LESS_THAN shows the not-supported tip, NONE the failed-info
	 * tip, and every other result opens app management.
	 */
	private void gotoRouterPluginManager(CompareResult compareResult) {
		if (CompareResult.LESS_THAN.equals(compareResult)) {
			XToast.showToast(R.string.router_version_code_not_support_tip, XToast.LENGTH_SHORT);

		} else if (CompareResult.NONE.equals(compareResult)) {
			XToast.showToast(R.string.get_router_info_failed_tip, XToast.LENGTH_SHORT);
		} else {
			Intent intent = new Intent(this, RouterAppManagerActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Formats both byte rates with FileUtil and appends "/S"; posted to the UI thread because the
	 * poller thread calls it.
	 */
	private void refreshRouterRateOnUI(final int uploadRate, final int downloadRate) {
		runOnUiThread(new Runnable() {
			public void run() {
				String uploadRateStr = FileUtil.formateFileSizeUnit(uploadRate, 0) + "/S";
				String downloadRateStr = FileUtil.formateFileSizeUnit(downloadRate, 0) + "/S";

				routerManagerUploadRateTxv.setText(uploadRateStr);
				routerManagerDownloadRateTxv.setText(downloadRateStr);
			}
		});
	}

	/**
	 * Only the thread stored here keeps looping: the loop also checks its own identity, so an
	 * older thread that has been replaced exits even when the flag is true again.
	 */
	private Thread detectRouterSpeedThread;
	private boolean isDetectingRouterSpeed;
	private int detectRouterSpeedInterval = 1000;

	/**
	 * Synchronized with stopDetectRouterSpeed. A poller starts only when none is running; a
	 * stopped thread that is still alive ends at its next check. The first WAN sample comes after
	 * 1 s, then one every detectRouterSpeedInterval ms. A failed reading shows 0 for both rates.
	 */
	private synchronized void startDetectRouterSpeed() {
		// After stopDetectRouterSpeed the flag is false, so a new thread is created even while the
		// old one is still alive; the identity check then makes the old one exit.
		if (!isDetectingRouterSpeed || detectRouterSpeedThread == null || !detectRouterSpeedThread.isAlive()) {

			isDetectingRouterSpeed = true;
			detectRouterSpeedThread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// An InterruptedException from stopDetectRouterSpeed cuts a sleep short and is
					// caught, so the loop comes back here and exits on the cleared flag.
					while (isDetectingRouterSpeed && Thread.currentThread() == detectRouterSpeedThread) {
						RouterTransmissionRate routerTransmissionRate = routerManger.getRouterTransmissionRate(TransmissionConnectType.WAN);
						int uploadRate = 0;
						int downloadRate = 0;
						// A failed reading leaves both rates at 0.
						if (routerTransmissionRate.isSuccess()) {
							uploadRate = routerTransmissionRate.getUploadRate();
							downloadRate = routerTransmissionRate.getDownloadRate();
						}
						refreshRouterRateOnUI(uploadRate, downloadRate);

						try {
							Thread.sleep(detectRouterSpeedInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} // while (isDetectingRouterSpeed) {
				} // run() {
			};

			detectRouterSpeedThread.start();
		}
	}

	private synchronized void stopDetectRouterSpeed() {
		// The flag is cleared before the interrupt, so the woken thread sees false on its next
		// check.
		isDetectingRouterSpeed = false;
		if (detectRouterSpeedThread != null && detectRouterSpeedThread.isAlive()) {
			detectRouterSpeedThread.interrupt();
		}
	}

	/**
	 * Each router action has its own thread and dialog fields; a thread field that is still alive
	 * blocks a second run of the same action.
	 */
	Thread restartRouterThread;
	XProgressDialog restartRouterProgressDialog;
	XAlertDialog restartRouterDialog;
	private Thread getRouterWifiInfoThread;
	private XProgressDialog getRouterWifiInfoProgressDialog;
	XAlertDialog changeWifiPasswordDialog;
	Thread changeWifiPasswordThread;
	
	XProgressDialog changeWifiPasswordProgressDialog;

	/**
	 * Confirm calls restartRouter, and Cancel only closes the dialog.
	 */
	private synchronized void showRestartRouterDialog() {
		if (restartRouterDialog == null || !restartRouterDialog.isShowing()) {
			XAlertDialog.Builder builder = new XAlertDialog.Builder(this);
			builder.setTitle(R.string.global_tip_dialog_title);
			builder.setMessage(R.string.router_manager_restart_router_tip);
			builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
				}
			});
			builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					restartRouter();
				}
			});
			changeWifiPasswordDialog = builder.create();
			changeWifiPasswordDialog.show();
		}
	}

	/**
	 * Password dialog for the Wi-Fi info just read. On confirm: an empty trimmed password is
	 * refused; encryption OTHER is switched to WPA2_PSK; under WPA2_PSK the length must be 8 to
	 * 64, so a 7-character password is refused. A password equal to the current one only closes
	 * the dialog; otherwise it is set on the object and changeWifiPassword runs.
	 */
	private void showChangeWifiPasswordDialog(final RouterWifiInfo routerWifiInfo) {
		if (changeWifiPasswordDialog == null || !changeWifiPasswordDialog.isShowing()) {
			View dialogView = getLayoutInflater().inflate(R.layout.router_change_password_layout, null);
			final EditText passwordET = (EditText) dialogView.findViewById(R.id.routerWifiPasswordET);

			XAlertDialog.Builder builder = new XAlertDialog.Builder(this);
			builder.setTitle(R.string.router_manager_change_password_title);
			builder.setContentView(dialogView);
			// The buttons call dismiss themselves; the validation branches that refuse input do
			// not.
			builder.setAutoDismiss(false);
			builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					String password = passwordET.getText().toString().trim();
					if (TextUtils.isEmpty(password)) {
						XToast.showToast(R.string.router_manager_change_password_is_empty_tip, XToast.LENGTH_SHORT);
						passwordET.requestFocus();
					} else {

						// Changes the passed RouterWifiInfo object itself, before the length rule
						// below is chosen.
						if (routerWifiInfo.getEncryptionType() == EncryptionType.OTHER) {
							routerWifiInfo.setEncryptionType(EncryptionType.WPA2_PSK);
						}

						if (routerWifiInfo.getEncryptionType() == EncryptionType.WPA2_PSK) {
							int len = password.length();
							if (len < 8 || len > 64) {
								XToast.showToast(R.string.router_manager_change_password_format_error_tip, XToast.LENGTH_SHORT);
								passwordET.requestFocus();
								return;
							}
						}

						if (password.equals(routerWifiInfo.getPassword())) {
							dialog.dismiss();
						} else {
							routerWifiInfo.setPassword(password);
							dialog.dismiss();
							changeWifiPassword(routerWifiInfo);
						}

					}
				}
			});
			changeWifiPasswordDialog = builder.create();
			changeWifiPasswordDialog.show();
		}
	}

	/**
	 * Shows a progress dialog and, if no change is running, sends the new password on a worker
	 * thread. On success the connection is dropped and the screen is closed; on failure only a
	 * toast is shown.
	 */
	private synchronized void changeWifiPassword(final RouterWifiInfo routerWifiInfo) {
		// 配置
		if (changeWifiPasswordProgressDialog == null || !changeWifiPasswordProgressDialog.isShowing()) {
			changeWifiPasswordProgressDialog = XProgressDialog.show(RouterManagerActivity.this, getString(R.string.router_manager_changing_password_tip));
		}

		if (changeWifiPasswordThread == null || !changeWifiPasswordThread.isAlive()) {
			changeWifiPasswordThread = new Thread(new Runnable() {
				@Override
				public void run() {

					if (routerWifiInfo.getEncryptionType() == EncryptionType.OTHER) {
						routerWifiInfo.setEncryptionType(EncryptionType.WPA2_PSK);
					}

					// Only the 2.4 GHz band is set here, with the trimmed password from the
					// object.
					final RouterBaseResponse routerBaseResponse = routerManger.setRouterWiFiEncrypt(FrequencyType.TYPE_24G, true, routerWifiInfo
							.getPassword().toString().trim());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (changeWifiPasswordProgressDialog != null && changeWifiPasswordProgressDialog.isShowing()) {
								changeWifiPasswordProgressDialog.dismiss();
							}

							if (routerBaseResponse.isSuccess()) {
								XToast.showToast(R.string.router_manager_change_password_success_tip, XToast.LENGTH_SHORT);
								ConnectionUtil.disConnect(getApplicationContext());
								finish();
							} else {
								XToast.showToast(R.string.router_manager_change_password_failed_tip, XToast.LENGTH_SHORT);
							}
						}
					});
				}
			});

			changeWifiPasswordThread.start();
		}
	}

	/**
	 * Reads the current Wi-Fi info on a worker thread, then opens the password dialog only for a
	 * non-null, successful response.
	 */
	private synchronized void startChangePassword() {
		if (getRouterWifiInfoProgressDialog == null || !getRouterWifiInfoProgressDialog.isShowing()) {
			getRouterWifiInfoProgressDialog = XProgressDialog.show(RouterManagerActivity.this, getString(R.string.router_manager_getting_wifi_info_tip));
		}
		if (getRouterWifiInfoThread == null || !getRouterWifiInfoThread.isAlive()) {
			getRouterWifiInfoThread = new Thread(new Runnable() {
				@Override
				public void run() {
					final RouterWifiInfo routerWifiInfo = routerManger.getRouterWifiInfo();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getRouterWifiInfoProgressDialog != null && getRouterWifiInfoProgressDialog.isShowing()) {
								getRouterWifiInfoProgressDialog.dismiss();
							}

							if (routerWifiInfo != null && routerWifiInfo.isSuccess()) {
								showChangeWifiPasswordDialog(routerWifiInfo);
							} else {
								XToast.showToast(R.string.router_manager_get_wifi_info_failed_tip, XToast.LENGTH_SHORT);
							}
						}
					});
				}
			});
			getRouterWifiInfoThread.start();
		}
	}

	/**
	 * Sends setRouterReset(1) on a worker thread unless a restart thread is still alive; on
	 * success it disconnects and closes the screen, otherwise it shows a failure toast.
	 */
	private synchronized void restartRouter() {
		if (restartRouterThread == null || !restartRouterThread.isAlive()) {

			if (restartRouterProgressDialog == null || !restartRouterProgressDialog.isShowing()) {
				restartRouterProgressDialog = XProgressDialog.show(RouterManagerActivity.this, getString(R.string.router_manager_restarttting_router_tip));
			}

			restartRouterThread = new Thread(new Runnable() {
				@Override
				public void run() {
					final RouterBaseResponse routerBaseResponse = routerManger.setRouterReset(1);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (restartRouterProgressDialog != null && restartRouterProgressDialog.isShowing()) {
								restartRouterProgressDialog.dismiss();
							}

							if (routerBaseResponse.isSuccess()) {
								ConnectionUtil.disConnect(getApplicationContext());
								XToast.showToast(R.string.router_manager_restart_router_success_tip, XToast.LENGTH_SHORT);
								finish();
							} else {
								XToast.showToast(R.string.router_manager_restart_router_failed_tip, XToast.LENGTH_SHORT);
							}
						}
					});
				}
			});

			restartRouterThread.start();
		}
	}

	/**
	 * Starts the rate animation, then on a worker thread authenticates with the router using the
	 * credentials saved for this device key; when either saved field is empty it uses the
	 * logged-in user's name and password and the connected device's id instead. Only a successful
	 * authentication restarts the SSID read and the rate poller. Exceptions are dropped and the
	 * database helper is always closed.
	 */
	@Override
	public void onDeviceConnected(final Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		routerManagerRateView.startAnim();
		new Thread() {
			public void run() {
				DeviceSqliteHelper pcDeviceSqliteHelper = null;
				try {
					pcDeviceSqliteHelper = new DeviceSqliteHelper(getApplicationContext());
					
					// Devices that have no saved record skip authentication entirely.
					if (pcDeviceSqliteHelper.hasData(curConnectedDevice.getKey())) {
						Device curPCDeviceSaved =  pcDeviceSqliteHelper.getByKey(curConnectedDevice.getKey());
						
						RouterManger routerManger = RouterManger.getInstance(getApplicationContext());
						String userName = curPCDeviceSaved.getDeviceUserName();
						String userPassword = curPCDeviceSaved.getDevicePassword();
						String routerID = curPCDeviceSaved.getKey();
						if (userName == null || userName.equals("") ||
								userPassword == null || userPassword.equals("")) {
							userName = global.getUser().getUserName();
							userPassword = global.getUser().getPassword();
							// In the fallback the router id becomes the numeric id of the
							// connected device, not the saved key.
							routerID = String.valueOf(global.getCurConnectedDevice().getId());
						}
						RouterResponseType responseType = routerManger.authentication(routerID, userName, userPassword);
						if (responseType == RouterResponseType.SUCCESS) {
							getWifiInfo();
							startDetectRouterSpeed();
						}
					}
				} catch (Exception e ) {
				} finally {
					if (pcDeviceSqliteHelper != null) {
						pcDeviceSqliteHelper.close();
					}
				}
			}
		}.start();
	}

	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
		routerManagerRateView.stopAnim();
		stopDetectRouterSpeed();
	}
	
	/**
	 * getRouterBasicInfo calls this on the UI thread with the current field values, which may be
	 * null or left from an earlier read.
	 */
	private interface CallBack{
		void callBack(String version, String productType);
	}
}
