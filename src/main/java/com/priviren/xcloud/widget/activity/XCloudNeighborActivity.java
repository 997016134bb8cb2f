/*
 * Finds devices on the current Wi-Fi network, lists them and drives connecting to the one the user
 * picks. A scan runs on its own thread through ConnectionUtil.findLanDevice. Results are sorted by
 * name and handed to the adapter, and refreshContentVisible then switches between the list and the
 * empty hint. A tap goes through selectLanDev to connectPCDevice, whose worker thread calls
 * ConnectionUtil.selectDestLanDev. Depending on that result, it affirms the connection in
 * lanConnectAffrim, opens the QR scanner (answered in onActivityResult) or asks for a security
 * code. The static dataList, the connectThread busy guard and the listeners registered in onCreate
 * and dropped in onDestroy are shared across these paths.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.database.PCDeviceSqliteHelper;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.PCDevice.PCDeviceConnectStatus;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.HelpDialog;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.expandwidget.zxing.activity.CaptureActivity;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.manager.LongConnectManager;
import com.priviren.xcloud.type.DeviceType;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.PCDeviceConnectedType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.HttpUtil;
import com.priviren.xcloud.util.StringUtils;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.XCloudNeighborAdapter;
import com.priviren.xcloud.widget.broadcast.NetworkChangeReceiver;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * XClould内网发现页
 */
public class XCloudNeighborActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LongConnectManager.OnConnectionCutListener, NetworkChangeReceiver.OnNetworkChangeListener, OnPCConnectChangedListener {
	/**
	 * Static, so the list outlives any one instance of the activity and is shared with the adapter
	 * built in initView; onResume starts a scan only when it is empty.
	 */
	private static List<PCDevice> dataList = new ArrayList<PCDevice>();				//存放当前设备列表的数据集
	/**
	 * Set in onPause and cleared in onResume; it suppresses toasts and the help guide while the
	 * activity is in the background.
	 */
	private boolean isPause = false;												//是否处于暂停状态
	private XCloudNeighborAdapter xCloudNeighborAdapter;							//adapter,listview的数据适配器
	private TextView networkTxv, changeNetWork;										//高亮的网络名称，更改网络
	private View findDeviceBtn;														//查找设备按钮
	private ListView listView;														//设备列表
	private TextView noDataTxv,txtInputIp;											//无数据提示
	/**
	 * Checked with isAlive so that a second scan is not started while one is still running.
	 */
	private Thread scanDeviceThread;												//发现内网设备线程
	/**
	 * Reassigned by both connectPCDevice and lanConnectAffrim; while it is alive, new connection
	 * attempts and scans are refused with a toast.
	 */
	private Thread connectThread;													//连接内网设备线程
	private View finddeviceAnima;													//查找设备动画
	private AnimationDrawable animationDrawable;									//查找设备动画图像 
	private EditText editText;														//IP地址文本框
	private PCDeviceSqliteHelper pcDeviceSqliteHelper;								//设备数据操作类
	private Global global;															//全局类
	private String ip_tip;															//ip地址前缀提示
	/**
	 * Compared with the current BSSID in onChange so that a rescan happens only when the access
	 * point changes.
	 */
	String bssid = null;															//当前wifi的BSSID
	
	/**
	 * Static so the cached list can be emptied without an instance; the next onResume then finds
	 * it empty and scans again.
	 */
	public static void clearXCloudNeighborDeviceList(){
		if(dataList != null)
			dataList.clear();
	}
	
	/**
	 * Created lazily and shared by onResume and refreshContentVisible, so the isShowing check
	 * keeps a second guide from opening over the first.
	 */
	HelpDialog helpDialog;
	/**
	 * 连接失败
	 * @param pcDevice 连接失败的设备
	 */
	private void connectFailed(PCDevice pcDevice){
		// Passing a null tip makes the toast fall back to the default failure message.
		connectFailed(pcDevice,null);
	}
	
	private void connectFailed(PCDevice pcDevice, final String failedTip){
		// If nothing is connected, every entry is reset. If the failed device is the current one
		// (same key), its existing connection still stands, so it is shown as CONNECTED. Otherwise
		// only the failed device is reset.
		PCDevice curPCDevice = global.getCurPCDevice();
		if(curPCDevice==null){
			pcDevice.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
			//刷新数据等状态
			for (PCDevice tempdata : dataList) {
				tempdata.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
			}
		}else if(curPCDevice.getKey().equals(pcDevice.getKey())){//更改当前PC的状态为已连接，支持其他操作，剩余的都为未连接，置灰
			pcDevice.setConnectStatus(PCDeviceConnectStatus.CONNECTED);
		}else{
			pcDevice.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
		}
		
		// Callers run on connectThread, so the toast, the adapter refresh and loadData are posted
		// to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(TextUtils.isEmpty(failedTip)){
					ToastExp.makeText(getApplicationContext(), getString(R.string.connection_connect_failed_tip), Toast.LENGTH_SHORT).show();
				}else {
					ToastExp.makeText(getApplicationContext(), failedTip, Toast.LENGTH_SHORT).show();
				}
				if(xCloudNeighborAdapter != null)
					xCloudNeighborAdapter.notifyDataSetChanged();
				loadData();
			}
		});
	}
	
	/**
	 * No code is passed, so an XROUTER that rejects the credentials leads to the QR scanner, not a
	 * direct affirm.
	 */
	private void connectPCDevice(PCDevice pcDevice){
		connectPCDevice(pcDevice, null);
	}
	
	/**
	 * 处理连接过程(内网)
	 * 用户名，密码 为空，游客模式下连接
	 * @param pcDevice
	 */
	private void connectPCDevice(final PCDevice pcDevice, final String code){
		//检查内网设备列表中是否有此IP地址
		if(connectThread != null && connectThread.isAlive()){
			// Only one connection attempt may run at a time; the request is dropped with a tip.
			ToastExp.makeText(getApplicationContext(), getString(R.string.connect_tip), Toast.LENGTH_SHORT).show();
		}else if(pcDevice != null) {
			// A device built from a typed IP is a new object, so when it is not already in the
			// list, the list entry with the same IP is used instead and its status changes show up
			// in the list.
			PCDevice matchedPCDevice = pcDevice;
			//判断有没有已存在的列表中
			if(dataList != null && dataList.contains(matchedPCDevice) == false)
			for (PCDevice device : dataList) {
				if(device.getIp().equals(pcDevice.getIp())){
					matchedPCDevice = device;
					break;
				}
			}
			
			//判断重复连接
			if(global.getCurPCDevice() != null && matchedPCDevice.getKey().equals(global.getCurPCDevice().getKey())){
				// Keys are compared, not instances, so picking the already connected device again
				// is refused.
				ToastExp.makeText(getApplicationContext(), getString(R.string.connect_repeat_tip), Toast.LENGTH_SHORT).show();
				return ;
			}
			
			//处理连接状态
			for (PCDevice device : dataList) {
				// Every other entry is reset first, so the list shows progress only on the chosen
				// device.
				device.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
			}
			final PCDevice selectPCDevice = matchedPCDevice;
			selectPCDevice.setConnectStatus(PCDeviceConnectStatus.CONNETING);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(xCloudNeighborAdapter != null)
						xCloudNeighborAdapter.notifyDataSetChanged();
				}
			});
			
			// Credentials stay empty strings when there is no user, which the method comment calls
			// guest mode.
			connectThread = new Thread() {
				@Override
				public void run() {
					String userName = "";
					String password = "";
					//用户名密码赋值					 
					if(global.getUser() != null)
					{
						userName = global.getUser().getUserName();
						password = global.getUser().getPassword();
					}
					//和内网设备建立连接
					int result = ConnectionUtil.selectDestLanDev(getApplicationContext(), selectPCDevice,userName, password);
					// Result -1 and any value not handled below go to connectFailed. Results 0 and
					// 2 continue with affirm command 0, and result 1 leads to asking for a code.
					if(result == -1){
						connectFailed(selectPCDevice);
					}else if(result == 0){
						//连接成功
						selectPCDevice.setConnectStatus(PCDeviceConnectStatus.WAITING);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(xCloudNeighborAdapter != null)
									xCloudNeighborAdapter.notifyDataSetChanged();
							}
						});
						//检查
						if(global.isTourist()){
							// Guests use the short overload, which defaults to
							// TYPE_NOT_AUTHENTICATION; logged-in users affirm with
							// TYPE_AUTHENTICATION.
							lanConnectAffrim(0, null, selectPCDevice);
						}else{
							lanConnectAffrim(0, null, selectPCDevice,PCDeviceConnectedType.TYPE_AUTHENTICATION);
						}	
					}else if(result == 2){
						//连接成功localproxy
						selectPCDevice.setConnectStatus( PCDeviceConnectStatus.WAITING);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(xCloudNeighborAdapter != null)
									xCloudNeighborAdapter.notifyDataSetChanged();
							}
						});
						// Result 2 always affirms without authentication, whether the user is a
						// guest or not.
						lanConnectAffrim(0, null, selectPCDevice,PCDeviceConnectedType.TYPE_NOT_AUTHENTICATION);
					}else if(result == 1){
						//用户名密码不正确
						
						switch (selectPCDevice.getDeviceType()) {
						// Without a code, the scanner is opened on the UI thread and the device is
						// kept in curCheckRouter. onActivityResult reads the scanned code and
						// calls connectPCDevice again with it, which then reaches the affirm
						// branch below.
						case XROUTER:
							if(TextUtils.isEmpty(code)){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(XCloudNeighborActivity.this,  CaptureActivity.class);
										curCheckRouter=pcDevice;
										startActivityForResult(intent, 0);
									}
								});								
							}else{
								lanConnectAffrim(2, code, selectPCDevice);
							}							
							break;
						case WIN:
							// WIN devices affirm command 2 with no code at all.
							lanConnectAffrim(2, null, selectPCDevice);
							break;
						default:
							// A stored identify code is looked up by key, and a passed code
							// overrides it. Stored "1234" with code null gives "1234"; code "5678"
							// gives "5678". With neither, the user is prompted, and the dialog's
							// confirm affirms command 2 while its cancel calls connectFailed.
							PCDevice tempPCDevice = pcDeviceSqliteHelper.getByKey(selectPCDevice.getKey());
							String tempCode = null;
							if(tempPCDevice != null)
								tempCode = tempPCDevice.getIdentifyCode();
							if(code != null) tempCode = code;
						
							if(tempCode != null)
								//已有安全码
								lanConnectAffrim(2, tempCode, selectPCDevice);		
							else {
								final String tempCode2 = tempCode;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showInputDialog(R.string.pc_security_code,tempCode2, selectPCDevice);
									}
								});							
							}	
							break;
						}
					}else{
						connectFailed(selectPCDevice);
					}
				}
			};
			// Started only after assignment, so the isAlive guards in connectPCDevice and
			// findDevices see it at once.
			connectThread.start();
		}
	}
	
	/**
	 * 和内网设备连接成功后的处理
	 * @param pcDevice
	 */
	private void connectSuccess(PCDevice pcDevice){
		//更改当前PC的状态为已连接，支持其他操作，剩余的都为未连接，置灰
		for (PCDevice device : dataList) {
			// Every list entry is reset, then the connected device is marked; the UI refresh is
			// posted because this runs on connectThread.
			device.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
		}
		pcDevice.setConnectStatus(PCDeviceConnectStatus.CONNECTED);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(xCloudNeighborAdapter != null)
					xCloudNeighborAdapter.notifyDataSetChanged();
				loadData();
			}
		});
	}
	
	/**
	 * Refreshes the network label and starts a scan; onDestroy removes it from mHandler so a
	 * pending post cannot run after the activity is gone.
	 */
	Runnable findDevicesRun = new Runnable() {
		@Override
		public void run() {
			loadData();
			findDevices();
		}
	};
	/**
	 *	查找附近的设备 
	 */
	private void findDevices() {		 
		// Scanning is refused while a connection thread is alive and is only possible on Wi-Fi.
		if(connectThread != null && connectThread.isAlive()){
			ToastExp.makeText(this, R.string.connection_find_lan_dev_err, Toast.LENGTH_SHORT).show();
		}else if(global.getNetworkType()== NetworkType.NETWORK_TYPE_WIFI){
		boolean isResume = false;
		if(!isPause)
			isResume = true;
		// A request made while a scan is running is ignored without a message.
		if(scanDeviceThread == null || scanDeviceThread.isAlive() == false){
			// Cleared so the prefix is recomputed from the new results rather than kept from an
			// older network.
			ip_tip="";
			// The animation is attached only for the duration of the scan; refreshContentVisible
			// stops it and removes it again.
			finddeviceAnima.setBackgroundDrawable(animationDrawable);
			animationDrawable.start();
			noDataTxv.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			scanDeviceThread = new Thread(){
				public void run() {
					String userName = "";
					String password = "";
					// Credentials are sent only for a logged-in, non-guest user.
					if(global.isTourist() == false && global.getUser() != null){
						userName = global.getUser().getUserName();
						password = global.getUser().getPassword();
					}
					
					// A null return is treated as a failed scan and toasted later; an empty list
					// just shows the no-data hint.
					final List<PCDevice> newPCDeviceList = ConnectionUtil.findLanDevice(
							XCloudNeighborActivity.this, userName, password, true);
					
					if(newPCDeviceList != null){
						// Names are ordered with a Chinese-locale Collator, so they follow that
						// locale's collation rules rather than raw character codes.
						Collator comparator = Collator.getInstance(Locale.CHINESE);						
						Collections.sort(newPCDeviceList,
								new Comparator<PCDevice>() {

							@Override
							public int compare(PCDevice device1, PCDevice device2) {
								
								return comparator.compare(device1.getName(),device2.getName());
							}
						});
						//如果在内网已经连接,改它的状态成已连状态
						if (global.isConnected()) {
							// When connected, the first entry whose key matches the current device
							// is marked CONNECTED and the loop stops there.
							int count=newPCDeviceList.size();
							for (int i = 0; i < count; i++) {
								PCDevice pcDevice1=newPCDeviceList.get(i);
								if (pcDevice1.getKey().equals(global.getCurPCDevice().getKey())) {								 
									pcDevice1.setConnectStatus(PCDeviceConnectStatus.CONNECTED);
									break;								
								}								
							}
						}
						// The prefix comes from the first sorted device's IP; an IP without a dot
						// leaves it empty.
						if(!newPCDeviceList.isEmpty()){
							PCDevice tempPCDevice = newPCDeviceList.get(0);
							if(tempPCDevice != null) {
								 String tempIp = tempPCDevice.getIp();
								 int index = tempIp.lastIndexOf(".");
								 if(index!=-1)
									 ip_tip  = tempIp.substring(0, index+1);
							}
						}
						if(TextUtils.isEmpty(ip_tip)){
							String tempIP = SystemUtil.getLocalIpAddress();
							int index = tempIP.lastIndexOf(".");
							if(index!=-1)
								ip_tip=tempIP.substring(0, index+1);
						}
						SystemUtil.getLocalIpAddress();
						xCloudNeighborAdapter.setDataAndUpdateUI(newPCDeviceList);
						listView.scrollTo(0,0);
					}
					// Posted whether the scan succeeded or not, so the animation always stops and
					// the visibility is updated; the failure toast appears only for a null result
					// while in the foreground.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							if(newPCDeviceList==null && !isPause){
								ToastExp.makeText(XCloudNeighborActivity.this, R.string.connection_find_lan_dev_failed_tip, Toast.LENGTH_SHORT).show();
							}
							refreshContentVisible();
						}
					});
				};
			};
			scanDeviceThread.start();
		}
		}
		else{
			// Outside Wi-Fi, a tip explains why there is no scan, unless the activity is paused.
			if(!isPause)
				ToastExp.makeText(this, R.string.connection_can_find_lan_dev_tip, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		topTitleTxv.setText(R.string.neighbor_title);
		finddeviceAnima = findViewById(R.id.finddevice_anima);
		
		// The animation is taken from the layout's background, and the background is then cleared
		// so nothing animates until a scan starts.
		animationDrawable = (AnimationDrawable) finddeviceAnima.getBackground();
		finddeviceAnima.setBackgroundDrawable(null);
		
		networkTxv = (TextView)findViewById(R.id.networkNameTxv);
		noDataTxv = (TextView) findViewById(R.id.noDataTxv);
		txtInputIp = (TextView) findViewById(R.id.txtInputIp);
		// setFlags replaces the paint's flags with just the underline flag, so the text reads as a
		// link.
		txtInputIp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		changeNetWork = (TextView)findViewById(R.id.changeNetWork);
		changeNetWork.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		txtInputIp.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.deviceListView);
		listView.setOnItemClickListener(this);
		// The adapter is bound to the static dataList, and item clicks index into the same list.
		xCloudNeighborAdapter = new XCloudNeighborAdapter(this, dataList);
		listView.setAdapter(xCloudNeighborAdapter);
		
		findDeviceBtn = findViewById(R.id.findDeviceBtn);
		findDeviceBtn.setOnClickListener(this);
		
		changeNetWork.setOnClickListener(this);
	} 
	
	/**
	 * The device waiting for a QR scan result; connectPCDevice and showInputDialog set it before
	 * opening CaptureActivity.
	 */
	PCDevice curCheckRouter;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		// On success, the "result" extra is parsed as URL parameters and its "code" retries the
		// pending device, e.g. "...?code=ab12" gives "ab12". A missing code or device shows an
		// error toast, and a cancelled scan resets the pending device to DISCONNECT.
		if (resultCode==RESULT_OK) {
			Bundle bundle = data.getExtras();
			String result=bundle.getString("result");//扫面后的到数据
			boolean isChange = false;
			if(!TextUtils.isEmpty(result)){
				Map<?, ?> map = HttpUtil.parseURLParams(result);
				String code = (String) map.get("code");
				if(!TextUtils.isEmpty(code))
				if(curCheckRouter!=null){
					connectPCDevice(curCheckRouter, code);
					isChange = true;
				}
			}
			if(!isChange)
				ToastExp.makeText(this, R.string.qr_result_error_tip, Toast.LENGTH_SHORT).show();
		}else if (curCheckRouter!=null) {
			curCheckRouter.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(xCloudNeighborAdapter != null){
						xCloudNeighborAdapter.notifyDataSetChanged();
					}
				}
			});
		} 
	}

	/**
	 * 和内网设备进行连接的联系
	 * @param cmd
	 * @param code
	 * @param pcDevice
	 */
	private void lanConnectAffrim(final int cmd,final String code, PCDevice pcDevice) {
		// Short form that always affirms without authentication.
		lanConnectAffrim(cmd, code, pcDevice,PCDeviceConnectedType.TYPE_NOT_AUTHENTICATION);
	}
	
	
	/**
	 * 和内网设备建立连接
	 * @param cmd
	 * @param code
	 * @param selectPCDevice
	 * @param pcDeviceConnectedType
	 */
	private void lanConnectAffrim(final int cmd,final String code, final PCDevice selectPCDevice,final PCDeviceConnectedType pcDeviceConnectedType) {
		// Runs a new thread and stores it in connectThread. When called from the old connect
		// thread, the field moves to the new one, so the busy guard stays up until the affirm
		// finishes.
		connectThread = new Thread(){
			public void run() {
				selectPCDevice.setConnectStatus(PCDeviceConnectStatus.WAITING);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(xCloudNeighborAdapter != null)
							xCloudNeighborAdapter.notifyDataSetChanged();
					}
				});
				int result = ConnectionUtil.lanConnectAffrim(getApplicationContext(), selectPCDevice, cmd, code,pcDeviceConnectedType);
				switch (result) {
				// Router-like types fail with the QR-invalid tip. For other types the stored code
				// is cleared in the database (only if a row exists), and connectThread is nulled
				// so the retry posted to connectPCDevice passes the busy guard. With no stored
				// code, that retry ends in the security-code prompt.
				case -2:
					switch (selectPCDevice.getDeviceType()) {
					case ASUS:
					case XROUTER:
					case THECUS:
						 
						connectFailed(selectPCDevice,getString(R.string.qr_result_invalidate_tip));
						break;
					default:
						//密码不正确
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastExp.makeText(getApplicationContext(), getString(R.string.device_security_code_err_tip), Toast.LENGTH_SHORT).show();
							}
						});
						selectPCDevice.setIdentifyCode(null);
						if(pcDeviceSqliteHelper.hasData(selectPCDevice.getKey()))
							pcDeviceSqliteHelper.update(selectPCDevice);
						connectThread = null;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								connectPCDevice(selectPCDevice);
							}
						});
						connectFailed(selectPCDevice);
						break;
					}				
 					break;
				// The used code is saved with the device, updating an existing row by key or
				// inserting a new one. On the command-0 path the code is null, so the saved code
				// becomes null.
				case 0:
					//将连接成功的设备保存到数据库中
					selectPCDevice.setIdentifyCode(code);
					if(pcDeviceSqliteHelper.hasData(selectPCDevice.getKey()))
						pcDeviceSqliteHelper.update(selectPCDevice);
					else pcDeviceSqliteHelper.save(selectPCDevice);					
					//加入列表中,加粗高亮文字
					connectSuccess(selectPCDevice);
					break;
				default:
					// Any other result shows the default failure tip.
					connectFailed(selectPCDevice);
					break;
				}
			}
		};
		connectThread.start();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Exceptions from the lookup or the connection start are printed, and the click is
		// ignored.
		try {
			PCDevice curPCDevice = dataList.get(position);
			// The device that is already connected is not reconnected; only the repeat tip is
			// shown.
			if(global.getCurPCDevice() != null && curPCDevice.getKey().equals(global.getCurPCDevice().getKey())){
				ToastExp.makeText(getApplicationContext(), getString(R.string.connect_repeat_tip), Toast.LENGTH_SHORT).show();
			}else{
				//连接选中的内网设备
				selectLanDev(curPCDevice);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	/**
	 * 选择PC设备进行连接
	 * @param pcDevice
	 */
	protected void selectLanDev(final PCDevice pcDevice) {
		// WIN devices need a confirmation dialog first; routers and every other type connect
		// directly through the same call.
		if(pcDevice.getDeviceType()==DeviceType.WIN){
			AlertDialogExp.Builder alertDialogBuilder = new AlertDialogExp.Builder(XCloudNeighborActivity.this);
			alertDialogBuilder.setTitle(pcDevice.getName());
			alertDialogBuilder.setMessage(R.string.connection_connect_device_tip);
			alertDialogBuilder.setPositiveButton(R.string.global_confirm,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					connectPCDevice(pcDevice);
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(dialog != null)
					dialog.dismiss();
				}
			});
			// The dialog is not shown once the activity is finishing.
			if(this != null && isFinishing() == false)
				alertDialogBuilder.create().show();
		}
		else  if(DeviceType.isRouter(pcDevice.getDeviceType().getValue())){
			connectPCDevice(pcDevice);
			
		}
		else {
			connectPCDevice(pcDevice);
		}

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 // The content view is set before super.onCreate, and initView runs after it.
		 setContentView(R.layout.xcloud_neighbor_layout);
		super.onCreate(savedInstanceState);
		pcDeviceSqliteHelper = new PCDeviceSqliteHelper(this);
		initView();
		global = Global.getInstance();
	    // The starting BSSID is recorded so that the first network callback on the same access
	    // point does not rescan.
	    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if(wifiInfo != null){
			bssid = wifiInfo.getBSSID();
		}
		
		// Each of these three registrations is undone in onDestroy.
		LongConnectManager.registerOnConnectionCutListener(this);
		NetworkChangeReceiver.registerOnNetworkChange(this);
		Global.getInstance().registerOnPCConnectChangedListener(this); 
	}
	
	@Override
	protected void onDestroy(){
		if(pcDeviceSqliteHelper != null)
			pcDeviceSqliteHelper.close();
		LongConnectManager.unregisterOnConnectionCutListener(this);
		NetworkChangeReceiver.unregisterOnNetworkChange(this);
		Global.getInstance().unregisterOnPCConnectChangedListener(this);
		// Drops any queued findDevicesRun so that no scan starts after destruction.
		mHandler.removeCallbacks(findDevicesRun);
		super.onDestroy();
	}
	
	@Override
	public void onConnectionCut() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadData();
			}
		});
	}
	
	@Override
	public void onPCConnected(PCDevice pcDevice, boolean isConnected) {
		// Both connection callbacks recompute every entry's status from Global.
		refreshDeviceConnectStatusOnUI();
	}
	
	@Override
	public void onPCDisconnect() {
		refreshDeviceConnectStatusOnUI();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.findDeviceBtn://查找设备
				findDevices();
				break;
			case R.id.txtInputIp://输入IP地址
				// Manual IP entry is allowed only on Wi-Fi, prefilled with the scanned network
				// prefix.
				if(global.getNetworkType()== NetworkType.NETWORK_TYPE_WIFI){
					showInputDialog(R.string.pc_ip_address,ip_tip, null);
				}else{
					ToastExp.makeText(this, R.string.connection_input_ip_tip, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.changeNetWork: //更改网络 
				// Opens the system Wi-Fi settings; a resulting network change reaches onChange.
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 设置wifi获取数据
	 * 
	 */
	private void loadData() {
		// Only the network label is updated; a null network type leaves the label as it is.
		NetworkType networkType = global.getNetworkType();
		if(networkType != null){
			switch (networkType) {
				case NETWORK_TYPE_NET:
					networkTxv.setText(getString(R.string.mobile_network));
					break;
				case NETWORK_TYPE_NONE:
					networkTxv.setText(R.string.user_info_net_unknow);
					break;
				case NETWORK_TYPE_WIFI:
					String wifiName = SystemUtil.getNetworkName(this);
					// "unknow" from SystemUtil.getNetworkName is shown as the localized
					// unknown-network text.
					if("unknow".equals(wifiName)){
						networkTxv.setText(R.string.user_info_net_unknow);
					}else{
						networkTxv.setText(wifiName);
					}
					break;
				default:
					networkTxv.setText(R.string.user_info_net_unknow);
					break;
			}
			
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
		//设置wifi可获取数据
		loadData();
		// An empty list starts a scan. A non-empty list is kept, and only the prefix, the guide
		// and the statuses are refreshed.
		if(dataList == null || dataList.isEmpty()){
			//如果是空的，一开始列表是没有数据的，开启发现提示
			findDevices();	
		}else{
		
			//非空，获得IP地址状态
			if(!dataList.isEmpty()){
				 
				PCDevice tempPCDevice = dataList.get(0);
				if(tempPCDevice != null) {
					 String tempIp = tempPCDevice.getIp();
					 int index = tempIp.lastIndexOf(".");
					 if(index!=-1)
						 ip_tip  = tempIp.substring(0, index+1);
				}							 				
				// The guide keeps appearing until the user completes it once; completion clears
				// the flag and persists the config.
				if (global.isShowNeighborGuide()) {
					if(helpDialog == null)
						helpDialog = new HelpDialog(this);
					if(!helpDialog.isShowing()){
						helpDialog.show(new int[]{R.drawable.help_neighbor}, false, false, true, new HelpDialog.HelpDialogCompleteListener() {
							@Override
							public void onComplete() {
								global.setShowNeighborGuide(false);
								global.saveGlobalConfigToPref();
							}
						});
					}
				}
			}
			// Same local-address fallback as after a scan, for a first device whose IP has no dot.
			if(TextUtils.isEmpty(ip_tip)){
				String tempIP = SystemUtil.getLocalIpAddress();
				 int index = tempIP.lastIndexOf(".");
				 if(index!=-1)
					 ip_tip=tempIP.substring(0, index+1);
			}			
			refreshDeviceConnectStatusOnUI();
		}
	}	
	
		
	/**
	 * 显示登入输入IP或者安全码的提示	
	 * @param titleString 标题
	 * @param editTextString 文本内容
	 * @param conPCDevice 输入安全码时要连接的设备
	 */
	private void showInputDialog(final int titleString, final String editTextString,final PCDevice conPCDevice){
		// One dialog serves two purposes, told apart by the title resource id: IP entry, or
		// security code for conPCDevice. The editText field is reassigned on every build, and the
		// confirm listener reads it.
		AlertDialogExp.Builder alertDialogBuilder = new AlertDialogExp.Builder(XCloudNeighborActivity.this);
		alertDialogBuilder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String inputString = editText.getText().toString();
				if (R.string.pc_ip_address ==titleString) {
					// An invalid IP shows a toast and reopens the dialog with the original
					// prefill, not the text that was typed.
					if(StringUtils.isIPAddress(inputString) == false){
						ToastExp.makeText(getApplicationContext(), getString(R.string.ip_format_err_tip), Toast.LENGTH_SHORT).show();
						showInputDialog(titleString, editTextString, null);
						return;
					}else{
						// A typed IP starts as a WIN device on port 15002 but is replaced by a
						// listed device with the same IP. So an IP of a listed XROUTER goes to the
						// QR scanner, while an unknown IP connects as WIN.
						PCDevice selectPCDevice = new PCDevice();
						selectPCDevice.setIp(inputString);
						selectPCDevice.setPort(15002);
						selectPCDevice.setDeviceType(DeviceType.WIN);
						//判断有没有已存在的列表中
						for (PCDevice device : dataList) {
							if(device.getIp().equals(selectPCDevice.getIp())){
								selectPCDevice = device;
								break;
							}
						}

						//判断重复连接
						if(global.getCurPCDevice() != null && selectPCDevice.getKey().equals(global.getCurPCDevice().getKey())){
							ToastExp.makeText(getApplicationContext(), getString(R.string.connect_repeat_tip), Toast.LENGTH_SHORT).show();
							return ;
						}
						// ASUS, XROUTER and THECUS must scan a QR code first; the code is then
						// passed through connectPCDevice by onActivityResult.
						switch (selectPCDevice.getDeviceType()) {
						case XROUTER:
						case ASUS:
						case THECUS:
							Intent intent = new Intent(XCloudNeighborActivity.this,  CaptureActivity.class);
							curCheckRouter=selectPCDevice;
							startActivityForResult(intent, 0);
							break;							
						default:
							ToastExp.makeText(XCloudNeighborActivity.this, R.string.device_connect_status_connecting, Toast.LENGTH_SHORT).show();
							connectPCDevice(selectPCDevice);
							break;
						} 
					}
				}else if(R.string.pc_security_code ==titleString){
					// The typed security code is affirmed with command 2 directly, without running
					// selectDestLanDev again.
					lanConnectAffrim(2, inputString, conPCDevice);
				}
			}
		});
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.global_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling a security-code prompt marks the attempt failed; cancelling IP entry
				// just closes the dialog.
				if (R.string.pc_security_code ==titleString) {
					connectFailed(conPCDevice);
				}
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setEditMode();
		alertDialogBuilder.setTitle(titleString);
		AlertDialogExp alertDialog = (AlertDialogExp) alertDialogBuilder.create();
		editText = alertDialog.getEditText();
		editText.setLines(1);
		if( R.string.pc_ip_address ==titleString){
			// For IP entry, the accepted characters come from the rule_ip string resource.
			editText.setMaxEms(15);
			editText.setKeyListener(new NumberKeyListener() {
				@Override
				protected char[] getAcceptedChars() {
					String dictionary = getString(R.string.rule_ip);
					return dictionary.toCharArray();
				}				          
				@Override
				public int getInputType() { 
					return InputType.TYPE_CLASS_TEXT;
				}
			});
		}
		editText.setText(editTextString);
		// Places the cursor after the prefill; a null prefill skips this.
		if(editTextString != null)
			editText.setSelection(editTextString.length());
		alertDialog.show();
	}
	
	
	/**
	 * 更改连接显示界面
	 */
	private void refreshContentVisible(){
		// With data, the list is shown and possibly the guide, but only in the foreground. Without
		// data, only the hint is shown. Both cases stop the scan animation.
		if(dataList != null && dataList.isEmpty() == false){
			noDataTxv.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if(global.isShowNeighborGuide() && !isPause){
				if(helpDialog == null)
					helpDialog = new HelpDialog(this);
				if(!helpDialog.isShowing()){
					helpDialog.show(new int[]{R.drawable.help_neighbor}, false, false, true, new HelpDialog.HelpDialogCompleteListener() {
						@Override
						public void onComplete() {
							global.setShowNeighborGuide(false);
							global.saveGlobalConfigToPref();
						}
					});
				}
			}
		}else{
			noDataTxv.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		animationDrawable.stop();
		finddeviceAnima.setBackgroundDrawable(null);
	}
	
	/**
	 * 刷新连接状态在ui上
	 */
	private void refreshDeviceConnectStatusOnUI(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Entries that are CONNETING or WAITING keep their state in both branches, so an
				// attempt in progress is not overwritten. When connected, the entry matching the
				// current device's key is set to CONNECTED.
				if(!global.isConnected()){
					for (PCDevice pcDevice : dataList) {
						if(pcDevice.getConnectStatus() != PCDeviceConnectStatus.CONNETING && pcDevice.getConnectStatus() != PCDeviceConnectStatus.WAITING)
							pcDevice.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
						xCloudNeighborAdapter.notifyDataSetChanged();
						
					}
				}else{
					for (PCDevice pcDevice : dataList) {						
						if(pcDevice.getKey().equals(global.getCurPCDevice().getKey()))
							pcDevice.setConnectStatus(PCDeviceConnectStatus.CONNECTED);
						else if(pcDevice.getConnectStatus() != PCDeviceConnectStatus.CONNETING && pcDevice.getConnectStatus() != PCDeviceConnectStatus.WAITING)
							pcDevice.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
					}
					xCloudNeighborAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onChange(Context context, Intent intent, NetworkInfo mobNetInfo, NetworkInfo wifiNetInfo) {
		// A connected Wi-Fi with a different BSSID (null becomes "") triggers a rescan. After a
		// disconnect the stored BSSID is "", so reconnecting to any access point with a non-empty
		// BSSID rescans. Losing Wi-Fi or its info clears the shared list.
		loadData();
		if(wifiNetInfo != null){
			if(wifiNetInfo.isConnected()){
				String tempBssid = "";
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if(wifiInfo != null){
					tempBssid = wifiInfo.getBSSID();
					if(tempBssid == null) tempBssid = "";
				}	
				if(!tempBssid.equals(bssid)){
					findDevices();	
				}
				bssid = tempBssid;
			}else{
				bssid = "";
				dataList.clear();
				xCloudNeighborAdapter.notifyDataSetChanged();
			}
		}else{
			bssid = "";
			dataList.clear();
			xCloudNeighborAdapter.notifyDataSetChanged();
		}
	}
	 
}
