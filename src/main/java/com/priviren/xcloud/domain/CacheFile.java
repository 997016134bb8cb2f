/*
 * Pairs a cache key, fixed at construction, with the absolute path of its local copy, which is set
 * later and is null until then.
 */
package com.priviren.xcloud.domain;

/**
 * 缓存文件：the local copy of something fetched by key (e.g. a remote path or URL).
 */
public class CacheFile {

	private String key;
	private String localAbsPath;

	public CacheFile(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getLocalAbsPath() {
		return localAbsPath;
	}

	public void setLocalAbsPath(String localAbsPath) {
		this.localAbsPath = localAbsPath;
	}
}
