/*
 * Runs a base screen that drives a background playback service and shows its state in a shared
 * control bar. onCreate starts and binds the service and registers for its broadcasts. Once the
 * binder arrives, musicUtils is set and the subclass hook onInitEnd runs. Two handler loops then
 * run on the shared mHandler: refresRun updates the time and seek bar, and bufferRun animates the
 * buffering label. Broadcasts and button clicks update state or send commands to musicUtils. The
 * paused flag stops both loops from re-posting after destroy.
 */
package com.priviren.xcloud.widget.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.widget.adapter.MusicPlayAdapter;
import com.priviren.xcloud.widget.broadcast.MusicUtils;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.MediaPlaybackService;

import java.util.ArrayList;

public abstract class MusicPlayerActivity extends BaseXCloudActivity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Public string keys, apparently for intent extras; this class itself never reads them.
	 */
	public static final String PLAYLIST = "playList";
	public static final String ISCLICK = "notification";

	protected View layoutMusic;
	protected ImageView playBtn;
	protected ImageView nextBtn;
	protected ImageView prevBtn;
	protected ImageView modeBtn;
	protected TextView txtBuffering;
	protected SeekBar mProgress;
	protected TextView mCurrentTime;
	protected ListView musicListView;

	/**
	 * Queue position of the current track, read from musicUtils; the control bar is shown only
	 * when this is zero or more.
	 */
	protected int playIndex;
	private boolean paused;

	/**
	 * True while the user drags the seek bar, so the seek target stays displayed until the drag
	 * ends.
	 */
	private boolean mFromTouch;
	protected BaseAdapter baseAdapter;
	protected MusicUtils musicUtils;
	/**
	 * Seek target in milliseconds that refresRun shows in place of the live position; -1 means no
	 * override.
	 */
	protected long mPosOverride = -1;
	protected ArrayList<MediaFile> playList;
	protected MusicPlayAdapter musicPlayAdapter;
	/**
	 * Time of the last seek sent, used to limit seeks to one per 250 ms while dragging.
	 */
	private long mLastSeekEventTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// startService keeps the service running after unbindService; flag 0 means the bind alone
		// does not create it. musicUtils stays null until onServiceConnected, so every use below
		// checks for null.
		super.onCreate(savedInstanceState);
		paused = false;
		Intent t = new Intent(this, MediaPlaybackService.class);
		startService(t);
		bindService(t, serviceConnection, 0);
		IntentFilter f = new IntentFilter();
		f.addAction("com.priviren.music.playbackcomplete");
		f.addAction("com.priviren.music.playbackerr");
		f.addAction("com.priviren.music.asyncopencomplete");
		f.addAction("com.priviren.music.metachanged");
		f.addAction("com.android.music.playstatechanged");
		registerReceiver(broadcastReceiver, f);

	}

	/**
	 * Looks up the control views inside layoutMusic and wires their listeners. It must run before
	 * any state update, because updatePlayState, updateTrackInfo and the runnables use these views
	 * without null checks. Seeking stays disabled until the track is prepared or async open
	 * completes.
	 */
	protected void initMusicControl() {
		if (layoutMusic != null) {
			mProgress = (SeekBar) layoutMusic.findViewById(R.id.seekBar);
			mProgress.setEnabled(false);
			mCurrentTime = (TextView) layoutMusic.findViewById(R.id.txtTime);
			playBtn = (ImageView) layoutMusic.findViewById(R.id.playBtn);
			nextBtn = (ImageView) layoutMusic.findViewById(R.id.nextBtn);
			prevBtn = (ImageView) layoutMusic.findViewById(R.id.previousBtn);
			modeBtn = (ImageView) layoutMusic.findViewById(R.id.musicMode);
			txtBuffering = (TextView) layoutMusic.findViewById(R.id.txtbuffering);
			mProgress.setOnSeekBarChangeListener(MusicPlayerActivity.this);
			playBtn.setOnClickListener(onclick);
			nextBtn.setOnClickListener(onclick);
			prevBtn.setOnClickListener(onclick);
			modeBtn.setOnClickListener(onclick);
			if (musicPlayAdapter != null) {
				musicListView.setAdapter(musicPlayAdapter);
			}
		}
	}

	/**
	 * Removes any pending refresh before running one directly, so only one refresh chain is posted
	 * at a time.
	 */
	protected void resume() {
		mHandler.removeCallbacks(refresRun);
		updateTrackInfo();
		refresRun.run();
		updatePlayState();
	}

	@Override
	protected void onDestroy() {
		// Setting paused first stops queueNextRefresh and showBuffering from posting again if a
		// callback is already running.
		paused = true;
		unbindService(serviceConnection);
		unregisterReceiver(broadcastReceiver);
		mHandler.removeCallbacks(bufferRun);
		mHandler.removeCallbacks(refresRun);
		if (musicPlayAdapter != null) {
			musicPlayAdapter.selectAll(false);
		}
		super.onDestroy();
	}

	private void queueNextRefresh(long delay) {
		if (!paused) {
			mHandler.removeCallbacks(refresRun);
			mHandler.postDelayed(refresRun, delay);
		}
	}

	/**
	 * Stopped playback hides the whole bar. Otherwise the mode icon follows the service's mode
	 * number: 0 all loop, 1 one loop, 3 random, and any other value next. Seeking is enabled only
	 * once the track is prepared.
	 */
	private void updatePlayState() {
		if (musicUtils != null) {
			if (musicUtils.isStop()) {
				pauseBuffering();
				mProgress.setEnabled(false);
				playBtn.setImageResource(R.drawable.music_play);
				layoutMusic.setVisibility(View.GONE);
			} else {
				if (playIndex >= 0) {
					layoutMusic.setVisibility(View.VISIBLE);
				}
				if (musicUtils.isPlaying()) {
					playBtn.setImageResource(R.drawable.music_pause);
				} else {
					playBtn.setImageResource(R.drawable.music_play);
				}
				switch (musicUtils.getMediaPlayMode()) {
				case 3:
					modeBtn.setImageResource(R.drawable.music_mode_random);
					break;
				case 0:
					modeBtn.setImageResource(R.drawable.music_mode_loop_all);
					break;
				case 1:
					modeBtn.setImageResource(R.drawable.music_mode_loop_one);
					break;
				default:
					modeBtn.setImageResource(R.drawable.music_mode_next);
					break;
				}

				if (musicUtils.isPrepared()) {
					mProgress.setEnabled(true);
					pauseBuffering();
				} else {
					mProgress.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Resets the bar for a new track and tells the subclass through playSelect which queue index
	 * is now playing. Any exception here closes the activity.
	 */
	private void updateTrackInfo() {
		if (musicUtils != null) {
			try {
				mProgress.setProgress(0);
				mProgress.setSecondaryProgress(0);
				if (musicPlayAdapter != null) {
					musicPlayAdapter.notifyDataSetChanged();
				}
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
				showBuffering();
				playIndex = musicUtils.getQueuePosition();
				mCurrentTime.setVisibility(View.VISIBLE);
				mCurrentTime.setText("--:--/--:--");
				playSelect(playIndex);
			} catch (Exception e) {
				finish();
			}
		}
	}

	/**
	 * Posts bufferRun 400 ms ahead, but only while not paused and the queue has items. bufferRun
	 * calls this again, which forms the animation loop.
	 */
	protected void showBuffering() {
		if (!paused && musicUtils != null && !musicUtils.getQueue().isEmpty()) {
			if (txtBuffering != null) {
				txtBuffering.setVisibility(View.VISIBLE);
			}
			mHandler.removeCallbacks(bufferRun);
			mHandler.postDelayed(bufferRun, 400);
		}
	}

	private void pauseBuffering() {
		txtBuffering.setVisibility(View.INVISIBLE);
		mHandler.removeCallbacks(bufferRun);
	}

	/**
	 * Appends 1, 2, then 3 dots to the buffering text and cycles back, stepping every 400 ms. The
	 * loop stops once the label is no longer shown.
	 */
	private Runnable bufferRun = new Runnable() {
		private int index = 1;

		@Override
		public void run() {
			if (txtBuffering.isShown()) {
				String str = getString(R.string.music_buffering);
				for (int i = 0; i < index; i++) {
					str = str + ".";
				}
				txtBuffering.setText(str);
				index++;
				if (index > 3) {
					index = 1;
				}
				showBuffering();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		showBuffering();
	}

	/**
	 * Seeks only to a point already buffered. For example, with duration 200000 ms, a buffered
	 * percent of 60 and progress 25, the target is 200000 × 0.25 = 50000 ms. Progress 70 would be
	 * ignored. When the change does not come from a drag, the bar refreshes at once and the
	 * override is cleared.
	 */
	public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		if (fromuser && musicUtils != null && progress < musicUtils.percent()) {
			long now = SystemClock.elapsedRealtime();
			if ((now - mLastSeekEventTime) > 250) {
				mLastSeekEventTime = now;
				mPosOverride = (long) ((float) musicUtils.duration() * ((float) progress / 100.0));
				try {
					musicUtils.seek(mPosOverride);
				} catch (Exception ex) {
				}
				if (!mFromTouch) {
					refresRun.run();
					mPosOverride = -1;
				}
			}
		}
	}

	public void onStartTrackingTouch(SeekBar bar) {
		// Resetting to 0 lets the first drag event seek without waiting out the 250 ms gap.
		mLastSeekEventTime = 0;
		mFromTouch = true;
	}

	public void onStopTrackingTouch(SeekBar bar) {
		mPosOverride = -1;
		mFromTouch = false;
	}

	protected abstract void onInitEnd();

	public abstract void playSelect(int index);

	/**
	 * Refresh period in milliseconds, used when paused, when the service is not yet bound, or
	 * after an error.
	 */
	int interval = 1000;
	/**
	 * Refreshes about once a second. The delay is aligned to the next whole second of position: at
	 * pos 12300 ms, remaining is 1000 − 300 = 700 ms. While paused, the time text blinks every
	 * interval. Buffering shows when the played percent is past the buffered percent. For example,
	 * at p = 45 and percent = 40 the label shows; at p = 40 it does not. It never shows once
	 * percent reaches 100.
	 */
	private Runnable refresRun = new Runnable() {
		@Override
		public void run() {
			if (musicUtils == null) {
				queueNextRefresh(interval);
			} else {
				try {
					int percent = musicUtils.percent();
					mProgress.setSecondaryProgress(percent);
					long pos = mPosOverride < 0 ? musicUtils.position() : mPosOverride;
					// The default delay is overridden below with the fixed interval while paused.
					long remaining = 1000 - (pos % 1000);
					if ((pos >= 0) && (musicUtils.duration() > 0)) {
						mCurrentTime.setText(MusicUtils.makeTimeString(pos) + "/" + MusicUtils.makeTimeString(musicUtils.duration()));
						if (musicUtils.isPlaying()) {
							mCurrentTime.setVisibility(View.VISIBLE);
						} else {
							int vis = mCurrentTime.getVisibility();
							mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
							remaining = interval;
						}

						// Multiplies before dividing so the long arithmetic keeps precision. The
						// range is 0 to 100 when pos ≤ duration.
						int p = (int) (100 * pos / musicUtils.duration());
						mProgress.setProgress(p);
						if (p < percent + 1 || percent == 100) {
							pauseBuffering();
						} else {
							mHandler.removeCallbacks(bufferRun);
							txtBuffering.setVisibility(View.VISIBLE);
							bufferRun.run();
						}
					} else {
						mCurrentTime.setVisibility(View.VISIBLE);
						mCurrentTime.setText("--:--/--:--");
						mProgress.setProgress(0);
					}

					queueNextRefresh(remaining);
				} catch (Exception e) {
					queueNextRefresh(interval);
				}
			}
		}
	};

	/**
	 * onInitEnd runs only after musicUtils is set, so subclasses can use the service from that
	 * hook.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MediaPlaybackService.MediaBinder mediaBinder = (MediaPlaybackService.MediaBinder) service;
			musicUtils = mediaBinder.getMusicUtils();
			onInitEnd();
		}
	};

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.priviren.music.playbackcomplete")) {
				pauseBuffering();
			} else if (action.equals("com.priviren.music.playbackerr")) {
				// After an error the refresh loop is removed and not re-posted here; a later
				// metachanged or resume restarts it.
				mHandler.removeCallbacks(refresRun);
				pauseBuffering();
				XToast.showToast(R.string.music_play_err_tip, Toast.LENGTH_SHORT);
				if (musicPlayAdapter != null) {
					musicPlayAdapter.notifyDataSetChanged();
				}
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("com.priviren.music.asyncopencomplete")) {
				pauseBuffering();
				refresRun.run();
				mProgress.setEnabled(true);
			} else if (action.equals("com.priviren.music.metachanged")) {
				mHandler.removeCallbacks(refresRun);
				updateTrackInfo();
			} else if (action.equals("com.android.music.playstatechanged")) {
				updatePlayState();
			}
		}
	};

	/**
	 * Play toggles pause and play, next and previous step the queue, and the mode button moves to
	 * the next mode. Each action does nothing until the service is bound.
	 */
	View.OnClickListener onclick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.playBtn:
				if (musicUtils != null) {
					if (musicUtils.isPlaying()) {
						musicUtils.pause();
					} else {
						musicUtils.play();
					}
				}
				break;
			case R.id.nextBtn:
				if (musicUtils != null) {
					musicUtils.next();
				}
				break;
			case R.id.previousBtn:
				if (musicUtils != null) {
					musicUtils.prev();
				}
				break;
			case R.id.musicMode:
				if (musicUtils != null) {
					// cycle the play mode: all loop -> one loop -> next -> random -> all loop
					int mode;
					// Any mode other than 0, 1 or 3 (mode 2 included) moves to random.
					switch (musicUtils.getMediaPlayMode()) {
					case 0:
						mode = 1;
						modeBtn.setImageResource(R.drawable.music_mode_loop_one);
						XToast.showToast(R.string.music_mode_oneloop_tip, Toast.LENGTH_SHORT);
						break;
					case 1:
						mode = 2;
						modeBtn.setImageResource(R.drawable.music_mode_next);
						XToast.showToast(R.string.music_mode_next_tip, Toast.LENGTH_SHORT);
						break;
					case 3:
						mode = 0;
						modeBtn.setImageResource(R.drawable.music_mode_loop_all);
						XToast.showToast(R.string.music_mode_allloop_tip, Toast.LENGTH_SHORT);
						break;
					default:
						mode = 3;
						modeBtn.setImageResource(R.drawable.music_mode_random);
						XToast.showToast(R.string.music_mode_random_tip, Toast.LENGTH_SHORT);
						break;
					}
					musicUtils.setMediaPlayMode(mode);
				}
				break;
			default:
				break;
			}
		}
	};

}
