/*
 * Keeps one head-portrait record per user name. It offers a lookup by name and a saveOrUpdate that
 * updates the row found for the name or inserts a new one. saveOrUpdate runs its select and its
 * write under one static lock, so two saves for a new name cannot both insert. Reads are not
 * locked. Errors are printed and give null or -1.
 */
package com.priviren.xcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.priviren.xcloud.domain.UserHeadProtrait;

/**
 * Head portraits of users (t_user_head_portrait), one row per user name: the portrait's path on
 * the server and the local file that holds it.
 */
public class UserHeadPortraitSqliteHelper extends BaseSqliteHelper {
	private static final Object lock = new Object();


	public UserHeadPortraitSqliteHelper(Context context) {
		super(context);
	}

	/**
	 * @return 该用户的头像记录，没有时返回null
	 */
	public UserHeadProtrait getUserHeadProtraitByUserName(String userName) {
		UserHeadProtrait userHeadProtrait = null;
		// A null or empty name returns null without querying.
		if (TextUtils.isEmpty(userName)) {
			return userHeadProtrait;
		}
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery(
					"select head_portrait_path, local_file_path from t_user_head_portrait where user_name = ?",
					new String[] { userName });
			// Only the first matching row is read.
			if (cursor.moveToFirst()) {
				userHeadProtrait = new UserHeadProtrait(userName);
				userHeadProtrait.setUserHeadPortraitPath(cursor.getString(0));
				userHeadProtrait.setLocalFilePath(cursor.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return userHeadProtrait;
	}

	/**
	 * 保存或更新（按用户名）
	 * @return 记录的id，失败返回-1
	 */
	public long saveOrUpdate(UserHeadProtrait userHeadProtrait) {
		long id = -1;
		if (userHeadProtrait == null || TextUtils.isEmpty(userHeadProtrait.getUserName())) {
			return id;
		}
		synchronized (lock) {
			// All three columns are put even when null, so an update can clear a stored path.
			ContentValues values = new ContentValues();
			values.put("user_name", userHeadProtrait.getUserName());
			values.put("head_portrait_path", userHeadProtrait.getUserHeadPortraitPath());
			values.put("local_file_path", userHeadProtrait.getLocalFilePath());
			Cursor cursor = null;
			try {
				cursor = sqLiteDatabase.rawQuery("select id from t_user_head_portrait where user_name = ?",
						new String[] { userHeadProtrait.getUserName() });
				if (cursor.moveToFirst()) {
					long rowId = cursor.getLong(0);
					// The returned id is the row found, and only when the update changed a row;
					// otherwise it stays -1.
					if (sqLiteDatabase.update("t_user_head_portrait", values, "id = ?",
							new String[] { String.valueOf(rowId) }) > 0) {
						id = rowId;
					}
				} else {
					// No row has this name yet; insert returns the new id, or -1 on failure.
					id = sqLiteDatabase.insert("t_user_head_portrait", null, values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeCursor(cursor);
			}
		}
		return id;
	}
}
