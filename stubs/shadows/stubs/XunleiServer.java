// Stand-in for the Xunlei remote-download server that xunlei_lib's RemoteDownloadAPI talks to (outside.md B6):
// /auth/login (the login page shown in the WebView; a good login redirects to the app's redirect_uri with a one-
// time code), /auth/token (code to access_token), /device/list (the download devices bound to the token's
// account) and /device/bind (binds a device by the activation key its Xunlei plugin shows).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Xunlei remote-download server that xunlei_lib's RemoteDownloadAPI talks to
 * (outside.md B6): /auth/login (the login page shown in the WebView; a good login redirects to
 * the app's redirect_uri with a one-time code), /auth/token (code to access_token),
 * /device/list (the download devices bound to the token's account) and /device/bind (binds a
 * device by the activation key its Xunlei plugin shows). It keeps accounts, codes, tokens and
 * bindings; the router stand-in registers its activation key here, and asks here whether it is
 * bound.
 *
 * A test points the app at it with start(), which sets the system property
 * xcloud.xunlei.server (RemoteDownloadAPI.PROPERTY_SERVER) to "http://127.0.0.1:port";
 * authorize(...) plays the user who logs in on the page and returns the redirect URL.
 */
public class XunleiServer {
	public static final String PROPERTY_SERVER = "xcloud.xunlei.server";

	// activation keys shown by download devices, and the peer id each one stands for
	private static final Map<String, String> activeKeys = new HashMap<String, String>();
	// peer id -> account it is bound to
	private static final Map<String, String> boundPeers = new HashMap<String, String>();

	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();

	private HttpServer server;
	private String baseUrl;

	public XunleiServer() {
		accounts.put("xunlei_user", "xunlei_pass");
	}

	public static XunleiServer start() throws IOException {
		XunleiServer xunleiServer = new XunleiServer();
		xunleiServer.listen();
		System.setProperty(PROPERTY_SERVER, xunleiServer.baseUrl);
		return xunleiServer;
	}

	public void stop() {
		server.stop(0);
		if (baseUrl.equals(System.getProperty(PROPERTY_SERVER))) {
			System.clearProperty(PROPERTY_SERVER);
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public synchronized void addAccount(String userName, String password) {
		accounts.put(userName, password);
	}

	/** Called by a download device when it shows an activation key. */
	public static void registerActiveKey(String key, String pid) {
		synchronized (activeKeys) {
			activeKeys.put(key, pid);
		}
	}

	public static boolean isBound(String pid) {
		synchronized (activeKeys) {
			return boundPeers.containsKey(pid);
		}
	}

	/** Binds a peer to an account directly, as if done from another phone. */
	public static void bindPeer(String pid, String userName) {
		synchronized (activeKeys) {
			boundPeers.put(pid, userName);
		}
	}

	/**
	 * Logs in on the page at authUrl as the user would and returns the URL the page redirects to.
	 */
	public static String authorize(String authUrl, String userName, String password) throws IOException {
		URL url = new URL(authUrl);
		HttpURLConnection page = (HttpURLConnection) url.openConnection();
		RouterServer.readAll(page.getInputStream());
		Map<String, String> params = PluginCatalogServer.parseParams(url.getQuery());
		HttpURLConnection login = (HttpURLConnection) new URL(url.getProtocol() + "://" + url.getAuthority()
				+ url.getPath()).openConnection();
		login.setInstanceFollowRedirects(false);
		login.setRequestMethod("POST");
		login.setDoOutput(true);
		String form = "username=" + URLEncoder.encode(userName, "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8") + "&client_id="
				+ URLEncoder.encode(String.valueOf(params.get("client_id")), "UTF-8") + "&redirect_uri="
				+ URLEncoder.encode(String.valueOf(params.get("redirect_uri")), "UTF-8");
		OutputStream out = login.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		if (login.getResponseCode() != 302) {
			return null;
		}
		return login.getHeaderField("Location");
	}

	private void listen() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				Map<String, String> params = PluginCatalogServer.parseParams(exchange.getRequestURI().getRawQuery());
				params.putAll(PluginCatalogServer.parseParams(new String(RouterServer.readAll(exchange
						.getRequestBody()), "UTF-8")));
				int code = 200;
				String contentType = "application/json;charset=utf-8";
				String body;
				try {
					if (path.equals("/auth/login")) {
						contentType = "text/html;charset=utf-8";
						if (exchange.getRequestMethod().equals("POST")) {
							String location = login(params);
							if (location != null) {
								exchange.getResponseHeaders().set("Location", location);
								code = 302;
								body = "";
							} else {
								body = loginPage(params, true);
							}
						} else {
							body = loginPage(params, false);
						}
					} else if (path.equals("/auth/token")) {
						body = token(params);
					} else if (path.equals("/device/list")) {
						body = deviceList(params);
					} else if (path.equals("/device/bind")) {
						body = bind(params);
					} else {
						code = 404;
						body = error(404, "not found");
					}
				} catch (JSONException e) {
					code = 500;
					body = "";
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", contentType);
				exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(RouterServer.daemonThreads()));
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private String loginPage(Map<String, String> params, boolean isFailed) {
		return "<html><body>" + (isFailed ? "<p>Wrong account or password</p>" : "")
				+ "<form method=\"post\" action=\"/auth/login\">"
				+ "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
				+ "<input type=\"hidden\" name=\"client_id\" value=\"" + params.get("client_id") + "\"/>"
				+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + params.get("redirect_uri") + "\"/>"
				+ "<input type=\"submit\"/></form></body></html>";
	}

	private synchronized String login(Map<String, String> params) {
		String userName = params.get("username");
		String redirectUri = params.get("redirect_uri");
		if (userName == null || redirectUri == null || !accounts.containsKey(userName)
				|| !accounts.get(userName).equals(params.get("password"))) {
			return null;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, userName);
		return redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
	}

	private synchronized String token(Map<String, String> params) throws JSONException {
		String userName = codes.remove(params.get("code"));
		if (userName == null) {
			return error(2, "invalid code");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, userName);
		return new JSONObject().put("rtn", 0).put("access_token", token).toString();
	}

	private synchronized String deviceList(Map<String, String> params) throws JSONException {
		String userName = tokens.get(params.get("access_token"));
		if (userName == null) {
			return error(401, "invalid access_token");
		}
		JSONArray peerList = new JSONArray();
		List<String> pids = new ArrayList<String>();
		synchronized (activeKeys) {
			for (Map.Entry<String, String> entry : boundPeers.entrySet()) {
				if (entry.getValue().equals(userName)) {
					pids.add(entry.getKey());
				}
			}
		}
		for (String pid : pids) {
			peerList.put(new JSONObject().put("pid", pid));
		}
		return new JSONObject().put("rtn", 0).put("peerList", peerList).toString();
	}

	private synchronized String bind(Map<String, String> params) throws JSONException {
		String userName = tokens.get(params.get("access_token"));
		if (userName == null) {
			return error(401, "invalid access_token");
		}
		synchronized (activeKeys) {
			String pid = activeKeys.get(params.get("key"));
			if (pid == null) {
				return error(3, "unknown activation key");
			}
			String owner = boundPeers.get(pid);
			if (owner != null && !owner.equals(userName)) {
				return error(4, "device bound to another account");
			}
			boundPeers.put(pid, userName);
		}
		return new JSONObject().put("rtn", 0).toString();
	}

	private static String error(int rtn, String msg) {
		try {
			return new JSONObject().put("rtn", rtn).put("msg", msg).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
