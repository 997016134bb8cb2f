package com.priviren.xcloud.correspondence;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.widget.expand.XToast;

/**
 * Worker thread that decides whether the router disk is usable. It tells the UI by toast and the
 * caller through the callback.
 */
class ConnectionUtil$9 extends Thread {
    private final RemoteStorageMountStatus remoteStorageMountStatus;
    private final Context context;
    private final ConnectionUtil.CheckStatusCallback callback;

    ConnectionUtil$9(RemoteStorageMountStatus status, Context context, ConnectionUtil.CheckStatusCallback callback) {
        super();
        this.remoteStorageMountStatus = status;
        this.context = context;
        this.callback = callback;
    }

    public void run() {
        boolean isUsableOfDisk = true;
        // 结果初始值为-99
        final int resultFinal;
        // -99 marks "no remote query made"; only STATUS_INIT_AND_CHECKING replaces it.
        int result = -99;
        switch (remoteStorageMountStatus) {
            case STATUS_INIT_AND_CHECKING:
                // 磁盘正在初始化或检测中。
                result = ConnectionUtil.dtConnection.ConnectInfoRemote(8);
                if (result == 1) {
                    isUsableOfDisk = true;
                } else {
                    isUsableOfDisk = false;
                }
                break;
            // No query is made, so result stays -99 and the UI shows the no-disk toast.
            case STATUS_NOT_MOUNT:
                // 磁盘未挂载
                isUsableOfDisk = false;
                break;
            // Every other status counts as usable without asking the device.
            default:
                break;
        }

        final boolean isUsableOfDiskFinal = isUsableOfDisk;
        resultFinal = result;

        // The toast and dismissing the check dialog happen only when context is an Activity. The
        // callback below still runs in every case.
        if (context instanceof Activity) {

            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (ConnectionUtil.checkStatusDialog != null && ConnectionUtil.checkStatusDialog.isShowing()) {
                        ConnectionUtil.checkStatusDialog.dismiss();
                        ConnectionUtil.checkStatusDialog = null;
                    }

                    if (!isUsableOfDiskFinal) {
                        int toastId = -99;

                        // -1 gives the timeout toast, and any other value gives the no-disk toast.
                        // Case 1 cannot reach here, since 1 means usable.
                        switch (resultFinal) {
                            case -1:
                                toastId = R.string.global_network_timeout;
                                break;
                            case 1:
                                // 结果为1时不提示
                                break;
                            default:
                                toastId = R.string.check_router_disk_no_disk_tip;
                                break;
                        }
                        // -99 here means no toast was picked.
                        if (toastId != -99) {
                            XToast.showToast(toastId, Toast.LENGTH_SHORT);
                        }
                    }
                }
            });
        }
        // Runs on this worker thread, possibly before the UI runnable above has run. The callback
        // must not be null.
        callback.callback(isUsableOfDisk);
    }
}
