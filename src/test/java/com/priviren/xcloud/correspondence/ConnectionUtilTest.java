/*
 * Exercises ConnectionUtil the way the screens do: login and connect, listing and connecting the
 * user's devices, parsing the server's device list, listing a device folder, fetching a thumbnail
 * and checking payment. Before each test the system property xcloud.device.root is pointed at a
 * temporary folder, so files written there are what the device serves; ShadowDTConnection is reset
 * and given one account with one bound device. Global is a singleton, so setUp and tearDown clear
 * its user and tearDown disconnects, restoring the property as it was.
 */
package com.priviren.xcloud.correspondence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.domain.dtconnection.ConnectServerResponse;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.util.PasswordUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowDTConnection;

/**
 * The device link as the screens use it: ConnectionUtil over DTConnection, whose native library
 * is played by ShadowDTConnection (account server and the user's device, its disk a folder here).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionUtilTest {
	private static final String USER = "link.tester@example.com";
	private static final String PASSWORD = "secret-link";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final Global global = Global.getInstance();
	private File deviceRoot;
	/**
	 * Captured when the test object is built, so tearDown can restore the old value or clear a
	 * property that was unset.
	 */
	private final String formerDeviceRoot = System.getProperty("xcloud.device.root");

	@Before
	public void setUp() throws Exception {
		deviceRoot = folder.newFolder("device");
		System.setProperty("xcloud.device.root", deviceRoot.getAbsolutePath());
		ShadowDTConnection.reset();
		global.setApplicationContext(app);
		// Global outlives a single test, so a user left by an earlier test is dropped here.
		global.setUser(null);
		// the login screen keeps the password in the app's encrypted form; the server the real one
		ShadowDTConnection.addAccount(USER, PasswordUtils.getRealEncryptionPassword(appPassword()));
		// Gives the account one device, the one a login connects to.
		ShadowDTConnection.bindDevice(USER);
	}

	@After
	public void tearDown() {
		if (global.isConnected()) {
			ConnectionUtil.disConnect(app);
		}
		global.setUser(null);
		if (formerDeviceRoot == null) {
			System.clearProperty("xcloud.device.root");
		} else {
			System.setProperty("xcloud.device.root", formerDeviceRoot);
		}
		ShadowDTConnection.reset();
	}

	private static String appPassword() {
		return PasswordUtils.encryptionPassword(PASSWORD);
	}

	private LoginResult login(String password) {
		// The result is read right after the call, so this expects the listener to run before
		// ConnectionUtil.login returns with these arguments; otherwise null is returned.
		final LoginResult[] result = new LoginResult[1];
		ConnectionUtil.login(app, USER, password, new OnUserAutoLoginAndConnectEndListener() {
			@Override
			public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, User user) {
				result[0] = loginResult;
			}
		}, null, false, true);
		return result[0];
	}

	@Test
	public void loginWithTheRightPasswordConnectsTheDeviceAndAWrongOneIsRefused() {
		// A wrong password, encrypted the same way as the app's, is refused, and the app is
		// neither logged in nor connected.
		assertEquals(LoginResult.FAILED_USERNAME_PASSWORD_ERROR, login(PasswordUtils.encryptionPassword("wrong-pass")));
		assertFalse(global.isLogin());
		assertFalse(global.isConnected());

		assertEquals(LoginResult.SUCCESS_AND_CONNECTED, login(appPassword()));
		assertTrue(global.isLogin());
		assertEquals(USER, global.getUser().getUserName());
		assertEquals(ShadowDTConnection.getDeviceKey(), global.getCurConnectedDevice().getKey());
		assertTrue(ShadowDTConnection.isConnected());
	}

	@Test
	public void theUsersDevicesAreListedAndOneIsConnected() {
		// Lists devices without logging in first, using the Dragon Eye filter.
		List<Device> devices = DeviceServiceImpl.getInstance().getOnlineDeviceListByUser(app,
				new User(USER, appPassword(), 0, null), DeviceServiceImpl.deviceFilterForDragon);
		assertEquals(1, devices.size());
		Device device = devices.get(0);
		assertEquals(ShadowDTConnection.getDeviceKey(), device.getKey());
		// Listing alone leaves the device disconnected.
		assertEquals(Device.DeviceConnectStatus.DISCONNECT, device.getConnectStatus());

		assertTrue(ConnectionUtil.userConnectWANDevice(app, USER, appPassword(), device));
		assertTrue(global.isConnected());
		assertEquals(device.getKey(), global.getCurConnectedDevice().getKey());
		// A WAN connection records the net type INTERNET and remembers the device as the last one
		// used.
		assertEquals(Device.ConnectedNetType.INTERNET, global.getCurConnectedDevice().getConnectedNetType());
		assertEquals(device.getKey(), global.getLastLoginDeviceKey());
	}

	@Test
	public void aDeviceEntryThatCantBeReadIsSkippedAndTheLoginStillSucceeds() {
		// The first entry has only a WorkName and is dropped while the second is kept; parsing
		// connects nothing, so the result is SUCCESS_NOT_CONNECTED.
		ConnectServerResponse response = ConnectServerResponse.parse("{\"Success\":true,\"ErrorCode\":0,"
				+ "\"List\":[{\"WorkName\":\"old\"},{\"WorkName\":\"nas\",\"IP\":\"127.0.0.1\","
				+ "\"PubPort\":80,\"OsType\":1,\"Uuid\":\"k1\"}],\"UserInfo\":{\"UserName\":\"u\","
				+ "\"UserEmail\":\"e\",\"UserMobilephone\":\"m\",\"UserID\":\"1\"}}");
		assertEquals(1, response.getDeviceList().size());
		assertEquals("u", response.getUserInfo().getUserName());
		assertEquals(LoginResult.SUCCESS_NOT_CONNECTED, response.getLoginResult());
	}

	@Test
	public void aFolderOfTheDeviceIsListedFoldersFirst() throws Exception {
		assertEquals(LoginResult.SUCCESS_AND_CONNECTED, login(appPassword()));
		new File(deviceRoot, "xCloud/Music").mkdirs();
		write(new File(deviceRoot, "xCloud/a-note.txt"), new byte[] { 1, 2, 3 });
		RemoteFile root = new RemoteFile();
		// The test data shows this root listing the device's xCloud folder.
		root.setAbsolutePath("$DEFAULT$");

		List<RemoteFile> files = ConnectionUtil.getDirectory(root);
		List<String> names = new ArrayList<String>();
		for (RemoteFile file : files) {
			// Folders end with "/", files with ":" and their size; the expected string puts
			// folders before files.
			names.add(file.getName() + (file.isDirectory() ? "/" : ":" + file.getSize()));
			// Each entry's parent is the very root object that was listed.
			assertEquals(root, file.getParent());
		}
		assertEquals("[Music/, a-note.txt:3]", names.toString());

		// without a connection the screens are told the device cannot be reached
		ConnectionUtil.disConnect(app);
		try {
			ConnectionUtil.getDirectory(root);
			throw new AssertionError("listed without a connection");
		} catch (java.net.ConnectException expected) {
		}
	}

	@Test
	public void aThumbnailOfAPictureIsFetchedWithinTheAskedSize() throws Exception {
		assertEquals(LoginResult.SUCCESS_AND_CONNECTED, login(appPassword()));
		File picture = new File(deviceRoot, "xCloud/Pictures/photo.png");
		picture.getParentFile().mkdirs();
		// 400x200 is 2:1, so a thumbnail fitted within 100x100 must be 100x50.
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
		File thumbnail = new File(folder.getRoot(), "cache/photo.jpg");

		assertTrue(ConnectionUtil.downloadThumbnail("/xCloud/Pictures/photo.png", thumbnail.getAbsolutePath(), 100, 100,
				null));
		Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
		assertEquals(100, bitmap.getWidth());
		assertEquals(50, bitmap.getHeight());

		// no picture there: nothing is written
		File missing = new File(folder.getRoot(), "cache/none.jpg");
		// A missing source returns false and leaves no file behind.
		assertFalse(ConnectionUtil.downloadThumbnail("/xCloud/Pictures/none.png", missing.getAbsolutePath(), 100, 100, null));
		assertFalse(missing.exists());
	}

	@Test
	public void thePayCheckRefusesAnUnpaidAccountOverTheInternet() {
		assertEquals(LoginResult.SUCCESS_AND_CONNECTED, login(appPassword()));
		// A fresh account has no paid days, so the check fails.
		assertFalse(ConnectionUtil.checkPayStatus(null, false, null));

		// days paid for another kind of device do not count
		ShadowDTConnection.setAccountPaid(USER, Device.DeviceType.SYNOLOGY.getValue(), 30);
		assertFalse(ConnectionUtil.checkPayStatus(null, false, null));

		ShadowDTConnection.setAccountPaid(USER, global.getCurConnectedDevice().getDeviceType().getValue(), 30);
		assertTrue(ConnectionUtil.checkPayStatus(null, false, null));

		// without a device there is nothing to use
		ConnectionUtil.disConnect(app);
		// Disconnecting clears the current device, and without one the check fails.
		assertNull(global.getCurConnectedDevice());
		assertFalse(ConnectionUtil.checkPayStatus(null, false, null));
	}

	private static void write(File file, byte[] content) throws Exception {
		// Creates parent folders, so a file can be written into a new device folder.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
	}
}
