/*
 * Creates the app's SQLite schema through SQLiteOpenHelper: onCreate, onUpgrade and onDowngrade
 * all run the same createTables, whichever one the framework picks for the file's stored version.
 * Each helper in the package names its table there. The column names written in createTables must
 * match the names those helpers put into ContentValues or read back from cursors.
 */
package com.priviren.xcloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local database (xcloud.db) and creates every table the helpers of this package use.
 * <p>
 * The helpers open it with different version numbers (5, 11, 15). Every table is created with
 * "if not exists" and nothing is ever dropped, so a move between those versions, up or down, only
 * makes sure that the tables exist and keeps the stored rows.
 */
public class LocalSqLiteHelper extends SQLiteOpenHelper {

	/**
	 * name selects the database file. version is compared with the number stored in the file to
	 * decide which callback runs on first open. Both go straight to SQLiteOpenHelper.
	 */
	public LocalSqLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, for a file that has no tables yet.
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only adds tables that are missing. A table that already exists keeps its old columns, so
		// a column added to a create statement below never reaches an existing database through
		// this path.
		createTables(db);
	}

	/**
	 * SQLiteOpenHelper throws on a downgrade by default. A helper opened with a lower number than
	 * the file has must still work, so the tables are only checked here as well.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTables(db);
	}

	/**
	 * Each statement does nothing when its table exists. Keys differ by table: t_setting's id is
	 * not autoincrement because it holds the user's id, while cache_key in t_cache_file and
	 * user_name in t_user_head_portrait are unique, so a second plain insert of the same value
	 * fails. Time columns are text in the user, device, sync-record and cache-file tables, but
	 * integer milliseconds in the image cache and the transfer queues.
	 */
	private void createTables(SQLiteDatabase db) {
		// 用户 (UserSqliteHelper); dates are "yyyy-MM-dd HH:mm:ss" text
		db.execSQL("create table if not exists t_user ("
				+ "id integer primary key autoincrement,"
				+ "user_name text,"
				+ "user_password text,"
				+ "user_login_timer integer,"
				+ "user_create_date text,"
				+ "user_last_login_date text,"
				+ "user_id text,"
				+ "user_email text,"
				+ "user_mobile_phone text)");

		// 设备 (DeviceSqliteHelper)
		db.execSQL("create table if not exists t_pc_device ("
				+ "id integer primary key autoincrement,"
				+ "pc_device_name text,"
				+ "pc_device_ip text,"
				+ "pc_device_port integer,"
				+ "pc_device_status text,"
				+ "pc_device_key text,"
				+ "pc_device_type integer,"
				+ "pc_device_identify_code text,"
				+ "pc_device_user_name text,"
				+ "pc_device_password text,"
				+ "create_time text,"
				+ "t_last_update_time text)");

		// 设备与用户的连接记录 (DeviceConnectedWithUserSqliteHelper)
		db.execSQL("create table if not exists t_pcdevice_with_user ("
				+ "id integer primary key autoincrement,"
				+ "pc_device_key text,"
				+ "user_name text,"
				+ "create_time text,"
				+ "t_last_update_time text)");

		// 监视的文件夹 (InspectFolderInfoSqLiteHelper reads the columns by index: 0 id, 1
		// folder_path, 2 latest_time)
		db.execSQL("create table if not exists t_inspect_folder_info ("
				+ "id integer primary key autoincrement,"
				+ "folder_path text,"
				+ "latest_time text)");

		// 用户设置, one row per user; id is the user's id (SettingSqLiteHelper)
		db.execSQL("create table if not exists t_setting ("
				+ "id integer primary key,"
				+ "only_wifi integer,"
				+ "photo_pass integer,"
				+ "remember_login integer,"
				+ "no_net_conn_open integer,"
				+ "observer_path text,"
				+ "default_camera integer,"
				+ "charge_only integer,"
				+ "wifi_auto_sync integer,"
				+ "change_open_sync integer)");

		// 用户的同步设备 (SyncDeviceSqLiteHelper); device_unique_num is the device key
		db.execSQL("create table if not exists t_sync_device ("
				+ "id integer primary key autoincrement,"
				+ "user_id integer,"
				+ "device_unique_num text)");

		// 用户的同步目录 (SyncDirectorySqLiteHelper)
		db.execSQL("create table if not exists t_sync_directory ("
				+ "id integer primary key autoincrement,"
				+ "user_id integer,"
				+ "sync_directory text)");

		// 已同步的文件 (FileSyncRecordSqLiteHelper)
		db.execSQL("create table if not exists t_file_sync_record ("
				+ "id integer primary key autoincrement,"
				+ "file_path text,"
				+ "file_md5 text,"
				+ "file_type text,"
				+ "watched_folder text,"
				+ "device_unique_num text,"
				+ "create_time text)");

		// 缩略图缓存文件, keyed by url + width + height (CacheFileSqliteHelper)
		db.execSQL("create table if not exists t_cache_file ("
				+ "id integer primary key autoincrement,"
				+ "cache_key text unique,"
				+ "local_abs_path text,"
				+ "create_time text)");

		// 图片缓存 (ImageCacheSqliteHelper)
		db.execSQL("create table if not exists t_image_cache ("
				+ "id integer primary key autoincrement,"
				+ "image_path text,"
				+ "local_abs_path text,"
				+ "create_time integer)");

		// 用户头像 (UserHeadPortraitSqliteHelper)
		db.execSQL("create table if not exists t_user_head_portrait ("
				+ "id integer primary key autoincrement,"
				+ "user_name text unique,"
				+ "head_portrait_path text,"
				+ "local_file_path text)");

		// 上传队列 (UploadFileListSqliteHelper); times in milliseconds
		db.execSQL("create table if not exists t_upload_file ("
				+ "id integer primary key autoincrement,"
				+ "local_path text,"
				+ "remote_path text,"
				+ "transmission_status text,"
				+ "task_type text,"
				+ "dest_device_key text,"
				+ "failed_time integer,"
				+ "remove_if_failed integer,"
				+ "create_time integer,"
				+ "t_last_update_time integer)");

		// 下载队列 (DownloadFileListSqliteHelper); times in milliseconds
		db.execSQL("create table if not exists t_download_file ("
				+ "id integer primary key autoincrement,"
				+ "file_name text,"
				+ "remote_path text,"
				+ "local_path text,"
				+ "local_abs_path text,"
				+ "file_size integer,"
				+ "transmission_status text,"
				+ "task_type text,"
				+ "dest_device_key text,"
				+ "failed_time integer,"
				+ "create_time integer,"
				+ "t_last_update_time integer)");
	}
}
