// Stand-in for the phone's media store (the "media" provider behind MediaStore) and its media scanner.
package stubs;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's media store (the "media" provider behind MediaStore) and its media
 * scanner. Robolectric has no media provider: install() registers this one for the running test.
 * It keeps the images, videos and audio of external storage in memory (content://media/external/
 * images|video|audio/media, and .../files for all of them), answers queries with a projection,
 * "column=?" selections joined by AND and a one-column sort order, takes inserts and deletes, and
 * tells observers of each change. A file the app announces with ACTION_MEDIA_SCANNER_SCAN_FILE is
 * added as the scanner would add it; add() does the same for a test's own files.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final String AUTHORITY = "media";
	private static final String IMAGES = "images";
	private static final String VIDEO = "video";
	private static final String AUDIO = "audio";
	private static final String[] COLUMNS = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
			MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED,
			MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DURATION, "media_type" };

	private static final Object LOCK = new Object();
	/** Rows by collection (images, video, audio), oldest first. */
	private static final Map<String, List<Map<String, Object>>> store = new LinkedHashMap<String, List<Map<String, Object>>>();
	private static long nextId = 1;

	/**
	 * Registers an empty media store for the current test, with the scanner listening for the
	 * app's scan requests.
	 */
	public static void install(Context context) {
		synchronized (LOCK) {
			store.clear();
			store.put(IMAGES, new ArrayList<Map<String, Object>>());
			store.put(VIDEO, new ArrayList<Map<String, Object>>());
			store.put(AUDIO, new ArrayList<Map<String, Object>>());
			nextId = 1;
		}
		Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addDataScheme("file");
		context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getData() != null && intent.getData().getPath() != null) {
					add(context, new File(intent.getData().getPath()), 0);
				}
			}
		}, filter);
	}

	/**
	 * Adds a file of external storage to its collection, as the media scanner would. takenTime is
	 * the time the picture or video was taken (ms), 0 for the file's time. Returns the item's uri,
	 * or null for a file that is no image, video or audio.
	 */
	public static Uri add(Context context, File file, long takenTime) {
		String type = typeOf(file.getName());
		if (type == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		if (takenTime > 0) {
			values.put(MediaStore.MediaColumns.DATE_TAKEN, takenTime);
		}
		return context.getContentResolver().insert(collectionUri(type), values);
	}

	private static Uri collectionUri(String collection) {
		if (IMAGES.equals(collection)) {
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if (VIDEO.equals(collection)) {
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	}

	/** The collection of a file name, by its suffix; null when it is no media file. */
	private static String typeOf(String name) {
		String mime = mimeOf(name);
		if (mime == null) {
			return null;
		}
		return mime.startsWith("image/") ? IMAGES : mime.startsWith("video/") ? VIDEO : AUDIO;
	}

	private static String mimeOf(String name) {
		String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		if (suffix.equals("jpg") || suffix.equals("jpeg")) {
			return "image/jpeg";
		} else if (suffix.equals("png") || suffix.equals("gif") || suffix.equals("bmp") || suffix.equals("webp")) {
			return "image/" + suffix;
		} else if (suffix.equals("mp4") || suffix.equals("3gp") || suffix.equals("mkv") || suffix.equals("avi")) {
			return "video/" + (suffix.equals("3gp") ? "3gpp" : suffix);
		} else if (suffix.equals("mp3")) {
			return "audio/mpeg";
		} else if (suffix.equals("ogg") || suffix.equals("wav") || suffix.equals("aac") || suffix.equals("flac")
				|| suffix.equals("m4a") || suffix.equals("amr")) {
			return "audio/" + suffix;
		}
		return null;
	}

	/** Path segments external/<collection>/media[/id] or external/file[s][/id]. */
	private static List<String> collectionsOf(Uri uri) {
		List<String> segments = uri.getPathSegments();
		List<String> result = new ArrayList<String>();
		if (segments.size() >= 2 && store.containsKey(segments.get(1))) {
			result.add(segments.get(1));
		} else if (segments.size() >= 2 && segments.get(1).startsWith("file")) {
			result.addAll(store.keySet());
		}
		return result;
	}

	private static long idOf(Uri uri) {
		String last = uri.getLastPathSegment();
		if (last != null && last.matches("\\d+")) {
			return Long.parseLong(last);
		}
		return -1;
	}

	private static boolean matches(Map<String, Object> row, long id, String selection, String[] args) {
		if (id >= 0 && !Long.valueOf(id).equals(row.get(MediaStore.MediaColumns._ID))) {
			return false;
		}
		if (selection == null || selection.trim().length() == 0) {
			return true;
		}
		String[] terms = selection.split("(?i)\\s+AND\\s+");
		int argIndex = 0;
		for (String term : terms) {
			String[] parts = term.split("=");
			String column = parts[0].trim();
			String wanted = parts[1].trim();
			if (wanted.equals("?")) {
				wanted = args[argIndex++];
			} else if (wanted.startsWith("'")) {
				wanted = wanted.substring(1, wanted.length() - 1);
			}
			Object value = row.get(column);
			if (value == null || !String.valueOf(value).equals(wanted)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : COLUMNS;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		synchronized (LOCK) {
			long id = idOf(uri);
			for (String collection : collectionsOf(uri)) {
				for (Map<String, Object> row : store.get(collection)) {
					if (matches(row, id, selection, selectionArgs)) {
						rows.add(row);
					}
				}
			}
		}
		if (sortOrder != null && sortOrder.trim().length() > 0) {
			String[] order = sortOrder.trim().split("\\s+");
			final String column = order[0];
			final boolean descending = order.length > 1 && order[1].equalsIgnoreCase("DESC");
			Collections.sort(rows, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					int result = compareValues(a.get(column), b.get(column));
					return descending ? -result : result;
				}
			});
		}
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> collections = collectionsOf(uri);
		String path = values.getAsString(MediaStore.MediaColumns.DATA);
		if (path == null) {
			return null;
		}
		File file = new File(path);
		String collection = collections.size() == 1 ? collections.get(0) : typeOf(file.getName());
		if (collection == null) {
			return null;
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		long modified = file.lastModified() / 1000;
		row.put(MediaStore.MediaColumns.DATA, path);
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		row.put(MediaStore.MediaColumns.SIZE, file.length());
		row.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(file.getName()));
		row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		row.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
		row.put(MediaStore.MediaColumns.DATE_TAKEN, modified * 1000);
		row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
				file.getParentFile() != null ? file.getParentFile().getName() : "");
		String title = file.getName();
		row.put(MediaStore.Audio.AudioColumns.TITLE, title.contains(".") ? title.substring(0, title.lastIndexOf('.')) : title);
		row.put("media_type", IMAGES.equals(collection) ? 1 : AUDIO.equals(collection) ? 2 : 3);
		for (String key : values.keySet()) {
			row.put(key, values.get(key));
		}
		long id;
		synchronized (LOCK) {
			// A file already in the store keeps its row, as a rescan would.
			for (Map<String, Object> old : store.get(collection)) {
				if (path.equals(old.get(MediaStore.MediaColumns.DATA))) {
					return ContentUris.withAppendedId(collectionUri(collection), (Long) old.get(MediaStore.MediaColumns._ID));
				}
			}
			id = nextId++;
			row.put(MediaStore.MediaColumns._ID, id);
			store.get(collection).add(row);
		}
		Uri itemUri = ContentUris.withAppendedId(collectionUri(collection), id);
		getContext().getContentResolver().notifyChange(collectionUri(collection), null);
		return itemUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		List<String> changed = new ArrayList<String>();
		synchronized (LOCK) {
			long id = idOf(uri);
			for (String collection : collectionsOf(uri)) {
				List<Map<String, Object>> rows = store.get(collection);
				for (int i = rows.size() - 1; i >= 0; i--) {
					if (matches(rows.get(i), id, selection, selectionArgs)) {
						rows.remove(i);
						count++;
						if (!changed.contains(collection)) {
							changed.add(collection);
						}
					}
				}
			}
		}
		for (String collection : changed) {
			getContext().getContentResolver().notifyChange(collectionUri(collection), null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Update changes no row and always returns 0 in this stub, unlike Android's media
		// provider, which writes the given values into the rows the uri and selection match and
		// returns how many it changed.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null);
		try {
			return idOf(uri) >= 0 && cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
