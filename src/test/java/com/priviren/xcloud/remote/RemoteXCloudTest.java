/*
 * Drives the remote folder browser against files that setUp writes into a per-run folder on the
 * connected device: a generated 400 x 300 PNG, a song byte array, a text file and an empty Trips
 * folder. Each test opens the browser, waits for the root to list that folder and taps into it. It
 * then follows one path: thumbnails and back navigation, the gallery's cached copy, the HTTP play
 * address, the preview chooser handing a copy to a reader app, or a multi-select download. Rows
 * are found by name, so only the browse test depends on list order.
 */
package com.priviren.xcloud.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.ImageFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.transfer.PhoneHost;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.ImageGalleryActivity;
import com.priviren.xcloud.widget.activity.RemoteFilePreviewActivity;
import com.priviren.xcloud.widget.activity.RemoteXCloudActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.ShadowDTConnection;

/**
 * The X-Cloud folder browser on files put in the device stand-in's folder: folders, thumbnails,
 * pictures, music, documents and downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDTConnection.class)
public class RemoteXCloudTest {
	private PhoneHost host;
	/**
	 * Built from System.nanoTime, so each run gets a folder name that older leftovers cannot
	 * match; the same string is the row tapped at the root.
	 */
	private final String tag = "rx" + System.nanoTime();
	private final String folder = "/xCloud/" + tag;
	private byte[] picture;
	private final byte[] song = Phone.content(70000, 11);
	private final byte[] notes = "shopping: milk, bread\n".getBytes();
	private RemoteXCloudActivity screen;
	private ListView list;

	@Before
	public void setUp() throws IOException {
		host = new PhoneHost();
		host.login();
		// Registered with removeAtEnd before anything is written, so a put that throws later still
		// leaves the folder registered.
		host.removeAtEnd(host.deviceFile(folder));
		picture = png(400, 300);
		host.putOnDevice(folder + "/beach.png", picture);
		host.putOnDevice(folder + "/song.mp3", song);
		host.putOnDevice(folder + "/notes.txt", notes);
		// An empty folder; the browse test expects it first among four rows.
		host.deviceFile(folder + "/Trips").mkdirs();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Encodes an RGB PNG whose pixel at (x, y) has red x mod 256, green y mod 256 and blue 128, so
	 * the picture is not uniform; at 400 wide the red wraps at x = 256.
	 */
	private static byte[] png(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, new Color(x % 256, y % 256, 128).getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The position of the row showing a name, or -1. */
	private int position(String name) {
		// Scans the adapter rather than the visible views, so rows off screen are found too; the
		// first matching name wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((RemoteFile) list.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Wraps position as a waitFor condition, because listings arrive from the device after the
	 * call that asks for them.
	 */
	private BooleanSupplier shows(final String name) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				return position(name) >= 0;
			}
		};
	}

	private void tap(String name) {
		int position = position(name);
		// Builds the row view from the adapter and passes the position as both index and id, then
		// pumps so the click's work runs before the caller checks anything.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.pump();
	}

	/** Opens the browser as the remote page does and goes into the test's folder. */
	private void openTestFolder() {
		screen = host.open(RemoteXCloudActivity.class, new Intent(host.app, RemoteXCloudActivity.class));
		list = (ListView) screen.findViewById(R.id.remoteFileListView);
		// The root listing must arrive before the tag can be tapped; notes.txt appearing marks the
		// folder's own listing.
		host.waitFor("the root lists the test folder", shows(tag), 5000);
		tap(tag);
		host.waitFor("the folder's files are listed", shows("notes.txt"), 5000);
	}

	@Test
	public void browsesIntoAFolderWithThumbnailsAndBack() {
		openTestFolder();
		// Three files plus Trips make four rows, with the folder sorted first.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Trips", ((RemoteFile) list.getAdapter().getItem(0)).getName());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.backRootTxv).getVisibility());

		// The picture's row gets the device's thumbnail (at most 100 x 100) in place of the icon.
		final String picturePath = ((RemoteFile) list.getAdapter().getItem(position("beach.png"))).getAbsolutePath();
		// The row's ImageView carries the picture's absolute path as its view tag; scaled to fit
		// 100 x 100, the 400 x 300 picture keeps 4:3, so width 100 and height 75.
		host.waitFor("the thumbnail is shown", new BooleanSupplier() {
			public boolean getAsBoolean() {
				ImageView icon = (ImageView) list.findViewWithTag(picturePath);
				Drawable drawable = icon == null ? null : icon.getDrawable();
				return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 100;
			}
		}, 10000);
		assertEquals(75, ((BitmapDrawable) ((ImageView) list.findViewWithTag(picturePath)).getDrawable()).getBitmap().getHeight());

		// The first back leaves the folder for the root and hides the back-to-root text; a second
		// back at the root finishes the screen.
		screen.onBackPressed();
		host.pump();
		assertTrue("back shows the root again", position(tag) >= 0);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.backRootTxv).getVisibility());
		screen.onBackPressed();
		assertTrue("back at the root leaves", screen.isFinishing());
	}

	@Test
	public void pictureOpensInTheGallery() {
		openTestFolder();
		tap("beach.png");
		// The gallery is started for a result, so it is read from the for-result queue.
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(ImageGalleryActivity.REMOTE_FILE_PAGE, gallery.getStringExtra(ImageGalleryActivity.CUR_PAGE_PARAM));
		@SuppressWarnings("unchecked")
		List<ImageFile> images = (List<ImageFile>) gallery.getSerializableExtra(ImageGalleryActivity.FILE_LIST_PARAM);
		// Only the picture is passed, addressed by its path on the device, not the song or the
		// notes.
		assertEquals(1, images.size());
		assertEquals(folder + "/beach.png", images.get(0).getFileRemotePath());

		host.open(gallery);
		// The gallery fetches the picture into its cache.
		final File cacheDir = new File(FileUtil.getSDCardPath() + FileConstant.FILE_CACHE_ALBUM_PATH);
		final File[] cache = new File[1];
		host.waitFor("the gallery fetches the picture", new BooleanSupplier() {
			public boolean getAsBoolean() {
				File[] files = cacheDir.listFiles();
				for (File file : files == null ? new File[0] : files) {
					// A name ending in _beach.png counts only at the full picture length, so a
					// partly written copy does not end the wait.
					if (file.getName().endsWith("_beach.png") && file.length() == picture.length) {
						cache[0] = file;
					}
				}
				return cache[0] != null;
			}
		}, 10000);
		assertArrayEquals(picture, Phone.read(cache[0]));
	}

	@Test
	public void musicPlaysThroughItsPlayUrl() throws IOException {
		openTestFolder();
		tap("song.mp3");
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/*", play.getType());
		Uri url = play.getData();
		assertEquals("http", url.getScheme());
		assertEquals(folder + "/song.mp3", url.getQueryParameter("path"));
		// The player fetches the address: the song comes from the device.
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		// Fetching the address the way a player would must give 200 and a body equal to song, the
		// device file named in the path parameter.
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			body.write(buffer, 0, read);
		}
		in.close();
		assertArrayEquals(song, body.toByteArray());
	}

	@Test
	public void documentIsDownloadedThenOpenedInTheChosenApp() throws Exception {
		// A reader app for text files is installed.
		ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.ReadActivity");
		ShadowPackageManager packageManager = shadowOf(host.app.getPackageManager());
		packageManager.addActivityIfNotPresent(reader);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/*");
		packageManager.addIntentFilterForActivity(reader, filter);

		openTestFolder();
		tap("notes.txt");
		Intent preview = shadowOf(screen).getNextStartedActivity();
		assertEquals(RemoteFilePreviewActivity.class.getName(), preview.getComponent().getClassName());
		final RemoteFilePreviewActivity chooser = host.open(preview);
		ListView apps = (ListView) chooser.findViewById(R.id.shareList);
		assertEquals(1, apps.getAdapter().getCount());

		apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
		// The chooser finishing marks that the download ended and the VIEW intent was sent.
		host.waitFor("the document is downloaded and opened", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return chooser.isFinishing();
			}
		}, 10000);
		Intent open = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("org.example.reader", open.getPackage());
		File local = new File(open.getData().getPath());
		// The copy sits under xCloud/.cache/preview with its own name and holds exactly the notes
		// bytes.
		assertEquals(FileUtil.getSDCardPath() + "/xCloud/.cache/preview/notes.txt", local.getPath());
		assertArrayEquals(notes, Phone.read(local));
	}

	@Test
	public void selectedFilesAreDownloadedToThePhone() {
		openTestFolder();
		// A long press enters the edit mode; taps then select files.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position("song.mp3"), 0);
		host.pump();
		// The listener is called directly with a null view; the bottom bar becoming visible is the
		// sign that edit mode is on.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomLayout).getVisibility());
		tap("song.mp3");
		tap("notes.txt");
		// The count text only has to be non-empty; its wording is not checked.
		assertNotEquals("", ((TextView) screen.findViewById(R.id.remoteFileNumTxv)).getText().toString());
		screen.findViewById(R.id.downloadBtn).performClick();

		// Each file lands in a folder for its kind under xCloud on the SD card, and the unselected
		// picture must not appear under photo.
		final File songOnPhone = new File(FileUtil.getSDCardPath() + "/xCloud/audio/song.mp3");
		final File notesOnPhone = new File(FileUtil.getSDCardPath() + "/xCloud/document/notes.txt");
		// Each arrival is polled for up to 15 s, because both downloads run after the button click
		// has returned.
		host.waitFor("the song arrives", Phone.arrived(songOnPhone, song), 15000);
		host.waitFor("the notes arrive", Phone.arrived(notesOnPhone, notes), 15000);
		assertArrayEquals(song, Phone.read(songOnPhone));
		assertArrayEquals(notes, Phone.read(notesOnPhone));
		assertTrue("the picture was not chosen", !new File(FileUtil.getSDCardPath() + "/xCloud/photo/beach.png").exists());
	}
}
