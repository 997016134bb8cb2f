/*
 * Stores and reads user login records in the SQLite table t_user through one writable database
 * that the constructor opens, and also clears linked rows in t_pcdevice_with_user when users are
 * deleted. saveOrUpdate checks for an existing row by lowercased name with hasDataByUserName, then
 * either rewrites that row through updateByUserName or inserts a new one. Each reader turns cursor
 * rows into User objects, parses the stored date strings with the shared formatter, and orders
 * rows by last login date, newest first. Writes hold a static lock shared by every instance, while
 * reads do not. Callers must call close when finished, after which isClosed reports true.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.priviren.xcloud.domain.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @Description: 查询帮助类
 */
public class UserSqliteHelper {

	/**
	 * Opens "xcloud.db" at schema version 15 with the default cursor factory, and is closed
	 * together with sqLiteDatabase in close.
	 */
	private LocalSqLiteHelper localSqLiteHelper;

	/**
	 * Stays null if getWritableDatabase threw in the constructor; methods that use it then catch
	 * the resulting exception inside their try blocks and return their fallback value.
	 */
	private SQLiteDatabase sqLiteDatabase;

	/**
	 * Shared by all methods; its fixed-width "yyyy-MM-dd HH:mm:ss" text sorts in time order as a
	 * plain string, which is what lets the queries order by user_last_login_date.
	 */
	private SimpleDateFormat sDateFormat;
	
	/**
	 * Static, so writes from separate instances of this class are serialized against each other.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Set only after both closes finish without throwing; if one throws, it stays false and a
	 * later close tries again.
	 */
	private boolean isClosed;

	public UserSqliteHelper(Context context) {
		localSqLiteHelper = new LocalSqLiteHelper(context, "xcloud.db", null, 15);
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			// Failure here is only logged, which leaves sqLiteDatabase null.
			sqLiteDatabase = localSqLiteHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭db连接<br><b>注意：必须在不需要使用的时候调用此函数</b>
	 */
	public void close() {
		// Once a close has succeeded, further calls do nothing.
		if (!isClosed) {
			try {
				if (localSqLiteHelper != null) {
					localSqLiteHelper.close();
				}
				if (sqLiteDatabase != null) {
					sqLiteDatabase.close();
				}
				isClosed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * 是否已经关闭
	 * @return true-是
	 */
	public boolean isClosed() {
		return isClosed;
	}
	
	/**
	 * 插入或更新
	 * @param user 用户
	 * @return <br>返回：-1-保存或更新失败<br>更新：返回id值<br>保存：返回新插入行的id
	 */
	public long saveOrUpdate(User user) {
		// Stays -1 when user is null, the insert fails, or the update matches no row.
		long resutl = -1;
		// The existence check and the write happen under the lock, so another locked writer cannot
		// insert the same name between them.
		synchronized (lock) {
			if (user != null) {
				// hasDataByUserName answers true when its query fails, so a failed check leads to
				// the update path instead of a possible duplicate insert.
				if (hasDataByUserName(user.getUserName())) {
					if (updateByUserName(user)) {
						// Returns the id held by the caller's User object, not one read back from
						// the database.
						resutl = user.getId();
					}
				} else {
					ContentValues values = new ContentValues();
					// 用户名统一以小写方式保存
					values.put("user_name", user.getUserName().toLowerCase());
					values.put("user_password", user.getPassword());
					values.put("user_login_timer", user.getLoginTimer());
					//更新或插入时的时间
					String nowTime = sDateFormat.format(System.currentTimeMillis());
					// user_create_date is written only on insert; neither update method touches
					// it.
					values.put("user_create_date", nowTime);
					values.put("user_id", user.getUserId());
					values.put("user_email", user.getUserEmail());
					values.put("user_mobile_phone", user.getMobilePhone());
					// A missing last-login time defaults to now, so the new row sorts as the most
					// recent login.
					if (user.getLastLoginTime() != null) {
						String time = sDateFormat.format(user.getLastLoginTime());
						values.put("user_last_login_date", time);
					} else {
						String time = sDateFormat.format(System.currentTimeMillis());
						values.put("user_last_login_date", time);
					}
					try {
						// SQLiteDatabase.insert gives the new row id, or -1 on error.
						resutl = sqLiteDatabase.insert("t_user", null, values);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return resutl;
		}
	}

	/** 获取最后登录的用户 <br>
	 * @return 用户,当前用户不存在则返回null
	 */
	public User getLastLoginUser() {
		User user = null;
		// The first row is the latest login, because the date strings sort chronologically.
		String sql = "select * from t_user order by user_last_login_date desc";
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(sql, null);
			// An empty table leaves user null.
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex("id"));
				String userName = cursor.getString(cursor.getColumnIndex("user_name"));
				String password = cursor.getString(cursor.getColumnIndex("user_password"));
				int loginTimer = cursor.getInt(cursor.getColumnIndex("user_login_timer"));
				String lastLoginDate = cursor.getString(cursor.getColumnIndex("user_last_login_date"));
				String createDate = cursor.getString(cursor.getColumnIndex("user_create_date"));
				String userIdStr = cursor.getString(cursor.getColumnIndex("user_id"));
				String email = cursor.getString(cursor.getColumnIndex("user_email"));
				String mobilePhone = cursor.getString(cursor.getColumnIndex("user_mobile_phone"));

				Date loginDate = null;
				Date createTime = null;
				try {
					// If the first parse fails, both dates stay null; if only the second fails,
					// createTime alone is null. Either way the User is still built.
					loginDate = sDateFormat.parse(lastLoginDate);
					createTime = sDateFormat.parse(createDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				user = new User(userName, password, loginTimer, loginDate);
				user.setId(id);
				user.setCreateTime(createTime);
				user.setUserId(userIdStr);
				user.setUserEmail(email);
				user.setMobilePhone(mobilePhone);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return user;
	}
	
	/**
	 * 获取最后登录的多个用户
	 * @param limitCount 最多获取的数据，小于等于0时取10
	 * @return 用户列表
	 */
	public List<User> getLastLoginUser(int limitCount) {
		// For example, 0 or -3 becomes 10.
		if (limitCount <= 0) {
			limitCount = 10;
		}

		List<User> users = new ArrayList<User>();
		// "limit 0,N" skips no rows and takes at most N, so 5 yields the five newest logins.
		// limitCount is an int, so only digits enter the SQL.
		String sql = "select * from t_user order by user_last_login_date desc limit 0," + limitCount;

		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(sql, null);
			// The cursor starts before the first row, so moveToNext visits every row, and an empty
			// result leaves the list empty.
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex("id"));
				String userName = cursor.getString(cursor.getColumnIndex("user_name"));
				String password = cursor.getString(cursor.getColumnIndex("user_password"));
				int loginTimer = cursor.getInt(cursor.getColumnIndex("user_login_timer"));
				String lastLoginDate = cursor.getString(cursor.getColumnIndex("user_last_login_date"));
				String createDate = cursor.getString(cursor.getColumnIndex("user_create_date"));
				String userIdStr = cursor.getString(cursor.getColumnIndex("user_id"));
				String email = cursor.getString(cursor.getColumnIndex("user_email"));
				String mobilePhone = cursor.getString(cursor.getColumnIndex("user_mobile_phone"));

				Date loginTime = null;
				Date createTime = null;
				try {
					loginTime = sDateFormat.parse(lastLoginDate);
					createTime = sDateFormat.parse(createDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				User user = new User(userName, password, loginTimer, loginTime);
				user.setId(id);
				user.setCreateTime(createTime);
				user.setUserId(userIdStr);
				user.setUserEmail(email);
				user.setMobilePhone(mobilePhone);
				
				users.add(user);
			}
		} catch (Exception e) {
			// If a row fails partway through, the rows already read stay in the returned list.
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return users;
	}
	
	/**
	 * Returns null when no row matches or the query fails.
	 */
	public User getUserByUserName(String userName) {
		User user = null;
		// Lowercased to match how saveOrUpdate stores names. When several rows match, the most
		// recent login wins.
		userName = !TextUtils.isEmpty(userName) ? userName.toLowerCase() : userName;
		String sql = "select * from t_user where user_name=? order by user_last_login_date desc";
		Cursor cursor = null;
		try {
			// A null name becomes the text "null" through String.valueOf, so it matches only a row
			// stored under that literal name.
			cursor = sqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(userName) });
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex("id"));
				// Replaces the argument with the stored value, which is lowercase for rows
				// inserted by saveOrUpdate.
				userName = cursor.getString(cursor.getColumnIndex("user_name"));
				String password = cursor.getString(cursor.getColumnIndex("user_password"));
				int loginTimer = cursor.getInt(cursor.getColumnIndex("user_login_timer"));
				String lastLoginDate = cursor.getString(cursor.getColumnIndex("user_last_login_date"));
				String createDate = cursor.getString(cursor.getColumnIndex("user_create_date"));
				String userIdStr = cursor.getString(cursor.getColumnIndex("user_id"));
				String email = cursor.getString(cursor.getColumnIndex("user_email"));
				String mobilePhone = cursor.getString(cursor.getColumnIndex("user_mobile_phone"));

				Date loginDate = null;
				Date createTime = null;
				try {
					loginDate = sDateFormat.parse(lastLoginDate);
					createTime = sDateFormat.parse(createDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				user = new User(userName, password, loginTimer, loginDate);
				user.setId(id);
				user.setCreateTime(createTime);
				user.setUserId(userIdStr);
				user.setUserEmail(email);
				user.setMobilePhone(mobilePhone);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return user;
	}

	/**
	 * 获取所有的用户
	 * @return 用户列表,当用户不存在则返回列表为空
	 */
	public List<User> getAll() {
		// Empty when the table has no rows or the query fails.
		List<User> resutlList = new ArrayList<User>();
		String sql = "select * from t_user order by user_last_login_date desc";
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(sql, null);
			// moveToFirst returns false on an empty result, which skips the loop.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					long id = cursor.getLong(cursor.getColumnIndex("id"));
					String userName = cursor.getString(cursor.getColumnIndex("user_name"));
					String password = cursor.getString(cursor.getColumnIndex("user_password"));
					int loginTimer = cursor.getInt(cursor.getColumnIndex("user_login_timer"));
					String lastLoginDate = cursor.getString(cursor.getColumnIndex("user_last_login_date"));
					String createDate = cursor.getString(cursor.getColumnIndex("user_create_date"));
					String userIdStr = cursor.getString(cursor.getColumnIndex("user_id"));
					String email = cursor.getString(cursor.getColumnIndex("user_email"));
					String mobilePhone = cursor.getString(cursor.getColumnIndex("user_mobile_phone"));

					Date loginDate = null;
					Date createTime = null;
					try {
						loginDate = sDateFormat.parse(lastLoginDate);
						createTime = sDateFormat.parse(createDate);
					} catch (Exception e) {
						e.printStackTrace();
					}
					User user = new User(userName, password, loginTimer, loginDate);
					user.setId(id);
					user.setCreateTime(createTime);
					user.setUserId(userIdStr);
					user.setUserEmail(email);
					user.setMobilePhone(mobilePhone);
					
					resutlList.add(user);
					// Must advance on every pass, or isAfterLast never turns true and the loop
					// never ends.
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
		
		return resutlList;
	}

	/**
	 * 获取所有用户数量
	 * @return 用户数量
	 */
	public long getCount() {
		long count = 0;
		String sql = "select count(*) from t_user";
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(sql, null);
			// count(*) always yields exactly one row, so the result of moveToFirst is not checked;
			// on any error the count stays 0.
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
	 * 删除用户
	 * @param userName 用户名
	 * @return true-删除成功
	 */
	public boolean deleteByUserName(String userName) {
		synchronized (lock) {
			long count = -1;
			try {
				// A null userName throws here and is caught, and the method returns false. Linked
				// device rows are removed only when a user row was actually deleted.
				count = sqLiteDatabase.delete("t_user", "user_name = ?", new String[] { userName.toLowerCase() });
				if (count > 0) {
					sqLiteDatabase.delete("t_pcdevice_with_user", "user_name = ?", new String[] { userName });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// count stays -1 if the delete threw, which also gives false.
			return count > 0;
		}
	}
	
	/**
	 * 删除所有用户及其关联的pc设备记录
	 * @return true-删除成功
	 */
	public boolean deleteAll() {
		synchronized (lock) {
			long count = -1;
			try {
				// A null where clause deletes every row, and the count of deleted rows comes back.
				// If t_user was already empty, the device table is left as it is and the method
				// returns false.
				count = sqLiteDatabase.delete("t_user", null, null);
				if (count > 0) {
					sqLiteDatabase.delete("t_pcdevice_with_user", null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count > 0;
		}
	}

	/**
	 * 当前用户是否存在
	 * @param userName 用户名
	 * @return true-存在（查询出错时也返回true）
	 */
	public boolean hasDataByUserName(String userName) {
		// Starts true, so a failed query reports the user as present.
		boolean result = true;
		// Lowercased like the stored names; null or empty values pass through unchanged.
		userName = !TextUtils.isEmpty(userName) ? userName.toLowerCase() : userName;
		String sql = "select count(*) from t_user where user_name=?";
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(userName) });
			cursor.moveToFirst();
			long count = cursor.getLong(0);
			if (count <= 0) {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 当前用户是否存在
	 * @param id 用户id
	 * @return true-存在（id有效但查询出错时也返回true）
	 */
	public boolean hasDataById(long id) {
		boolean result = false;
		// Ids of 0 or below return false without querying.
		if (id > 0) {
			result = true;
			// id is a long, so only a number is added to the SQL.
			String sql = "select count(*) from t_user where id=" + id;
			Cursor cursor = null;
			try {
				cursor = sqLiteDatabase.rawQuery(sql, null);
				cursor.moveToFirst();
				long count = cursor.getLong(0);
				if (count <= 0) {
					result = false;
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
	 * 更新用户，根据id
	 * @param user 用户
	 * @return 更新的行数，失败返回-1
	 */
	private long updateById(User user) {
		// Changes only the password and, when present, the last login date; the row count from
		// update is returned, or -1 if it threw.
		synchronized (lock) {
			long resutl = -1;
			if (user != null) {
				ContentValues values = new ContentValues();
				values.put("user_password", user.getPassword());
				if (user.getLastLoginTime() != null) {
					String time = sDateFormat.format(user.getLastLoginTime());
					values.put("user_last_login_date", time);
				}
				try {
					// The id is turned into a string because update takes its bind arguments as
					// strings.
					resutl = sqLiteDatabase.update("t_user", values, "id= ? ", new String[] { user.getId() + "" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return resutl;
		}
	}
	
	/**
	 * 更新用户，根据用户名
	 * Note:与updateById方法的区别为，这里新增了user_login_timer, user_id, user_email, user_mobile_phone字段的更新
	 * @param user 用户
	 * @return true-更新成功
	 */
	private boolean updateByUserName(User user) {
		boolean result = false;
		synchronized (lock) {
			long count = -1;
			if (user != null) {
				ContentValues values = new ContentValues();
				values.put("user_password", user.getPassword());
				values.put("user_login_timer", user.getLoginTimer());
				values.put("user_id", user.getUserId());
				values.put("user_email", user.getUserEmail());
				values.put("user_mobile_phone", user.getMobilePhone());
				// With no last-login time, the stored date is kept, so the row's place in the
				// newest-first order does not change.
				if (user.getLastLoginTime() != null) {
					String time = sDateFormat.format(user.getLastLoginTime());
					values.put("user_last_login_date", time);
				}
				try {
					// Lowercased to match how saveOrUpdate stores names, as hasDataByUserName does.
					count = sqLiteDatabase.update("t_user", values, "user_name= ? ", new String[] { user.getUserName().toLowerCase() });
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Zero matched rows gives false, which makes saveOrUpdate return -1.
				if (count > 0) {
					result = true;
				}
			}
			
			return result;
		}
	}
}
