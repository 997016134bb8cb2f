/*
 * Holds one app from the server's newer interface. A single fifteen-argument constructor fills it
 * entirely, and the class has no setters or getters.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

/**
 * 中心服务器上的一个应用（新接口）
 */
public class RouterPluginManagerPluginNew {
	private int appId;
	private int seqId;
	private int downloadCount;
	private String version;
	private String appName;
	private String iconUrl;
	private String recommendation;
	private boolean top;
	// 安装包大小，单位B
	private int size;
	private String md5;
	private String uploadDatetime;
	private String author;
	private String introduction;
	private String changelog;
	private boolean official;

	/**
	 * Arguments bind purely by position: appId, seqId and downloadCount are adjacent ints, and md5
	 * through changelog are five adjacent Strings. A swapped pair therefore compiles and silently
	 * stores the wrong value.
	 */
	public RouterPluginManagerPluginNew(int appId, int seqId, int downloadCount, String version, String appName,
			String iconUrl, String recommendation, boolean top, int size, String md5, String uploadDatetime,
			String author, String introduction, String changelog, boolean official) {
		this.appId = appId;
		this.seqId = seqId;
		this.downloadCount = downloadCount;
		this.version = version;
		this.appName = appName;
		this.iconUrl = iconUrl;
		this.recommendation = recommendation;
		this.top = top;
		this.size = size;
		this.md5 = md5;
		this.uploadDatetime = uploadDatetime;
		this.author = author;
		this.introduction = introduction;
		this.changelog = changelog;
		this.official = official;
	}
}
