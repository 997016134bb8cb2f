/*
 * Runs the Dragon Eye screens under Robolectric against a router whose camera plugin is installed
 * in setUp through a ubus "xipk update" call that points at a package on the catalogue server.
 * Each test logs in, opens the camera list from the home grid and drives views by clicks, then
 * checks both the screens and the plugin's state: camera names, manual recording flags and open
 * video sessions. The helpers build on each other: openCameraList, then openCalendar, then
 * openTodaysRecording. Asynchronous results are awaited with phone.waitFor, which takes a
 * description, a BooleanSupplier condition and a timeout in milliseconds.
 */
package com.priviren.xcloud.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordFileInfo;
import com.priviren.xcloud.router.RouterPhone;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.RouterDragonEyeActivity;
import com.priviren.xcloud.widget.activity.RouterDragonEyeCalendarActivity;
import com.priviren.xcloud.widget.activity.RouterDragonEyePreviewActivity;
import com.priviren.xcloud.widget.activity.RouterDragonEyeRecordFileActivity;
import com.priviren.xcloud.widget.activity.RouterDragonEyeRecordFilePlayerActivity;
import com.priviren.xcloud.widget.activity.RouterDragonEyeScanActivity;
import com.priviren.xcloud.widget.adapter.DragonEyeCalendarViewAdapter;
import com.priviren.xcloud.widget.expand.ProportionalProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.DragonEyePlayerShadow;
import stubs.DragonEyeRouterPlugin;
import stubs.PluginCatalogServer;

/**
 * Dragon Eye, the router's camera plugin: the camera list, renaming, the live preview with its
 * quality and manual recording, the recordings calendar and playback, against the router
 * stand-in with the camera plugin installed from the plugin catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class DragonEyeTest {
	/**
	 * The first camera; the list test expects it in row 0 under the name "Camera 1".
	 */
	private static final String CAMERA_1 = "00:1a:2b:3c:4d:01";

	private RouterPhone phone;
	private DragonEyeRouterPlugin plugin;

	@Before
	public void setUp() {
		phone = new RouterPhone();
		// as the welcome screen does at start
		BaseActivity.setRunningNormal(true);
		// The catalogue's base URL goes into the install request, so the router fetches the
		// package from this server.
		PluginCatalogServer catalog = phone.startCatalog();
		// The plugin comes from the catalogue, as the router's plugin centre installs it.
		phone.router.handleUbus("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"call\",\"params\":"
				+ "[\"00000000000000000000000000000000\",\"xipk\",\"update\",{\"id\":\"10\",\"url\":\""
				+ catalog.getBaseUrl() + "/packages/10.ipk\"}]}");
		// Plugin 10 matches the "id" and the package path in the install request above.
		phone.waitFor("the camera plugin installed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return phone.router.getPlugin(10) != null;
			}
		}, 10000);
		// Used by the tests to seed state (recordings, manual recording) and to read back what the
		// screens did.
		plugin = phone.router.getDragonEye();
	}

	@After
	public void tearDown() {
		// Closing the phone ends what the test started, so nothing carries over into the next
		// test.
		phone.close();
	}

	private String string(int id) {
		return phone.app.getString(id);
	}

	/**
	 * Logs in and taps the home grid's Dragon Eye tile, which signs in to the router as admin;
	 * returns the camera list it opens once the list shows both cameras.
	 */
	private RouterDragonEyeActivity openCameraList() {
		phone.login();
		MainActivity home = phone.home();
		phone.tap(home, MainAppType.DRAGON_EYE);
		// Waits up to 10 s for the tapped tile to start the camera list activity.
		RouterDragonEyeActivity cameras = phone.follow(home, RouterDragonEyeActivity.class, 10000);
		final ListView list = (ListView) cameras.findViewById(R.id.cameraListView);
		phone.waitFor("the camera list", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Both conditions are needed: the list becomes visible and the adapter holds both
				// cameras, the second being "USB Camera".
				return list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2;
			}
		}, 10000);
		return cameras;
	}

	/** One video of the type open on the router, and its player (by port) handed frames. */
	private BooleanSupplier oneVideo(final String type) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Fields of a video as the tests use them: [0] camera MAC, [2] player port, [3]
				// type "LIVE" or "PLAYBACK", [4] stream quality, [5] play state, "1" paused and
				// "2" playing.
				List<String> sessions = plugin.getVideoSessions();
				// Exactly one session is required, so a session left open alongside the expected
				// one fails the check.
				String[] video = sessions.size() == 1 ? plugin.getVideo(sessions.get(0)) : null;
				return video != null && type.equals(video[3])
						&& DragonEyePlayerShadow.getFrameCount(Integer.parseInt(video[2])) > 0;
			}
		};
	}

	private String[] video() {
		// Reads the first session without checking, so it is called only after oneVideo has held.
		return plugin.getVideo(plugin.getVideoSessions().get(0));
	}

	@Test
	public void cameraListShowsNamesAndRecordingAndRenamesACamera() throws JSONException {
		// the first camera records already
		plugin.call("manual_record", new JSONObject().put("mac", CAMERA_1).put("action", 1));
		RouterDragonEyeActivity cameras = openCameraList();
		final ListView list = (ListView) cameras.findViewById(R.id.cameraListView);
		View first = Phone.row(list, 0);
		View second = Phone.row(list, 1);
		assertEquals("Camera 1", Phone.text(first, R.id.cameraName));
		assertEquals(View.VISIBLE, first.findViewById(R.id.recordingMark).getVisibility());
		assertEquals("USB Camera", Phone.text(second, R.id.cameraName));
		// The idle mark is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, second.findViewById(R.id.recordingMark).getVisibility());

		// edit mode, pick the camera, rename it
		cameras.findViewById(R.id.topRightBtn).performClick();
		list.performItemClick(null, 0, 0);
		// pump runs pending main-looper work, so the selection is in place before the rename
		// button is clicked.
		phone.pump();
		cameras.findViewById(R.id.changeNameView).performClick();
		phone.pump();
		RouterPhone.dialog().getEditText().setText("Front door");
		phone.confirm();
		// The router's name changes first; the list shows it only after it reloads, which gets the
		// longer wait.
		phone.waitFor("the camera renamed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "Front door".equals(plugin.getCameraName(CAMERA_1));
			}
		}, 5000);
		phone.waitFor("the new name listed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "Front door".equals(Phone.text(Phone.row(list, 0), R.id.cameraName));
			}
		}, 10000);
	}

	@Test
	public void previewPlaysChangesQualityRecordsAndCloses() {
		RouterDragonEyeActivity cameras = openCameraList();
		((ListView) cameras.findViewById(R.id.cameraListView)).performItemClick(null, 0, 0);
		final Intent[] started = new Intent[1];
		phone.waitFor("the preview started", new BooleanSupplier() {
			public boolean getAsBoolean() {
				started[0] = shadowOf(phone.app).getNextStartedActivity();
				return started[0] != null;
			}
		}, 5000);
		ActivityController<RouterDragonEyePreviewActivity> controller = Robolectric
				.buildActivity(RouterDragonEyePreviewActivity.class, started[0]).setup();
		final RouterDragonEyePreviewActivity preview = controller.get();
		phone.waitFor("the live video playing", oneVideo("LIVE"), 10000);
		assertEquals(CAMERA_1, video()[0]);
		// A new preview opens in smooth quality.
		assertEquals("STREAM_SMOOTH", video()[4]);

		preview.findViewById(R.id.qualityMode).performClick();
		preview.findViewById(R.id.videoHd).performClick();
		phone.waitFor("HD video", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Waiting until the app is no longer busy too makes sure the quality label is
				// updated before it is asserted.
				return "STREAM_HD".equals(video()[4]) && !RouterPhone.busy();
			}
		}, 5000);
		assertEquals(string(R.string.dragon_eye_video_quality_hd),
				Phone.text(preview.getWindow().getDecorView(), R.id.qualityMode));

		preview.findViewById(R.id.dragonEyeRecording).performClick();
		phone.waitFor("recording started", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Recording counts only when both the plugin flag and the on-screen timer agree.
				return plugin.isManualRecording(CAMERA_1)
						&& preview.findViewById(R.id.recordingTimeLayout).getVisibility() == View.VISIBLE;
			}
		}, 5000);
		preview.findViewById(R.id.dragonEyeRecording).performClick();
		phone.waitFor("recording stopped", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !plugin.isManualRecording(CAMERA_1)
						&& preview.findViewById(R.id.recordingTimeLayout).getVisibility() == View.INVISIBLE;
			}
		}, 5000);

		// The port is taken before closing, because afterwards the session list is empty and
		// video() has nothing to read.
		final int port = Integer.parseInt(video()[2]);
		preview.onBackPressed();
		// The activity was built by a controller, so its lifecycle must be driven here for it to
		// close its video.
		controller.pause().stop().destroy();
		phone.pump();
		phone.waitFor("the video closed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// The preview is closed only once the router session is gone and the player on
				// that port has stopped.
				return plugin.getVideoSessions().isEmpty() && !DragonEyePlayerShadow.isStarted(port);
			}
		}, 5000);
	}

	/** Opens the recordings calendar of the first camera from the camera list. */
	private RouterDragonEyeCalendarActivity openCalendar() {
		RouterDragonEyeActivity cameras = openCameraList();
		cameras.findViewById(R.id.videoFile).performClick();
		RouterDragonEyeRecordFileActivity records = phone.follow(cameras, RouterDragonEyeRecordFileActivity.class,
				5000);
		final ListView list = (ListView) records.findViewById(R.id.recordListView);
		phone.waitFor("the cameras with recordings", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Both cameras appear in the recordings list; row 0, clicked next, is CAMERA_1.
				return list.getAdapter().getCount() == 2;
			}
		}, 10000);
		list.performItemClick(null, 0, 0);
		return phone.follow(records, RouterDragonEyeCalendarActivity.class, 5000);
	}

	private static GridView grid(RouterDragonEyeCalendarActivity calendar) {
		return (GridView) ((ViewFlipper) calendar.findViewById(R.id.flipper)).getChildAt(0);
	}

	/** The grid position of a day of the month shown. */
	private static int position(GridView grid, int day) {
		DragonEyeCalendarViewAdapter adapter = (DragonEyeCalendarViewAdapter) grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Calendar cell = adapter.getCurCalendar(i);
			// The grid also shows days of neighbouring months, so the month is compared too;
			// otherwise a leading cell numbered 1 from another month could match.
			if (cell.get(Calendar.MONTH) == adapter.getCurCalendarofMonth().get(Calendar.MONTH)
					&& cell.get(Calendar.DAY_OF_MONTH) == day) {
				return i;
			}
		}
		throw new AssertionError("no day " + day);
	}

	private static boolean marked(GridView grid, int position) {
		// getView builds a fresh cell from the adapter, so the mark is read from the data rather
		// than from laid-out children.
		View cell = grid.getAdapter().getView(position, null, grid);
		return cell.findViewById(R.id.dragon_eye_calendar_mark).getVisibility() == View.VISIBLE;
	}

	/** Records ten minutes of today from 01:00 and opens the day from the calendar. */
	private RouterDragonEyeRecordFilePlayerActivity openTodaysRecording(long[] recording) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// Times are in epoch seconds: today's midnight plus 3600 is 01:00, and 600 more is 01:10.
		recording[0] = today.getTimeInMillis() / 1000 + 3600;
		recording[1] = recording[0] + 600;
		plugin.addRecording(CAMERA_1, recording[0], recording[1]);

		RouterDragonEyeCalendarActivity calendar = openCalendar();
		final GridView grid = grid(calendar);
		final int todayCell = position(grid, today.get(Calendar.DAY_OF_MONTH));
		phone.waitFor("today marked", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return marked(grid, todayCell);
			}
		}, 5000);
		// Day 1, or day 2 when today is the 1st, has no recording, so it must stay unmarked.
		int otherDay = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
		assertFalse(marked(grid, position(grid, otherDay)));

		grid.performItemClick(null, todayCell, todayCell);
		return phone.follow(calendar, RouterDragonEyeRecordFilePlayerActivity.class, 5000);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void calendarMarksDaysWithRecordingsAndListsADaysFiles() {
		long[] recording = new long[2];
		RouterDragonEyeRecordFilePlayerActivity player = openTodaysRecording(recording);
		List<RouterDragonEyeRecordFileInfo> files = (ArrayList<RouterDragonEyeRecordFileInfo>) player.getIntent()
				.getSerializableExtra("filelist");
		assertEquals(1, files.size());
		assertEquals(recording[0], files.get(0).getVideoRecordStartTime());
		assertEquals(recording[1], files.get(0).getVideoRecordEndTime());
		// the day's time bar shows it from 01:00 to 01:10
		ProportionalProgressBar bar = (ProportionalProgressBar) player.findViewById(R.id.ppb);
		// Progress counts seconds of the day: 3700 (01:01:40) lies inside the one section, and
		// 4300 (01:11:40) lies after it, giving -1.
		assertEquals(0, bar.indexOfSectionWithProgress(3700));
		assertEquals(-1, bar.indexOfSectionWithProgress(4300));
	}

	@Test
	public void recordingPlaysAndPauses() {
		RouterDragonEyeRecordFilePlayerActivity player = openTodaysRecording(new long[2]);
		phone.waitFor("the recording playing", oneVideo("PLAYBACK"), 10000);
		final View play = player.findViewById(R.id.dragonEyePlay);

		play.performClick();
		phone.waitFor("paused", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// The play button toggles the session's play state between "1" and "2".
				return "1".equals(video()[5]);
			}
		}, 5000);
		play.performClick();
		phone.waitFor("playing again", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "2".equals(video()[5]);
			}
		}, 5000);
	}

	@Test
	public void aPortThatIsNoNumberIsMarkedAndTheDialogStays() {
		RouterDragonEyeScanActivity scan = phone.open(RouterDragonEyeScanActivity.class);
		scan.findViewById(R.id.txt_settings).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Confirming with the port field left empty must put an error on the field and keep the
		// dialog open.
		dialog.findViewById(R.id.btn_dialog_confirm).performClick();
		assertNotNull(((EditText) dialog.findViewById(R.id.edt_router_settings_port_1)).getError());
		assertTrue(dialog.isShowing());
	}
}
