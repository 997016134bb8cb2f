/*
 * Covers registration, login, password reset, the remembered login at start and logout through the
 * app's screens, with accounts kept by ShadowDTConnection. Each test builds a new AccountPhone on
 * its own temporary device folder and calls finish afterwards. The screens are reached by clicking
 * their buttons and waiting with openNext, nextStarted and waitFor, and server-side results are
 * checked through ShadowDTConnection and the app's databases.
 */
package com.priviren.xcloud.account;

import static com.priviren.xcloud.account.AccountPhone.USER;
import static com.priviren.xcloud.Phone.text;
import static com.priviren.xcloud.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.activity.LoginActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.RegisterActivity;
import com.priviren.xcloud.widget.activity.RegistrationAgreementActivity;
import com.priviren.xcloud.widget.activity.RetrievePasswordActivity;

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

/** A2, A8 to A11, A14: the account from the home screen, against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AccountPhone phone;

	@Before
	public void setUp() throws Exception {
		phone = new AccountPhone(folder.newFolder("device"));
	}

	@After
	public void tearDown() {
		phone.finish();
	}

	/**
	 * From the home screen, taps the login button and waits up to 2 s for the login screen to
	 * open.
	 */
	private LoginActivity openLogin() {
		MainActivity home = phone.startToHome();
		home.findViewById(R.id.mainAppLoginBtn).performClick();
		return phone.openNext(LoginActivity.class, 2000);
	}

	private BooleanSupplier loggedInAs(final String userName) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				// isLogin is checked first, and && stops there, so getUser is never read while the
				// user is still null, as the constructor leaves it.
				return phone.global.isLogin() && userName.equals(phone.global.getUser().getUserName());
			}
		};
	}

	@Test
	public void aNewAccountIsRegisteredAndLoggedInThenLogsInFromTheLoginScreen() {
		String email = "new.user@example.com";
		LoginActivity login = openLogin();
		login.findViewById(R.id.registerLayout).performClick();
		RegisterActivity register = phone.openNext(RegisterActivity.class, 2000);
		type(register, R.id.registerUserNameEditText, email);
		type(register, R.id.registerPasswordEditText, "abc123");
		register.findViewById(R.id.registerBtn).performClick();

		// registered, then logged in at once and taken to the home screen's device page
		Intent home = phone.nextStarted(8000);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(MainActivity.EXTRA_PARAMS_VALUE_SHOW_DEVICE, home.getStringExtra(MainActivity.EXTRA_PARAMS_KEY_SHOW_MODE));
		// The server keeps the password in its serverPassword form, not as it was typed.
		assertTrue(ShadowDTConnection.checkAccount(email, Phone.serverPassword("abc123")));
		phone.waitFor("the new user is logged in", loggedInAs(email), 3000);
		phone.open(home);

		// later the login screen logs the same account in; it has no device yet
		ShadowToast.reset();
		LoginActivity again = phone.open(new Intent(phone.app, LoginActivity.class));
		type(again, R.id.loginUserNameEditText, email);
		type(again, R.id.loginPasswordEditText, "abc123");
		again.findViewById(R.id.loginBtn).performClick();
		phone.waitForToast(again.getString(R.string.login_success_no_connected_tip), 5000);
		assertTrue(again.isFinishing());
		assertTrue(loggedInAs(email).getAsBoolean());
		UserSqliteHelper users = new UserSqliteHelper(phone.app);
		// The count is 2: one login right after registration and one on this login screen.
		assertEquals(2, users.getUserByUserName(email).getLoginTimer());
		users.close();
	}

	@Test
	public void theAgreementLinkShowsTheAgreementPageOfTheLanguage() {
		LoginActivity login = openLogin();
		login.findViewById(R.id.registerLayout).performClick();
		RegisterActivity register = phone.openNext(RegisterActivity.class, 2000);
		register.findViewById(R.id.agreementTextView).performClick();
		final RegistrationAgreementActivity agreement = phone.openNext(RegistrationAgreementActivity.class, 2000);
		phone.waitFor("the page is loaded", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl() != null;
			}
		}, 3000);
		// Robolectric's default locale is English, so the English agreement page is expected.
		assertEquals("file:///android_asset/doc/en/copyright.html",
				shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefusedWithTheirMessages() {
		phone.addAccountWithDevice();
		LoginActivity login = openLogin();
		View loginBtn = login.findViewById(R.id.loginBtn);
		loginBtn.performClick();
		// The checks run in order: empty user name, then empty password, then a password that is
		// too short; "12345" has 5 characters, under the minimum of 6.
		assertEquals(login.getString(R.string.login_username_not_be_none), text(login, R.id.loginTipTextView));
		type(login, R.id.loginUserNameEditText, USER);
		loginBtn.performClick();
		assertEquals(login.getString(R.string.login_password_not_be_none), text(login, R.id.loginTipTextView));
		type(login, R.id.loginPasswordEditText, "12345");
		loginBtn.performClick();
		assertEquals(login.getString(R.string.login_password_invalid, 6), text(login, R.id.loginTipTextView));

		// a wrong password is refused each time; from the third on the screen points to "forgot password"
		type(login, R.id.loginPasswordEditText, "wrong-password");
		// The error tip is hidden before each of the first three tries and visible after the
		// third, so the tip appears on the third failure.
		for (int i = 1; i <= 3; i++) {
			assertEquals(View.GONE, login.findViewById(R.id.loginPasswordErrorTipTextView).getVisibility());
			ShadowToast.reset();
			loginBtn.performClick();
			phone.waitForToast(login.getString(R.string.login_username_password_error_tip), 5000);
		}
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginPasswordErrorTipTextView).getVisibility());
		assertFalse(phone.global.isLogin());
		assertFalse(login.isFinishing());
		// No screen starts within 300 ms, so the failed login opened nothing.
		assertNull(phone.nextStarted(300));
	}

	@Test
	public void aPasswordMailIsAskedForAKnownAddressAndRefusedForAnUnknownOne() {
		phone.addAccountWithDevice();
		LoginActivity login = openLogin();
		login.findViewById(R.id.loginForgetPasswordTextView).performClick();
		RetrievePasswordActivity retrieve = phone.openNext(RetrievePasswordActivity.class, 2000);
		View submit = retrieve.findViewById(R.id.submitBtn);

		submit.performClick();
		assertEquals(retrieve.getString(R.string.login_username_not_be_none), text(retrieve, R.id.retrieveTipTextView));

		// The address has spaces around it and different capitals, and it is still found, so it is
		// trimmed and matched without regard to case.
		type(retrieve, R.id.retrieveEmailEditText, " W8.Tester@Example.com ");
		submit.performClick();
		phone.waitForToast(retrieve.getString(R.string.login_retrieve_succeed), 5000);

		type(retrieve, R.id.retrieveEmailEditText, "nobody@example.com");
		submit.performClick();
		phone.waitForToast(retrieve.getString(R.string.login_retrieve_email_not_exist), 5000);
	}

	@Test
	public void aRememberedUserIsLoggedInAtStartAndAWrongSavedPasswordFallsBackToGuest() {
		phone.addAccountWithDevice();
		// The user is remembered before the start, so the home screen logs in during its own
		// start.
		phone.rememberUser();
		phone.startToHome();
		phone.waitFor("the remembered user is logged in", loggedInAs(USER), 8000);
		phone.waitFor("the last device is connected", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return phone.global.isConnected()
						&& ShadowDTConnection.getDeviceKey().equals(phone.global.getCurConnectedDevice().getKey());
			}
		}, 8000);
		// The first run is closed, so the second startToHome begins a new start in the same test.
		phone.close();

		// the password was changed elsewhere: the start stays a guest and stops logging in
		ShadowDTConnection.reset();
		ShadowDTConnection.addAccount(USER, Phone.serverPassword("changed-elsewhere"));
		phone.startToHome();
		phone.waitFor("the start falls back to guest", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !phone.global.isLogining() && phone.global.isTourist();
			}
		}, 8000);
		// Half a second more lets the app finish writing the setting before it is read.
		phone.run(500);
		UserSqliteHelper users = new UserSqliteHelper(phone.app);
		long id = users.getUserByUserName(USER).getId();
		users.close();
		assertFalse(SettingUtil.getInstance(phone.app).getSettingById(id).isRememberLogin());
	}

	@Test
	public void logOutFromTheSideMenuReturnsToTheGuestHome() {
		phone.addAccountWithDevice();
		phone.rememberUser();
		MainActivity home = phone.startToHome();
		phone.waitFor("the device is connected", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return phone.global.isConnected();
			}
		}, 8000);
		phone.run(500);
		assertEquals(USER, text(home, R.id.mainAppUserNameTxv));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.mainAppLoginBtn).getVisibility());

		// The logout button is in the side menu fragment's view, not in the activity's own layout.
		home.getSupportFragmentManager().findFragmentById(R.id.sliding_menu_frame).getView()
				.findViewById(R.id.settingUnLoginBtn).performClick();
		phone.waitFor("the user is logged out", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return phone.global.isTourist() && !phone.global.isConnected();
			}
		}, 8000);
		phone.run(500);
		// Logging out also closes the connection on the ShadowDTConnection side.
		assertFalse(ShadowDTConnection.isConnected());
		assertEquals(View.VISIBLE, home.findViewById(R.id.mainAppLoginBtn).getVisibility());
		UserSqliteHelper users = new UserSqliteHelper(phone.app);
		long id = users.getUserByUserName(USER).getId();
		users.close();
		assertFalse(SettingUtil.getInstance(phone.app).getSettingById(id).isRememberLogin());
	}
}
