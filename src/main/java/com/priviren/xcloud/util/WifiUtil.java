/*
 * Wraps one WifiManager, taken from the application context in the constructor, and passes Wi-Fi
 * on/off, scan, saved-network, connect and disconnect requests straight to it. A network is added
 * with addNetWork, and the id it returns is what connetionConfiguration and disConnectionWifi then
 * act on.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wi-Fi操作
 */
public class WifiUtil {

	private final WifiManager wifiManager;

	public WifiUtil(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	public void openWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public void closeWifi() {
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	public void startScan() {
		wifiManager.startScan();
	}

	/**
	 * 已保存的网络配置
	 */
	public List<WifiConfiguration> getConfiguration() {
		return wifiManager.getConfiguredNetworks();
	}

	/**
	 * 添加网络配置
	 *
	 * @return 网络id，失败为-1
	 */
	public int addNetWork(WifiConfiguration wifiConfiguration) {
		int networkId = wifiManager.addNetwork(wifiConfiguration);
		// Saves only when the add succeeded; a result of -1 leaves the stored networks untouched.
		if (networkId != -1) {
			wifiManager.saveConfiguration();
		}
		return networkId;
	}

	public void updateNetWork(WifiConfiguration wifiConfiguration) {
		wifiManager.updateNetwork(wifiConfiguration);
	}

	/**
	 * 连接到配置的网络
	 */
	public void connetionConfiguration(WifiConfiguration wifiConfiguration) {
		// networkId must be that of a saved network; true asks the system to disable the other
		// networks so that it connects to this one.
		wifiManager.enableNetwork(wifiConfiguration.networkId, true);
	}

	/**
	 * 断开网络
	 */
	public void disConnectionWifi(int networkId) {
		wifiManager.disableNetwork(networkId);
		wifiManager.disconnect();
	}
}
