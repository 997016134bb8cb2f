/*
 * Handles any uncaught exception in the process. It logs the full stack trace, writes it to a
 * timestamped file in the crash folder when DEBUGABLE is set, and condenses the trace into a short
 * summary. For out-of-memory errors, or for any error when DEBUGABLE is set, it shows a toast on a
 * new looper thread and waits three seconds so the toast can appear. In every case it then calls
 * SystemUtil.exitSystem and ends the process with status 1.
 */
package com.priviren.xcloud.widget.app;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.priviren.xcloud.constant.DateConstant;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.constant.PublicConstant;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 程序的UncaughtException处理
 */
public class XCloudUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Application context supplied by XCloudApplication; it is used for the package name and for
	 * exiting.
	 */
	private Context context;
	
	public XCloudUncaughtExceptionHandler(Context context) {
		this.context = context;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringBuffer buffer = new StringBuffer();
		try {
			String.valueOf(ex.getStackTrace()[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String errorTrace = Log.getStackTraceString(ex);
		Log.e("xClouderr", errorTrace);
		if (PublicConstant.DEBUGABLE) {
			String date = DateConstant.sdfDefault.format(System.currentTimeMillis());
			// The date in the name keeps dumps apart; because FileOutputStream is opened without
			// append, it overwrites an existing file with the same name.
			String dumpFilePath = FileUtil.getSDCardPath() + FileConstant.FILE_CRASH_PATH + "/java_crash_" + date + ".txt";
			FileUtil.createFileIfNotExist(dumpFilePath);
			
			File dumpFile = new File(dumpFilePath);
			FileOutputStream cacheOutputStream = null;
			try {
				cacheOutputStream = new FileOutputStream(dumpFile);
				cacheOutputStream.write(errorTrace.getBytes());
				cacheOutputStream.flush();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(cacheOutputStream != null) {
					try {
						cacheOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		String packageString =this.context.getPackageName();
		int nindex = errorTrace.indexOf("\n");
		if (nindex == -1) {
			nindex = errorTrace.length();
		}
		// Example: a first line "java.lang.RuntimeException: Unable to start activity
		// ComponentInfo{p/p.A}: java.lang.NullPointerException" gives causedBy ":
		// java.lang.NullPointerException", because the cut starts one past the brace. Without "}:"
		// the index is -1, so the whole first line is kept.
		int nindex1 = errorTrace.indexOf("}:");
		String causedBy = errorTrace.substring(nindex1 + 1, nindex);
		errorTrace = errorTrace.substring(nindex);
		// The remaining trace is cut to start at the first mention of the package name, which
		// drops the frames before it; if the name is absent, the trace stays whole.
		nindex = errorTrace.indexOf(packageString);
		if (nindex != -1) {
			errorTrace = errorTrace.substring(nindex);
		}
		buffer.append("Caused by ").append(causedBy).append("\n").append(errorTrace).toString();
		
		boolean isOutOfMemory = false;
		if (ex instanceof OutOfMemoryError) {
			isOutOfMemory = true;
		}
		
		final boolean isFinalOutOfMemory = isOutOfMemory;
		if (isFinalOutOfMemory || PublicConstant.DEBUGABLE) {
			new Thread(){
				public void run() {
					// A new thread has no Looper, and Android needs one to show a toast, so one is
					// prepared and run here.
					Looper.prepare();
					if (isFinalOutOfMemory) {
						XToast.showToast("内存不足", 1);
					} else {
						XToast.showToast("程序出现异常", 1);
					}
					Looper.loop();
				}
			}.start();
			try {
				// Blocks the crashing thread for 3 s so the toast can appear before the process
				// ends.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		SystemUtil.exitSystem(context, true);
		// Ends the process with status 1 after exitSystem returns.
		System.exit(1);
	}
}
