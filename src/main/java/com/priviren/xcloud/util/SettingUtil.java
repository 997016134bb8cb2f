/*
 * Reads and writes a user's settings through the settings SQLite helper, keyed by user id, behind
 * one process-wide instance. Each call opens its own helper and closes it in a finally block, so
 * no connection is held between calls, even when the read or write throws. newDefaultSetting
 * builds a new user's values without touching the database, and updateCameraDefault reads one
 * stored row, changes one field and writes the whole row back.
 */
package com.priviren.xcloud.util;

import android.content.Context;

import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.domain.Setting;

/**
 * 用户设置的读写
 */
public class SettingUtil {

	private static SettingUtil instance;

	private final Context context;

	private SettingUtil(Context context) {
		// Keeps the application context when there is one, so the long-lived singleton does not
		// hold on to an activity that was passed in; otherwise it falls back to the given context.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Synchronized so two first calls cannot build two instances; the context passed on any later
	 * call is ignored.
	 */
	public static synchronized SettingUtil getInstance(Context context) {
		if (instance == null) {
			instance = new SettingUtil(context);
		}
		return instance;
	}

	/**
	 * 新用户的默认设置：记住登录，其他开关关闭
	 */
	public static Setting newDefaultSetting() {
		Setting setting = new Setting();
		setting.setRememberLogin(true);
		setting.setOnlyWifi(false);
		setting.setPhotoPass(false);
		setting.setNoNetConnOpen(false);
		setting.setDefaultCamera(0);
		setting.setChargeOnly(false);
		setting.setWifiAutoSync(false);
		setting.setChangeOpenSync(false);
		return setting;
	}

	/**
	 * 根据id（用户id）读取设置，没有时为null
	 */
	public Setting getSettingById(long id) {
		SettingSqLiteHelper helper = new SettingSqLiteHelper(context);
		try {
			return helper.getSettingById(id);
		} finally {
			helper.close();
		}
	}

	/**
	 * 保存设置
	 *
	 * @return 设置的id，失败为-1
	 */
	public long updateSettingById(Setting setting) {
		SettingSqLiteHelper helper = new SettingSqLiteHelper(context);
		try {
			return helper.updateSettingById(setting);
		} finally {
			helper.close();
		}
	}

	/**
	 * 修改默认相机
	 *
	 * @return 设置的id，失败为-1
	 */
	public long updateCameraDefault(long id, int defaultCamera) {
		SettingSqLiteHelper helper = new SettingSqLiteHelper(context);
		try {
			Setting setting = helper.getSettingById(id);
			// With no stored row nothing is created, and the method returns the same -1 that
			// updateSettingById uses for failure.
			if (setting == null) {
				return -1;
			}
			setting.setDefaultCamera(defaultCamera);
			return helper.updateSettingById(setting);
		} finally {
			helper.close();
		}
	}
}
