// Stand-in for the router vendor's app store and plugin centre, the two hosts RouterAppManager names (outside.md
// B4): /router/getAppList (installable apps for a router), /router/index.php with a=pluginsformobile,
// a=getAppList and a=getAppInfo, /vercheck/get.php (plugin and app version compatibility), plus the plugin
// packages (/packages/ID.ipk, which the router stand-in downloads and installs) and their icons (/icons/ID.png).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the router vendor's app store and plugin centre, the two hosts RouterAppManager
 * names (outside.md B4): /router/getAppList (installable apps for a router), /router/index.php
 * with a=pluginsformobile, a=getAppList and a=getAppInfo, /vercheck/get.php (plugin and app
 * version compatibility), plus the plugin packages (/packages/ID.ipk, which the router stand-in
 * downloads and installs) and their icons (/icons/ID.png). Lists are filtered and paged from the
 * request, sizes and MD5 sums are computed from the packages, download counts grow with each
 * package download, and version checks compare the versions sent.
 *
 * A test points the app at it with start(), which sets the system properties
 * xcloud.router.apps.server and xcloud.router.plugins.server
 * (RouterAppManager.PROPERTY_APPS_SERVER, PROPERTY_PLUGINS_SERVER) to "http://127.0.0.1:port".
 */
public class PluginCatalogServer {
	public static final String PROPERTY_APPS_SERVER = "xcloud.router.apps.server";
	public static final String PROPERTY_PLUGINS_SERVER = "xcloud.router.plugins.server";

	/** One app of the catalogue. */
	public static class App {
		public int id;
		public String name;
		public String versionName;
		public String author;
		public String introduction;
		public String recommendation;
		public String changelog;
		public List<String> models;
		public boolean online = true;
		public boolean top;
		public boolean official = true;
		public int seqId;
		public int downloadCount;
		public String uploadDatetime;
		// oldest app version that works with the current plugin
		public String minAppVersion = "0.0.0.0";
		// oldest plugin version that works with the current app
		public String minPluginVersion = "1.0.0.0";
		public int payloadSize;

		String versionCode() {
			return versionName.replace(".", "");
		}
	}

	private final Map<Integer, App> apps = new LinkedHashMap<Integer, App>();
	private HttpServer server;
	private String baseUrl;

	public PluginCatalogServer() {
		List<String> allModels = Arrays.asList("Y1", "Y1S", "RY1", "RY1A", "RY02");
		addApp(1, "Aria2", "1.0.1.0", "aria2", "Offline HTTP, FTP and BT downloads on the router",
				"Download while the phone sleeps", "Faster task list", allModels, 300 * 1024, 1, "2015-03-02 10:00:00");
		addApp(2, "迅雷远程下载", "1.2.0.0", "Xunlei", "Remote downloads through a Xunlei account",
				"Bind the router to Xunlei", "First release", allModels, 2 * 1024 * 1024, 2, "2015-04-10 09:30:00");
		addApp(3, "DLNA Media Server", "1.0.0.0", "minidlna", "Shares the USB disk with TVs",
				"Play router files on the TV", "First release", allModels, 500 * 1024, 3, "2015-01-20 16:00:00");
		addApp(10, "Dragon Eye", "2.0.0.0", "camera", "Watches the home through router cameras",
				"Camera recording on the USB disk", "Recording plans", Arrays.asList("Y1S", "RY02"), 1024 * 1024, 4,
				"2015-05-05 12:00:00");
	}

	public synchronized App addApp(int id, String name, String versionName, String author, String introduction,
			String recommendation, String changelog, List<String> models, int payloadSize, int seqId,
			String uploadDatetime) {
		App app = new App();
		app.id = id;
		app.name = name;
		app.versionName = versionName;
		app.author = author;
		app.introduction = introduction;
		app.recommendation = recommendation;
		app.changelog = changelog;
		app.models = models;
		app.payloadSize = payloadSize;
		app.seqId = seqId;
		app.uploadDatetime = uploadDatetime;
		apps.put(id, app);
		return app;
	}

	public synchronized App getApp(int id) {
		return apps.get(id);
	}

	public static PluginCatalogServer start() throws IOException {
		PluginCatalogServer catalog = new PluginCatalogServer();
		catalog.listen();
		System.setProperty(PROPERTY_APPS_SERVER, catalog.baseUrl);
		System.setProperty(PROPERTY_PLUGINS_SERVER, catalog.baseUrl);
		return catalog;
	}

	public void stop() {
		server.stop(0);
		if (baseUrl.equals(System.getProperty(PROPERTY_APPS_SERVER))) {
			System.clearProperty(PROPERTY_APPS_SERVER);
		}
		if (baseUrl.equals(System.getProperty(PROPERTY_PLUGINS_SERVER))) {
			System.clearProperty(PROPERTY_PLUGINS_SERVER);
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	private void listen() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body;
				String contentType = "application/json";
				int code = 200;
				try {
					String path = exchange.getRequestURI().getPath();
					Map<String, String> params = parseParams(exchange.getRequestURI().getRawQuery());
					byte[] requestBody = RouterServer.readAll(exchange.getRequestBody());
					if (requestBody.length > 0) {
						params.putAll(parseParams(new String(requestBody, "UTF-8")));
					}
					if (path.equals("/router/getAppList")) {
						body = getAppList(params).getBytes("UTF-8");
					} else if (path.equals("/router/index.php")) {
						body = index(params).getBytes("UTF-8");
					} else if (path.equals("/vercheck/get.php")) {
						body = versionCheck(params).getBytes("UTF-8");
					} else if (path.startsWith("/packages/") && path.endsWith(".ipk")) {
						App app = getApp(Integer.parseInt(path.substring(10, path.length() - 4)));
						body = app == null ? null : packageOf(app, !exchange.getRequestMethod().equals("HEAD"));
						contentType = "application/octet-stream";
					} else if (path.startsWith("/icons/") && path.endsWith(".png")) {
						body = icon(Integer.parseInt(path.substring(7, path.length() - 4)));
						contentType = "image/png";
					} else {
						body = null;
					}
				} catch (Exception e) {
					body = null;
				}
				if (body == null) {
					code = 404;
					body = "not found".getBytes("UTF-8");
					contentType = "text/plain";
				}
				exchange.getResponseHeaders().set("Content-Type", contentType);
				if (exchange.getRequestMethod().equals("HEAD")) {
					exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
					exchange.sendResponseHeaders(code, -1);
					exchange.close();
					return;
				}
				exchange.sendResponseHeaders(code, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(RouterServer.daemonThreads()));
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static Map<String, String> parseParams(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.length() == 0) {
			return params;
		}
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	/** The package: a manifest line, then the plugin's files (deterministic bytes here). */
	private synchronized byte[] packageOf(App app, boolean isDownload) throws JSONException, IOException {
		if (isDownload) {
			app.downloadCount++;
		}
		JSONObject manifest = new JSONObject();
		manifest.put("id", app.id);
		manifest.put("name", app.name);
		manifest.put("version_name", app.versionName);
		manifest.put("version_code", app.versionCode());
		manifest.put("info", app.introduction);
		manifest.put("author", app.author);
		manifest.put("icon", baseUrl + "/icons/" + app.id + ".png");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write((manifest.toString() + "\n").getBytes("UTF-8"));
		byte[] payload = new byte[app.payloadSize];
		long seed = app.id * 31L + app.versionName.hashCode();
		for (int i = 0; i < payload.length; i++) {
			seed = seed * 6364136223846793005L + 1442695040888963407L;
			payload[i] = (byte) (seed >>> 56);
		}
		bytes.write(payload);
		return bytes.toByteArray();
	}

	private boolean supports(App app, String model) {
		if (model == null) {
			return false;
		}
		for (String supported : app.models) {
			if (supported.equalsIgnoreCase(model)) {
				return true;
			}
		}
		return false;
	}

	private synchronized String getAppList(Map<String, String> params) throws JSONException, IOException {
		JSONObject reply = new JSONObject();
		reply.put("api_version", params.containsKey("api_version") ? params.get("api_version") : "1.0.0.2");
		String platform = params.get("platform");
		JSONArray list = new JSONArray();
		int from = parseInt(params.get("from"), 0);
		int to = parseInt(params.get("to"), Integer.MAX_VALUE);
		int total = 0;
		if (platform == null || platform.length() == 0 || "null".equals(platform)) {
			reply.put("errorcode", 1);
		} else {
			reply.put("errorcode", 0);
			for (App app : apps.values()) {
				if (!app.online || !supports(app, platform)) {
					continue;
				}
				if (total >= from && total <= to) {
					byte[] packageBytes = packageOf(app, false);
					JSONObject appJson = new JSONObject();
					appJson.put("id", app.seqId);
					appJson.put("version", app.versionName);
					appJson.put("md5", RouterServer.md5(packageBytes));
					appJson.put("changelog", app.changelog);
					appJson.put("forced", false);
					appJson.put("url", baseUrl + "/packages/" + app.id + ".ipk");
					appJson.put("size", packageBytes.length);
					appJson.put("plan_id", 0);
					appJson.put("app_id", String.valueOf(app.id));
					appJson.put("recommendation", app.recommendation);
					appJson.put("introduction", app.introduction);
					appJson.put("download_count", app.downloadCount);
					appJson.put("top", app.top);
					appJson.put("seq_id", app.seqId);
					appJson.put("official", app.official);
					appJson.put("app_name", app.name);
					appJson.put("author", app.author);
					appJson.put("icon_url", baseUrl + "/icons/" + app.id + ".png");
					appJson.put("upload_datetime", app.uploadDatetime);
					list.put(appJson);
				}
				total++;
			}
		}
		reply.put("from", from);
		reply.put("to", Math.min(to, Math.max(total - 1, 0)));
		reply.put("total_num", total);
		reply.put("apps", list);
		return reply.toString();
	}

	private synchronized String index(Map<String, String> params) throws JSONException, IOException {
		String action = params.get("a");
		JSONObject reply = new JSONObject();
		if ("pluginsformobile".equals(action)) {
			JSONArray list = new JSONArray();
			for (App app : apps.values()) {
				if (supports(app, params.get("support"))) {
					JSONObject appJson = new JSONObject();
					appJson.put("id", app.id);
					appJson.put("size", packageOf(app, false).length);
					appJson.put("versionCode", app.versionCode());
					appJson.put("versionName", app.versionName);
					appJson.put("name", app.name);
					appJson.put("icon", baseUrl + "/icons/" + app.id + ".png");
					appJson.put("desc", app.introduction);
					appJson.put("author", app.author);
					appJson.put("type", 1);
					appJson.put("online", app.online ? 1 : 0);
					list.put(appJson);
				}
			}
			reply.put("List", list);
		} else if ("getAppList".equals(action)) {
			// the app appends the model to showall=1 with no separator
			String showAll = params.get("showall");
			String model = showAll != null && showAll.startsWith("1") ? showAll.substring(1) : null;
			JSONArray list = new JSONArray();
			for (App app : apps.values()) {
				if (app.online && (model == null || model.length() == 0 || supports(app, model))) {
					list.put(appSummary(app));
				}
			}
			reply.put("errorcode", 0);
			reply.put("app_list", list);
		} else if ("getAppInfo".equals(action)) {
			App app = apps.get(parseInt(params.get("app_id"), -1));
			if (app == null) {
				reply.put("errorcode", 2);
			} else {
				byte[] packageBytes = packageOf(app, false);
				JSONObject appJson = appSummary(app);
				appJson.put("official", app.official);
				appJson.put("size", packageBytes.length);
				appJson.put("md5", RouterServer.md5(packageBytes));
				appJson.put("upload_datetime", app.uploadDatetime);
				appJson.put("author", app.author);
				appJson.put("introduction", app.introduction);
				appJson.put("changelog", app.changelog);
				appJson.put("url", baseUrl + "/packages/" + app.id + ".ipk");
				reply.put("errorcode", 0);
				reply.put("app_list", new JSONArray().put(appJson));
			}
		} else {
			reply.put("errorcode", 1);
		}
		return reply.toString();
	}

	private JSONObject appSummary(App app) throws JSONException {
		JSONObject appJson = new JSONObject();
		appJson.put("seq_id", app.seqId);
		appJson.put("app_id", app.id);
		appJson.put("version", app.versionName);
		appJson.put("app_name", app.name);
		appJson.put("icon_url", baseUrl + "/icons/" + app.id + ".png");
		appJson.put("recommendation", app.recommendation);
		appJson.put("download_count", app.downloadCount);
		appJson.put("top", app.top);
		return appJson;
	}

	/**
	 * -1: the plugin on the router is too old for this app; -2: the app is too old for the plugin;
	 * 0: they work together; 1: unknown plugin.
	 */
	private synchronized String versionCheck(Map<String, String> params) throws JSONException {
		JSONObject request = new JSONObject(params.get("para"));
		JSONArray results = new JSONArray();
		JSONArray list = request.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			int pluginId = item.getInt("plugin_id");
			App app = apps.get(pluginId);
			int result;
			if (app == null) {
				result = 1;
			} else if (RouterServer.compareVersion(item.getString("plugin_version"), app.minPluginVersion) < 0) {
				result = -1;
			} else if (RouterServer.compareVersion(item.getString("app_version"), app.minAppVersion) < 0) {
				result = -2;
			} else {
				result = 0;
			}
			results.put(new JSONObject().put("plugin_id", pluginId).put("result", result));
		}
		JSONObject reply = new JSONObject();
		reply.put("platform", request.getInt("platform"));
		reply.put("list", results);
		return reply.toString();
	}

	private static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** A 16x16 PNG in a colour taken from the app id. */
	private static byte[] icon(int id) throws IOException {
		int size = 16;
		int color = (id * 0x9E3779B1) & 0xffffff;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(color >> 16);
				raw.write(color >> 8);
				raw.write(color);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeInt(header, size);
		writeInt(header, size);
		header.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", compressed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		writeInt(png, data.length);
		byte[] typeBytes = type.getBytes("US-ASCII");
		png.write(typeBytes);
		png.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(png, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}
}
