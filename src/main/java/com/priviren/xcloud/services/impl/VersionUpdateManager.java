/*
 * Runs the version check on a background thread and turns its result into UI on the main thread:
 * an update dialog, an up-to-date dialog, a toast, or nothing during an automatic check.
 * defaultUpdateApp starts UpdateAppThread, which calls VersionUpdater.isLatestVersion and then
 * posts the outcome through the shared Handler. The one onUpdateEndListener is handed to
 * VersionUpdater's dialogs and download, and it resets the download flag, drops the thread and
 * removes notification 3 when an update ends. Create the manager on a thread with a Looper before
 * calling defaultUpdateApp, because the no-argument Handler binds to the creating thread.
 */
package com.priviren.xcloud.services.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.interfaces.OnUpdateEndListener;
import com.priviren.xcloud.services.impl.VersionUpdater.VersionStatus;
import com.priviren.xcloud.util.NotificationUtil;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

public class VersionUpdateManager {

    private Context context = null;
    /**
     * Static, so each new manager replaces the Handler used by every instance, including threads
     * started by earlier managers.
     */
    private static Handler mHandler;
    private XProgressDialog loadingDialog;

    private UpdateAppThread updateAppThread;

    private OnUpdateEndListener onUpdateEndListener = new OnUpdateEndListener() {

        @Override
        public void onUpdateEnd(final boolean isSuccess) {
            // The listener can be called from download callbacks off the main thread, so the toast
            // and notification removal are posted to the Handler.
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    
                    if(!isSuccess){
                        XToast.showToast(R.string.xcloud_update_failed_text_tip, Toast.LENGTH_SHORT);
                    }
                    
                    NotificationUtil.removeNotifycation(context,3);
                }
            });
            // Clearing the flag lets the next defaultUpdateApp start a fresh check instead of only
            // showing the "loading" toast.
            VersionUpdater.downloadApk = false;
            updateAppThread.disable();
            updateAppThread = null;
        }
    };

    public VersionUpdateManager(Activity cnt) {
        context = (Context) cnt;
        mHandler = new Handler();
    }

    /**
     * Takes one of three paths: a toast if a download is running, disabling a check that is still
     * alive, or starting a new check.
     */
    public void defaultUpdateApp(boolean isAutoUpdate) {
        if (context != null) {
            if(VersionUpdater.downloadApk){
                XToast.showToast(R.string.xcloud_update_loading_text_tip, Toast.LENGTH_SHORT);
                return;
            } else if (updateAppThread != null && updateAppThread.isAlive()) {
                updateAppThread.disable();
            } else {
                // Only a manual check shows the progress dialog; automatic checks run silently
                // unless an update is found.
                if (!isAutoUpdate) {
                    loadingDialog = XProgressDialog.show(context, context
                            .getString(R.string.xcloud_check_update_loading_tip));
                    loadingDialog.setCancelable(true);
                    // Cancelling the dialog marks the thread invalid so it skips the check if it
                    // has not started yet.
                    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (updateAppThread != null) {
                                updateAppThread.disable();
                            }
                        }
                    });
                }
                updateAppThread = new UpdateAppThread(context, isAutoUpdate);
                updateAppThread.start();
            }
        }
    }

    private class UpdateAppThread extends Thread {
        private boolean isValidate = true;
        private VersionStatus versionStatus = VersionStatus.NEED_UPDATE_STATUS;
        private Context cnt;
        private boolean isAutoUpdate = false;

        public UpdateAppThread(Context context, boolean isAuto) {
            this.cnt = context;
            this.isAutoUpdate = isAuto;
        }

        @Override
        public void run() {
            // The flag is read once, before the network call; a later disable does not stop the
            // posted result.
            if (isValidate) {
                versionStatus = VersionUpdater.isLatestVersion(context);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The progress dialog is dismissed before any result dialog or toast, so
                        // both are never shown together.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        // NEED_UPDATE always prompts; IS_LATEST and NETWORK_ERROR give feedback
                        // only for a manual check.
                        switch (versionStatus) {
                        case NEED_UPDATE_STATUS:
                            VersionUpdater.showUpdateDialog(cnt, onUpdateEndListener);
                            break;
                        case IS_LATEST_STATUS:
                            if (!isAutoUpdate) {
                                VersionUpdater.showDefaultDialog(cnt, onUpdateEndListener);
                            }

                            break;
                        case NETWORK_ERROR:
                            if (!isAutoUpdate) {
                                XToast.showToast(R.string.xcloud_update_net_error_tip, Toast.LENGTH_SHORT);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                });
            }
        }

        public void disable() {
            isValidate = false;
        }
    }

}
