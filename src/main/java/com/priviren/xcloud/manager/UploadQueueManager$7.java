package com.priviren.xcloud.manager;

import com.priviren.xcloud.R;

/**
 * Updates the dialog's progress text for one item.
 */
final class UploadQueueManager$7 implements Runnable {
    final int curIndex;
    final int size;
    final StringBuffer tipSB;

    UploadQueueManager$7(StringBuffer stringBuffer, int curIndex, int size) {
        this.tipSB = stringBuffer;
        this.curIndex = curIndex;
        this.size = size;
    }

    public void run() {
        UploadQueueManager.ad.setMessage(this.tipSB);
        // On the last item, for example index 4 of 5, the button label becomes close.
        if (this.curIndex == this.size - 1 && UploadQueueManager.runBackgroundBtn != null) {
            UploadQueueManager.runBackgroundBtn.setText(R.string.global_close);
        }
    }
}
