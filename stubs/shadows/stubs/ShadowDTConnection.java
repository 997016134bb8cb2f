// Stand-in for the native library libxcldtcpclt (the native methods of DTConnection) and for the
// account server and user's device it talks to. See the class comment below.
package stubs;

import com.priviren.xcloud.correspondence.DTConnection;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native library libxcldtcpclt behind DTConnection, and for everything that
 * library reaches: the user's account server and the user's device (PC, NAS or router).
 * <p>
 * The account server keeps accounts (registered through the app or with addAccount), which
 * devices each account may reach, the pay state and the shares, all in memory. The pay state
 * answers unpaid (no paid days, no free days) unless a test calls setAccountPaid or
 * setAccountFreeDays.
 * <p>
 * The device is a local folder: system property xcloud.device.root (default target/device). It
 * is listed, takes upload chunks, gives download chunks
 * and thumbnails, and is found by LAN discovery. Its other settings are system properties read on
 * reset(): xcloud.device.name, xcloud.device.key, xcloud.device.type (OsType value, default 2 =
 * Windows PC), xcloud.device.ip (default 127.0.0.1), xcloud.device.port (15002),
 * xcloud.device.version (600), xcloud.device.code (the verification code a NAS or router asks
 * for), xcloud.device.camera (true when a camera is attached) and xcloud.device.refuse (true when
 * the PC refuses new phones). Ubus commands tunnelled to a router device are posted to the router
 * stand-in at xcloud.router.address.
 * <p>
 * Answers use the formats ConnectionUtil parses: JSON with the head {"Success","ErrorCode"}
 * (0 ok, -1 network, -2 wrong password or code, -3 not found, -4 exists, -5 bad parameter) and
 * byte answers as Object[]{Integer count, byte[] data} (0 at the end of a file, negative on error).
 */
@Implements(DTConnection.class)
public class ShadowDTConnection {

	private static final Object LOCK = new Object();
	private static final String XCLOUD_FOLDER = "xCloud";
	private static final String PART_SUFFIX = ".xcpart";
	private static final int OS_WIN = 2;
	private static final int OS_MAC = 1;
	private static final int OS_LINUX = 3;
	private static final int OS_SYNOLOGY = 6;
	private static final int OS_QNAP = 7;
	private static final int OS_ASUS = 8;
	private static final int OS_THECUS = 9;
	private static final int OS_XROUTER = 10;
	/** 低于此版本的路由器固件为旧版本 */
	private static final int ROUTER_LATEST_VERSION = 506;
	/** 同一部手机两次注册的最短间隔 */
	private static final long REGISTER_INTERVAL_MS = 10000L;
	/** 每个邮箱每天最多找回密码的次数 */
	private static final int RETRIEVE_LIMIT_PER_DAY = 3;
	private static final String[] IMAGE_SUFFIX = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };
	private static final String[] AUDIO_SUFFIX = { "mp3", "wav", "wma", "aac", "flac", "ogg", "m4a", "ape", "amr" };
	private static final String[] VIDEO_SUFFIX = { "mp4", "avi", "mkv", "3gp", "mov", "wmv", "rmvb", "rm", "flv",
			"mpg", "mpeg", "m4v", "ts" };
	/** 默认目录：标记、设备上的路径、GetDefaultFileLists的目录类型 */
	private static final String[][] DEFAULT_DIRS = { { "$DEFAULT$", "/" + XCLOUD_FOLDER },
			{ "$DEFAULT_PIC$", "/" + XCLOUD_FOLDER + "/Pictures" }, { "$DEFAULT_MUSIC$", "/" + XCLOUD_FOLDER + "/Music" },
			{ "$DEFAULT_VIDEO$", "/" + XCLOUD_FOLDER + "/Videos" }, { "$DEFAULT_DOC$", "/" + XCLOUD_FOLDER + "/Documents" },
			{ "$DEFAULT_INSTANT$", "/" + XCLOUD_FOLDER + "/Instant" } };

	static class Account {
		String userName;
		String password;
		String email;
		String userId;
		int freeDays;
		Map<Integer, Integer> leavingDays = new HashMap<Integer, Integer>();
		Map<String, Integer> retrieveCount = new HashMap<String, Integer>();
	}

	static class Share {
		String code;
		String deviceKey;
		String path;
		String name;
		short type;
		String owner;
		List<String> users = new ArrayList<String>();
	}

	/** An open read position of a download (plain or from a share). */
	static class Cursor {
		File file;
		long position;
		long size;
	}

	/** The user's device: a folder of this machine. */
	static class Device {
		String key;
		String name;
		int osType;
		String ip;
		int port;
		String mac;
		int version;
		String code;
		boolean hasCamera;
		boolean isRefuse;
		boolean isOnline = true;
		File root;
		/** Accounts ("user:name") and tourist phones ("phone:key") the device accepts without asking. */
		List<String> mapped = new ArrayList<String>();
		/** 路由器上绑定的账号 */
		String boundAccount;
	}

	// Server and device state
	private static Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** Accounts (lower-case name) that may reach the device over the internet. */
	private static List<String> deviceOwners = new ArrayList<String>();
	private static Map<String, Share> shares = new LinkedHashMap<String, Share>();
	private static Device device;
	private static long lastRegisterTime;
	private static int nextSocket;
	private static int nextOperateId;

	// Session state of this phone
	private static String phoneKey;
	private static Account sessionUser;
	private static boolean isConnected;
	private static boolean isLanConnection;
	private static String connectedMapping;
	private static Map<String, Cursor> downloads = new HashMap<String, Cursor>();
	private static Map<String, Cursor> shareDownloads = new HashMap<String, Cursor>();
	private static Map<String, Long> uploads = new HashMap<String, Long>();
	private static Map<Integer, String> operations = new HashMap<Integer, String>();
	private static String xrUserName;
	private static String xrPassword;
	private static String xrIp;

	static {
		reset();
	}

	@Implementation
	protected static void __staticInitializer__() {
		// The library is this class; nothing to load.
	}

	// ---------------------------------------------------------------- test calls

	/**
	 * Back to a server without accounts and shares, and a device read from the system properties.
	 */
	@Resetter
	public static void reset() {
		synchronized (LOCK) {
			accounts.clear();
			deviceOwners.clear();
			shares.clear();
			downloads.clear();
			shareDownloads.clear();
			uploads.clear();
			operations.clear();
			phoneKey = null;
			sessionUser = null;
			isConnected = false;
			isLanConnection = false;
			connectedMapping = null;
			lastRegisterTime = 0;
			nextSocket = 100;
			nextOperateId = 1;
			xrUserName = null;
			xrPassword = null;
			xrIp = null;

			device = new Device();
			device.root = new File(System.getProperty("xcloud.device.root", "target/device")).getAbsoluteFile();
			// The disk is there (its free space is asked before an upload).
			device.root.mkdirs();
			String defaultKey = UUID.nameUUIDFromBytes(device.root.getPath().getBytes()).toString();
			device.key = System.getProperty("xcloud.device.key", defaultKey);
			device.name = System.getProperty("xcloud.device.name", "xCloud-Box");
			device.osType = Integer.getInteger("xcloud.device.type", OS_WIN);
			device.ip = System.getProperty("xcloud.device.ip", "127.0.0.1");
			device.port = Integer.getInteger("xcloud.device.port", 15002);
			device.version = Integer.getInteger("xcloud.device.version", 600);
			int hash = device.key.hashCode() & 0x7fffffff;
			device.code = System.getProperty("xcloud.device.code", String.format(Locale.US, "%06d", hash % 1000000));
			device.mac = String.format(Locale.US, "02:58:43:%02X:%02X:%02X", (hash >> 16) & 0xff, (hash >> 8) & 0xff,
					hash & 0xff);
			device.hasCamera = Boolean.getBoolean("xcloud.device.camera");
			device.isRefuse = Boolean.getBoolean("xcloud.device.refuse");
		}
	}

	/**
	 * Adds an account. The password is in the form the app sends to the server.
	 */
	public static void addAccount(String userName, String serverPassword) {
		synchronized (LOCK) {
			Account account = new Account();
			account.userName = userName;
			account.password = serverPassword;
			account.email = userName.contains("@") ? userName : "";
			account.userId = String.valueOf(100000 + accounts.size() + 1);
			accounts.put(userName.toLowerCase(Locale.US), account);
		}
	}

	/**
	 * Gives an account paid days for one device type (OsType value): the only way to a paid account.
	 */
	public static void setAccountPaid(String userName, int osType, int leavingDays) {
		synchronized (LOCK) {
			Account account = accounts.get(userName.toLowerCase(Locale.US));
			if (account != null) {
				account.leavingDays.put(osType, leavingDays);
			}
		}
	}

	/**
	 * Gives an account free days.
	 */
	public static void setAccountFreeDays(String userName, int freeDays) {
		synchronized (LOCK) {
			Account account = accounts.get(userName.toLowerCase(Locale.US));
			if (account != null) {
				account.freeDays = freeDays;
			}
		}
	}

	/**
	 * Lets an account reach the device over the internet, as if it had been set up on the device.
	 */
	public static void bindDevice(String userName) {
		synchronized (LOCK) {
			String name = userName.toLowerCase(Locale.US);
			if (!deviceOwners.contains(name)) {
				deviceOwners.add(name);
			}
			if (!device.mapped.contains("user:" + name)) {
				device.mapped.add("user:" + name);
			}
		}
	}

	/**
	 * A private share of a device folder (path like "/xCloud/a") that another account made for
	 * the given users, as that account's phone would.
	 */
	public static void addPrivateShare(String owner, String path, String... users) {
		synchronized (LOCK) {
			Share share = new Share();
			share.deviceKey = device.key;
			share.path = path;
			share.name = new File(path).getName();
			share.type = 1;
			share.owner = owner;
			share.users.addAll(Arrays.asList(users));
			// Private shares are found by user, not by code: any key unique among the codes does.
			share.code = "private:" + owner + ":" + path;
			shares.put(share.code, share);
		}
	}

	/**
	 * Whether the account exists with this password (in the form the app sends to the server);
	 * the other servers of the account (head portraits) ask here.
	 */
	public static boolean checkAccount(String userName, String serverPassword) {
		synchronized (LOCK) {
			Account account = findAccount(userName);
			return account != null && account.password.equals(serverPassword);
		}
	}

	public static String getDeviceKey() {
		synchronized (LOCK) {
			return device.key;
		}
	}

	/** The verification code a NAS or router device asks for. */
	public static String getDeviceCode() {
		synchronized (LOCK) {
			return device.code;
		}
	}

	public static File getDeviceRoot() {
		synchronized (LOCK) {
			return device.root;
		}
	}

	public static boolean isDeviceOnline() {
		synchronized (LOCK) {
			return device.isOnline;
		}
	}

	public static boolean isConnected() {
		synchronized (LOCK) {
			return isConnected;
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String answer(int errorCode) {
		return answer(errorCode, null);
	}

	/**
	 * An answer with the common head; success is errorCode 0 unless body says otherwise.
	 */
	private static String answer(int errorCode, JSONObject body) {
		JSONObject json = body == null ? new JSONObject() : body;
		try {
			if (!json.has("Success")) {
				json.put("Success", errorCode == 0);
			}
			json.put("ErrorCode", errorCode);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	private static JSONObject object(Object... keyValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				json.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	private static Account findAccount(String userName) {
		return userName == null ? null : accounts.get(userName.toLowerCase(Locale.US));
	}

	private static boolean isPC(int osType) {
		return osType == OS_WIN || osType == OS_MAC;
	}

	private static boolean isRouter(int osType) {
		return osType == OS_ASUS || osType == OS_THECUS || osType == OS_XROUTER;
	}

	/** The device named by its key or by its address. */
	private static Device findDevice(String keyOrIp) {
		if (keyOrIp != null && (keyOrIp.equalsIgnoreCase(device.key) || keyOrIp.equals(device.ip))) {
			return device;
		}
		return null;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	private static JSONObject deviceJson(Device d) {
		return object("WorkName", d.name, "IP", d.ip, "PubPort", d.port, "OsType", d.osType, "Uuid", d.key, "Mac",
				d.mac, "Version", d.version);
	}

	private static JSONObject userInfoJson(Account account) {
		return object("UserName", account.userName, "UserEmail", account.email, "UserMobilephone", "", "UserID",
				account.userId);
	}

	private static boolean isDeviceReachable() {
		return isConnected && device.isOnline;
	}

	private static void connect(boolean isLan, String mapping) {
		isConnected = true;
		isLanConnection = isLan;
		connectedMapping = mapping;
	}

	private static void disconnect() {
		isConnected = false;
		connectedMapping = null;
		downloads.clear();
		shareDownloads.clear();
		uploads.clear();
	}

	private static int mediaType(String name, boolean isDirectory) {
		if (isDirectory) {
			return 0;
		}
		int dot = name.lastIndexOf('.');
		String suffix = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
		if (Arrays.asList(IMAGE_SUFFIX).contains(suffix)) {
			return 1;
		}
		if (Arrays.asList(AUDIO_SUFFIX).contains(suffix)) {
			return 2;
		}
		if (Arrays.asList(VIDEO_SUFFIX).contains(suffix)) {
			return 3;
		}
		return -1;
	}

	/** Expands a leading $DEFAULT..$ mark and "ROOT" into a device path. */
	private static String expand(String path) {
		if (path == null) {
			return null;
		}
		if (path.equals("ROOT")) {
			return "/";
		}
		for (String[] defaultDir : DEFAULT_DIRS) {
			if (path.startsWith(defaultDir[0])) {
				return defaultDir[1] + path.substring(defaultDir[0].length());
			}
		}
		return path;
	}

	/** The file of a device path, or null when it leaves the device folder. */
	private static File resolve(String path) {
		String devicePath = expand(path);
		if (devicePath == null) {
			return null;
		}
		File file = new File(device.root, devicePath.replace('\\', '/'));
		try {
			String rootPath = device.root.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
				return null;
			}
			return new File(filePath);
		} catch (IOException e) {
			return null;
		}
	}

	/** The device path ("/a/b") of a file in the device folder. */
	private static String devicePath(File file) {
		try {
			String rootPath = device.root.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String relative = filePath.length() > rootPath.length() ? filePath.substring(rootPath.length()) : "";
			relative = relative.replace(File.separatorChar, '/');
			return relative.length() == 0 ? "/" : relative;
		} catch (IOException e) {
			return file.getPath();
		}
	}

	private static JSONObject fileJson(File file) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return object("FileName", devicePath(file), "FileSize", file.isDirectory() ? 0L : file.length(), "FileType",
				mediaType(file.getName(), file.isDirectory()), "ModifyTime", format.format(new Date(file.lastModified())),
				"IsHidden", file.getName().startsWith("."));
	}

	/** Children of a folder without unfinished uploads, folders first, then by name. */
	private static List<File> children(File dir) {
		List<File> list = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files == null) {
			return list;
		}
		for (File file : files) {
			if (!file.getName().endsWith(PART_SUFFIX)) {
				list.add(file);
			}
		}
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		return list;
	}

	private static String listAnswer(List<File> files) {
		JSONArray list = new JSONArray();
		for (File file : files) {
			list.put(fileJson(file));
		}
		return answer(0, object("List", list));
	}

	private static boolean containsMedia(File dir, int type, boolean isDeep) {
		for (File file : children(dir)) {
			if (file.isDirectory()) {
				if (isDeep && containsMedia(file, type, true)) {
					return true;
				}
			} else if (mediaType(file.getName(), false) == type) {
				return true;
			}
		}
		return false;
	}

	private static void collectMediaDirs(File dir, int type, List<File> result) {
		for (File file : children(dir)) {
			if (file.isDirectory()) {
				if (containsMedia(file, type, false)) {
					result.add(file);
				}
				collectMediaDirs(file, type, result);
			}
		}
	}

	private static boolean deleteTree(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					deleteTree(child);
				}
			}
		}
		return file.delete();
	}

	private static void copyTree(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			if (!dest.isDirectory() && !dest.mkdirs()) {
				throw new IOException("cannot make " + dest);
			}
			File[] files = src.listFiles();
			if (files != null) {
				for (File child : files) {
					copyTree(child, new File(dest, child.getName()));
				}
			}
			return;
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static Object[] readChunk(Cursor cursor, int size) {
		if (cursor.position >= cursor.size || size <= 0) {
			return new Object[] { 0, null };
		}
		try {
			RandomAccessFile input = new RandomAccessFile(cursor.file, "r");
			try {
				input.seek(cursor.position);
				byte[] data = new byte[(int) Math.min(size, cursor.size - cursor.position)];
				int read = input.read(data);
				if (read <= 0) {
					return new Object[] { 0, null };
				}
				cursor.position += read;
				return new Object[] { read, read == data.length ? data : Arrays.copyOf(data, read) };
			} finally {
				input.close();
			}
		} catch (IOException e) {
			return new Object[] { -1, null };
		}
	}

	/** The share of this device and type that holds path, or null. */
	private static Share findShare(String uuid, String path, short type) {
		String devicePath = expand(path);
		for (Share share : shares.values()) {
			if (share.type == type && share.deviceKey.equalsIgnoreCase(uuid == null ? device.key : uuid)
					&& devicePath != null
					&& (devicePath.equals(share.path) || devicePath.startsWith(share.path.endsWith("/") ? share.path
							: share.path + "/"))) {
				return share;
			}
		}
		return null;
	}

	private static JSONObject shareJson(Share share) {
		return object("FileName", share.name, "FilePath", share.path, "ShareKey", share.code, "ShareUsers",
				new JSONArray(share.users));
	}

	private static String postUbus(String request) {
		String address = System.getProperty("xcloud.router.address");
		if (address == null) {
			return null;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + "/ubus").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				body.write(buffer, 0, read);
			}
			in.close();
			return new String(body.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	private static String ubusCall(String object, String method, JSONObject args) {
		JSONArray params = new JSONArray();
		params.put("00000000000000000000000000000000");
		params.put(object);
		params.put(method);
		params.put(args == null ? new JSONObject() : args);
		return postUbus(object("jsonrpc", "2.0", "id", 1, "method", "call", "params", params).toString());
	}

	// ---------------------------------------------------------------- local

	@Implementation
	protected boolean InitLibLocal(boolean releaseVersion) {
		return true;
	}

	@Implementation
	protected void ReleaseLocal() {
		synchronized (LOCK) {
			disconnect();
			sessionUser = null;
		}
	}

	@Implementation
	public int ConnectInfoLocal(int type) {
		synchronized (LOCK) {
			switch (type) {
			case 1:
				// 1: reached over the internet, the way the pay check is gated
				return isDeviceReachable() && !isLanConnection ? 1 : 0;
			case 2:
				return isConnected ? (isLanConnection ? 0 : 1) : -1;
			case 3:
				return isConnected ? device.osType : -1;
			case 4:
				return isConnected ? device.version : -1;
			default:
				return -1;
			}
		}
	}

	@Implementation
	protected int ConnectInfoRemote(int type) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return -1;
			}
			switch (type) {
			case 7:
				return device.hasCamera ? 1 : 2;
			case 8:
				return device.root.isDirectory() ? 1 : 0;
			default:
				return -1;
			}
		}
	}

	@Implementation
	protected String DesEncrptLocal(String content) {
		if (content == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("xcdtclt8".getBytes("UTF-8"), "DES"));
			byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : encrypted) {
				hex.append(String.format(Locale.US, "%02X", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- server session

	@Implementation
	protected String ConnectServerRemote(String deviceKey, String userName, String passWord, String mac, int seqLen,
			int timeOut, int wifiFlag) {
		synchronized (LOCK) {
			phoneKey = deviceKey;
			Account account = findAccount(userName);
			if (account == null || !account.password.equals(passWord)) {
				sessionUser = null;
				return answer(-2, object("Success", false));
			}
			sessionUser = account;
			JSONArray list = new JSONArray();
			if (device.isOnline && deviceOwners.contains(account.userName.toLowerCase(Locale.US))) {
				list.put(deviceJson(device));
			}
			JSONObject body = object("Success", true, "UserInfo", userInfoJson(account));
			if (list.length() == 0) {
				return answer(-3, body);
			}
			try {
				body.put("List", list);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return answer(0, body);
		}
	}

	@Implementation
	protected void DisConnectRemote(String deviceKey) {
		synchronized (LOCK) {
			if (deviceKey != null && deviceKey.equalsIgnoreCase(device.key)) {
				disconnect();
			} else if (deviceKey != null && deviceKey.equals(phoneKey)) {
				disconnect();
				sessionUser = null;
			}
		}
	}

	@Implementation
	protected int HeartBeatRemote(String deviceKey) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return -1;
			}
			// A WAN link needs the session with the server as well.
			return isLanConnection || sessionUser != null ? 0 : -1;
		}
	}

	@Implementation
	protected int GetP2pSocketRemote(String userName, int port) {
		synchronized (LOCK) {
			// userName carries the address of the peer.
			if (findDevice(userName) == null || !device.isOnline || port <= 0) {
				return -1;
			}
			return nextSocket++;
		}
	}

	@Implementation
	protected int SelectWanDeviceRemote(String peerId, int port) {
		synchronized (LOCK) {
			if (sessionUser == null) {
				return -1;
			}
			Device target = findDevice(peerId);
			if (target == null || !deviceOwners.contains(sessionUser.userName.toLowerCase(Locale.US))) {
				return -3;
			}
			if (!target.isOnline) {
				return -1;
			}
			connect(false, "user:" + sessionUser.userName.toLowerCase(Locale.US));
			return 0;
		}
	}

	@Implementation
	protected String GetPayInfoRemote(String deviceKey) {
		synchronized (LOCK) {
			if (sessionUser == null) {
				return answer(-2, object("Success", false));
			}
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, Integer> entry : sessionUser.leavingDays.entrySet()) {
				list.put(object("OsType", entry.getKey(), "LeavingTime", entry.getValue()));
			}
			return answer(0, object("FreeTime", sessionUser.freeDays, "List", list));
		}
	}

	@Implementation
	protected String ExcuteCommonCmdRemote(String cmd) {
		synchronized (LOCK) {
			JSONObject json;
			try {
				json = new JSONObject(cmd);
			} catch (JSONException e) {
				return answer(-5);
			}
			String name = json.optString("Cmd");
			if ("Register".equals(name)) {
				String userName = json.optString("UserName");
				if (!userName.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return answer(-5);
				}
				if (findAccount(userName) != null) {
					return answer(-4);
				}
				long now = System.currentTimeMillis();
				if (now - lastRegisterTime < REGISTER_INTERVAL_MS) {
					return answer(-6);
				}
				lastRegisterTime = now;
				addAccount(userName, json.optString("Password"));
				return answer(0);
			} else if ("RetrievePassword".equals(name)) {
				String email = json.optString("Email");
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return answer(-5);
				}
				Account account = findAccount(email);
				if (account == null) {
					return answer(-3);
				}
				String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				Integer count = account.retrieveCount.get(today);
				if (count != null && count >= RETRIEVE_LIMIT_PER_DAY) {
					return answer(-7);
				}
				account.retrieveCount.put(today, count == null ? 1 : count + 1);
				return answer(0);
			} else if ("ModifyPassword".equals(name)) {
				Account account = findAccount(json.optString("UserName"));
				if (account == null) {
					return answer(-3);
				}
				String oldPassword = json.optString("OldPassword");
				String newPassword = json.optString("NewPassword");
				if (!account.password.equals(oldPassword)) {
					return answer(-2);
				}
				if (oldPassword.equals(newPassword)) {
					return answer(-4);
				}
				account.password = newPassword;
				return answer(0);
			} else if ("GetOldRouterCount".equals(name)) {
				if (sessionUser == null) {
					return answer(-2, object("Success", false));
				}
				int count = deviceOwners.contains(sessionUser.userName.toLowerCase(Locale.US)) && isRouter(device.osType)
						&& device.version < ROUTER_LATEST_VERSION ? 1 : 0;
				return answer(0, object("Count", count));
			}
			return answer(-5);
		}
	}

	@Implementation
	protected String QueryDeviceIdRemoteForBDTest(String IP, String subnet, String port, String xcid) {
		synchronized (LOCK) {
			// The first argument names the device, by key or by address.
			Device found = findDevice(IP);
			if (found == null || !found.isOnline) {
				return answer(-3);
			}
			JSONArray list = new JSONArray();
			list.put(deviceJson(found));
			return answer(0, object("List", list));
		}
	}

	// ---------------------------------------------------------------- LAN

	@Implementation
	protected String HuntLanDevsRemote(boolean isBroadcast, String userName, String passWord, String deviceKey,
			String ip, String mac, short port, String subnet, String extra) {
		synchronized (LOCK) {
			phoneKey = deviceKey;
			JSONArray list = new JSONArray();
			if (device.isOnline && (isBroadcast || device.ip.equals(ip))) {
				list.put(deviceJson(device));
			}
			return answer(0, object("List", list));
		}
	}

	@Implementation
	protected String SelectDestLanDevRemote(String deviceKey, int port, String userName, String passWord) {
		synchronized (LOCK) {
			Device target = findDevice(deviceKey);
			if (target == null || !target.isOnline) {
				return answer(-1);
			}
			String mapping;
			if (isEmpty(userName)) {
				mapping = "phone:" + phoneKey;
			} else {
				Account account = findAccount(userName);
				if (account == null || !account.password.equals(passWord)) {
					return answer(-2);
				}
				mapping = "user:" + account.userName.toLowerCase(Locale.US);
			}
			int result;
			if (isConnected && mapping.equals(connectedMapping)) {
				// 同一连接再次选择
				result = 2;
			} else if (target.mapped.contains(mapping)) {
				result = 0;
			} else if (isPC(target.osType)) {
				if (target.isRefuse) {
					return answer(5, object("Success", false));
				}
				// The PC's user accepts the phone.
				target.mapped.add(mapping);
				result = 1;
			} else {
				return answer(3, object("Success", false));
			}
			if (mapping.startsWith("user:") && !deviceOwners.contains(mapping.substring(5))) {
				deviceOwners.add(mapping.substring(5));
			}
			connect(true, mapping);
			return answer(result, object("Success", true));
		}
	}

	@Implementation
	protected int InformAcountRemote(String code, String deviceKey, String result, int authType) {
		synchronized (LOCK) {
			Device target = findDevice(deviceKey);
			if (target == null || !target.isOnline) {
				return -1;
			}
			if (authType == 1) {
				// Bind the account (code) with its password (result) to a router.
				if (!isRouter(target.osType)) {
					return -5;
				}
				Account account = findAccount(code);
				if (account == null || !account.password.equals(result)) {
					return -2;
				}
				String name = account.userName.toLowerCase(Locale.US);
				if (target.boundAccount == null) {
					target.boundAccount = name;
					bindDevice(name);
					return 0;
				}
				return target.boundAccount.equals(name) ? 1 : 2;
			}
			// The verification code of the device maps the account (result) or this phone.
			if (code == null || !code.equals(target.code)) {
				return -2;
			}
			String mapping = isEmpty(result) ? "phone:" + phoneKey : "user:" + result.toLowerCase(Locale.US);
			boolean isMapped = target.mapped.contains(mapping);
			if (!isMapped) {
				target.mapped.add(mapping);
			}
			if (mapping.startsWith("user:") && findAccount(result) != null
					&& !deviceOwners.contains(mapping.substring(5))) {
				deviceOwners.add(mapping.substring(5));
			}
			connect(true, mapping);
			return isMapped ? 1 : 0;
		}
	}

	@Implementation
	protected int QueryAcountRemote(String code, String deviceKey, int userType) {
		synchronized (LOCK) {
			Device target = findDevice(deviceKey);
			if (target == null || !target.isOnline) {
				return -1;
			}
			if (!isRouter(target.osType) || isEmpty(code)) {
				return 3;
			}
			if (target.boundAccount == null) {
				return 0;
			}
			return target.boundAccount.equalsIgnoreCase(code) ? 1 : 2;
		}
	}

	@Implementation
	protected String QueryRouterConnRemote(String deviceKey) {
		synchronized (LOCK) {
			Device target = findDevice(deviceKey);
			if (target == null || !isRouter(target.osType)) {
				return answer(-3);
			}
			return answer(0, object("IP", target.ip, "PubPort", target.port, "Online", target.isOnline,
					"Connected", isConnected));
		}
	}

	// ---------------------------------------------------------------- files

	@Implementation
	protected String GetDirRemote(String path) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return answer(-1);
			}
			File dir = resolve(path);
			if (dir != null && !dir.exists() && isDefaultDir(path)) {
				dir.mkdirs();
			}
			if (dir == null || !dir.isDirectory()) {
				return answer(-3);
			}
			return listAnswer(children(dir));
		}
	}

	/** The default folders exist on every device. */
	private static boolean isDefaultDir(String path) {
		for (String[] defaultDir : DEFAULT_DIRS) {
			if (defaultDir[0].equals(path) || defaultDir[1].equals(path)) {
				return true;
			}
		}
		return false;
	}

	@Implementation
	protected String GetCustomDirListRemote() {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return answer(-1);
			}
			List<File> dirs = new ArrayList<File>();
			for (File file : children(device.root)) {
				if (file.isDirectory() && !file.getName().equals(XCLOUD_FOLDER) && !file.getName().startsWith(".")) {
					dirs.add(file);
				}
			}
			return listAnswer(dirs);
		}
	}

	@Implementation
	protected String GetDevDiskSpaceRemote() {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return answer(-1);
			}
			boolean isMounted = device.root.isDirectory();
			double gib = 1024d * 1024d * 1024d;
			double total = isMounted ? device.root.getTotalSpace() / gib : 0d;
			double usable = isMounted ? device.root.getUsableSpace() / gib : 0d;
			return answer(0, object("DiskSize", total, "UsableSize", usable, "RouterOptTotalSize", total,
					"RouterOptUsableSize", usable, "Mounted", isMounted, "ReadOnly", isMounted && !device.root.canWrite()));
		}
	}

	private static void findFiles(File dir, String name, List<File> found) {
		for (File file : children(dir)) {
			if (file.getName().toLowerCase(Locale.US).contains(name)) {
				found.add(file);
			}
			if (file.isDirectory()) {
				findFiles(file, name, found);
			}
		}
	}

	@Implementation
	protected String GetMediaDirRemote(short mediaType) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return answer(-1);
			}
			List<File> dirs = new ArrayList<File>();
			if (containsMedia(device.root, mediaType, false)) {
				dirs.add(device.root);
			}
			collectMediaDirs(device.root, mediaType, dirs);
			return listAnswer(dirs);
		}
	}

	@Implementation
	protected String GetMediaFileRemote(short mediaType, String path) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return answer(-1);
			}
			File dir = resolve(path);
			if (dir == null || !dir.isDirectory()) {
				return answer(-3);
			}
			List<File> files = new ArrayList<File>();
			for (File file : children(dir)) {
				if (file.isDirectory() ? containsMedia(file, mediaType, true) : mediaType(file.getName(), false) == mediaType) {
					files.add(file);
				}
			}
			return listAnswer(files);
		}
	}

	@Implementation
	protected Object[] GetThumbnailRemote(String path, int width, int height) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return new Object[] { -1, null };
			}
			File file = resolve(path);
			if (file == null || !file.isFile()) {
				return new Object[] { -3, null };
			}
			try {
				BufferedImage image = ImageIO.read(file);
				if (image == null || width <= 0 || height <= 0) {
					return new Object[] { -5, null };
				}
				double scale = Math.min(1d, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
				int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
				int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
				BufferedImage thumbnail = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D graphics = thumbnail.createGraphics();
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				graphics.drawImage(image, 0, 0, w, h, null);
				graphics.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(thumbnail, "jpg", out);
				byte[] data = out.toByteArray();
				return new Object[] { data.length, data };
			} catch (IOException e) {
				return new Object[] { -5, null };
			}
		}
	}

	// ---------------------------------------------------------------- transfers

	@Implementation
	protected String AskUploadRemote(boolean isFile, String localPathName, String remotePathName, long fileSize) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return answer(-1);
			}
			File target = resolve(remotePathName);
			if (target == null || target.equals(device.root)) {
				return answer(-5);
			}
			if (!isFile) {
				target.mkdirs();
				return answer(0, object("Offset", 0L));
			}
			if (fileSize > device.root.getUsableSpace()) {
				return answer(19);
			}
			File part = new File(target.getParentFile(), target.getName() + PART_SUFFIX);
			part.getParentFile().mkdirs();
			long offset = part.isFile() ? part.length() : 0L;
			if (offset > fileSize) {
				part.delete();
				offset = 0L;
			}
			try {
				if (!part.exists() && !part.createNewFile()) {
					return answer(-1);
				}
			} catch (IOException e) {
				return answer(-1);
			}
			uploads.put(remotePathName, offset);
			return answer(0, object("Offset", offset));
		}
	}

	@Implementation
	protected int UploadRemote(String path, byte[] databuf, int dataLen, int isfileEnd) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return -1;
			}
			Long received = uploads.get(path);
			File target = resolve(path);
			if (received == null || target == null) {
				return -3;
			}
			File part = new File(target.getParentFile(), target.getName() + PART_SUFFIX);
			try {
				if (dataLen > 0) {
					FileOutputStream out = new FileOutputStream(part, true);
					try {
						out.write(databuf, 0, dataLen);
					} finally {
						out.close();
					}
				}
				if (isfileEnd != 0) {
					uploads.remove(path);
					if (target.exists()) {
						deleteTree(target);
					}
					return part.renameTo(target) ? 0 : -1;
				}
				uploads.put(path, received + Math.max(0, dataLen));
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}
	}

	@Implementation
	protected String AskDownloadRemote(boolean isFile, String remotePathName, long fileSize, String localPathName,
			long offset) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return answer(-1);
			}
			if (!isFile) {
				return answer(-5);
			}
			File file = resolve(remotePathName);
			if (file == null || !file.isFile()) {
				return answer(-3);
			}
			Cursor cursor = new Cursor();
			cursor.file = file;
			cursor.size = file.length();
			cursor.position = Math.max(0, Math.min(offset, cursor.size));
			downloads.put(remotePathName, cursor);
			return answer(0, object("FileSize", cursor.size));
		}
	}

	@Implementation
	protected Object[] DownloadRemote(String remotePathName, int size) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return new Object[] { -1, null };
			}
			Cursor cursor = downloads.get(remotePathName);
			if (cursor == null) {
				return new Object[] { -3, null };
			}
			Object[] chunk = readChunk(cursor, size);
			if ((Integer) chunk[0] <= 0) {
				downloads.remove(remotePathName);
			}
			return chunk;
		}
	}

	// ---------------------------------------------------------------- wake and shutdown

	@Implementation
	protected String IsSurpportWakeUpDevsRemote(Object[] devs, int count) {
		synchronized (LOCK) {
			JSONArray list = new JSONArray();
			for (int i = 0; devs != null && i < Math.min(count, devs.length); i++) {
				Device target = devs[i] == null ? null : findDevice(String.valueOf(devs[i]));
				if (target != null && isPC(target.osType)) {
					list.put(target.key);
				}
			}
			return answer(0, object("List", list));
		}
	}

	@Implementation
	protected int WakeUpDestPCRemote(boolean isLan, String mac, String ip, String subnet, short port, String deviceKey) {
		synchronized (LOCK) {
			Device target = findDevice(deviceKey);
			if (target == null && mac != null && mac.equalsIgnoreCase(device.mac)) {
				target = device;
			}
			if (target == null) {
				return -3;
			}
			if (!isPC(target.osType)) {
				return -5;
			}
			if (!isLan && (sessionUser == null || !deviceOwners.contains(sessionUser.userName.toLowerCase(Locale.US)))) {
				return -2;
			}
			target.isOnline = true;
			return 0;
		}
	}

	@Implementation
	protected int ShutdownPCRemote(short type) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return -1;
			}
			if (!isPC(device.osType) || type < 0 || type > 2) {
				return -5;
			}
			// Shut down, sleeping or hibernating, the device leaves the network.
			device.isOnline = false;
			disconnect();
			return 0;
		}
	}

	// ---------------------------------------------------------------- shares

	@Implementation
	protected String ShareAppendDirRemote(short type, int index, String path, String name, String extra) {
		synchronized (LOCK) {
			if (!isDeviceReachable()) {
				return answer(-1);
			}
			File file = resolve(path);
			if (file == null || !file.exists()) {
				return answer(-3);
			}
			String devicePath = devicePath(file);
			for (Share share : shares.values()) {
				if (share.type == type && share.deviceKey.equals(device.key) && share.path.equals(devicePath)) {
					return answer(0, object("ShareKey", share.code));
				}
			}
			Share share = new Share();
			share.deviceKey = device.key;
			share.path = devicePath;
			share.name = isEmpty(name) ? file.getName() : name;
			share.type = type;
			share.owner = sessionUser == null ? "" : sessionUser.userName;
			if (!isEmpty(extra)) {
				for (String user : extra.split(",")) {
					if (user.trim().length() > 0) {
						share.users.add(user.trim());
					}
				}
			}
			String seed = device.key + devicePath + type + index + shares.size();
			String code;
			int salt = 0;
			do {
				code = Integer.toString((seed + salt++).hashCode() & 0x7fffffff, 36).toUpperCase(Locale.US);
				code = (code + "000000").substring(0, 6);
			} while (shares.containsKey(code));
			share.code = code;
			shares.put(code, share);
			return answer(0, object("ShareKey", code));
		}
	}

	@Implementation
	protected int ShareDeleteDirRemote(short type, String uuid, String path) {
		synchronized (LOCK) {
			String key = uuid == null ? device.key : uuid;
			String devicePath = expand(path);
			boolean isDeleted = false;
			for (String code : new ArrayList<String>(shares.keySet())) {
				Share share = shares.get(code);
				if (share.type == type && share.deviceKey.equalsIgnoreCase(key) && share.path.equals(devicePath)) {
					shares.remove(code);
					isDeleted = true;
				}
			}
			return isDeleted ? 0 : -3;
		}
	}

	@Implementation
	protected String ShareGetDevsRemote(String deviceKey, short type) {
		synchronized (LOCK) {
			// For a public share the argument is the share code, for a private one the user it was
			// shared with.
			List<Share> found = new ArrayList<Share>();
			for (Share share : shares.values()) {
				if (share.type != type) {
					continue;
				}
				if (type == 0 ? share.code.equalsIgnoreCase(deviceKey) : containsIgnoreCase(share.users, deviceKey)) {
					found.add(share);
				}
			}
			if (found.isEmpty()) {
				return answer(-3);
			}
			// One entry per sharing account.
			Map<String, JSONArray> filesByOwner = new LinkedHashMap<String, JSONArray>();
			for (Share share : found) {
				JSONArray files = filesByOwner.get(share.owner);
				if (files == null) {
					files = new JSONArray();
					filesByOwner.put(share.owner, files);
				}
				files.put(shareJson(share));
			}
			JSONArray list = new JSONArray();
			for (Map.Entry<String, JSONArray> entry : filesByOwner.entrySet()) {
				list.put(object("Uuid", device.key, "WorkName", device.name, "Online", device.isOnline, "UserName",
						entry.getKey(), "FileList", entry.getValue()));
			}
			return answer(0, object("List", list));
		}
	}

	private static boolean containsIgnoreCase(List<String> list, String value) {
		for (String item : list) {
			if (item.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	@Implementation
	protected String ShareGetDirListRemote(short type, String uuid) {
		synchronized (LOCK) {
			String key = uuid == null ? device.key : uuid;
			JSONArray list = new JSONArray();
			for (Share share : shares.values()) {
				if (share.type == type && share.deviceKey.equalsIgnoreCase(key)
						&& (sessionUser == null || share.owner.equalsIgnoreCase(sessionUser.userName) || share.owner.length() == 0)) {
					list.put(shareJson(share));
				}
			}
			return answer(0, object("List", list));
		}
	}

	@Implementation
	protected String ShareGetFileListRemote(String uuid, String path, short type) {
		synchronized (LOCK) {
			return shareList(uuid, path, type, false);
		}
	}

	private static String shareList(String uuid, String path, short type, boolean isOnlyDirs) {
		Share share = findShare(uuid, path, type);
		if (share == null) {
			return answer(-3);
		}
		if (!device.isOnline) {
			return answer(-1);
		}
		File file = resolve(path);
		if (file == null || !file.exists()) {
			return answer(-3);
		}
		List<File> files = new ArrayList<File>();
		if (file.isDirectory()) {
			for (File child : children(file)) {
				if (!isOnlyDirs || child.isDirectory()) {
					files.add(child);
				}
			}
		} else if (!isOnlyDirs) {
			// A shared file lists itself.
			files.add(file);
		}
		return listAnswer(files);
	}

	@Implementation
	protected String ShareAskDownloadRemote(String uuid, boolean isFile, String remotePathName, long fileSize,
			String localPathName, long offset, short type) {
		synchronized (LOCK) {
			if (findShare(uuid, remotePathName, type) == null) {
				return answer(-3);
			}
			if (!device.isOnline) {
				return answer(-1);
			}
			File file = resolve(remotePathName);
			if (!isFile || file == null || !file.isFile()) {
				return answer(-3);
			}
			Cursor cursor = new Cursor();
			cursor.file = file;
			cursor.size = file.length();
			cursor.position = Math.max(0, Math.min(offset, cursor.size));
			shareDownloads.put(uuid + "|" + remotePathName, cursor);
			return answer(0, object("FileSize", cursor.size));
		}
	}

	@Implementation
	protected Object[] ShareDownLoadRemote(String uuid, String path, int size) {
		synchronized (LOCK) {
			if (!device.isOnline) {
				return new Object[] { -1, null };
			}
			Cursor cursor = shareDownloads.get(uuid + "|" + path);
			if (cursor == null) {
				return new Object[] { -3, null };
			}
			Object[] chunk = readChunk(cursor, size);
			if ((Integer) chunk[0] <= 0) {
				shareDownloads.remove(uuid + "|" + path);
			}
			return chunk;
		}
	}

	// ---------------------------------------------------------------- router

	/**
	 * Ubus commands go through the link to a router device and on to the router stand-in.
	 */
	@Implementation
	protected String ExcuteUbusCmdRemote(String cmd) {
		synchronized (LOCK) {
			if (!isDeviceReachable() || !isRouter(device.osType)) {
				return null;
			}
		}
		return postUbus(cmd);
	}

	@Implementation
	protected String XRInitializeLocal(int type, String ip, int port, String userName, String passWord,
			String deviceKey, String extra) {
		synchronized (LOCK) {
			if (isEmpty(userName)) {
				return answer(-5);
			}
			xrUserName = userName;
			xrPassword = passWord;
			xrIp = ip;
			return answer(0);
		}
	}

	/**
	 * Logs in to the router with the account given to XRInitializeLocal.
	 */
	@Implementation
	protected String XRVerityAccountRemote() {
		String userName;
		String password;
		synchronized (LOCK) {
			Device target = isEmpty(xrIp) ? (isConnected ? device : null) : findDevice(xrIp);
			if (xrUserName == null || target == null || !isRouter(target.osType) || !target.isOnline) {
				return answer(-3);
			}
			userName = xrUserName;
			password = xrPassword;
		}
		String reply = ubusCall("session", "login", object("username", userName, "password", password));
		if (reply == null) {
			return answer(-1);
		}
		try {
			JSONArray result = new JSONObject(reply).optJSONArray("result");
			return result != null && result.optInt(0, -1) == 0 ? answer(0) : answer(-2, object("Success", false));
		} catch (JSONException e) {
			return answer(-1);
		}
	}
}
