/*
 * A Serializable bean of one user's switches, the watched photo path and the default camera
 * number, each read and written through a plain getter and setter. clone gives a separate copy, so
 * the copy can be changed and then kept or discarded without touching the original.
 */
package com.priviren.xcloud.domain;

import java.io.Serializable;

/**
 * 用户设置 对应数据库表：t_setting, one row per user (id is the user's id). Every switch starts
 * off; SettingUtil gives the defaults of a new user.
 */
public class Setting implements Serializable, Cloneable {

	/**
	 * Fixed, so adding a field keeps older serialized copies readable, with the new field taking
	 * its default.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	/** 仅在WiFi下传输 */
	private boolean isOnlyWifi;
	/** 拍照自动上传 */
	private boolean isPhotoPass;
	/** 记住登录 */
	private boolean isRememberLogin;
	/** 无网络时打开 */
	private boolean isNoNetConnOpen;
	/** 监视的照片目录 */
	private String observerPath;
	/** 默认相机 */
	private int defaultCamera;
	/** 仅在充电时同步 */
	private boolean isChargeOnly;
	/** WiFi下自动同步 */
	private boolean isWifiAutoSync;
	/** 开启自动同步 */
	private boolean isChangeOpenSync;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isOnlyWifi() {
		return isOnlyWifi;
	}

	public void setOnlyWifi(boolean isOnlyWifi) {
		this.isOnlyWifi = isOnlyWifi;
	}

	public boolean isPhotoPass() {
		return isPhotoPass;
	}

	public void setPhotoPass(boolean isPhotoPass) {
		this.isPhotoPass = isPhotoPass;
	}

	public boolean isRememberLogin() {
		return isRememberLogin;
	}

	public void setRememberLogin(boolean isRememberLogin) {
		this.isRememberLogin = isRememberLogin;
	}

	public boolean isNoNetConnOpen() {
		return isNoNetConnOpen;
	}

	public void setNoNetConnOpen(boolean isNoNetConnOpen) {
		this.isNoNetConnOpen = isNoNetConnOpen;
	}

	public String getObserverPath() {
		return observerPath;
	}

	/**
	 * Any text or null is stored; the path is not checked here.
	 */
	public void setObserverPath(String observerPath) {
		this.observerPath = observerPath;
	}

	public int getDefaultCamera() {
		return defaultCamera;
	}

	/**
	 * Stored as a raw int; no range is checked.
	 */
	public void setDefaultCamera(int defaultCamera) {
		this.defaultCamera = defaultCamera;
	}

	public boolean isChargeOnly() {
		return isChargeOnly;
	}

	public void setChargeOnly(boolean isChargeOnly) {
		this.isChargeOnly = isChargeOnly;
	}

	public boolean isWifiAutoSync() {
		return isWifiAutoSync;
	}

	public void setWifiAutoSync(boolean isWifiAutoSync) {
		this.isWifiAutoSync = isWifiAutoSync;
	}

	public boolean isChangeOpenSync() {
		return isChangeOpenSync;
	}

	public void setChangeOpenSync(boolean isChangeOpenSync) {
		this.isChangeOpenSync = isChangeOpenSync;
	}

	/**
	 * A copy with the same values; all fields are values, so editing the copy leaves this one as
	 * it is.
	 */
	@Override
	public Setting clone() {
		try {
			// Object.clone copies field by field, so a field holding a mutable object, if one is
			// added, would be shared by both copies.
			return (Setting) super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable while the class implements Cloneable; wrapping it keeps the checked
			// exception out of the signature.
			throw new AssertionError(e);
		}
	}
}
