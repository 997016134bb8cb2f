/*
 * Checks that the file transfer screen, asked through its show extra for the remote page, stays on
 * the local page with a connect prompt until PhoneHost logs a device in. It then moves to the
 * remote page by itself, and it moves back once ConnectionUtil disconnects. The pager is polled
 * through waitFor because each page switch follows a connection change, not the calls made here.
 */
package com.priviren.xcloud.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.transfer.PhoneHost;
import com.priviren.xcloud.widget.activity.FileTransferActivity;
import com.priviren.xcloud.widget.activity.LoginActivity;
import com.priviren.xcloud.widget.activity.RemoteXCloudActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ShadowDTConnection;

/**
 * The remote page of the file transfer screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDTConnection.class)
public class RemotePageTest {
	/**
	 * Built fresh in setUp and closed in tearDown, so no login carries over from one test to the
	 * next.
	 */
	private PhoneHost host;

	@Before
	public void setUp() {
		host = new PhoneHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void remotePageIsLockedUntilADeviceIsConnected() {
		Intent intent = new Intent(host.app, FileTransferActivity.class);
		intent.putExtra(FileTransferActivity.EXTRA_SHOW, FileTransferActivity.EXTRA_VALUE_SHOW_REMOTE);
		final FileTransferActivity screen = host.open(FileTransferActivity.class, intent);
		final ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
		// Asked for the remote page without a device: the local page, and a way to connect.
		assertEquals(FileTransferActivity.LOCAL_INDEX, pager.getCurrentItem());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.goConnectLayout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.switchMenuLayout).getVisibility());
		// The click only starts LoginActivity, which is read from the shadow's started-activity
		// queue; the real login happens later through host.login.
		screen.findViewById(R.id.goConnectLayout).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Once the device is connected the remote page opens with its folders.
		host.login();
		// Polls for up to 5000 ms, since the switch to the remote page comes from the login and
		// not from this call.
		host.waitFor("the remote page", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return pager.getCurrentItem() == FileTransferActivity.REMOTE_INDEX;
			}
		}, 5000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.switchMenuLayout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.goConnectLayout).getVisibility());
		View remoteXCloud = pager.findViewById(R.id.remoteXCloudLayout);
		assertEquals(View.VISIBLE, pager.findViewById(R.id.remoteTransferLayout).getVisibility());
		// Clicking the X-Cloud entry must start the folder browser that RemoteXCloudTest drives.
		remoteXCloud.performClick();
		assertEquals(RemoteXCloudActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// When the device goes, the screen falls back to the local page.
		ConnectionUtil.disConnect(host.app);
		// The disconnect returns before the screen reacts, so the fall back to the local page is
		// also polled.
		host.waitFor("the local page again", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return pager.getCurrentItem() == FileTransferActivity.LOCAL_INDEX;
			}
		}, 5000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.goConnectLayout).getVisibility());
	}
}
