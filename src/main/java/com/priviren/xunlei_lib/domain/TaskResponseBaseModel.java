/*
 * Carries four integer counters and a sync flag on top of whatever ResponeBase holds, through
 * plain getters and setters; sync is stored as the raw int it was set with but read back as a
 * boolean.
 */
package com.priviren.xunlei_lib.domain;

public class TaskResponseBaseModel extends ResponeBase {
	private int dlNum;
	private int completeNum;
	private int recycleNum;
	private int serverFailNum;

	private int sync;

	public int getDlNum() {
		return dlNum;
	}

	public void setDlNum(int dlNum) {
		this.dlNum = dlNum;
	}

	public int getCompleteNum() {
		return completeNum;
	}

	public void setCompleteNum(int completeNum) {
		this.completeNum = completeNum;
	}

	public int getRecycleNum() {
		return recycleNum;
	}

	public void setRecycleNum(int recycleNum) {
		this.recycleNum = recycleNum;
	}

	public int getServerFailNum() {
		return serverFailNum;
	}

	public void setServerFailNum(int serverFailNum) {
		this.serverFailNum = serverFailNum;
	}

	/**
	 * Returns true only when the stored value is 0, so setSync(0) reads as true and setSync(1) or
	 * setSync(-1) reads as false.
	 */
	public boolean getSync() {
		return sync == 0 ? true : false;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

}
