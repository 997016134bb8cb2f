/*
 * Backs a ListView of devices connected to a router, in one of two modes picked by the isXiaoYun
 * flag, each with its own list and row binding. getCount, getItem and getView all read whichever
 * list the flag selects, so the flag must match the element type of the data loaded. Each row
 * shows the device name, and speeds in the RouterConnectDeviceNew mode. It shows a local marker
 * when the device MAC equals this phone's MAC, and otherwise a button to disable or restore the
 * device. Confirming the button's dialog calls RouterManger on a new thread and posts the outcome
 * back through a Handler, which flips the item's flags and refreshes the list.
 */
package com.priviren.xcloud.widget.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.basic.RouterConnectDevice;
import com.priviren.xcloud.domain.router.basic.RouterConnectDeviceNew;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.services.impl.RouterManger;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.List;

public class RouterDeviceListAdapter extends BaseAdapter implements AdapterInterface {
	
	private LayoutInflater layoutInflater;
	
	/**
	 * Rows used while isXiaoYun is true, which is the state the constructor sets.
	 */
	private List<RouterConnectDeviceNew> dataList = new ArrayList<RouterConnectDeviceNew>();
	
	
	/**
	 * Rows used while isXiaoYun is false; it is kept apart from dataList because the two modes
	 * hold different element types.
	 */
	private List<RouterConnectDevice> dataListxy = new ArrayList<RouterConnectDevice>();
	
	/**
	 * Created on the thread that builds the adapter; the data-loading methods pass it to
	 * ThreadUtils.runOnUIThread to schedule their list changes.
	 */
	private Handler mHandler = new Handler();
	
	private Context context;
	
	private ListView listView;
	
	private RouterManger routerManger;
	
	private boolean isXiaoYun;
	
	/**
	 * Both notify overrides stop this animation, when one is set, before the list is redrawn.
	 */
	private AnimationDrawable curAnimDrawable;
	
	public static final String USER_DATA_KEY_IS_HOST = "isHost";
	
	/**
	 * Starts in isXiaoYun mode, so data passed in before any setXiaoYun call must be
	 * RouterConnectDeviceNew items.
	 */
	public RouterDeviceListAdapter(Context context,ListView listView){
		super();
		this.isXiaoYun = true;
		this.context = context;
		this.listView = listView;
		this.layoutInflater = LayoutInflater.from(context);
		routerManger = RouterManger.getInstance(context);
	}
	
	public boolean isXiaoYun() {
		return isXiaoYun;
	}

	/**
	 * Switching modes neither clears nor converts either list; set it before loading data of the
	 * matching type, then refresh.
	 */
	public void setXiaoYun(boolean isXiaoYun) {
		this.isXiaoYun = isXiaoYun;
	}

	/**
	 * Counts only the list of the active mode, giving 0 when that list is null.
	 */
	public int getCount() {
		int ret = 0;
		if(!isXiaoYun){
			if(dataListxy != null){
				ret = dataListxy.size();
			}
		}else{
			if(dataList != null){
				ret = dataList.size();
			}
		}
		return ret;
	}

	/**
	 * Returns the boxed 0 when the active list is null; otherwise an out-of-range position throws
	 * from List.get, which getView avoids with its range check.
	 */
	public Object getItem(int position) {
		Object ret = 0;
		if(!isXiaoYun){
			if(dataListxy == null){
				ret = 0;
			}else{
				ret = dataListxy.get(position);
			}
		}else{
			if(dataList == null){
				ret = 0;
			}else{
				ret = dataList.get(position);
			}
		}
		return ret;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public void notifyDataSetChanged() {
		if(curAnimDrawable != null){
			curAnimDrawable.stop();
		}
		super.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		if(curAnimDrawable != null){
			curAnimDrawable.stop();
		}
		super.notifyDataSetInvalidated();
	}
	
	/**
	 * Reuses recycled rows through the ViewHolder stored in the view's tag, then binds the item in
	 * the format of the active mode.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// 加载单个view
			convertView = layoutInflater.inflate(R.layout.router_manager_device_list_item, null);
			holder = new ViewHolder();
			holder.deviceName = (TextView) convertView.findViewById(R.id.deviceName);
			holder.deviceUpLoadSpeed = (TextView) convertView.findViewById(R.id.deviceUpLoadSpeed);
			holder.deviceDownLoadSpeed = (TextView) convertView.findViewById(R.id.deviceDownLoadSpeed);
			holder.deviceOptBtn = (Button)convertView.findViewById(R.id.deviceOptBtn);
			holder.localDevice = (TextView) convertView.findViewById(R.id.localDevice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Only positions inside the active list are bound; with 3 items, positions 0 to 2 bind,
		// and any other position returns the row with its old contents.
		if(position >= 0 && position <= (this.getCount() - 1)){
		
			if(!isXiaoYun){
				final RouterConnectDevice routerConnectDevice = (RouterConnectDevice)getItem(position);
				if(routerConnectDevice != null){
					
					String deviceName = routerConnectDevice.getDeviceName();
					holder.deviceName.setText(deviceName);
					String deviceMac = routerConnectDevice.getMac();
					holder.deviceDownLoadSpeed.setVisibility(View.GONE);
					holder.deviceUpLoadSpeed.setVisibility(View.GONE);
					
					//按钮效果与否
					final boolean isEnable = routerConnectDevice.isDisabled() ? false : true;
					// This phone's MAC is fetched with ":" separators and compared ignoring case,
					// so "AA:BB" matches "aa:bb".
					String curDeviceMac = SystemUtil.getDeviceMac(":",context);
					
					//如果是当前设备
					if(curDeviceMac != null && curDeviceMac.equalsIgnoreCase(deviceMac)){
						holder.deviceOptBtn.setEnabled(false);
						holder.localDevice.setVisibility(View.VISIBLE);
						holder.deviceOptBtn.setVisibility(View.INVISIBLE);
					}else{
						holder.deviceOptBtn.setEnabled(true);
						holder.deviceOptBtn.setVisibility(View.VISIBLE);
						holder.localDevice.setVisibility(View.INVISIBLE);
						if(isEnable){
							holder.deviceOptBtn.setText(context.getString(R.string.router_manager_disable_device));
							holder.deviceOptBtn.setBackgroundResource(R.drawable.button_three_bg_public);
						}else{
							holder.deviceOptBtn.setText(context.getString(R.string.router_manager_enable_device));
							holder.deviceOptBtn.setBackgroundResource(R.drawable.button_four_bg_public);
						}
					}
					
					// The listener is set again on every bind because rows are recycled, and it
					// captures this row's device object and the isEnable value from bind time.
					holder.deviceOptBtn.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							//停用恢复
							String message = "";
							if(isEnable){
								message = context.getString(R.string.router_manager_stop_device_tip);
							}else{
								message = context.getString(R.string.router_manager_restore_device_tip);
							}
							XAlertDialog alertDialog = new XAlertDialog.Builder(context)
							.setTitle(R.string.dialog_title)
							.setMessage(message)
							.setNegativeButton(R.string.global_cancel,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {

								}
							})
							.setPositiveButton(R.string.global_confirm,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									
									final String mac = routerConnectDevice.getMac();
									
									// The requested state is the opposite of the current one: an
									// enabled device is sent disabled = true, a disabled one
									// false.
									final boolean disabled;
									String tipMess = "";
									
									if(isEnable){
										disabled = true;
										tipMess = context.getString(R.string.router_manager_stopping_tip);
									}else{
										disabled = false;
										tipMess = context.getString(R.string.router_manager_restoring_tip);
									}
									// The progress dialog stays up until the posted result
									// runnable dismisses it.
									final ProgressDialog progressDialog = ProgressDialog.show(context, "", tipMess);
									
									// Created inside the dialog callback, on the UI thread, so the
									// runnable posted from the worker thread runs there and may
									// touch views.
									final Handler handler = new Handler();
									
									new Thread(){
										public void run() {
											// The router request runs on the new thread, keeping
											// the network call off the UI thread.
											final RouterBaseResponse response = routerManger.setDisabledDevice(mac,disabled);
											
											handler.post(new Runnable() {
												public void run() {
													if(progressDialog != null && progressDialog.isShowing()){
														progressDialog.dismiss();
													}
													if(response.isSuccess()){
														String showTip = "";
														if(disabled){
															showTip = context.getString(R.string.router_manager_stop_success_tip);
														}else{
															showTip = context.getString(R.string.router_manager_restore_success_tip);
														}
														XToast.showToast(showTip, Toast.LENGTH_SHORT);
														// On success the in-memory item is updated, so the
														// refresh shows the flipped label without reloading
														// the list.
														routerConnectDevice.setDisabled(disabled);
														notifyDataSetChanged();
													}else{
														XToast.showToast(R.string.global_operate_failed,  Toast.LENGTH_SHORT);
													}
												}
											});
										};
									}.start();
								}
							}).create();
							alertDialog.show();
						}
					});
					
				}
			}else{
				// This mode reads the three blocking flags and the frequency of
				// RouterConnectDeviceNew rather than a single disabled flag.
				final RouterConnectDeviceNew routerConnectDevice = (RouterConnectDeviceNew)getItem(position);
				if(routerConnectDevice != null){
					
					String deviceName = routerConnectDevice.getDeviceName();
					holder.deviceName.setText(deviceName);
					// Rates are formatted by FileUtil with 0 as its second argument, and "/S" is
					// appended to mark a per-second rate.
					String upLoadSpeed = FileUtil.formateFileSizeUnit(routerConnectDevice.getAverageUploadRate(),0) + "/S";
					String downLoadSpeed = FileUtil.formateFileSizeUnit(routerConnectDevice.getAverageDownloadRate(),0) + "/S";
					String deviceMac = routerConnectDevice.getMac();
					holder.deviceDownLoadSpeed.setText(context.getString(R.string.router_download_speed_result,downLoadSpeed));
					holder.deviceUpLoadSpeed.setText(context.getString(R.string.router_upload_speed_result,upLoadSpeed));
					
					//按钮效果与否
					final boolean isEnable;
					// A device counts as blocked if any of the 2.4G, 5G or network flags is set;
					// for example, with only the 5G flag set, isEnable is false, the button offers
					// restore, and confirming sends disabled = false.
					if(routerConnectDevice.isDisabledConnectRouter24G()||routerConnectDevice.isDisabledConnectRouter5G()||routerConnectDevice.isDisabledNet()){
						isEnable = false ;
					}else{
						isEnable = true;
					}
					String curDeviceMac = SystemUtil.getDeviceMac(":",context);
					
					//如果是当前设备
					if(curDeviceMac != null && curDeviceMac.equalsIgnoreCase(deviceMac)){
						holder.deviceOptBtn.setEnabled(false);
						holder.localDevice.setVisibility(View.VISIBLE);
						holder.deviceOptBtn.setVisibility(View.INVISIBLE);
					}else{
						holder.deviceOptBtn.setEnabled(true);
						holder.deviceOptBtn.setVisibility(View.VISIBLE);
						holder.localDevice.setVisibility(View.INVISIBLE);
						if(isEnable){
							holder.deviceOptBtn.setText(context.getString(R.string.router_manager_disable_device));
							holder.deviceOptBtn.setBackgroundResource(R.drawable.button_three_bg_public);
						}else{
							holder.deviceOptBtn.setText(context.getString(R.string.router_manager_enable_device));
							holder.deviceOptBtn.setBackgroundResource(R.drawable.button_four_bg_public);
						}
					}
					
					holder.deviceOptBtn.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							//停用恢复
							String message = "";
							if(isEnable){
								message = context.getString(R.string.router_manager_stop_device_tip);
							}else{
								message = context.getString(R.string.router_manager_restore_device_tip);
							}
							XAlertDialog alertDialog = new XAlertDialog.Builder(context)
							.setTitle(R.string.dialog_title)
							.setMessage(message)
							.setNegativeButton(R.string.global_cancel,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {

								}
							})
							.setPositiveButton(R.string.global_confirm,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									
									routerConnectDevice.getMac();
									
									final boolean disabled;
									String tipMess = "";
									
									if(isEnable){
										disabled = true;
										tipMess = context.getString(R.string.router_manager_stopping_tip);
									}else{
										disabled = false;
										tipMess = context.getString(R.string.router_manager_restoring_tip);
									}
									final ProgressDialog progressDialog = ProgressDialog.show(context, "", tipMess);
									
									final Handler handler = new Handler();
									
									new Thread(){
										public void run() {
											
											boolean isSuccess = false;
											// For a 2.4G or 5G device, the shared item's frequency
											// is overwritten to 2.4G and then 5G, and each band's
											// request is tried at most twice. 5G is only tried
											// after 2.4G succeeds: if both 2.4G attempts fail,
											// is5G stays false and the result is failure. When
											// 2.4G succeeds, the item is left set to 5G.
											if(routerConnectDevice.getFrequency() == RouterConnectDeviceNew.FrequencyType.TYPE_24G || routerConnectDevice.getFrequency() == RouterConnectDeviceNew.FrequencyType.TYPE_5G){
												boolean is24G = false;
												boolean is5G = false;
												routerConnectDevice.setFrequency(RouterConnectDeviceNew.FrequencyType.TYPE_24G);
												for(int i =0 ; i< 2 ; i++){
													RouterBaseResponse response24G = routerManger.setRouterDeviceDisableConnectRouter(disabled, routerConnectDevice);
													if(response24G.isSuccess()){
														is24G = true;
														break;
													}
												}
												if(is24G){
													routerConnectDevice.setFrequency(RouterConnectDeviceNew.FrequencyType.TYPE_5G);
													for(int i = 0 ;i < 2;i++){
														RouterBaseResponse response5G =routerManger.setRouterDeviceDisableConnectRouter(disabled, routerConnectDevice);
														if(response5G.isSuccess()){
															is5G = true;
															break;
														}
													}
												}
												isSuccess = is24G && is5G;
											}else{
												// Any other frequency gets one request with no
												// retry.
												RouterBaseResponse response = routerManger.setRouterDeviceDisableConnectRouter(disabled, routerConnectDevice);
												isSuccess = response.isSuccess();
											}
											// Only the success path posts to the handler; there
											// the dialog is dismissed after the toast and the
											// refresh.
											if(isSuccess){
												handler.post(new Runnable() {
													public void run() {
														String showTip = "";
														if(disabled){
															showTip = context.getString(R.string.router_manager_stop_success_tip);
														}else{
															showTip = context.getString(R.string.router_manager_restore_success_tip);
														}
														XToast.showToast(showTip, Toast.LENGTH_SHORT);
														// Success sets all three blocking flags to the same
														// value, so the next bind computes isEnable as the
														// opposite of the old state.
														routerConnectDevice.setDisabledNet(disabled);
														routerConnectDevice.setDisabledConnectRouter24G(disabled);
														routerConnectDevice.setDisabledConnectRouter5G(disabled);
														notifyDataSetChanged();
														if(progressDialog != null && progressDialog.isShowing()){
															progressDialog.dismiss();
														}
													}
												});
											}else{
												XToast.showToast(R.string.global_operate_failed,  Toast.LENGTH_SHORT);
												if(progressDialog != null && progressDialog.isShowing()){
													progressDialog.dismiss();
												}
											}
										};
									}.start();
								}
							}).create();
							alertDialog.show();
						}
					});
					
				}
			}
		}
		return convertView;
	}

	/**
	 * Holds the child views looked up once per inflated row, so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		TextView deviceName;
		TextView deviceUpLoadSpeed;
		TextView deviceDownLoadSpeed;
		Button deviceOptBtn;
		TextView localDevice;
	}
	
	/**
	 * Only schedules a refresh; the lists are left as they are.
	 */
	public void updateUI() {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			public void run() {
				if(dataListTemp != null){
					if(!isXiaoYun){
						dataListxy.addAll((List<RouterConnectDevice>)dataListTemp);
					}else{
						dataList.addAll((List<RouterConnectDeviceNew>)dataListTemp);
					}
					notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Same as the two-argument form with no callback.
	 */
	public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {
		setDataAndUpdateUI(dataListTemp,null);
	}

	@SuppressWarnings("unchecked")
	public synchronized void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,final CallBack callback) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			public void run() {
				if(dataListTemp != null){
					if(!isXiaoYun){
						dataListxy.clear();
						dataListxy.addAll((List<RouterConnectDevice>)dataListTemp);
					}else{
						dataList.clear();
						dataList.addAll((List<RouterConnectDeviceNew>)dataListTemp);
					}
					notifyDataSetChanged();
					if(callback != null){
						callback.call();
					}
				}
			}
		});
	}
	
	/**
	 * Empties only the active mode's list; the other list keeps its items for a later switch back.
	 */
	public void clearDataAndUpdateUI(){
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			public void run() {
				if(!isXiaoYun){
					dataListxy.clear();
				}else{
					dataList.clear();
				}
				notifyDataSetChanged();
			}
		});
	}
}
