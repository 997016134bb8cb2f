/*
 * Settings screen fragment that holds the only-Wi-Fi transfer toggle, store rating, update check,
 * guide, about and log-out actions. Its setting is a copy taken from Global in onResume. Toggling
 * changes that copy at once and updates Global on a worker thread, and onPause writes the copy to
 * storage when only-Wi-Fi differs from the last saved snapshot. The fragment listens to Global for
 * login session and status events, and each one re-runs refreshUnLoginUIOnUI. That method hides
 * the log-out button for tourists and during auto-login. It registers in onActivityCreated and
 * unregisters in onDestroy.
 */
package com.priviren.xcloud.widget.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.OnLoginSessionChangedListener;
import com.priviren.xcloud.interfaces.OnLoginStatusChangedListener;
import com.priviren.xcloud.services.impl.VersionUpdateManager;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.activity.AboutActivity;
import com.priviren.xcloud.widget.activity.GuideActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

/**
 * 云设置页面
 */
public class SettingFragment extends BaseFragment implements
		android.view.View.OnClickListener, OnLoginSessionChangedListener,OnLoginStatusChangedListener {

	private ToggleButton settingOnlyWifiTransferToggleBtn;
	private Button settingPraiseBtn;
	private Button settingCheckUpdateBtn;
    private Button settingGuideBtn;
    private Button settingAboutBtn;
    private Button settingUnLoginBtn;
	
	private Activity activity;
	
	private Setting setting;
	
	private Setting tempSetting;
	
	/**
	 * 云文件外部总控
	 */
	private Global global = Global.getInstance();
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// activity is cached here. Dialogs, threads and refreshUnLoginUIOnUI use it, and
		// refreshUnLoginUIOnUI does nothing while it is still null.
		activity = this.getActivity();
		global.registerOnLoginSessionChangedListener(this);
		global.registerOnLoginStatusChangedListener(this);
        // Snapshot of the saved setting. settingHasChange compares against it; onPause renews it
        // after each save, as the menu lives as long as the home screen.
        tempSetting = global.getSettingClone();
        refreshUnLoginUIOnUI();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_layout,null);
		settingOnlyWifiTransferToggleBtn = (ToggleButton) view.findViewById(R.id.settingOnlyWifiTransferToggleBtn);
        settingOnlyWifiTransferToggleBtn.setOnClickListener(this);
        settingAboutBtn = (Button) view.findViewById(R.id.settingAboutBtn);
        settingAboutBtn.setOnClickListener(this);
        settingPraiseBtn = (Button) view.findViewById(R.id.settingPraiseBtn);
        settingPraiseBtn.setOnClickListener(this);
        settingCheckUpdateBtn = (Button) view.findViewById(R.id.settingCheckUpdateBtn);
        settingCheckUpdateBtn.setOnClickListener(this);
        settingGuideBtn = (Button) view.findViewById(R.id.settingGuideBtn);
        settingGuideBtn.setOnClickListener(this);
        settingUnLoginBtn = (Button) view.findViewById(R.id.settingUnLoginBtn);
        settingUnLoginBtn.setOnClickListener(this);
		return view;
	}

	
	

	@Override
	public void onDestroy() {
		global.unregisterOnLoginSessionChangedListener(this);
		global.unregisterOnLoginStatusChangedListener(this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		 // Tourists never persist settings. After a save the snapshot is replaced, so pausing
		 // again without a new toggle writes nothing.
		 if (!global.isTourist() && settingHasChange()) {
		  	//保存设置
		  	long id = SettingUtil.getInstance(activity.getApplicationContext()).updateSettingById(setting);
		  	Log.d("xCloud", "save Setting  id = " + id + ", setting is" + setting);
		  	tempSetting = setting;
		 }
	}
	
	/**
	 * Only the only-Wi-Fi flag is compared, so changes to any other Setting field do not trigger a
	 * save.
	 */
	private boolean settingHasChange() {
		return (!(tempSetting.isOnlyWifi() == setting.isOnlyWifi()));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}
	
	private void loadData() {
		//加载设置
		setting = global.getSettingClone();
        if (setting != null) {
        	settingOnlyWifiTransferToggleBtn.setChecked(setting.isOnlyWifi());
        }
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.settingOnlyWifiTransferToggleBtn: {
            // The ToggleButton has already flipped itself on click. Resetting it to Global's
            // current value makes isChecked in changeWifi reflect the real state rather than the
            // click. Example: only-Wi-Fi is on, the user taps, the button flips to off, and this
            // line sets it back to on.
            boolean temp = global.isOnlyWifi();
            settingOnlyWifiTransferToggleBtn.setChecked(temp);
			if (global.isTourist()) {
				XToast.showToast(R.string.tourist_cant_dothis,Toast.LENGTH_SHORT);
			} else {
				// Turning only-Wi-Fi off asks for confirmation first. Turning it on goes straight
				// to changeWifi.
				if (temp) {
					//需要提示
					showChangeWifiDialog(activity, temp);
				} else {
					changeWifi();
				}
			}
			break;
		}
		case R.id.settingPraiseBtn: {
			// The market: scheme is tried first. If startActivity throws, for example because no
			// app handles that scheme, the same details page is opened as a web address. If that
			// also throws, a toast is shown.
			try {
				 String packageName = getActivity().getPackageName();
				Uri marketUri = Uri.parse("market://details?id="+packageName);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri); 
				startActivity(marketIntent); 
			} catch (Exception e) {
				try {
					String packageName = getActivity().getPackageName();
					Uri marketUri = Uri.parse("https://market.android.com/details?id="+packageName);
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri); 
					startActivity(marketIntent); 
				} catch (Exception e1) {
					// 没有安装市场
					e1.printStackTrace();
					XToast.showToast(R.string.setting_praise_no_market, Toast.LENGTH_SHORT);
				}
			}
			break;
		}
		case R.id.settingCheckUpdateBtn: {
			//检测更新
			VersionUpdateManager versionUpdateManager = new VersionUpdateManager(activity);
			versionUpdateManager.defaultUpdateApp(false);
			break;
		}
		
		case R.id.settingGuideBtn: {
            Intent intent = new Intent(activity, GuideActivity.class);
            intent.setAction("2");
            startActivity(intent);
            break;
		}
		
		case R.id.settingAboutBtn: {
            Intent intent = new Intent(activity, AboutActivity.class);
            startActivity(intent);
	        break;
		}
		
		// Ignored for tourists. Blocked with a toast while connecting, reconnecting or logging in.
		case R.id.settingUnLoginBtn: {
            unloginAndRefreshUI();
	        break;
		}
		default: {
			break;
		}
		}
	}
	
	private void showChangeWifiDialog(Context context, final boolean temp) {
		if(context != null){
			XAlertDialog.Builder builder = new XAlertDialog.Builder(context);
			builder.setMessage(R.string.setting_chang_wifi_tip);
            builder.setTitle(getString(R.string.off_only_wifi_dialog_title));
            
            builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										changeWifi();
									}

								});
            
            builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
            
            if (activity != null && !activity.isFinishing()) {
                builder.create().show();
            }
		}
	}
	
	private void changeWifi() {
        boolean flag;
        // The new value is the opposite of the checked state that onClick restored. A checked
        // button means only-Wi-Fi is on, so flag becomes false.
        if (settingOnlyWifiTransferToggleBtn.isChecked()) {
        	flag = false;
        } else {
        	flag = true;
        }
        
        XProgressDialog openProgressDialog = null;
        final long beginTime = System.currentTimeMillis();
        // The progress dialog appears only when enabling. The confirmation dialog already covers
        // the disabling path.
        if (flag) {
        	openProgressDialog = XProgressDialog.show(activity, getString(R.string.only_wifi_opening_des));
	        openProgressDialog.setCancelable(false);
        }
        
        final XProgressDialog progressDialog = openProgressDialog;
        final boolean flag1 = flag;

        // Only the local copy is changed here. onPause compares it with tempSetting and persists
        // it.
        setting.setOnlyWifi(flag);
        settingOnlyWifiTransferToggleBtn.setChecked(flag);
        
        // The time is measured right after showing the dialog, so time1 is almost always under
        // 1000. Enabling therefore sleeps a full second and the dialog stays visible at least that
        // long. Example: time1 = 3 and flag1 = true, so the thread sleeps 1000 ms before updating
        // Global.
        long endTime = System.currentTimeMillis();
        long time = endTime - beginTime;
        final long time1 = time;
        
        new Thread() {
        	@Override
        	public void run() {
        		//开启时至少延迟1秒
                if (time1 < 1000L && flag1) {
                	try {
						this.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
                
            	global.setOnlyWifi(flag1);
                if (progressDialog != null && progressDialog.isShowing()) {
                	progressDialog.dismiss();
                }
        	}
        }.start();
	}
	
	/**
	 * Kept so that a second tap while a log-out is still running does not start another one.
	 */
	private Thread unloginThread;
	private void unloginAndRefreshUI(){
		if(!global.isTourist()){
			if (global.isConnecting() || global.isReconnecting() || global.isLogining()) {
				XToast.showToast(R.string.login_cant_unlogin_because_connecting_tip,Toast.LENGTH_SHORT);
			}else{
				//注销Thread正在运行中，走不下去
				if (unloginThread == null || !unloginThread.isAlive()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The progress dialog is created only if none is showing, so repeated
							// taps do not stack dialogs.
							if(unloginProgressDialog == null || !unloginProgressDialog.isShowing()){
								unloginProgressDialog = XProgressDialog.show(activity, activity.getString(R.string.xcloud_unlogin_dialog_text));
							}
						}
					});
					// Logs out off the UI thread, dismisses the dialog on the UI thread, then
					// refreshes the button and switches the main screen mode. The cast assumes the
					// host Activity is a MainActivity.
					unloginThread = new Thread() {
						@Override
						public void run() {
							ConnectionUtil.unLogin(getActivity());
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (unloginProgressDialog != null && unloginProgressDialog.isShowing()) {
										unloginProgressDialog.dismiss();
									}
								}
							});
							refreshUnLoginUIOnUI();
							((MainActivity)activity).setShowModeAndRefreshUIOnUI(MainActivity.ShowMode.MODE_MAIN_APP);
						}
					};
					unloginThread.start();
				}
			}
		}
	}
	private XProgressDialog unloginProgressDialog;
	
	/**
	 * 在UI线程刷新注销ui
	 */
	public void refreshUnLoginUIOnUI() {
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The log-out button is hidden for tourists and while auto-login runs, and
					// shown otherwise.
					if (global.isTourist() || global.isAutoLogining()) {
						settingUnLoginBtn.setVisibility(View.GONE);
					}else{
						settingUnLoginBtn.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * This and the other three listener callbacks only refresh the log-out button. They may arrive
	 * on any thread, so they go through the UI-thread hop.
	 */
	@Override
	public void onLogin(User oldUser, User loginUser) {
		refreshUnLoginUIOnUI();
	}


	@Override
	public void onUnLogin(User oldUser, User nowUser) {
		refreshUnLoginUIOnUI();
	}


	@Override
	public void onLoginStarted() {
		refreshUnLoginUIOnUI();
	}


	@Override
	public void onLoginEnd() {
		refreshUnLoginUIOnUI();
	}
}
