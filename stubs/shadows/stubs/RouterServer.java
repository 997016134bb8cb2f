// Stand-in for the user's router (the device the app manages under "Router manager", "Aria2", "Xunlei" and
// "Router migration").
package stubs;

import com.priviren.xcloud.constant.RouterConstant;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the user's router (the device the app manages under "Router manager", "Aria2",
 * "Xunlei" and "Router migration"). It listens on 127.0.0.1 and answers the ubus JSON-RPC calls
 * posted to /ubus: session.login, the xapi.* objects (basic info, Wi-Fi, rates, connected devices
 * and blocking, USB disks, speed test, restart, firmware check, download and upgrade, Xunlei
 * plugin, old-router config copy, Aria2 middle service and tasks, and xapi.dragoneye, which it
 * hands to DragonEyeRouterPlugin while plugin 10 is installed and running) and xipk (plugin
 * install, update, uninstall, start, stop, install and run status). Every answer is computed from the
 * request and the router's state below; nothing is canned.
 *
 * A test points the app at it with start(), which sets the system property
 * xcloud.router.address (RouterBaseService.PROPERTY_ROUTER_ADDRESS) to "127.0.0.1:port". The
 * DTConnection stand-in can hand tunnelled ubus commands to handleUbus(String) or post them to
 * the same address.
 */
public class RouterServer {
	public static final String PROPERTY_ROUTER_ADDRESS = "xcloud.router.address";
	private static final String PROPERTY_PLUGINS_SERVER = "xcloud.router.plugins.server";
	private static final String PROPERTY_DEVICE_ROOT = "xcloud.device.root";
	private static final String ANONYMOUS_SESSION = "00000000000000000000000000000000";

	// ubus status codes
	private static final int UBUS_OK = 0;
	private static final int UBUS_INVALID_ARGUMENT = 2;
	private static final int UBUS_METHOD_NOT_FOUND = 3;
	private static final int UBUS_NOT_FOUND = 4;
	private static final int UBUS_PERMISSION_DENIED = 6;

	// plugin install status codes (same numbers as PluginInstallStatus)
	private static final int INSTALL_SUCCESS = 0;
	private static final int INSTALL_FAILED_DOWNLOAD = 1;
	private static final int INSTALL_FAILED_NET = 2;
	private static final int INSTALL_FAILED_INSTALL = 3;
	private static final int INSTALL_FAILED_SPACE = 4;
	private static final int INSTALL_DOWNLOADING = 5;
	private static final int INSTALL_INSTALLING = 6;
	private static final int INSTALL_FAILED_DISK = 7;
	private static final int UNINSTALL_SUCCESS = 8;

	private static final int ARIA2_PLUGIN_ID = 1;
	private static final int XUNLEI_PLUGIN_ID = 2;
	private static final int DRAGON_EYE_PLUGIN_ID = 10;

	private static RouterServer current;

	private HttpServer server;
	private String address;

	// ---------------------------------------------------------------- state

	private final Map<String, String> adminAccounts = new HashMap<String, String>();
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private long bootTime = System.currentTimeMillis();
	private int rebootCount;

	private String productType = "Y1S";
	private String romVersion = "2.0.0.1";
	private String routerMac = "02:1A:2B:3C:4D:5E";

	/** One Wi-Fi band: 0 = 2.4G, 1 = 5G. */
	public static class Wifi {
		public String ssid;
		public String key;
		public String encryption;

		Wifi(String ssid, String key, String encryption) {
			this.ssid = ssid;
			this.key = key;
			this.encryption = encryption;
		}
	}

	private final Wifi[] wifi = new Wifi[2];

	/** A device connected to the router. Rates are what the device asks for, in B/s. */
	public static class ConnectedDevice {
		public String mac;
		public String ip;
		public String name;
		public String nickName = "";
		public String brand = "";
		public String type = "0";
		public int frequency;
		public int wantedUploadRate;
		public int wantedDownloadRate;
		public boolean disabledNet;
		public boolean disabled24G;
		public boolean disabled5G;
		public int bandWidthLimitMin;
		public int bandWidthLimitMax;
		long connectedSince = System.currentTimeMillis();
		long lastCount = System.currentTimeMillis();
		double totalUpload;
		double totalDownload;
		int peakUpload;
		int peakDownload;

		boolean isBlocked() {
			return disabledNet || (frequency == 0 && disabled24G) || (frequency == 1 && disabled5G);
		}

		int uploadRate() {
			return isBlocked() ? 0 : limit(wantedUploadRate);
		}

		int downloadRate() {
			return isBlocked() ? 0 : limit(wantedDownloadRate);
		}

		private int limit(int rate) {
			if (bandWidthLimitMax > 0) {
				return Math.min(rate, bandWidthLimitMax * 1024 / 8);
			}
			return rate;
		}

		void count(long now) {
			double seconds = (now - lastCount) / 1000.0;
			totalUpload += uploadRate() * seconds;
			totalDownload += downloadRate() * seconds;
			peakUpload = Math.max(peakUpload, uploadRate());
			peakDownload = Math.max(peakDownload, downloadRate());
			lastCount = now;
		}
	}

	private final List<ConnectedDevice> devices = new ArrayList<ConnectedDevice>();

	/** A USB disk partition. */
	public static class UsbPartition {
		public String deviceName;
		public String aliasName;
		public int groupId;
		public long size;
		public long free;
		public boolean mounted = true;

		UsbPartition(String deviceName, String aliasName, int groupId, long size, long free) {
			this.deviceName = deviceName;
			this.aliasName = aliasName;
			this.groupId = groupId;
			this.size = size;
			this.free = free;
		}
	}

	private final List<UsbPartition> usb = new ArrayList<UsbPartition>();

	// WAN link model
	private boolean wanUp = true;
	private int wanDownloadBandwidth = 2560 * 1024;
	private int wanUploadBandwidth = 512 * 1024;
	private int wanLatency = 30;

	/** A running or finished speed test. */
	private static class SpeedTest {
		long start;
		long duration;
		boolean canceled;
		int delay;
	}

	private final Map<String, SpeedTest> speedTests = new HashMap<String, SpeedTest>();

	// firmware
	private String latestRomVersion = "2.0.1.0";
	private String latestRomLog = "1. Faster Wi-Fi roaming\n2. Fixes for USB disks";
	private int firmwareSize = 8 * 1024 * 1024;
	private int firmwareDownloadRate = 4 * 1024 * 1024;
	private int firmwareFlashTime = 3000;
	private static final int FW_IDLE = 0, FW_DOWNLOADING = 1, FW_DOWNLOADED = 2, FW_STOPPED = 3, FW_FLASHING = 4;
	private int firmwareState = FW_IDLE;
	private long firmwareStart;
	private long firmwareDownloaded;
	private boolean firmwareAutoFlash;

	/** An installed plugin. */
	public static class Plugin {
		public int id;
		public String name;
		public String versionName;
		public String versionCode;
		public long size;
		public String icon = "";
		public String info = "";
		public String author = "";
		public boolean system;
		public boolean running = true;
		public String installTime;
	}

	private final Map<Integer, Plugin> plugins = new LinkedHashMap<Integer, Plugin>();
	private final Map<Integer, Integer> installStatus = new HashMap<Integer, Integer>();

	// old router reachable for the migration
	private boolean oldRouterPresent = true;
	private boolean oldRouterDefaultPassword = true;
	private String oldRouterSsid = "OldRouter";
	private String oldRouterKey = "oldpassword";

	/** An Aria2 download task. */
	private class Aria2Task {
		String gid;
		String type;
		String source;
		String fileName;
		String status;
		long totalLength;
		long completedLength;
		long speed;
		long lastCount = System.currentTimeMillis();
		long lastCompleted;
	}

	// the dragon-eye camera plugin (xapi.dragoneye)
	private final DragonEyeRouterPlugin dragonEye = new DragonEyeRouterPlugin();

	private boolean aria2MiddleService;
	private int nextGid = 1;
	private final List<Aria2Task> aria2Tasks = new ArrayList<Aria2Task>();

	public RouterServer() {
		adminAccounts.put("root", RouterConstant.ROUTER_DEFAULT_PASSOWRD);
		resetWifi();
		addDevice("3C:2E:FF:10:20:30", "192.168.1.100", "Living-room TV", 0, 20 * 1024, 350 * 1024);
		addDevice("A4:5E:60:11:22:33", "192.168.1.101", "Laptop", 1, 60 * 1024, 800 * 1024);
		usb.add(new UsbPartition("sda1", "usb1_1", 1, 32L * 1024 * 1024 * 1024, 20L * 1024 * 1024 * 1024));
		Plugin aria2 = new Plugin();
		aria2.id = ARIA2_PLUGIN_ID;
		aria2.name = "Aria2";
		aria2.versionName = "1.0.0.0";
		aria2.versionCode = "1000";
		aria2.size = 1024 * 1024;
		aria2.info = "Offline downloads on the router";
		aria2.author = "aria2";
		aria2.system = true;
		aria2.installTime = now();
		plugins.put(aria2.id, aria2);
		installStatus.put(aria2.id, INSTALL_SUCCESS);
	}

	private void resetWifi() {
		wifi[0] = new Wifi("HomeRouter", "router1234", "psk2");
		wifi[1] = new Wifi("HomeRouter-5G", "router1234", "psk2");
	}

	// ---------------------------------------------------------------- life cycle

	/**
	 * Starts a router on a free loopback port and points the app at it.
	 */
	public static synchronized RouterServer start() throws IOException {
		RouterServer routerServer = new RouterServer();
		routerServer.listen();
		System.setProperty(PROPERTY_ROUTER_ADDRESS, routerServer.address);
		current = routerServer;
		return routerServer;
	}

	/** The router started last, or null. */
	public static synchronized RouterServer current() {
		return current;
	}

	private void listen() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ubus", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String request = new String(readAll(exchange.getRequestBody()), "UTF-8");
				byte[] reply = handleUbus(request).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(daemonThreads()));
		server.start();
		address = "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		if (address.equals(System.getProperty(PROPERTY_ROUTER_ADDRESS))) {
			System.clearProperty(PROPERTY_ROUTER_ADDRESS);
		}
		synchronized (RouterServer.class) {
			if (current == this) {
				current = null;
			}
		}
	}

	/** host:port of this router. */
	public String getAddress() {
		return address;
	}

	// ---------------------------------------------------------------- state for tests

	public synchronized void addAdminAccount(String userName, String password) {
		adminAccounts.put(userName, password);
	}

	public synchronized ConnectedDevice addDevice(String mac, String ip, String name, int frequency, int uploadRate,
			int downloadRate) {
		ConnectedDevice device = new ConnectedDevice();
		device.mac = mac;
		device.ip = ip;
		device.name = name;
		device.frequency = frequency;
		device.wantedUploadRate = uploadRate;
		device.wantedDownloadRate = downloadRate;
		devices.add(device);
		return device;
	}

	public synchronized ConnectedDevice getDevice(String mac) {
		for (ConnectedDevice device : devices) {
			if (device.mac.equalsIgnoreCase(mac)) {
				return device;
			}
		}
		return null;
	}

	public synchronized Wifi getWifi(int frequency) {
		return wifi[frequency];
	}

	public synchronized List<UsbPartition> getUsb() {
		return usb;
	}

	public synchronized Plugin getPlugin(int id) {
		return plugins.get(id);
	}

	public synchronized int getInstallStatus(int id) {
		Integer status = installStatus.get(id);
		return status == null ? -1 : status;
	}

	public synchronized String getRomVersion() {
		updateFirmware(System.currentTimeMillis());
		return romVersion;
	}

	public synchronized void setRom(String productType, String romVersion) {
		this.productType = productType;
		this.romVersion = romVersion;
	}

	public synchronized void setLatestRom(String latestRomVersion, String log) {
		this.latestRomVersion = latestRomVersion;
		this.latestRomLog = log;
	}

	public synchronized void setWan(boolean up, int downloadBandwidth, int uploadBandwidth, int latency) {
		this.wanUp = up;
		this.wanDownloadBandwidth = downloadBandwidth;
		this.wanUploadBandwidth = uploadBandwidth;
		this.wanLatency = latency;
	}

	public synchronized void setOldRouter(boolean present, boolean defaultPassword, String ssid, String key) {
		this.oldRouterPresent = present;
		this.oldRouterDefaultPassword = defaultPassword;
		this.oldRouterSsid = ssid;
		this.oldRouterKey = key;
	}

	public synchronized int getRebootCount() {
		return rebootCount;
	}

	public synchronized boolean isAria2MiddleServiceRunning() {
		return aria2MiddleService;
	}

	/** Status of the Aria2 task of a file ("active", "paused", "complete" ...), or null without one. */
	public synchronized String getAria2TaskStatus(String fileName) {
		updateAria2(System.currentTimeMillis());
		for (Aria2Task task : aria2Tasks) {
			if (task.fileName.equals(fileName)) {
				return task.status;
			}
		}
		return null;
	}

	public DragonEyeRouterPlugin getDragonEye() {
		return dragonEye;
	}

	// ---------------------------------------------------------------- ubus

	private static class UbusError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final RouterResponseType type;

		UbusError(int status, RouterResponseType type) {
			super("ubus status " + status);
			this.status = status;
			this.type = type;
		}
	}

	/**
	 * Answers one ubus JSON-RPC request. Replies carry the ubus result and a BasicResponseHeader.
	 */
	public synchronized String handleUbus(String request) {
		Object id = 1;
		try {
			JSONObject requestJson = new JSONObject(request);
			id = requestJson.opt("id");
			JSONArray params = requestJson.getJSONArray("params");
			String session = params.getString(0);
			String object = params.getString(1);
			String method = params.getString(2);
			JSONObject args = params.length() > 3 ? params.optJSONObject(3) : null;
			if (args == null) {
				args = new JSONObject();
			}
			long now = System.currentTimeMillis();
			updateFirmware(now);
			updateAria2(now);
			JSONObject data = call(session, object, method, args, now);
			return reply(id, UBUS_OK, data, RouterResponseType.SUCCESS);
		} catch (UbusError e) {
			return reply(id, e.status, new JSONObject(), e.type);
		} catch (JSONException e) {
			return reply(id, UBUS_INVALID_ARGUMENT, new JSONObject(), RouterResponseType.FAILED);
		} catch (RuntimeException e) {
			return reply(id, UBUS_INVALID_ARGUMENT, new JSONObject(), RouterResponseType.FAILED);
		}
	}

	private String reply(Object id, int status, JSONObject data, RouterResponseType type) {
		try {
			JSONObject reply = new JSONObject();
			reply.put("jsonrpc", "2.0");
			reply.put("id", id == null ? JSONObject.NULL : id);
			JSONArray result = new JSONArray();
			result.put(status);
			result.put(data);
			reply.put("result", result);
			JSONObject header = new JSONObject();
			header.put("Success", type == RouterResponseType.SUCCESS);
			if (type != RouterResponseType.SUCCESS) {
				header.put("ErrorCode", type.getValue());
			}
			reply.put("BasicResponseHeader", header);
			return reply.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void checkSession(String session, long now) throws UbusError {
		Long expiry = sessions.get(session);
		if (expiry == null || expiry < now) {
			sessions.remove(session);
			throw new UbusError(UBUS_PERMISSION_DENIED, RouterResponseType.FAILED_AUTHENTICATION);
		}
	}

	private JSONObject call(String session, String object, String method, JSONObject args, long now)
			throws UbusError, JSONException {
		String name = object + "." + method;
		// calls of the admin API need a logged-in session; the others come through the device link
		if (!object.equals("session") && !object.equals("xipk") && !name.equals("xapi.basic.get_version")
				&& !name.startsWith("xapi.basic.auto_upgrade_") && !name.equals("xapi.basic.get_lan_ip")
				&& !name.equals("xapi.basic.get_usb_info") && !name.contains("xunlei")) {
			checkSession(session, now);
		}
		if (object.equals("session") && method.equals("login")) {
			return login(args, now);
		} else if (object.equals("xapi.basic")) {
			return basic(method, args, now);
		} else if (object.equals("xapi.wifi")) {
			return wifi(method, args);
		} else if (object.equals("xapi.network") && method.equals("get_rate")) {
			return rate(now);
		} else if (object.equals("xapi.device")) {
			return device(method, args, now);
		} else if (object.equals("xapi.usb")) {
			return usb(method, args);
		} else if (object.equals("xapi.speedtest")) {
			return speedTest(method, args, now);
		} else if (object.equals("xapi.system") && method.equals("reset")) {
			return reset(args.getInt("type"), now);
		} else if (object.equals("xapi.firmware")) {
			return firmware(method, args, now);
		} else if (object.equals("xapi.aria2")) {
			return aria2(method, args);
		} else if (object.equals("xapi.dragoneye")) {
			Plugin plugin = plugins.get(DRAGON_EYE_PLUGIN_ID);
			if (plugin == null) {
				throw new UbusError(UBUS_NOT_FOUND, RouterResponseType.FAILED_PLUGIN_MANAGER_PLUGIN_NOT_INSTALLED);
			}
			if (!plugin.running) {
				throw new UbusError(UBUS_NOT_FOUND, RouterResponseType.FAILED_PLUGIN_MANAGER_PLUGIN_NOT_RUNNING);
			}
			return dragonEye.call(method, args);
		} else if (object.equals("xipk")) {
			return xipk(method, args);
		}
		throw new UbusError(UBUS_METHOD_NOT_FOUND, RouterResponseType.FAILED);
	}

	// ---------------------------------------------------------------- session

	private JSONObject login(JSONObject args, long now) throws UbusError, JSONException {
		String userName = args.optString("username");
		String password = args.optString("password");
		boolean valid = password.equals(adminAccounts.get(userName))
				|| ("root".equals(userName) && "admin".equals(password) && RouterConstant.ROUTER_DEFAULT_PASSOWRD
						.equals(adminAccounts.get("root")));
		if (!valid) {
			throw new UbusError(UBUS_PERMISSION_DENIED, RouterResponseType.FAILED_AUTHENTICATION);
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		long timeout = args.optLong("timeout", 300);
		sessions.put(session, now + timeout * 1000);
		JSONObject data = new JSONObject();
		data.put("ubus_rpc_session", session);
		data.put("timeout", timeout);
		return data;
	}

	// ---------------------------------------------------------------- xapi.basic

	private JSONObject basic(String method, JSONObject args, long now) throws UbusError, JSONException {
		JSONObject data = new JSONObject();
		if (method.equals("get_basic_info")) {
			data.put("product_type", productType);
			data.put("rom_version", romVersion);
			data.put("mac", routerMac);
			data.put("uptime", (now - bootTime) / 1000);
		} else if (method.equals("get_version")) {
			data.put("status", 0);
			data.put("distrib_id", "OpenWrt");
			data.put("distrib_release", romVersion);
			data.put("distrib_platform", productType);
			data.put("distrib_codename", versionCode(romVersion));
		} else if (method.equals("get_lan_ip")) {
			data.put("ipaddr", address.substring(0, address.indexOf(':')));
			data.put("netmask", "255.0.0.0");
			data.put("macaddr", routerMac);
		} else if (method.equals("get_usb_info")) {
			JSONArray array = new JSONArray();
			for (UsbPartition partition : usb) {
				if (partition.mounted) {
					JSONObject partitionJson = new JSONObject();
					partitionJson.put("device_name", partition.deviceName);
					partitionJson.put("alias_name", partition.aliasName);
					partitionJson.put("size", partition.size);
					partitionJson.put("free", partition.free);
					array.put(partitionJson);
				}
			}
			data.put("usb", array);
		} else if (method.equals("get_tp_config")) {
			if (!oldRouterPresent) {
				data.put("status", 1);
			} else if (!oldRouterDefaultPassword) {
				data.put("status", 2);
			} else {
				wifi[0].ssid = oldRouterSsid;
				wifi[0].key = oldRouterKey;
				wifi[0].encryption = "psk2";
				data.put("status", 0);
			}
		} else if (method.equals("auto_upgrade_info")) {
			data.put("status", 0);
			data.put("distrib_condename", versionCode(latestRomVersion));
			data.put("distrib_log", latestRomLog);
			data.put("distrib_id", "OpenWrt");
			data.put("distrib_platform", productType);
			data.put("distrib_size", firmwareSize);
			data.put("distrib_release", latestRomVersion);
			// The checksum is taken over an image generated by firmwareImage() from the product
			// type and latest version, not over a firmware file that a real router would fetch.
			data.put("distrib_md5", md5(firmwareImage()));
			data.put("upgrade", compareVersion(romVersion, latestRomVersion) < 0 ? 0 : 1);
		} else if (method.equals("auto_upgrade_download")) {
			if (compareVersion(romVersion, latestRomVersion) >= 0) {
				data.put("status", 1);
			} else {
				if (firmwareState != FW_DOWNLOADING && firmwareState != FW_DOWNLOADED) {
					startFirmwareDownload(now, false);
				}
				data.put("status", 0);
			}
		} else if (method.equals("auto_upgrade_stat")) {
			int progress = (int) (firmwareDownloaded * 100 / firmwareSize);
			switch (firmwareState) {
			case FW_DOWNLOADING:
				data.put("status", 0);
				break;
			case FW_DOWNLOADED:
				data.put("status", 1);
				break;
			case FW_STOPPED:
			case FW_IDLE:
				data.put("status", 3);
				break;
			default:
				data.put("status", 2);
				break;
			}
			data.put("download_progress", String.valueOf(progress));
		} else if (method.equals("auto_upgrade_stop")) {
			if (firmwareState == FW_DOWNLOADING) {
				firmwareState = FW_STOPPED;
				data.put("status", 0);
			} else {
				data.put("status", 1);
			}
		} else if (method.equals("auto_upgrade_action")) {
			if (firmwareState == FW_DOWNLOADED) {
				firmwareState = FW_FLASHING;
				firmwareStart = now;
				data.put("status", 0);
			} else {
				data.put("status", 1);
			}
		} else if (method.equals("judge_xunlei_exist")) {
			data.put("exist", plugins.containsKey(XUNLEI_PLUGIN_ID) ? 1 : 0);
		} else if (method.equals("install_xunlei")) {
			data.put("status", installXunlei() ? 0 : 1);
		} else if (method.equals("install_xunlei_status")) {
			Integer status = installStatus.get(XUNLEI_PLUGIN_ID);
			data.put("status", status == null ? INSTALL_FAILED_INSTALL : status);
		} else if (method.equals("get_xunlei_info")) {
			Plugin xunlei = plugins.get(XUNLEI_PLUGIN_ID);
			if (xunlei == null || !xunlei.running) {
				throw new UbusError(UBUS_NOT_FOUND, RouterResponseType.FAILED_PLUGIN_MANAGER_PLUGIN_NOT_RUNNING);
			}
			String pid = routerMac.replace(":", "").toUpperCase(Locale.US) + "004V";
			String activityCode = Integer.toHexString((pid + rebootCount).hashCode() & 0xffffff).toUpperCase(Locale.US);
			XunleiServer.registerActiveKey(activityCode, pid);
			data.put("status", 0);
			data.put("activity_code", activityCode);
			data.put("bind_ok", XunleiServer.isBound(pid));
		} else {
			throw new UbusError(UBUS_METHOD_NOT_FOUND, RouterResponseType.FAILED);
		}
		return data;
	}

	private boolean installXunlei() {
		String catalogue = System.getProperty(PROPERTY_PLUGINS_SERVER);
		if (catalogue == null || mountedPartition() == null) {
			return false;
		}
		try {
			JSONObject appInfo = new JSONObject(new String(fetch(catalogue
					+ "/router/index.php?m=Index&a=getAppInfo&app_id=" + XUNLEI_PLUGIN_ID), "UTF-8"));
			String url = appInfo.getJSONArray("app_list").getJSONObject(0).getString("url");
			startInstall(XUNLEI_PLUGIN_ID, url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- xapi.wifi

	private JSONObject wifi(String method, JSONObject args) throws UbusError, JSONException {
		int frequency = args.optInt("frequency", 0);
		if (frequency < 0 || frequency > 1) {
			throw new UbusError(UBUS_INVALID_ARGUMENT, RouterResponseType.FAILED);
		}
		Wifi band = wifi[frequency];
		JSONObject data = new JSONObject();
		if (method.equals("get_wifi_info")) {
			data.put("ssid", band.ssid);
			data.put("key", band.key);
			data.put("encryption", band.encryption);
		} else if (method.equals("set_wifi_info") || method.equals("set_wifi_encrypt")) {
			String encryption = args.getString("encryption");
			String key = args.optString("key", "");
			if (!encryption.equals("none") && (key.length() < 8 || key.length() > 64)) {
				throw new UbusError(UBUS_INVALID_ARGUMENT, RouterResponseType.FAILED);
			}
			if (method.equals("set_wifi_info")) {
				String ssid = args.getString("ssid");
				if (ssid.length() == 0 || ssid.length() > 32) {
					throw new UbusError(UBUS_INVALID_ARGUMENT, RouterResponseType.FAILED);
				}
				band.ssid = ssid;
			}
			band.encryption = encryption;
			band.key = encryption.equals("none") ? "" : key;
		} else {
			throw new UbusError(UBUS_METHOD_NOT_FOUND, RouterResponseType.FAILED);
		}
		return data;
	}

	// ---------------------------------------------------------------- rates and devices

	private JSONObject rate(long now) throws JSONException {
		int upload = 0;
		int download = 0;
		for (ConnectedDevice device : devices) {
			device.count(now);
			upload += device.uploadRate();
			download += device.downloadRate();
		}
		JSONObject data = new JSONObject();
		data.put("upload_rate", wanUp ? Math.min(upload, wanUploadBandwidth) : 0);
		data.put("download_rate", wanUp ? Math.min(download, wanDownloadBandwidth) : 0);
		return data;
	}

	private JSONObject device(String method, JSONObject args, long now) throws UbusError, JSONException {
		JSONObject data = new JSONObject();
		if (method.equals("get_device_list") || method.equals("get_device_info")) {
			JSONArray array = new JSONArray();
			for (ConnectedDevice device : devices) {
				device.count(now);
				JSONObject deviceJson = new JSONObject();
				deviceJson.put("mac", device.mac);
				deviceJson.put("name", device.name);
				if (method.equals("get_device_list")) {
					deviceJson.put("disabled", device.disabledNet);
				} else {
					long seconds = Math.max(1, (now - device.connectedSince) / 1000);
					deviceJson.put("ip", device.ip);
					deviceJson.put("disabled_net", device.disabledNet);
					deviceJson.put("disabled_24g", device.disabled24G);
					deviceJson.put("disabled_5g", device.disabled5G);
					deviceJson.put("frequency", device.frequency);
					deviceJson.put("nick_name", device.nickName);
					deviceJson.put("connected_time", device.isBlocked() ? 0 : seconds);
					deviceJson.put("brand", device.brand);
					deviceJson.put("type", device.type);
					deviceJson.put("cur_upload_rate", device.uploadRate());
					deviceJson.put("cur_download_rate", device.downloadRate());
					deviceJson.put("average_upload_rate", (int) (device.totalUpload / seconds));
					deviceJson.put("average_download_rate", (int) (device.totalDownload / seconds));
					deviceJson.put("peak_upload_rate", device.peakUpload);
					deviceJson.put("peak_download_rate", device.peakDownload);
					deviceJson.put("total_upload_flow", (long) device.totalUpload);
					deviceJson.put("total_download_flow", (long) device.totalDownload);
					deviceJson.put("bandwidth_limit_min", device.disabledNet ? -1 : device.bandWidthLimitMin);
					deviceJson.put("bandwidth_limit_max", device.bandWidthLimitMax);
				}
				array.put(deviceJson);
			}
			data.put("devices", array);
		} else if (method.equals("set_disabled") || method.equals("set_frequency_disabled")) {
			ConnectedDevice device = getDevice(args.getString("mac"));
			if (device == null) {
				throw new UbusError(UBUS_NOT_FOUND, RouterResponseType.FAILED);
			}
			device.count(now);
			boolean disabled = args.getBoolean("disabled");
			int frequency = method.equals("set_disabled") ? 2 : args.getInt("frequency");
			if (frequency == 0) {
				device.disabled24G = disabled;
			} else if (frequency == 1) {
				device.disabled5G = disabled;
			} else if (frequency == 2) {
				device.disabledNet = disabled;
			} else {
				throw new UbusError(UBUS_INVALID_ARGUMENT, RouterResponseType.FAILED);
			}
		} else {
			throw new UbusError(UBUS_METHOD_NOT_FOUND, RouterResponseType.FAILED);
		}
		return data;
	}

	// ---------------------------------------------------------------- xapi.usb

	private UsbPartition mountedPartition() {
		for (UsbPartition partition : usb) {
			if (partition.mounted) {
				return partition;
			}
		}
		return null;
	}

	private JSONObject usb(String method, JSONObject args) throws UbusError, JSONException {
		JSONObject data = new JSONObject();
		if (method.equals("get_mounted_list")) {
			JSONArray array = new JSONArray();
			for (UsbPartition partition : usb) {
				if (partition.mounted) {
					JSONObject partitionJson = new JSONObject();
					partitionJson.put("device_name", partition.deviceName);
					partitionJson.put("alias_name", partition.aliasName);
					partitionJson.put("group_id", partition.groupId);
					array.put(partitionJson);
				}
			}
			data.put("mounted", array);
		} else if (method.equals("umount")) {
			String aliasName = args.getString("alias_name");
			for (UsbPartition partition : usb) {
				if (partition.mounted && partition.aliasName.equals(aliasName)) {
					partition.mounted = false;
					return data;
				}
			}
			throw new UbusError(UBUS_NOT_FOUND, RouterResponseType.FAILED);
		} else {
			throw new UbusError(UBUS_METHOD_NOT_FOUND, RouterResponseType.FAILED);
		}
		return data;
	}

	// ---------------------------------------------------------------- xapi.speedtest

	private JSONObject speedTest(String method, JSONObject args, long now) throws UbusError, JSONException {
		String type = args.getString("type");
		if (!type.equals("delay") && !type.equals("download") && !type.equals("upload")) {
			throw new UbusError(UBUS_INVALID_ARGUMENT, RouterResponseType.FAILED);
		}
		JSONObject data = new JSONObject();
		if (method.equals("start")) {
			SpeedTest speedTest = new SpeedTest();
			speedTest.start = now;
			speedTest.duration = type.equals("delay") ? 1000 : 3000;
			if (type.equals("delay")) {
				// The delay is the configured wanLatency plus one loopback connect round trip,
				// where a real router's speed test measures its actual WAN link.
				speedTest.delay = wanLatency + measureLoopbackDelay();
			}
			speedTests.put(type, speedTest);
		} else if (method.equals("get_result")) {
			SpeedTest speedTest = speedTests.get(type);
			if (speedTest == null || speedTest.canceled || !wanUp) {
				data.put("state", 2);
				data.put("result", 0);
				return data;
			}
			long elapsed = Math.min(now - speedTest.start, speedTest.duration);
			data.put("state", now - speedTest.start >= speedTest.duration ? 1 : 0);
			if (type.equals("delay")) {
				data.put("result", speedTest.delay);
			} else {
				// available bandwidth minus what the devices use, with a TCP-like ramp-up
				int bandwidth = type.equals("download") ? wanDownloadBandwidth : wanUploadBandwidth;
				int used = 0;
				for (ConnectedDevice device : devices) {
					used += type.equals("download") ? device.downloadRate() : device.uploadRate();
				}
				double available = Math.max(bandwidth - used, bandwidth / 10);
				double seconds = Math.max(elapsed, 1) / 1000.0;
				// The throughput is computed from the configured WAN bandwidth, the devices' rates
				// and the elapsed time; no data is sent, unlike a real speed test.
				double transferred = available * (seconds - 0.5 * (1 - Math.exp(-seconds / 0.5)));
				data.put("result", (int) (transferred / seconds));
			}
		} else if (method.equals("stop")) {
			SpeedTest speedTest = speedTests.get(type);
			if (speedTest != null) {
				speedTest.canceled = true;
			}
		} else {
			throw new UbusError(UBUS_METHOD_NOT_FOUND, RouterResponseType.FAILED);
		}
		return data;
	}

	/** Round trip of a TCP connect and one byte on loopback, in ms. */
	private int measureLoopbackDelay() {
		long start = System.nanoTime();
		try {
			ServerSocket serverSocket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
			Socket client = new Socket("127.0.0.1", serverSocket.getLocalPort());
			Socket accepted = serverSocket.accept();
			client.getOutputStream().write(1);
			accepted.getInputStream().read();
			client.close();
			accepted.close();
			serverSocket.close();
		} catch (IOException e) {
			return 0;
		}
		return (int) ((System.nanoTime() - start) / 1000000);
	}

	// ---------------------------------------------------------------- xapi.system

	private JSONObject reset(int type, long now) throws UbusError {
		if (type != 0 && type != 1) {
			throw new UbusError(UBUS_INVALID_ARGUMENT, RouterResponseType.FAILED);
		}
		if (type == 0) {
			// factory settings
			adminAccounts.clear();
			adminAccounts.put("root", RouterConstant.ROUTER_DEFAULT_PASSOWRD);
			resetWifi();
			for (ConnectedDevice device : devices) {
				device.disabledNet = false;
				device.disabled24G = false;
				device.disabled5G = false;
			}
		}
		reboot(now);
		return new JSONObject();
	}

	/**
	 * Only counters and in-memory state are reset here; the HTTP server keeps answering
	 * throughout, where a real router would drop off the network while it restarts.
	 */
	private void reboot(long now) {
		rebootCount++;
		bootTime = now;
		sessions.clear();
		speedTests.clear();
		aria2MiddleService = false;
		for (ConnectedDevice device : devices) {
			device.count(now);
			device.connectedSince = now;
		}
		for (Aria2Task task : aria2Tasks) {
			if (task.status.equals("active")) {
				task.status = "waiting";
			}
		}
	}

	// ---------------------------------------------------------------- firmware

	private JSONObject firmware(String method, JSONObject args, long now) throws UbusError, JSONException {
		JSONObject data = new JSONObject();
		if (method.equals("get_latest_version")) {
			if (productType.equalsIgnoreCase(args.optString("product_type"))) {
				data.put("status", 0);
				data.put("version_code", latestRomVersion);
			} else {
				data.put("status", -3);
			}
		} else if (method.equals("update")) {
			if (!args.optBoolean("force") && compareVersion(romVersion, latestRomVersion) >= 0) {
				throw new UbusError(UBUS_INVALID_ARGUMENT, RouterResponseType.FAILED);
			}
			startFirmwareDownload(now, true);
		} else if (method.equals("get_update_status")) {
			int stage = 0;
			if (firmwareState == FW_DOWNLOADING) {
				stage = 1;
			} else if (firmwareState == FW_FLASHING) {
				stage = 2;
			}
			data.put("stage", stage);
		} else {
			throw new UbusError(UBUS_METHOD_NOT_FOUND, RouterResponseType.FAILED);
		}
		return data;
	}

	private void startFirmwareDownload(long now, boolean autoFlash) {
		firmwareState = FW_DOWNLOADING;
		firmwareStart = now;
		firmwareDownloaded = 0;
		firmwareAutoFlash = autoFlash;
	}

	private void updateFirmware(long now) {
		if (firmwareState == FW_DOWNLOADING) {
			// Progress comes only from elapsed time times firmwareDownloadRate; nothing is
			// downloaded, unlike a real router fetching the image.
			firmwareDownloaded = Math.min(firmwareSize, (now - firmwareStart) * firmwareDownloadRate / 1000);
			if (firmwareDownloaded >= firmwareSize) {
				firmwareState = FW_DOWNLOADED;
				if (firmwareAutoFlash) {
					firmwareState = FW_FLASHING;
					firmwareStart = firmwareStart + (long) firmwareSize * 1000 / firmwareDownloadRate;
				}
			}
		}
		// Flashing only replaces romVersion and calls reboot(); no image is written.
		if (firmwareState == FW_FLASHING && now - firmwareStart >= firmwareFlashTime) {
			romVersion = latestRomVersion;
			firmwareState = FW_IDLE;
			firmwareDownloaded = 0;
			reboot(now);
		}
	}

	private byte[] firmwareImage() {
		byte[] image = new byte[firmwareSize];
		byte[] seed = (productType + latestRomVersion).getBytes();
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (seed[i % seed.length] ^ i);
		}
		return image;
	}

	// ---------------------------------------------------------------- xipk

	private JSONObject xipk(String method, JSONObject args) throws UbusError, JSONException {
		JSONObject data = new JSONObject();
		if (method.equals("update")) {
			int id = Integer.parseInt(args.getString("id"));
			startInstall(id, args.getString("url"));
			data.put("status", 0);
		} else if (method.equals("start") || method.equals("stop")) {
			Plugin plugin = installedPlugin(args.getString("id"));
			plugin.running = method.equals("start");
			data.put("status", 0);
		} else if (method.equals("uninstall")) {
			Plugin plugin = installedPlugin(args.getString("id"));
			if (plugin.system) {
				data.put("status", 1);
			} else {
				plugins.remove(plugin.id);
				UsbPartition partition = mountedPartition();
				if (partition != null) {
					partition.free += plugin.size;
				}
				installStatus.put(plugin.id, UNINSTALL_SUCCESS);
				data.put("status", 0);
			}
		} else if (method.equals("get_info")) {
			String type = args.optString("type", "all");
			if (type.equals("all")) {
				JSONArray appinfo = new JSONArray();
				for (Plugin plugin : plugins.values()) {
					appinfo.put(pluginJson(plugin));
				}
				data.put("appinfo", appinfo);
			} else {
				data.put("appinfo", pluginJson(installedPlugin(type)));
			}
		} else if (method.equals("install_status")) {
			JSONArray array = new JSONArray();
			for (Map.Entry<Integer, Integer> entry : installStatus.entrySet()) {
				JSONObject statusJson = new JSONObject();
				statusJson.put("id", String.valueOf(entry.getKey()));
				statusJson.put("status", String.valueOf(entry.getValue()));
				array.put(statusJson);
			}
			data.put("installstatus", array);
		} else if (method.equals("run_status")) {
			Plugin plugin = installedPlugin(args.getString("type"));
			JSONObject runStatus = new JSONObject();
			runStatus.put("id", String.valueOf(plugin.id));
			runStatus.put("status", plugin.running ? "0" : "1");
			data.put("run_status", runStatus);
		} else {
			throw new UbusError(UBUS_METHOD_NOT_FOUND, RouterResponseType.FAILED);
		}
		return data;
	}

	private Plugin installedPlugin(String id) throws UbusError {
		Plugin plugin = null;
		try {
			plugin = plugins.get(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			throw new UbusError(UBUS_INVALID_ARGUMENT, RouterResponseType.FAILED);
		}
		if (plugin == null) {
			throw new UbusError(UBUS_NOT_FOUND, RouterResponseType.FAILED_PLUGIN_MANAGER_PLUGIN_NOT_INSTALLED);
		}
		return plugin;
	}

	private JSONObject pluginJson(Plugin plugin) throws JSONException {
		JSONObject pluginJson = new JSONObject();
		pluginJson.put("plugin_ID", String.valueOf(plugin.id));
		pluginJson.put("plugin_Space", String.valueOf(plugin.size));
		pluginJson.put("plugin_VersionName", plugin.versionName);
		pluginJson.put("plugin_Name", plugin.name);
		pluginJson.put("plugin_Smallicon", plugin.icon);
		pluginJson.put("plugin_Info", plugin.info);
		pluginJson.put("plugin_Author", plugin.author);
		pluginJson.put("plugin_Source", plugin.system ? "1" : "0");
		return pluginJson;
	}

	/**
	 * Downloads the package on a worker thread, at the WAN speed, then installs it on the USB
	 * disk. The steps show up in xipk.install_status.
	 */
	private void startInstall(final int id, final String url) {
		final UsbPartition partition = mountedPartition();
		if (partition == null) {
			installStatus.put(id, INSTALL_FAILED_DISK);
			return;
		}
		installStatus.put(id, INSTALL_DOWNLOADING);
		Thread installThread = new Thread("router-install-" + id) {
			@Override
			public void run() {
				byte[] packageBytes;
				try {
					packageBytes = fetch(url);
					sleepAtRate(packageBytes.length, wanDownloadBandwidth);
				} catch (IOException e) {
					setInstallStatus(id, e instanceof WrongHostException ? INSTALL_FAILED_NET
							: INSTALL_FAILED_DOWNLOAD);
					return;
				}
				synchronized (RouterServer.this) {
					Plugin old = plugins.get(id);
					long free = partition.free + (old != null ? old.size : 0);
					if (packageBytes.length > free) {
						installStatus.put(id, INSTALL_FAILED_SPACE);
						return;
					}
					installStatus.put(id, INSTALL_INSTALLING);
				}
				// writing to the disk at 1 MB/s
				sleepAtRate(packageBytes.length, 1024 * 1024);
				synchronized (RouterServer.this) {
					try {
						JSONObject manifest = new JSONObject(new String(packageBytes, "UTF-8").split("\n", 2)[0]);
						Plugin plugin = new Plugin();
						plugin.id = manifest.getInt("id");
						plugin.name = manifest.getString("name");
						plugin.versionName = manifest.getString("version_name");
						plugin.versionCode = manifest.getString("version_code");
						plugin.info = manifest.optString("info");
						plugin.author = manifest.optString("author");
						plugin.icon = manifest.optString("icon");
						plugin.size = packageBytes.length;
						plugin.installTime = now();
						if (plugin.id != id) {
							installStatus.put(id, INSTALL_FAILED_INSTALL);
							return;
						}
						Plugin old = plugins.put(id, plugin);
						partition.free -= plugin.size - (old != null ? old.size : 0);
						installStatus.put(id, INSTALL_SUCCESS);
					} catch (Exception e) {
						installStatus.put(id, INSTALL_FAILED_INSTALL);
					}
				}
			}
		};
		installThread.setDaemon(true);
		installThread.start();
	}

	private synchronized void setInstallStatus(int id, int status) {
		installStatus.put(id, status);
	}

	// ---------------------------------------------------------------- xapi.aria2

	private JSONObject aria2(String method, JSONObject args) throws UbusError, JSONException {
		Plugin aria2 = plugins.get(ARIA2_PLUGIN_ID);
		if (aria2 == null) {
			throw new UbusError(UBUS_NOT_FOUND, RouterResponseType.FAILED_ARIA2_NOT_INSTALL);
		}
		JSONObject data = new JSONObject();
		if (method.equals("stop_service")) {
			aria2MiddleService = false;
			return data;
		}
		if (!aria2.running) {
			throw new UbusError(UBUS_NOT_FOUND, RouterResponseType.FAILED_ARIA2_NOT_RUNNING);
		}
		if (method.equals("start_service")) {
			aria2MiddleService = true;
			return data;
		}
		if (!aria2MiddleService) {
			throw new UbusError(UBUS_NOT_FOUND, RouterResponseType.FAILED_ARIA2_MIDDLE_SERVICE_NOT_RUNNING);
		}
		if (method.equals("check_task")) {
			String source = args.getString("path");
			boolean exist = findTask(source) != null;
			data.put("exist", exist);
			data.put("allow", !exist && mountedPartition() != null && describe(args.getString("type"), source) != null);
		} else if (method.equals("add_task")) {
			String type = args.getString("type");
			String source = args.getString("path");
			Object[] description = describe(type, source);
			if (findTask(source) != null || mountedPartition() == null || description == null) {
				throw new UbusError(UBUS_INVALID_ARGUMENT, RouterResponseType.FAILED);
			}
			final Aria2Task task = new Aria2Task();
			task.gid = String.format(Locale.US, "%016x", nextGid++);
			task.type = type;
			task.source = source;
			task.fileName = (String) description[0];
			task.totalLength = (Long) description[1];
			task.status = activeCount() < 3 ? "active" : "waiting";
			aria2Tasks.add(task);
			if (type.equals("link")) {
				startLinkDownload(task);
			}
			data.put("gid", task.gid);
		} else if (method.equals("get_task_list")) {
			boolean downloadingOnly = "downloading".equals(args.optString("type"));
			JSONArray tasks = new JSONArray();
			for (Aria2Task task : aria2Tasks) {
				if (downloadingOnly && !task.status.equals("active")) {
					continue;
				}
				JSONObject taskJson = new JSONObject();
				taskJson.put("gid", task.gid);
				taskJson.put("file_name", task.fileName);
				taskJson.put("status", task.status);
				taskJson.put("total_length", task.totalLength);
				taskJson.put("completed_length", task.completedLength);
				taskJson.put("download_speed", task.status.equals("active") ? task.speed : 0);
				tasks.put(taskJson);
			}
			data.put("tasks", tasks);
		} else if (method.equals("pause_task") || method.equals("resume_task") || method.equals("delete_task")) {
			JSONArray gids = args.getJSONArray("gids");
			List<Aria2Task> selected = new ArrayList<Aria2Task>();
			for (int i = 0; i < gids.length(); i++) {
				Aria2Task task = findTaskByGid(gids.getString(i));
				if (task == null) {
					throw new UbusError(UBUS_NOT_FOUND, RouterResponseType.FAILED);
				}
				selected.add(task);
			}
			for (Aria2Task task : selected) {
				if (method.equals("delete_task")) {
					task.status = "removed";
					aria2Tasks.remove(task);
				} else if (method.equals("pause_task")) {
					if (task.status.equals("active") || task.status.equals("waiting")) {
						task.status = "paused";
					}
				} else if (task.status.equals("paused") || task.status.equals("error")) {
					task.status = activeCount() < 3 ? "active" : "waiting";
					task.lastCount = System.currentTimeMillis();
					if (task.type.equals("link") && task.completedLength < task.totalLength) {
						startLinkDownload(task);
					}
				}
			}
		} else {
			throw new UbusError(UBUS_METHOD_NOT_FOUND, RouterResponseType.FAILED);
		}
		return data;
	}

	private Aria2Task findTask(String source) {
		for (Aria2Task task : aria2Tasks) {
			if (task.source.equals(source)) {
				return task;
			}
		}
		return null;
	}

	private Aria2Task findTaskByGid(String gid) {
		for (Aria2Task task : aria2Tasks) {
			if (task.gid.equals(gid)) {
				return task;
			}
		}
		return null;
	}

	private int activeCount() {
		int count = 0;
		for (Aria2Task task : aria2Tasks) {
			if (task.status.equals("active")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * File name and length of a task's content: a link on this machine is asked for its length, a
	 * torrent on the device disk is read. Null when the source cannot be used.
	 */
	private Object[] describe(String type, String source) {
		try {
			if (type.equals("link")) {
				URL url = new URL(source);
				if (!isLoopback(url)) {
					// the router reaches no other host from here; aria2 would fail the task later
					String name = new File(url.getPath()).getName();
					return new Object[] { name.length() == 0 ? url.getHost() : name, 0L };
				}
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestMethod("HEAD");
				long length = connection.getContentLength();
				connection.disconnect();
				String name = new File(url.getPath()).getName();
				return new Object[] { name.length() == 0 ? "index.html" : name, Math.max(length, 0L) };
			} else if (type.equals("bt")) {
				File torrent = new File(System.getProperty(PROPERTY_DEVICE_ROOT, "target/device"), devicePath(source));
				Object decoded = new Bencode(readAll(new FileInputStream(torrent))).next();
				Map<?, ?> info = (Map<?, ?>) ((Map<?, ?>) decoded).get("info");
				String name = new String((byte[]) info.get("name"), "UTF-8");
				long length = 0;
				if (info.get("length") != null) {
					length = (Long) info.get("length");
				} else {
					for (Object file : (List<?>) info.get("files")) {
						length += (Long) ((Map<?, ?>) file).get("length");
					}
				}
				return new Object[] { name, length };
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * The path on the device disk of a path the app sends, whose leading $DEFAULT..$ mark stands for
	 * a folder of the device's xCloud folder (as on the device itself).
	 */
	private static String devicePath(String path) {
		String[][] marks = { { "$DEFAULT_PIC$", "/xCloud/Pictures" }, { "$DEFAULT_MUSIC$", "/xCloud/Music" },
				{ "$DEFAULT_VIDEO$", "/xCloud/Videos" }, { "$DEFAULT_DOC$", "/xCloud/Documents" },
				{ "$DEFAULT_INSTANT$", "/xCloud/Instant" }, { "$DEFAULT$", "/xCloud" } };
		for (String[] mark : marks) {
			if (path.startsWith(mark[0])) {
				return mark[1] + path.substring(mark[0].length());
			}
		}
		return path;
	}

	/** A link on this machine is fetched for real and saved under the device disk's download folder. */
	private void startLinkDownload(final Aria2Task task) {
		Thread downloadThread = new Thread("router-aria2-" + task.gid) {
			@Override
			public void run() {
				InputStream in = null;
				OutputStream out = null;
				try {
					URL url = new URL(task.source);
					if (!isLoopback(url)) {
						throw new IOException("host unreachable: " + url.getHost());
					}
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					long offset;
					synchronized (RouterServer.this) {
						offset = task.completedLength;
					}
					if (offset > 0) {
						connection.setRequestProperty("Range", "bytes=" + offset + "-");
					}
					in = connection.getInputStream();
					if (offset > 0 && connection.getResponseCode() != 206) {
						offset = 0;
					}
					File dir = new File(System.getProperty(PROPERTY_DEVICE_ROOT, "target/device"), "download");
					dir.mkdirs();
					out = new FileOutputStream(new File(dir, task.fileName), offset > 0);
					synchronized (RouterServer.this) {
						task.completedLength = offset;
					}
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						synchronized (RouterServer.this) {
							if (!task.status.equals("active")) {
								return;
							}
							out.write(buffer, 0, len);
							task.completedLength += len;
						}
					}
					synchronized (RouterServer.this) {
						if (task.totalLength <= 0) {
							task.totalLength = task.completedLength;
						}
						task.status = "complete";
						task.speed = 0;
					}
				} catch (IOException e) {
					synchronized (RouterServer.this) {
						if (task.status.equals("active")) {
							task.status = "error";
							task.speed = 0;
						}
					}
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		downloadThread.setDaemon(true);
		downloadThread.start();
	}

	/**
	 * Torrent tasks share the WAN download bandwidth; every task's speed is measured from what it
	 * got since the last count.
	 */
	private void updateAria2(long now) {
		int activeTorrents = 0;
		for (Aria2Task task : aria2Tasks) {
			if (task.status.equals("active") && task.type.equals("bt")) {
				activeTorrents++;
			}
		}
		for (Aria2Task task : aria2Tasks) {
			long elapsed = now - task.lastCount;
			if (elapsed <= 0) {
				continue;
			}
			// Torrent progress is arithmetic on a share of the WAN bandwidth; no peers are
			// contacted, unlike a real aria2 BitTorrent download.
			if (task.status.equals("active") && task.type.equals("bt") && wanUp) {
				long share = wanDownloadBandwidth / activeTorrents;
				task.completedLength = Math.min(task.totalLength, task.completedLength + share * elapsed / 1000);
				if (task.completedLength >= task.totalLength) {
					task.status = "complete";
				}
			}
			task.speed = (task.completedLength - task.lastCompleted) * 1000 / elapsed;
			task.lastCompleted = task.completedLength;
			task.lastCount = now;
		}
		// waiting tasks start when a slot is free
		for (Aria2Task task : aria2Tasks) {
			if (task.status.equals("waiting") && activeCount() < 3) {
				task.status = "active";
				if (task.type.equals("link")) {
					startLinkDownload(task);
				}
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	private static class WrongHostException extends IOException {
		private static final long serialVersionUID = 1L;

		WrongHostException(String host) {
			super("host unreachable: " + host);
		}
	}

	private static boolean isLoopback(URL url) {
		String host = url.getHost();
		return host.equals("127.0.0.1") || host.equals("localhost");
	}

	/** GET of a URL on this machine; other hosts are out of reach of this router. */
	static byte[] fetch(String address) throws IOException {
		URL url = new URL(address);
		if (!isLoopback(url)) {
			throw new WrongHostException(url.getHost());
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		if (connection.getResponseCode() != 200) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		return readAll(connection.getInputStream());
	}

	private static void sleepAtRate(long bytes, int rate) {
		try {
			Thread.sleep(bytes * 1000 / Math.max(rate, 1));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format(Locale.US, "%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Compares dotted versions such as 2.0.0.1 and 2.0.1.0. */
	static int compareVersion(String left, String right) {
		String[] leftParts = left.split("\\.");
		String[] rightParts = right.split("\\.");
		for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
			int l = i < leftParts.length ? Integer.parseInt(leftParts[i].trim()) : 0;
			int r = i < rightParts.length ? Integer.parseInt(rightParts[i].trim()) : 0;
			if (l != r) {
				return l < r ? -1 : 1;
			}
		}
		return 0;
	}

	/** Version code of a dotted version: 2.0.1.0 gives 2010. */
	static String versionCode(String version) {
		return version.replace(".", "");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	static ThreadFactory daemonThreads() {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			}
		};
	}

	/** Decoder of bencoded torrent files. Strings come back as byte[], numbers as Long. */
	private static class Bencode {
		private final byte[] data;
		private int position;

		Bencode(byte[] data) {
			this.data = data;
		}

		Object next() {
			byte b = data[position];
			if (b == 'i') {
				int end = indexOf('e', position);
				long value = Long.parseLong(new String(data, position + 1, end - position - 1));
				position = end + 1;
				return value;
			} else if (b == 'l') {
				position++;
				List<Object> list = new ArrayList<Object>();
				while (data[position] != 'e') {
					list.add(next());
				}
				position++;
				return list;
			} else if (b == 'd') {
				position++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				while (data[position] != 'e') {
					String key = new String((byte[]) next());
					map.put(key, next());
				}
				position++;
				return map;
			}
			int colon = indexOf(':', position);
			int length = Integer.parseInt(new String(data, position, colon - position));
			byte[] value = new byte[length];
			System.arraycopy(data, colon + 1, value, 0, length);
			position = colon + 1 + length;
			return value;
		}

		private int indexOf(char c, int from) {
			for (int i = from; i < data.length; i++) {
				if (data[i] == c) {
					return i;
				}
			}
			throw new IllegalArgumentException("bad bencode");
		}
	}
}
