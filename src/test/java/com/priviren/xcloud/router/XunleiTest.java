/*
 * Checks the XunleiServer sign-in path that starts from the home grid. The first tap on the tile
 * installs the plugin, and a second tap opens the sign-in web page. The test plays the user by
 * sending the page's URL to XunleiServer.authorize and giving the returned redirect to the
 * WebView's client, which must take it over. The app then opens the downloads screen, which must
 * list the bound router.
 */
package com.priviren.xcloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.services.impl.RouterUbusManager;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.widget.activity.MainActivity;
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
 * Xunlei: the home grid's Xunlei tile puts the plugin on the router, then opens the Xunlei sign-in
 * page; the user signs in there and the router is bound to the account.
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

	/** The Xunlei tile: installs the plugin on the router's USB disk the first time it is tapped. */
	private void installXunlei(MainActivity home) {
		// The plugin must be absent before the first tap. The first toast must show right after
		// the tap, and the finish toast is awaited for up to 15 s.
		assertFalse(RouterUbusManager.getInstance().IsXunleiExist());
		phone.tap(home, MainAppType.XUNLEI_PLUGS);
		assertEquals(home.getString(R.string.xunlei_download_xunlei_text), Phone.lastToast());
		phone.waitForToast(home.getString(R.string.xunlei_finish_download_xunlei_text), 15000);
		assertTrue(RouterUbusManager.getInstance().IsXunleiExist());
	}

	@Test
	public void xunleiSignInBindsTheRouter() throws IOException {
		phone.login();
		MainActivity home = phone.home();
		installXunlei(home);
		// The router id must not be bound before the sign-in, so the later isBound check proves
		// the sign-in made the binding.
		String pid = "021A2B3C4D5E004V";
		assertFalse(XunleiServer.isBound(pid));

		phone.tap(home, MainAppType.XUNLEI_PLUGS);
		XunleiLoginActivity login = phone.follow(home, XunleiLoginActivity.class, 5000);
		WebView page = (WebView) login.findViewById(R.id.xunlei_login_webview);
		String authUrl = shadowOf(page).getLastLoadedUrl();
		// The page must load the sign-in path of the server that startXunlei started. Only the
		// prefix is checked, so the rest of the URL may vary.
		assertTrue(authUrl, authUrl.startsWith(phone.xunlei.getBaseUrl() + "/auth/login"));
		// The user signs in on the page, which sends the browser on to the app's redirect.
		String redirect = XunleiServer.authorize(authUrl, "xunlei_user", "xunlei_pass");
		assertNotNull(redirect);
		// A true return means the client handles the redirect itself instead of letting the
		// WebView load it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));

		final XunleiActivity downloads = phone.follow(login, XunleiActivity.class, 10000);
		assertTrue(XunleiServer.isBound(pid));
		// The sign-in screen must have finished once the downloads screen starts.
		assertTrue(login.isFinishing());
		final ListView devices = (ListView) downloads.findViewById(R.id.listView);
		phone.waitFor("the bound router listed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// The adapter can still be null before the list loads, so it is checked before its
				// count.
				return devices.getAdapter() != null && devices.getAdapter().getCount() == 1;
			}
		}, 5000);
		assertEquals(pid, devices.getAdapter().getItem(0));
	}
}
