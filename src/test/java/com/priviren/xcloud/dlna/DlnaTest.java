/*
 * Tests casting through the app's screens. Each test gets a new DlnaPhone, and most start a
 * renderer server named TV, walk from the projection hub to a file, then hand off to castTo.
 * castTo waits for the control panel to find exactly one renderer, lets the search end, and checks
 * that the renderer downloaded the whole file from the app's /local or /remote route. The control
 * test then drives pause, seek and volume and waits for each to reach the renderer.
 */
package com.priviren.xcloud.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.services.impl.DLNAControlServiceImpl;
import com.priviren.xcloud.services.impl.MainAppManager;
import com.priviren.xcloud.thirdparty.dlna.engine.DLNAContainer;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.widget.activity.DLNAControlActivity;
import com.priviren.xcloud.widget.activity.DlnaLocalAlbumFolderActivity;
import com.priviren.xcloud.widget.activity.DlnaLocalAlbumsActivity;
import com.priviren.xcloud.widget.activity.DlnaLocalMusicActivity;
import com.priviren.xcloud.widget.activity.DlnaLocalMusicFolderActivity;
import com.priviren.xcloud.widget.activity.DlnaLocalVideoFolderActivity;
import com.priviren.xcloud.widget.activity.DlnaLocalVideosActivity;
import com.priviren.xcloud.widget.activity.DlnaProjectionActivity;
import com.priviren.xcloud.widget.activity.DlnaRemoteXCloudActivity;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.expand.VerticalSeekBar;
import com.priviren.xcloud.widget.service.MediaPlaybackService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DlnaRendererServer;

/**
 * Casting to a TV: the projection hub from the home grid, the phone's photos, videos and songs
 * and the device's files sent to the renderer stand-in, and the control panel driving it.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
	private static final String TV = "Living-room TV";

	private DlnaPhone phone;
	/**
	 * Stays null in tests that never start it, hence the check in tearDown.
	 */
	private DlnaRendererServer renderer;

	@Before
	public void setUp() throws Exception {
		phone = new DlnaPhone();
	}

	@After
	public void tearDown() {
		phone.close();
		if (renderer != null) {
			renderer.stop();
		}
	}

	private void startRenderer() throws Exception {
		renderer = DlnaRendererServer.start(TV);
	}

	/**
	 * The control panel finds the renderer, picks it when the search ends and sends it the item:
	 * waits until the renderer has fetched the whole file from the address the path gives.
	 */
	private DLNAControlActivity castTo(final File file, String route, String path)
			throws UnsupportedEncodingException {
		DLNAControlActivity control = phone.follow(DLNAControlActivity.class);
		phone.waitFor("the renderer found", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Exactly one device; a second would mean a renderer from elsewhere was found.
				return DLNAContainer.getInstance().getDevices().size() == 1;
			}
		});
		// Runs the phone for six seconds so the search ends and the panel can pick the renderer
		// and send the item.
		phone.runFor(Duration.ofSeconds(6));
		assertEquals(TV, DlnaPhone.texts(control.findViewById(R.id.contentDeviceTxv)).get(0));
		// The path is URL-encoded, so for /remote and /xCloud/Videos/party.mp4 the renderer's URI
		// must end with /remote?path=%2FxCloud%2FVideos%2Fparty.mp4.
		final String uri = route + "?path=" + URLEncoder.encode(path, "UTF-8");
		phone.waitFor("the renderer fetched " + file.getName(), new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Comparing fetched bytes with the file length requires the whole file to have
				// been served, not just a first part.
				return renderer.getCurrentUri().endsWith(uri) && renderer.getFetchedBytes() == file.length();
			}
		});
		assertEquals(200, renderer.getFetchStatus());
		return control;
	}

	private DlnaProjectionActivity openHub() {
		return phone.open(DlnaProjectionActivity.class);
	}

	@Test
	public void theHubOpensFromTheHomeTile() {
		// a returning user, who has seen the home screen's guide
		Global.getInstance().setShownMainGuide(true);
		MainActivity home = phone.open(MainActivity.class);
		GridView grid = (GridView) home.findViewById(R.id.mainAppGridView);
		String label = home.getString(MainAppManager.getMainAppLabelResId(MainAppType.DLNA_PROJECTION));
		phone.clickItemWithText(grid, label);
		DlnaProjectionActivity hub = phone.follow(DlnaProjectionActivity.class);
		// no device: only the phone's own media, with a way to connect one
		assertEquals(View.VISIBLE, hub.findViewById(R.id.goConnectLayout).getVisibility());
		assertEquals(View.GONE, hub.findViewById(R.id.switchMenuLayout).getVisibility());
		assertTrue(DlnaPhone.texts(hub.findViewById(R.id.viewPager)).contains(hub.getString(R.string.album_title)));
	}

	@Test
	public void aPhotoIsCast() throws Exception {
		startRenderer();
		File photo = phone.putMedia("Pictures/Trip/beach.jpg");
		phone.scanMedia();
		phone.click(openHub(), R.id.localPhotoLayout);
		DlnaLocalAlbumFolderActivity folders = phone.follow(DlnaLocalAlbumFolderActivity.class);
		phone.clickItemWithText((ListView) folders.findViewById(R.id.albumListView), "Trip");
		DlnaLocalAlbumsActivity album = phone.follow(DlnaLocalAlbumsActivity.class);
		// Grid items are found by their tag, the file's path.
		phone.clickItemWithTag((AbsListView) album.findViewById(R.id.albumsGridView), photo.getPath());
		castTo(photo, "/local", photo.getPath());
	}

	/** Casts a video of the phone from the hub's video folders. */
	private DLNAControlActivity castVideo() throws Exception {
		File video = phone.putMedia("Movies/Holiday/sea.mp4");
		phone.scanMedia();
		phone.click(openHub(), R.id.localVideoLayout);
		DlnaLocalVideoFolderActivity folders = phone.follow(DlnaLocalVideoFolderActivity.class);
		phone.clickItemWithText((ListView) folders.findViewById(R.id.videosListView), "Holiday");
		DlnaLocalVideosActivity videos = phone.follow(DlnaLocalVideosActivity.class);
		phone.clickItemWithTag((AbsListView) videos.findViewById(R.id.videosGridView), video.getPath());
		return castTo(video, "/local", video.getPath());
	}

	@Test
	public void aVideoIsCast() throws Exception {
		startRenderer();
		castVideo();
		assertEquals("PLAYING", renderer.getTransportState());
	}

	@Test
	public void aSongIsCast() throws Exception {
		startRenderer();
		File song = phone.putMedia("Music/Best/first.mp3");
		phone.scanMedia();
		phone.boundService(MediaPlaybackService.class);
		phone.click(openHub(), R.id.localMusicLayout);
		DlnaLocalMusicFolderActivity folders = phone.follow(DlnaLocalMusicFolderActivity.class);
		phone.clickItemWithText((ListView) folders.findViewById(R.id.musicListView), "Best");
		DlnaLocalMusicActivity songs = phone.follow(DlnaLocalMusicActivity.class);
		phone.clickItemWithText((ListView) songs.findViewById(R.id.listView), song.getName());
		castTo(song, "/local", song.getPath());
	}

	@Test
	public void aFileOfTheDeviceIsCast() throws Exception {
		startRenderer();
		// Written to the device disk before connecting, so it is there when the remote listing is
		// read.
		File movie = phone.putOnDevice("xCloud/Videos/party.mp4", 300000);
		phone.connectDevice();
		DlnaProjectionActivity hub = openHub();
		// Switches the hub to the device's side before opening its files.
		phone.click(hub, R.id.DlnaRemoteRadioBtn);
		phone.click(hub, R.id.remoteXCloudLayout);
		DlnaRemoteXCloudActivity remote = phone.follow(DlnaRemoteXCloudActivity.class);
		ListView files = (ListView) remote.findViewById(R.id.remoteFileListView);
		// The same list view serves both levels: once Videos opens, it lists party.mp4.
		phone.clickItemWithText(files, "Videos");
		phone.clickItemWithText(files, "party.mp4");
		castTo(movie, "/remote", "/xCloud/Videos/party.mp4");
	}

	@Test
	public void playPauseSeekAndVolumeReachTheRenderer() throws Exception {
		startRenderer();
		// A 600 s track gives the position bar a maximum of 600, which the wait below checks.
		renderer.setTrackDurationSeconds(600);
		final DLNAControlActivity control = castVideo();
		phone.waitFor("the cast playing", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return DLNAControlServiceImpl.getInstance().isPlaying();
			}
		});

		phone.click(control, R.id.playPauseBtn);
		waitForState("PAUSED_PLAYBACK", false);
		phone.click(control, R.id.playPauseBtn);
		waitForState("PLAYING", true);

		// drag the position to 2:00, once the panel knows the length
		final SeekBar position = (SeekBar) control.findViewById(R.id.playSeekBar);
		phone.waitFor("the length shown", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return position.isEnabled() && position.getMax() == 600;
			}
		});
		// Calls the bar's listener around setProgress in the order a touch drag does: start,
		// change, stop.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(position).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(position);
		position.setProgress(120);
		listener.onStopTrackingTouch(position);
		phone.waitFor("the renderer moved", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// The window from 120 to under 130 lets the track play on a little after the seek
				// before the check runs.
				return renderer.getPositionSeconds() >= 120 && renderer.getPositionSeconds() < 130;
			}
		});

		// the volume bar, dragged down to a quarter
		phone.click(control, R.id.voiceBtn);
		VerticalSeekBar volume = (VerticalSeekBar) control.findViewById(R.id.voiceSeekBar);
		// y is counted from the top, a quarter of the usable length up from the bottom edge. For
		// height 200 and paddings of 10, usable is 180, so y = 190 - 45 = 145, which the wait
		// expects to give volume 25.
		float y = volume.getHeight() - volume.getPaddingLeft()
				- (volume.getHeight() - volume.getPaddingLeft() - volume.getPaddingRight()) * 0.25f;
		// A down and an up at the same point, 10 ms apart, make a tap at that height.
		volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		volume.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, y, 0));
		phone.waitFor("the renderer's volume", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return renderer.getVolume() == 25;
			}
		});
	}

	/** Waits until the renderer is in the state and the panel knows it. */
	private void waitForState(final String state, final boolean isPlaying) {
		phone.waitFor("the renderer " + state, new BooleanSupplier() {
			public boolean getAsBoolean() {
				DLNAControlServiceImpl service = DLNAControlServiceImpl.getInstance();
				// isPaused must be the opposite of isPlaying, so a service that has updated only
				// one flag fails the wait.
				return state.equals(renderer.getTransportState()) && service.isPlaying() == isPlaying
						&& service.isPaused() == !isPlaying;
			}
		});
	}

	@Test
	public void withNoRendererThePanelSaysSo() throws Exception {
		// No renderer is started in this test.
		phone.click(openHub(), R.id.dlna_projection_manager);
		DLNAControlActivity control = phone.follow(DLNAControlActivity.class);
		// Lets the search run its course before the label is read.
		phone.runFor(Duration.ofSeconds(6));
		assertEquals(control.getString(R.string.dlna_device_no_device),
				DlnaPhone.texts(control.findViewById(R.id.contentDeviceTxv)).get(0));
		assertTrue(DLNAContainer.getInstance().getDevices().isEmpty());
	}
}
