/*
 * Gives its subclasses one database handle opened in the constructor, a close that runs only once,
 * and a cursor helper for their finally blocks.
 */
package com.priviren.xcloud.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * What the helpers of the newer tables share: each instance opens xcloud.db (version 15) through
 * LocalSqLiteHelper and keeps it open until close(). If the database cannot be opened,
 * sqLiteDatabase stays null and the calls of a helper return their defaults.
 */
public abstract class BaseSqliteHelper {
	/**
	 * Kept only so close can release it along with the handle.
	 */
	private LocalSqLiteHelper localSqLiteHelper;
	protected SQLiteDatabase sqLiteDatabase;
	private boolean isClosed;

	protected BaseSqliteHelper(Context context) {
		localSqLiteHelper = new LocalSqLiteHelper(context, "xcloud.db", null, 15);
		try {
			sqLiteDatabase = localSqLiteHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After close the flag stays true and the handle is never reopened, so a closed helper has to
	 * be replaced by a new one.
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

	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Accepts null, so a finally block can call it even when rawQuery threw before the cursor was
	 * assigned.
	 */
	protected static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
