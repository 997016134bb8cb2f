/*
 * Covers the camera path for a new head portrait: a remembered user opens the portrait screen from
 * the home logo and picks the camera. The test plays the camera's part by writing a 640 by 480
 * JPEG into the file the app registered with MediaScanner, then returns RESULT_OK. The cut screen
 * shows the photo, uploads a 200 by 200 portrait to HeadPortraitServer and saves a local copy.
 * Finally the result goes back to the choice screen, which closes.
 */
package com.priviren.xcloud.account;

import static com.priviren.xcloud.account.AccountPhone.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.priviren.xcloud.R;
import com.priviren.xcloud.database.UserHeadPortraitSqliteHelper;
import com.priviren.xcloud.widget.activity.ChangeHeadPortraitActivity;
import com.priviren.xcloud.widget.activity.ImageCutOutActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.expand.ImageTouchView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.HeadPortraitServer;

/** A16: a new head portrait taken with the camera, cut out in a circle and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AccountPhone phone;
	private HeadPortraitServer server;

	@Before
	public void setUp() throws Exception {
		phone = new AccountPhone(folder.newFolder("device"));
		// The server is started after the phone and stopped before it in tearDown, the reverse
		// order.
		server = HeadPortraitServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
		phone.finish();
	}

	@Test
	public void aPhotoIsCutOutToTwoHundredPixelsAndUploaded() throws Exception {
		phone.addAccountWithDevice();
		phone.rememberUser();
		MainActivity home = phone.startToHome();
		// Waits until logging in has finished, not only until it has started.
		phone.waitFor("the remembered user is logged in", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return phone.global.isLogin() && !phone.global.isLogining();
			}
		}, 8000);
		home.findViewById(R.id.mainAppLogo).performClick();
		ChangeHeadPortraitActivity change = phone.openNext(ChangeHeadPortraitActivity.class, 2000);

		// the phone's camera takes the photo into the file the screen asked for
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		change.findViewById(R.id.cameraChooseBtn).performClick();
		Intent capture = phone.nextStarted(1000);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The click has already set MediaScanner.scanned; writing a 640 by 480 JPEG there plays
		// the camera's part.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", MediaScanner.scanned);
		// The result carries no data, so the app has to read the photo from the file it named
		// itself.
		shadowOf(change).receiveResult(capture, Activity.RESULT_OK, null);

		final ImageCutOutActivity cut = phone.openNext(ImageCutOutActivity.class, 2000);
		phone.waitFor("the photo is shown under the circle", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ((ImageTouchView) cut.findViewById(R.id.imageTouchView)).getBitmap() != null;
			}
		}, 5000);
		cut.findViewById(R.id.bottomOkBtn).performClick();
		phone.waitFor("the portrait is uploaded and the screen closes", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return cut.isFinishing();
			}
		}, 10000);
		phone.waitForToast(cut.getString(R.string.head_portrait_update_success_tip), 2000);

		byte[] uploaded = server.getPicture(USER);
		assertNotNull(uploaded);
		Bitmap portrait = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
		// The 640 by 480 photo comes back as exactly 200 by 200 pixels.
		assertEquals(200, portrait.getWidth());
		assertEquals(200, portrait.getHeight());
		UserHeadPortraitSqliteHelper portraits = new UserHeadPortraitSqliteHelper(phone.app);
		String localPath = portraits.getUserHeadProtraitByUserName(USER).getLocalFilePath();
		portraits.close();
		assertTrue(new File(localPath).length() > 0);

		// back on the choice screen, a portrait that was taken closes it
		phone.deliverResult(cut, change);
		assertTrue(change.isFinishing());
	}

	/**
	 * The phone's media store: for an app as old as this one Android hands the camera a media
	 * entry for the file the app named, and the camera writes there.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Static, so the test can read the path the app handed over; it is set again on every
		 * call.
		 */
		static File scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// the file comes as the argument, or in the extras on older systems
			scanned = new File(arg != null ? arg : ((Uri) extras.getParcelable(Intent.EXTRA_STREAM)).getPath());
			Bundle out = new Bundle();
			// The same content uri is returned for every file.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Only call is used here; the other operations return null or 0.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
