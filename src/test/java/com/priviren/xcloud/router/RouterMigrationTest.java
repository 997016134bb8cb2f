/*
 * Drives the router migration screen end to end on a RouterPhone. Each test first sets, through
 * phone.router.setOldRouter, how the old router will answer. It then runs the screen through
 * startMigration and waits for the final tips text. Last, it checks which Wi-Fi name and key the
 * router holds. A new RouterPhone is built before every test and closed after it, so router state,
 * the system property and the connection shadow never carry over from one test to the next.
 */
package com.priviren.xcloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Html;
import android.view.View;
import android.widget.CheckBox;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.TPRouterMigrationActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Router migration: the new router signs in to the old one on the LAN and copies its Wi-Fi
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterMigrationTest {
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
	 * Reads the string resource through the phone's application, so the expected texts come from
	 * the same resources the screens show.
	 */
	private String string(int id) {
		return phone.app.getString(id);
	}

	/** Opens the screen from the home grid, passes the first-time guide and starts the copy. */
	private View startMigration() {
		phone.login();
		MainActivity home = phone.home();
		phone.tap(home, MainAppType.ROUTER_MIGRATION);
		// follow waits up to 2000 ms for the home screen to start the migration screen, then opens
		// it over the home screen.
		TPRouterMigrationActivity screen = phone.follow(home, TPRouterMigrationActivity.class, 2000);
		final View root = screen.getWindow().getDecorView();
		((CheckBox) RouterPhone.dialog().findViewById(R.id.tp_migration_checkBox)).setChecked(true);
		// The first-time guide is an alert dialog: its check box is ticked first, then its
		// positive button is pressed to move past it.
		phone.confirm();
		// The screen checks the router behind a progress dialog. busy() turns false once no
		// XProgressDialog shows, and only then is the button expected to be enabled and laid out
		// on screen.
		phone.waitFor("the router checked", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !RouterPhone.busy();
			}
		}, 5000);
		assertTrue(root.findViewById(R.id.migrationBtn).isEnabled());
		RouterPhone.assertOnScreen(root.findViewById(R.id.migrationBtn));
		assertEquals(string(R.string.tp_dragon_copy_text), Phone.text(root, R.id.migrationTips));
		root.findViewById(R.id.migrationBtn).performClick();
		// pump runs the work the click posted, so the tips have already switched to the ongoing
		// text when the method returns.
		phone.pump();
		assertEquals(string(R.string.tp_dragon_copy_text_ongoing), Phone.text(root, R.id.migrationTips));
		return root;
	}

	@Test
	public void migrationCopiesTheOldRoutersWifi() {
		// The second flag is the only difference from the refusal test below. Here it is true and
		// the copy is expected to finish with the old router's name and key.
		phone.router.setOldRouter(true, true, "OldHome-w13", "oldkey-w13");
		View root = startMigration();
		phone.waitForText(root, R.id.migrationTips, string(R.string.tp_dragon_copy_over_text), 10000);
		assertEquals(string(R.string.tp_dragon_copy_over_tps_text), Phone.text(root, R.id.progressTps));
		assertEquals("OldHome-w13", phone.router.getWifi(0).ssid);
		assertEquals("oldkey-w13", phone.router.getWifi(0).key);
	}

	@Test
	public void migrationStopsWhenTheOldRouterRefusesItsDefaultPassword() {
		phone.router.setOldRouter(true, false, "OldHome-w13", "oldkey-w13");
		View root = startMigration();
		phone.waitForText(root, R.id.migrationTips, string(R.string.tp_dragon_copy_try_again_text), 10000);
		// The failure text is an HTML resource, so it goes through Html.fromHtml to plain text
		// before it is compared with what the view shows.
		assertEquals(Html.fromHtml(string(R.string.tp_dragon_copy_tp_login_failed_text)).toString(),
				Phone.text(root, R.id.progressTps));
		// After the refusal the router keeps its own Wi-Fi name rather than the old one, and the
		// button is enabled again so the user can try again.
		assertEquals("HomeRouter", phone.router.getWifi(0).ssid);
		assertTrue(root.findViewById(R.id.migrationBtn).isEnabled());
	}
}
