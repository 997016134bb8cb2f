/*
 * Builds the themed progress dialog through the static show factory, which sets layout, message
 * and cancel rules before showing it, and returns the dialog even when it was not shown so the
 * caller can always dismiss it.
 */
package com.priviren.xcloud.widget.expand;

import android.app.Activity;
import android.content.Context;

import com.priviren.xcloud.R;

/**
 * 加载对话框<br>
 * The spinning progress dialog of XProgressDialog with a message, shown at once and cancelable
 * with the back key.
 */
public class LoadingDialog extends XProgressDialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LoadingDialog show(Activity activity, String message) {
		LoadingDialog dialog = new LoadingDialog(activity, R.style.ProgressDialogCustom);
		dialog.setContentView(R.layout.progress_dialog_view);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// A dialog shown for an activity that is finishing has no valid window, so the show is
		// skipped and the unshown dialog is still returned.
		if (!activity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}
}
