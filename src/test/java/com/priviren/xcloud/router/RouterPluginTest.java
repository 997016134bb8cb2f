/*
 * Takes one plugin through its whole life on the router. From the router manager the test opens
 * the installed list, installs the plugin from the store screen, and updates it from its detail
 * page after the catalogue's version is raised. Last it uninstalls it. Every step clicks a view
 * and then waits on the RouterServer's records or on screen text, because the screens answer from
 * background work. setUp starts the catalogue and sets the ROM before any screen opens.
 */
package com.priviren.xcloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.activity.RouterAppDetailActivity;
import com.priviren.xcloud.widget.activity.RouterAppInstallActivity;
import com.priviren.xcloud.widget.activity.RouterAppManagerActivity;
import com.priviren.xcloud.widget.activity.RouterManagerActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Router plugins: the installed list, installing one from the app store, updating it and
 * uninstalling it, against the router and plugin catalogue stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterPluginTest {
	/**
	 * DLNA is the plugin id used to query the catalogue and the router; DLNA_NAME is the name its
	 * list rows show.
	 */
	private static final int DLNA = 3;
	private static final String DLNA_NAME = "DLNA Media Server";

	private RouterPhone phone;

	@Before
	public void setUp() {
		phone = new RouterPhone();
		phone.startCatalog();
		// App management is open on routers other than Y1 and Y1S.
		phone.router.setRom("RY02", "2.0.0.1");
	}

	@After
	public void tearDown() {
		phone.close();
	}

	private String string(int id) {
		return phone.app.getString(id);
	}

	/** The row the list shows now whose name view holds a text, or null. */
	private static View shownRow(ListView list, int nameId, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (name.equals(Phone.text(child, nameId))) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Wraps shownRow for waitFor, so the list's children are read again on every poll.
	 */
	private BooleanSupplier shows(final ListView list, final int nameId, final String name) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shownRow(list, nameId, name) != null;
			}
		};
	}

	@Test
	public void pluginsAreListedAndOneIsInstalledUpdatedAndUninstalled() {
		RouterManagerActivity manager = phone.openRouterManager();
		manager.findViewById(R.id.routerManagerAppManageTxv).performClick();
		final RouterAppManagerActivity apps = phone.follow(manager, RouterAppManagerActivity.class, 5000);
		final ListView installed = (ListView) apps.findViewById(R.id.routerAppListView);
		phone.waitFor("the installed plugins", shows(installed, R.id.appName, "Aria2"), 5000);
		// Exactly one plugin is installed before the install starts.
		assertEquals(1, installed.getAdapter().getCount());

		// Install from the app store: the row shows the install going on, then done.
		apps.findViewById(R.id.installAppBtn).performClick();
		RouterAppInstallActivity store = phone.follow(apps, RouterAppInstallActivity.class, 2000);
		final ListView offered = (ListView) store.findViewById(R.id.routerAppListView);
		phone.waitFor("the app store list", shows(offered, R.id.appName, DLNA_NAME), 5000);
		View row = shownRow(offered, R.id.appName, DLNA_NAME);
		row.findViewById(R.id.installBtn).performClick();
		// Checked straight after the click, with no wait, so the installing text must be set while
		// the click is handled.
		assertEquals(string(R.string.xrouter_plugin_intalling_text), Phone.text(row, R.id.installInfoTxv));
		phone.waitForText(row, R.id.installInfoTxv, string(R.string.xrouter_plugin_intall_success_status_text), 10000);
		// The row's success text and the router's own plugin record arrive separately, so each is
		// awaited.
		phone.waitFor("the router installs the plugin", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return phone.router.getPlugin(DLNA) != null;
			}
		}, 10000);
		assertEquals("1.0.0.0", phone.router.getPlugin(DLNA).versionName);

		// A newer version comes out; back on the list, the plugin's page offers the update.
		phone.catalog.getApp(DLNA).versionName = "1.1.0.0";
		// Finishes the store screen and gives its result to the installed list, which then shows
		// the new plugin.
		phone.back(store, apps);
		phone.waitFor("the new plugin listed", shows(installed, R.id.appName, DLNA_NAME), 5000);
		// The shown row's adapter position is turned into a child index by subtracting the first
		// visible position, the same way tap does on the home grid.
		int position = installed.getPositionForView(shownRow(installed, R.id.appName, DLNA_NAME));
		installed.performItemClick(installed.getChildAt(position - installed.getFirstVisiblePosition()), position, position);
		final RouterAppDetailActivity detail = phone.follow(apps, RouterAppDetailActivity.class, 2000);
		final View page = detail.getWindow().getDecorView();
		phone.waitForText(page, R.id.appNameTxv, DLNA_NAME, 5000);
		assertEquals(View.VISIBLE, page.findViewById(R.id.updateBtn).getVisibility());
		// The page first reads the plugin's state on the router (it may be busy from elsewhere).
		phone.run(1000);

		page.findViewById(R.id.updateBtn).performClick();
		phone.waitForText(page, R.id.updateInfoTxv, string(R.string.xrouter_plugin_update_success_status), 15000);
		assertEquals("1.1.0.0", phone.router.getPlugin(DLNA).versionName);

		// Uninstall: asked first, then the page closes telling the list to reload.
		page.findViewById(R.id.uninstallAppBtn).performClick();
		// pump lets the uninstall question show as a dialog before confirm presses its positive
		// button.
		phone.pump();
		phone.confirm();
		phone.waitFor("the page closes", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return detail.isFinishing();
			}
		}, 15000);
		// Only the DLNA plugin is gone; plugin 1 is still on the router.
		assertNull(phone.router.getPlugin(DLNA));
		assertNotNull(phone.router.getPlugin(1));
		// The page must finish with NEED_REFRESH_RESULTCODE so the list reloads, and must show the
		// removal toast.
		assertEquals(RouterAppManagerActivity.NEED_REFRESH_RESULTCODE, shadowOf(detail).getResultCode());
		assertEquals(string(R.string.xrouter_remove_plugin_success_tip), Phone.lastToast());
		assertTrue(phone.router.getInstallStatus(DLNA) == 8);
	}
}
