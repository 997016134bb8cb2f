/*
 * Checks the webcam path that older ROMs offer behind the home tile. The entrance screen reports a
 * normal camera, the live screen shows MJPEG frames from a local camera server, and the capture
 * button writes a JPEG into the photo folder. setUp sets two system properties before the phone
 * and camera start. tearDown stops both and clears the properties so later tests do not inherit
 * them.
 */
package com.priviren.xcloud.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.router.RouterPhone;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.thirdparty.mjpg.MjpegView;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.RouterVideoSurveillanceActivity;
import com.priviren.xcloud.widget.activity.RouterVideoSurveillanceEntranceActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MjpegCameraServer;

/**
 * The router webcam (video surveillance tile): its state read from the router, the MJPEG live
 * view fed by the camera stand-in, and a snapshot saved as a JPEG.
 */
@RunWith(RobolectricTestRunner.class)
public class WebcamTest {
	private RouterPhone phone;
	private MjpegCameraServer camera;

	@Before
	public void setUp() throws IOException {
		// Set before the phone and camera server are created, so both see it.
		System.setProperty("xcloud.device.camera", "true");
		// The router and its camera on a loopback address of this run, as port 8801 is fixed.
		System.setProperty("xcloud.device.ip", "127.0." + (new Random().nextInt(250) + 1) + ".8");
		phone = new RouterPhone();
		// as the welcome screen does at start
		BaseActivity.setRunningNormal(true);
		camera = MjpegCameraServer.start();
	}

	@After
	public void tearDown() {
		phone.close();
		// camera is still null if start() threw in setUp.
		if (camera != null) {
			camera.stop();
		}
		System.clearProperty("xcloud.device.camera");
		System.clearProperty("xcloud.device.ip");
	}

	@Test
	public void liveViewShowsTheCameraAndSavesASnapshot() throws IOException {
		// Routers before 2.0.0.0 have the webcam behind the Dragon Eye tile.
		phone.router.setRom("Y1S", "1.0.0.7");
		phone.login();
		MainActivity home = phone.home();
		phone.tap(home, MainAppType.DRAGON_EYE);
		final RouterVideoSurveillanceEntranceActivity entrance = phone.follow(home,
				RouterVideoSurveillanceEntranceActivity.class, 10000);
		phone.waitForText(entrance.getWindow().getDecorView(), R.id.routerVideoSurveillanceEntranceTxv,
				entrance.getString(R.string.router_video_surveillance_entrance_normal_camera_label), 5000);
		View start = entrance.findViewById(R.id.routerVideoSurveillanceEntranceBtn);
		assertEquals(View.VISIBLE, start.getVisibility());

		start.performClick();
		RouterVideoSurveillanceActivity live = phone.follow(entrance, RouterVideoSurveillanceActivity.class, 5000);
		final MjpegView view = (MjpegView) live.findViewById(R.id.routerVideoSurveillanceMV);
		// Counting from the frames already served when the view opens means the wait needs at
		// least three new frames, so the picture comes from this view's stream.
		final int served = camera.getFramesServed();
		phone.waitFor("frames from the camera", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Also requires capture() to return a frame, so the snapshot below has something
				// to save.
				return view.isRunning() && camera.getFramesServed() > served + 2 && view.capture() != null;
			}
		}, 10000);

		live.findViewById(R.id.routerVideoSurveillanceCaptureBtn).performClick();
		phone.pump();
		assertEquals(live.getString(R.string.router_video_surveillance_capture_success_tip), Phone.lastToast());
		// The folder is expected to hold only this snapshot; any leftover file would make the
		// count 2.
		File[] saved = new File(FileUtil.getSDCardPath() + FileConstant.FILE_PHOTO_SAVE_PATH).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith("xCloud_surveillance_"));
		// Registered before the file is opened, so it is removed even if the byte checks fail.
		phone.removeAtEnd(saved[0]);
		FileInputStream in = new FileInputStream(saved[0]);
		try {
			// 0xFF followed by 0xD8 is the JPEG start-of-image marker.
			assertEquals(0xff, in.read());
			assertEquals(0xd8, in.read());
		} finally {
			in.close();
		}
	}
}
