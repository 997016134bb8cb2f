package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.type.TransmissionTaskType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The download queue of each device (t_download_file), kept so the queue and the finished list survive
 * a restart. Rows belong to the device whose key is dest_device_key; statuses and task types are
 * stored by their enum names, times in milliseconds.
 */
public class DownloadFileListSqliteHelper {
	private static final Object lock = new Object();

	private LocalSqLiteHelper localSqLiteHelper;
	private SQLiteDatabase sqLiteDatabase;
	private boolean isClosed;

	public DownloadFileListSqliteHelper(Context context) {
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
	 * 保存一个下载任务
	 * @return 新记录的id，失败返回-1
	 */
	public long save(DownloadFile downloadFile) {
		long id = -1;
		if (downloadFile != null) {
			synchronized (lock) {
				ContentValues values = toContentValues(downloadFile);
				values.put("file_name", downloadFile.getFileName());
				values.put("remote_path", downloadFile.getDownloadFileRemotePath());
				values.put("file_size", downloadFile.getFileSize());
				values.put("dest_device_key", downloadFile.getDestDeviceKey());
				if (downloadFile.getCreateTime() != null) {
					values.put("create_time", downloadFile.getCreateTime().getTime());
				}
				try {
					id = sqLiteDatabase.insert("t_download_file", null, values);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return id;
	}

	/**
	 * 根据id更新任务的状态、本地路径、失败次数和最后更新时间
	 * @return 更新的行数
	 */
	public int update(DownloadFile downloadFile) {
		int count = 0;
		if (downloadFile != null) {
			synchronized (lock) {
				try {
					count = sqLiteDatabase.update("t_download_file", toContentValues(downloadFile), "id = ?",
							new String[] { String.valueOf(downloadFile.getId()) });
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
				count = sqLiteDatabase.delete("t_download_file", "id = ?", new String[] { String.valueOf(id) });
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
				count = sqLiteDatabase.delete("t_download_file", "dest_device_key = ? and transmission_status "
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
	public List<DownloadFile> getAll(TransmissionStatus status, boolean eq, String deviceKey, boolean isDesc) {
		List<DownloadFile> list = new ArrayList<DownloadFile>();
		String sql = "select * from t_download_file where dest_device_key = ? and transmission_status "
				+ (eq ? "=" : "<>") + " ? order by id " + (isDesc ? "desc" : "asc");
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(deviceKey), status.name() });
			while (cursor.moveToNext()) {
				DownloadFile downloadFile = new DownloadFile();
				downloadFile.setId(cursor.getLong(cursor.getColumnIndex("id")));
				downloadFile.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				downloadFile.setDownloadFileRemotePath(cursor.getString(cursor.getColumnIndex("remote_path")));
				downloadFile.setDownloadFileLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
				downloadFile.setDownloadFileLocalAbsPath(cursor.getString(cursor.getColumnIndex("local_abs_path")));
				downloadFile.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
				downloadFile.setDestDeviceKey(cursor.getString(cursor.getColumnIndex("dest_device_key")));
				downloadFile.setTransmissionStatus(TransmissionStatus.valueOf(cursor.getString(cursor
						.getColumnIndex("transmission_status"))));
				String taskType = cursor.getString(cursor.getColumnIndex("task_type"));
				if (taskType != null) {
					downloadFile.setTransmissionTaskType(TransmissionTaskType.valueOf(taskType));
				}
				downloadFile.setFailedTime(cursor.getInt(cursor.getColumnIndex("failed_time")));
				int createTimeIndex = cursor.getColumnIndex("create_time");
				if (!cursor.isNull(createTimeIndex)) {
					downloadFile.setCreateTime(new Date(cursor.getLong(createTimeIndex)));
				}
				int lastUpdateTimeIndex = cursor.getColumnIndex("t_last_update_time");
				if (!cursor.isNull(lastUpdateTimeIndex)) {
					downloadFile.setLastUpdateTime(new Date(cursor.getLong(lastUpdateTimeIndex)));
				}
				list.add(downloadFile);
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
				sqLiteDatabase.update("t_download_file", values, "dest_device_key = ? and transmission_status <> ?",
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
				sqLiteDatabase.update("t_download_file", values,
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
	private ContentValues toContentValues(DownloadFile downloadFile) {
		ContentValues values = new ContentValues();
		values.put("local_path", downloadFile.getDownloadFileLocalPath());
		values.put("local_abs_path", downloadFile.getDownloadFileLocalAbsPath());
		TransmissionStatus status = downloadFile.getTransmissionStatus();
		values.put("transmission_status", (status == null ? TransmissionStatus.WAITING : status).name());
		if (downloadFile.getTransmissionTaskType() != null) {
			values.put("task_type", downloadFile.getTransmissionTaskType().name());
		}
		values.put("failed_time", downloadFile.getFailedTime());
		if (downloadFile.getLastUpdateTime() != null) {
			values.put("t_last_update_time", downloadFile.getLastUpdateTime().getTime());
		}
		return values;
	}
}
