package com.priviren.xcloud.constant;

/**
 * Folders of the app on the SD card, relative to FileUtil.getSDCardPath(), and the suffix lists of
 * documents.
 */
public class FileConstant {
	/** 小云根目录 */
	public static final String FILE_ROOT_SAVE_PATH = "/xCloud";
	/** 照片保存目录 */
	public static final String FILE_PHOTO_SAVE_PATH = FILE_ROOT_SAVE_PATH + "/photo";
	/** 资源目录 */
	public static final String FILE_RESOURCE_PATH = FILE_ROOT_SAVE_PATH + "/.res";
	/** 缓存目录 */
	public static final String FILE_CACHE_PATH = FILE_ROOT_SAVE_PATH + "/.cache";
	/** 相册缩略图缓存目录 */
	public static final String FILE_CACHE_ALBUM_PATH = FILE_CACHE_PATH + "/album";
	/** 临时文件目录 */
	public static final String FILE_TEMP_PATH = FILE_ROOT_SAVE_PATH + "/.temp";
	/** 崩溃日志目录 */
	public static final String FILE_CRASH_PATH = FILE_ROOT_SAVE_PATH + "/.crash";
	/** 在线文档预览缓存目录 */
	public static final String ONLINE_DOC_PREVIEW_CACHE_PATH = FILE_CACHE_PATH + "/preview";
	/** 强制更新安装包文件名 */
	public static final StringBuffer FILE_NAME_FORCE_UPDATE = new StringBuffer("xCloud_force_update.apk");

	/** 以 application/* 打开的文档后缀 */
	public static final String[] SUFFIXS_DOCUMENT_APPLICATION = { "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf" };
	/** 以 text/* 打开的文档后缀 */
	public static final String[] SUFFIXS_DOCUMENT_TEXT = { "txt" };
}
