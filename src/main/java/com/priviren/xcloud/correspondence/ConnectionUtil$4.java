package com.priviren.xcloud.correspondence;

import android.app.Activity;
import android.content.DialogInterface;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.widget.expand.XAlertDialog;

/**
 * 弹出重连提示对话框<br/>
 * 1.对话框显示中且仍在同一Activity时不再弹出<br/>
 * 2.已连接、登录中、连接中或未登录时不弹出<br/>
 */
class ConnectionUtil$4 implements Runnable {

    private final Activity curActivity;
    private final String hintTip;
    private final String defaultDeviceKey;

    ConnectionUtil$4(Activity activity, String hintTip, String defaultDeviceKey) {
        this.curActivity = activity;
        this.hintTip = hintTip;
        this.defaultDeviceKey = defaultDeviceKey;
    }

    @Override
    public void run() {
        // && binds tighter than ||, so "dialog showing in the same activity" is one condition.
        // Being connected, logging in or connecting each returns on its own.
        if (ConnectionUtil.reconnectDialogExp != null && ConnectionUtil.reconnectDialogExp.isShowing()
                && curActivity == ConnectionUtil.global.getCurActivity()
                || ConnectionUtil.global.isConnected() || ConnectionUtil.global.isLogining()
                || ConnectionUtil.global.isConnecting()) {
            return;
        }
        if (ConnectionUtil.global.isUnlogin()) {
            return;
        }
        // The dialog is kept in the static field before it is shown, so the check above can find
        // it on the next call.
        ConnectionUtil.reconnectDialogExp = new XAlertDialog.Builder(curActivity)
                .setTitle(R.string.dialog_title)
                .setMessage(hintTip)
                .setNegativeButton(R.string.global_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setPositiveButton(R.string.global_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirm starts the progress-dialog reconnect. If that fails, it
                                // comes back here, so the two repeat until success or the user
                                // cancels.
                                ConnectionUtil.reConnectWithProgressDialog
                                        (defaultDeviceKey, curActivity.getString(R.string.connection_reconnecting_tip));
                            }
                        }).create();
        // Cancel and dismiss both clear the static reference; otherwise a closed dialog would keep
        // later calls from showing a new one.
        ConnectionUtil.reconnectDialogExp.setCancelable(true);
        ConnectionUtil.reconnectDialogExp
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ConnectionUtil.reconnectDialogExp = null;
                    }
                });
        ConnectionUtil.reconnectDialogExp
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ConnectionUtil.reconnectDialogExp = null;
                    }
                });
        // A dialog is never shown on a finishing activity. In every path that does not show it,
        // the reference is cleared so the check above is not left holding an unshown dialog.
        if (curActivity != null && !curActivity.isFinishing()) {
            // 需要认证且未登录时不弹出对话框
            if (ConnectionUtil.global.getPreDeviceConnectedPermissionType() == Device.DeviceConnectedPermissionType.TYPE_AUTHENTICATION && !ConnectionUtil.global.isLogin()) {
                // The dialog is built but dropped without being shown.
                ConnectionUtil.reconnectDialogExp = null;
            } else {
                ConnectionUtil.reconnectDialogExp.show();
            }
        } else {
            // Activity已经销毁时置空
            ConnectionUtil.reconnectDialogExp = null;
        }
    }
}
