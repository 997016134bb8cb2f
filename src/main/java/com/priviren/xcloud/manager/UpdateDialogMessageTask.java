package com.priviren.xcloud.manager;

import com.priviren.xcloud.R;

/**
 * Needs alertDialog to be set by RunBackgroundDialogTask first.
 */
final class UpdateDialogMessageTask implements Runnable {
    final StringBuffer tipSB;
    final int curIndex;
    final int size;

    UpdateDialogMessageTask(StringBuffer tipSB, int curIndex, int size) {
        this.tipSB = tipSB;
        this.curIndex = curIndex;
        this.size = size;
    }

    public void run() {
        DownloadQueueManager.alertDialog.setMessage(tipSB);
        // After the last item the button is relabelled to close.
        if (curIndex == size - 1) {
            if (DownloadQueueManager.runBackgroundBtn != null) {
                DownloadQueueManager.runBackgroundBtn.setText(R.string.global_close);
            }
        }
    }
}
