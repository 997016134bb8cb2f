/*
 * Reads and writes one t_setting row per user, keyed by the user's id. Booleans are stored as 1 or
 * 0 and read back as true only for 1. Writes run under a static lock shared by all instances.
 * updateSettingById tries an update first and falls back to saveSetting, whose replace-on-conflict
 * insert makes the id work as an upsert key.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviren.xcloud.domain.Setting;

/**
 * User settings (t_setting), one row per user. The row id is the user's id (t_user.id), which is
 * the id callers give the setting before saving it.
 */
public class SettingSqLiteHelper extends BaseSqliteHelper {
	private static final Object lock = new Object();


	/**
	 * If the database cannot be opened, the calls below return their defaults (null or -1).
	 */
	public SettingSqLiteHelper(Context context) {
		super(context);
	}

	/**
	 * 根据id(用户id)获取设置
	 * @return 设置，不存在时返回null
	 */
	public Setting getSettingById(long id) {
		Setting setting = null;
		Cursor cursor = null;
		try {
			// Reads run without the lock. Columns are found by name, so their order in the table
			// does not matter.
			cursor = sqLiteDatabase.rawQuery("select * from t_setting where id = ?", new String[] { String.valueOf(id) });
			if (cursor.moveToFirst()) {
				setting = new Setting();
				setting.setId(cursor.getLong(cursor.getColumnIndex("id")));
				setting.setOnlyWifi(cursor.getInt(cursor.getColumnIndex("only_wifi")) == 1);
				setting.setPhotoPass(cursor.getInt(cursor.getColumnIndex("photo_pass")) == 1);
				setting.setRememberLogin(cursor.getInt(cursor.getColumnIndex("remember_login")) == 1);
				setting.setNoNetConnOpen(cursor.getInt(cursor.getColumnIndex("no_net_conn_open")) == 1);
				setting.setObserverPath(cursor.getString(cursor.getColumnIndex("observer_path")));
				setting.setDefaultCamera(cursor.getInt(cursor.getColumnIndex("default_camera")));
				setting.setChargeOnly(cursor.getInt(cursor.getColumnIndex("charge_only")) == 1);
				setting.setWifiAutoSync(cursor.getInt(cursor.getColumnIndex("wifi_auto_sync")) == 1);
				setting.setChangeOpenSync(cursor.getInt(cursor.getColumnIndex("change_open_sync")) == 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return setting;
	}

	/**
	 * 保存设置，该id已有设置时替换它
	 * @return 设置的id，失败返回-1
	 */
	public long saveSetting(Setting setting) {
		long result = -1;
		if (setting != null) {
			synchronized (lock) {
				ContentValues values = toContentValues(setting);
				// The id is set here rather than in toContentValues, so the row takes the user's
				// id instead of an auto-assigned one and the update below never rewrites it.
				values.put("id", setting.getId());
				try {
					// CONFLICT_REPLACE deletes any old row with the same id and inserts the new
					// one. The returned row id equals the integer primary key, so a setting with
					// id 3 returns 3.
					result = sqLiteDatabase.insertWithOnConflict("t_setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 根据id更新设置，该id没有设置时新增
	 * @return 设置的id，失败返回-1
	 */
	public long updateSettingById(Setting setting) {
		long result = -1;
		if (setting != null) {
			synchronized (lock) {
				// Stays 0 if update throws, so an error also falls through to the insert below.
				int count = 0;
				try {
					count = sqLiteDatabase.update("t_setting", toContentValues(setting), "id = ?",
							new String[] { String.valueOf(setting.getId()) });
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (count > 0) {
					result = setting.getId();
				} else {
					// saveSetting locks the same object again; Java monitors are reentrant, so
					// this does not block.
					result = saveSetting(setting);
				}
			}
		}
		return result;
	}

	/**
	 * Shared by both writers; it leaves out id.
	 */
	private ContentValues toContentValues(Setting setting) {
		ContentValues values = new ContentValues();
		values.put("only_wifi", setting.isOnlyWifi() ? 1 : 0);
		values.put("photo_pass", setting.isPhotoPass() ? 1 : 0);
		values.put("remember_login", setting.isRememberLogin() ? 1 : 0);
		values.put("no_net_conn_open", setting.isNoNetConnOpen() ? 1 : 0);
		values.put("observer_path", setting.getObserverPath());
		values.put("default_camera", setting.getDefaultCamera());
		values.put("charge_only", setting.isChargeOnly() ? 1 : 0);
		values.put("wifi_auto_sync", setting.isWifiAutoSync() ? 1 : 0);
		values.put("change_open_sync", setting.isChangeOpenSync() ? 1 : 0);
		return values;
	}
}
