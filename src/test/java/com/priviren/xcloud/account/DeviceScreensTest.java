/*
 * Covers the device list on the home screen, the LAN scan, the invite code a LINUX device asks
 * for, and shutting down and waking up the connected computer, against ShadowDTConnection. setUp
 * sets the device name before any phone exists. Each test calls startPhone itself, so a test can
 * first set xcloud.device.type. tearDown clears both properties and finishes the phone only if one
 * was built. Lists are checked through their adapters and tapped with rows the adapter builds.
 */
package com.priviren.xcloud.account;

import static com.priviren.xcloud.Phone.text;
import static com.priviren.xcloud.account.AccountPhone.PASSWORD;
import static com.priviren.xcloud.account.AccountPhone.USER;
import static com.priviren.xcloud.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.database.DeviceSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.services.impl.MainAppManager;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.widget.activity.DeviceOnOffActivity;
import com.priviren.xcloud.widget.activity.LanDeviceActivity;
import com.priviren.xcloud.widget.activity.LanDeviceInputCodeActivity;
import com.priviren.xcloud.widget.activity.LoginActivity;
import com.priviren.xcloud.widget.activity.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowDTConnection;

/** D1, D3, D4, D6, D7: the device screens against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
	private static final String DEVICE_NAME = "Study-PC";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AccountPhone phone;

	@Before
	public void setUp() throws Exception {
		// Set before any phone is built, so the device reports this name in every test.
		System.setProperty("xcloud.device.name", DEVICE_NAME);
	}

	@After
	public void tearDown() {
		System.clearProperty("xcloud.device.name");
		System.clearProperty("xcloud.device.type");
		// phone is still null when a test fails before startPhone, and finish is then skipped.
		if (phone != null) {
			phone.finish();
		}
	}

	private void startPhone() throws Exception {
		phone = new AccountPhone(folder.newFolder("device"));
	}

	private BooleanSupplier connectedToTheDevice() {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				return phone.global.isConnected()
						&& ShadowDTConnection.getDeviceKey().equals(phone.global.getCurConnectedDevice().getKey());
			}
		};
	}

	private static BooleanSupplier listed(final AdapterView<?> list, final int count) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				// A list without an adapter counts as not yet listed.
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		};
	}

	/** The row the list shows for a position, as its adapter draws it. */
	private static View row(AdapterView<?> list, int position) {
		// Asks the adapter for a new row without a view to reuse, so it works whether or not the
		// list has laid out its children.
		return ((ListAdapter) list.getAdapter()).getView(position, null, list);
	}

	private static void tap(AdapterView<?> list, int position) {
		// The position is passed as both position and id.
		list.performItemClick(row(list, position), position, position);
	}

	private LanDeviceActivity scanFromTheDeviceTab() {
		MainActivity home = phone.startToHome();
		home.findViewById(R.id.mainDeviceLanScanBtn).performClick();
		LanDeviceActivity lan = phone.openNext(LanDeviceActivity.class, 2000);
		AdapterView<?> list = (AdapterView<?>) lan.findViewById(R.id.lanDeviceListView);
		phone.waitFor("the scan finds the device", listed(list, 1), 5000);
		return lan;
	}

	@Test
	public void theDeviceTabListsTheUsersDeviceAndConnectsIt() throws Exception {
		startPhone();
		// The account is added without binding a device, unlike addAccountWithDevice.
		ShadowDTConnection.addAccount(USER, Phone.serverPassword(PASSWORD));
		final MainActivity home = phone.startToHome();
		home.findViewById(R.id.mainAppLoginBtn).performClick();
		final LoginActivity login = phone.openNext(LoginActivity.class, 2000);
		type(login, R.id.loginUserNameEditText, USER);
		type(login, R.id.loginPasswordEditText, PASSWORD);
		login.findViewById(R.id.loginBtn).performClick();
		// the account has no device yet; the login screen closes onto the home screen's device page
		phone.waitFor("the login screen closes", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return login.isFinishing();
			}
		}, 5000);
		assertEquals(MainActivity.ShowMode.MODE_MAIN_DEVICE, home.getShowMode());
		AdapterView<?> list = (AdapterView<?>) home.findViewById(R.id.mainDeviceListView);
		// The device page opens with an empty list.
		assertEquals(0, list.getAdapter().getCount());

		// the user sets the device up, then refreshes the list
		ShadowDTConnection.bindDevice(USER);
		home.findViewById(R.id.mainDeviceRefreshBtn).performClick();
		phone.waitFor("the list shows the device", listed(list, 1), 5000);
		assertEquals(DEVICE_NAME, text(row(list, 0), R.id.mainDeviceItemDeviceName));
		// Listing the device does not connect it; the tap does.
		assertFalse(phone.global.isConnected());

		tap(list, 0);
		phone.waitFor("the device is connected", connectedToTheDevice(), 5000);
		phone.waitForToast(home.getString(R.string.main_device_connected_tip, DEVICE_NAME), 3000);
		assertEquals(Device.DeviceConnectStatus.CONNECTED, ((Device) list.getAdapter().getItem(0)).getConnectStatus());
		assertTrue(ShadowDTConnection.isConnected());
	}

	@Test
	public void aLanScanFindsTheDeviceAndATapConnectsIt() throws Exception {
		startPhone();
		LanDeviceActivity lan = scanFromTheDeviceTab();
		AdapterView<?> list = (AdapterView<?>) lan.findViewById(R.id.lanDeviceListView);
		assertEquals(DEVICE_NAME, text(row(list, 0), R.id.mainDeviceItemDeviceName));
		assertEquals(View.VISIBLE, list.getVisibility());

		tap(list, 0);
		phone.waitForToast(lan.getString(R.string.lan_device_connected_tip, DEVICE_NAME), 5000);
		assertTrue(connectedToTheDevice().getAsBoolean());
		assertTrue(phone.global.getCurConnectedDevice().isLanDevice());
	}

	@Test
	public void aNasAsksForItsInviteCodeAndRefusesAWrongOne() throws Exception {
		// Set before startPhone, so the device reports LINUX, and connecting then asks for its
		// invite code.
		System.setProperty("xcloud.device.type", String.valueOf(Device.DeviceType.LINUX.getValue()));
		startPhone();
		LanDeviceActivity lan = scanFromTheDeviceTab();
		AdapterView<?> list = (AdapterView<?>) lan.findViewById(R.id.lanDeviceListView);
		String rightCode = ShadowDTConnection.getDeviceCode();
		// Picks whichever of 123456 and 654321 differs from the right code, so the wrong code
		// never matches by chance.
		String wrongCode = rightCode.equals("123456") ? "654321" : "123456";

		tap(list, 0);
		LanDeviceInputCodeActivity input = phone.openNext(LanDeviceInputCodeActivity.class, 5000);
		type(input, R.id.lanDeviceInputCodeEditText, wrongCode);
		input.findViewById(R.id.lanDeviceInputCodeBtn).performClick();
		// The code screen closes even with a wrong code; the refusal shows on the LAN screen only
		// after deliverResult.
		assertTrue(input.isFinishing());
		phone.deliverResult(input, lan);
		phone.waitForToast(lan.getString(R.string.lan_device_connect_error_code_tip), 5000);
		assertFalse(phone.global.isConnected());

		// Toasts are cleared, so the second try cannot be matched by a toast from the first.
		ShadowToast.reset();
		tap(list, 0);
		input = phone.openNext(LanDeviceInputCodeActivity.class, 5000);
		type(input, R.id.lanDeviceInputCodeEditText, rightCode);
		input.findViewById(R.id.lanDeviceInputCodeBtn).performClick();
		phone.deliverResult(input, lan);
		phone.waitForToast(lan.getString(R.string.lan_device_connected_tip, DEVICE_NAME), 5000);
		assertTrue(connectedToTheDevice().getAsBoolean());
		// the code is kept for the next connection
		DeviceSqliteHelper devices = new DeviceSqliteHelper(phone.app);
		// The right code is saved with the device's key in the device database.
		assertEquals(rightCode, devices.getByKey(ShadowDTConnection.getDeviceKey()).getIdentifyCode());
		devices.close();
	}

	@Test
	public void theConnectedComputerIsShutDownAndWokenUpAgain() throws Exception {
		startPhone();
		phone.addAccountWithDevice();
		phone.rememberUser();
		MainActivity home = phone.startToHome();
		phone.waitFor("the remembered user's device is connected", connectedToTheDevice(), 8000);
		phone.run(500);
		AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.mainAppGridView);
		// The last tile of type DEVICE_ON_OFF wins; -1 stays when there is none and fails the next
		// assert.
		int tile = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((MainAppManager.MainApp) grid.getAdapter().getItem(i)).getMainAppType() == MainAppType.DEVICE_ON_OFF) {
				tile = i;
			}
		}
		assertNotEquals("the home grid has no device on/off tile", -1, tile);
		tap(grid, tile);
		DeviceOnOffActivity onOff = phone.openNext(DeviceOnOffActivity.class, 2000);
		assertEquals(onOff.getString(R.string.device_on_off_tip_connected_label, DEVICE_NAME), text(onOff, R.id.deviceOnOffTipTxv));

		onOff.findViewById(R.id.deviceOnOffShutdownImgBtn).performClick();
		// The first tap only shows the shutdown choices; the close button below makes the choice.
		assertEquals(View.VISIBLE, onOff.findViewById(R.id.deviceOnOffShutdownTypeLayout).getVisibility());
		onOff.findViewById(R.id.deviceOnOffShutdownTypeClose).performClick();
		phone.waitFor("the device is shut down", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !ShadowDTConnection.isDeviceOnline() && !phone.global.isConnected();
			}
		}, 5000);
		final AdapterView<?> list = (AdapterView<?>) onOff.findViewById(R.id.deviceOnOffListView);
		// After the shutdown the screen lists the computer that can be woken up, which can take up
		// to 8 s.
		phone.waitFor("the computer is listed to wake up", listed(list, 1), 8000);
		assertEquals(onOff.getString(R.string.device_on_off_shutdown_close_success_label), text(onOff, R.id.deviceOnOffTipTxv));
		View row = row(list, 0);
		assertEquals(DEVICE_NAME, text(row, R.id.deviceItemDeviceName));
		View wakeUp = row.findViewById(R.id.deviceOnOffItemWakeupBtn);
		assertEquals(View.VISIBLE, wakeUp.getVisibility());

		wakeUp.performClick();
		phone.waitFor("the device is back online and no longer listed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// After waking, the device is online again and the list of computers to wake is
				// empty.
				return ShadowDTConnection.isDeviceOnline() && list.getAdapter().getCount() == 0;
			}
		}, 10000);
		assertEquals(View.VISIBLE, onOff.findViewById(R.id.noWapkeupDeviceTxv).getVisibility());
	}
}
