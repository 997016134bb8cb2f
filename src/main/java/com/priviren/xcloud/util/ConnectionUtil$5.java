package com.priviren.xcloud.util;

import android.content.DialogInterface;

/**
 * Click handler for a dialog. Every button reports true to the callback.
 */
final class ConnectionUtil$5 implements DialogInterface.OnClickListener {
    final ConnectionUtil.CheckStatusCallback callback;

    ConnectionUtil$5(ConnectionUtil.CheckStatusCallback checkStatusCallback) {
        this.callback = checkStatusCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.callback != null) {
            this.callback.callback(true);
        }
    }
}
