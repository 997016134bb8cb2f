package com.priviren.xcloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.services.impl.RouterUbusManager;
import com.priviren.xcloud.widget.activity.XunleiActivity;
import com.priviren.xcloud.widget.activity.XunleiLoginActivity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.XunleiServer;

/**
 * Xunlei: the plugin is put on the router as the home grid's Xunlei tile does, then the user signs
 * in to Xunlei on its page and the router is bound to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class XunleiTest {
	private RouterPhone phone;

	@Before
	public void setUp() {
		phone = new RouterPhone();
		phone.startCatalog();
		phone.startXunlei();
	}

	@After
	public void tearDown() {
		phone.close();
	}

	/** The Xunlei tile: installs the plugin on the router's USB disk and waits for it. */
	private void installXunlei() {
		final RouterUbusManager ubus = RouterUbusManager.getInstance();
		assertFalse(ubus.IsXunleiExist());
		assertTrue(ubus.GetUsbStatus());
		assertTrue(ubus.InstallXunlei());
		phone.waitFor("Xunlei installed on the router", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ubus.CheckXunleiInstallState() == 0;
			}
		}, 15000);
		assertTrue(ubus.IsXunleiExist());
	}

	@Test
	public void xunleiSignInBindsTheRouter() throws IOException {
		phone.login();
		installXunlei();
		String pid = "021A2B3C4D5E004V";
		assertFalse(XunleiServer.isBound(pid));

		XunleiLoginActivity login = phone.open(XunleiLoginActivity.class, null);
		WebView page = (WebView) login.findViewById(R.id.xunlei_login_webview);
		String authUrl = shadowOf(page).getLastLoadedUrl();
		assertTrue(authUrl, authUrl.startsWith(phone.xunlei.getBaseUrl() + "/auth/login"));
		// The user signs in on the page, which sends the browser on to the app's redirect.
		String redirect = XunleiServer.authorize(authUrl, "xunlei_user", "xunlei_pass");
		assertNotNull(redirect);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));

		final XunleiActivity downloads = phone.follow(login, XunleiActivity.class, 10000);
		assertTrue(XunleiServer.isBound(pid));
		assertTrue(login.isFinishing());
		final ListView devices = (ListView) downloads.findViewById(R.id.listView);
		phone.waitFor("the bound router listed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return devices.getAdapter() != null && devices.getAdapter().getCount() == 1;
			}
		}, 5000);
		assertEquals(pid, devices.getAdapter().getItem(0));
	}
}
