// Stand-in for the router's webcam: an MJPEG camera on loopback in the manner of mjpg-streamer.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the router's webcam: an MJPEG camera on loopback in the manner of mjpg-streamer.
 * GET /?action=stream answers an HTTP/1.0 multipart/x-mixed-replace stream of JPEG frames, ten a
 * second, each made here and changing with time and frame number; GET /?action=snapshot answers one
 * frame. The app builds the camera address from the device address and port 8801, so start()
 * listens there, on the device address of the DTConnection stand-in (system property
 * xcloud.device.ip, default 127.0.0.1; any 127.x.y.z keeps it on loopback and apart from other
 * runs); a stream ends after ten minutes at the latest, or when the client leaves or the server
 * stops.
 */
public class MjpegCameraServer {

	public static final int DEFAULT_PORT = 8801;
	private static final String BOUNDARY = "boundarydonotcross";
	private static final long FRAME_INTERVAL_MS = 100;
	private static final long MAX_STREAM_MS = 10 * 60 * 1000;
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;

	private ServerSocket serverSocket;
	private volatile boolean running;
	private final AtomicInteger framesServed = new AtomicInteger();

	public static MjpegCameraServer start() throws IOException {
		return start(DEFAULT_PORT);
	}

	/**
	 * @param port 0 for any free port
	 */
	public static MjpegCameraServer start(int port) throws IOException {
		MjpegCameraServer server = new MjpegCameraServer();
		server.serverSocket = new ServerSocket();
		server.serverSocket.setReuseAddress(true);
		server.serverSocket.bind(new InetSocketAddress(
				InetAddress.getByName(System.getProperty("xcloud.device.ip", "127.0.0.1")), port));
		server.running = true;
		Thread acceptThread = new Thread("MjpegCameraServer") {
			@Override
			public void run() {
				server.acceptLoop();
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Frames sent so far, over all clients.
	 */
	public int getFramesServed() {
		return framesServed.get();
	}

	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void acceptLoop() {
		while (running) {
			final Socket client;
			try {
				client = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			Thread thread = new Thread("MjpegCameraServer-client") {
				@Override
				public void run() {
					serve(client);
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void serve(Socket client) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			String requestLine = reader.readLine();
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				// headers are not needed
			}
			OutputStream out = client.getOutputStream();
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			String target = parts.length > 1 ? parts[1] : "";
			if (parts.length < 2 || !"GET".equals(parts[0])) {
				out.write("HTTP/1.0 405 Method Not Allowed\r\n\r\n".getBytes("ISO-8859-1"));
			} else if (target.contains("action=stream")) {
				stream(out);
			} else if (target.contains("action=snapshot")) {
				byte[] jpeg = makeFrame(framesServed.incrementAndGet());
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
						+ "\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(jpeg);
			} else {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
			}
			out.flush();
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void stream(OutputStream out) throws IOException {
		out.write(("HTTP/1.0 200 OK\r\nConnection: close\r\nCache-Control: no-cache\r\n"
				+ "Content-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n--" + BOUNDARY + "\r\n")
				.getBytes("ISO-8859-1"));
		long end = System.currentTimeMillis() + MAX_STREAM_MS;
		while (running && System.currentTimeMillis() < end) {
			byte[] jpeg = makeFrame(framesServed.incrementAndGet());
			out.write(("Content-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\nX-Timestamp: "
					+ System.currentTimeMillis() / 1000.0 + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(jpeg);
			out.write(("\r\n--" + BOUNDARY + "\r\n").getBytes("ISO-8859-1"));
			out.flush();
			try {
				Thread.sleep(FRAME_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A frame that changes with its number (a bar moving across) and with the clock (the bar's
	 * height follows the second), drawn without fonts so no font setup is needed.
	 */
	private static byte[] makeFrame(int number) throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(40, 60, 90));
		graphics.fillRect(0, 0, WIDTH, HEIGHT);
		graphics.setColor(Color.WHITE);
		int second = (int) ((System.currentTimeMillis() / 1000) % 60);
		int barHeight = HEIGHT * (second + 1) / 60;
		graphics.fillRect((number * 8) % WIDTH, HEIGHT - barHeight, 8, barHeight);
		graphics.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}
}
