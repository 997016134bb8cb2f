/*
 * Sorts the three battery broadcasts by action. Battery changes update Global and notify listeners
 * only on a real change, while plug and unplug events are passed on directly without touching
 * Global.
 */
package com.priviren.xcloud.widget.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.util.BatteryChangeNotifyUtil;
import com.priviren.xcloud.util.XLog;

/**
 * 监听电池状态：电量和是否在充电存入Global，变化时通知BatteryChangeNotifyUtil的监听者；
 * 接上或拔掉电源时通知开始或停止充电。
 * The sticky ACTION_BATTERY_CHANGED broadcast arrives as soon as the receiver is registered, so
 * Global holds the current values from then on.
 */
public class BatteryChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Global global = Global.getInstance();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// The scale defaults to 100 when missing, so the level is then taken as a percentage.
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Any power source (AC, USB, wireless) counts as charging, also when the battery is
			// already full.
			boolean isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			// A missing level (-1) or a zero scale skips the level update, which also avoids a
			// division by zero.
			if (level >= 0 && scale > 0) {
				// For example, level 45 of scale 50 gives 90; integer division truncates, so 199
				// of 200 gives 99.
				int batteryLevel = level * 100 / scale;
				if (batteryLevel != global.getBatteryLevel()) {
					XLog.d("xCloud", "电量变化：" + batteryLevel);
					global.setBatteryLevel(batteryLevel);
					BatteryChangeNotifyUtil.notifyBatteryLevelChange(batteryLevel);
				}
			}
			// Checked separately from the level, so a change in charging is reported even when the
			// level is unreadable.
			if (isCharging != global.isCharge()) {
				XLog.d("xCloud", "充电状态变化：" + isCharging);
				global.setCharge(isCharging);
				BatteryChangeNotifyUtil.notifyBatteryIsCharging(isCharging);
			}
		} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
			XLog.d("xCloud", "接上电源，开始充电");
			BatteryChangeNotifyUtil.notifyDeviceOpenCharging(true);
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			XLog.d("xCloud", "拔掉电源，停止充电");
			BatteryChangeNotifyUtil.notifyDeviceOpenCharging(false);
		}
	}
}
