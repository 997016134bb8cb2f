package com.priviren.xcloud.correspondence;

import android.app.Activity;
import android.content.DialogInterface;

import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.expand.XAlertDialog;

/**
 * 显示付费提示
 */
class ConnectionUtil$7 implements Runnable {

    private final Activity activity;
    private final long freeTimeDay;
    private final ConnectionUtil.CheckStatusCallback callback;

    ConnectionUtil$7(Activity activity, long freeTimeDay, ConnectionUtil.CheckStatusCallback callback) {
        this.activity = activity;
        this.freeTimeDay = freeTimeDay;
        this.callback = callback;
    }

    @Override
    public void run() {
        // freeTimeDay fills the format argument of pay_free_time_tip.
        String msg = activity.getString(R.string.pay_free_time_tip, freeTimeDay);
        // The confirm button is placed in the negative slot. Both it and cancel report true, so
        // the callback gets true either way the user leaves. The callback may be null.
        XAlertDialog payDialog = new XAlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title).setMessage(msg)
                .setNegativeButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.callback(true);
                        }
                    }
                }).create();
        payDialog.setCancelable(true);
        payDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.callback(true);
                }
            }
        });
        // Set before show(), so the flag is already true while the dialog is up.
        ConnectionUtil.isShownPayTip = true;

        payDialog.show();
    }
}
