/*
 * Runs a Runnable on a Handler's thread: directly when the caller is already on that thread,
 * posted otherwise. A null Handler is replaced by a lazily made main-looper Handler.
 */
package com.priviren.xcloud.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 线程工具
 */
public class ThreadUtils {

	private static Handler mainHandler;

	/**
	 * 在界面线程中执行：当前已是该Handler的线程时直接执行，否则投递给Handler。
	 * Handler为空时使用主线程的Handler。
	 */
	public static void runOnUIThread(Handler handler, Runnable runnable) {
		if (runnable == null) {
			return;
		}
		if (handler == null) {
			handler = getMainHandler();
		}
		// Running directly keeps the work in order with the caller's code; posting from the same
		// thread would delay it until after the current message.
		if (Looper.myLooper() == handler.getLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	/**
	 * Synchronized so only one main Handler is ever created.
	 */
	private static synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
