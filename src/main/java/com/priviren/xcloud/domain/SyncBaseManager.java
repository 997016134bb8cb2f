/*
 * Subclasses supply the start, the reaction to the charging setting and the teardown; the base
 * keeps only the restart flag.
 */
package com.priviren.xcloud.domain;

/**
 * 同步管理的基类：what the services need of a sync manager (start the work, react to the
 * "sync while charging" setting, be destroyed), and whether the sync was stopped by a condition
 * and should start again once the conditions allow it.
 */
public abstract class SyncBaseManager {
	/** 同步因条件不满足而停止，需要重新开启 */
	private volatile boolean isNeedRestart = false;

	public SyncBaseManager() {
	}

	/**
	 * 开启同步
	 */
	public abstract void startSyncWork();

	/**
	 * 销毁同步管理类
	 */
	public abstract void destroy();

	/**
	 * 充电时开启同步的设置改变
	 */
	public abstract void onChargeOpenSyncChanged(boolean isChangeOpenSync);

	public boolean isNeedRestart() {
		// The flag is volatile, so a value set on one thread is seen by other threads without a
		// lock; reading and clearing it are separate calls.
		return isNeedRestart;
	}

	public void setNeedRestart(boolean isNeedRestart) {
		this.isNeedRestart = isNeedRestart;
	}
}
