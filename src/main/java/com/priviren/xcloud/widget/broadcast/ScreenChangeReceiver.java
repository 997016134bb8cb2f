/*
 * Maps screen broadcasts onto the shared Global waiting flag. Screen off sets the flag, and screen
 * on or the user unlocking clears it. Any other action, including a null one, changes nothing,
 * because each test calls equals on the constant.
 */
package com.priviren.xcloud.widget.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.util.XLog;

/**
 * 监听屏幕状态：屏幕关闭时进入待机，屏幕打开或解锁时退出待机。
 * While the system is waiting, a lost device connection starts the background reconnect timer
 * (see LongConnectManager).
 */
public class ScreenChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		XLog.d("xCloud", "MSG: ScreenChangeReceiver -- " + action);
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			Global.getInstance().setSystemWaiting(true);
		} else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
			Global.getInstance().setSystemWaiting(false);
		}
	}
}
