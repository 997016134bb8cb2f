/*
 * Base class for the transfer-task queue tables. save inserts a row, update rewrites a row's
 * changing columns by id, getAll rebuilds tasks from rows, and the bulk methods delete or change
 * the status of every task of one device. The shared toContentValues builds the columns that both
 * save and update write. save then adds the fixed columns through putFixedValues, plus device key
 * and create time. Writes run under the lock the subclass passes in; reads take no lock. Database
 * errors are printed and become -1, 0, false or an empty list.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priviren.xcloud.domain.TransferFile;
import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.type.TransmissionTaskType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the upload and download queue tables share. Rows belong to the device whose key is
 * dest_device_key; statuses and task types are stored by their enum names, times in milliseconds.
 * A subclass adds the columns of its own kind of task.
 */
public abstract class TransferFileListSqliteHelper<F extends TransferFile> extends BaseSqliteHelper {
	/**
	 * Spliced into the SQL text of getAll rather than bound as a parameter.
	 */
	private final String table;
	private final Object lock;

	/**
	 * @param lock the subclass's own lock, so the writes of each table are serialized across its
	 *            instances
	 */
	protected TransferFileListSqliteHelper(Context context, String table, Object lock) {
		super(context);
		this.table = table;
		this.lock = lock;
	}

	/** Puts the columns of a new row that never change. */
	protected abstract void putFixedValues(ContentValues values, F file);

	/** Puts the columns of its own kind that change while a task runs. */
	protected abstract void putChangingValues(ContentValues values, F file);

	/** A task made from the columns of its own kind of the cursor's row. */
	protected abstract F readFile(Cursor cursor);

	/**
	 * 保存一个任务
	 * @return 新记录的id，失败返回-1
	 */
	public long save(F file) {
		long id = -1;
		if (file != null) {
			synchronized (lock) {
				ContentValues values = toContentValues(file);
				putFixedValues(values, file);
				// Device key and create time are written only here, so update never moves a task
				// to another device or changes when it was created.
				values.put("dest_device_key", file.getDestDeviceKey());
				// A null create time is left out of the insert, and getAll then leaves createTime
				// null.
				if (file.getCreateTime() != null) {
					values.put("create_time", file.getCreateTime().getTime());
				}
				try {
					id = sqLiteDatabase.insert(table, null, values);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return id;
	}

	/**
	 * 根据id更新任务的状态、路径、失败次数和最后更新时间
	 * @return 更新的行数
	 */
	public int update(F file) {
		int count = 0;
		if (file != null) {
			synchronized (lock) {
				try {
					// A task whose id matches no row changes nothing and returns 0.
					count = sqLiteDatabase.update(table, toContentValues(file), "id = ?",
							new String[] { String.valueOf(file.getId()) });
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
				count = sqLiteDatabase.delete(table, "id = ?", new String[] { String.valueOf(id) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// False covers both a missing id and a failed delete.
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
				// The operator is picked in Java, so only = or <> can appear. Example: status
				// FAILED with eq false deletes every task of the device except the failed ones. A
				// null status throws inside the try and returns false.
				count = sqLiteDatabase.delete(table, "dest_device_key = ? and transmission_status "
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
	public List<F> getAll(TransmissionStatus status, boolean eq, String deviceKey, boolean isDesc) {
		List<F> list = new ArrayList<F>();
		// isDesc true lists the newest ids first.
		String sql = "select * from " + table + " where dest_device_key = ? and transmission_status "
				+ (eq ? "=" : "<>") + " ? order by id " + (isDesc ? "desc" : "asc");
		Cursor cursor = null;
		try {
			// String.valueOf turns a null device key into the text "null", which then matches only
			// rows stored with that text.
			cursor = sqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(deviceKey), status.name() });
			while (cursor.moveToNext()) {
				// The subclass builds the task from its own columns first, and the shared columns
				// are set on it afterwards.
				F file = readFile(cursor);
				file.setId(cursor.getLong(cursor.getColumnIndex("id")));
				file.setDestDeviceKey(cursor.getString(cursor.getColumnIndex("dest_device_key")));
				// valueOf throws on an unknown stored name; the catch then stops the loop, and
				// only the tasks read so far are returned.
				file.setTransmissionStatus(TransmissionStatus.valueOf(cursor.getString(cursor
						.getColumnIndex("transmission_status"))));
				String taskType = cursor.getString(cursor.getColumnIndex("task_type"));
				// Can be null because toContentValues writes the task type only when one is set.
				if (taskType != null) {
					file.setTransmissionTaskType(TransmissionTaskType.valueOf(taskType));
				}
				file.setFailedTime(cursor.getInt(cursor.getColumnIndex("failed_time")));
				int createTimeIndex = cursor.getColumnIndex("create_time");
				// The isNull check keeps a missing time as null, instead of the epoch 0 that
				// getLong would give.
				if (!cursor.isNull(createTimeIndex)) {
					file.setCreateTime(new Date(cursor.getLong(createTimeIndex)));
				}
				int lastUpdateTimeIndex = cursor.getColumnIndex("t_last_update_time");
				if (!cursor.isNull(lastUpdateTimeIndex)) {
					file.setLastUpdateTime(new Date(cursor.getLong(lastUpdateTimeIndex)));
				}
				list.add(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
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
			// Only the status column changes; paths and the failed count are kept.
			values.put("transmission_status", TransmissionStatus.FAILED.name());
			try {
				// SUCCESS tasks keep their state; every other task, including running and waiting
				// ones, becomes FAILED.
				sqLiteDatabase.update(table, values, "dest_device_key = ? and transmission_status <> ?",
						new String[] { String.valueOf(deviceKey), TransmissionStatus.SUCCESS.name() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 恢复该设备的任务：除成功、传输中和等待中以外的任务都变为等待中 */
	public void resumeAll(String deviceKey) {
		synchronized (lock) {
			ContentValues values = new ContentValues();
			values.put("transmission_status", TransmissionStatus.WAITING.name());
			try {
				// Example: a FAILED task becomes WAITING, while SUCCESS, TRANSMITING and WAITING
				// rows stay as they are.
				sqLiteDatabase.update(table, values,
						"dest_device_key = ? and transmission_status not in (?, ?, ?)", new String[] {
								String.valueOf(deviceKey), TransmissionStatus.SUCCESS.name(),
								TransmissionStatus.TRANSMITING.name(), TransmissionStatus.WAITING.name() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The values that change while a task runs. */
	private ContentValues toContentValues(F file) {
		ContentValues values = new ContentValues();
		putChangingValues(values, file);
		TransmissionStatus status = file.getTransmissionStatus();
		// A task with no status is stored as WAITING, so rows written here always hold a name that
		// valueOf can read back.
		values.put("transmission_status", (status == null ? TransmissionStatus.WAITING : status).name());
		if (file.getTransmissionTaskType() != null) {
			values.put("task_type", file.getTransmissionTaskType().name());
		}
		// Always written, so an update can reset the count to 0.
		values.put("failed_time", file.getFailedTime());
		if (file.getLastUpdateTime() != null) {
			// A null last update time is left out, so update keeps the stored value instead of
			// clearing it.
			values.put("t_last_update_time", file.getLastUpdateTime().getTime());
		}
		return values;
	}
}
