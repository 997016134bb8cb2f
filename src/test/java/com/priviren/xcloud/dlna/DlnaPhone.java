/*
 * Sets up the phone state every DLNA test shares, on top of Phone: an empty mounted storage,
 * active Wi-Fi, an installed media store, and MIME types for jpg, mp4 and mp3. The constructor
 * clears the DTConnection shadow and both DLNA singletons before startProgram. close stops the
 * control service before Phone's own cleanup. putMedia and putOnDevice seed files, and
 * connectDevice logs in with an account that owns the device.
 */
package com.priviren.xcloud.dlna;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.MimeTypeMap;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.services.impl.DLNAControlServiceImpl;
import com.priviren.xcloud.thirdparty.dlna.engine.DLNAContainer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import stubs.MediaStoreProvider;
import stubs.ShadowDTConnection;

/**
 * The phone in the DLNA tests: its storage and media store, a Wi-Fi network, and the user's
 * account and device. Each test is a fresh start: the DLNA engine keeps no renderer of an earlier
 * test.
 */
public class DlnaPhone extends Phone {
	private static final String USER = "dlna@example.com";
	private static final String PASSWORD = "dlna-secret";

	/** The phone's external storage. */
	public final File storage;

	public DlnaPhone() {
		storage = mountEmptyStorage("phone-dlna");
		setActiveWifi();
		MediaStoreProvider.install(app);
		// Registers the three extensions the tests' files use, so lookups by extension return a
		// type for them.
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp4", "video/mp4");
		shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		ShadowDTConnection.reset();
		// The singletons are cleared after freshProcess and before startProgram, so the program
		// starts with no DLNA engine or control service from an earlier test.
		freshProcess();
		setStatic(DLNAContainer.class, "instance", null);
		setStatic(DLNAControlServiceImpl.class, "instance", null);
		startProgram();
	}

	/** Closes the screens and services and puts the shared state back. */
	@Override
	public void close() {
		// the cast ends with the test
		DLNAControlServiceImpl.getInstance().stop(true);
		super.close();
	}

	/** Writes a picture (a small JPEG), video or sound on the phone, and the media scanner adds it. */
	public File putMedia(String path) throws IOException {
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		// Only .jpg gets a real 64x48 image; every other name gets 40000 bytes from content(40000,
		// 7).
		if (path.endsWith(".jpg")) {
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		} else {
			write(file, content(40000, 7));
		}
		// add must return an entry, so a file the media store rejects fails here rather than later
		// on a screen.
		assertNotNull(MediaStoreProvider.add(app, file, file.lastModified()));
		return file;
	}

	/** A file of the given size on the device's disk, removed at the end. */
	public File putOnDevice(String path, int size) {
		// Delegates with generated content of the given size.
		return putOnDevice(path, content(size, 7));
	}

	/** Logs the user in, on the Wi-Fi where the device is, and waits for the device's disk. */
	public void connectDevice() {
		// The account stores the server form of the password while login gets the app's encrypted
		// form, as the login screen passes it.
		addAccountWithDevice(USER, serverPassword(PASSWORD));
		login(USER, com.priviren.xcloud.util.PasswordUtils.encryptionPassword(PASSWORD));
		waitForDeviceStorage();
	}
}
