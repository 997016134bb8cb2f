/*
 * Runs the settings screen: toggles for photo pass, upload-only-on-Wi-Fi and the no-network PC
 * link, plus rows that open other screens. onCreate keeps a snapshot Setting from Global, and each
 * onResume loads a fresh Setting into `setting` and the buttons. Toggle taps edit `setting` and
 * the button at once and push the value to Global on a background thread; onPause writes `setting`
 * to storage when it differs from the snapshot. Turning the no-network link on or off runs
 * APManager work on a static background thread, and its status callbacks update the views through
 * runOnUiThread only while the static live flag is set.
 */
package com.priviren.xcloud.activity;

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
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.manager.APManager;
import com.priviren.xcloud.manager.VersionUpdateManager;
import com.priviren.xcloud.type.ConnectXCloudAPResult;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.SettingUtil;

import java.io.File;

/**
 * Acts as the click handler for every row and button, and as the listener for AP changes and PC
 * connect or disconnect events from Global.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, APManager.OnAPChangedListener, OnPCConnectChangedListener {
	private Context context;
	private RelativeLayout userInfoLayout;
	private RelativeLayout deviceManagerLayout;
	private RelativeLayout neighborLayout;
	private RelativeLayout updateAppLayout;
	private RelativeLayout guideLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout praiseLayout;
	private RelativeLayout photoSourceLayout;
	
	private TextView photoNameTxv;//照片目录名
	private TextView nonetConnDesTxv; //无网联描述
	
	private ImageButton photoSetBtn;
	private ImageButton onlyWifiBtn;
	private ImageButton nonetConnBtn;//无网联开关
	/**
	 * Mirrors the photo pass button; onClick flips this value, not the one stored in `setting`.
	 */
	private boolean photoIsChecked = false;
	/**
	 * Mirrors the only-Wi-Fi button; changeWifi derives the new state by negating it.
	 */
	private boolean onlyWifiIsChecked = false;

	private Global global;
	/** xCloud相冊地址*/
	private String xCloudPath = FileUtil.getSDCardPath() + "/xCloud/photo";
	/** 无网联开关状态， true 表示开启，false 表示关闭*/
	private boolean noNetConnIsChecked = false;
	private Setting setting;
	private Setting tempSetting;
	/** 界面是否存活，用于判断是否继续执行回调*/
	private static volatile boolean thisAcIsOnLive = false;
	/**
	 * Static, so all instances share them; a new open or close thread starts only when the
	 * previous one is null or has finished, so at most one of each runs at a time.
	 */
	private static Thread noNetConnOffThread, noNetConnOpenThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.setting_layout);
		super.onCreate(savedInstanceState);
		
		context = this;
		resources = getResources();
		global = Global.getInstance();
		// Snapshot of the stored settings; onPause compares it with the edited copy to decide
		// whether to write to storage, and refreshes it after each write.
		tempSetting = global.getSettingClone();
		
		initView();
		setViewListener();
		
		// Paired with the unregister calls in onDestroy so the singleton and Global stop calling
		// back into a destroyed screen.
		APManager.getInstance(this).registerOnAPChangedListener(this);
		global.registerOnPCConnectChangedListener(this);
	}
	
	private void loadData() {
		// Runs on every onResume and replaces any Setting edited before the pause; the boolean
		// fields are reset from it so later taps flip from the stored values.
		setting = global.getSettingClone();
		if (setting != null) {
			//load photo set
			setChecked(photoSetBtn, setting.isPhotoPass());
			photoIsChecked = setting.isPhotoPass();
			//load only Wi-Fi set
			setChecked(onlyWifiBtn, setting.isOnlyWifi());
			onlyWifiIsChecked = setting.isOnlyWifi();
			//load nonet connItem
			setChecked(nonetConnBtn, setting.isNoNetConnOpen());
			noNetConnIsChecked = setting.isNoNetConnOpen();
			// The description changes only while the mode is on; when it is off, the text is left
			// as it already was.
			if (noNetConnIsChecked && global.isConnected()) {
				nonetConnDesTxv.setText(R.string.ap_conn_pc_success);
			} else if (noNetConnIsChecked && !global.isConnected()) {
				nonetConnDesTxv.setText(R.string.ap_disconn_pc);
			}
			
			
			//load photo path
			String observerPath = setting.getObserverPath();
			// The label changes only when the path is non-empty and names an existing, visible
			// directory; otherwise it keeps its current text.
			if (!TextUtils.isEmpty(observerPath)) {
				File file = new File(observerPath);
				if (null != file && file.exists() && file.isDirectory() && !file.isHidden()) {
					// The app's own photo folder shows the app name; any other folder, such as one
					// ending in "/DCIM/Camera", shows whatever FileUtil.getFileName returns for
					// it.
					if (xCloudPath.equals(observerPath)) {
						photoNameTxv.setText(R.string.app_name);
					} else {
						String name = FileUtil.getFileName(observerPath); // 文件夾名稱
						photoNameTxv.setText(name);
					}
				}
			}
		}
	}
	
	/**
	 * Swaps only the background drawable; callers must update the matching boolean field
	 * themselves to keep it in step.
	 */
	private void setChecked(ImageButton setBtn, boolean isChecked) {
		if (isChecked) {
			setBtn.setBackgroundResource(R.drawable.setting_choose_btn_bg);
		} else {
			setBtn.setBackgroundResource(R.drawable.setting_unchoose_btn_bg);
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
	}
	
	private void initView() {
		userInfoLayout = (RelativeLayout)findViewById(R.id.userInfoLayout);
		photoSetBtn = (ImageButton)findViewById(R.id.photoSetBtn);
		nonetConnBtn = (ImageButton)findViewById(R.id.nonetConnBtn);
		photoNameTxv = (TextView)findViewById(R.id.photoNameTxv);
		deviceManagerLayout = (RelativeLayout)findViewById(R.id.deviceManagerLayout);
		neighborLayout = (RelativeLayout)findViewById(R.id.neighborLayout);
		photoSourceLayout = (RelativeLayout)findViewById(R.id.photoSourceLayout);
		onlyWifiBtn = (ImageButton)findViewById(R.id.onlyWifiBtn);
		updateAppLayout = (RelativeLayout)findViewById(R.id.updateAppLayout);
		guideLayout = (RelativeLayout)findViewById(R.id.guideLayout);
		aboutLayout = (RelativeLayout)findViewById(R.id.aboutLayout);
		praiseLayout = (RelativeLayout)findViewById(R.id.praiseLayout);
		nonetConnDesTxv = (TextView) findViewById(R.id.nonetConnDesTxv);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is static, so clearing it here silences AP status callbacks for every instance
		// until some instance resumes again.
		thisAcIsOnLive = false;
		APManager.getInstance(this).unregisterOnAPChangedListener(this);
		global.unregisterOnPCConnectChangedListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		thisAcIsOnLive =true;
		loadData();
	}	 
	
	@Override
	protected void onPause() {
		super.onPause();
		// Tourists never persist settings; their changes live only in `setting` and Global.
		if(!global.isTourist()) {
			//如果用戶修改設置
			if(settingHasChange()) {
				// The long returned by the update is only logged.
				long id = SettingUtil.getInstance(this).updateSettingById(setting);
				Log.i("xCloud", "save Setting " + " id = " + id + ", setting is" + setting);
				// The saved object becomes the new snapshot, so a later pause with no further
				// edits does not write again.
				tempSetting = setting;
			}
		}
	}
	
	/**
	 * 判断设置是否有改变
	 */
	private boolean settingHasChange() {
		// The no-network state is not compared, so toggling it alone never triggers a save here;
		// the XOR on remember-login gives the same result as !=.
		return tempSetting.isOnlyWifi() != setting.isOnlyWifi() || tempSetting.isPhotoPass() != setting.isPhotoPass() || (tempSetting.isRememberLogin() ^ setting.isRememberLogin());
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.userInfoLayout: //用户信息
			intent = new Intent(SettingActivity.this, UserInfoActivity.class);
			startActivity(intent);
			break;
			
		case R.id.deviceManagerLayout: //设备管理
			intent = new Intent(SettingActivity.this, DeviceManagerActivity.class);
			startActivity(intent);
			break;

		case R.id.neighborLayout: //邻居
			intent = new Intent(SettingActivity.this, XCloudNeighborActivity.class);
			startActivity(intent);
			break;
			
		case R.id.nonetConnBtn: //无网联开关
			// True when the mode is currently off, so the tap starts connecting; when the mode is
			// on, false is passed on and becomes the new checked state once the stop succeeds.
			boolean nonetConnIsOff = !noNetConnIsChecked;
			if(nonetConnIsOff) {
				openNoNetConn();
			} else {
				offNoNetConn(nonetConnIsOff);
			}
			break;
			
		case R.id.onlyWifiBtn: //仅在Wi-Fi下上传
			if (global.isTourist()) {
				Toast.makeText(this, R.string.tourist_cant_dothis, Toast.LENGTH_SHORT).show();
				return;
			}
			// Reads Global, not onlyWifiIsChecked: turning the option off asks for confirmation
			// first, while turning it on goes straight to changeWifi.
			boolean onlyWifiIschang = global.isOnlyWifi();
			if(onlyWifiIschang){
				showChangeWifiDialog(context, onlyWifiIschang);
			}else{
				changeWifi();
			}
			break;
		case R.id.photoSetBtn: //照片设置开关
			if (global.isTourist()) {
				Toast.makeText(this, R.string.tourist_cant_dothis, Toast.LENGTH_SHORT).show();
				return;
			}
			// Local state and the button change at once; only the Global update runs on a
			// background thread.
			boolean isCheck = !photoIsChecked;
			//--- 更新數據源
			setting.setPhotoPass(isCheck);
			//--- 更新界面
			setChecked(photoSetBtn, isCheck);
			photoIsChecked = isCheck;
			//--- 更新全局
			final boolean flag = isCheck;
			new Thread() {public void run() {global.setPhotoPass(flag);};}.start();
			break;
		case R.id.photoSourceLayout: //照片源
			if (global.isTourist()) {
				Toast.makeText(this, R.string.tourist_cant_dothis, Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent(SettingActivity.this, PhotoSourceActivity.class);
			startActivity(intent);
			break;
			
		case R.id.updateAppLayout:
			VersionUpdateManager vManager = new VersionUpdateManager(this);
			vManager.defaultUpdateApp(false);
			break;
			
		case R.id.guideLayout: //引导页
			intent = new Intent(SettingActivity.this, GuideFlyActivity.class);
			intent.setAction("2");
			startActivity(intent);
			break;
			
		case R.id.praiseLayout: //评价
			// startActivity throws when no app can handle the store link, and that case ends in
			// the toast.
			try {
				String packageName = getPackageName();
				Uri uri = Uri.parse("https://market.android.com/details?id=" + packageName);
				Intent markeIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(markeIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.praise_no_market, Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.aboutLayout: //关于我们
			intent = new Intent(SettingActivity.this, AboutUsActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Asks for confirmation; OK stops the AP on a background thread and only then sets the
	 * description, flag, Global and button on the UI thread to `flag`, which the single caller
	 * passes as false.
	 */
	private void offNoNetConn(final boolean flag) {
		AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
		builder.setMessage(R.string.off_nonet_conn_msg);
		builder.setTitle(R.string.off_nonet_conn_title);
		builder.setPositiveButton(R.string.app_ok_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// If an earlier stop is still running, OK just closes the dialog and starts
				// nothing.
				if(noNetConnOffThread == null || !noNetConnOffThread.isAlive()) {
						noNetConnOffThread = new Thread(){
						public void run(){
							APManager.getInstance(SettingActivity.this).stopAP();
							
							SettingActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(SettingActivity.this, R.string.nonet_conn_off_success_tip, Toast.LENGTH_SHORT).show();
									nonetConnDesTxv.setText(R.string.nonet_conn_desc);
									noNetConnIsChecked = flag;
									global.setNoNetConnOpen(noNetConnIsChecked);
									setChecked(nonetConnBtn, flag);
								}
							});
							}
						};
						noNetConnOffThread.start();
				} 
			}
		});
		builder.setNegativeButton(R.string.app_cancel_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Skips showing the dialog while the activity is finishing.
		if (this != null && !this.isFinishing()) {
			builder.create().show();
		}
	}
	
	private void openNoNetConn() {
		// Taps made while a connect attempt is still running are ignored; progress is reported
		// through onConnectXCloudAPListener.
		if(noNetConnOpenThread == null || !noNetConnOpenThread.isAlive()) {
			noNetConnOpenThread = new Thread(){
				public void run() {
					APManager.getInstance(SettingActivity.this).startConnectXCloudAP(onConnectXCloudAPListener);
				}
			};
			noNetConnOpenThread.start();
		}
	}
	
	/**
	 * Information only: OK just closes the dialog and changes no state.
	 */
	private void pcNotOpen() {
		AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
		builder.setMessage(R.string.pc_not_open_msg);
		builder.setTitle(R.string.pc_not_open_title);
		builder.setPositiveButton(R.string.app_ok_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (this != null && !this.isFinishing()) {
			builder.create().show();
		}
	}
	
	/**
	 * Each status is dropped unless the live flag is set; all branches post their view changes to
	 * the UI thread.
	 */
	private APManager.OnConnectXCloudAPListener onConnectXCloudAPListener = new APManager.OnConnectXCloudAPListener() {
		@Override
		public void onConnectStatusChanged(ConnectXCloudAPResult connectXCloudAPResult) {
			if(thisAcIsOnLive) {
				switch (connectXCloudAPResult) {
				case RESULT_OPENING_WIFI:  //Wifi 开启中
					SettingActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							nonetConnDesTxv.setText(getString(R.string.wifi_is_opening));
						}
					});
					break;

				case RESULT_OPEN_WIFI_FAILED: // 开启Wifi 失败
					SettingActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reconnectionDevice(R.string.ap_open_wifi_fail_msg);
						}
					});
					break;

				case RESULT_CONNECTING_XCLOUD_AP: //xCloud AP 连接中
					SettingActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							nonetConnDesTxv.setText(getString(R.string.ap_conn_xcloud_ap));
						}
					});
					break;

				case RESULT_CONNECT_XCLOUD_AP_FAILED: //xCloud AP 连接失败
					SettingActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reconnectionDevice(R.string.ap_conn_ap_fail_msg);
						}
					});
					break;

				// No AP found: the description is reset and the PC-not-open dialog shown, with no
				// call to stopAP on this path.
				case RESULT_NO_XCLOUD_AP: //没有找到 xCloud AP
					SettingActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							nonetConnDesTxv.setText(R.string.nonet_conn_desc);
							pcNotOpen();
						}
					});
					break;

				case RESULT_CONNECTING_XCLOUD_SERVER: // 无网联连接pc中
					SettingActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							nonetConnDesTxv.setText(getString(R.string.ap_waiting_for_conn_pc));
						}
					});
					break;
					
				case RESULT_CONNECT_XCLOUD_SERVER_SUCCESS: //无网联连接pc成功
					SettingActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							nonetConnDesTxv.setText(getString(R.string.ap_conn_pc_success));
							// Flips the flag instead of setting it; attempts start from the off
							// state, whether from a tap or a retry, so success normally turns the
							// mode on.
							noNetConnIsChecked = !noNetConnIsChecked;
							global.setNoNetConnOpen(noNetConnIsChecked);
							setChecked(nonetConnBtn, noNetConnIsChecked);
						}
					});
					break;
				case RESULT_CONNECT_XCLOUD_SERVER_FAILED: // 无网联连接pc失败
					SettingActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reconnectionDevice(R.string.connection_reconnect_failed_msg);
						}
					});
					break;

				default:
					break;
				}

			}
		}
		
	};
	
	/**
	 * Failure dialog offering a retry; if the user does not retry, the description is reset and
	 * the AP stopped.
	 */
	private void reconnectionDevice(int infoId) {
		// A one-element array so the anonymous listeners can share a flag they can change.
		final boolean[] retrying = {false};
		AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
		builder.setMessage(infoId);
		builder.setTitle(R.string.connection_reconnect_failed_title);
		builder.setPositiveButton(R.string.try_again_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Set before dismiss() because dismissing fires the dismiss listener, which would
				// otherwise stop the AP that the retry is about to use.
				retrying[0] = true;
				dialog.dismiss();
				openNoNetConn();
			}
		});
		builder.setNegativeButton(R.string.app_cancel_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				nonetConnDesTxv.setText(R.string.nonet_conn_desc);
				APManager.getInstance(SettingActivity.this).stopAP();
			}
		});
		AlertDialogExp dialog = builder.create();
		// Fires however the dialog closes, including after either button, so the description reset
		// and stopAP run every time unless try again was tapped.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (!retrying[0]) {
					nonetConnDesTxv.setText(R.string.nonet_conn_desc);
					APManager.getInstance(SettingActivity.this).stopAP();
				}
			}
		});
		if (this != null && !this.isFinishing()) {
			dialog.show();
		}
	}
	
	/** 点击重置按钮，弹出提示框*/
	private void showResetDefaultCameraDialog(final Context context) {	
		if(context != null) {			
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
			builder.setMessage(R.string.sure_reset_camera_default_msg);
			builder.setTitle(R.string.sure_reset_camera_default_title);
			builder.setPositiveButton(R.string.app_ok_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					//更新数据源
					if(global.getDefaultCamera() == 0){  //0 为默认相机
						Toast.makeText(context, SettingActivity.this.getString(R.string.reset_camera_default_success_tip), Toast.LENGTH_SHORT).show();
					} else {
						global.setDefaultCamera(0);
						Setting setting = global.getSettingClone();
						// Global changes first, then the stored row for that Setting id; the toast
						// appears only if the update reports more than 0 rows, e.g. 1.
						if(SettingUtil.getInstance(context).updateCameraDefault(setting.getId(), 0) > 0){ //重置为默认相机
							Toast.makeText(context, SettingActivity.this.getString(R.string.reset_camera_default_success_tip), Toast.LENGTH_SHORT).show();
						}
						Log.i("xCloud", "SettingActivity: set Setting's isXcloudDefaultCamera  = false, setting is" + setting);
					}
				}
			});
			builder.setNegativeButton(R.string.app_cancel_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			if(this != null && !this.isFinishing()) {
				builder.create().show();
			}
		}
	}
	
	/**
	 * Flips only-Wi-Fi; turning it on shows a non-cancelable progress dialog, turning it off shows
	 * none.
	 */
	private void changeWifi() {
		final boolean flag = !onlyWifiIsChecked; 
		ProgressDialog progressDialog = null;
		long startTime = System.currentTimeMillis();
		if (flag) {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.global_operating));
			progressDialog.setCancelable(false);
		}
		final ProgressDialog dialog = progressDialog;
		//--- 更新數據源
		setting.setOnlyWifi(flag);
		//--- 更新界面
		setChecked(onlyWifiBtn, flag);
		onlyWifiIsChecked = flag;
		//--- 更新全局
		long endTime = System.currentTimeMillis();
		// Covers only the quick local updates above, not any Global work.
		final long time = endTime - startTime;
		new Thread() {
			public void run() {
				// Example: turning on with time = 2 ms sleeps 1000 ms before the Global update, so
				// the progress dialog stays up for at least a second; turning off skips the wait.
				if(time < 1000 && flag) {
					try {
						// 为了让progressDialog显示更长时间
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				global.setOnlyWifi(flag);
				// The dialog is null when turning off, so there is nothing to dismiss in that
				// case.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}.start();
	}
	/**
	 * Confirmation shown before turning only-Wi-Fi off; OK calls changeWifi, which flips
	 * onlyWifiIsChecked.
	 */
	private void showChangeWifiDialog(Context context,boolean onlyWiFi){
		if(context != null) {			
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
			builder.setMessage(R.string.setting_chang_wifi_tip);
			builder.setTitle(null);
			builder.setPositiveButton(R.string.app_ok_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					changeWifi();
				}
			});
			builder.setNegativeButton(R.string.app_cancel_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			if(this != null && !this.isFinishing()) {
				builder.create().show();
			}
		}
	}
	
	@Override
	public void onAPChanged() {
		if(thisAcIsOnLive) {
			SettingActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setChecked(nonetConnBtn, global.isNoNetConnOpen());
					noNetConnIsChecked = global.isNoNetConnOpen();
					if(noNetConnIsChecked) {
						nonetConnDesTxv.setText(R.string.ap_conn_pc_success);
					} else {
						nonetConnDesTxv.setText(R.string.nonet_conn_desc);
					}
				}
			});
			
		}
	}

	@Override
	public void onPCConected(PCDevice curConnectedPCDevice) {
		// Updates only when the mode is on and Global reports a connection.
		if(global.isNoNetConnOpen() && global.isConnected() && this != null && !this.isFinishing()) {
			SettingActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					nonetConnDesTxv.setText(R.string.ap_conn_pc_success);
				}
			});
		} 
	}

	@Override
	public void onPCDisconnect() {
		// Shows the disconnected text only while the mode is still on, so turning the mode off
		// does not show it.
		if(global.isNoNetConnOpen() && !global.isConnected() && this != null && !this.isFinishing()) {
			SettingActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					nonetConnDesTxv.setText(R.string.ap_disconn_pc);
				}
			});
		}
		
	}

}
