/*
 * Tests the phone's photo, video and music screens against the media store that PhoneTest
 * installs. Files are written with putMedia, which records them in that store, and then scanMedia
 * is called. The screens are opened from the local page or directly and polled until their lists
 * or grids are filled. Grid items are found by a view tag equal to the file's path, and list rows
 * by their texts. Viewers and share targets are checked through the intents Robolectric records,
 * and playback through MediaPlayer instances collected as they are created.
 */
package com.priviren.xcloud.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.activity.FileTransferActivity;
import com.priviren.xcloud.widget.activity.ImageGalleryActivity;
import com.priviren.xcloud.widget.activity.ImageShareActivity;
import com.priviren.xcloud.widget.activity.LocalAlbumFolderActivity;
import com.priviren.xcloud.widget.activity.LocalAlbumsActivity;
import com.priviren.xcloud.widget.activity.LocalMusicActivity;
import com.priviren.xcloud.widget.activity.LocalMusicFolderActivity;
import com.priviren.xcloud.widget.activity.LocalVideoFolderActivity;
import com.priviren.xcloud.widget.activity.LocalVideosActivity;
import com.priviren.xcloud.widget.activity.ShareActivity;
import com.priviren.xcloud.widget.broadcast.MusicUtils;
import com.priviren.xcloud.widget.service.MediaPlaybackService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's photos, videos and music, reached from the local page of the file transfer screen.
 */
public class LocalMediaTest extends PhoneTest {

	/**
	 * No device is logged in here, and these asserts pin that state before a test clicks into a
	 * media section.
	 */
	private FileTransferActivity openLocalPage() {
		FileTransferActivity transfer = open(new Intent(app, FileTransferActivity.class));
		// Without a device only the local page is offered, with a way to connect one.
		assertEquals(View.VISIBLE, transfer.findViewById(R.id.goConnectLayout).getVisibility());
		assertEquals(View.GONE, transfer.findViewById(R.id.switchMenuLayout).getVisibility());
		return transfer;
	}

	private ListView waitForList(Activity activity, int id, final int count) {
		final ListView list = (ListView) activity.findViewById(id);
		// Both the adapter count and the laid-out child count must match, so getChildAt can be
		// used afterwards. A list that settles on another count fails on timeout.
		waitFor(count + " rows", () -> list.getAdapter().getCount() == count && list.getChildCount() == count);
		return list;
	}

	@Test
	public void photoFoldersAreListedWithTheirCountsCameraFirst() throws Exception {
		// The mp3 must not give a photo folder. The two Camera pictures are expected as the first
		// row, titled Album with count 2, and Trip second with 1, even though Trip's picture is
		// the newest.
		putMedia("Pictures/Trip/beach.jpg", time(2024, 4, 1));
		putMedia("DCIM/Camera/IMG_1.jpg", time(2024, 3, 2));
		putMedia("DCIM/Camera/IMG_2.jpg", time(2024, 3, 5));
		putMedia("Music/song.mp3", time(2024, 3, 5));
		scanMedia();

		click(openLocalPage(), R.id.localPhotoLayout);
		ListView folders = waitForList(follow(LocalAlbumFolderActivity.class), R.id.albumListView, 2);
		assertEquals("[Album, 2]", texts(folders.getChildAt(0)).toString());
		assertEquals("[Trip, 1]", texts(folders.getChildAt(1)).toString());
	}

	/**
	 * Expects exactly one folder, so callers must put photos only under Pictures/Trip.
	 */
	private LocalAlbumsActivity openTripAlbum() {
		LocalAlbumFolderActivity folders = open(new Intent(app, LocalAlbumFolderActivity.class));
		clickItemWithText(waitForList(folders, R.id.albumListView, 1), "Trip");
		return follow(LocalAlbumsActivity.class);
	}

	@Test
	public void photosOfAFolderAreGroupedByMonthNewestFirst() throws Exception {
		// a and c fall in March and b in May, so the month text 05 must come before 03, and the
		// year is shown as /2023.
		putMedia("Pictures/Trip/a.jpg", time(2023, 3, 10));
		putMedia("Pictures/Trip/b.jpg", time(2023, 5, 2));
		putMedia("Pictures/Trip/c.jpg", time(2023, 3, 20));
		scanMedia();

		final AbsListView grid = (AbsListView) openTripAlbum().findViewById(R.id.albumsGridView);
		// Waiting for a.jpg's tag, its absolute path under storage, means the grid has bound its
		// items.
		waitFor("the photos", () -> grid.findViewWithTag(new File(storage, "Pictures/Trip/a.jpg").getPath()) != null);
		List<String> shown = texts(grid);
		assertTrue("months newest first: " + shown, shown.indexOf("05") >= 0 && shown.indexOf("05") < shown.indexOf("03"));
		assertTrue(shown.contains("/2023"));
	}

	@Test
	public void aPhotoGoneSinceTheScanIsDroppedWithATip() throws Exception {
		final File gone = putMedia("Pictures/Trip/a.jpg", time(2023, 3, 10));
		putMedia("Pictures/Trip/b.jpg", time(2023, 3, 11));
		scanMedia();
		LocalAlbumsActivity album = openTripAlbum();
		final AbsListView grid = (AbsListView) album.findViewById(R.id.albumsGridView);
		waitFor("the photos", () -> grid.findViewWithTag(gone.getPath()) != null);

		// Deleting the file after the scan leaves its media store row in place. Tapping it must
		// then show the tip, start nothing, drop the tile, and remove the row; the query on DATA
		// equal to the path checks the last of these.
		assertTrue(gone.delete());
		clickItemWithTag(grid, gone.getPath());

		assertEquals(album.getString(R.string.image_not_exist_tip), lastToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		waitFor("the photo dropped", () -> grid.findViewWithTag(gone.getPath()) == null);
		Cursor record = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?", new String[] { gone.getPath() }, null);
		assertEquals(0, record.getCount());
		record.close();
	}

	@Test
	public void aTappedPhotoOpensFullScreenAndShareHandsItOn() throws Exception {
		final File photo = putMedia("Pictures/Trip/a.jpg", time(2023, 3, 10));
		putMedia("Pictures/Trip/b.jpg", time(2023, 3, 11));
		scanMedia();
		final AbsListView grid = (AbsListView) openTripAlbum().findViewById(R.id.albumsGridView);
		waitFor("the photos", () -> grid.findViewWithTag(photo.getPath()) != null);

		clickItemWithTag(grid, photo.getPath());
		final ImageGalleryActivity gallery = follow(ImageGalleryActivity.class);
		// The gallery loads the picture asynchronously: the wait lasts until the tagged ImageView
		// is visible and has a drawable, after which the loading background must be INVISIBLE.
		waitFor("the photo", () -> {
			ImageView image = (ImageView) gallery.findViewById(R.id.myGallery).findViewWithTag(photo.getPath());
			return image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
		});
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.loadImageBgView).getVisibility());

		click(gallery, R.id.shareBtn);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// Share hands the path to ShareActivity under the "filePath" extra.
		assertEquals(photo.getPath(), share.getStringExtra("filePath"));
	}

	private static void installApp(org.robolectric.shadows.ShadowPackageManager packages, String packageName,
			String activity) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		packages.installPackage(info);
		ComponentName component = new ComponentName(packageName, activity);
		ActivityInfo activityInfo = packages.addActivityIfNotPresent(component);
		activityInfo.exported = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		packages.addIntentFilterForActivity(component, filter);
	}

	@Test
	public void aPhotoIsSentToTheChosenAppButNotToMessaging() throws Exception {
		// Only a file path goes to the chooser, so put is used and the picture is not in the media
		// store.
		File photo = put("Pictures/Trip/a.jpg", time(2023, 3, 10));
		org.robolectric.shadows.ShadowPackageManager packages = shadowOf(app.getPackageManager());
		installApp(packages, "com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
		installApp(packages, "org.example.photos", "org.example.photos.ReceiveActivity");

		// As the share screen's "more" opens it for the picture.
		Intent intent = new Intent(app, ImageShareActivity.class);
		intent.putExtra(ImageShareActivity.FILE_PATH_PARAM, photo.getPath());
		ImageShareActivity chooser = open(intent);
		ListView apps = (ListView) chooser.findViewById(R.id.shareList);
		// Checks every offered app: messaging must never be listed, and photos keeps the index of
		// the other app, staying -1 if it is absent.
		int photos = -1;
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			String packageName = ((ResolveInfo) apps.getAdapter().getItem(i)).activityInfo.packageName;
			assertFalse(packageName.equals("com.android.mms"));
			photos = packageName.equals("org.example.photos") ? i : photos;
		}
		apps.performItemClick(apps.getChildAt(photos), photos, photos);
		// performItemClick bypasses touch; pump lets the chooser act on it before the started
		// intent is read.
		pump();

		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("org.example.photos", sent.getComponent().getPackageName());
		// EXTRA_STREAM carries a file URI for the picture, and the chooser finishes after sending.
		assertEquals(Uri.fromFile(photo), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void aTappedVideoIsHandedToThePlayer() throws Exception {
		final File video = putMedia("Movies/clip.mp4", time(2023, 6, 1));
		scanMedia();

		click(openLocalPage(), R.id.localVideoLayout);
		// The video folder row is named after Movies, the folder holding clip.mp4.
		clickItemWithText(waitForList(follow(LocalVideoFolderActivity.class), R.id.videosListView, 1), "Movies");
		final AbsListView grid = (AbsListView) follow(LocalVideosActivity.class).findViewById(R.id.videosGridView);
		waitFor("the video", () -> grid.findViewWithTag(video.getPath()) != null);
		clickItemWithTag(grid, video.getPath());

		Intent player = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals(Uri.fromFile(video), player.getData());
		// The type comes from the mp4 mapping that PhoneTest registers.
		assertEquals("video/mp4", player.getType());
	}

	@Test
	public void musicOfAFolderIsPlayedAndSkipped() throws Exception {
		// first is dated a day later than second. The test taps first by name and then expects
		// next to move to second.
		final File first = putMedia("Music/Best/first.mp3", time(2023, 6, 2));
		final File second = putMedia("Music/Best/second.mp3", time(2023, 6, 1));
		scanMedia();
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer the program creates, so the test can find the started one
		// however many players playback makes.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Binds the playback service and takes MusicUtils from its binder to read whether it plays
		// and what the current media file is.
		final MusicUtils music = ((MediaPlaybackService.MediaBinder) boundService(MediaPlaybackService.class)
				.onBind(null)).getMusicUtils();

		click(openLocalPage(), R.id.localMusicLayout);
		clickItemWithText(waitForList(follow(LocalMusicFolderActivity.class), R.id.musicListView, 1), "Best");
		LocalMusicActivity player = follow(LocalMusicActivity.class);
		ListView songs = waitForList(player, R.id.listView, 2);

		clickItemWithText(songs, first.getName());
		// Needs both the service's playing flag and a recorded player in STARTED state; DataSource
		// values are compared as made from the file path.
		waitFor("the first song", () -> music.isPlaying() && playing(players) != null);
		assertEquals(DataSource.toDataSource(first.getPath()), shadowOf(playing(players)).getDataSource());

		click(player, R.id.nextBtn);
		waitFor("the second song", () -> playing(players) != null
				&& DataSource.toDataSource(second.getPath()).equals(shadowOf(playing(players)).getDataSource()));
		assertEquals(second.getName(), music.getMediaFile().getMusicName());
		// After the skip, the service's current play path must no longer be the first song.
		assertFalse(first.getPath().equals(music.getMediaFile().getPlayPath()));
		assertNotNull(player.findViewById(R.id.layoutMusic));
	}

	/**
	 * Iterates a copy because the create listener may add players meanwhile. Returns the first
	 * started player, or null when none is playing.
	 */
	private static MediaPlayer playing(List<MediaPlayer> players) {
		for (MediaPlayer player : new ArrayList<MediaPlayer>(players)) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
				return player;
			}
		}
		return null;
	}
}
