/*
 * showToast with a resource id resolves the string and joins showToast with text, which moves to
 * the main thread through the handler when needed. show, synchronized on the class, cancels the
 * previous toast and builds a new one from the layout set by init. All state is static and shared
 * by every caller.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.Global;

/**
 * 土司消息<br>
 * Shows toasts with the application context from Global, so callers need no Context and may call
 * from any thread. init(layout, textViewId) sets the custom toast view; before init the plain
 * system toast is used. One toast is shown at a time: a new message replaces the one on screen.
 */
public class XToast {
	/**
	 * Alias of Toast.LENGTH_SHORT, so callers need not import Toast.
	 */
	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

	/**
	 * 0 means init was not called; show checks only layoutId.
	 */
	private static int layoutId = 0;
	private static int textViewId = 0;
	private static Toast toast;
	/**
	 * Bound to the main looper at class load, so calls from worker threads are posted to the UI
	 * thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 初始化土司消息的布局和文字控件ID
	 */
	public static synchronized void init(int layoutId, int textViewId) {
		XToast.layoutId = layoutId;
		XToast.textViewId = textViewId;
	}

	public static void showToast(int resId, int duration) {
		Context context = Global.getInstance().getApplicationContext();
		// Without an application context the message is silently dropped.
		if (context == null) {
			return;
		}
		showToast(context.getString(resId), duration);
	}

	public static void showToast(final String text, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show(text, duration);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					show(text, duration);
				}
			});
		}
	}

	private static synchronized void show(String text, int duration) {
		Context context = Global.getInstance().getApplicationContext();
		if (context == null) {
			return;
		}
		// Cancelling first means a new message replaces the old one instead of queuing behind it.
		if (toast != null) {
			toast.cancel();
		}
		if (layoutId != 0) {
			// A fresh view for each toast: the cancelled one may still hold the old view while it
			// fades out.
			View view = LayoutInflater.from(context).inflate(layoutId, null);
			// textViewId must name a TextView inside that layout.
			TextView toastTxv = (TextView) view.findViewById(textViewId);
			toastTxv.setText(text);
			toast = new Toast(context);
			toast.setView(view);
			toast.setDuration(duration);
		} else {
			toast = Toast.makeText(context, text, duration);
		}
		toast.show();
	}
}
