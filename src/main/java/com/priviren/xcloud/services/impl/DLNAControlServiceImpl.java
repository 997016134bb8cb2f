/*
 * Finds UPnP media renderers on the local network and drives playback of a play list on the device
 * that the shared DLNAContainer has selected. A search thread multicasts one SSDP request, reads
 * each answering device description into a Device and feeds the container. Control calls wrap
 * their arguments in a SOAP envelope and post it through one HTTP helper. The public play, pause,
 * resume, stop, seek and volume calls check state on the caller's thread, then queue their network
 * work on a single scheduled executor that also runs the one-second poll, so requests and polls
 * never overlap. playSerial, raised by each playCurrent, lets queued work and polls drop results
 * that belong to an earlier play.
 */
package com.priviren.xcloud.services.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.RemoteViews;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.DLNAPlay;
import com.priviren.xcloud.services.BaseService;
import com.priviren.xcloud.thirdparty.dlna.engine.DLNAContainer;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.XLog;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DLNA推送控制：发现网络中的播放设备（UPnP MediaRenderer），把播放列表中的文件推给选中的设备播放，并控制播放、暂停、停止、拖动和音量。
 * <p>
 * Discovery sends an SSDP M-SEARCH to the address of the setting xcloud.dlna.ssdp.address
 * (host:port); without the setting no search is made. Each answering renderer's description is
 * then read.
 * Control is SOAP over HTTP to the renderer's AVTransport and RenderingControl services; the
 * position and state are polled once a second while an item is loaded. Every action runs on one
 * worker thread, and the listener is called from it.
 */
public class DLNAControlServiceImpl implements BaseService {

	/** Setting: where to send the device search, as host:port. */
	public static final String PROPERTY_SSDP_ADDRESS = "xcloud.dlna.ssdp.address";
	/**
	 * Sent as the ST header of the search, so only devices of this type are asked to answer.
	 */
	private static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";
	/** Seconds renderers may wait before answering a search. */
	private static final int SEARCH_MX = 3;

	/**
	 * Used with findService to reach a device's control URL, and in readDeviceDescription to
	 * decide whether a device counts as a renderer.
	 */
	private static final ServiceType AV_TRANSPORT = new UDAServiceType("AVTransport");
	private static final ServiceType RENDERING_CONTROL = new UDAServiceType("RenderingControl");

	/** Volume is 0 to 100, as UPnP renderers give it. */
	private static final int MAX_VOLUME = 100;
	/** Volume is read again every this many position polls. */
	private static final int VOLUME_POLL_TICKS = 3;

	/**
	 * Broadcast actions of the notification's buttons; the receiver registered in startDLNAService
	 * maps each one to a call, and getBroadcast limits them to this app's package.
	 */
	private static final String ACTION_PLAY_PAUSE = "com.priviren.dlna.playpause";
	private static final String ACTION_PREVIOUS = "com.priviren.dlna.previous";
	private static final String ACTION_NEXT = "com.priviren.dlna.next";
	private static final String ACTION_STOP = "com.priviren.dlna.stop";
	private static final String ACTION_CLOSE = "com.priviren.dlna.close";
	/**
	 * One fixed id, so each updateNotification replaces the same notification and
	 * cancelNotification removes it.
	 */
	private static final int NOTIFICATION_ID = 200;

	private static DLNAControlServiceImpl instance;

	/**
	 * Application context, set by startDLNAService and null before it; getBroadcast and
	 * updateNotification depend on it.
	 */
	private Context context;
	private ScheduledExecutorService executor;
	/**
	 * Every control call reads the selected device at call time, so a selection change affects
	 * only later calls.
	 */
	private DLNAContainer dlnaContainer = DLNAContainer.getInstance();
	/**
	 * Start callbacks run on the caller's thread, the notification buttons call from the
	 * receiver's thread, and results arrive on the worker.
	 */
	private OnDLNAStatusChangedListener listener;

	/**
	 * Always replaced whole, never changed in place; writes to it, curIndex and curDLNAPlay happen
	 * under this object's lock.
	 */
	private List<DLNAPlay> playList = new ArrayList<DLNAPlay>();
	/**
	 * -1 means the current item is not in the list; playNext then starts at 0 and playPrevious at
	 * the last item.
	 */
	private int curIndex = -1;
	/**
	 * Can stay set while curIndex is -1, when setDLNAPlayList gets a list without this item's play
	 * path.
	 */
	private DLNAPlay curDLNAPlay;

	/** Raised on every new play, so work of an earlier play can tell it is stale. */
	private volatile int playSerial = 0;
	/**
	 * True from playCurrent until its queued work finishes; poll skips while it is set, so the old
	 * item's state is not read as the new one's.
	 */
	private volatile boolean isInReady = false;
	/**
	 * poll runs only while one of these three is set, so after a stop or a failed play nothing is
	 * polled until the next play.
	 */
	private volatile boolean isPlaying = false;
	private volatile boolean isPaused = false;
	private volatile boolean isBuffering = false;
	/** Whether the renderer has shown the current item as playing yet. */
	private volatile boolean hasStartedPlaying = false;
	/**
	 * Whole seconds, taken from GetPositionInfo or from the last successful seek.
	 */
	private volatile int curTime = 0;
	private volatile int totalTime = 0;
	/**
	 * While false, poll neither asks for nor reports the position, so a drag in the UI is not
	 * overwritten; seek, resume and playCurrent set it back.
	 */
	private volatile boolean isAutoIncreasing = true;
	/**
	 * While false, readVoice throws away what it reads; setVoiceVolume and updateVoiceInfo set it
	 * back.
	 */
	private volatile boolean isUpdateVoiceStatus = true;
	/**
	 * -1 means not yet read; setVoiceVolume reports it as 0.
	 */
	private volatile int curVolume = -1;
	private volatile boolean isMute = false;
	/**
	 * Touched only by poll on the worker thread, so it needs no lock.
	 */
	private int pollTicks = 0;

	/**
	 * Set before the search thread starts and cleared in its finally, so a searchDevice call
	 * during a search returns at once.
	 */
	private volatile boolean isSearching = false;

	/**
	 * Off until setShowNotification(true); until then updateNotification does nothing.
	 */
	private boolean isShowNotification = false;
	private Class<?> activityClass;
	private NotificationManager notificationManager;
	private BroadcastReceiver notificationReceiver;

	private DLNAControlServiceImpl() {
	}

	/**
	 * Created lazily under the class lock and never cleared.
	 */
	public static synchronized DLNAControlServiceImpl getInstance() {
		if (instance == null) {
			instance = new DLNAControlServiceImpl();
		}
		return instance;
	}

	/**
	 * Starts the worker thread and the receiver of the notification's buttons; later calls do
	 * nothing.
	 */
	public synchronized void startDLNAService() {
		// A non-null executor marks the service as started; the method lock keeps two callers from
		// making two executors.
		if (executor != null) {
			return;
		}
		context = Global.getInstance().getApplicationContext();
		executor = Executors.newSingleThreadScheduledExecutor();
		// Fixed delay, so a slow poll pushes the next one back instead of stacking runs; the catch
		// keeps the schedule alive, because an exception escaping a scheduled task cancels all its
		// later runs.
		executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					poll();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1, 1, TimeUnit.SECONDS);
		// Without a context there is no notification manager, so updateNotification returns early
		// and the buttons never exist.
		if (context != null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Pause when playing, resume when paused, otherwise send the current item
					// again from the start, as after a stop or a failed play.
					if (ACTION_PLAY_PAUSE.equals(action)) {
						if (isPlaying) {
							pause();
						} else if (isPaused) {
							resume();
						} else {
							playCurrent();
						}
					} else if (ACTION_PREVIOUS.equals(action)) {
						playPrevious();
					} else if (ACTION_NEXT.equals(action)) {
						playNext();
					} else if (ACTION_STOP.equals(action)) {
						// Stop keeps the list and the current item; close also clears them and
						// removes the notification.
						stop(false);
					} else if (ACTION_CLOSE.equals(action)) {
						stop(true);
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_PLAY_PAUSE);
			filter.addAction(ACTION_PREVIOUS);
			filter.addAction(ACTION_NEXT);
			filter.addAction(ACTION_STOP);
			filter.addAction(ACTION_CLOSE);
			// From API 33 the receiver is registered as not exported, so only broadcasts from this
			// app reach it.
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(notificationReceiver, filter);
			}
		}
	}

	/**
	 * Starting the service here lets actions work before startDLNAService was called; all of them
	 * then run in order on the one worker, between polls.
	 */
	private void execute(Runnable runnable) {
		startDLNAService();
		executor.execute(runnable);
	}

	/* ---------------- 设备发现 ---------------- */

	/**
	 * Sends one search and adds each renderer that answers within the wait to the container.
	 * Renderers known before that do not answer are removed. A search already running is not
	 * repeated.
	 */
	public void searchDevice() {
		if (isSearching) {
			return;
		}
		isSearching = true;
		// Runs on its own thread rather than the executor, because a search waits up to four
		// seconds and fetches descriptions, which would hold up control calls and polls.
		new Thread("DLNASearch") {
			@Override
			public void run() {
				try {
					search();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isSearching = false;
				}
			}
		}.start();
	}

	private void search() throws IOException {
		// Read on every search, so a change to the setting applies to the next one.
		String address = System.getProperty(PROPERTY_SSDP_ADDRESS);
		// 没有设置搜索地址时不搜索
		if (TextUtils.isEmpty(address)) {
			return;
		}
		int colon = address.lastIndexOf(':');
		InetAddress host = InetAddress.getByName(address.substring(0, colon));
		int port = Integer.parseInt(address.substring(colon + 1));

		// HOST carries the setting as given, MX lets renderers spread their replies over up to
		// SEARCH_MX seconds, and the empty line ends the request.
		String request = "M-SEARCH * HTTP/1.1\r\n" + "HOST: " + address + "\r\n" + "MAN: \"ssdp:discover\"\r\n"
				+ "MX: " + SEARCH_MX + "\r\n" + "ST: " + SEARCH_TARGET + "\r\n\r\n";
		byte[] data = request.getBytes("UTF-8");

		// answeredUdns feeds the pruning after the search; readLocations keeps a device that
		// answers several times from being fetched more than once.
		Set<String> answeredUdns = new HashSet<String>();
		Set<String> readLocations = new HashSet<String>();
		MulticastSocket socket = new MulticastSocket();
		try {
			// Search answers stay on the local network.
			socket.setTimeToLive(1);
			socket.send(new DatagramPacket(data, data.length, host, port));
			// The listening window is MX plus one second, 4000 ms with SEARCH_MX 3, so replies
			// sent at the latest allowed moment still arrive.
			long end = System.currentTimeMillis() + (SEARCH_MX + 1) * 1000;
			byte[] buffer = new byte[2048];
			while (true) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				// The timeout is the time left, so the loop ends at the deadline however many
				// replies keep coming; left never exceeds the window, so the int cast keeps its
				// value.
				socket.setSoTimeout((int) left);
				// The buffer is shared, but getLength limits each reply to its own bytes; a
				// datagram over 2048 bytes is cut to the buffer.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				String location = getHeader(new String(packet.getData(), 0, packet.getLength(), "UTF-8"), "LOCATION");
				// Replies without LOCATION, and locations already read in this search, are
				// skipped.
				if (location == null || !readLocations.add(location)) {
					continue;
				}
				// Fetched on this thread, so time spent reading descriptions counts against the
				// window.
				Device device = readDeviceDescription(location);
				if (device != null) {
					// Only renderers are counted, so a known device whose description now fails or
					// has no AVTransport is removed afterwards.
					answeredUdns.add(device.getIdentity().getUdn().getIdentifierString());
					dlnaContainer.addDevice(device);
				}
			}
		} finally {
			socket.close();
		}

		// The container changes its list on the main thread, so it is read there, after the adds.
		final Set<String> answered = answeredUdns;
		// Posted after all adds, so the removal sees every device this search found.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A copy is walked because removeDevice changes the container's list.
				for (Device device : new ArrayList<Device>(dlnaContainer.getDevices())) {
					if (!answered.contains(device.getIdentity().getUdn().getIdentifierString())) {
						dlnaContainer.removeDevice(device);
					}
				}
			}
		});
	}

	private static String getHeader(String message, String name) {
		for (String line : message.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/**
	 * Reads a device description. Only devices with an AVTransport service are renderers;
	 * anything else gives null.
	 */
	private Device readDeviceDescription(String location) {
		try {
			String xml = httpRequest(location, null, null);
			if (xml == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String friendlyName = null;
			String udn = null;
			String urlBase = null;
			List<String[]> services = new ArrayList<String[]>();
			String serviceType = null;
			String controlURL = null;
			boolean inService = false;
			String text = null;
			// One pass over the XML: the latest text is held and assigned when its element closes.
			// friendlyName and UDN keep their first occurrence, and services inside nested devices
			// are collected too.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					// Cleared at each start tag, so an empty element such as <controlURL/> gives
					// null rather than the previous element's text.
					text = null;
					if ("service".equals(parser.getName())) {
						inService = true;
						serviceType = null;
						controlURL = null;
					}
				} else if (event == XmlPullParser.TEXT) {
					// Whitespace between tags arrives as text too, but the next start or end tag
					// clears it before any element uses it.
					text = parser.getText() == null ? null : parser.getText().trim();
				} else if (event == XmlPullParser.END_TAG) {
					String name = parser.getName();
					if ("service".equals(name)) {
						inService = false;
						// A service is kept only when both its type and its control URL were seen.
						if (serviceType != null && controlURL != null) {
							services.add(new String[] { serviceType, controlURL });
						}
					} else if (inService && "serviceType".equals(name)) {
						serviceType = text;
					} else if (inService && "controlURL".equals(name)) {
						controlURL = text;
					} else if ("friendlyName".equals(name) && friendlyName == null) {
						friendlyName = text;
					} else if ("UDN".equals(name) && udn == null) {
						udn = text;
					} else if ("URLBase".equals(name)) {
						urlBase = text;
					}
					text = null;
				}
			}
			if (udn == null) {
				return null;
			}
			URI base = URI.create(TextUtils.isEmpty(urlBase) ? location : urlBase);
			List<Service> serviceList = new ArrayList<Service>();
			boolean isRenderer = false;
			for (String[] service : services) {
				// Only types that parse are kept; the rest are skipped without dropping the
				// device.
				ServiceType type = ServiceType.valueOf(service[0]);
				if (type != null) {
					serviceList.add(new Service(type, base.resolve(service[1])));
					if (type.implementsVersion(AV_TRANSPORT)) {
						isRenderer = true;
					}
				}
			}
			if (!isRenderer) {
				return null;
			}
			// The device holds just what control needs: identity, a name falling back to the UDN,
			// and the services with absolute control URIs.
			return new Device(new DeviceIdentity(UDN.valueOf(udn)),
					new DeviceDetails(friendlyName == null ? udn : friendlyName),
					serviceList.toArray(new Service[serviceList.size()]));
		} catch (Exception e) {
			// Any failure gives null, so the device is treated as not having answered.
			e.printStackTrace();
			return null;
		}
	}

	/* ---------------- 播放列表 ---------------- */

	/**
	 * Takes a copy of the list. The current item stays current; its index follows it into the
	 * new list by play address.
	 */
	public void setDLNAPlayList(List<DLNAPlay> dlnaPlayList) {
		synchronized (this) {
			// A copy, so later changes to the caller's list do not reach the player; the first
			// play path equal without case becomes the current index.
			playList = new ArrayList<DLNAPlay>(dlnaPlayList);
			curIndex = -1;
			if (curDLNAPlay != null) {
				for (int i = 0; i < playList.size(); i++) {
					if (playList.get(i).getPlayPath().equalsIgnoreCase(curDLNAPlay.getPlayPath())) {
						curIndex = i;
						break;
					}
				}
			}
		}
	}

	public DLNAPlay getCurDNLAPlay() {
		return curDLNAPlay;
	}

	public boolean hasDLNAPlay() {
		return curDLNAPlay != null;
	}

	/**
	 * Makes the item at index current and plays it on the selected device; without a selected
	 * device it only becomes current. An index outside the list does nothing.
	 */
	public void playIndex(int index) {
		// The lock keeps the bounds check and the read on the same list.
		synchronized (this) {
			if (index < 0 || index >= playList.size()) {
				return;
			}
			curIndex = index;
			curDLNAPlay = playList.get(index);
		}
		// Called outside the lock because playCurrent calls the listener.
		playCurrent();
	}

	/**
	 * The list wraps around at both ends.
	 */
	public void playNext() {
		int size = playList.size();
		if (size > 0) {
			// With three items, index 2 goes to 0 and -1 goes to 0.
			playIndex(curIndex < 0 ? 0 : (curIndex + 1) % size);
		}
	}

	public void playPrevious() {
		int size = playList.size();
		if (size > 0) {
			// With three items, index 0 or -1 goes to 2.
			playIndex(curIndex <= 0 ? size - 1 : curIndex - 1);
		}
	}

	/**
	 * Sends the current item to the selected device and starts it: Stop, SetAVTransportURI,
	 * Play. Nothing happens without a current item or a selected device.
	 */
	public void playCurrent() {
		// Play and device are captured now, so the queued work uses them even if either changes
		// before it runs.
		final DLNAPlay play = curDLNAPlay;
		final Device device = dlnaContainer.getSelectedDevice();
		if (play == null || device == null) {
			return;
		}
		// Raising the serial makes all queued work and polls of earlier plays stale: two quick
		// calls queue serials 5 and 6, and the first runnable sees 6 and returns without sending
		// anything.
		final int serial = ++playSerial;
		// States are reset before queuing, so a poll between now and the queued work does not read
		// the old item's state.
		isInReady = true;
		isPlaying = false;
		isPaused = false;
		isBuffering = false;
		hasStartedPlaying = false;
		isAutoIncreasing = true;
		curTime = 0;
		totalTime = 0;
		if (listener != null) {
			listener.onPlayReadyStart(play);
		}
		updateNotification();
		execute(new Runnable() {
			@Override
			public void run() {
				if (serial != playSerial) {
					return;
				}
				// A renderer that is idle may refuse Stop; that does not matter here.
				avTransport(device, "Stop", null);
				// URI and metadata are text inside the SOAP XML, so both are escaped; the metadata
				// is escaped twice, and "&" in a path becomes "&amp;" in the DIDL and "&amp;amp;"
				// in the argument.
				boolean isSuccess = avTransport(device, "SetAVTransportURI", "<CurrentURI>"
						+ escape(play.getPlayPath()) + "</CurrentURI><CurrentURIMetaData>"
						+ escape(getMetaData(play)) + "</CurrentURIMetaData>") != null;
				if (isSuccess) {
					// Play is sent only after the renderer accepted the URI; a null reply counts
					// as failure.
					isSuccess = avTransport(device, "Play", "<Speed>1</Speed>") != null;
				}
				// Checked again after the network calls, because a newer play may have begun
				// meanwhile and its state must not be overwritten.
				if (serial != playSerial) {
					return;
				}
				isInReady = false;
				// On failure every state stays false, so poll stays idle until the next play.
				isPlaying = isSuccess;
				if (listener != null) {
					listener.onPlayReadyEnd(play, isSuccess);
					if (isSuccess) {
						listener.onPlay(play);
					}
				}
				updateNotification();
			}
		});
	}

	public void pause() {
		final DLNAPlay play = curDLNAPlay;
		final Device device = dlnaContainer.getSelectedDevice();
		if (play == null || device == null || !isPlaying) {
			return;
		}
		// The serial is only compared, so a pause result that arrives after a new play is dropped.
		final int serial = playSerial;
		if (listener != null) {
			listener.onPauseStart(play);
		}
		execute(new Runnable() {
			@Override
			public void run() {
				boolean isSuccess = avTransport(device, "Pause", null) != null;
				if (serial != playSerial) {
					return;
				}
				// State changes only on success, but onPauseEnd is sent either way.
				if (isSuccess) {
					isPlaying = false;
					isBuffering = false;
					isPaused = true;
				}
				if (listener != null) {
					listener.onPauseEnd(play, isSuccess);
					if (isSuccess) {
						listener.onPaused(play);
					}
				}
				updateNotification();
			}
		});
	}

	public void resume() {
		final DLNAPlay play = curDLNAPlay;
		final Device device = dlnaContainer.getSelectedDevice();
		if (play == null || device == null || !isPaused) {
			return;
		}
		final int serial = playSerial;
		if (listener != null) {
			listener.onResumeStart(play);
		}
		execute(new Runnable() {
			@Override
			public void run() {
				boolean isSuccess = avTransport(device, "Play", "<Speed>1</Speed>") != null;
				if (serial != playSerial) {
					return;
				}
				if (isSuccess) {
					isPaused = false;
					isPlaying = true;
					// Position updates restart with playback.
					isAutoIncreasing = true;
				}
				if (listener != null) {
					listener.onResumeEnd(play, isSuccess);
					if (isSuccess) {
						// Reports the last known position; poll brings the fresh one at its next
						// run.
						listener.onResumed(play, getCurTimeString(), curTime);
					}
				}
				updateNotification();
			}
		});
	}

	/**
	 * Stops the renderer. With isClearPlay the play list and the current item are dropped too,
	 * and the notification goes away.
	 */
	public void stop(final boolean isClearPlay) {
		final DLNAPlay play = curDLNAPlay;
		final Device device = dlnaContainer.getSelectedDevice();
		final int serial = playSerial;
		// With no current item or selected device no Stop is sent and no listener call is made.
		if (play != null && device != null) {
			if (listener != null) {
				listener.onStopStart(play);
			}
			execute(new Runnable() {
				@Override
				public void run() {
					boolean isSuccess = avTransport(device, "Stop", null) != null;
					// A newer play's state is not reset by this older stop.
					if (serial != playSerial) {
						return;
					}
					if (isSuccess) {
						setStopped();
					}
					if (listener != null) {
						listener.onStopEnd(play, isSuccess);
						if (isSuccess) {
							// Reports the last known position and length, which setStopped leaves
							// in place.
							listener.onStopped(play, curTime, totalTime);
						}
					}
					updateNotification();
				}
			});
		}
		// Clearing happens at once on the caller's thread, not after the Stop reply; the queued
		// work still uses its captured item.
		if (isClearPlay) {
			synchronized (this) {
				playList = new ArrayList<DLNAPlay>();
				curIndex = -1;
				curDLNAPlay = null;
			}
			// With no Stop sent, the states are reset here; otherwise the queued work resets them
			// on success.
			if (play == null || device == null) {
				setStopped();
			}
			// The queued work's later updateNotification finds curDLNAPlay null and does not bring
			// the notification back.
			cancelNotification();
		}
	}

	/**
	 * curTime and totalTime are kept so onStopped can report them; playCurrent zeroes them.
	 */
	private void setStopped() {
		isInReady = false;
		isPlaying = false;
		isPaused = false;
		isBuffering = false;
	}

	/**
	 * @param targetPosition the new position as H:MM:SS, see secondToTime
	 */
	public void seek(final String targetPosition) {
		final DLNAPlay play = curDLNAPlay;
		final Device device = dlnaContainer.getSelectedDevice();
		if (play == null || device == null) {
			return;
		}
		final int serial = playSerial;
		if (listener != null) {
			listener.onSeekStart(play);
		}
		execute(new Runnable() {
			@Override
			public void run() {
				// REL_TIME moves within the current item; on success "0:01:30" sets curTime to 90.
				boolean isSuccess = avTransport(device, "Seek", "<Unit>REL_TIME</Unit><Target>"
						+ escape(targetPosition) + "</Target>") != null;
				if (serial != playSerial) {
					return;
				}
				if (isSuccess) {
					curTime = timeToSecond(targetPosition);
				}
				// Reset whether or not the seek worked, so position updates return after a drag
				// either way.
				isAutoIncreasing = true;
				if (listener != null) {
					listener.onSeekEnd(play, isSuccess);
					if (isSuccess) {
						listener.onSeekChanged(play, getCurTimeString(), curTime);
					}
				}
			}
		});
	}

	/**
	 * Stops the position updates until the next seek, resume or play.
	 */
	public void stopAutoIncreasing() {
		isAutoIncreasing = false;
	}

	/**
	 * Stops the volume updates until the volume is set or read again.
	 */
	public void stopUpdateVoiceStatus() {
		isUpdateVoiceStatus = false;
	}

	public void setVoiceVolume(final int volume) {
		final DLNAPlay play = curDLNAPlay;
		final Device device = dlnaContainer.getSelectedDevice();
		// Needs only a device, so the callbacks can get a null item.
		if (device == null) {
			return;
		}
		if (listener != null) {
			listener.onSetVolumeStart(play);
		}
		execute(new Runnable() {
			@Override
			public void run() {
				boolean isSuccess = renderingControl(device, "SetVolume", "<Channel>Master</Channel><DesiredVolume>"
						+ volume + "</DesiredVolume>") != null;
				if (isSuccess) {
					curVolume = volume;
				}
				// Turned back on even after a failure; onVoiceChanged is always sent, so the UI
				// returns to the stored level, the previous one after a failure.
				isUpdateVoiceStatus = true;
				if (listener != null) {
					listener.onSetVolumeEnd(play, isSuccess, volume);
					listener.onVoiceChanged(play, isMute, curVolume < 0 ? 0 : curVolume, MAX_VOLUME);
				}
			}
		});
	}

	/**
	 * Reads volume and mute from the selected device and reports them.
	 */
	public void updateVoiceInfo() {
		final Device device = dlnaContainer.getSelectedDevice();
		if (device == null) {
			return;
		}
		// Set before queuing, so readVoice does not discard this read.
		isUpdateVoiceStatus = true;
		execute(new Runnable() {
			@Override
			public void run() {
				readVoice(device, true);
			}
		});
	}

	/**
	 * @param isAlwaysReport false reports only a change
	 */
	private void readVoice(Device device, boolean isAlwaysReport) {
		// Both requests go out before the flag is tested, so a stopUpdateVoiceStatus during them
		// discards their result.
		String volumeResponse = renderingControl(device, "GetVolume", "<Channel>Master</Channel>");
		String muteResponse = renderingControl(device, "GetMute", "<Channel>Master</Channel>");
		if (volumeResponse == null || !isUpdateVoiceStatus) {
			return;
		}
		// A missing or unreadable CurrentVolume reads as 0; a failed GetMute counts as not muted.
		int volume = parseInt(getValue(volumeResponse, "CurrentVolume"), 0);
		String muteValue = muteResponse == null ? null : getValue(muteResponse, "CurrentMute");
		// Renderers give booleans as "1"/"0" or "true"/"false".
		boolean mute = "1".equals(muteValue) || "true".equalsIgnoreCase(muteValue);
		// On the first read curVolume is -1, so any volume counts as a change and is reported.
		boolean isChanged = volume != curVolume || mute != isMute;
		curVolume = volume;
		isMute = mute;
		if ((isAlwaysReport || isChanged) && listener != null) {
			listener.onVoiceChanged(curDLNAPlay, isMute, curVolume, MAX_VOLUME);
		}
	}

	/**
	 * Once a second while an item is loaded: the transport state, then the position, and now and
	 * then the volume.
	 */
	private void poll() {
		final DLNAPlay play = curDLNAPlay;
		final Device device = dlnaContainer.getSelectedDevice();
		// Nothing is polled while a play is being set up or after the item stopped.
		if (play == null || device == null || isInReady || !(isPlaying || isPaused || isBuffering)) {
			return;
		}
		// Captured before the requests; each reply is checked against it so a new play's state is
		// not changed by the old one's answers.
		int serial = playSerial;
		String transportInfo = avTransport(device, "GetTransportInfo", null);
		if (transportInfo == null || serial != playSerial) {
			return;
		}
		String state = getValue(transportInfo, "CurrentTransportState");
		if ("PLAYING".equals(state)) {
			hasStartedPlaying = true;
			// A resume is reported only when coming out of pause or buffering, such as after the
			// device's own remote pressed play.
			if (isPaused || isBuffering) {
				isPaused = false;
				isBuffering = false;
				isPlaying = true;
				if (listener != null) {
					listener.onResumed(play, getCurTimeString(), curTime);
				}
				updateNotification();
			}
		} else if ("PAUSED_PLAYBACK".equals(state)) {
			hasStartedPlaying = true;
			if (!isPaused) {
				isPlaying = false;
				isBuffering = false;
				isPaused = true;
				if (listener != null) {
					listener.onPaused(play);
				}
				updateNotification();
			}
		} else if ("TRANSITIONING".equals(state)) {
			hasStartedPlaying = true;
			if (!isBuffering) {
				// Buffering is set without clearing isPlaying, so the notification keeps the pause
				// icon.
				isBuffering = true;
				if (listener != null) {
					listener.onBuffering(play);
				}
			}
		} else if (("STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state)) && hasStartedPlaying) {
			// Stopped on the device, or the item came to its end: the last known position is kept.
			setStopped();
			if (listener != null) {
				listener.onStopped(play, curTime, totalTime);
			}
			updateNotification();
			// Position and volume are skipped for a stopped item; the next poll finds no state set
			// and returns.
			return;
		}

		if (isAutoIncreasing && !isPaused) {
			String positionInfo = avTransport(device, "GetPositionInfo", null);
			// isAutoIncreasing is tested again after the request, because a drag may have begun
			// while it ran.
			if (positionInfo != null && serial == playSerial && isAutoIncreasing) {
				// Unparsable values give 0; RelTime "0:02:05.000" gives 125.
				int total = timeToSecond(getValue(positionInfo, "TrackDuration"));
				curTime = timeToSecond(getValue(positionInfo, "RelTime"));
				// onTotalTimeChanged fires only on a change, onSeekChanged on every poll that gets
				// here.
				if (total != totalTime) {
					totalTime = total;
					if (listener != null) {
						listener.onTotalTimeChanged(play, getTotalTimeString(), totalTime);
					}
				}
				if (listener != null) {
					listener.onSeekChanged(play, getCurTimeString(), curTime);
				}
			}
		}

		// The counter moves only on polls that reach this point, so with VOLUME_POLL_TICKS 3 every
		// third such poll reads the volume and reports only a change.
		if (isUpdateVoiceStatus && ++pollTicks >= VOLUME_POLL_TICKS) {
			pollTicks = 0;
			readVoice(device, false);
		}
	}

	/* ---------------- 状态 ---------------- */

	public boolean isInReady() {
		return isInReady;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public boolean isBuffering() {
		return isBuffering;
	}

	public int getCurTimeInt() {
		return curTime;
	}

	public String getCurTimeString() {
		return secondToTime(curTime);
	}

	public int getTotalTimeInt() {
		return totalTime;
	}

	public String getTotalTimeString() {
		return secondToTime(totalTime);
	}

	/**
	 * UPnP time, H:MM:SS; for example 3725 gives "1:02:05".
	 */
	public static String secondToTime(int second) {
		// Negative gives "0:00:00"; hours are not capped, so 90000 gives "25:00:00".
		if (second < 0) {
			second = 0;
		}
		return String.format(Locale.US, "%d:%02d:%02d", second / 3600, (second / 60) % 60, second % 60);
	}

	/**
	 * H:MM:SS with optional fractions; anything else, such as NOT_IMPLEMENTED, gives 0.
	 */
	private static int timeToSecond(String time) {
		if (time == null) {
			return 0;
		}
		// Hours take any number of digits and fractions are ignored: "1:02:05.5" gives 3725.
		Matcher matcher = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(\\.\\d+)?").matcher(time.trim());
		if (!matcher.matches()) {
			return 0;
		}
		return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
				+ Integer.parseInt(matcher.group(3));
	}

	public OnDLNAStatusChangedListener getDLNAStatusChangedListener() {
		return listener;
	}

	public void setDLNAStatusChangedListener(OnDLNAStatusChangedListener listener) {
		// A plain field, read by the worker on each callback; a new listener gets only later
		// events.
		this.listener = listener;
	}

	/* ---------------- 通知栏 ---------------- */

	/**
	 * While shown, the notification names the current item and has buttons for previous,
	 * play/pause, next, stop and close.
	 */
	public void setShowNotification(boolean isShowNotification) {
		this.isShowNotification = isShowNotification;
		// Turning on shows the notification only while an item is current; turning off removes it
		// at once.
		if (isShowNotification) {
			updateNotification();
		} else {
			cancelNotification();
		}
	}

	/**
	 * The screen that a tap on the notification opens.
	 */
	public void setActivityClass(Class<?> activityClass) {
		this.activityClass = activityClass;
		// Rebuilt so the tap target takes effect on the shown notification.
		updateNotification();
	}

	private PendingIntent getBroadcast(String action) {
		Intent intent = new Intent(action);
		// An explicit package makes the broadcast go only to this app; every button uses request
		// code 0, but the actions differ, so each keeps its own PendingIntent.
		intent.setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, 0, intent, getPendingIntentFlags());
	}

	private static int getPendingIntentFlags() {
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent; FLAG_IMMUTABLE exists from API 23
		// and a mutability flag is required from API 31.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}

	/**
	 * The method lock keeps worker and caller threads from interleaving builds; nothing is shown
	 * without a current item.
	 */
	private synchronized void updateNotification() {
		if (!isShowNotification || notificationManager == null || curDLNAPlay == null) {
			return;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dlna_play_notification_layout);
		RemoteViews bigViews = new RemoteViews(context.getPackageName(), R.layout.dlna_play_notification_big_layout);
		DLNAPlay play = curDLNAPlay;
		String fileName = play == null ? context.getString(R.string.dlna_notification_file_name_no_file)
				: play.getFileName();
		for (RemoteViews remoteViews : new RemoteViews[] { views, bigViews }) {
			remoteViews.setTextViewText(R.id.titleTxv, context.getString(R.string.dlna_notification_title));
			remoteViews.setTextViewText(R.id.fileName, fileName);
			// The pause icon shows only while isPlaying; paused and stopped show play, which the
			// receiver maps to resume or playCurrent.
			remoteViews.setImageViewResource(R.id.playPauseBtn, isPlaying ? R.drawable.dlna_notification_pause_btn_selector
					: R.drawable.dlna_notification_play_btn_selector);
			remoteViews.setOnClickPendingIntent(R.id.playPauseBtn, getBroadcast(ACTION_PLAY_PAUSE));
			remoteViews.setOnClickPendingIntent(R.id.playPreviousBtn, getBroadcast(ACTION_PREVIOUS));
			remoteViews.setOnClickPendingIntent(R.id.playNextBtn, getBroadcast(ACTION_NEXT));
			remoteViews.setOnClickPendingIntent(R.id.stopPlayBtn, getBroadcast(ACTION_STOP));
			remoteViews.setOnClickPendingIntent(R.id.closeBtn, getBroadcast(ACTION_CLOSE));
		}
		Notification notification = new Notification(R.drawable.icon_notification,
				context.getString(R.string.dlna_notification_title), System.currentTimeMillis());
		// An ongoing notification can't be swiped away; it leaves only through cancelNotification.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = views;
		notification.bigContentView = bigViews;
		// A tap opens the given activity in a new task or reuses its top instance; without a class
		// a tap opens nothing.
		if (activityClass != null) {
			Intent intent = new Intent(context, activityClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.contentIntent = PendingIntent.getActivity(context, 0, intent, getPendingIntentFlags());
		}
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	private void cancelNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/* ---------------- UPnP控制 ---------------- */

	private String avTransport(Device device, String action, String arguments) {
		// Every action addresses transport instance 0, the one a renderer has without a prepared
		// connection.
		return soapAction(device, AV_TRANSPORT, action, "<InstanceID>0</InstanceID>"
				+ (arguments == null ? "" : arguments));
	}

	private String renderingControl(Device device, String action, String arguments) {
		return soapAction(device, RENDERING_CONTROL, action, "<InstanceID>0</InstanceID>"
				+ (arguments == null ? "" : arguments));
	}

	/**
	 * @return the response body, or null when the device lacks the service or the action failed
	 */
	private String soapAction(Device device, ServiceType serviceType, String action, String arguments) {
		// A device without the service fails every call of that kind, such as all volume calls
		// without RenderingControl.
		Service service = device.findService(serviceType);
		if (service == null) {
			return null;
		}
		// The type comes from the device's own description, so the namespace and SOAPACTION carry
		// the version it declared, e.g. "urn:schemas-upnp-org:service:AVTransport:1#Play", in
		// quotes as SOAP 1.1 asks.
		String type = service.getServiceType().toString();
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + "<u:" + action
				+ " xmlns:u=\"" + type + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
		// Arguments are put in as given; the callers escape any values inside them.
		String response = httpRequest(service.getControlURI().toString(), "\"" + type + "#" + action + "\"", body);
		if (response == null) {
			XLog.d("DLNA " + action + " failed");
		}
		return response;
	}

	/**
	 * GET without a body, POST with one. Gives the reply body for a 200 answer, otherwise null.
	 */
	private static String httpRequest(String url, String soapAction, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Each request can block the worker up to about ten seconds, holding back polls and
			// queued actions.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
				connection.setRequestProperty("SOAPACTION", soapAction);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any other status, including a SOAP fault's 500, gives null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the reply names.
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * DIDL-Lite description of the item, telling the renderer its title and kind.
	 */
	private static String getMetaData(DLNAPlay play) {
		String upnpClass;
		String mimeType = URLConnection.guessContentTypeFromName(play.getFileName() == null ? "" : play.getFileName());
		FileType fileType = play.getFileType();
		// AUDIO and IMAGE get their own class; every other type, null included, is sent as video.
		if (fileType == FileType.AUDIO) {
			upnpClass = "object.item.audioItem.musicTrack";
			if (mimeType == null) {
				mimeType = "audio/*";
			}
		} else if (fileType == FileType.IMAGE) {
			upnpClass = "object.item.imageItem.photo";
			if (mimeType == null) {
				mimeType = "image/*";
			}
		} else {
			upnpClass = "object.item.videoItem";
			if (mimeType == null) {
				mimeType = "video/*";
			}
		}
		// protocolInfo "http-get:*:mime:*" leaves network and profile open, so the renderer judges
		// the stream itself.
		return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escape(play.getFileName())
				+ "</dc:title><upnp:class>" + upnpClass + "</upnp:class><res protocolInfo=\"http-get:*:" + mimeType
				+ ":*\">" + escape(play.getPlayPath()) + "</res></item></DIDL-Lite>";
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		// "&" is replaced first so entities made by the later steps are not escaped again: "a<b&c"
		// gives "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static String getValue(String xml, String name) {
		// Matches the element with or without a namespace prefix and with attributes, taking the
		// first match's text; "<u:CurrentVolume>40</u:CurrentVolume>" gives "40".
		Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?" + name + ">")
				.matcher(xml);
		if (!matcher.find()) {
			return null;
		}
		// "&amp;" is undone last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&").trim();
	}

	private static int parseInt(String s, int defaultValue) {
		try {
			// Null or non-numeric input gives the default.
			return Integer.parseInt(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 播放状态变化的回调，从工作线程调用
	 */
	public interface OnDLNAStatusChangedListener {
		/**
		 * Each Start callback runs on the caller's thread before the work is queued; its End can
		 * be skipped when a newer play made the work stale.
		 */
		public void onPlayReadyStart(DLNAPlay curDLNAPlay);

		public void onPlayReadyEnd(DLNAPlay curDLNAPlay, boolean isSuccess);

		public void onPlay(DLNAPlay curDLNAPlay);

		public void onPauseStart(DLNAPlay curDLNAPlay);

		public void onPauseEnd(DLNAPlay curDLNAPlay, boolean isSuccess);

		public void onPaused(DLNAPlay curDLNAPlay);

		public void onResumeStart(DLNAPlay curDLNAPlay);

		public void onResumeEnd(DLNAPlay curDLNAPlay, boolean isSuccess);

		public void onResumed(DLNAPlay curDLNAPlay, String curTimeString, int curTimeInt);

		public void onBuffering(DLNAPlay curDLNAPlay);

		public void onStopStart(DLNAPlay curDLNAPlay);

		public void onStopEnd(DLNAPlay curDLNAPlay, boolean isSuccess);

		/**
		 * Sent both after stop and when poll sees the renderer stop or reach the end.
		 */
		public void onStopped(DLNAPlay curDLNAPlay, int stoppedPlayTime, int stoppedTotalTime);

		public void onSeekStart(DLNAPlay curDLNAPlay);

		public void onSeekEnd(DLNAPlay curDLNAPlay, boolean isSuccess);

		public void onSeekChanged(DLNAPlay curDLNAPlay, String curTimeString, int curTimeInt);

		public void onTotalTimeChanged(DLNAPlay curDLNAPlay, String totalTimeString, int totalTimeInt);

		public void onSetVolumeStart(DLNAPlay curDLNAPlay);

		public void onSetVolumeEnd(DLNAPlay curDLNAPlay, boolean isSuccess, int volume);

		/**
		 * maxVolume is always MAX_VOLUME.
		 */
		public void onVoiceChanged(DLNAPlay curDLNAPlay, boolean isMute, int curVolume, int maxVolume);
	}
}
