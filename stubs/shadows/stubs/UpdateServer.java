// Stand-in for the app's own servers (outside.md B5): the update server (GET /app/update-nan.html with
// L=cn|tw|en gives the latest version as {"data":{"version","text","down"}}; GET /app/forceupdate.html with L
// and version gives a forced update as {"data":{"version","text", "down","size"}}, or an empty data when none is
// needed), the statistics server (POST /app/accessStatistic.html with version, access and platform, kept for the
// test to read) and the banner server (POST /app/androidbanner.html with L and Type=1 gives {"md5","url"} of the
// welcome background for that language, both empty when there is none).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own servers (outside.md B5): the update server (GET /app/update-nan.html
 * with L=cn|tw|en gives the latest version as {"data":{"version","text","down"}}; GET
 * /app/forceupdate.html with L and version gives a forced update as {"data":{"version","text",
 * "down","size"}}, or an empty data when none is needed), the statistics server (POST
 * /app/accessStatistic.html with version, access and platform, kept for the test to read) and the
 * banner server (POST /app/androidbanner.html with L and Type=1 gives {"md5","url"} of the
 * welcome background for that language, both empty when there is none). It also serves the APK
 * the update points to (/app/xCloud.apk) and the banner images (/banner/L.png).
 *
 * A test points the app at it with start(), which sets the system properties xcloud.update.server
 * (CheckServerInfoUtil.PROPERTY_UPDATE_SERVER), xcloud.statistic.server
 * (VersionUpdater.PROPERTY_STATISTIC_SERVER) and xcloud.banner.server
 * (WelecomeBackgroundUtil.PROPERTY_BANNER_SERVER) to "http://127.0.0.1:port". The latest version
 * is 0.0.0.1 (the version the manifest gives the app) until setLatestVersion is called.
 */
public class UpdateServer {
	public static final String PROPERTY_UPDATE_SERVER = "xcloud.update.server";
	public static final String PROPERTY_STATISTIC_SERVER = "xcloud.statistic.server";
	public static final String PROPERTY_BANNER_SERVER = "xcloud.banner.server";
	private static final String[] PROPERTIES = { PROPERTY_UPDATE_SERVER, PROPERTY_STATISTIC_SERVER,
			PROPERTY_BANNER_SERVER };

	private String latestVersion = "0.0.0.1";
	private String latestText = "";
	private String forceVersion;
	private String forceText;
	private byte[] apk = new byte[0];
	private final Map<String, byte[]> banners = new HashMap<String, byte[]>();
	private final List<Map<String, String>> statistics = new ArrayList<Map<String, String>>();

	private HttpServer server;
	private String baseUrl;

	public static UpdateServer start() throws IOException {
		UpdateServer updateServer = new UpdateServer();
		updateServer.listen();
		for (String property : PROPERTIES) {
			System.setProperty(property, updateServer.baseUrl);
		}
		return updateServer;
	}

	public void stop() {
		server.stop(0);
		for (String property : PROPERTIES) {
			if (baseUrl.equals(System.getProperty(property))) {
				System.clearProperty(property);
			}
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** The version the update server offers, as "1.0.0.2" or "1002", and its release notes. */
	public synchronized void setLatestVersion(String version, String text) {
		latestVersion = version;
		latestText = text;
	}

	/** A version the app must update to before it may run; null for none. */
	public synchronized void setForceUpdate(String version, String text) {
		forceVersion = version;
		forceText = text;
	}

	/** The package downloaded by an update. */
	public synchronized void setApk(byte[] apk) {
		this.apk = apk;
	}

	/** The welcome background for a language parameter (cn, tw or en); null removes it. */
	public synchronized void setBanner(String language, byte[] image) {
		if (image == null) {
			banners.remove(language);
		} else {
			banners.put(language, image);
		}
	}

	/** The parameters of each statistics report received, in order. */
	public synchronized List<Map<String, String>> getStatistics() {
		return new ArrayList<Map<String, String>>(statistics);
	}

	private void listen() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				Map<String, String> params = parseParams(exchange.getRequestURI().getRawQuery());
				params.putAll(parseParams(new String(readAll(exchange.getRequestBody()), "UTF-8")));
				int code = 200;
				String contentType = "application/json;charset=utf-8";
				byte[] body;
				try {
					if (path.equals("/app/update-nan.html")) {
						body = latest().getBytes("UTF-8");
					} else if (path.equals("/app/forceupdate.html")) {
						body = force().getBytes("UTF-8");
					} else if (path.equals("/app/accessStatistic.html")) {
						synchronized (UpdateServer.this) {
							statistics.add(params);
						}
						body = "{\"result\":1}".getBytes("UTF-8");
					} else if (path.equals("/app/androidbanner.html")) {
						body = banner(params.get("L")).getBytes("UTF-8");
					} else if (path.equals("/app/xCloud.apk")) {
						contentType = "application/vnd.android.package-archive";
						synchronized (UpdateServer.this) {
							body = apk;
						}
					} else if (path.startsWith("/banner/") && path.endsWith(".png")
							&& bannerImage(path.substring(8, path.length() - 4)) != null) {
						contentType = "image/png";
						body = bannerImage(path.substring(8, path.length() - 4));
					} else {
						code = 404;
						body = new byte[0];
					}
				} catch (JSONException e) {
					code = 500;
					body = new byte[0];
				}
				exchange.getResponseHeaders().set("Content-Type", contentType);
				exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "update-server");
				thread.setDaemon(true);
				return thread;
			}
		}));
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private synchronized String latest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("version", latestVersion);
		data.put("text", latestText);
		data.put("down", baseUrl + "/app/xCloud.apk");
		return new JSONObject().put("data", data).toString();
	}

	private synchronized String force() throws JSONException {
		if (forceVersion == null) {
			return new JSONObject().put("data", "").toString();
		}
		JSONObject data = new JSONObject();
		data.put("version", forceVersion);
		data.put("text", forceText);
		data.put("down", baseUrl + "/app/xCloud.apk");
		data.put("size", apk.length);
		return new JSONObject().put("data", data).toString();
	}

	private synchronized String banner(String language) throws JSONException {
		byte[] image = language == null ? null : banners.get(language);
		JSONObject result = new JSONObject();
		result.put("md5", image == null ? "" : md5(image));
		result.put("url", image == null ? "" : baseUrl + "/banner/" + language + ".png");
		return result.toString();
	}

	private synchronized byte[] bannerImage(String language) {
		return banners.get(language);
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseParams(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null || query.length() == 0) {
			return params;
		}
		for (String pair : query.split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				params.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
						URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
