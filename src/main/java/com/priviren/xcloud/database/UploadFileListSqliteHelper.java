package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.type.TransmissionTaskType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The upload queue of each device (t_upload_file), kept so the queue and the finished list survive
 * a restart. Rows belong to the device whose key is dest_device_key; statuses and task types are
 * stored by their enum names, times in milliseconds.
 */
public class UploadFileListSqliteHelper {
	private static final Object lock = new Object();

	private LocalSqLiteHelper localSqLiteHelper;
	private SQLiteDatabase sqLiteDatabase;
	private boolean isClosed;

	public UploadFileListSqliteHelper(Context context) {
		localSqLiteHelper = new LocalSqLiteHelper(context, "xcloud.db", null, 15);
		try {
			sqLiteDatabase = localSqLiteHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (!isClosed) {
			if (localSqLiteHelper != null) {
				localSqLiteHelper.close();
			}
			if (sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
			isClosed = true;
		}
	}

	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * 保存一个上传任务
	 * @return 新记录的id，失败返回-1
	 */
	public long save(UploadFile uploadFile) {
		long id = -1;
		if (uploadFile != null) {
			synchronized (lock) {
				ContentValues values = toContentValues(uploadFile);
				values.put("local_path", uploadFile.getUploadFileLocalPath());
				values.put("dest_device_key", uploadFile.getDestDeviceKey());
				if (uploadFile.getCreateTime() != null) {
					values.put("create_time", uploadFile.getCreateTime().getTime());
				}
				try {
					id = sqLiteDatabase.insert("t_upload_file", null, values);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return id;
	}

	/**
	 * 根据id更新任务的状态、远程路径、失败次数和最后更新时间
	 * @return 更新的行数
	 */
	public int update(UploadFile uploadFile) {
		int count = 0;
		if (uploadFile != null) {
			synchronized (lock) {
				try {
					count = sqLiteDatabase.update("t_upload_file", toContentValues(uploadFile), "id = ?",
							new String[] { String.valueOf(uploadFile.getId()) });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

	public boolean deleteById(long id) {
		int count = 0;
		synchronized (lock) {
			try {
				count = sqLiteDatabase.delete("t_upload_file", "id = ?", new String[] { String.valueOf(id) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count > 0;
	}

	/**
	 * 删除该设备的任务：eq为true时删除状态等于status的任务，为false时删除状态不等于status的任务
	 * (UNKNOW with false removes them all)
	 */
	public boolean deleteAll(TransmissionStatus status, boolean eq, String deviceKey) {
		int count = 0;
		synchronized (lock) {
			try {
				count = sqLiteDatabase.delete("t_upload_file", "dest_device_key = ? and transmission_status "
						+ (eq ? "=" : "<>") + " ?", new String[] { String.valueOf(deviceKey), status.name() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count > 0;
	}

	/**
	 * 获取该设备的任务：eq为true时取状态等于status的任务，为false时取状态不等于status的任务
	 * @param isDesc true-按保存顺序倒序
	 * @return 任务列表，没有时为空列表
	 */
	public List<UploadFile> getAll(TransmissionStatus status, boolean eq, String deviceKey, boolean isDesc) {
		List<UploadFile> list = new ArrayList<UploadFile>();
		String sql = "select * from t_upload_file where dest_device_key = ? and transmission_status "
				+ (eq ? "=" : "<>") + " ? order by id " + (isDesc ? "desc" : "asc");
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(deviceKey), status.name() });
			while (cursor.moveToNext()) {
				UploadFile uploadFile = new UploadFile(cursor.getString(cursor.getColumnIndex("local_path")));
				uploadFile.setId(cursor.getLong(cursor.getColumnIndex("id")));
				uploadFile.setUploadFileRemotePath(cursor.getString(cursor.getColumnIndex("remote_path")));
				uploadFile.setDestDeviceKey(cursor.getString(cursor.getColumnIndex("dest_device_key")));
				uploadFile.setTransmissionStatus(TransmissionStatus.valueOf(cursor.getString(cursor
						.getColumnIndex("transmission_status"))));
				String taskType = cursor.getString(cursor.getColumnIndex("task_type"));
				if (taskType != null) {
					uploadFile.setTransmissionTaskType(TransmissionTaskType.valueOf(taskType));
				}
				uploadFile.setFailedTime(cursor.getInt(cursor.getColumnIndex("failed_time")));
				uploadFile.setRemoveIfFailed(cursor.getInt(cursor.getColumnIndex("remove_if_failed")) == 1);
				int createTimeIndex = cursor.getColumnIndex("create_time");
				if (!cursor.isNull(createTimeIndex)) {
					uploadFile.setCreateTime(new Date(cursor.getLong(createTimeIndex)));
				}
				int lastUpdateTimeIndex = cursor.getColumnIndex("t_last_update_time");
				if (!cursor.isNull(lastUpdateTimeIndex)) {
					uploadFile.setLastUpdateTime(new Date(cursor.getLong(lastUpdateTimeIndex)));
				}
				list.add(uploadFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 暂停该设备所有未完成的任务 (they become FAILED, as in the queue, so the scheduler skips them
	 * until resumeAll)
	 */
	public void pauseAll(String deviceKey) {
		synchronized (lock) {
			ContentValues values = new ContentValues();
			values.put("transmission_status", TransmissionStatus.FAILED.name());
			try {
				sqLiteDatabase.update("t_upload_file", values, "dest_device_key = ? and transmission_status <> ?",
						new String[] { String.valueOf(deviceKey), TransmissionStatus.SUCCESS.name() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 恢复该设备的任务：除成功、传输中和等待中以外的任务都变为等待中
	 */
	public void resumeAll(String deviceKey) {
		synchronized (lock) {
			ContentValues values = new ContentValues();
			values.put("transmission_status", TransmissionStatus.WAITING.name());
			try {
				sqLiteDatabase.update("t_upload_file", values,
						"dest_device_key = ? and transmission_status not in (?, ?, ?)", new String[] {
								String.valueOf(deviceKey), TransmissionStatus.SUCCESS.name(),
								TransmissionStatus.TRANSMITING.name(), TransmissionStatus.WAITING.name() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The values that change while a task runs.
	 */
	private ContentValues toContentValues(UploadFile uploadFile) {
		ContentValues values = new ContentValues();
		values.put("remote_path", uploadFile.getUploadFileRemotePath());
		TransmissionStatus status = uploadFile.getTransmissionStatus();
		values.put("transmission_status", (status == null ? TransmissionStatus.WAITING : status).name());
		if (uploadFile.getTransmissionTaskType() != null) {
			values.put("task_type", uploadFile.getTransmissionTaskType().name());
		}
		values.put("failed_time", uploadFile.getFailedTime());
		values.put("remove_if_failed", uploadFile.isRemoveIfFailed() ? 1 : 0);
		if (uploadFile.getLastUpdateTime() != null) {
			values.put("t_last_update_time", uploadFile.getLastUpdateTime().getTime());
		}
		return values;
	}
}
