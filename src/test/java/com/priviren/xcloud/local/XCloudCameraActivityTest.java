/*
 * Logs in, opens the camera screen, and fires the preview surface's callbacks by hand. After one
 * picture is taken, the test expects one file in the device's xCloud/Instant folder, named like
 * the picture recorded in the media store. Its size must grow to match the kept file, and the
 * shutter button must be enabled afterwards.
 */
package com.priviren.xcloud.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.activity.XCloudCameraActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The program's own camera (stubs.CameraShadow takes the pictures): each picture is kept on the
 * phone and uploaded to the device at once.
 */
public class XCloudCameraActivityTest extends PhoneTest {

	@Test
	public void aPictureIsKeptOnThePhoneAndUploadedAtOnce() throws Exception {
		final File instant = onDevice("xCloud/Instant");
		connectDevice();
		XCloudCameraActivity camera = open(new Intent(app, XCloudCameraActivity.class));
		// Android gives the preview its surface.
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(preview).getFakeSurfaceHolder();
		// The fake surface holder never calls its callbacks, so each callback the screen
		// registered is told the surface exists and measures 720 by 1280.
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceCreated(surface);
			callback.surfaceChanged(surface, PixelFormat.RGBA_8888, 720, 1280);
		}

		click(camera, R.id.takePicBtn);

		waitFor("the upload", () -> instant.list() != null && instant.list().length == 1);
		// The media store was empty at the start, so the first row is the picture just taken.
		Cursor pictures = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		assertTrue(pictures.moveToFirst());
		File kept = new File(pictures.getString(0));
		pictures.close();
		assertEquals(kept.getName(), instant.list()[0]);
		// The name can appear before the copy is complete, so the length is waited for separately.
		waitFor("the upload's end", () -> new File(instant, kept.getName()).length() == kept.length());
		assertTrue(camera.findViewById(R.id.takePicBtn).isEnabled());
	}
}
