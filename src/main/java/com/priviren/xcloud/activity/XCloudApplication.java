/*
 * Sets an XCloudUncaughtExceptionHandler, built with this application, as the process-wide default
 * handler for uncaught exceptions at start-up.
 */
package com.priviren.xcloud.activity;

import android.app.Application;

public class XCloudApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        XCloudUncaughtExceptionHandler xCloudUncaughtExceptionHandler = new XCloudUncaughtExceptionHandler(
                XCloudApplication.this);
        Thread.setDefaultUncaughtExceptionHandler(xCloudUncaughtExceptionHandler);
    }

}
