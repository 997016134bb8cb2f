/*
 * Base for the local-screen tests. Before each test it mounts empty storage, turns Wi-Fi on,
 * installs the media store provider, and fakes media durations and the extension-to-MIME table. It
 * then resets the device connection stub and starts the program in a fresh process, all of this
 * before startProgram; close tears it down after each test. Subclasses use put and putMedia to
 * create files with set modification times, connectDevice to log in, and onDevice to name device
 * files that are cleared before and after the test.
 */
package com.priviren.xcloud.local;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.MimeTypeMap;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.util.PasswordUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.MediaStoreProvider;
import stubs.ShadowDTConnection;

/**
 * The phone around the screens under test: its storage and media store (empty at the start of
 * each test) with the phone's decoders, a Wi-Fi network, and the user's account and device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest extends Phone {

	protected static final String USER = "lucy@example.com";
	private static final String PASSWORD = "lucy-secret";

	/** The phone's external storage. */
	protected File storage;

	@Before
	public void setUpPhone() {
		// Mounted first, so every later step and every test writes into an empty folder.
		storage = mountEmptyStorage("phone");
		setActiveWifi();
		MediaStoreProvider.install(app);
		// The phone's decoders: every sound plays for three minutes; its table of file types.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp4", "video/mp4");
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// Resetting the connection stub before freshProcess and startProgram means no account or
		// device from an earlier test is seen.
		ShadowDTConnection.reset();
		freshProcess();
		startProgram();
	}

	@After
	public void tearDownPhone() {
		close();
	}

	/** Noon of a day, in ms. */
	protected static long time(int year, int month, int day) {
		// clear() zeroes every field, seconds and milliseconds included, and the month becomes
		// zero-based: time(2024, 3, 2) sets Calendar month 2, March, at 12:00 in the default time
		// zone.
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, 12, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Writes a file on the phone's storage (a small JPEG picture for .jpg); the time is its
	 * modification time.
	 */
	protected File put(String path, long time) throws IOException {
		File file = new File(storage, path);
		if (path.endsWith(".jpg")) {
			// For .jpg the parent folders are made here before ImageIO writes a 64 by 48 all-black
			// RGB image. Other files get their own path as UTF-8 text through write.
			file.getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		} else {
			write(file, ("content of " + path).getBytes("UTF-8"));
		}
		// Set after writing, since writing the file would set its modification time to the
		// present.
		file.setLastModified(time);
		return file;
	}

	/** Writes a picture, video or sound on the phone, and the media scanner adds it. */
	protected File putMedia(String path, long time) throws IOException {
		File file = put(path, time);
		// add gives the new entry's URI; null fails the test at once.
		assertNotNull(MediaStoreProvider.add(app, file, time));
		return file;
	}

	/** Logs the user in as the login screen does, on the Wi-Fi where the device is. */
	protected void connectDevice() {
		// The account is stored in the server's password form, login takes the client-encrypted
		// form, and pump lets the login's posted work run.
		addAccountWithDevice(USER, serverPassword(PASSWORD));
		login(USER, PasswordUtils.encryptionPassword(PASSWORD));
		pump();
	}

	/** A file or folder on the device's disk; it is removed now and again at the end. */
	protected File onDevice(String path) {
		// Deleting now means a leftover copy can't satisfy a test's existence or length checks.
		File file = deviceFile(path);
		delete(file);
		removeAtEnd(file);
		return file;
	}
}
