// Stand-in for a DLNA media renderer (a UPnP MediaRenderer:1 such as a TV) on 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a DLNA media renderer (a UPnP MediaRenderer:1 such as a TV) on 127.0.0.1. It
 * answers SSDP searches sent to its search port, serves its device description, and takes SOAP
 * calls of AVTransport:1 (SetAVTransportURI, Play, Pause, Stop, Seek, GetTransportInfo,
 * GetPositionInfo) and RenderingControl:1 (GetVolume, SetVolume, GetMute, SetMute). It keeps the
 * item, the transport state, the position, the volume and the mute. Given an item it fetches the
 * item's address, as a TV would, and keeps how many bytes came and the HTTP status. A playing
 * item runs for the set track duration (30 s by default; 0 for images) and then stops by itself.
 * <p>
 * start() sets the system property xcloud.dlna.ssdp.address (DLNAControlServiceImpl's search
 * address) to the search port. All renderers started share that one search port, and each
 * answers a search.
 */
public class DlnaRendererServer {

	public static final String PROPERTY_SSDP_ADDRESS = "xcloud.dlna.ssdp.address";

	private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
	private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
	private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
	/** At most this many bytes of an item are fetched. */
	private static final long MAX_FETCH_BYTES = 64L * 1024 * 1024;

	private static final List<DlnaRendererServer> renderers = new ArrayList<DlnaRendererServer>();
	private static DatagramSocket ssdpSocket;

	private final String friendlyName;
	private final String udn = UUID.randomUUID().toString();
	private HttpServer httpServer;

	private String currentUri = "";
	private String currentUriMetaData = "";
	private String transportState = "NO_MEDIA_PRESENT";
	/** Position in ms when the item last started or was moved. */
	private long positionBase = 0;
	/** When the item last started playing, or 0 when it is not playing. */
	private long playingSince = 0;
	private int trackDurationSeconds = 30;
	private int volume = 50;
	private boolean mute = false;
	private long fetchedBytes = 0;
	private int fetchStatus = 0;
	private final List<String> actions = new ArrayList<String>();

	private DlnaRendererServer(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	/**
	 * Starts a renderer with this name, and the shared search port if it is not running yet.
	 */
	public static DlnaRendererServer start(String friendlyName) throws IOException {
		DlnaRendererServer renderer = new DlnaRendererServer(friendlyName);
		renderer.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		renderer.httpServer.createContext("/", renderer.new Handler());
		renderer.httpServer.start();
		synchronized (renderers) {
			renderers.add(renderer);
			if (ssdpSocket == null) {
				startSsdp();
			}
		}
		return renderer;
	}

	/**
	 * Stops this renderer; the search port closes with the last one.
	 */
	public void stop() {
		httpServer.stop(0);
		synchronized (renderers) {
			renderers.remove(this);
			if (renderers.isEmpty() && ssdpSocket != null) {
				ssdpSocket.close();
				ssdpSocket = null;
				System.clearProperty(PROPERTY_SSDP_ADDRESS);
			}
		}
	}

	private static void startSsdp() throws SocketException {
		final DatagramSocket socket;
		try {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		} catch (IOException e) {
			throw new SocketException(e.getMessage());
		}
		ssdpSocket = socket;
		System.setProperty(PROPERTY_SSDP_ADDRESS, "127.0.0.1:" + socket.getLocalPort());
		Thread thread = new Thread("DlnaRendererServer-ssdp") {
			@Override
			public void run() {
				byte[] buffer = new byte[2048];
				while (!socket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						String message = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
						// Only searches are answered; no NOTIFY alive or byebye announcements are
						// ever sent, as a UPnP device sends on joining or leaving.
						if (!message.startsWith("M-SEARCH")) {
							continue;
						}
						String st = header(message, "ST");
						List<DlnaRendererServer> targets;
						synchronized (renderers) {
							targets = new ArrayList<DlnaRendererServer>(renderers);
						}
						for (DlnaRendererServer renderer : targets) {
							// A search for one of the service types gets no answer here, though a
							// UPnP device answers those too; replies go out at once, with no MX
							// delay.
							if (st == null || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice")
									|| st.equals(DEVICE_TYPE) || st.equals("uuid:" + renderer.udn))) {
								continue;
							}
							String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: "
									+ renderer.getDescriptionUrl() + "\r\nSERVER: stand-in UPnP/1.0\r\nST: " + st
									+ "\r\nUSN: uuid:" + renderer.udn + "::" + st + "\r\n\r\n";
							byte[] data = reply.getBytes("UTF-8");
							socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
						}
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public String getDescriptionUrl() {
		return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/description.xml";
	}

	public String getUdn() {
		return udn;
	}

	public synchronized String getCurrentUri() {
		return currentUri;
	}

	public synchronized String getCurrentUriMetaData() {
		return currentUriMetaData;
	}

	public synchronized String getTransportState() {
		updateState();
		return transportState;
	}

	public synchronized int getPositionSeconds() {
		updateState();
		return (int) (position() / 1000);
	}

	public synchronized int getVolume() {
		return volume;
	}

	public synchronized boolean isMute() {
		return mute;
	}

	/**
	 * Bytes fetched of the current item so far.
	 */
	public synchronized long getFetchedBytes() {
		return fetchedBytes;
	}

	/**
	 * HTTP status of fetching the current item; 0 while none came, -1 when it could not connect.
	 */
	public synchronized int getFetchStatus() {
		return fetchStatus;
	}

	/**
	 * Every SOAP action received, in order.
	 */
	public synchronized List<String> getActions() {
		return new ArrayList<String>(actions);
	}

	/**
	 * Track duration of items that are not images.
	 */
	public synchronized void setTrackDurationSeconds(int seconds) {
		trackDurationSeconds = seconds;
	}

	private long position() {
		long position = positionBase;
		if (playingSince > 0) {
			position += System.currentTimeMillis() - playingSince;
		}
		return Math.min(position, duration() * 1000L);
	}

	private int duration() {
		return currentUriMetaData.contains("object.item.imageItem") ? 0 : trackDurationSeconds;
	}

	/**
	 * A playing item that reached its end stops.
	 */
	private void updateState() {
		// The end is noticed only when state is read or an action arrives; no timer runs, whereas
		// a renderer stops on its own.
		if ("PLAYING".equals(transportState) && duration() > 0 && position() >= duration() * 1000L) {
			positionBase = duration() * 1000L;
			playingSince = 0;
			transportState = "STOPPED";
		}
	}

	private class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			int status = 200;
			if ("GET".equals(exchange.getRequestMethod()) && "/description.xml".equals(path)) {
				body = description().getBytes("UTF-8");
			} else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/upnp/control/")) {
				String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
				String request = new String(readAll(exchange.getRequestBody()), "UTF-8");
				String[] result = control(soapAction, request);
				status = Integer.parseInt(result[0]);
				body = result[1].getBytes("UTF-8");
			} else {
				// The SCPD and event paths named in the description get 404 here, so service
				// descriptions cannot be read and GENA subscriptions are refused.
				status = 404;
				body = new byte[0];
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/**
	 * Only AVTransport and RenderingControl are listed; a MediaRenderer:1 device also has a
	 * ConnectionManager service.
	 */
	private String description() {
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
				+ "<minor>0</minor></specVersion><device><deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>"
				+ escape(friendlyName) + "</friendlyName><manufacturer>stand-in</manufacturer><modelName>renderer"
				+ "</modelName><UDN>uuid:" + udn + "</UDN><serviceList><service><serviceType>" + AV_TRANSPORT
				+ "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/AVTransport.xml"
				+ "</SCPDURL><controlURL>/upnp/control/AVTransport1</controlURL><eventSubURL>/upnp/event/AVTransport1"
				+ "</eventSubURL></service><service><serviceType>" + RENDERING_CONTROL + "</serviceType><serviceId>"
				+ "urn:upnp-org:serviceId:RenderingControl</serviceId><SCPDURL>/RenderingControl.xml</SCPDURL>"
				+ "<controlURL>/upnp/control/RenderingControl1</controlURL><eventSubURL>/upnp/event/RenderingControl1"
				+ "</eventSubURL></service></serviceList></device></root>";
	}

	/**
	 * @return {HTTP status, body}
	 */
	private synchronized String[] control(String soapAction, String request) {
		if (soapAction == null) {
			return fault(401, "Invalid Action");
		}
		String value = soapAction.replace("\"", "").trim();
		int hash = value.indexOf('#');
		if (hash < 0) {
			return fault(401, "Invalid Action");
		}
		String service = value.substring(0, hash);
		String action = value.substring(hash + 1);
		actions.add(action);
		updateState();
		StringBuilder out = new StringBuilder();
		// InstanceID and Channel arguments are never read, so any value is accepted, and Play
		// ignores its Speed.
		if (AV_TRANSPORT.equals(service)) {
			if ("SetAVTransportURI".equals(action)) {
				String uri = arg(request, "CurrentURI");
				if (uri == null || uri.length() == 0) {
					return fault(402, "Invalid Args");
				}
				currentUri = uri;
				currentUriMetaData = arg(request, "CurrentURIMetaData") == null ? "" : arg(request, "CurrentURIMetaData");
				transportState = "STOPPED";
				positionBase = 0;
				playingSince = 0;
				fetch(uri);
			} else if ("Play".equals(action)) {
				if (currentUri.length() == 0) {
					return fault(701, "Transition not available");
				}
				if (!"PLAYING".equals(transportState)) {
					if ("STOPPED".equals(transportState) && positionBase >= duration() * 1000L) {
						positionBase = 0;
					}
					transportState = "PLAYING";
					playingSince = System.currentTimeMillis();
				}
			} else if ("Pause".equals(action)) {
				if (!"PLAYING".equals(transportState)) {
					return fault(701, "Transition not available");
				}
				positionBase = position();
				playingSince = 0;
				transportState = "PAUSED_PLAYBACK";
			} else if ("Stop".equals(action)) {
				if ("NO_MEDIA_PRESENT".equals(transportState)) {
					return fault(701, "Transition not available");
				}
				positionBase = 0;
				playingSince = 0;
				transportState = "STOPPED";
			} else if ("Seek".equals(action)) {
				int target = toSeconds(arg(request, "Target"));
				// Only REL_TIME is taken; any other unit gets 711 here, where AVTransport defines
				// 710 for a seek mode the device does not support.
				if (!"REL_TIME".equals(arg(request, "Unit")) || target < 0 || target > duration()) {
					return fault(711, "Illegal seek target");
				}
				if ("NO_MEDIA_PRESENT".equals(transportState)) {
					return fault(701, "Transition not available");
				}
				positionBase = target * 1000L;
				if (playingSince > 0) {
					playingSince = System.currentTimeMillis();
				}
			} else if ("GetTransportInfo".equals(action)) {
				out.append("<CurrentTransportState>").append(transportState).append("</CurrentTransportState>")
						.append("<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>");
			} else if ("GetPositionInfo".equals(action)) {
				String time = toTime((int) (position() / 1000));
				out.append("<Track>").append(currentUri.length() == 0 ? 0 : 1).append("</Track><TrackDuration>")
						.append(toTime(duration())).append("</TrackDuration><TrackMetaData>")
						.append(escape(currentUriMetaData)).append("</TrackMetaData><TrackURI>")
						.append(escape(currentUri)).append("</TrackURI><RelTime>").append(time)
						.append("</RelTime><AbsTime>").append(time).append("</AbsTime><RelCount>2147483647</RelCount>")
						.append("<AbsCount>2147483647</AbsCount>");
			} else {
				return fault(401, "Invalid Action");
			}
		} else if (RENDERING_CONTROL.equals(service)) {
			if ("GetVolume".equals(action)) {
				out.append("<CurrentVolume>").append(volume).append("</CurrentVolume>");
			} else if ("SetVolume".equals(action)) {
				int desired = toInt(arg(request, "DesiredVolume"));
				if (desired < 0 || desired > 100) {
					return fault(402, "Invalid Args");
				}
				volume = desired;
			} else if ("GetMute".equals(action)) {
				out.append("<CurrentMute>").append(mute ? 1 : 0).append("</CurrentMute>");
			} else if ("SetMute".equals(action)) {
				String desired = arg(request, "DesiredMute");
				mute = "1".equals(desired) || "true".equalsIgnoreCase(desired);
			} else {
				return fault(401, "Invalid Action");
			}
		} else {
			return fault(401, "Invalid Action");
		}
		return new String[] { "200", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response"
				+ " xmlns:u=\"" + service + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>" };
	}

	private static String[] fault(int code, String description) {
		return new String[] { "500", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
				+ "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
				+ "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"
				+ "</s:Body></s:Envelope>" };
	}

	/**
	 * Fetches the item on a thread of its own, as a renderer loads what it is given.
	 */
	private void fetch(final String uri) {
		fetchedBytes = 0;
		fetchStatus = 0;
		Thread thread = new Thread("DlnaRendererServer-fetch") {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(uri).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(10000);
					int status = connection.getResponseCode();
					synchronized (DlnaRendererServer.this) {
						if (uri.equals(currentUri)) {
							fetchStatus = status;
						}
					}
					if (status >= 400) {
						return;
					}
					InputStream in = connection.getInputStream();
					byte[] buffer = new byte[8192];
					long total = 0;
					int read;
					while (total < MAX_FETCH_BYTES && (read = in.read(buffer)) != -1) {
						total += read;
						synchronized (DlnaRendererServer.this) {
							if (!uri.equals(currentUri)) {
								break;
							}
							fetchedBytes = total;
						}
					}
					in.close();
				} catch (IOException e) {
					synchronized (DlnaRendererServer.this) {
						if (uri.equals(currentUri) && fetchStatus == 0) {
							fetchStatus = -1;
						}
					}
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static String arg(String request, String name) {
		Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?" + name + ">")
				.matcher(request);
		if (!matcher.find()) {
			Matcher empty = Pattern.compile("<(?:\\w+:)?" + name + "\\s*/>").matcher(request);
			return empty.find() ? "" : null;
		}
		return matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&").trim();
	}

	private static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	private static int toSeconds(String time) {
		if (time == null) {
			return -1;
		}
		Matcher matcher = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(\\.\\d+)?").matcher(time.trim());
		if (!matcher.matches()) {
			return -1;
		}
		return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
				+ Integer.parseInt(matcher.group(3));
	}

	private static String toTime(int seconds) {
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -1;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}
}
