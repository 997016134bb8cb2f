package com.priviren.xcloud.constant;

import android.os.Environment;

/**
 * Folders watched for new files.
 */
public class FileObserverConstant {
	/** 系统相机照片目录 */
	public static final String SYS_CAMERA_PATH = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera";
}
