package com.priviren.xcloud.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.priviren.xcloud.R;
import com.priviren.xcloud.expandwidget.AlertDialogExp;

/**
 * Builds the add-task dialog on the UI thread and publishes it through UploadQueueManager.ad and
 * runBackgroundBtn.
 */
final class UploadQueueManager$6 implements Runnable {
    final Context context;
    final DialogInterface.OnClickListener onClickListener;

    UploadQueueManager$6(Context context, DialogInterface.OnClickListener onClickListener) {
        this.context = context;
        this.onClickListener = onClickListener;
    }

    public void run() {
        UploadQueueManager.ad = new AlertDialogExp.Builder(this.context).setTitle(R.string.dialog_add_upload_task_title).setMessage("").setPositiveButton(this.context.getString(R.string.dialog_runback_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The click clears isCanAdd, re-enables toasts, then forwards to the caller's
                // listener.
                if (UploadQueueManager.ad != null && UploadQueueManager.ad.isShowing()) {
                    UploadQueueManager.ad.dismiss();
                    UploadQueueManager.isCanAdd = false;
                    UploadQueueManager.isCanShowToast = true;
                    if (UploadQueueManager$6.this.onClickListener != null) {
                        UploadQueueManager$6.this.onClickListener.onClick(dialog, which);
                    }
                }
            }
        }).create();
        UploadQueueManager.ad.setCancelable(true);
        UploadQueueManager.ad.setCanceledOnTouchOutside(false);
        // The context must be an Activity for this cast.
        if (null != this.context && !((Activity) this.context).isFinishing()) {
            UploadQueueManager.ad.show();
        }
        // -1 is DialogInterface.BUTTON_POSITIVE. It is fetched, and isCanAdd is set, even when the
        // dialog was not shown.
        UploadQueueManager.runBackgroundBtn = UploadQueueManager.ad.getButton(-1);
        UploadQueueManager.isCanAdd = true;
    }
}
