package com.priviren.xcloud.util;

import android.content.DialogInterface;

/**
 * Cancelling the dialog also reports true, the same result as a button click.
 */
final class ConnectionUtil$6 implements DialogInterface.OnCancelListener {
    final ConnectionUtil.CheckStatusCallback callback;

    ConnectionUtil$6(ConnectionUtil.CheckStatusCallback checkStatusCallback) {
        this.callback = checkStatusCallback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.callback != null) {
            this.callback.callback(true);
        }
    }
}
