/*
 * Manages the phone's Wi-Fi link to the hotspot with SSID "xcloud", and then the link to the
 * server at that network's gateway. One shared instance records at construction whether Wi-Fi was
 * on and which network it was on, and registers itself for network-change broadcasts.
 * startConnectXCloudAP blocks while it turns Wi-Fi on if needed, finds or adds the hotspot's saved
 * configuration and joins it. It waits by polling flags that onChange sets from broadcasts, then
 * calls startConnectXCloudServer, reporting each stage to a callback. onChange also ends a
 * no-network hotspot session when Wi-Fi leaves the hotspot, and stopAP puts the remembered Wi-Fi
 * state back.
 */
package com.priviren.xcloud.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.Global;
import com.priviren.xcloud.type.ConnectXCloudAPResult;
import com.priviren.xcloud.type.WifiSignal;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.util.MathUtils;
import com.priviren.xcloud.util.StringUtils;
import com.priviren.xcloud.util.WifiUtil;
import com.priviren.xcloud.widget.broadcast.NetworkChangeReceiver;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class APManager implements NetworkChangeReceiver.OnNetworkChangeListener {

	private static APManager instance;
	
	/**
	 * Lazily creates the one shared instance; the context from the first call is kept for the
	 * instance's lifetime and context arguments of later calls are ignored.
	 */
	public static synchronized APManager getInstance(Context context) {
		if (instance == null) {
			instance = new APManager(context);
		}
		return instance;
	}
	
	/**
	 * Upper bounds in milliseconds for the one-second polling loops in startConnectXCloudAP: 10 s
	 * for Wi-Fi to turn on and 150 s for the hotspot to connect, that is at most 10 and 150
	 * counted sleeps.
	 */
	private static final int OPEN_WIFI_TIMEOUT = 10 * 1000;
	private static final int CONNECT_XCLOUD_AP_TIMEOUT = 150 * 1000;
	/**
	 * Snapshot taken in the constructor of whether Wi-Fi was on, whether it was connected and to
	 * which SSID; stopAP uses it to put Wi-Fi back, and ssidPre stays empty if Wi-Fi was not
	 * connected then.
	 */
	private boolean isPreEnablaWifi = false;
	private boolean isPreConnected = false;
	private String ssidPre = "";
	
	/**
	 * Notified when a hotspot session opens after a server connect and when onChange ends one;
	 * register refuses null and duplicates.
	 */
	private List<OnAPChangedListener> onAPChangedListenerList = new ArrayList<OnAPChangedListener>();
	public interface OnAPChangedListener {
		public void onAPChanged();
	}
	public synchronized void registerOnAPChangedListener(OnAPChangedListener onAPChangedListener) {
		if (onAPChangedListener != null && !onAPChangedListenerList.contains(onAPChangedListener)) {
			onAPChangedListenerList.add(onAPChangedListener);
		}
	}
	public synchronized void unregisterOnAPChangedListener(OnAPChangedListener onAPChangedListener) {
		if (onAPChangedListener != null && onAPChangedListenerList.contains(onAPChangedListener)) {
			onAPChangedListenerList.remove(onAPChangedListener);
		}
	}
	
	/**
	 * Shared between the blocking connect loops and the broadcast-driven onChange: onChange sets
	 * isWifiEnable and isConnectedXcloudAP, and the loops in startConnectXCloudAP read them.
	 */
	private boolean isWifiEnable = false;
	private boolean isConnectedXcloudAP = false;
	/**
	 * Rereads the current connection's SSID on each call instead of trusting the cached flag, and
	 * overwrites the flag with the result.
	 */
	public boolean isConnectedXcloudAP() {
		WifiInfo wifiInfo = wifiUtil.getWifiManager().getConnectionInfo();
		if (wifiInfo != null && "xcloud".equals(wifiInfo.getSSID())) {
			isConnectedXcloudAP = true;
		} else {
			isConnectedXcloudAP = false;
		}
		return isConnectedXcloudAP;
	}
	/**
	 * True while startConnectXCloudAP waits for the hotspot; onChange clears it as soon as Wi-Fi
	 * connects to any network, which ends that wait loop.
	 */
	private boolean isWaitConnectXcloudAP = false;
	private boolean isWifiConnected = false;
	
	private WifiUtil wifiUtil;
	private Context context;
	private APManager(Context context) {
		this.context = context;
		wifiUtil = new WifiUtil(context);
		// Registration happens before the snapshot below, so broadcasts can reach onChange from
		// this point on.
		NetworkChangeReceiver.registerOnNetworkChange(this);
		
		isPreEnablaWifi = wifiUtil.getWifiManager().isWifiEnabled();
		ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo wifiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null && wifiNetworkInfo.getState().equals(State.CONNECTED)) {
        	isPreConnected = true;
        	ssidPre = wifiUtil.getWifiManager().getConnectionInfo().getSSID();
        }
	}
	
	/**
	 * Returns the saved configuration whose SSID is "xcloud" in double quotes, the form saved
	 * entries use. Otherwise it adds a new hidden WPA2-PSK entry (RSN with TKIP and CCMP). It
	 * returns null if adding fails, when the id is -1.
	 */
	private WifiConfiguration getXcloudWifiConfiguration() {
		List<WifiConfiguration> configurationList = wifiUtil.getConfiguration();
		WifiConfiguration wifiConfiguration = null;
		if (configurationList != null && !configurationList.isEmpty()) {
			for (WifiConfiguration configuration : configurationList) {
				if ("\"xcloud\"".equals(configuration.SSID)) {
					wifiConfiguration = configuration;
					break;
				}
			}
		}
		if (wifiConfiguration == null) {
			wifiConfiguration = new WifiConfiguration();
			wifiConfiguration.SSID = "\"xcloud\"";
			wifiConfiguration.preSharedKey = "\"11111111\""; 
			wifiConfiguration.hiddenSSID = true; 
			wifiConfiguration.status = WifiConfiguration.Status.ENABLED; 
			wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); 
			wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); 
			wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			Log.d("xCloud", "正在添加小云热点配置");
			int id = wifiUtil.addNetWork(wifiConfiguration); 
			if (-1 != id) {
				wifiUtil.startScan();
				// The saved list is read again so the returned object carries the networkId the
				// system assigned; if no entry matches, the unsaved object built above is
				// returned.
				List<WifiConfiguration> list = wifiUtil.getConfiguration();
				for (WifiConfiguration config : list) {
					if (id == config.networkId) {
						wifiConfiguration = config;
						break;
					}
				}
			} else {
				wifiConfiguration = null;
			}
		}
		return wifiConfiguration;
	}
	
	public static interface OnConnectXCloudAPListener {
		public void onConnectStatusChanged(ConnectXCloudAPResult result);
	}
	
	/**
	 * Blocks the calling thread for up to about 13 s while Wi-Fi turns on and up to 150 s while
	 * the hotspot connects, so it belongs off the main thread. The listener may be null; a full
	 * success reports OPENING_WIFI, CONNECTING_XCLOUD_AP, CONNECT_XCLOUD_AP_SUCCESS, then the
	 * server stages.
	 */
	public void startConnectXCloudAP(OnConnectXCloudAPListener listener) {
		if (!wifiUtil.getWifiManager().isWifiEnabled()) {
			isWifiEnable = false;
			if (listener != null) {
				listener.onConnectStatusChanged(ConnectXCloudAPResult.RESULT_OPENING_WIFI);
			}
			wifiUtil.openWifi();
			int timeout = 0;
			// Ends when onChange sees Wi-Fi enabled or after ten counted sleeps; an interrupted
			// sleep is logged and not counted, so that round repeats.
			while (!isWifiEnable) {
				try {
					Thread.sleep(1000);
					Log.d("xCloud", "等待开启wifi" + timeout);
					timeout += 1000;
					if (timeout >= OPEN_WIFI_TIMEOUT) {
						Log.d("xCloud", "等待开启wifi结束");
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A fixed 3 s pause follows whether or not the wait above saw Wi-Fi come on.
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Checks the real Wi-Fi state again, so a timed-out wait still proceeds if Wi-Fi came on
		// late.
		if (!wifiUtil.getWifiManager().isWifiEnabled()) {
			if (listener != null) {
				listener.onConnectStatusChanged(ConnectXCloudAPResult.RESULT_OPEN_WIFI_FAILED);
			}
			return;
		}
		// Scanning runs in the background, so findXcloudWifi below may read results from an
		// earlier scan.
		wifiUtil.startScan();
		WifiInfo wifiInfo = wifiUtil.getWifiManager().getConnectionInfo();
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        isWifiConnected = false;
        if (wifiNetworkInfo != null && wifiNetworkInfo.getState().equals(State.CONNECTED)) {
        	isWifiConnected = true;
        }
		// Already on the hotspot: joining is skipped and the server connection starts at once.
		if (isWifiConnected && "xcloud".equals(wifiInfo.getSSID())) {
			isConnectedXcloudAP = true;
			Log.d("xCloud", "已经连接至小云热点");
			if (listener != null) {
				listener.onConnectStatusChanged(ConnectXCloudAPResult.RESULT_CONNECT_XCLOUD_AP_SUCCESS);
			}
			startConnectXCloudServer(listener);
		} else {
			isConnectedXcloudAP = false;
			// Only a scan entry with usable signal counts; with none, RESULT_NO_XCLOUD_AP ends the
			// attempt.
			ScanResult scanResult = findXcloudWifi("xcloud");
			if (scanResult == null) {
				if (listener != null) {
					listener.onConnectStatusChanged(ConnectXCloudAPResult.RESULT_NO_XCLOUD_AP);
				}
				Log.d("xCloud", "无小云热点信号");
				return; 
			}
			WifiConfiguration wifiConfiguration = getXcloudWifiConfiguration();
			// If the configuration could not be added, the method returns with no final status
			// sent to the listener.
			if (wifiConfiguration == null) {
				return;
			}
			// The key is set and saved again before connecting, so a saved entry with a different
			// key is overwritten.
			wifiConfiguration.preSharedKey = "\"11111111\"";
			wifiUtil.updateNetWork(wifiConfiguration);
			wifiUtil.connetionConfiguration(wifiConfiguration);
			Log.d("xCloud", "开始连接小云热点");
			if (listener != null) {
				listener.onConnectStatusChanged(ConnectXCloudAPResult.RESULT_CONNECTING_XCLOUD_AP);
			}
			// Set before waiting so onChange can end the wait. A CONNECTED broadcast sets
			// isConnectedXcloudAP only for the hotspot SSID, but clears this flag either way, so
			// joining another network ends the wait early with failure.
			isWaitConnectXcloudAP = true;
			int timeout = 0;
			while (!isConnectedXcloudAP && isWaitConnectXcloudAP) {
				try {
					Thread.sleep(1000);
					timeout += 1000;
					Log.d("xCloud", "等待连接小云热点:" + timeout);
					if (timeout >= CONNECT_XCLOUD_AP_TIMEOUT) {
						Log.d("xCloud", "等待连接小云热点结束");
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The outcome rests only on the flag; after the 150 s timeout it is still false and
			// FAILED is reported.
			if (isConnectedXcloudAP) {
				if (listener != null) {
					listener.onConnectStatusChanged(ConnectXCloudAPResult.RESULT_CONNECT_XCLOUD_AP_SUCCESS);
				}
				startConnectXCloudServer(listener);
			} else {
				if (listener != null) {
					listener.onConnectStatusChanged(ConnectXCloudAPResult.RESULT_CONNECT_XCLOUD_AP_FAILED);
				}
			}
		}
	}
	
	/**
	 * Runs for each network broadcast and keeps the shared flags in step with the system. While a
	 * no-network hotspot session is open, it ends the session once Wi-Fi leaves the hotspot.
	 */
	@Override
	public void onChange(Context context, Intent intent, NetworkInfo gprsNetInfo, NetworkInfo wifiNetInfo) {
		// Both checks act only on a change: the first marks Wi-Fi enabled once the system reports
		// it on, and the second marks it disabled and not connected once it is off.
		if (!isWifiEnable && wifiUtil.getWifiManager().isWifiEnabled()) {
			isWifiEnable = true;
			Log.d("xCloud", "wifi被成功开启");
		}
		
		if (isWifiEnable && !wifiUtil.getWifiManager().isWifiEnabled()) {
			isWifiConnected = false;
			isWifiEnable = false;
			Log.d("xCloud", "wifi被关闭");
		}
		
		State mobileNetState = State.UNKNOWN;
        if (gprsNetInfo != null) {
        	mobileNetState = gprsNetInfo.getState();
        	Log.d("xCloud", "gprsState:" + mobileNetState);
        }
        
        State wifiState = State.UNKNOWN;
		if (wifiNetInfo != null) {
			wifiState = wifiNetInfo.getState();
			Log.d("xCloud", "wifiState:" + wifiState);
			// Any non-connected state clears isWifiConnected, so the next CONNECTED broadcast
			// counts as a new connection and rereads the SSID, while repeated CONNECTED broadcasts
			// are ignored.
			if (wifiState.equals(State.DISCONNECTED) || wifiState.equals(State.DISCONNECTING) || wifiState.equals(State.CONNECTING)) {
				isWifiConnected = false;
			} else if (!isWifiConnected && wifiState.equals(State.CONNECTED)) {
				isWifiConnected = true;
				Log.d("xCloud", "wifi连接成功");
				WifiInfo wifiInfo = wifiUtil.getWifiManager().getConnectionInfo();
				if (wifiInfo != null) {
					if ("xcloud".equals(wifiInfo.getSSID())) {
						isConnectedXcloudAP = true;
						isWaitConnectXcloudAP = false;
						Log.d("xCloud", "wifi连接上小云热点");
					} else {
						isConnectedXcloudAP = false;
						isWaitConnectXcloudAP = false;
						Log.d("xCloud", "wifi连接上其他热点");
					}
				}
			}
		}
		
		// 连接或断开wifi时
		if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
			// Acts only while the no-network session flag in Global is set.
			if (!Global.getInstance().isNoNetConnOpen()) {
				return;
			}
			boolean isAPChanged = false;
			WifiInfo wifiInfo = wifiUtil.getWifiManager().getConnectionInfo();
			// The AP counts as changed when Wi-Fi is connected to another SSID. When Wi-Fi is not
			// connected, it counts as changed if mobile is CONNECTED or DISCONNECTED, or Wi-Fi is
			// DISCONNECTED or UNKNOWN (no Wi-Fi info). For example, Wi-Fi CONNECTING with no
			// mobile info leaves it unchanged.
			if (wifiState.equals(State.CONNECTED)) {
				if (!"xcloud".equals(wifiInfo.getSSID())) {
					isAPChanged = true;
				}
			} else {
				if (mobileNetState.equals(State.CONNECTED) 
						|| mobileNetState.equals(State.DISCONNECTED) 
						|| wifiState.equals(State.DISCONNECTED)
						|| wifiState.equals(State.UNKNOWN)) {
					isAPChanged = true;
				}
			}
			if (isAPChanged) {
				// Transfers stop and the flag is cleared before listeners run, so they see it
				// false, and later broadcasts return at the check above; a listener exception
				// skips the remaining listeners.
				if (Global.getInstance().isNoNetConnOpen()) {
					UploadQueueManager.stopUploadTask(context);
					DownloadQueueManager.stopDownloadTask(context);
				}
				Global.getInstance().setNoNetConnOpen(false);
				try {
					for (OnAPChangedListener onAPChangedListener : onAPChangedListenerList) {
						onAPChangedListener.onAPChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Drops any server connection, then restores Wi-Fi. It turns Wi-Fi off if it was off before.
	 * If it was on and connected, it rejoins the remembered SSID, or, when already on that SSID,
	 * disconnects only if it is the hotspot. Wi-Fi that was on but not connected is left as is.
	 */
	public void stopAP() {
		if (Global.getInstance().isConnected()) {
			ConnectionUtil.disConnect(context);
		}
		if (isPreEnablaWifi) {
			if (isPreConnected && !TextUtils.isEmpty(ssidPre)) {
				WifiInfo wifiInfo = wifiUtil.getWifiManager().getConnectionInfo();
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		        boolean isConnected = false;
		        if (wifiNetworkInfo != null && wifiNetworkInfo.getState().equals(State.CONNECTED)) {
		        	isConnected = true;
		        }
		        if (!isConnected || !ssidPre.equals(wifiInfo.getSSID())) {
					wifiUtil.startScan();
					// The remembered network is rejoined only if the scan shows it with usable
					// signal and a saved configuration with its quoted SSID exists.
					ScanResult scanResult = findXcloudWifi(ssidPre);
					if (scanResult != null) {
						WifiConfiguration wifiConfiguration = null;
						List<WifiConfiguration> configurationList = wifiUtil.getConfiguration();
						if (configurationList != null && !configurationList.isEmpty()) {
							String quotedSsid = "\"" + ssidPre + "\"";
							for (WifiConfiguration configuration : configurationList) {
								if (quotedSsid.equals(configuration.SSID)) {
									wifiConfiguration = configuration;
									break;
								}
							}
						}
						if (wifiConfiguration != null) {
							wifiUtil.connetionConfiguration(wifiConfiguration);
						}
					}
				} else {
					if ("xcloud".equals(wifiInfo.getSSID())) {
						wifiUtil.disConnectionWifi(wifiInfo.getNetworkId());
					}
				}
			}
		} else {
			wifiUtil.closeWifi();
		}
	}
	
	/**
	 * Returns the first scan result whose SSID equals the argument exactly and whose level maps to
	 * a signal other than WIFI_SIGNAL_NONE, skipping weak entries with that SSID. Returns null for
	 * an empty SSID, no results or no match.
	 */
	private ScanResult findXcloudWifi(String ssid) {
		ScanResult scanResult = null;
		if (!TextUtils.isEmpty(ssid)) {
			List<ScanResult> list = wifiUtil.getWifiManager().getScanResults();
			if (list != null && !list.isEmpty()) {
				for (ScanResult result : list) {
					if (ssid.equals(result.SSID)) {
						WifiSignal signal = WifiSignal.getWifiSignalByDBm(result.level);
						if (signal == WifiSignal.WIFI_SIGNAL_NONE) {
							continue;
						}
						scanResult = result;
						break;
					}
				}
			}
		}
		return scanResult;
	}
	
	private void startConnectXCloudServer(OnConnectXCloudAPListener listener) {
		String localIP = getLocalIpAddress();
		String serverIP = null;
		if (localIP != null) {
			try {
				// With no dot, lastIndexOf gives -1 and substring throws; the catch leaves
				// serverIP null, so no connect is tried and FAILED is reported.
				serverIP = localIP.substring(0, localIP.lastIndexOf("."));
				serverIP += ".1";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d("xCloud", "本机IP：" + serverIP);
		boolean isConnectSuccess = false;
		boolean isCanConnect = false;
		if (!TextUtils.isEmpty(serverIP) && StringUtils.isIPAddress(serverIP)) {
			isCanConnect = true;
		}
		Device pcDevice = new Device();
		pcDevice.setIp(serverIP);
		pcDevice.setPort(15002);
		
		if (isCanConnect) {
			try {
				Log.d("xCloud", "开始连接小云服务端");
				if (listener != null) {
					listener.onConnectStatusChanged(ConnectXCloudAPResult.RESULT_CONNECTING_XCLOUD_SERVER);
				}
				isConnectSuccess = ConnectionUtil.connectLanDevice(context, pcDevice, false, Device.DeviceConnectedPermissionType.TYPE_NOT_AUTHENTICATION);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Log.d("xCloud", "连接小云服务端结果:" + isConnectSuccess);
		// The session flag in Global is set before listeners run; onChange later uses it to notice
		// that the hotspot was left.
		if (isConnectSuccess) {
			if (listener != null) {
				listener.onConnectStatusChanged(ConnectXCloudAPResult.RESULT_CONNECT_XCLOUD_SERVER_SUCCESS);
			}
			try {
				Global.getInstance().setNoNetConnOpen(true);
				for (OnAPChangedListener onAPChangedListener : onAPChangedListenerList) {
					onAPChangedListener.onAPChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (listener != null) {
				listener.onConnectStatusChanged(ConnectXCloudAPResult.RESULT_CONNECT_XCLOUD_SERVER_FAILED);
			}
		}
	}

	/**
	 * 获取本机IP
	 */
	private String getLocalIpAddress() {
	 // Returns the first non-loopback address, over all interfaces in enumeration order, that
	 // StringUtils.isIPAddress accepts; returns null if there is none or the interfaces can't be
	 // listed.
	 try {
	  for (Enumeration<NetworkInterface> en = NetworkInterface  
	    .getNetworkInterfaces(); en.hasMoreElements();) {  
	   NetworkInterface intf = en.nextElement();  
	   for (Enumeration<InetAddress> enumIpAddr = intf  
	     .getInetAddresses(); enumIpAddr.hasMoreElements();) {  
		InetAddress inetAddress = enumIpAddr.nextElement();
	    if (!inetAddress.isLoopbackAddress()) {
	     String ip = inetAddress.getHostAddress().toString(); 
	     if (StringUtils.isIPAddress(ip)) {
		     return ip;
	     }
	    }  
	   }  
	  }  
	 } catch (SocketException ex) {
	  ex.printStackTrace();  
	 }  
	 return null;  
	}
	
	private void disableStaticIPXCloudSetting(Context context) {
	    // Sets the system setting wifi_use_static_ip to 0.
	    Settings.System.putInt(context.getContentResolver(), "wifi_use_static_ip", 0);
	}
	
	@SuppressWarnings("unused")
	private void enableStaticIPXCloudSetting(Context context) { 
	    ContentResolver cr = context.getContentResolver();  
	    Settings.System.putInt(cr, "wifi_use_static_ip", 1);   
	    Settings.System.putString(cr, "wifi_static_ip", "192.168.0." + MathUtils.random(2, 254));   
	    Settings.System.putString(cr, "wifi_static_gateway", "192.168.0.1");   
	    Settings.System.putString(cr, "wifi_static_netmask", "255.255.255.0");   
	    Settings.System.putString(cr, "wifi_static_dns1", "192.168.0.1");   
	    Settings.System.putString(cr, "wifi_static_dns2", "8.8.4.4");
	}
}
