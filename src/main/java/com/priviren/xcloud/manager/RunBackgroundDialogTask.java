package com.priviren.xcloud.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.priviren.xcloud.R;
import com.priviren.xcloud.expandwidget.AlertDialogExp;

/**
 * Shows the add-task dialog and publishes it through DownloadQueueManager.alertDialog and
 * runBackgroundBtn for UpdateDialogMessageTask. The context must be an Activity because of the
 * cast below.
 */
final class RunBackgroundDialogTask implements Runnable {
    final Context context;
    final DialogInterface.OnClickListener onClickListener;

    RunBackgroundDialogTask(Context context, DialogInterface.OnClickListener onClickListener) {
        this.context = context;
        this.onClickListener = onClickListener;
    }

    public void run() {
        DownloadQueueManager.alertDialog = new AlertDialogExp.Builder(context)
                .setTitle(R.string.dialog_add_download_task_title)
                .setMessage("")
                .setPositiveButton(context.getString(R.string.dialog_runback_button),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The click is forwarded only while the dialog is still showing.
                        if (DownloadQueueManager.alertDialog != null && DownloadQueueManager.alertDialog.isShowing()) {
                            DownloadQueueManager.alertDialog.dismiss();
                            DownloadQueueManager.isCanAdd = false;
                            DownloadQueueManager.isCanShowToast = true;
                            if (onClickListener != null) {
                                onClickListener.onClick(dialog, which);
                            }
                        }
                    }

                }).create();
        DownloadQueueManager.alertDialog.setCancelable(true);
        // Back closes the dialog but a touch outside does not.
        DownloadQueueManager.alertDialog.setCanceledOnTouchOutside(false);
        if (context != null && !((Activity) context).isFinishing()) {
            DownloadQueueManager.alertDialog.show();
        }
        // May be null when the dialog was not shown. UpdateDialogMessageTask checks for that.
        DownloadQueueManager.runBackgroundBtn = DownloadQueueManager.alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE);
        DownloadQueueManager.isCanAdd = true;
    }
}
