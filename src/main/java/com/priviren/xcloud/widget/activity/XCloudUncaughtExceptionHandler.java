/*
 * Default uncaught-exception handler installed by the application. It logs the full stack trace,
 * builds a shorter report made of the exception's first line followed by the stack from the first
 * mention of the app's package, and sends it with the version code through FlurryAgent.onError.
 * For an OutOfMemoryError it shows a long toast from a new looper thread and waits three seconds;
 * in every case it then calls SystemUtil.exitSystem and ends the process with status 1.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;
import com.flurry.android.FlurryAgent;

/**
 * 文件名：XCloudUncaughtExceptionHandler.java
 * 用途：应用程序Uncaught异常处理器
 */
public class XCloudUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private Context context = null;

    public XCloudUncaughtExceptionHandler(Context context)
    {
        this.context = context;
    }

    public void uncaughtException(Thread thread, Throwable ex)
    {
        try
        {
            String errorTag = String.valueOf(ex.getStackTrace()[0]);
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }

        String errStr = Log.getStackTraceString(ex);
        Log.e("xClouderr", errStr);
        // 错误归类
        String pkgName = context.getPackageName();
        // a marks the end of the trace's first line, or the whole length when the trace is a
        // single line.
        int a = errStr.indexOf("\n");
        if (a == -1)
        {
            a = errStr.length();
        }
        // When "}:" is absent, indexOf returns -1, so the substring starts at 0; for example a
        // first line "java.lang.RuntimeException: boom" is kept whole.
        String name = errStr.substring(errStr.indexOf("}:") + 1, a);
        String stackPart = errStr.substring(a);
        // The report keeps the stack from the first frame naming the app's package; if none does,
        // the whole rest of the trace is kept.
        int b = stackPart.indexOf(pkgName);
        String exMessage = "Caused by " + name + "\n"
                + (b != -1 ? stackPart.substring(b) : stackPart);
        FlurryAgent.onError(
                String.valueOf(VersionUtil.getVersionCode(context)),
                exMessage, ex);

        boolean isOutOfMemory = false;

        if (ex instanceof OutOfMemoryError)
        {
            isOutOfMemory = true;
        }

        if (isOutOfMemory)
        {
            final boolean isFinalOutOfMemory = isOutOfMemory;
            // A toast needs a Looper on its thread, so a fresh thread prepares one and loops to
            // display the message.
            new Thread()
            {
                @Override
                public void run()
                {
                    Looper.prepare();
                    if (isFinalOutOfMemory)
                    {
                        ToastExp.makeText(context,
                                R.string.system_memory_not_enough,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        ToastExp.makeText(context, R.string.app_error_tip,
                                Toast.LENGTH_LONG).show();
                    }

                    Looper.loop();
                }
            }.start();

            try
            {
                // Waits 3000 ms so the toast has time to appear before the process is ended below.
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        SystemUtil.exitSystem(context, true);
        // Ends the process with status 1 after exitSystem has run.
        System.exit(1);
    }
}
