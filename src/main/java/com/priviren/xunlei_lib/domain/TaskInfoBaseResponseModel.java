/*
 * Plain holder for one remote download task: name, size, progress, speed and a TaskStatus state,
 * each read and set through paired accessors with no logic between them.
 */
package com.priviren.xunlei_lib.domain;

import com.priviren.xunlei_lib.constant.API_CommonCode;

/**
 * 一个远程下载任务
 */
public class TaskInfoBaseResponseModel {
	// 文件名
	private String name;
	// 文件大小，单位B
	private long size;
	// 进度，万分比（0~10000）
	private int progress;
	// 下载速度，单位B/s
	private long speed;
	// 任务状态
	private API_CommonCode.TaskStatus state;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Progress is in ten-thousandths, so 2500 is 25%, and getProgress() / 100.0 gives the
	 * percentage. For a 2000000 B file at 2500, about 500000 B are done.
	 */
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public API_CommonCode.TaskStatus getState() {
		return state;
	}

	public void setState(API_CommonCode.TaskStatus state) {
		this.state = state;
	}
}
