/*
 * Models one router plugin. Identity, size, version, display text, install source and install
 * status come through the constructor, while online status and install time are set later. Three
 * nested enums convert the router's integer codes, and each falls back to a fixed constant when a
 * code is unknown.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import com.priviren.xcloud.domain.Domain;

/**
 * 路由器插件
 */
public class RouterPluginManagerPlugin extends Domain {
	private static final long serialVersionUID = 1L;
	// 插件ID
	private int pluginID;
	// 插件大小，单位B
	private long pluginSize;
	// 版本名称
	private String pluginVersionName;
	// 版本号
	private String pluginVersionCode;
	// 插件名称
	private String pluginName;
	// 图标地址
	private String pluginIconPath;
	// 插件描述
	private String pluginDesc;
	// 作者
	private String pluginAuthor;
	// 安装来源
	private PluginInstallType pluginInstallType;
	// 安装状态
	private PluginInstallStatus pluginInstallStatus;
	// 上线状态（中心服务器）
	private PluginOnlineStatus pluginOnlineStatus;
	// 安装时间
	private String pluginInstallTime;

	/**
	 * pluginSize arrives as an int and widens into the long field, so anything built here holds at
	 * most 2147483647 bytes. pluginOnlineStatus and pluginInstallTime are not parameters and stay
	 * null until their setters run.
	 */
	public RouterPluginManagerPlugin(int pluginID, int pluginSize, String pluginVersionName, String pluginVersionCode,
			String pluginName, String pluginIconPath, String pluginDesc, String pluginAuthor,
			PluginInstallType pluginInstallType, PluginInstallStatus pluginInstallStatus) {
		super();
		this.pluginID = pluginID;
		this.pluginSize = pluginSize;
		this.pluginVersionName = pluginVersionName;
		this.pluginVersionCode = pluginVersionCode;
		this.pluginName = pluginName;
		this.pluginIconPath = pluginIconPath;
		this.pluginDesc = pluginDesc;
		this.pluginAuthor = pluginAuthor;
		this.pluginInstallType = pluginInstallType;
		this.pluginInstallStatus = pluginInstallStatus;
	}

	public int getPluginID() {
		return pluginID;
	}

	public long getPluginSize() {
		return pluginSize;
	}

	public String getPluginVersionName() {
		return pluginVersionName;
	}

	public String getPluginVersionCode() {
		return pluginVersionCode;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getPluginIconPath() {
		return pluginIconPath;
	}

	public String getPluginDesc() {
		return pluginDesc;
	}

	public String getPluginAuthor() {
		return pluginAuthor;
	}

	public PluginInstallType getPluginInstallType() {
		return pluginInstallType;
	}

	/**
	 * Returns null for any plugin whose online status was never set, which is every instance right
	 * after construction.
	 */
	public PluginOnlineStatus getPluginOnlineStatus() {
		return pluginOnlineStatus;
	}

	public void setPluginOnlineStatus(PluginOnlineStatus pluginOnlineStatus) {
		this.pluginOnlineStatus = pluginOnlineStatus;
	}

	public String getPluginInstallTime() {
		return pluginInstallTime;
	}

	public void setPluginInstallTime(String pluginInstallTime) {
		this.pluginInstallTime = pluginInstallTime;
	}

	/**
	 * 安装来源：0 系统自带（不可卸载），1 外部安装
	 */
	public enum PluginInstallType {
		INSTALL_FROM_SYSTEM(0), INSTALL_FROM_EXTERNAL(1);

		private int value;

		private PluginInstallType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * An unmatched code such as 2 or -1 becomes INSTALL_FROM_EXTERNAL, so an unknown source is
		 * treated as an external install rather than a built-in one.
		 */
		public static PluginInstallType getTypeByValue(int value) {
			for (PluginInstallType type : PluginInstallType.values()) {
				if (type.value == value) {
					return type;
				}
			}
			return INSTALL_FROM_EXTERNAL;
		}
	}

	/**
	 * 中心服务器上的上线状态：1 已上线，0 未上线
	 */
	public enum PluginOnlineStatus {
		STATUS_OFFLINE(0), STATUS_ONLINE(1);

		private int value;

		private PluginOnlineStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Only 1 maps to STATUS_ONLINE; 0 and any unknown code, for example 5, give
		 * STATUS_OFFLINE.
		 */
		public static PluginOnlineStatus getTypeByValue(int value) {
			for (PluginOnlineStatus status : PluginOnlineStatus.values()) {
				if (status.value == value) {
					return status;
				}
			}
			return STATUS_OFFLINE;
		}
	}

	/**
	 * 安装状态，值为路由器xipk.install_status返回的status
	 */
	public enum PluginInstallStatus {
		/**
		 * Codes 0 to 9 come from the router's status. STATUS_UNKNOW (-1) is also what
		 * getTypeByValue returns for any code it does not find.
		 */
		STATUS_SUCCESS_INSTALL(0), // 安装成功
		STATUS_FAILED_DOWNLOAD(1), // 下载失败
		STATUS_FAILED_DOWNLOAD_NET_ERROR(2), // 网络错误，下载失败
		STATUS_FAILED_INSTALL(3), // 安装失败
		STATUS_FAILED_NOT_ENOUGH_SPACE(4), // 空间不足
		STATUS_DOWNLOADING(5), // 正在下载
		STATUS_INSTALLING(6), // 正在安装
		STATUS_FAILED_DISK_NOT_MOUNT(7), // 没有挂载磁盘
		STATUS_SUCCESS_UNINSTALL(8), // 卸载成功
		STATUS_FAILED_UNINSTALL(9), // 卸载失败
		STATUS_UNKNOW(-1); // 未知

		private int value;
		// 已下载大小，单位B
		private int downloadedSize;
		// 安装包大小，单位B
		private int totalSize;

		private PluginInstallStatus(int value) {
			this.value = value;
		}

		/**
		 * Returns the raw status code. The values are distinct, so getTypeByValue(s.getValue())
		 * returns s for every constant s.
		 */
		public int getValue() {
			return value;
		}

		public void setDownloadedSize(int downloadedSize) {
			this.downloadedSize = downloadedSize;
		}

		public void setTotalSize(int totalSize) {
			this.totalSize = totalSize;
		}

		/**
		 * Scans all eleven constants in order: 6 returns STATUS_INSTALLING, 8 returns
		 * STATUS_SUCCESS_UNINSTALL, and an unlisted code such as 10 returns STATUS_UNKNOW.
		 */
		public static PluginInstallStatus getTypeByValue(int value) {
			for (PluginInstallStatus status : PluginInstallStatus.values()) {
				if (status.value == value) {
					return status;
				}
			}
			return STATUS_UNKNOW;
		}
	}
}
