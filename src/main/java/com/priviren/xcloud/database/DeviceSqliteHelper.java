/*
 * Reads and writes device rows of t_pc_device by pc_device_key through a database handle owned by
 * each instance, and clears matching link rows in t_pcdevice_with_user when devices are deleted.
 * Rows become Device objects by reading each column by name and parsing the two text timestamps
 * with the instance's SimpleDateFormat. save only inserts keys not yet present and update only
 * changes keys already present. A caller that wants insert-or-update therefore checks with hasData
 * or getByKey first, or calls save when update returns 0.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.PCDeviceConnectedWithUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data access for t_pc_device and the linked rows in t_pcdevice_with_user. Each instance keeps its
 * own database handle open until close() is called.
 */
public class DeviceSqliteHelper {
    /**
     * Static, so deleteAll, save and update are serialized across every instance of this helper,
     * not only within one.
     */
    private static final Object lock = new Object();

    /**
     * Kept so close can release it together with the handle below, which every query uses.
     */
    private LocalSqLiteHelper localSqLiteHelper;
    private SQLiteDatabase sqLiteDatabase;
    private SimpleDateFormat sDateFormat;
    /**
     * Set once by close and never cleared; no query method checks it before running.
     */
    private boolean isClosed;

    public DeviceSqliteHelper(Context context) {
        // Every instance opens the same file, "xcloud.db", passing version 11 to
        // LocalSqLiteHelper.
        localSqLiteHelper = new LocalSqLiteHelper(context, "xcloud.db", null, 11);
        // create_time and t_last_update_time are stored as text in this pattern. getAll and
        // getByKey parse them with this same format, so changing it stops existing rows from being
        // read back.
        sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // If opening fails, the exception is only printed and sqLiteDatabase stays null. Later
            // calls then fail inside their own try blocks and return their defaults: -1, 0, false,
            // null or an empty list.
            sqLiteDatabase = localSqLiteHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The isClosed flag makes a second call do nothing. A closed instance cannot be reopened;
     * create a new one.
     */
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

    /**
     * 删除所有数据
     * 
     * @return 删除成功：true 不成功：false
     */
    public boolean deleteAll() {
        // Holds the class-wide lock, so no save or update of any instance runs between the two
        // deletes.
        synchronized (lock) {
            long row = -1;
            try {
                // A null where clause removes every row, and the return value is the number of
                // rows removed.
                row = sqLiteDatabase.delete(Device.TABLE_PC_DEVICE, null, null);
                // t_pcdevice_with_user is emptied only when t_pc_device had rows. If the device
                // table was already empty, the link table is left as it is.
                if (row > 0) {
                    // The link rows are removed without a where clause, so every user's links go
                    // along with every device.
                    sqLiteDatabase.delete(PCDeviceConnectedWithUser.TABLE_PCDEVICE_WITH_USER, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // True only if at least one device row was removed. An exception leaves row at -1,
            // which gives false.
            return row > 0;
        }
    }

    /**
     * Removes the device with this key and, only if such a row existed, its user links. Returns
     * true if a device row was removed.
     */
    public boolean deleteByKey(String key) {
        // Takes no lock, unlike deleteAll, save and update.
        long row = -1;
        try {
            row = sqLiteDatabase.delete(Device.TABLE_PC_DEVICE, Device.PC_DEVICE_KEY + " = ?",
                new String[] { key });
            if (row > 0) {
                // Links are matched on the same key for every user, so the device also drops out
                // of the per-user lists read by DeviceConnectedWithUserSqliteHelper.
                sqLiteDatabase.delete(PCDeviceConnectedWithUser.TABLE_PCDEVICE_WITH_USER,
                    PCDeviceConnectedWithUser.PC_DEVICE_KEY + " = ?", new String[] { key });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row > 0;
    }

    /**
     * 查询所有数据
     * 
     * @return 查询到的数据 List<Device>
     */
    public List<Device> getAll() {
        // A new list per call. It is empty when the table has no rows, because moveToFirst is then
        // false and the loop is skipped.
        List<Device> pCDeviceList = new ArrayList<Device>();
        Cursor cursor = null;
        try {
            // No ORDER BY is applied, so rows come back in whatever order the table returns them.
            String sqlQuery = "select * from " + Device.TABLE_PC_DEVICE;
            cursor = sqLiteDatabase.rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // The catch sits outside the loop, so an exception on one row returns the
                    // devices read before it.
                    long id = cursor.getLong(cursor.getColumnIndex(Device.ID));
                    // The stored integer is mapped back to a DeviceType by getTypeByValue, the
                    // reverse of the getValue written by save.
                    Device.DeviceType deviceType = Device.DeviceType.getTypeByValue(cursor.getInt(cursor
                        .getColumnIndex(Device.PC_DEVICE_TYPE)));
                    String name = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_NAME));
                    String ip = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_IP));
                    int port = cursor.getInt(cursor.getColumnIndex(Device.PC_DEVICE_PORT));
                    // getObjectByValue returns null for anything other than "online" or "offline",
                    // so status can be null here.
                    Device.DeviceOnlineStatus status = Device.DeviceOnlineStatus.getObjectByValue(cursor
                        .getString(cursor.getColumnIndex(Device.PC_DEVICE_STATUS)));
                    String key = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_KEY));
                    String identifyCode = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_IDENTIFY_CODE));
                    // The readers in DeviceConnectedWithUserSqliteHelper do not read these two
                    // columns; only this class does.
                    String deviceUserName = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_USER_NAME));
                    String devicePassword = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_PASSWORD));
                    // These two column names are literals and must stay identical to the ones
                    // written in save().
                    String createTimeString = cursor.getString(cursor.getColumnIndex("create_time"));
                    String lastUpdateTimeString = cursor.getString(cursor
                        .getColumnIndex("t_last_update_time"));
                    Date createTime = null;
                    Date lastUpdateTime = null;
                    // If create_time fails to parse, the second parse is skipped and both dates
                    // stay null. If only the second fails, createTime is kept.
                    try {
                        // The format uses the default locale and time zone, so a text written
                        // under one time zone is read as a different instant under another.
                        createTime = sDateFormat.parse(createTimeString);
                        lastUpdateTime = sDateFormat.parse(lastUpdateTimeString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The constructor covers name, ip, port, status, key and type. The remaining
                    // stored fields are applied by the setters below.
                    Device pcDevice = new Device(name, ip, port, status, key, deviceType);
                    pcDevice.setId(id);
                    pcDevice.setCreateTime(createTime);
                    pcDevice.setLastUpdateTime(lastUpdateTime);
                    pcDevice.setIdentifyCode(identifyCode);
                    pcDevice.setDeviceUserName(deviceUserName);
                    pcDevice.setDevicePassword(devicePassword);
                    pCDeviceList.add(pcDevice);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return pCDeviceList;
    }

    /**
     * 根据key查询
     * 
     * @return 查到的数据PCDevice
     */
    public Device getByKey(String key) {
        // Returns a new Device on each call, and changes to it are not stored until update is
        // called with it.
        Device pCDevice = null;
        Cursor cursor = null;
        try {
            // The key is bound as an argument rather than pasted into the SQL, so quotes in a key
            // are matched literally.
            String sqlQuery = "select * from " + Device.TABLE_PC_DEVICE + " where " + Device.PC_DEVICE_KEY + " = ?";
            // String.valueOf on a null key yields the text "null", so the lookup then searches for
            // that literal value.
            cursor = sqLiteDatabase.rawQuery(sqlQuery, new String[] { String.valueOf(key) });
            // Only the first matching row is read. The result is null when nothing matches or the
            // query fails.
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(Device.ID));
                Device.DeviceType deviceType = Device.DeviceType.getTypeByValue(cursor.getInt(cursor
                    .getColumnIndex(Device.PC_DEVICE_TYPE)));
                String name = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_NAME));
                String ip = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_IP));
                int port = cursor.getInt(cursor.getColumnIndex(Device.PC_DEVICE_PORT));
                Device.DeviceOnlineStatus status = Device.DeviceOnlineStatus.getObjectByValue(cursor.getString(cursor
                    .getColumnIndex(Device.PC_DEVICE_STATUS)));
                String deviceKey = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_KEY));
                String identifyCode = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_IDENTIFY_CODE));
                String deviceUserName = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_USER_NAME));
                String devicePassword = cursor.getString(cursor.getColumnIndex(Device.PC_DEVICE_PASSWORD));
                String createTimeString = cursor.getString(cursor.getColumnIndex("create_time"));
                String lastUpdateTimeString = cursor.getString(cursor.getColumnIndex("t_last_update_time"));
                Date createTime = null;
                Date lastUpdateTime = null;
                try {
                    createTime = sDateFormat.parse(createTimeString);
                    lastUpdateTime = sDateFormat.parse(lastUpdateTimeString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                pCDevice = new Device(name, ip, port, status, deviceKey, deviceType);
                pCDevice.setId(id);
                pCDevice.setCreateTime(createTime);
                pCDevice.setLastUpdateTime(lastUpdateTime);
                pCDevice.setIdentifyCode(identifyCode);
                pCDevice.setDeviceUserName(deviceUserName);
                pCDevice.setDevicePassword(devicePassword);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return pCDevice;
    }

    /**
     * 获取总数
     * 
     * @return 所有的记录总数
     */
    public long getCount() {
        // Returns 0 on failure, which cannot be told apart from an empty table.
        String sqlCount = "select count(*) from " + Device.TABLE_PC_DEVICE;
        Cursor cursor = null;
        long count = 0;
        try {
            cursor = sqLiteDatabase.rawQuery(sqlCount, null);
            // count(*) always yields exactly one row, so the result of moveToFirst is not checked.
            cursor.moveToFirst();
            count = cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 根据pc_device_key 判断数据是否存在
     * 
     * @param key
     *            对应pc_device_key
     * @return true:数据存在 false:数据不存在
     */
    public boolean hasData(String key) {
        Cursor cursor = null;
        boolean result = false;
        // A null or empty key returns false without running a query.
        if (!TextUtils.isEmpty(key)) {
            // Counting matches means a key stored more than once still gives true, and a failed
            // query gives false.
            String sqlCount = "select count(*) from " + Device.TABLE_PC_DEVICE + " where "
                + Device.PC_DEVICE_KEY + "=?";
            try {
                cursor = sqLiteDatabase.rawQuery(sqlCount, new String[] { key });
                cursor.moveToFirst();
                long count = cursor.getLong(0);
                if (count > 0) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * True once close has run; this instance's handle is then closed for good.
     */
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * 保存pcDevice记录 如果记录已经存在，将不进行保存
     * 
     * @param pcDeivce
     * @return 当前pcDeivce在数据库中的id
     */
    public long save(Device pcDeivce) {
        // The lock makes the hasData check and the insert one step with respect to the other
        // locked methods of this class.
        synchronized (lock) {
            // -1 is returned without any write for a null device, an empty name or key, or a key
            // already present, and the object's id is then left unchanged.
            long id = -1;
            // 如果name为空或者key值已经存在，因为key值唯一
            if (pcDeivce != null && !TextUtils.isEmpty(pcDeivce.getName()) && !TextUtils.isEmpty(pcDeivce.getKey())
                && !hasData(pcDeivce.getKey())) {
                ContentValues contentValues = new ContentValues();
                // Without a type, the column is left out of the insert.
                if (pcDeivce.getDeviceType() != null) {
                    // getValue gives the stored integer that getTypeByValue maps back in getAll
                    // and getByKey.
                    contentValues.put(Device.PC_DEVICE_TYPE, pcDeivce.getDeviceType().getValue());
                }
                contentValues.put(Device.PC_DEVICE_NAME, pcDeivce.getName());
                // ip, port, identify code, user name and password are written as given, null
                // included; only the type is left out when null.
                contentValues.put(Device.PC_DEVICE_IP, pcDeivce.getIp());
                contentValues.put(Device.PC_DEVICE_PORT, pcDeivce.getPort());
                // Precondition: getStatus() must be non-null, because this call sits outside the
                // try block.
                contentValues.put(Device.PC_DEVICE_STATUS, pcDeivce.getStatus().getValue());
                contentValues.put(Device.PC_DEVICE_KEY, pcDeivce.getKey());
                contentValues.put(Device.PC_DEVICE_IDENTIFY_CODE, pcDeivce.getIdentifyCode());
                // Both timestamps get the same value on insert. update() never changes either of
                // them.
                String nowDateString = sDateFormat.format(System.currentTimeMillis());
                contentValues.put("create_time", nowDateString);
                contentValues.put("t_last_update_time", nowDateString);
                contentValues.put(Device.PC_DEVICE_USER_NAME, pcDeivce.getDeviceUserName());
                contentValues.put(Device.PC_DEVICE_PASSWORD, pcDeivce.getDevicePassword());
                try {
                    // insert returns -1 on error, and that value is also written into the object
                    // through setId.
                    id = sqLiteDatabase.insert(Device.TABLE_PC_DEVICE, null, contentValues);
                    // setId runs only when insert did not throw. After an exception the object's
                    // id is unchanged and -1 is returned.
                    pcDeivce.setId(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return id;
        }
    }

    /**
     * 根据pc_device_key 更新pcdevice
     * @param pcDevice
     * @return 更新的行数
     */
    public int update(Device pcDevice) {
        synchronized (lock) {
            int row = 0;
            // A null device returns 0 without a query.
            if (pcDevice != null) {
                // IP, port, status and name are always overwritten. Identify code, user name and
                // password are written only when non-null, so passing null keeps the stored value.
                ContentValues contentValues = new ContentValues();
                // Type, key and both timestamps are not part of the update, so a changed device
                // type stays only in the object.
                contentValues.put(Device.PC_DEVICE_IP, pcDevice.getIp());
                contentValues.put(Device.PC_DEVICE_PORT, pcDevice.getPort());
                // Precondition: status must be non-null, because this call sits outside the try
                // block.
                contentValues.put(Device.PC_DEVICE_STATUS, pcDevice.getStatus().getValue());
                // name is overwritten even when null, unlike the three optional fields below.
                contentValues.put(Device.PC_DEVICE_NAME, pcDevice.getName());
                if (pcDevice.getIdentifyCode() != null) {
                    contentValues.put(Device.PC_DEVICE_IDENTIFY_CODE, pcDevice.getIdentifyCode());
                }
                if (pcDevice.getDeviceUserName() != null) {
                    contentValues.put(Device.PC_DEVICE_USER_NAME, pcDevice.getDeviceUserName());
                }
                if (pcDevice.getDevicePassword() != null) {
                    contentValues.put(Device.PC_DEVICE_PASSWORD, pcDevice.getDevicePassword());
                }
                try {
                    // Matches on key only. If no row has the key, 0 is returned and nothing is
                    // inserted.
                    row = sqLiteDatabase.update(Device.TABLE_PC_DEVICE, contentValues, Device.PC_DEVICE_KEY
                        + "= ? ", new String[] { String.valueOf(pcDevice.getKey()) });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return row;
        }
    }
}
