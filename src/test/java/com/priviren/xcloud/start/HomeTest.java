/*
 * Drives the home screen of a fresh guest start through its app grid, its first-time guide and the
 * back key. Each test gets a new StartPhone from setUp and closes it in tearDown, so no app state
 * carries over between tests. Every test first reaches the home screen with startToHome, then lets
 * the phone run before it reads views, because tiles, the guide and toasts appear only after
 * queued work has run.
 */
package com.priviren.xcloud.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.services.impl.MainAppManager;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.type.MainAppUsableStatus;
import com.priviren.xcloud.widget.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** H2, H4: the home grid of a guest, its first-time guide, and leaving the program with back. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private StartPhone phone;

	@Before
	public void setUp() throws Exception {
		phone = new StartPhone();
	}

	@After
	public void tearDown() {
		phone.close();
	}

	@Test
	public void gridShowsTheTilesOfAGuest() throws Exception {
		// The 500 ms run lets the grid's adapter fill and lay out its children; getChildAt(0)
		// below would be null without a layout pass.
		MainActivity main = phone.startToHome();
		phone.run(500);
		GridView grid = (GridView) main.findViewById(R.id.mainAppGridView);
		List<String> shown = new ArrayList<String>();
		// Each tile is written as its type name, with " off" added unless its status is
		// VISIBLE_ENABLE, so one list comparison checks both the order and the enabled state of
		// all eleven tiles.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			MainAppManager.MainApp app = (MainAppManager.MainApp) grid.getAdapter().getItem(i);
			shown.add(app.getMainAppType() + (app.getMainAppUseableStatus() == MainAppUsableStatus.VISIBLE_ENABLE ? "" : " off"));
		}
		// a guest with no device may transfer files, cast and move a router; the rest wait for a login or device
		assertEquals(Arrays.asList("FILE_TRANSMISSION", "TRANSMISSION_MANAGER off", "TAKE_PHOTO_INSTANT off",
				"ONLINE_PLAY off", "DLNA_PROJECTION", "ROUTER_MIGRATION", "XCLOUD_FILE_SHARE off", "XUNLEI_PLUGS off",
				"AUTO_SYNCHRONIZATION off", "DEVICE_ON_OFF off", "XROUTER_MANAGER off"), shown);
		// Checks that the first laid-out cell shows the FILE_TRANSMISSION label resource, which
		// ties adapter position 0 to the view that is drawn.
		TextView firstLabel = (TextView) grid.getChildAt(0).findViewById(R.id.mainAppItemLabel);
		assertEquals(main.getString(MainAppManager.getMainAppLabelResId(MainAppType.FILE_TRANSMISSION)),
				firstLabel.getText().toString());
	}

	@Test
	public void twoSwipesAfterTheGuidesOkEndTheHomeGuide() throws Exception {
		MainActivity main = phone.startToHome();
		phone.run(500);
		View guide = main.findViewById(R.id.mainGuideLayout);
		// The guide starts visible because StartPhone begins every test as a first run, with
		// nothing shown before.
		assertEquals(View.VISIBLE, guide.getVisibility());
		// the guide's tips: swipe on to the device page, then on to the side menu
		swipeLeft(main);
		assertEquals(MainActivity.ShowMode.MODE_MAIN_DEVICE, main.getShowMode());
		swipeLeft(main);
		assertEquals(MainActivity.ShowMode.MODE_SETTING, main.getShowMode());
		assertEquals(View.GONE, guide.getVisibility());
		// Ending the guide must also record it as shown; otherwise it would come back on the next
		// start.
		assertTrue(phone.global.isShownMainGuide());
	}

	/**
	 * Fakes a finger drag from right to left across the middle of the window: a down at 90% of the
	 * width, eight moves of 10% each, 10 ms apart, then an up at 10%. On a 480 px wide window that
	 * is 432, 384, ... 48, with the up at 48 and 90 ms after the down.
	 */
	private void swipeLeft(MainActivity main) {
		View screen = main.getWindow().getDecorView();
		float y = screen.getHeight() / 2f;
		float from = screen.getWidth() * 0.9f;
		long down = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int step = 1; step <= 8; step++) {
			main.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
					from - step * screen.getWidth() * 0.1f, y, 0));
		}
		main.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP,
				from - screen.getWidth() * 0.8f, y, 0));
		// The 1000 ms run gives the sliding page time to settle before the test reads the show
		// mode.
		phone.run(1000);
	}

	@Test
	public void backTwiceExits() throws Exception {
		MainActivity main = phone.startToHome();
		// Starting on the device tab shows that the first back only changes tabs and does not
		// count toward the exit.
		main.findViewById(R.id.mainTabDeviceLayout).performClick();
		phone.run(300);
		// from the device tab, back goes to the apps first
		main.onBackPressed();
		assertEquals(MainActivity.ShowMode.MODE_MAIN_APP, main.getShowMode());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		phone.run(100);
		// The second back only shows the exit tip and keeps the activity open; the third, straight
		// after, finishes it and kills the process.
		assertEquals(main.getString(R.string.global_exit_tip), Phone.lastToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// No activity may be started once the process is killed.
		assertNull(phone.nextStarted(200));
	}
}
