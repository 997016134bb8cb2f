/*
 * Keeps three events apart: a change of level, the charging state, and the plug going in or out.
 * AutoSyncServiceImpl passes its charge change on as onBatteryIsCharging.
 */
package com.priviren.xcloud.interfaces;

/**
 * Battery and charging changes of the phone, which decide whether automatic sync may run.
 */
public interface OnBatteryChangeListener {
	public void onBatteryLevelChange(int batteryLevel);
	public void onBatteryIsCharging(boolean isCharging);
	/** The phone was plugged in (true) or unplugged (false) */
	public void onDeviceOpenCharging(boolean isOpenCharging);
}
