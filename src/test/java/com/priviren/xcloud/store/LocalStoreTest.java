/*
 * Checks what the app keeps on the phone, called directly on the Robolectric application without
 * any screen: Global's saved preferences, the user and device SQLite helpers, the password mark of
 * PasswordUtils and FileUtil's size text. Each test works on its own object and the helpers are
 * closed at the end.
 */
package com.priviren.xcloud.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.database.DeviceSqliteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.PasswordUtils;

/** What the app keeps on the phone: its preferences, the users who logged in and the devices they met. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	/**
	 * The Robolectric application serves as context for preferences and databases.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesSurviveASaveAndLoad() {
		Global global = Global.getInstance();
		global.setApplicationContext(context);
		global.setPreVersionCode(7);
		// Saving 7, overwriting it in memory with 1 and loading again proves the value came from
		// the stored preferences.
		global.saveGlobalConfigToPref();
		global.setPreVersionCode(1);
		global.loadGlobalConfigFromPref();
		assertEquals(7, global.getPreVersionCode());
		// a new device name is written alone, over no other stored value
		global.setPreVersionCode(1);
		// nanoTime makes the name differ on every run.
		global.setLastLoginDeviceName(context, "nas-" + System.nanoTime());
		global.loadGlobalConfigFromPref();
		// Still 7, so storing the name did not save the in-memory 1 with it.
		assertEquals(7, global.getPreVersionCode());
	}

	@Test
	public void aUserIsStoredOnceByLowerCaseNameAndReadBack() {
		UserSqliteHelper users = new UserSqliteHelper(context);
		String password = PasswordUtils.encryptionPassword("secret1");
		users.saveOrUpdate(new User("Alice", password, 1, new Date()));
		users.saveOrUpdate(new User("alice", password, 2, new Date()));
		// "Alice" and "alice" land in one row, since names are matched in lower case.
		assertEquals(1, users.getCount());
		assertEquals(password, users.getUserByUserName("alice").getPassword());
		users.saveOrUpdate(new User("Alice", password, 3, new Date()));
		// A later save updates the stored row's login count to 3.
		assertEquals(3, users.getUserByUserName("Alice").getLoginTimer());
		users.close();
	}

	@Test
	public void aDeviceIsStoredByItsKeyAndReadBack() {
		DeviceSqliteHelper devices = new DeviceSqliteHelper(context);
		Device device = new Device();
		device.setName("home-pc");
		device.setKey("key-1");
		device.setStatus(Device.DeviceOnlineStatus.values()[0]);
		assertTrue(devices.save(device) > 0);
		// Saving the same key a second time returns -1 instead of a row id.
		assertEquals(-1, devices.save(device));
		assertEquals("home-pc", devices.getByKey("key-1").getName());
		assertNull(devices.getByKey("other"));
		devices.close();
	}

	@Test
	public void passwordsAreStoredEncryptedAndSentWithoutTheirMark() {
		String stored = PasswordUtils.encryptionPassword("secret1");
		assertTrue(PasswordUtils.isEncryptionPassword(stored));
		// Encrypting an already marked password returns it unchanged.
		assertEquals(stored, PasswordUtils.encryptionPassword(stored));
		assertFalse(PasswordUtils.isEncryptionPassword("secret1"));
		// Stripping the mark leaves a 32-character value; an unmarked password passes through as
		// it is.
		assertEquals(32, PasswordUtils.getRealEncryptionPassword(stored).length());
		assertEquals("secret1", PasswordUtils.getRealEncryptionPassword("secret1"));
	}

	@Test
	public void fileSizesAreShownInTheLargestWholeUnit() {
		// A negative size gives "0B"; 1,572,864 bytes is 1.5 × 1,048,576, so "1.50MB";
		// 2,147,483,648 is 2 × 1,073,741,824, so "2GB" with zero decimals.
		assertEquals("0B", FileUtil.formateFileSizeUnit(-5, 2));
		assertEquals("1.50MB", FileUtil.formateFileSizeUnit(1572864L));
		assertEquals("2GB", FileUtil.formateFileSizeUnit(2147483648L, 0));
	}
}
