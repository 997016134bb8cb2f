/*
 * Classifies a file name into a broad kind by the suffix after its last dot. getSuffix extracts
 * the lower-case suffix, getFileType walks the kinds in declaration order and asks isMatchSuffix
 * for each, and anything unmatched becomes OTHER; DocumentType reuses getSuffix and isMatchSuffix.
 * DOCUMENT's suffix list is built by concat from two FileConstant arrays when the enum loads.
 */
package com.priviren.xcloud.type;

import com.priviren.xcloud.constant.FileConstant;

/**
 * Kind of a file, decided by the suffix of its name. OTHER is every file no other kind claims,
 * including names without a suffix.
 */
public enum FileType {
	IMAGE(new String[] { "jpg", "jpeg", "png", "gif", "bmp", "webp" }),
	AUDIO(new String[] { "mp3", "wav", "wma", "aac", "m4a", "ogg", "flac", "ape", "amr", "mid", "midi" }),
	VIDEO(new String[] { "mp4", "3gp", "avi", "mkv", "rmvb", "rm", "wmv", "flv", "mov", "mpg", "mpeg", "m4v", "ts", "asf", "vob" }),
	/** 文档：办公文档和文本，即 DocumentType 认得的后缀 */
	DOCUMENT(concat(FileConstant.SUFFIXS_DOCUMENT_APPLICATION, FileConstant.SUFFIXS_DOCUMENT_TEXT)),
	/** 安装包 */
	INSTALLPACKAGE(new String[] { "apk" }),
	/** BT种子 */
	TORRENT(new String[] { "torrent" }),
	/** 压缩包 */
	ZIP(new String[] { "zip", "rar", "7z", "tar", "gz", "bz2" }),
	OTHER(new String[0]);

	private String[] suffixs;

	private FileType(String[] suffixs) {
		this.suffixs = suffixs;
	}

	/**
	 * Takes a file name or path; only the part after the last '/' counts. For example
	 * "/sdcard/a.b/Photo.JPG" gives IMAGE, "readme" and null give OTHER.
	 */
	public static FileType getFileType(String fileName) {
		String suffix = getSuffix(fileName);
		if (suffix != null) {
			// Declaration order breaks ties: a suffix listed under two kinds goes to the earlier
			// one. OTHER has an empty list, so it never matches here and is only reached as the
			// fallback.
			for (FileType fileType : FileType.values()) {
				if (isMatchSuffix(suffix, fileType.suffixs)) {
					return fileType;
				}
			}
		}
		return OTHER;
	}

	/**
	 * Whether the suffix (without the dot) is one of suffixs, ignoring case.
	 */
	public static boolean isMatchSuffix(String suffix, String[] suffixs) {
		if (suffix == null || suffixs == null) {
			return false;
		}
		for (String item : suffixs) {
			if (suffix.equalsIgnoreCase(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lower-case suffix after the last dot of the name, or null when the name has none.
	 */
	static String getSuffix(String fileName) {
		if (fileName == null) {
			return null;
		}
		// lastIndexOf gives -1 when there is no '/', so adding 1 keeps the whole name; dots in
		// folder names such as "a.b" are therefore ignored.
		String name = fileName.substring(fileName.lastIndexOf('/') + 1);
		int pointPosition = name.lastIndexOf('.');
		// A name ending in a dot, such as "file.", counts as having no suffix.
		if (pointPosition == -1 || pointPosition == name.length() - 1) {
			return null;
		}
		return name.substring(pointPosition + 1).toLowerCase();
	}

	private static String[] concat(String[] first, String[] second) {
		String[] result = new String[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
