/*
 * Decides whether a file is a BitTorrent metainfo file by checking its name, its size and its
 * bencoded content. isBTFile reads the whole file into memory, then looks for a leading dictionary
 * marker and for the info key anywhere in the bytes.
 */
package com.priviren.xcloud.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BT种子文件的判断
 */
public class BTFileUtil {
	/** 种子文件的后缀 */
	private static final String BT_FILE_SUFFIX = ".torrent";
	/** 读取的最大长度，种子文件不会超过它 */
	private static final int MAX_READ_SIZE = 10 * 1024 * 1024;
	/** 种子的info字典的键（bencode编码） */
	private static final String INFO_KEY = "4:info";

	private BTFileUtil() {
	}

	/**
	 * A BT file is a readable ".torrent" file whose content is a bencoded dictionary (it starts
	 * with 'd') holding an info dictionary.
	 */
	public static boolean isBTFile(File file) {
		if (file == null || !file.isFile() || !file.canRead()) {
			return false;
		}
		if (!file.getName().toLowerCase().endsWith(BT_FILE_SUFFIX)) {
			return false;
		}
		long length = file.length();
		// Empty files and files over 10 MB are rejected before the buffer is allocated, so the
		// length always fits the int cast below.
		if (length <= 0 || length > MAX_READ_SIZE) {
			return false;
		}
		byte[] content = new byte[(int) length];
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			int offset = 0;
			// read may return fewer bytes than asked for, so this loops until the buffer is full
			// or the stream ends early; offset then counts the bytes actually read.
			while (offset < content.length) {
				int read = inputStream.read(content, offset, content.length - offset);
				if (read < 0) {
					break;
				}
				offset += read;
			}
			if (offset == 0 || content[0] != 'd') {
				return false;
			}
			// Bencoded keys are plain ASCII, so ISO-8859-1 keeps every byte as one character.
			return new String(content, 0, offset, "ISO-8859-1").contains(INFO_KEY);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
