/*
 * Stores which device each user syncs to in t_sync_device, reads it back, and joins it to
 * t_pc_device to return the full Device. save always inserts a new row, and both readers take the
 * user's row with the highest id, so the latest save wins even when older rows remain. Writes run
 * under a static lock shared by all instances; reads do not lock.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.SyncDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The device each user backs up to (t_sync_device), one row per user. device_unique_num holds the
 * device's key (t_pc_device.pc_device_key).
 */
public class SyncDeviceSqLiteHelper extends BaseSqliteHelper {
	private static final Object lock = new Object();

	/**
	 * Only getDeviceByUserId uses it, and only to parse; nothing written here is formatted with
	 * it.
	 */
	private SimpleDateFormat sDateFormat;

	public SyncDeviceSqLiteHelper(Context context) {
		super(context);
		// The format of the time columns of t_pc_device, see DeviceSqliteHelper.
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 保存同步设备
	 * @return 新记录的id，失败返回-1
	 */
	public long save(SyncDevice syncDevice) {
		long id = -1;
		if (syncDevice != null) {
			synchronized (lock) {
				ContentValues values = toContentValues(syncDevice);
				try {
					id = sqLiteDatabase.insert("t_sync_device", null, values);
					// Writing the new id back lets a later updateSyncDeviceById on the same object
					// find its row.
					if (id > 0) {
						syncDevice.setId(id);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return id;
	}

	/**
	 * 根据id更新同步设备
	 * @return 记录的id，没有更新时返回0，出错返回-1
	 */
	public long updateSyncDeviceById(SyncDevice syncDevice) {
		long result = -1;
		if (syncDevice != null) {
			synchronized (lock) {
				try {
					int count = sqLiteDatabase.update("t_sync_device", toContentValues(syncDevice), "id = ?",
							new String[] { String.valueOf(syncDevice.getId()) });
					// Unlike SettingSqLiteHelper, a missing row is not inserted here; the caller
					// sees 0 and must call save.
					result = count > 0 ? syncDevice.getId() : 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * @return 该用户的同步设备，没有时返回null
	 */
	public SyncDevice selectSyncDeviceByUserId(long userId) {
		SyncDevice syncDevice = null;
		Cursor cursor = null;
		try {
			// The columns are read by position 0 to 2, in the order of this select list.
			cursor = sqLiteDatabase.rawQuery(
					"select id, user_id, device_unique_num from t_sync_device where user_id = ? order by id desc limit 1",
					new String[] { String.valueOf(userId) });
			if (cursor.moveToFirst()) {
				syncDevice = new SyncDevice();
				syncDevice.setId(cursor.getLong(0));
				syncDevice.setUserId(cursor.getLong(1));
				syncDevice.setDeviceUniqueNum(cursor.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return syncDevice;
	}

	/**
	 * 获取该用户的同步设备的设备信息
	 * @return 保存过的设备(t_pc_device)，用户没有同步设备或设备没有保存过时返回null
	 */
	public Device getDeviceByUserId(long userId) {
		Device device = null;
		// The subquery returns the user's newest device key. With no sync row it yields NULL, and
		// = NULL matches nothing, so the method returns null.
		String sql = "select * from " + Device.TABLE_PC_DEVICE + " where " + Device.PC_DEVICE_KEY
				+ " = (select device_unique_num from t_sync_device where user_id = ? order by id desc limit 1)";
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(userId) });
			if (cursor.moveToFirst()) {
				device = new Device();
				device.setId(cursor.getLong(cursor.getColumnIndex(Device.ID)));
				device.setDeviceType(Device.DeviceType.getTypeByValue(cursor.getInt(cursor
						.getColumnIndex(Device.PC_DEVICE_TYPE))));
				device.setName(cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_NAME)));
				device.setIp(cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_IP)));
				device.setPort(cursor.getInt(cursor.getColumnIndex(Device.PC_DEVICE_PORT)));
				device.setStatus(Device.DeviceOnlineStatus.getObjectByValue(cursor.getString(cursor
						.getColumnIndex(Device.PC_DEVICE_STATUS))));
				device.setKey(cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_KEY)));
				device.setIdentifyCode(cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_IDENTIFY_CODE)));
				device.setDeviceUserName(cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_USER_NAME)));
				device.setDevicePassword(cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_PASSWORD)));
				// A time that fails to parse leaves that time and any after it unset, but the
				// device is still returned with the fields read above.
				try {
					device.setCreateTime(sDateFormat.parse(cursor.getString(cursor.getColumnIndex("create_time"))));
					device.setLastUpdateTime(sDateFormat.parse(cursor.getString(cursor
							.getColumnIndex("t_last_update_time"))));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return device;
	}

	/**
	 * Omits id, so insert assigns one and update leaves it unchanged.
	 */
	private ContentValues toContentValues(SyncDevice syncDevice) {
		ContentValues values = new ContentValues();
		values.put("user_id", syncDevice.getUserId());
		values.put("device_unique_num", syncDevice.getDeviceUniqueNum());
		return values;
	}
}
