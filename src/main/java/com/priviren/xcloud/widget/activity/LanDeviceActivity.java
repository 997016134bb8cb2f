/*
 * Shows the devices found on the current local network and lets the user rescan, enter an IP
 * address by hand, and connect to a chosen device. onCreate, onResume and the network-change
 * callback refresh three screen areas (network name, bottom bar, and list or tip), each posted to
 * the UI thread, and start a scan that runs on a background thread and fills the list adapter.
 * Tapping a row or confirming an IP runs connectDevice on a second background thread. That thread
 * branches on the device type and connect result, and may open a QR-capture or code-input screen
 * whose result onActivityResult uses to finish the handshake. connectStart, connectSuccess and
 * connectFailed rewrite the connect status of every listed device and redraw, while the isScanning
 * and isConnecting flags and the two thread fields make repeated scan or connect requests return
 * early.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.DeviceSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Device.DeviceConnectStatus;
import com.priviren.xcloud.domain.Device.DeviceType;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.OnDeviceConnectingChangedListener;
import com.priviren.xcloud.interfaces.OnNetworkChangeListener;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.thirdparty.zxing.activity.CaptureActivity;
import com.priviren.xcloud.type.LanConnectAffirmResult;
import com.priviren.xcloud.type.LanConnectResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.HttpUtil;
import com.priviren.xcloud.util.StringUtils;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.DeviceListViewAdapter;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.List;

/**
 * 局域网设备列表显示
 *
 */
public class LanDeviceActivity extends BaseXCloudActivity implements View.OnClickListener , OnNetworkChangeListener, AdapterView.OnItemClickListener, OnDeviceConnectingChangedListener {
	/**
	 * 使用捕获二维码Activity的请求码
	 */
	private static final int REQUEST_CODE_QR = 1;
	/**
	 * 使用输入授权码Activity的请求码
	 */
	private static final int REQUEST_CODE_CODE = 2;
	/**
	 * View references bound once in initViews; the refresh helpers only touch them inside
	 * runOnUiThread, because scans and connects run on worker threads.
	 */
	private TextView lanDeviceNetName;
	private Button lanDeviceSwitchNetBtn;
	private ListView lanDeviceListView;
	private ImageButton lanDeviceScanBtn;
	private ImageView lanDeviceScanningAnimImg;
	private TextView lanDeviceTipText;
	private ImageView lanDeviceTipImg;
	private View lanDeviceTipLayout;
	private TextView lanDeviceInputIPTxv;
	
	/**
	 * Bottom bar holding the scan controls; refreshBottomOnUI hides it only when there is no
	 * network at all.
	 */
	private View lanDeviceBottomLayout;

	/**
	 * Holds the list shown on screen; the connect helpers iterate its data list and change each
	 * device's status in place, then call updateUI.
	 */
	private DeviceListViewAdapter lanDeviceListViewAdapter;
	/**
	 * Service singleton that supplies the scanned or cached device lists and recomputes connect
	 * status against the current connection.
	 */
	private DeviceServiceImpl deviceService = DeviceServiceImpl.getInstance();
	/**
	 * 局域网扫描线程
	 */
	private Thread scanLanDeviceThread ;
	/**
	 * 设备连接线程
	 */
	private Thread connectThread;
	/**
	 * True from just before the scan thread starts until the scan result is in hand, so
	 * refreshContentUIOnUI keeps the list visible rather than the empty tip while scanning.
	 */
	private boolean isScanning = false;
	/**
	 * Set true by connectStart and cleared only by connectSuccess or connectFailed; on the paths
	 * that open the QR or code-input screen it stays true until onActivityResult finishes the
	 * attempt.
	 */
	private boolean isConnecting = false;

	/**
	 * Local store read for a NAS's saved identify code and updated when that code is rejected;
	 * closed in onDestroy.
	 */
	private DeviceSqliteHelper deviceSqliteHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate so the views exist by the time the base class's
		// onCreate runs.
		setContentView(R.layout.lan_device_activity);
		
		super.onCreate(savedInstanceState);
		// Opened here and closed in onDestroy, so it lives exactly as long as the activity.
		deviceSqliteHelper = new DeviceSqliteHelper(this);

		initViews();

		// Registered here and unregistered in onDestroy, so onChange and the connect callbacks
		// only reach a live activity.
		global.registerOnNetworkChange(this);
		//注册设备连接状态监听
		global.registerOnDeviceConnectingChangedListener(this);
		
		//刷新网络名称UI
		refreshNetNameUIOnUI();
		//刷新底部布局
		refreshBottomOnUI();
		//刷新内容布局
		refreshContentUIOnUI();
		
		//进入界面时搜索局域网
		if(deviceService.getLanDeviceListCache(DeviceServiceImpl.deviceFilterForDragon).isEmpty()) {
			//没有缓存的局域网设备列表时是第一次进入该界面 先显示正在扫描 然后扫描
			scanLanDeviceAndRefreshUI(true);
		}else {
			//有缓存的局域网设备列表时直接用缓存
			scanLanDeviceAndRefreshUI(false);
		}
	}
	
	/**
	 * Rebuilds all three areas from the current network type each time the screen returns, for
	 * example after the user changes Wi-Fi in the settings screen that the switch button opens.
	 */
	@Override
    protected void onResume() {
		//刷新网络名称UI
		refreshNetNameUIOnUI();
		//刷新底部布局
		refreshBottomOnUI();
		//刷新内容布局
		refreshContentUIOnUI();
		
	    super.onResume();
    }
	@Override
	protected void onDestroy() {
		// Both listener unregistrations must happen before the activity goes away, otherwise
		// callbacks would touch views of a destroyed screen.
		global.unregisterOnNetworkChange(this);
		global.unregisterOnDeviceConnectingChangedListener(this);
		if(deviceSqliteHelper != null) {
			deviceSqliteHelper.close();
		}
		super.onDestroy();
	}

	/**
	 * Looks up every view, wires the click listeners to this activity and attaches the adapter; it
	 * must run before any refresh helper, since those use the fields set here.
	 */
	private void initViews() {
		lanDeviceNetName = (TextView) findViewById(R.id.lanDeviceNetName);//网络名称
		
		lanDeviceSwitchNetBtn = (Button) findViewById(R.id.lanDeviceSwitchNetBtn);//切换按钮
		lanDeviceSwitchNetBtn.setOnClickListener(this);
		
		lanDeviceListView = (ListView) findViewById(R.id.lanDeviceListView);//列表
		lanDeviceListView.setOnItemClickListener(this);
		// The adapter receives the list view as well as the context.
		lanDeviceListViewAdapter = new DeviceListViewAdapter(this,lanDeviceListView);
		lanDeviceListView.setAdapter(lanDeviceListViewAdapter);
		
		lanDeviceScanBtn = (ImageButton) findViewById(R.id.lanDeviceScanBtn);//扫描按钮
		lanDeviceScanBtn.setOnClickListener(this);

		lanDeviceScanningAnimImg = (ImageView) findViewById(R.id.lanDeviceScanningAnimImg);//扫描动画提示图
		
		lanDeviceBottomLayout = findViewById(R.id.lanDeviceBottomLayout);
		lanDeviceTipLayout = findViewById(R.id.lanDeviceTipLayout);//列表无内容时提示
		lanDeviceTipText = (TextView) findViewById(R.id.lanDeviceTipText);
		lanDeviceTipImg = (ImageView) findViewById(R.id.lanDeviceTipImg);
		lanDeviceInputIPTxv = (TextView) findViewById(R.id.lanDeviceInputIPTxv);
		lanDeviceInputIPTxv.setOnClickListener(this);
		

		//停止扫描动画
		((AnimationDrawable)lanDeviceScanningAnimImg.getDrawable()).stop();
		// topTitleTxv comes from the base class and is only given this screen's title here.
		topTitleTxv.setText(R.string.lan_device_title_label);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.lanDeviceSwitchNetBtn:
				// Opens the system Wi-Fi settings; the resulting network change arrives through
				// onChange or is picked up by onResume on return.
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
				break;
	
			case R.id.lanDeviceScanBtn:
				// The network type is refreshed before the check, so a tap right after joining
				// Wi-Fi is not blocked by a stale type; on any other network the tap does nothing.
				global.refreshNetworkType(getApplicationContext());
				if(global.getNetworkType() == NetworkType.NETWORK_TYPE_WIFI) {
					// The old rows are cleared first, so a forced network scan starts from an
					// empty list.
					lanDeviceListViewAdapter.clearDataAndUpdateUI();
					//点击扫描后设备数据重新刷新 所以需要显示正在扫描并从网络获取
					scanLanDeviceAndRefreshUI(true);
				}
				break;
			case R.id.lanDeviceInputIPTxv:
				showInputIPDialog();
				break;
			default:
				break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Another connection already in progress anywhere in the app blocks this tap, and the
		// toast names the device being connected.
		if(global.isConnecting()) {
			Device connectingDevice = global.getConnectingDevice();
			XToast.showToast(getString(R.string.lan_device_connect_repeat_tip, connectingDevice.getName()), Toast.LENGTH_SHORT);
			return;
		}
		//不能重复点击设备连接
		if(connectThread != null && connectThread.isAlive()) return;
		// Both the live connect thread and the flag are checked, because the flag stays set while
		// a code or QR screen is open and no thread is running.
		if(isConnecting) return;
		// The row position maps directly to the adapter's device.
		Device device = (Device) lanDeviceListViewAdapter.getItem(position);
		
		//设备key相等并且已经连接则不需要连接
		if(global.isConnected() && global.getCurConnectedDevice().getKey().equals(device.getKey())) {
			// Tapping the device that is already connected (same key) does nothing.
			return;
		}
		
		// Credentials stay empty strings when no user is logged in; they are passed on as they
		// are.
		String userName = "";
		String password = "";
		if(global.isLogin()) {
			userName = global.getUser().getUserName();
			password = global.getUser().getPassword();
		}
		
		connectDevice(device, userName, password);
	}
	
	/**
	 * 是否正在扫描
	 */
	private boolean isScanning(){
		return isScanning;
	}
	
	/**
	 * 扫描局域网并刷新UI
	 * @param isLoadFromNet 是否从网络加载
	 */
	private synchronized void scanLanDeviceAndRefreshUI(final boolean isLoadFromNet) {
		// Synchronized together with the alive check, a call made while a scan thread is still
		// running is dropped; a rescan requested during a scan therefore only shows the running
		// scan's result.
		if(scanLanDeviceThread == null || !scanLanDeviceThread.isAlive()){
			// Set before the thread starts so the refreshContentUIOnUI call inside the thread
			// shows the list area and not the empty tip.
			isScanning = true;
			// The scanning animation and the pressed-look button are started on the UI thread,
			// since this method's callers do not all run there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((AnimationDrawable)lanDeviceScanningAnimImg.getDrawable()).start();
					lanDeviceScanBtn.setBackgroundResource(R.drawable.lan_device_scanning_btn);
				}
			});
			
			
			scanLanDeviceThread = new Thread(){
				@Override
				public void run() {
					//显示正在扫描
					refreshContentUIOnUI();
					List<Device> lanDeviceList = null;
					// A true flag fetches a fresh list from the network; false reuses the cached
					// list, which onCreate uses when a cache already exists.
					if(isLoadFromNet) {
						lanDeviceList = deviceService.getLanDeviceList(getApplicationContext(),false,null, DeviceServiceImpl.deviceFilterForDragon);
					}else {
						lanDeviceList = deviceService.getLanDeviceListCache(DeviceServiceImpl.deviceFilterForDragon);
					}
					
					// The status refresh runs only for a non-empty list; a null or empty result
					// goes to the adapter unchanged.
					if(lanDeviceList != null && !lanDeviceList.isEmpty()) {
						//跟当前连接设备进行比较并刷新连接状态
						deviceService.refreshDeviceConnectStatus(lanDeviceList);
					}
					
					// Cleared before the adapter update, so the callback's refreshContentUIOnUI
					// can choose between the list and the no-device tip.
					isScanning = false;
					//刷新UI（包括刷新列表和内容布局）
					lanDeviceListViewAdapter.setDataAndUpdateUI(lanDeviceList, new CallBack() {
						@Override
						public void call() {
							refreshContentUIOnUI();
						}
					});
					
					// Restores the normal scan button and reloads the animation image, stopped,
					// once the scan is done.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lanDeviceScanBtn.setBackgroundResource(R.drawable.lan_device_scan_btn_bg);
							lanDeviceScanningAnimImg.setImageDrawable(null);
							lanDeviceScanningAnimImg.setImageResource(R.drawable.lan_device_scanning_anim);
							((AnimationDrawable)lanDeviceScanningAnimImg.getDrawable()).stop();
						}
					});
				};
			};
			// Any later call sees this thread alive and returns until run finishes.
			scanLanDeviceThread.start();
		}
	}
	
	/**
	 * 刷新布局(确保在UI线程中)
	 */
	private void refreshContentUIOnUI() {
		// Decides which of the list and the tip is shown. On Wi-Fi, the list shows while scanning
		// or when it has rows, and the no-device tip shows when the adapter is empty; on any other
		// network type the no-Wi-Fi tip is shown whatever the list holds.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(global.getNetworkType() == NetworkType.NETWORK_TYPE_WIFI) {
  			      	if(isScanning()) {
						lanDeviceListView.setVisibility(View.VISIBLE);
						lanDeviceTipLayout.setVisibility(View.INVISIBLE);
					}else if(lanDeviceListViewAdapter.getCount() == 0) {
						
						lanDeviceListView.setVisibility(View.INVISIBLE);
						lanDeviceTipLayout.setVisibility(View.VISIBLE);
						
						lanDeviceTipImg.setImageResource(R.drawable.tip_img_public);
						lanDeviceTipText.setText(R.string.lan_device_no_device_tip_text);
					}else {
						lanDeviceListView.setVisibility(View.VISIBLE);
						lanDeviceTipLayout.setVisibility(View.INVISIBLE);
					}
				}else {
					//如果网络不是WIFI
					lanDeviceTipImg.setImageResource(R.drawable.lan_device_tip_img_no_wifi);
					lanDeviceTipText.setText(R.string.lan_device_no_wifi_tip_text);
					lanDeviceListView.setVisibility(View.INVISIBLE);
					lanDeviceTipLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * 刷新网络名称布局(确保在UI线程中)
	 */
	private void refreshNetNameUIOnUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads the cached type from global; it is not re-queried here.
				NetworkType networkType = global.getNetworkType();
				switch (networkType) {
					case NETWORK_TYPE_WIFI://WIFI网络
						String networkName = SystemUtil.getNetworkName(getApplicationContext());
						// The network-name helper returns the literal "unknow" when it cannot
						// tell, which is mapped to a localized label instead of being shown raw.
						if("unknow".equals(networkName)) {
							lanDeviceNetName.setText(R.string.lan_device_net_name_unknow_label);
						}else {
							lanDeviceNetName.setText(networkName);
						}
						break;
					case NETWORK_TYPE_NONE://没有网络
						lanDeviceNetName.setText(R.string.lan_device_net_name_none_label);
						break;
					case NETWORK_TYPE_NET://移动网络
						lanDeviceNetName.setText(getString(R.string.lan_device_net_name_mobile_label));
						break;
					// Any type not listed above is shown the same as having no network.
					default:
						lanDeviceNetName.setText(R.string.lan_device_net_name_none_label);
						break;
				}
			}
		});
	}
	
	/**
	 * Every network change shows the new network name, clears the list and forces a network
	 * rescan; if a scan is still running, the rescan request is dropped and the cleared list waits
	 * for that scan's result.
	 */
	@Override
	public void onChange(Context context, Intent intent, NetworkType type, NetworkInfo mobNetInfo, NetworkInfo wifiNetInfo) {
		//刷新网络名称UI
		refreshNetNameUIOnUI();
		//刷新底部布局
		refreshBottomOnUI();
		
		lanDeviceListViewAdapter.clearDataAndUpdateUI();
		//网络改变后设备数据重新刷新 所以需要显示正在扫描并从网络获取
		scanLanDeviceAndRefreshUI(true);
	}
	
	/**
	 * 刷新底部布局(确保在UI线程中)
	 */
	private void refreshBottomOnUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NetworkType networkType = global.getNetworkType();
				// Only NETWORK_TYPE_NONE hides the scan controls; mobile data still shows them,
				// while refreshContentUIOnUI shows the no-Wi-Fi tip.
				switch (networkType) {
				case NETWORK_TYPE_NONE:
					lanDeviceScanBtn.setVisibility(View.INVISIBLE);
					lanDeviceScanningAnimImg.setVisibility(View.INVISIBLE);
					lanDeviceBottomLayout.setVisibility(View.INVISIBLE);
					break;
				default:
					lanDeviceScanBtn.setVisibility(View.VISIBLE);
					lanDeviceScanningAnimImg.setVisibility(View.VISIBLE);
					lanDeviceBottomLayout.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		// After the base handling, every listed device's status is recomputed against the new
		// connection and the list is redrawn.
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		
		deviceService.refreshDeviceConnectStatus(lanDeviceListViewAdapter.getDataList());
		lanDeviceListViewAdapter.updateUI();
	}

	@Override
	public void onDeviceDisconnect() {
		// Same status recompute as on connect, so the previously connected row no longer shows as
		// connected.
		super.onDeviceDisconnect();
		
		deviceService.refreshDeviceConnectStatus(lanDeviceListViewAdapter.getDataList());
		lanDeviceListViewAdapter.updateUI();
	}
	
	/**
	 * 连接局域网设备并检测设备类型显示不同界面
	 * @param device 
	 * @param userName 
	 * @param password 
	 */
	private void connectDevice(final Device device, final String userName, final String password) {
		// The same guards as onItemClick are repeated here because the manual-IP path calls this
		// method directly from its own thread.
		if (connectThread != null && connectThread.isAlive()) {
			return;
		}
		if(isConnecting) return;
		
		connectThread = new Thread() {
			@Override
			public void run() {
				// Marks the chosen row CONNECTING, every other row DISCONNECT, and sets
				// isConnecting before any network work starts.
				connectStart(device);
				
				try {
	                // Waits 100 ms before connecting; an interrupt only prints the trace and the
	                // connect goes ahead.
	                Thread.sleep(100);
                } catch (InterruptedException e) {
	                e.printStackTrace();
                }
				
				// The type is read before connecting and selects which of the three result tables
				// below applies.
				DeviceType deviceType = device.getDeviceType();
				LanConnectResult lanConnectResult = ConnectionUtil.connectLanDevice(getApplicationContext(), device, userName, password);
				// SUCCESS_RECONNECT is accepted for any device type before the per-type branches,
				// so those branches never receive it.
				if(lanConnectResult == LanConnectResult.SUCCESS_RECONNECT) {
					//区分是否为断线重连
					connectSuccess(device);
				}else if (DeviceType.isPC(deviceType.getValue())) {
					switch (lanConnectResult) {
						// A refusal from the PC side shows its own message instead of the generic
						// failure text.
						case FAILED_WINDOWS_REFUSE:
							//拒绝连接
							connectFailed(device, true, getString(R.string.lan_device_connect_windows_refuse_tip));
							break;
						case SUCCESS_USER_MAPPING:
							connectSuccess(device);
							break;
						case SUCCESS_CONFIRM:
							connectSuccess(device);
							break;
						case SUCCESS_RECONNECT:
							//不存在
							break;
						default:
							connectFailed(device, true);
							break;
					}
				} else if (DeviceType.isNAS(deviceType.getValue())) {
					// NAS devices that require a code first try the identify code saved in the
					// local store, and ask the user only when none is saved.
					switch (lanConnectResult) {
						case FAILED_NEED_AUTH_CODE_NEW:
						case FAILED_NEED_AUTH_CODE_OLD:
			                String identifyCode = null;
			                Device savedDevice = deviceSqliteHelper.getByKey(device.getKey());
			                if(savedDevice != null) {
			                	identifyCode = savedDevice.getIdentifyCode();
			                }
			                
			                if(!TextUtils.isEmpty(identifyCode)) {
		                		// The saved code is checked right away on this same thread.
		                		LanConnectAffirmResult lanConnectAffirmResult = ConnectionUtil.connectLanDeviceAffirm(getApplicationContext(), device, 2, identifyCode);
		                		switch (lanConnectAffirmResult) {
		                			// A rejected saved code is cleared, the stored row is updated
		                			// only if one exists, and a plain connect is retried; if the
		                			// device still wants a code, the user is told the old code is
		                			// invalid and sent to the code-input screen.
		                			case FAILED_ERROR_CODE:
		                				//清除旧的授权码
		                				device.setIdentifyCode(null);
		                				if (deviceSqliteHelper.hasData(device.getKey())) {
											deviceSqliteHelper.update(device);
										}
		                				//重新再试一次是否能连接成功
		    			                lanConnectResult = ConnectionUtil.connectLanDevice(getApplicationContext(), device, userName, password);
		    			                switch (lanConnectResult) {
											case FAILED_NEED_AUTH_CODE_NEW:
											case FAILED_NEED_AUTH_CODE_OLD:
							                	//提示再次输入验证授权码
							                	runOnUiThread(new Runnable() {
													public void run() {
														XToast.showToast(R.string.lan_device_connect_code_invalidate_tip, Toast.LENGTH_LONG);
													}
												});
							                	Intent intent = new Intent(LanDeviceActivity.this, LanDeviceInputCodeActivity.class);
							                	intent.putExtra("device", device);
							                	// The code-input screen is started without resetting
							                	// isConnecting; onActivityResult completes or fails
							                	// the attempt.
							                	startActivityForResult(intent, REQUEST_CODE_CODE);
												break;
											default:
												connectFailed(device, true);
												break;
										}
		                				break;
		                			case SUCCESS:
		                			case SUCCESS_VERIFICATION_CODE_MAPPING:
		                				connectSuccess(device);
		                				break;
		                			// Any other result of the saved-code check counts as a failure
		                			// and shows the default tip.
		                			default:
		                				connectFailed(device, true);
		                				break;
		                		}
			                }else{
			                	//数据库中没有授权码则进入输入授权码界面
			                	Intent intent = new Intent(LanDeviceActivity.this, LanDeviceInputCodeActivity.class);
			                	intent.putExtra("device", device);
			                	// The code-input screen is started with the device attached;
			                	// onActivityResult reads it back from the "device" extra.
			                	startActivityForResult(intent, REQUEST_CODE_CODE);
			                }
							break;
						// A device that maps to the logged-in user connects without any code.
						case SUCCESS_USER_MAPPING:
							connectSuccess(device);
							break;
						default:
							connectFailed(device, true);
							break;
					}
				} else if (DeviceType.isRouter(deviceType.getValue())) {
					switch (lanConnectResult) {
						case FAILED_NEED_AUTH_CODE_NEW:
						case FAILED_NEED_AUTH_CODE_OLD:
		                	// Routers that need a code are sent to the QR capture screen, which
		                	// returns the scanned text and the device.
		                	Intent openCameraIntent = new Intent(LanDeviceActivity.this, CaptureActivity.class);
		                	openCameraIntent.putExtra("device", device);
		                	startActivityForResult(openCameraIntent, REQUEST_CODE_QR);
							break;
						case SUCCESS_USER_MAPPING:
							connectSuccess(device);
							break;
						// Any other router result counts as a failure and shows the default tip.
						default:
							connectFailed(device, true);
							break;
					}
				}
			}
		};
		connectThread.start();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed screen result ends the attempt through connectFailed(null, false),
		// which resets every row to DISCONNECT without a toast.
		if (resultCode == RESULT_OK) {
			boolean isNeedConnect = false;
			String code = "";
			Device deviceResult = null;
			Bundle bundle = data.getExtras();
			
			// The scanned text is parsed as URL parameters and only its "code" parameter is used;
			// a missing or empty value shows the wrong-QR toast, and the attempt then fails
			// silently below.
			if(requestCode == REQUEST_CODE_QR) {
				//捕获二维码返回的数据
				String codeResult = bundle.getString("code");
				deviceResult = (Device) bundle.getSerializable("device");
				boolean isQRRight = false;//二维码是否正确
				if(!TextUtils.isEmpty(codeResult)) {
					code = (String) HttpUtil.parseURLParams(codeResult).get("code");//邀请码
					if(!TextUtils.isEmpty(code)) {
						isQRRight = true;
						isNeedConnect = true;
					}
				}
				if(!isQRRight) {
					XToast.showToast(R.string.lan_device_connect_error_qr_tip, Toast.LENGTH_SHORT);
				}
				
			} else if(requestCode == REQUEST_CODE_CODE) {
				//输入授权码时点击确定按钮返回的数据
				code = bundle.getString("code");
				deviceResult = (Device) bundle.getSerializable("device");
				isNeedConnect = true;
			}
			
			
			// Final copies let the worker thread below read values that were set in branches
			// above.
			final Device deviceResultFinal = deviceResult;
			if(isNeedConnect) {
				final String codeFinal = code;
				// The check runs on a new thread that is not stored in connectThread, so the
				// connectThread guards do not cover it; isConnecting still blocks repeat taps.
				new Thread() {
					@Override
					public void run() {
						//发起局域网设备验证
						LanConnectAffirmResult  lanConnectAffirmResult= ConnectionUtil.connectLanDeviceAffirm(getApplicationContext(), deviceResultFinal, 2, codeFinal);
						// A wrong code shows a message that depends on which screen supplied it,
						// and connectFailed skips the default tip so only one message appears.
						switch (lanConnectAffirmResult) {
							case FAILED_ERROR_CODE:
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										//显示授权码错误
										if(requestCode == REQUEST_CODE_QR) {
											XToast.showToast(R.string.lan_device_connect_qr_invalidate_tip, Toast.LENGTH_SHORT);
										}else if(requestCode == REQUEST_CODE_CODE) {
											XToast.showToast(R.string.lan_device_connect_error_code_tip, Toast.LENGTH_SHORT);
										}
									}
								});
								connectFailed(deviceResultFinal, false);
								break;
							case SUCCESS:
							case SUCCESS_VERIFICATION_CODE_MAPPING:
								connectSuccess(deviceResultFinal);
								break;
							default:
								connectFailed(deviceResultFinal, true);
								break;
						}
					}
				}.start();
			}else {
				//返回的内容不正确执行连接失败操作
				connectFailed(null, false);
			}
		}else {
			//返回的code != RESULT_OK 执行连接失败操作
			connectFailed(null, false);
		}
	}
	
	/**
	 * 手动输入IP
	 */
	private void showInputIPDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is dismissed by hand only when the IP passes validation, so an
				// invalid entry leaves it open with a hint toast.
				XAlertDialog alertDialog = new XAlertDialog.Builder(LanDeviceActivity.this).
						setAutoDismiss(false).
						setTitle(R.string.lan_device_input_ip_dialog_title_label)
						.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								EditText editText = ((XAlertDialog) dialog).getEditText();
								final String ip = editText.getText().toString();
								if(!StringUtils.isIPAddress(ip)) {
					                XToast.showToast(R.string.lan_device_input_ip_hint_label, Toast.LENGTH_SHORT);
								} else {
									dialog.dismiss();
									// Device lookup and connect run off the UI thread, because
									// connectDevice and the connected-device check do not need the
									// dialog.
									new Thread() {
										@Override
										public void run() {
											Device device = null;
											List<Device> deviceList = lanDeviceListViewAdapter.getDataList();
											for (Device deviceTemp : deviceList) {
											    // A device already in the scanned list with the same
											    // IP is reused, keeping its known type and port.
											    if(deviceTemp.getIp().equals(ip)) {
											    	device = deviceTemp;
											    	break;
											    }
		                                    }
											// An unknown IP becomes a new Device with port 15002
											// and type WIN, so it follows the PC branch of
											// connectDevice.
											if(device == null) {
												//如果局域网设备列表不存在重新实例化一个
												device = new Device();
												device.setIp(ip);
												device.setPort(15002);
												device.setDeviceType(DeviceType.WIN);
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														XToast.showToast(R.string.lan_device_input_ip_start_connect_tip, Toast.LENGTH_SHORT);
													}
												});
											}
											
											//设备key相等并且已经连接则不需要连接
											if(!global.isConnected() || !global.getCurConnectedDevice().getKey().equals(device.getKey())) {
												String userName = "";
												String password = "";
												if(global.isLogin()) {
													userName = global.getUser().getUserName();
													password = global.getUser().getPassword();
												}
												connectDevice(device, userName, password);
											}
										}
									}.start();
								}
							}
						}).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setEditMode().create();
				//点击外部或内部不可关闭
				alertDialog.setCancelable(false);
				// Taps outside the dialog cannot close it.
				alertDialog.setCanceledOnTouchOutside(false);
				//获取当前局域网ip
				String localIP = SystemUtil.getLocalIpAddress();
				EditText editText = alertDialog.getEditText();
				editText.setHint(R.string.lan_device_input_ip_hint_label);
				if(!TextUtils.isEmpty(localIP)) {
					String prefixIP = localIP.substring(0,localIP.lastIndexOf(".") + 1);
					editText.setText(prefixIP);
					editText.setSelection(prefixIP.length());
				}
				alertDialog.getEditText().setGravity(Gravity.CENTER);
				// This overrides the earlier setCancelable(false), so the back key can close the
				// dialog, while outside taps stay blocked.
				alertDialog.setCancelable(true);
				alertDialog.show();
			}
		});
		
	}
	
	/**
	 * 连接开始
	 * @param device
	 */
	private synchronized void connectStart(Device device) {
		// Synchronized with connectSuccess and connectFailed so the status rewrites from different
		// threads do not interleave; the row whose key matches becomes CONNECTING, all others
		// DISCONNECT, and a null device leaves every row DISCONNECT.
		List<Device> deviceList = lanDeviceListViewAdapter.getDataList();
		for (Device deviceTemp : deviceList) {
			if(device != null && deviceTemp.getKey().equals(device.getKey())) {
				deviceTemp.setConnectStatus(DeviceConnectStatus.CONNECTING);
			}else {
				deviceTemp.setConnectStatus(DeviceConnectStatus.DISCONNECT);
			}
		}
		lanDeviceListViewAdapter.updateUI();
		isConnecting = true;
	}
	
	/**
	 * 连接失败
	 * @param device 
	 * @param showDefaultTip 是否显示默认提示
	 */
	private synchronized void connectFailed(Device device, boolean showDefaultTip) {
		// Delegates with no custom tip, so a true showDefaultTip shows the generic failure text.
		connectFailed(device,showDefaultTip,null);
	}

	/**
	 * 连接失败
	 * @param device 
	 * @param showDefaultTip 是否显示默认提示
	 * @param customTip 自定义提示
	 */
	private synchronized void connectFailed(Device device, boolean showDefaultTip, final String customTip) {
		// A failure resets every row, not only the device that was tried, so the device argument
		// is not used here.
		List<Device> deviceList = lanDeviceListViewAdapter.getDataList();
		for (Device deviceTemp : deviceList) {
			deviceTemp.setConnectStatus(DeviceConnectStatus.DISCONNECT);
		}
		lanDeviceListViewAdapter.updateUI();
		
		isConnecting = false;
		// showDefaultTip false means the caller has shown its own message or wants none; a
		// non-empty customTip replaces the generic text.
		if(showDefaultTip) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//连接失败默认提示
					if(!TextUtils.isEmpty(customTip)) {
						XToast.showToast(customTip, Toast.LENGTH_SHORT);
					}else {
						XToast.showToast(R.string.lan_device_connect_failed_tip, Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}
	/**
	 * 连接成功
	 * @param device 
	 */
	private synchronized void connectSuccess(final Device device) {
		// The row whose key matches becomes CONNECTED and every other row DISCONNECT, then the
		// flag is cleared so new taps are accepted.
		List<Device> deviceList = lanDeviceListViewAdapter.getDataList();
		for (Device deviceTemp : deviceList) {
			if(device != null && deviceTemp.getKey().equals(device.getKey())) {
				deviceTemp.setConnectStatus(DeviceConnectStatus.CONNECTED);
			}else {
				deviceTemp.setConnectStatus(DeviceConnectStatus.DISCONNECT);
			}
		}
		lanDeviceListViewAdapter.updateUI();
		
		isConnecting = false;
		// The toast reads the device name, so callers must pass a non-null device.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//显示连接成功
                XToast.showToast(getString(R.string.lan_device_connected_tip, device.getName()), Toast.LENGTH_SHORT);
			}
		});
	}

	@Override
	public void onConnectStart(Device connetDevice) {
		// Reacts to a connect started anywhere in the app by recomputing every row's status from
		// the service.
		deviceService.refreshDeviceConnectStatus(lanDeviceListViewAdapter.getDataList());
		lanDeviceListViewAdapter.updateUI();
	}

	@Override
	public void onConnectEnd(Device connetDevice) {
		// Recomputes the statuses again when that connect ends, whatever its outcome.
		deviceService.refreshDeviceConnectStatus(lanDeviceListViewAdapter.getDataList());
		lanDeviceListViewAdapter.updateUI();
	}
}
