/*
 * Tags what started a transfer task; isSynTask picks out automatic image sync.
 */
package com.priviren.xcloud.type;

/**
 * Kind of a transfer task.
 */
public enum TransmissionTaskType {
	/** 普通任务 */
	TASK_TYPE_ORDINARY,
	/** 即时拍照上传 */
	TASK_TYPE_INSTANT_TAKE_PHOTO,
	/** 自动同步图片 */
	TASK_TYPE_SYNCHRONIZATION_IMAGE,
	/** 隐藏的后台下载 */
	TASK_HIDDEN,
	/** 小云分享下载 */
	TASK_XCLOUD_SHARE_DOWNLOAD;

	/**
	 * Whether the task belongs to automatic sync; such tasks are kept out of the database.
	 */
	public static boolean isSynTask(TransmissionTaskType type) {
		// Only TASK_TYPE_SYNCHRONIZATION_IMAGE counts; instant photo uploads, hidden downloads and
		// share downloads do not.
		return type == TASK_TYPE_SYNCHRONIZATION_IMAGE;
	}
}
