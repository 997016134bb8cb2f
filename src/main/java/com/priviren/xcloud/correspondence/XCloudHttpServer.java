/*
 * Serves registered files over a small HTTP/1.1 server kept in one process-wide instance.
 * getLocalHttpDownloadUrlByPath registers a route-plus-path key, starts the server if it is not
 * running and builds the URL. An accept thread then gives each connection to its own thread, where
 * handle parses one request, checks the key and answers through serveLocal or serveRemote before
 * closing the socket. Both serve paths turn the requested range into a first and last byte with
 * resolveRange and write the head before any body.
 */
package com.priviren.xcloud.correspondence;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.XLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 本地HTTP服务
 * <p>
 * Serves files over HTTP so that players and renderers can fetch them by URL:
 * /local?path=... gives a file of the phone, /remote?path=... a file of the connected device,
 * read through the device link. GET and HEAD are answered, with a single byte range when the
 * client asks for one. URLs name the phone's Wi-Fi address, so that renderers on the home network
 * reach it (the loopback address without Wi-Fi), and the server accepts connections on every
 * address; the setting xcloud.http.host overrides both. The port comes from xcloud.http.port
 * (default a free port, kept across restarts while it is free).
 */
public class XCloudHttpServer {

	private static final String TAG = "XCloudHttpServer";
	/**
	 * Matched exactly against the part of the request target before '?', so /local/ or /LOCAL gets
	 * 404. The same constant also begins every key in servedPaths.
	 */
	private static final String PATH_LOCAL = "/local";
	private static final String PATH_REMOTE = "/remote";
	/**
	 * 读取远程文件时每次请求的大小
	 */
	private static final int REMOTE_BLOCK_SIZE = 64 * 1024;

	private static XCloudHttpServer instance;

	private ServerSocket serverSocket;
	private Thread acceptThread;
	/**
	 * Starts at the xcloud.http.port setting or 0, where 0 lets bind choose. After each start it
	 * holds the port actually bound, and stop leaves it as it is.
	 */
	private int port = Integer.getInteger("xcloud.http.port", 0);
	/**
	 * 已发布的地址（路由 + "?" + 路径），只有这些文件会被提供
	 */
	private final Set<String> servedPaths = Collections.synchronizedSet(new HashSet<String>());

	private XCloudHttpServer() {
	}

	public static synchronized XCloudHttpServer getInstance() {
		if (instance == null) {
			instance = new XCloudHttpServer();
		}
		return instance;
	}

	/**
	 * Called each time a URL is built or logged. After a change of network, new URLs name the new
	 * address while URLs handed out earlier keep the old one.
	 */
	private static String getHost() {
		String wifiAddress = SystemUtil.getWifiIpAddress(Global.getInstance().getApplicationContext());
		return System.getProperty("xcloud.http.host", wifiAddress != null ? wifiAddress : "127.0.0.1");
	}

	/**
	 * 启动服务，已在运行时直接返回true
	 */
	public synchronized boolean start() {
		if (serverSocket != null && !serverSocket.isClosed()) {
			return true;
		}
		try {
			final ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			String setHost = System.getProperty("xcloud.http.host");
			InetAddress bindAddress = setHost != null ? InetAddress.getByName(setHost) : null;
			try {
				socket.bind(new InetSocketAddress(bindAddress, port));
			} catch (IOException e) {
				// The kept port is still held by connections of the last run: take a free one.
				socket.bind(new InetSocketAddress(bindAddress, 0));
			}
			// The first start picks the port; later starts keep it while it is free, so earlier
			// URLs stay valid.
			port = socket.getLocalPort();
			serverSocket = socket;
			// The loop tests the local socket, not the field, so after stop and a new start the
			// old loop still ends on its own closed socket.
			acceptThread = new Thread("XCloudHttpServer") {
				@Override
				public void run() {
					while (!socket.isClosed()) {
						try {
							final Socket client = socket.accept();
							Thread clientThread = new Thread("XCloudHttpServer-client") {
								@Override
								public void run() {
									handle(client);
								}
							};
							clientThread.setDaemon(true);
							clientThread.start();
						} catch (IOException e) {
							// Closing the server socket ends the loop.
						}
					}
				}
			};
			acceptThread.setDaemon(true);
			acceptThread.start();
			XLog.d(TAG, "http server started at " + getHost() + ":" + port);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			serverSocket = null;
			return false;
		}
	}

	/**
	 * 停止服务
	 */
	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// port is not cleared, so the next start first tries the same port and URLs handed out
			// earlier keep working.
			serverSocket = null;
			acceptThread = null;
		}
	}

	/**
	 * 得到文件的本地HTTP下载地址
	 * 
	 * @param absPath 文件的绝对路径
	 * @param isRemote true为已连接设备上的文件，false为本机文件
	 */
	public static String getLocalHttpDownloadUrlByPath(String absPath, boolean isRemote) {
		XCloudHttpServer server = getInstance();
		// The key uses the raw path, the same form handle gets after URL decoding. It is never
		// removed, so once a URL has been handed out its file stays servable for the life of the
		// process.
		server.servedPaths.add((isRemote ? PATH_REMOTE : PATH_LOCAL) + "?" + absPath);
		server.start();
		String encodedPath;
		try {
			// For example /sdcard/My Song.mp3 becomes %2Fsdcard%2FMy+Song.mp3, and URLDecoder in
			// handle turns the '+' back into a space.
			encodedPath = URLEncoder.encode(absPath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedPath = absPath;
		}
		return "http://" + getHost() + ":" + server.port + (isRemote ? PATH_REMOTE : PATH_LOCAL)
				+ "?path=" + encodedPath;
	}

	private void handle(Socket client) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			String requestLine = reader.readLine();
			if (requestLine == null) {
				return;
			}
			long rangeStart = -1;
			long rangeEnd = -1;
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
					String value = line.substring(colon + 1).trim();
					// A list of ranges, marked by a comma, is not handled, so the request is
					// answered as a whole-file request with 200.
					if (value.startsWith("bytes=") && value.indexOf(',') < 0) {
						// The -1 limit keeps an empty last part: bytes=500- gives [500, ''],
						// bytes=-200 gives ['', 200] and bytes=0-99 gives [0, 99].
						String[] range = value.substring(6).split("-", -1);
						try {
							rangeStart = range[0].length() > 0 ? Long.parseLong(range[0]) : -1;
							rangeEnd = range.length > 1 && range[1].length() > 0 ? Long.parseLong(range[1]) : -1;
						} catch (NumberFormatException e) {
							rangeStart = -1;
							rangeEnd = -1;
						}
					}
				}
			}
			String[] parts = requestLine.split(" ");
			OutputStream out = client.getOutputStream();
			if (parts.length < 2 || !("GET".equals(parts[0]) || "HEAD".equals(parts[0]))) {
				writeHead(out, "405 Method Not Allowed", null, 0, null);
				return;
			}
			boolean isHead = "HEAD".equals(parts[0]);
			String target = parts[1];
			int query = target.indexOf('?');
			String route = query < 0 ? target : target.substring(0, query);
			String path = null;
			if (query >= 0) {
				for (String param : target.substring(query + 1).split("&")) {
					if (param.startsWith("path=")) {
						path = URLDecoder.decode(param.substring(5), "UTF-8");
					}
				}
			}
			if (path == null) {
				writeHead(out, "400 Bad Request", null, 0, null);
			} else if (!servedPaths.contains(route + "?" + path)) {
				writeHead(out, "404 Not Found", null, 0, null);
			} else if (PATH_LOCAL.equals(route)) {
				serveLocal(out, path, rangeStart, rangeEnd, isHead);
			} else if (PATH_REMOTE.equals(route)) {
				serveRemote(out, path, rangeStart, rangeEnd, isHead);
			} else {
				writeHead(out, "404 Not Found", null, 0, null);
			}
			out.flush();
		} catch (IOException e) {
			// The client went away.
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void serveLocal(OutputStream out, String path, long rangeStart, long rangeEnd, boolean isHead)
			throws IOException {
		File file = new File(path);
		if (!file.isFile()) {
			writeHead(out, "404 Not Found", null, 0, null);
			return;
		}
		long length = file.length();
		long[] range = resolveRange(length, rangeStart, rangeEnd);
		if (range == null) {
			writeHead(out, "416 Range Not Satisfiable", null, 0, "bytes */" + length);
			return;
		}
		// Partial is decided by what the client asked for, not by what was resolved. bytes=0- on a
		// 1000-byte file gets 206 with Content-Range bytes 0-999/1000.
		boolean isPartial = rangeStart >= 0 || rangeEnd >= 0;
		writeHead(out, isPartial ? "206 Partial Content" : "200 OK", contentType(path), range[1] - range[0] + 1,
				isPartial ? "bytes " + range[0] + "-" + range[1] + "/" + length : null);
		// For an empty file with no Range, resolveRange gives {0, -1}, so Content-Length is 0 and
		// no body is sent.
		if (isHead || length == 0) {
			return;
		}
		RandomAccessFile input = new RandomAccessFile(file, "r");
		try {
			input.seek(range[0]);
			byte[] buffer = new byte[8192];
			long left = range[1] - range[0] + 1;
			while (left > 0) {
				int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
				// End of file comes before left reaches 0 only if the file shrank after its length
				// was read, and the loop then stops.
				if (read < 0) {
					break;
				}
				out.write(buffer, 0, read);
				left -= read;
			}
		} finally {
			input.close();
		}
	}

	private void serveRemote(OutputStream out, String path, long rangeStart, long rangeEnd, boolean isHead)
			throws IOException {
		// A negative result from askDownload is taken as an unavailable file. Otherwise it is used
		// as the file length for the range checks.
		long length = ConnectionUtil.askDownload(path, "", 0);
		if (length < 0) {
			writeHead(out, "404 Not Found", null, 0, null);
			return;
		}
		long[] range = resolveRange(length, rangeStart, rangeEnd);
		if (range == null) {
			writeHead(out, "416 Range Not Satisfiable", null, 0, "bytes */" + length);
			return;
		}
		boolean isPartial = rangeStart >= 0 || rangeEnd >= 0;
		if (range[0] > 0) {
			// 从请求的位置重新开始读取
			length = ConnectionUtil.askDownload(path, "", range[0]);
			// length now holds what askDownload returned for offset range[0]. That value is the
			// total in Content-Range and is what the zero check below tests.
			if (length < 0) {
				writeHead(out, "404 Not Found", null, 0, null);
				return;
			}
		}
		writeHead(out, isPartial ? "206 Partial Content" : "200 OK", contentType(path), range[1] - range[0] + 1,
				isPartial ? "bytes " + range[0] + "-" + range[1] + "/" + length : null);
		if (isHead || length == 0) {
			return;
		}
		long left = range[1] - range[0] + 1;
		while (left > 0) {
			// Blocks are at most 64 KiB, and left shrinks by the bytes actually received. A
			// 150000-byte range is asked for as 65536, 65536 and then 18928 bytes.
			byte[] data = ConnectionUtil.download(path, (int) Math.min(REMOTE_BLOCK_SIZE, left));
			if (data == null || data.length == 0) {
				break;
			}
			out.write(data);
			left -= data.length;
		}
	}

	/**
	 * Gives {first, last} byte of the answer, or null when the range lies outside the file.
	 */
	private static long[] resolveRange(long length, long rangeStart, long rangeEnd) {
		// For a 1000-byte file: no range gives {0, 999}; bytes=500- gives {500, 999};
		// bytes=900-2000 is clipped to {900, 999}; bytes=-200 gives {800, 999}; bytes=1000- and
		// bytes=-0 both give null.
		if (rangeStart < 0 && rangeEnd < 0) {
			return new long[] { 0, length - 1 };
		}
		long first;
		long last;
		if (rangeStart < 0) {
			// bytes=-N: the last N bytes
			first = Math.max(0, length - rangeEnd);
			last = length - 1;
		} else {
			first = rangeStart;
			last = rangeEnd < 0 || rangeEnd >= length ? length - 1 : rangeEnd;
		}
		// first > last also covers a reversed range such as bytes=600-500, which is answered with
		// 416.
		if (first >= length || first > last) {
			return null;
		}
		return new long[] { first, last };
	}

	private static String contentType(String path) {
		// Only the file name is used, never the content. A name the JDK file name map does not
		// know gets application/octet-stream.
		String type = URLConnection.guessContentTypeFromName(new File(path).getName());
		return type == null ? "application/octet-stream" : type;
	}

	private static void writeHead(OutputStream out, String status, String contentType, long contentLength,
			String contentRange) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(status).append("\r\n");
		if (contentType != null) {
			head.append("Content-Type: ").append(contentType).append("\r\n");
		}
		// Content-Length is always written, 0 on error answers, so clients know where the response
		// ends even with an empty body.
		head.append("Content-Length: ").append(contentLength).append("\r\n");
		if (contentRange != null) {
			head.append("Content-Range: ").append(contentRange).append("\r\n");
		}
		head.append("Accept-Ranges: bytes\r\n");
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes("UTF-8"));
	}
}
