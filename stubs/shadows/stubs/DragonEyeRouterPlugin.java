// Stand-in for the router's dragon-eye camera plugin, the ubus object xapi.dragoneye that RouterDragonEyeManager
// calls.
package stubs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the router's dragon-eye camera plugin, the ubus object xapi.dragoneye that
 * RouterDragonEyeManager calls. The router stand-in hands it the method and arguments of each
 * such call (call(method, args)) and puts the returned object into result[1]. It keeps the
 * cameras attached to the router, their users, manual recordings and the recordings they left,
 * the video sessions the app opened and the manual port mapping. Every reply has "status": 0 for
 * success, otherwise the plugin's error code.
 */
public class DragonEyeRouterPlugin {

	/** Camera states, as "active" gives them. */
	public static final int CAMERA_OFFLINE = 0;
	public static final int CAMERA_ONLINE = 1;
	public static final int CAMERA_NEEDS_USER = 2;

	private static final int OK = 0;

	private final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
	/** MAC -> start (epoch seconds) of the manual recording under way. */
	private final Map<String, Long> manualRecordings = new HashMap<String, Long>();
	/** MAC -> recordings, each {start, end} in epoch seconds. */
	private final Map<String, List<long[]>> recordings = new HashMap<String, List<long[]>>();
	/** Session -> open video. */
	private final Map<String, Video> videos = new HashMap<String, Video>();
	/** The two ports of the manual port mapping, or null while none is set. */
	private int[] portMapping;

	private static class Camera {
		String name;
		String ip;
		String mac;
		String model;
		String vendor;
		int active;
		String user;
		String password;
	}

	private static class Video {
		String mac;
		String ip;
		int port;
		String type;
		String stream;
		int control;
		long time;
	}

	/**
	 * Starts with two cameras online: a network camera and a USB camera.
	 */
	public DragonEyeRouterPlugin() {
		addCamera("Camera 1", "127.0.0.1", "00:1a:2b:3c:4d:01", "IPC", "dragoneye", CAMERA_ONLINE);
		addCamera("USB Camera", "127.0.0.1", "00:1a:2b:3c:4d:02", "USB", "dragoneye", CAMERA_ONLINE);
	}

	public synchronized void addCamera(String name, String ip, String mac, String model, String vendor, int active) {
		Camera camera = new Camera();
		camera.name = name;
		camera.ip = ip;
		camera.mac = mac;
		camera.model = model;
		camera.vendor = vendor;
		camera.active = active;
		cameras.put(mac.toLowerCase(Locale.US), camera);
	}

	public synchronized void setCameraActive(String mac, int active) {
		Camera camera = cameras.get(mac.toLowerCase(Locale.US));
		if (camera != null) {
			camera.active = active;
		}
	}

	/**
	 * Adds a finished recording of the camera, times in epoch seconds.
	 */
	public synchronized void addRecording(String mac, long start, long end) {
		String key = mac.toLowerCase(Locale.US);
		List<long[]> list = recordings.get(key);
		if (list == null) {
			list = new ArrayList<long[]>();
			recordings.put(key, list);
		}
		list.add(new long[] { start, end });
	}

	public synchronized String getCameraName(String mac) {
		Camera camera = cameras.get(mac.toLowerCase(Locale.US));
		return camera == null ? null : camera.name;
	}

	public synchronized int[] getPortMapping() {
		return portMapping == null ? null : portMapping.clone();
	}

	public synchronized boolean isManualRecording(String mac) {
		return manualRecordings.containsKey(mac.toLowerCase(Locale.US));
	}

	/**
	 * The open video of a session as {mac, ip, port, type, stream, control}, or null. control is
	 * the last stream control of a playback: 1 paused, 2 resumed, 3 moved (0 none yet).
	 */
	public synchronized String[] getVideo(String session) {
		Video video = videos.get(session);
		if (video == null) {
			return null;
		}
		return new String[] { video.mac, video.ip, String.valueOf(video.port), video.type, video.stream,
				String.valueOf(video.control) };
	}

	/**
	 * The sessions of the videos open now.
	 */
	public synchronized List<String> getVideoSessions() {
		return new ArrayList<String>(videos.keySet());
	}

	/**
	 * Answers one call of xapi.dragoneye.
	 *
	 * @throws IllegalArgumentException for a method the plugin does not have
	 */
	public synchronized JSONObject call(String method, JSONObject args) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		JSONObject data = new JSONObject();
		int status = OK;
		if ("get_camera_list".equals(method)) {
			JSONArray list = new JSONArray();
			for (Camera camera : cameras.values()) {
				list.put(new JSONObject().put("name", camera.name).put("ip", camera.ip).put("mac", camera.mac)
						.put("model", camera.model).put("vendor", camera.vendor).put("active", camera.active));
			}
			data.put("cameras", list);
		} else if ("get_manual_status".equals(method)) {
			JSONArray list = new JSONArray();
			for (String mac : manualRecordings.keySet()) {
				list.put(cameras.containsKey(mac) ? cameras.get(mac).mac : mac);
			}
			data.put("cameras", list);
		} else if ("set_camera_info".equals(method)) {
			Camera camera = camera(args);
			String name = args.optString("name", "").trim();
			if (camera == null || name.length() == 0) {
				status = 1;
			} else {
				camera.name = name;
				if (args.optString("ip", "").length() > 0) {
					camera.ip = args.getString("ip");
				}
			}
		} else if ("add_camera_user".equals(method)) {
			Camera camera = camera(args);
			String user = args.optString("user", "");
			String password = args.optString("password", "");
			if (camera == null || camera.active == CAMERA_OFFLINE || user.length() == 0 || password.length() == 0) {
				status = 1;
			} else {
				camera.user = user;
				camera.password = password;
				camera.active = CAMERA_ONLINE;
			}
		} else if ("delete_camera".equals(method)) {
			Camera camera = camera(args);
			if (camera == null) {
				status = 1;
			} else {
				String key = camera.mac.toLowerCase(Locale.US);
				cameras.remove(key);
				manualRecordings.remove(key);
			}
		} else if ("open_video".equals(method)) {
			status = openVideo(args);
		} else if ("close_video".equals(method)) {
			Video video = videos.get(args.optString("session"));
			if (video == null) {
				status = 1;
			} else {
				videos.remove(args.optString("session"));
			}
		} else if ("change_video".equals(method)) {
			Video video = videos.get(args.optString("session"));
			int change = args.optInt("change");
			if (video == null) {
				status = 2;
			} else if (change == 1) {
				video.stream = "STREAM_SMOOTH";
			} else if (change == 2) {
				video.stream = "STREAM_HD";
			} else {
				status = 3;
			}
		} else if ("p2p_register".equals(method)) {
			data.put("uuid", System.getProperty("xcloud.device.key", "dragoneye-p2p"));
		} else if ("search_month".equals(method)) {
			status = searchMonth(args, data);
		} else if ("search_day".equals(method)) {
			status = searchDay(args, data);
		} else if ("manual_record".equals(method)) {
			Camera camera = camera(args);
			String key = camera == null ? null : camera.mac.toLowerCase(Locale.US);
			if (camera == null || camera.active != CAMERA_ONLINE) {
				status = 1;
			} else if (args.optInt("action") == 1) {
				if (manualRecordings.containsKey(key)) {
					status = 3;
				} else {
					manualRecordings.put(key, now);
				}
			} else {
				Long start = manualRecordings.remove(key);
				if (start == null) {
					status = 1;
				} else {
					addRecording(camera.mac, start, Math.max(start + 1, now));
				}
			}
		} else if ("stream_control".equals(method)) {
			Video video = videos.get(args.optString("session"));
			int control = args.optInt("control");
			if (video == null || !"PLAYBACK".equals(video.type) || control < 1 || control > 3) {
				status = 1;
			} else {
				video.control = control;
				if (control == 3) {
					video.time = args.optLong("time");
				}
			}
		} else if ("set_port_mapping".equals(method)) {
			int port1 = args.optInt("port1", -1);
			int port2 = args.optInt("port2", -1);
			if (port1 < 0 || port1 > 65535 || port2 < 0 || port2 > 65535) {
				status = 1;
			} else {
				portMapping = new int[] { port1, port2 };
			}
		} else {
			throw new IllegalArgumentException("no method " + method);
		}
		data.put("status", status);
		return data;
	}

	private Camera camera(JSONObject args) {
		return cameras.get(args.optString("mac", "").toLowerCase(Locale.US));
	}

	/**
	 * Live video needs an online camera; playback also needs a recording at the asked time.
	 */
	private int openVideo(JSONObject args) {
		Camera camera = camera(args);
		if (camera == null || camera.active != CAMERA_ONLINE) {
			return 1;
		}
		Video video = new Video();
		video.mac = camera.mac;
		video.ip = args.optString("ip");
		video.port = args.optInt("port");
		video.type = args.optString("type", "LIVE");
		video.stream = args.optString("stream");
		if ("PLAYBACK".equals(video.type)) {
			long time;
			try {
				time = Long.parseLong(args.optString("time"));
			} catch (NumberFormatException e) {
				return 1;
			}
			boolean isFound = false;
			List<long[]> list = recordings.get(camera.mac.toLowerCase(Locale.US));
			for (int i = 0; list != null && i < list.size(); i++) {
				if (time >= list.get(i)[0] && time <= list.get(i)[1]) {
					isFound = true;
				}
			}
			if (!isFound) {
				return 1;
			}
			video.time = time;
		}
		String session = args.optString("session");
		if (session.length() == 0) {
			return 2;
		}
		videos.put(session, video);
		return OK;
	}

	/**
	 * record_date: one character per day of the month, '1' when a recording touches that day.
	 */
	private int searchMonth(JSONObject args, JSONObject data) throws JSONException {
		Camera camera = camera(args);
		Calendar month = Calendar.getInstance();
		try {
			month.setTime(new SimpleDateFormat("yyyyMM", Locale.US).parse(args.optString("month")));
		} catch (ParseException e) {
			return 1;
		}
		if (camera == null) {
			return 1;
		}
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		StringBuilder recordDate = new StringBuilder();
		for (int day = 1; day <= days; day++) {
			month.set(Calendar.DAY_OF_MONTH, day);
			long start = month.getTimeInMillis() / 1000;
			recordDate.append(findRecordings(camera, start, start + 24 * 3600).isEmpty() ? '0' : '1');
		}
		data.put("record_date", recordDate.toString());
		return OK;
	}

	/**
	 * The day's recordings, cut to the day; the plugin keeps no alarm events.
	 */
	private int searchDay(JSONObject args, JSONObject data) throws JSONException {
		Camera camera = camera(args);
		Date day;
		try {
			day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(args.optString("day"));
		} catch (ParseException e) {
			return 1;
		}
		if (camera == null) {
			return 1;
		}
		long start = day.getTime() / 1000;
		JSONArray files = new JSONArray();
		if (args.optInt("search_type") != 3) {
			for (long[] recording : findRecordings(camera, start, start + 24 * 3600)) {
				files.put(new JSONObject().put("start", Math.max(start, recording[0])).put("end",
						Math.min(start + 24 * 3600 - 1, recording[1])));
			}
		}
		data.put("files", files);
		data.put("events", new JSONArray());
		return OK;
	}

	private List<long[]> findRecordings(Camera camera, long from, long to) {
		List<long[]> found = new ArrayList<long[]>();
		List<long[]> list = recordings.get(camera.mac.toLowerCase(Locale.US));
		for (int i = 0; list != null && i < list.size(); i++) {
			if (list.get(i)[1] >= from && list.get(i)[0] < to) {
				found.add(list.get(i));
			}
		}
		return found;
	}
}
