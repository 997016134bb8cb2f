// Stand-in for the head portrait (avatar) server that services.impl.HeadPortraitServiceImpl talks to.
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
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the head portrait (avatar) server that services.impl.HeadPortraitServiceImpl talks
 * to. Its answers are {"Success":bool,"Status":"CHECK_SUCCESS|UPLOAD_SUCCESS|FAILED","Para":str}:
 * <ul>
 * <li>POST /app/headportrait/check (form user, password): the account is checked against the
 * account stand-in (ShadowDTConnection); Para is a one-time upload ticket.</li>
 * <li>POST /app/headportrait/upload (multipart para, file): takes the picture for the ticket's
 * account; Para is the picture's URL.</li>
 * <li>GET /app/headportrait/get?user=: Para is the URL of the user's picture.</li>
 * <li>GET /app/headportrait/file/NAME: the picture.</li>
 * </ul>
 * start() listens on the loopback and sets the system property xcloud.headportrait.server to
 * "http://127.0.0.1:port".
 */
public class HeadPortraitServer {
	public static final String PROPERTY_SERVER = "xcloud.headportrait.server";

	/** ticket -> account */
	private final Map<String, String> tickets = new HashMap<String, String>();
	/** account (lower case) -> picture */
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

	private HttpServer server;
	private String baseUrl;

	public static HeadPortraitServer start() throws IOException {
		HeadPortraitServer headPortraitServer = new HeadPortraitServer();
		headPortraitServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		headPortraitServer.baseUrl = "http://127.0.0.1:" + headPortraitServer.server.getAddress().getPort();
		headPortraitServer.server.createContext("/app/headportrait/", headPortraitServer.new Handler());
		headPortraitServer.server.start();
		System.setProperty(PROPERTY_SERVER, headPortraitServer.baseUrl);
		return headPortraitServer;
	}

	public void stop() {
		server.stop(0);
		if (baseUrl.equals(System.getProperty(PROPERTY_SERVER))) {
			System.clearProperty(PROPERTY_SERVER);
		}
	}

	/** The picture the user uploaded last, or null. */
	public synchronized byte[] getPicture(String userName) {
		return pictures.get(userName.toLowerCase());
	}

	private class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String path = exchange.getRequestURI().getPath();
				byte[] body = readAll(exchange.getRequestBody());
				if (path.equals("/app/headportrait/check")) {
					Map<String, String> form = parseForm(new String(body, "UTF-8"));
					reply(exchange, check(form.get("user"), form.get("password")));
				} else if (path.equals("/app/headportrait/upload")) {
					reply(exchange, upload(exchange.getRequestHeaders().getFirst("Content-Type"), body));
				} else if (path.equals("/app/headportrait/get")) {
					String user = parseForm(exchange.getRequestURI().getRawQuery()).get("user");
					reply(exchange, user != null && getPicture(user) != null ? answer(true, "UPLOAD_SUCCESS", urlOf(user))
							: answer(false, "FAILED", null));
				} else if (path.startsWith("/app/headportrait/file/")) {
					String name = URLDecoder.decode(path.substring("/app/headportrait/file/".length()), "UTF-8");
					byte[] picture = name.endsWith(".png") ? getPicture(name.substring(0, name.length() - 4)) : null;
					send(exchange, picture == null ? 404 : 200, "image/png", picture == null ? new byte[0] : picture);
				} else {
					send(exchange, 404, "text/plain", new byte[0]);
				}
			} finally {
				exchange.close();
			}
		}
	}

	private synchronized String check(String user, String password) {
		if (user == null || !ShadowDTConnection.checkAccount(user, password)) {
			return answer(false, "FAILED", null);
		}
		String ticket = UUID.randomUUID().toString();
		tickets.put(ticket, user);
		return answer(true, "CHECK_SUCCESS", ticket);
	}

	private synchronized String upload(String contentType, byte[] body) throws IOException {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return answer(false, "FAILED", null);
		}
		Map<String, byte[]> parts = parseMultipart(body, contentType.substring(at + "boundary=".length()));
		String ticket = parts.containsKey("para") ? new String(parts.get("para"), "UTF-8") : null;
		String user = ticket == null ? null : tickets.remove(ticket);
		byte[] file = parts.get("file");
		if (user == null || file == null || file.length == 0) {
			return answer(false, "FAILED", null);
		}
		pictures.put(user.toLowerCase(), file);
		return answer(true, "UPLOAD_SUCCESS", urlOf(user));
	}

	private String urlOf(String user) throws IOException {
		return baseUrl + "/app/headportrait/file/" + URLEncoder.encode(user.toLowerCase(), "UTF-8") + ".png";
	}

	private static String answer(boolean isSuccess, String status, String para) {
		JSONObject json = new JSONObject();
		try {
			json.put("Success", isSuccess);
			json.put("Status", status);
			if (para != null) {
				json.put("Para", para);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	private static void reply(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json; charset=UTF-8", json.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static Map<String, String> parseForm(String query) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		if (query == null) {
			return form;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** The parts of a multipart/form-data body by field name. */
	private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] delimiter = ("--" + boundary).getBytes("UTF-8");
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), headStart);
			int next = indexOf(body, delimiter, headStart);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, headStart, headEnd - headStart, "UTF-8");
			int nameAt = head.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = head.substring(nameAt + 6, head.indexOf('"', nameAt + 6));
				// the data ends before the CRLF that precedes the next delimiter
				parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
