/*
 * Maintains t_pcdevice_with_user, which links device keys to user names, and reads t_pc_device
 * rows through those links. save inserts a link only when its key and user pair is absent, and
 * update stamps t_last_update_time on an existing pair. getLastConnectedPCDeviceByUserName then
 * picks the device whose link carries the latest stamp. Each instance owns its own helper and
 * database handle, and one SimpleDateFormat both writes and parses the timestamps, so an instance
 * must be closed when no longer used.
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
 * Holds its own LocalSqLiteHelper and database handle instead of extending BaseSqliteHelper, and
 * none of its methods take a lock.
 */
public class DeviceConnectedWithUserSqliteHelper {
	/**
	 * Both references stay set after close; only isClosed shows that they can no longer be used.
	 */
	private LocalSqLiteHelper localSqLiteHelper;
	private SQLiteDatabase sqLiteDatabase;
	
	private SimpleDateFormat sDateFormat;
	private boolean isClosed;
	public DeviceConnectedWithUserSqliteHelper(Context context)
	{
		// Opens xcloud.db at schema version 11. If opening throws, sqLiteDatabase stays null, and
		// every later call fails inside its own try block and returns that method's default value.
		localSqLiteHelper=new LocalSqLiteHelper(context, "xcloud.db", null, 11);
		// Timestamps are stored as text in this pattern, and the parse calls below read them back
		// with the same instance. SimpleDateFormat is not thread-safe, so this helper should not
		// be shared across threads.
		sDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			sqLiteDatabase=localSqLiteHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 释放database和helper对象持有的数据库连接资源。对象不再使用之后一定要调用此方法
	 */
	public void close()
	{
		// The flag makes close idempotent, so a second call does nothing.
		if(!isClosed)
		{
			if(localSqLiteHelper!=null)
			{
				localSqLiteHelper.close();
			}
			if(sqLiteDatabase!=null)
			{
				sqLiteDatabase.close();
			}
			isClosed=true;
		}
	}
	/**
	 * 判断该helper对象持有的资源是否已经被释放
	 * @return 如果持有的数据库连接和对象已经被释放，返回true;否则返回false
	 */
	public boolean isClosed()
	{
		return isClosed;
	}
	/**
	 * 保存一个新的pc device connected with user
	 * @param record
	 * @return 新记录的id，未保存时返回-1
	 */
	public long save(PCDeviceConnectedWithUser record)
	{
		// Stays -1 in several cases: record is null, key or name is empty, the pair already
		// exists, or the insert fails. SQLiteDatabase.insert also returns -1 on failure.
		long id=-1;
		if(record!=null)//record非空
		{
			if(!TextUtils.isEmpty(record.getPcDeviceKey())
					&&!TextUtils.isEmpty(record.getUserName()))//pcDeviceKey和userName必须有值
			{
				// Keeps at most one row per pc_device_key and user_name pair. t_last_update_time
				// is not written here, so a new row has no update time until update is called.
				if(!hasData(record.getPcDeviceKey(),record.getUserName()))//pcDeviceKey和userName对应的数据不存在
				{
					// create_time is taken from the clock at insert, and the row id SQLite assigns
					// is what save returns.
					ContentValues contentValues=new ContentValues();
					contentValues.put("pc_device_key", record.getPcDeviceKey());
					contentValues.put("user_name", record.getUserName());
					contentValues.put("create_time", sDateFormat.format(System.currentTimeMillis()));
					try {
						id=sqLiteDatabase.insert("t_pcdevice_with_user", null, contentValues);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return id;
	}
	/**
	 * 判断是否存在指定的该pcDeviceKey和userName对应的数据
	 * @param pcDeviceKey
	 * @param userName
	 * @return 存在时返回true
	 */
	public boolean hasData(String pcDeviceKey,String userName)
	{
		// An empty key or user name returns false without a query, which also makes save and
		// update do nothing for that pair.
		boolean has=false;
		if(!TextUtils.isEmpty(pcDeviceKey)
				&&(!TextUtils.isEmpty(userName)))//pcDeviceKey和userName必须有值
		{
			// count(*) is used instead of fetching a row, so only the number of matching pairs is
			// read.
			String sql="select count(*) from t_pcdevice_with_user"
					+" where pc_device_key=?"
					+" and user_name=?";
			Cursor cursor=null;
			try {
				// Both values are bound as arguments, so quotes or other SQL characters in a user
				// name are matched literally.
				cursor=sqLiteDatabase.rawQuery(sql, new String[]{pcDeviceKey,userName});
				// count(*) always yields exactly one row, so moveToFirst needs no check.
				cursor.moveToFirst();
				long count=cursor.getLong(0);
				has=count>0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				if(cursor!=null&&!cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		return has;
	}
	/**
	 * 更新tLastUpdateTime值
	 * @param record
	 * @return 更新的行数
	 */
	public int update(PCDeviceConnectedWithUser record) 
	{
		int update=0;
		// record must be non-null. A pair with no row is not inserted, and 0 is returned.
		if(hasData(record.getPcDeviceKey(),record.getUserName()))
		{
			// This refreshed time is the column getLastConnectedPCDeviceByUserName orders by.
			String tLastUpdateTime=sDateFormat.format(System.currentTimeMillis());
			// Only t_last_update_time is written; create_time keeps the value set by save.
			ContentValues contentValues=new ContentValues();
			contentValues.put("t_last_update_time", tLastUpdateTime);
			try {
				// Every row of the pair is stamped. Since save keeps one row per pair, this is
				// normally 1, or 0 if the statement throws.
				update=sqLiteDatabase.update("t_pcdevice_with_user", contentValues,
						"pc_device_key= ? and user_name= ? ",
						new String[] {record.getPcDeviceKey(),record.getUserName()});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return update;
	}
	/**
	 * 根据用户名找到这个用户连接的pc device
	 * @param userName
	 * @return 该用户连接的pc device列表
	 */
	public List<Device> getPCDeviceByUserName(String userName) {
		// A new list is built on each call, so callers may change it without affecting other
		// results.
		List<Device> pcList=new ArrayList<Device>();
		// The IN subquery gives each linked device once, even if the link table held the pair
		// twice. A link whose key has no t_pc_device row yields nothing.
		String sql="select * from t_pc_device"
				+" where pc_device_key"
				+" in(select pc_device_key"
				+" from t_pcdevice_with_user"
				+" where user_name=?)";
		Cursor cursor=null;
		try {
			cursor=sqLiteDatabase.rawQuery(sql, new String[]{userName});
			// An empty result gives an empty list, never null. An exception mid-loop returns the
			// devices read so far.
			if(cursor.moveToFirst())
			{
				while(!cursor.isAfterLast())
				{
					long id=cursor.getLong(cursor.getColumnIndex("id"));
					Device.DeviceType type=Device.DeviceType.getTypeByValue(cursor.getInt(cursor.getColumnIndex("pc_device_type")));
					String pcDeviceName=cursor.getString(cursor.getColumnIndex("pc_device_name"));
					String pcDeviceIp=cursor.getString(cursor.getColumnIndex("pc_device_ip"));
					int pcDevicePort=cursor.getInt(cursor.getColumnIndex("pc_device_port"));
					Device.DeviceOnlineStatus pcDeviceStatus=Device.DeviceOnlineStatus.getObjectByValue(cursor.getString(cursor.getColumnIndex("pc_device_status")));
					String pcDeviceKey=cursor.getString(cursor.getColumnIndex("pc_device_key"));
					String identifyCode=cursor.getString(cursor.getColumnIndex("pc_device_identify_code"));
					String createTimeTemp=cursor.getString(cursor.getColumnIndex("create_time"));
					String lastUpdateTimeTemp=cursor.getString(cursor.getColumnIndex("t_last_update_time"));
					Date createTime=null;
					Date lastUpdateTime=null;
					try {
						// A ParseException leaves the remaining dates null but still adds the
						// device. createTime is parsed first, so its failure also skips
						// lastUpdateTime.
						createTime=sDateFormat.parse(createTimeTemp);
						lastUpdateTime=sDateFormat.parse(lastUpdateTimeTemp);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Unlike DeviceSqliteHelper.getAll, this does not read pc_device_user_name or
					// pc_device_password, so those fields are not set on the returned devices.
					Device pcDevice=new Device(pcDeviceName, pcDeviceIp, pcDevicePort, pcDeviceStatus, pcDeviceKey, type);
					pcDevice.setId(id);
					pcDevice.setCreateTime(createTime);
					pcDevice.setLastUpdateTime(lastUpdateTime);
					pcDevice.setIdentifyCode(identifyCode);
					pcList.add(pcDevice);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
			}
		}
		return pcList;
	}
	/**
	 * 找到该用户最后连接的pc device
	 * @param userName
	 * @return 最后连接的pc device，没有时返回null
	 */
	public Device getLastConnectedPCDeviceByUserName(String userName) {
		Device pcDevice=null;
		// The subquery keeps only the link with the latest t_last_update_time. The yyyy-MM-dd
		// HH:mm:ss text sorts in time order, and SQLite puts NULL last when sorting descending.
		// Links that update has never stamped are therefore picked only when none of the user's
		// links has a time.
		String sql="select * from t_pc_device"
				+" where pc_device_key"
				+" in(select pc_device_key"
				+" from t_pcdevice_with_user"
				+" where user_name=?"
				+" order by t_last_update_time desc"+" limit 1)";
		Cursor cursor=null;
		try {
			cursor=sqLiteDatabase.rawQuery(sql, new String[]{userName});
			// Returns null when the user has no link row or no matching t_pc_device row.
			if(cursor.moveToFirst())
			{
				long id=cursor.getLong(cursor.getColumnIndex("id"));
				Device.DeviceType type=Device.DeviceType.getTypeByValue(cursor.getInt(cursor.getColumnIndex("pc_device_type")));
				String pcDeviceName=cursor.getString(cursor.getColumnIndex("pc_device_name"));
				String pcDeviceIp=cursor.getString(cursor.getColumnIndex("pc_device_ip"));
				int pcDevicePort=cursor.getInt(cursor.getColumnIndex("pc_device_port"));
				Device.DeviceOnlineStatus pcDeviceStatus=Device.DeviceOnlineStatus.getObjectByValue(cursor.getString(cursor.getColumnIndex("pc_device_status")));
				String pcDeviceKey=cursor.getString(cursor.getColumnIndex("pc_device_key"));
				String identifyCode=cursor.getString(cursor.getColumnIndex("pc_device_identify_code"));
				String createTimeTemp=cursor.getString(cursor.getColumnIndex("create_time"));
				String lastUpdateTimeTemp=cursor.getString(cursor.getColumnIndex("t_last_update_time"));
				Date createTime=null;
				Date lastUpdateTime=null;
				try {
					createTime=sDateFormat.parse(createTimeTemp);
					lastUpdateTime=sDateFormat.parse(lastUpdateTimeTemp);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Built the same way as in getPCDeviceByUserName, again without the user name and
				// password.
				pcDevice=new Device(pcDeviceName, pcDeviceIp, pcDevicePort, pcDeviceStatus, pcDeviceKey, type);
				pcDevice.setId(id);
				pcDevice.setCreateTime(createTime);
				pcDevice.setLastUpdateTime(lastUpdateTime);
				pcDevice.setIdentifyCode(identifyCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
			}
		}
		return pcDevice;
	}
	/**
	 * 找到所有pc device与用户的连接记录
	 * @return 所有记录
	 */
	public List<PCDeviceConnectedWithUser> getAll() {
		List<PCDeviceConnectedWithUser> list=new ArrayList<PCDeviceConnectedWithUser>();
		// Reads the link rows themselves, with no join to t_pc_device.
		String sql="select * from t_pcdevice_with_user";
		Cursor cursor=null;
		try {
			cursor=sqLiteDatabase.rawQuery(sql, null);
			if(cursor.moveToFirst())
			{
				while(!cursor.isAfterLast())
				{
					// This id is the row id that deleteById expects.
					long id=cursor.getLong(cursor.getColumnIndex("id"));
					String pcDeviceKey=cursor.getString(cursor.getColumnIndex("pc_device_key"));
					String userName=cursor.getString(cursor.getColumnIndex("user_name"));
					String createTimeTemp=cursor.getString(cursor.getColumnIndex("create_time"));
					String lastUpdateTimeTemp=cursor.getString(cursor.getColumnIndex("t_last_update_time"));
					Date createTime=null;
					Date lastUpdateTime=null;
					try {
						createTime=sDateFormat.parse(createTimeTemp);
						// Only this reader skips the parse when t_last_update_time is null. That
						// is the state of every link that save inserted and update has not yet
						// stamped, and lastUpdateTime then stays null.
						if(lastUpdateTimeTemp!=null) lastUpdateTime=sDateFormat.parse(lastUpdateTimeTemp);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					PCDeviceConnectedWithUser kDeviceConnectedWithUser=new PCDeviceConnectedWithUser();
					kDeviceConnectedWithUser.setId(id);
					kDeviceConnectedWithUser.setPcDeviceKey(pcDeviceKey);
					kDeviceConnectedWithUser.setUserName(userName);
					kDeviceConnectedWithUser.setCreateTime(createTime);
					kDeviceConnectedWithUser.setLastUpdateTime(lastUpdateTime);
					// Advancing before add is harmless because the record is already fully built.
					cursor.moveToNext();
					list.add(kDeviceConnectedWithUser);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
			}
		}
		return list;
	}
	public boolean deleteAll(){
		// delete returns the number of rows removed. false therefore means nothing was deleted or
		// the call threw.
		long result=-1;
		try {
			// Only link rows are removed; t_pc_device rows stay, so the devices remain but are
			// linked to no user.
			result=sqLiteDatabase.delete("t_pcdevice_with_user", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result>0;
	}
	public long getCount()
	{
		long count=0;
		// Counts link rows, one per key and user pair, not devices.
		String sql="select count(*) from t_pcdevice_with_user";
		Cursor cursor=null;
		try {
			cursor=sqLiteDatabase.rawQuery(sql, null);
			// count(*) always returns one row.
			cursor.moveToFirst();
			count=cursor.getLong(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
			}
		}
		return count;
	}
	public boolean deleteByDeviceKey(String deviceKey) {
		long result=-1;
		try {
			// Removes the links of this device for every user; the device row in t_pc_device
			// stays.
			result=sqLiteDatabase.delete("t_pcdevice_with_user", "pc_device_key = ?", new String[]{deviceKey});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result>0;
	}
	public boolean deleteByUserName(String userName) {
		long result=-1;
		try {
			// Removes every link of this user. getPCDeviceByUserName then returns an empty list
			// for that name, and getLastConnectedPCDeviceByUserName returns null.
			result=sqLiteDatabase.delete("t_pcdevice_with_user", "user_name = ?", new String[]{userName});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result>0;
	}

	public boolean deleteById(long id) {
		// Removes one link row found by the id read in getAll; the device and the user's other
		// links stay.
		long result=-1;
		try {
			// The numeric id is bound as a string argument, and SQLite compares it against the id
			// column.
			result=sqLiteDatabase.delete("t_pcdevice_with_user", "id = ?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result>0;
	}
	
	
	
}
