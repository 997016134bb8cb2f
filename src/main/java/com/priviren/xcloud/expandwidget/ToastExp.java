/*
 * Builds standard Toasts and restyles their view with the app's toast_background drawable, falling
 * back to a plain Toast if the restyling throws.
 */
package com.priviren.xcloud.expandwidget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;

public class ToastExp extends Toast {
	public ToastExp(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return ToastExp.makeText(context, context.getResources().getString(resId), duration);
	}

	public static Toast makeText(Context context, String text, int duration) {
		Toast toast;
		try {
			toast = Toast.makeText(context, text, duration);
			// The cast assumes the toast's view is a LinearLayout; a ClassCastException, or a null
			// view, is a RuntimeException and lands in the catch.
			LinearLayout toastView = (LinearLayout) toast.getView();
			toastView.setBackgroundResource(R.drawable.toast_background);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// The toast is rebuilt here because the variable is still unassigned if the exception
			// came from the first makeText.
			toast = Toast.makeText(context, text, duration);
		}

		return toast;
	}
}
