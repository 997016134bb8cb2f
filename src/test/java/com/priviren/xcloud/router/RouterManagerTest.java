/*
 * Drives the app on a Robolectric phone through router admin sign-in and the router manager's
 * screens, and checks both what the screens show and what the RouterServer held by the phone
 * records. Each test builds its own RouterPhone in setUp and closes it in tearDown. Most steps
 * follow one pattern: act through a view, pump the main looper or confirm the latest dialog, then
 * poll with a timeout for a toast, a text or a started activity. Expected texts are built from the
 * app's own resources, so they match what the screens render.
 */
package com.priviren.xcloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.services.impl.RouterVerifyServiceImpl;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.NetSpeedResultActivity;
import com.priviren.xcloud.widget.activity.RouterDeviceManagerActivity;
import com.priviren.xcloud.widget.activity.RouterManagerActivity;
import com.priviren.xcloud.widget.activity.RouterNetSpeedDetectActivity;
import com.priviren.xcloud.widget.activity.RouterUSBManagerActivity;
import com.priviren.xcloud.widget.expand.XViewPager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RouterServer;

/**
 * Router admin sign-in and the router manager's jobs (rates, Wi-Fi key, devices, USB disks, speed
 * test), run against the router stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterManagerTest {
	/**
	 * MAC key used with router.getDevice; the device list shows this device as its first row,
	 * named Living-room TV.
	 */
	private static final String TV = "3C:2E:FF:10:20:30";

	/**
	 * Replaced before every test, so no test sees another's phone.
	 */
	private RouterPhone phone;

	@Before
	public void setUp() {
		phone = new RouterPhone();
	}

	@After
	public void tearDown() {
		phone.close();
	}

	/**
	 * Formats a string resource with the app's resources, giving the same text the screens set.
	 */
	private String string(int id, Object... args) {
		return phone.app.getString(id, args);
	}

	/**
	 * Builds a rate text with formateFileSizeUnit at zero decimals plus "/S", so expected rates
	 * follow the same unit choice as the code under test.
	 */
	private static String rate(long bytesPerSecond) {
		return FileUtil.formateFileSizeUnit(bytesPerSecond, 0) + "/S";
	}

	@Test
	public void routerTileSignsInWithTheDefaultAdminPassword() {
		// The account's own password is refused, the router's default admin password is taken.
		phone.openRouterManager();
		// The verify service is reached through getInstance, so this reads the flag that
		// openRouterManager's sign-in left on it.
		assertTrue(RouterVerifyServiceImpl.getInstance().isAuthenticate());
	}

	@Test
	public void routerTileAsksForAChangedAdminPasswordAndRefusesAWrongOne() {
		// With a changed admin password stored in DES form, the router's default admin password no
		// longer signs in.
		phone.router.addAdminAccount("root", ConnectionUtil.getDesEncrypt("admin-w13"));
		phone.login();
		MainActivity home = phone.home();
		phone.tap(home, MainAppType.XROUTER_MANAGER);
		// The default attempt fails first and shows its own tip before the sign-in dialog is used.
		phone.waitForToast(string(R.string.router_manager_authentication_default_error_tip), 5000);
		// The dialog comes prefilled with the router's admin name.
		assertEquals("root", Phone.text(RouterPhone.dialog().getWindow().getDecorView(),
				R.id.routerUserNameET));

		RouterPhone.assertOnScreen(RouterPhone.dialog().findViewById(R.id.routerPasswordET));
		RouterPhone.assertOnScreen(RouterPhone.dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		((EditText) RouterPhone.dialog().findViewById(R.id.routerPasswordET)).setText("wrong-w13");
		phone.confirm();
		// A wrong password shows the error tip, leaves the service unauthenticated and starts no
		// activity from home.
		phone.waitForToast(string(R.string.router_manager_authentication_error_tip), 5000);
		assertFalse(RouterVerifyServiceImpl.getInstance().isAuthenticate());
		assertNull(shadowOf(home).getNextStartedActivity());

		((EditText) RouterPhone.dialog().findViewById(R.id.routerPasswordET)).setText("admin-w13");
		phone.confirm();
		// The matching password opens the router manager from the home screen.
		phone.follow(home, RouterManagerActivity.class, 5000);
		assertTrue(RouterVerifyServiceImpl.getInstance().isAuthenticate());
	}

	@Test
	public void managerShowsTheLiveRates() {
		RouterManagerActivity screen = phone.openRouterManager();
		// Waiting for the Wi-Fi name first means the router's info has loaded before any rate is
		// read.
		phone.waitForText(screen.getWindow().getDecorView(), R.id.routerManagerWifiNameTxv, "HomeRouter", 5000);
		View root = screen.getWindow().getDecorView();
		// The download rate is the devices' traffic summed: 350 KB/s from the TV plus 800 KB/s
		// from the other, 1150 KB/s; uploads give 20 + 60 = 80 KB/s.
		phone.waitForText(root, R.id.routerManagerDownloadRateTxv, rate((350 + 800) * 1024), 5000);
		assertEquals(rate((20 + 60) * 1024), Phone.text(root, R.id.routerManagerUploadRateTxv));

		// Dropping the TV to 50 KB/s must move the shown total to 850 KB/s without reopening the
		// screen.
		phone.router.getDevice(TV).wantedDownloadRate = 50 * 1024;
		phone.waitForText(root, R.id.routerManagerDownloadRateTxv, rate((50 + 800) * 1024), 5000);
	}

	@Test
	public void wifiKeyIsChangedAndASevenCharacterKeyRefused() {
		RouterManagerActivity screen = phone.openRouterManager();
		// On the default phone the rows of the first page have a height, below the rate circle.
		RouterPhone.assertOnScreen(screen.findViewById(R.id.routerManagerChangePasswordTxv));
		RouterPhone.assertOnScreen(screen.findViewById(R.id.routerManagerRouterUpdateCheckTxv));
		// The first tap asks for confirmation; confirming it opens the dialog with the key field.
		screen.findViewById(R.id.routerManagerChangePasswordTxv).performClick();
		phone.pump();
		phone.confirm();
		phone.waitFor("the key dialog", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return RouterPhone.dialog() != null
						&& RouterPhone.dialog().findViewById(R.id.routerWifiPasswordET) != null;
			}
		}, 5000);
		EditText key = (EditText) RouterPhone.dialog().findViewById(R.id.routerWifiPasswordET);

		// Seven characters are refused on the phone: a format tip shows, the dialog stays and the
		// router keeps its old key "router1234".
		key.setText("1234567");
		phone.confirm();
		assertEquals(string(R.string.router_manager_change_password_format_error_tip), Phone.lastToast());
		assertTrue(RouterPhone.dialog() != null);
		assertEquals("router1234", phone.router.getWifi(0).key);

		// An eleven-character key is sent; the router stores it with psk2 encryption.
		key.setText("w13-new-key");
		phone.confirm();
		phone.waitForToast(string(R.string.router_manager_change_password_success_tip), 5000);
		assertEquals("w13-new-key", phone.router.getWifi(0).key);
		assertEquals("psk2", phone.router.getWifi(0).encryption);
		// The phone loses the Wi-Fi, so the link is dropped and the screen closed.
		assertFalse(phone.global.isConnected());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deviceIsBlockedAndUnblocked() {
		RouterManagerActivity manager = phone.openRouterManager();
		manager.findViewById(R.id.routerManagerDeviceManageTxv).performClick();
		RouterDeviceManagerActivity screen = phone.follow(manager, RouterDeviceManagerActivity.class, 2000);
		final ListView list = (ListView) screen.findViewById(R.id.routerManagerDeviceListView);
		// The list fills once the router answers, with two devices.
		phone.waitFor("the devices listed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 2;
			}
		}, 5000);
		assertEquals(string(R.string.router_connect_device_count, 2),
				Phone.text(screen.getWindow().getDecorView(), R.id.routerManagerDeviceCountTxv));
		View tv = Phone.row(list, 0);
		assertEquals("Living-room TV", Phone.text(tv, R.id.deviceName));
		assertEquals(string(R.string.router_manager_disable_device), Phone.text(tv, R.id.deviceOptBtn));

		// Blocking asks first; after confirming, the router has both bands disabled and the row's
		// button turns to "enable".
		tv.findViewById(R.id.deviceOptBtn).performClick();
		phone.pump();
		phone.confirm();
		phone.waitForToast(string(R.string.router_manager_stop_success_tip), 5000);
		RouterServer.ConnectedDevice device = phone.router.getDevice(TV);
		assertTrue(device.disabled24G && device.disabled5G);
		phone.waitForText(Phone.row(list, 0), R.id.deviceOptBtn, string(R.string.router_manager_enable_device), 5000);

		// The row is looked up again instead of reusing tv, because the list redraws after the
		// change.
		Phone.row(list, 0).findViewById(R.id.deviceOptBtn).performClick();
		phone.pump();
		phone.confirm();
		phone.waitForToast(string(R.string.router_manager_restore_success_tip), 5000);
		// Restoring clears the 2.4G and 5G blocks and the network block alike.
		assertFalse(device.disabled24G || device.disabled5G || device.disabledNet);
	}

	@Test
	public void usbDiskIsEjected() {
		RouterManagerActivity manager = phone.openRouterManager();
		manager.findViewById(R.id.routerMangerUSBMangerTxv).performClick();
		RouterUSBManagerActivity screen = phone.follow(manager, RouterUSBManagerActivity.class, 2000);
		View root = screen.getWindow().getDecorView();
		// The count text shows one disk once the router's USB list arrives.
		phone.waitForText(root, R.id.routerManagerUSBCountTxv, string(R.string.router_connect_usb_count, 1), 5000);
		ListView list = (ListView) screen.findViewById(R.id.routerManagerUSBListView);
		assertEquals("sda1", Phone.text(Phone.row(list, 0), R.id.usbName));

		// Ejecting asks first; after confirming, the router marks the disk unmounted.
		Phone.row(list, 0).findViewById(R.id.usbOptBtn).performClick();
		phone.pump();
		phone.confirm();
		phone.waitForToast(string(R.string.router_usb_pullout_success), 5000);
		assertFalse(phone.router.getUsb().get(0).mounted);
		View row = Phone.row(list, 0);
		// The ejected row stays listed, shows the unplugged label and hides its eject button.
		assertEquals(View.VISIBLE, row.findViewById(R.id.unpluggedText).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.usbOptBtn).getVisibility());
	}

	@Test
	public void speedTestCompletesWithItsBand() {
		// 400 KB/s left beside the devices' traffic: the test measures about 330 KB/s (1 M to 4 M).
		phone.router.setWan(true, (350 + 800) * 1024 + 400 * 1000, 512 * 1024, 30);
		RouterManagerActivity manager = phone.openRouterManager();
		// The speed test row is on the second page, which pages in once the router's info arrives.
		final XViewPager pager = (XViewPager) manager.findViewById(R.id.viewPager);
		phone.waitFor("paging allowed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return pager.isScrollable();
			}
		}, 5000);
		// Jumps without animation so the second page's views are laid out after one pump.
		pager.setCurrentItem(1, false);
		phone.pump();
		RouterPhone.assertOnScreen(manager.findViewById(R.id.routerMangerCheckSpeedTxv));
		manager.findViewById(R.id.routerMangerCheckSpeedTxv).performClick();
		RouterNetSpeedDetectActivity screen = phone.follow(manager, RouterNetSpeedDetectActivity.class, 2000);
		screen.findViewById(R.id.beginDetectBtn).performClick();
		// The button's text changes to the "detecting" label while the test runs.
		phone.waitForText(screen.getWindow().getDecorView(), R.id.beginDetectBtn,
				string(R.string.router_net_detecting_btn_text), 5000);

		// Measuring takes the longest of any step here, hence the 30 second wait for the result
		// screen.
		NetSpeedResultActivity result = phone.follow(screen, NetSpeedResultActivity.class, 30000);
		Intent intent = result.getIntent();
		long download = intent.getLongExtra(NetSpeedResultActivity.DOWNLOAD_SPEED_PARAM, 0);
		// The result must fall between 131,072 bytes/s (128 KB/s) and the 400,000 bytes/s left
		// free.
		assertTrue(String.valueOf(download), download > 128 * 1024 && download < 400 * 1000);
		assertTrue(intent.getLongExtra(NetSpeedResultActivity.UPLOAD_SPEED_PARAM, 0) > 0);
		assertTrue(intent.getLongExtra(NetSpeedResultActivity.NETWORK_DELAY_PARAM, 0) >= 30);
		View root = result.getWindow().getDecorView();
		// At this speed the band label is the third entry of the bandwidth array.
		assertEquals(phone.app.getResources().getStringArray(R.array.router_net_speed_bandwidth_text)[2],
				Phone.text(root, R.id.netBandWidthText));
		assertEquals(string(R.string.router_download_speed_result, rate(download)),
				Phone.text(root, R.id.downloadSpeedTxv));
		// Back on the test screen, the button returns to its start label.
		assertEquals(string(R.string.router_net_detect_btn_text), Phone.text(screen.getWindow().getDecorView(),
				R.id.beginDetectBtn));
	}
}
