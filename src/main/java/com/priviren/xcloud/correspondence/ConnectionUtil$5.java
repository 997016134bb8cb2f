package com.priviren.xcloud.correspondence;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

/**
 * 无弹框的重连方式，以进度条提示用户重连中
 */
class ConnectionUtil$5 implements Runnable {

    private final String tip;
    private final Activity curActivity;
    private final String defaultDeviceKey;

    ConnectionUtil$5(String tip, Activity activity, String defaultDeviceKey) {
        this.tip = tip;
        this.curActivity = activity;
        this.defaultDeviceKey = defaultDeviceKey;
    }

    @Override
    public void run() {
        // 防止多次触发
        if (ConnectionUtil.reConnectThread != null && ConnectionUtil.reConnectThread.isAlive()) {
            return;
        }

        // An empty or null tip falls back to the default reconnecting text.
        String dialogTip = TextUtils.isEmpty(tip) ? curActivity.getString(R.string.connection_reconnecting_tip) : tip;
        ConnectionUtil.reconnectProgressDialog = XProgressDialog.show(curActivity, dialogTip);
        ConnectionUtil.reconnectProgressDialog.setCancelable(true);
        ConnectionUtil.reconnectProgressDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal from any cause clears the static reference so later code does
                        // not touch a closed dialog.
                        ConnectionUtil.reconnectProgressDialog = null;
                    }
                });

        ConnectionUtil.reConnectThread = new Thread() {

            public void run() {

                final LoginResult result;

                // If already connected, no disconnect or reconnect is done, and the result counts
                // as success.
                if (ConnectionUtil.global.isConnected()) {
                    // 已连接则直接视为重连成功
                    result = LoginResult.SUCCESS_AND_CONNECTED;
                } else {
                    // Disconnects before reconnecting. reConnectUser must be non-null on this path
                    // because its name and password are read.
                    ConnectionUtil.disConnect(curActivity);
                    result = ConnectionUtil.reConnect(curActivity, defaultDeviceKey,
                            ConnectionUtil.reConnectUser.getUserName(),
                            ConnectionUtil.reConnectUser.getPassword());
                }

                // Dialog and toast calls are sent back to the UI thread; this block runs on the
                // worker thread.
                curActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 保险操作
                        if (ConnectionUtil.reconnectProgressDialog != null
                                && ConnectionUtil.reconnectProgressDialog.isShowing()) {
                            ConnectionUtil.reconnectProgressDialog.dismiss();
                            ConnectionUtil.reconnectProgressDialog = null;
                        }
                        // reConnectUser is cleared only on success. On failure it is kept so the
                        // confirm button of the hint dialog can retry with the same account.
                        if (result == LoginResult.SUCCESS_AND_CONNECTED) {
                            XToast.showToast(
                                    R.string.connection_reconnect_success, Toast.LENGTH_SHORT);
                            // 释放重连用户
                            ConnectionUtil.reConnectUser = null;
                        } else {
                            ConnectionUtil.reConnectHint(curActivity, curActivity
                                    .getString(R.string.connection_reconnect_failed), defaultDeviceKey);
                        }
                    }
                });
            }
        };

        ConnectionUtil.reConnectThread.start();
    }
}
