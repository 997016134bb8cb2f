/*
 * Plays a queue of local and remote MediaFile entries and mirrors the playing state in one ongoing
 * notification and in broadcasts. MusicUtils keeps the queue, the current index and the play mode,
 * and turns play, pause, next and prev requests, whether from callers or from the notification
 * buttons it receives as a BroadcastReceiver, into calls on its inner MultiPlayer. MultiPlayer
 * loads each file on a background thread and reports back through MediaPlayer listeners that call
 * into MusicUtils again. It also preloads the following track in a muted BufferMediaPlayer and
 * adopts it when that track is played. Remote files go through the DTConnection HTTP server, which
 * is started and stopped according to the Wi-Fi-only setting, and destroy must be called to
 * release the player and unregister the receiver.
 */
package com.priviren.xcloud.widget.broadcast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.interfaces.IMediaPlaybackService;
import com.priviren.xcloud.interfaces.OnSettingChangeListener;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MusicUtils extends BroadcastReceiver implements IMediaPlaybackService, OnSettingChangeListener {
	/**
	 * The first five actions are registered in the constructor, and the notification buttons send
	 * NEXT, PLAY and PAUSE; the other actions are only sent out through notifyChange.
	 */
	public final static String PLAY_BACK_STOP = "com.priviren.music.stop";
	public final static String PLAY_BACK_PLAY = "com.priviren.music.play";
	public final static String PLAY_BACK_PAUSE = "com.priviren.music.pause";
	public final static String PLAY_BACK_NEXT = "com.priviren.music.next";
	public final static String PLAY_BACK_PREV = "com.priviren.music.prev";
	public final static String PLAY_META_CHANGED = "com.priviren.music.metachanged";
	public final static String PLAY_BACK_COMPLETE = "com.priviren.music.playbackcomplete";
	public final static String PLAY_BACK_ERR = "com.priviren.music.playbackerr";
	public final static String PLAY_BACK_OPEN_COMPLETE = "com.priviren.music.asyncopencomplete";
	public final static String PLAY_STATE_CHANGED = "com.android.music.playstatechanged";
	/**
	 * Values for playMode. The constructor starts in MODE_NEXT, which stops after the last track,
	 * while MODE_LOOP_ALL wraps to the first track.
	 */
	public final static int MODE_LOOP_ALL = 0x00;
	public static final int MODE_LOOP_ONE = 0x01;
	public static final int MODE_NEXT = 0x02;
	public static final int MODE_RANDOM = 0x03;
	private int playMode;// 播放模式
	private MultiPlayer mPlayer;
	private ArrayList<MediaFile> playList = new ArrayList<MediaFile>();// 播放列表
	/**
	 * A value of -1 means no track is chosen, so play() starts from index 0; stop() and a clearing
	 * enqueue reset it to -1.
	 */
	private int playIndex = -1;// 在列表中的索引位置
	/**
	 * Holds the track that bufferNext already preloaded in random mode, so next() and prev() play
	 * that same track; -1 when there is none.
	 */
	private int randomIndex = -1;
	/**
	 * Records the intent to play rather than the MediaPlayer's own state. It is set before
	 * preparation finishes, and preparedlistener starts playback when it finds it true.
	 */
	private boolean mIsSupposedToBePlaying;// 是否处于播放状态
	private String curPath;// 当前列文件夹路径
	private Handler handler = new Handler();
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Id under which the single notification is posted and cancelled.
	 */
	private static final int TAG = 100;
	private DTConnection dtConnection = DTConnection.getInstance();
	private Global global = Global.getInstance();
	private Context context;
	private boolean isStop;// 是否停止播放
	/**
	 * Registers the receiver for the five control actions so that the notification buttons reach
	 * onReceive. Builds the notification once; every later update changes these same RemoteViews
	 * and posts them again. Below system version 11 the next and play buttons are hidden.
	 */
	public MusicUtils(Context context) {
		global.registerOnSettingChangeListener(this);
		dtConnection.startHttpSer();
		this.context = context;
		mPlayer = new MultiPlayer();
		playMode = MODE_NEXT;
		IntentFilter filter = new IntentFilter();
		filter.addAction(PLAY_BACK_STOP);
		filter.addAction(PLAY_BACK_PLAY);
		filter.addAction(PLAY_BACK_PAUSE);
		filter.addAction(PLAY_BACK_NEXT);
		filter.addAction(PLAY_BACK_PREV);
		context.registerReceiver(this, filter);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon_notification, context.getResources().getString(R.string.music_play_title), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_play_notification_layout);
		if(SystemUtil.getSystemVersionCode()<11){
			views.setViewVisibility(R.id.next, View.GONE);
			views.setViewVisibility(R.id.btnplay, View.GONE);
		}
		// Only the next button is wired here; the play button's target is set on every play and
		// pause.
		views.setOnClickPendingIntent(R.id.next, PendingIntent.getBroadcast(context, 0, new Intent(PLAY_BACK_NEXT), 0));
		notification.contentView = views;
	}

	/**
	 * Worked example: 3725000 ms gives 3725 s, 62 min and 1 h, then 5 s and 2 min after the
	 * modulo, so "1:02:05"; 65000 ms gives "01:05".
	 */
	public static String makeTimeString(long duration) {
		String sDuration;
		int seconds = (int) (duration / 1000);
		int minutes = (int) (seconds / 60);
		int hours = (int) (seconds / 3600);
		seconds = seconds % 60;
		minutes = minutes % 60;
		// The shared Formatter appends to sFormatBuilder, so without this reset each result would
		// include the text of every earlier call.
		sFormatBuilder.setLength(0);
		if (hours > 0) {
			sDuration = mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			sDuration = mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
		return sDuration;
	}

	private void notifyChange(String action) {
		Intent intent = new Intent(action);
		context.sendBroadcast(intent);
	}

	/**
	 * Returns -1 for lists of fewer than two entries, which sends next() and prev() to their
	 * sequential step. Otherwise it redraws while the pick equals playIndex or is a directory.
	 */
	private int random() {
		int index = -1;
		if (playList.size() >= 2) {
			// 随机选一首，与当前待播放歌曲不重复
			int i = 0;
			do {
				Random mRand = new Random();
				index = mRand.nextInt(playList.size());

				i++;
				// The loop gives up after the sixteenth draw and returns that draw as it is.
				if (i > 15) {
					break;
				}
			} while (playIndex == index || playList.get(index).isDirectory());
		}
		return index;
	}

	/**
	 * Removes the setting listener, cancels the notification, releases the player and then
	 * unregisters the receiver, so that no later broadcast reaches a released player.
	 */
	public void destroy() {
		global.unregisterOnSettingChangeListener(this);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.cancel(TAG);
		mPlayer.release();
		context.unregisterReceiver(this);
		System.gc();
	}

	@Override
	public long duration() {
		return mPlayer.duration();
	}

	@Override
	public void enqueue(ArrayList<MediaFile> paths, boolean clearPlaying) {
		if (paths == null) {
			paths = new ArrayList<MediaFile>();
		}
		if (clearPlaying) {
			randomIndex = -1;
			playIndex = -1;
			playList.clear();
			playList.addAll(paths);
		} else {
			// 比较两个list，如果存在同一文件则不添加该文件
			for (int i = 0; i < paths.size(); i++) {
				MediaFile file = paths.get(i);
				boolean isExist = false;
				// playList grows inside the outer loop, so duplicates within paths itself are also
				// dropped after their first copy.
				for (int j = 0; j < playList.size(); j++) {
					MediaFile file2 = playList.get(j);
					if (file.getPlayPath().equals(file2.getPlayPath())) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					playList.add(file);
				}
			}
		}
	}

	/**
	 * Same as the ArrayList form; the entries are copied into a new list first.
	 */
	public void enqueue(List<MediaFile> paths, boolean clearPlaying) {
		// The conditional expression has type ArrayList, so this call resolves to the ArrayList
		// overload instead of calling itself.
		enqueue(paths == null ? null : new ArrayList<MediaFile>(paths), clearPlaying);
	}

	public String getCurPath() {
		return curPath;
	}

	public MediaFile getMediaFile() {
		return mPlayer.getPlayfile();
	}

	@Override
	public int getMediaPlayMode() {
		return playMode;
	}

	@Override
	public ArrayList<MediaFile> getQueue() {
		return playList;
	}

	@Override
	public int getQueuePosition() {
		return playIndex;
	}

	@Override
	public boolean isPlaying() {
		return mIsSupposedToBePlaying;
	}

	@Override
	public boolean isPrepared() {
		return mPlayer.isPrepared();
	}

	public boolean isStop() {
		return isStop;
	}

	@Override
	public void next() {
		// In random mode, next() plays the preloaded randomIndex if it is still in range and is
		// not the current track; otherwise it draws a fresh index. It falls through to the
		// sequential step when random() finds nothing.
		if (playList == null || playList.isEmpty()) {
			return;
		}
		if (playMode == MODE_RANDOM) {
			if (randomIndex != -1 && randomIndex < playList.size()
					&& randomIndex != playIndex) {
				play(randomIndex);
				return;
			} else {
				randomIndex = -1;
				int index = random();
				if (index != -1) {
					play(index);
					return;
				}
			}
		}
		int index = playIndex;
		int count = 0;
		// Steps forward and wraps: with 3 entries and playIndex 2, index goes to 3 and then to 0.
		// Directories are skipped for at most size steps, and with one file the step lands on
		// playIndex again, so play(int) toggles pause instead.
		do {
			index++;
			if (index >= playList.size()) {
				index = 0;
				// 当到文件列表最后一项时，播放第一首
			}
		} while (playList.get(index).isDirectory() && ++count < playList.size());
		play(index);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(PLAY_BACK_PAUSE)) {
			pause();
		} else if (action.equals(PLAY_BACK_PLAY)) {
			play();
		} else if (action.equals(PLAY_BACK_NEXT)) {
			next();
		} else if (action.equals(PLAY_BACK_PREV)) {
			prev();
		} else if (action.equals(PLAY_BACK_STOP)) {
			stop();
		}
	}

	@Override
	public void onSettingChange(Setting setting) {
		if (global.getNetworkType() != NetworkType.NETWORK_TYPE_WIFI && setting.isOnlyWifi()) {
			dtConnection.stopHttpSer();
		}
	}

	@Override
	public void pause() {
		if (playList == null || playList.isEmpty()) {
			return;
		}
		mIsSupposedToBePlaying = false;
		isStop = false;
		if (mPlayer.isPrepared) {
			mPlayer.pause();
		}
		notifyChange(PLAY_STATE_CHANGED);
		// The notification button now broadcasts PLAY_BACK_PLAY, so the next tap resumes playback.
		notification.contentView.setOnClickPendingIntent(R.id.btnplay, PendingIntent.getBroadcast(context, 0, new Intent(PLAY_BACK_PLAY), 0));
		notification.contentView.setImageViewResource(R.id.btnplay, R.drawable.music_play);
		notificationManager.notify(TAG, notification);
	}

	@Override
	public int percent() {
		return mPlayer.percent();
	}

	@Override
	public void play() {
		if (playList == null || playList.isEmpty()) {
			return;
		}
		if (playIndex == -1) {
			play(0);
			return;
		}
		// A file marked as failed is reloaded. playIndex is cleared first so that play(int) does
		// not take its same-index toggle branch.
		if (mPlayer.getPlayfile().isErr()) {
			int index = playIndex;
			playIndex = -1;
			play(index);
			return;
		}
		mIsSupposedToBePlaying = true;
		// If the track is not prepared yet, only mIsSupposedToBePlaying is set; preparedlistener
		// calls play() again once preparation finishes.
		if (!mPlayer.isPrepared) {
		} else if (mPlayer.start()) {
			// 开始播放
		} else {
			// 启动失败，重新加载当前歌曲
			int index = playIndex;
			playIndex = -1;
			play(index);
			return;
		}
		// 改变播放状态
		notifyChange(PLAY_STATE_CHANGED);
		notification.contentView.setOnClickPendingIntent(R.id.btnplay, PendingIntent.getBroadcast(context, 0, new Intent(PLAY_BACK_PAUSE), 0));
		notification.contentView.setImageViewResource(R.id.btnplay, R.drawable.music_pause);
		notificationManager.notify(TAG, notification);
	}

	@Override
	public void play(int index) {
		if (playList == null || playList.isEmpty()) {
			return;
		}
		// Cancels any skip that errorlistener scheduled, so a manual choice is not overridden 2 s
		// later.
		mPlayer.removeNext();
		// Choosing the current track toggles between pause and play instead of reloading it.
		if (index == playIndex) {
			if (isPlaying()) {
				pause();
			} else {
				play();
			}
			return;
		}
		// An out-of-range index throws from get and is ignored here, as are directory entries.
		try {
			if (playList.get(index).isDirectory()) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		playIndex = index;
		mIsSupposedToBePlaying = true;
		isStop = false;
		MediaFile file = playList.get(playIndex);
		if (file.isDirectory()) {
			next();
			return;
		}
		boolean isPlay = true;
		if (file.isRemotePath()) {
			dtConnection.startHttpSer();
		}
		// Under the Wi-Fi-only rule a remote file is still set as the data source but not prepared
		// (isPlay false); start() prepares it later once the network allows it.
		if (file.isRemotePath() && global.getNetworkType() != NetworkType.NETWORK_TYPE_WIFI && global.isOnlyWifi()) {
			dtConnection.stopHttpSer();
			XToast.showToast(R.string.music_play_err_noly_wifi, Toast.LENGTH_SHORT);
			isPlay = false;
		}
		mPlayer.setDataSourceAsync(file, isPlay);
		// 改变播放歌曲
		notifyChange(PLAY_META_CHANGED);
		// 改变播放状态
		notifyChange(PLAY_STATE_CHANGED);
		notification.contentView.setImageViewResource(R.id.btnplay, R.drawable.music_pause);
		notification.contentView.setTextViewText(R.id.musicName, playList.get(playIndex).getMusicName());
		notification.contentView.setOnClickPendingIntent(R.id.btnplay, PendingIntent.getBroadcast(context, 0, new Intent(PLAY_BACK_PAUSE), 0));
		notificationManager.notify(TAG, notification);
	}

	@Override
	public long position() {
		return mPlayer.position();
	}

	@Override
	public void prev() {
		if (playList == null || playList.isEmpty()) {
			return;
		}
		if (playMode == MODE_RANDOM) {
			if (randomIndex != -1 && randomIndex < playList.size()
					&& randomIndex != playIndex) {
				play(randomIndex);
				return;
			} else {
				int index = random();
				if (index != -1) {
					play(index);
					return;
				}
			}
		}
		int index = playIndex;
		int count = 0;
		do {
			index--;
			if (index <= -1) {
				index = playList.size() - 1;
				// 当到文件列表第一项时，播放最后一首
			}
		} while (playList.get(index).isDirectory() && ++count < playList.size());
		play(index);
	}

	@Override
	public long seek(long whereto) {
		return mPlayer.seek(whereto);
	}

	/**
	 * A null literal can only match the Boolean parameter, so this calls the private overload and
	 * "isLocal" is left out.
	 */
	public void setActivityClass(Class<? extends Activity> activity){
		setActivityClass(activity, null);
	}

	/**
	 * As above, and the "data" bundle also carries "isLocal", telling whether the queue holds
	 * files on this phone.
	 */
	public void setActivityClass(Class<? extends Activity> activity, boolean isLocal){
		// Boxing the value picks the private Boolean overload instead of calling this method
		// again.
		setActivityClass(activity, Boolean.valueOf(isLocal));
	}

	/**
	 * Makes a tap on the notification open the activity with a "data" bundle marked
	 * "notification", and posts the notification right away.
	 */
	private void setActivityClass(Class<? extends Activity> activity, Boolean isLocal){
		Intent intent = new Intent(context, activity);
		Bundle bundle = new Bundle();
		bundle.putBoolean("notification", true);
		if (isLocal != null) {
			bundle.putBoolean("isLocal", isLocal);
		}
		intent.putExtra("data", bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notificationManager.notify(TAG, notification);
	}
	public void setCurPath(String curPath) {
		this.curPath = curPath;
	}

	@Override
	public void setMediaPlayMode(int mode) {
		randomIndex = -1;
		playMode = mode;
	}

	/**
	 * Clears the play flag of the previous file; playIndex becomes -1 when the file is not in the
	 * queue.
	 */
	public void setPlayingMediaFile(MediaFile file) {
		if (mPlayer.file != null) {
			mPlayer.file.setPlay(false);
		}
		mPlayer.file = file;
		playIndex = playList.indexOf(file);
	}

	@Override
	public void setQueuePosition(int index) {
		playIndex = index;
	}

	@Override
	public void stop() {
		if (mPlayer != null) {
			mPlayer.stop();
		}
		if (mPlayer.file != null) {
			mPlayer.file.setPlay(false);
		}
		setCurPath(null);// 停止播放取消文件状态
		// With playIndex at -1, the next play() starts the queue again from index 0.
		playIndex = -1;// 停止播放取消文件状态
		isStop = true;
		notifyChange(PLAY_STATE_CHANGED);
		notificationManager.cancel(TAG);
	}

	/** MediaPlayer */
	class MultiPlayer {

		private BufferMediaPlayer bufferMediaPlayer;

		private MediaPlayer mMediaPlayer;

		/**
		 * Set once a data source has been accepted, and cleared when loading fails.
		 */
		private boolean mIsInitialized = false;
		/**
		 * Set by preparedlistener and also by errorlistener; duration() and position() return -1
		 * while it is false.
		 */
		private boolean isPrepared = false;
		/**
		 * True once prepareAsync has been issued, so start() knows whether to start playback or
		 * prepare first.
		 */
		private boolean prepareAsync = false;
		/**
		 * Buffering percent of the current track; local files start at 100.
		 */
		private int percent;
		/**
		 * True when mMediaPlayer is the adopted BufferMediaPlayer rather than a fresh MediaPlayer.
		 */
		private boolean isBufferMedia = false;
		MediaFile file;
		Thread thread;

		Runnable timeoutRun = new Runnable() {
			public void run() {
			}
		};
		
		public MultiPlayer() {
		}

		/**
		 * Preloads the following track. In random mode the pick is stored in randomIndex so next()
		 * plays that exact track; otherwise it takes the entry after the current file without
		 * wrapping, so nothing is buffered at the end of the queue.
		 */
		public void bufferNext(boolean isPlay) {
			if (playMode == MODE_RANDOM) {
				randomIndex = random();
				if (randomIndex != playList.size() && randomIndex != -1) {
					bufferMediaPlayer = new BufferMediaPlayer();
					bufferMediaPlayer.setDataSourceAsync(playList.get(randomIndex), isPlay);
				}
			} else {
				int nextIndex = playList.indexOf(file);
				if (nextIndex == -1) {
					return;
				}
				nextIndex++;
				if (nextIndex != playList.size()) {
					bufferMediaPlayer = new BufferMediaPlayer();
					bufferMediaPlayer.setDataSourceAsync(playList.get(nextIndex), isPlay);
				}
			}

		}

		public long duration() {
			// Returns -1 until the player is prepared; position() follows the same rule.
			if (mMediaPlayer != null && isPrepared) {
				return mMediaPlayer.getDuration();
			}
			return -1;
		}

		public MediaFile getPlayfile() {
			return file;
		}

		public boolean isInitialized() {
			return mIsInitialized;
		}

		public boolean isPrepared() {
			return isPrepared;
		}

		public void pause() {
			try {
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
				}
			} catch (Exception e) {
			}
		}

		public int percent() {
			return percent;
		}

		public long position() {
			if (mMediaPlayer != null && isPrepared) {
				return mMediaPlayer.getCurrentPosition();
			}
			return -1;
		}

		OnInfoListener infolistener = new OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// Returning false means no info event is treated as handled.
				return false;
			}
		};

		OnBufferingUpdateListener bufferlistener = new OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Once buffering reaches 100%, the next track is preloaded and this listener
				// detaches itself, so the preload happens once per track.
				MultiPlayer.this.percent = percent;
				if (percent >= 100) {
					bufferNext(isplay);
					if (mMediaPlayer != null) {
						mMediaPlayer.setOnBufferingUpdateListener(null);
					}
				}
			}
		};
		
		OnCompletionListener completionlistener = new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer player) {
				// A completion at position 0 or below counts as a failed load: if the track never
				// prepared, it goes to errorlistener; either way no track change happens here.
				if (player.getCurrentPosition() <= 0) {
					if (!isPrepared) {
						errorlistener.onError(mMediaPlayer, 100, 0);
					}
					return;
				}
				if (playMode == MODE_LOOP_ONE) {
					MultiPlayer.this.seek(0);
					play();
				} else if (playMode == MODE_RANDOM) {
					next();
				} else {
					// In MODE_NEXT the last track ends playback and flips the button to play;
					// MODE_LOOP_ALL reaches next(), which wraps to the first track.
					if (playIndex == playList.size() - 1 && playMode == MODE_NEXT) {
						// 如果是列表最后一首，则停止播放
						mIsSupposedToBePlaying = false;
						notifyChange(PLAY_STATE_CHANGED);
						notification.contentView.setOnClickPendingIntent(R.id.btnplay, PendingIntent.getBroadcast(context, 0, new Intent(PLAY_BACK_PLAY), 0));
						notification.contentView.setImageViewResource(R.id.btnplay, R.drawable.music_play);
						notificationManager.notify(TAG, notification);
					} else {
						next();
					}
				}
				notifyChange(PLAY_BACK_COMPLETE);
			}
		};

		/**
		 * Pauses both players at once but releases the current one on a new thread. The thread's
		 * field captures the player before mMediaPlayer is set to null, and an adopted buffer
		 * player is released along with it.
		 */
		private void releaseMediaPlayer() {
			if (mMediaPlayer != null) {
				try {
					mMediaPlayer.pause();
					if (bufferMediaPlayer != null) {
						bufferMediaPlayer.pause();
					}
				} catch (Exception e) {
				}
				new Thread() {
					MediaPlayer temp = mMediaPlayer;
					public void run() {
						temp.release();
					}
				}.start();
				mMediaPlayer = null;
			}
		}

		public void release() {
			releaseMediaPlayer();
		}

		/**
		 * Drops the pending step to the next track and releases both players, so the next play
		 * loads its file again.
		 */
		public void stop() {
			removeNext();
			isPrepared = false;
			prepareAsync = false;
			releaseMediaPlayer();
			if (bufferMediaPlayer != null) {
				bufferMediaPlayer.release();
				bufferMediaPlayer = null;
			}
		}

		/**
		 * Cancels the delayed skip posted by errorlistener.
		 */
		private void removeNext() {
			handler.removeCallbacks(next);
		}

		public long seek(long whereto) {
			if (mMediaPlayer != null) {
				mMediaPlayer.seekTo((int) whereto);
			}
			return whereto;
		}

		/**
		 * Last isplay passed to setDataSourceAsync, which bufferlistener reuses when it preloads
		 * the next track.
		 */
		boolean isplay;

		/**
		 * isPlaying() and play() here resolve to MusicUtils, so the track starts only if playback
		 * was requested while it was preparing.
		 */
		OnPreparedListener preparedlistener = new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				isPrepared = true;
				if (isPlaying()) {
					play();
				}
				notifyChange(PLAY_BACK_OPEN_COMPLETE);
			}

		};

		/**
		 * Loads file into the player. It adopts the preloaded BufferMediaPlayer when that player
		 * holds the same file object, has no error and reports a positive duration; otherwise it
		 * creates a fresh MediaPlayer. The I/O then runs on a thread, and any earlier load thread
		 * is interrupted first.
		 */
		public void setDataSourceAsync(MediaFile file, final boolean isplay) {
			if (this.file != null) {
				this.file.setPlay(false);
			}
			this.isplay = isplay;
			this.file = file;
			this.file.setPlay(true);
			this.file.setErr(false);
			percent = 0;
			if (!file.isRemotePath()) {
				percent = 100;
			}
			isPrepared = false;
			prepareAsync = false;
			releaseMediaPlayer();
			isBufferMedia = false;
			if (bufferMediaPlayer != null) {
				boolean complete = false;
				try {
					// getDuration can throw in the wrong player state; that counts as not
					// complete, and the buffer is released.
					if (bufferMediaPlayer.getDuration() > 0) {
						complete = true;
					}
				} catch (Exception e) {
				}
				if (file == bufferMediaPlayer.file && !bufferMediaPlayer.isErr && complete) {
					isBufferMedia = true;
					mMediaPlayer = bufferMediaPlayer;
				} else {
					bufferMediaPlayer.release();
					bufferMediaPlayer = null;
				}
			}
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}

			try {
				if (thread != null) {
					thread.interrupt();
				}
				thread = null;
			} catch (Exception e) {
			}
			// The thread works on these snapshots, because a later call can replace mMediaPlayer
			// and bufferMediaPlayer while it runs.
			final MediaPlayer mp = mMediaPlayer;
			final boolean useBuffer = isBufferMedia;
			final BufferMediaPlayer buffer = bufferMediaPlayer;
			thread = new Thread() {
				public void run() {
					try {
						if (!useBuffer) {
							mp.setDataSource(file.getPlayPath());
							mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						} else {
							// An adopted buffer takes over its state flags. If it is already
							// prepared, it is rewound, unmuted and started right away, so no
							// second preparation is needed.
							percent = buffer.percent;
							mIsInitialized = buffer.mIsInitialized;
							prepareAsync = buffer.prepareAsync;
							isPrepared = buffer.isPrepared;
							if (isPrepared) {
								if (buffer.isPlaying()) {
									buffer.pause();
								}
								buffer.seekTo(0);
								buffer.setVolume(1, 1);
								MultiPlayer.this.start();
								notifyChange(PLAY_BACK_OPEN_COMPLETE);
							}
						}
						mp.setOnPreparedListener(preparedlistener);
						if (isplay && !useBuffer) {
							// When the HTTP server is not ready, startHttpSer is polled every 100
							// ms until it reports ready, up to 3000 ms of sleep or an interrupt;
							// the extra player opened meanwhile is reset and released afterwards.
							boolean isFinish = dtConnection.startHttpSer();
							if (!isFinish) {
								final MediaPlayer player = new MediaPlayer();
								player.setDataSource(file.getPlayPath());
								player.setAudioStreamType(AudioManager.STREAM_MUSIC);
								player.prepareAsync();
								int i = 0;
								while (!isFinish) {
									isFinish = dtConnection.startHttpSer();
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										break;
									}
									i += 100;
									if (i >= 3000) {
										break;
									}
								}
								player.reset();
								player.release();
							}
							// If another load replaced the player meanwhile, this thread stops
							// without preparing it.
							if (mp != mMediaPlayer) {
								return;
							}
							prepareAsync = true;
							mp.prepareAsync();
						}
					} catch (Exception ex) {
						// Failures of a replaced player are dropped; failures of the current one
						// go to errorlistener with code 100.
						if (mp != mMediaPlayer) {
							return;
						}
						mIsInitialized = false;
						errorlistener.onError(mp, 100, 0);
						return;
					}
					if (!useBuffer) {
						mIsInitialized = true;
					}
					// Listeners are attached only after the source was accepted, so a failed load
					// reports through the explicit onError call instead.
					mp.setOnErrorListener(errorlistener);
					mp.setOnCompletionListener(completionlistener);
					mp.setOnBufferingUpdateListener(bufferlistener);
					mp.setOnInfoListener(infolistener);
					// A buffer that failed after adoption is reported like any other load error.
					if(useBuffer && buffer.isErr){
						errorlistener.onError(mp, 100, 0);
					}
				}
			};

			thread.start();
		}

		/**
		 * Posted by errorlistener to skip to the next track after a delay; removeNext cancels it.
		 */
		Runnable next = new Runnable() {
			public void run() {
				next();
			}

		};

		OnErrorListener errorlistener = new OnErrorListener() {

			// Handles only code 100, which this class passes when it reports its own failures.
			// Returning false for other codes lets MediaPlayer call completionlistener, which
			// routes an early completion back here with 100.
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (what != 100) {
					return false;
				}
				// The file is marked as failed so the next play() reloads it instead of trying to
				// start it.
				isPrepared = true;
				file.setErr(true);
				mIsInitialized = false;
				notifyChange(PLAY_BACK_ERR);
				if (playIndex == playList.size() - 1 && playMode == MODE_NEXT) {
					// 如果是列表最后一首，则停止播放
					mIsSupposedToBePlaying = false;
					notifyChange(PLAY_STATE_CHANGED);
					notification.contentView.setOnClickPendingIntent(R.id.btnplay, PendingIntent.getBroadcast(context, 0, new Intent(PLAY_BACK_PLAY), 0));
					notification.contentView.setImageViewResource(R.id.btnplay, R.drawable.music_play);
					notificationManager.notify(TAG, notification);
				} else {
					// Any earlier pending skip is removed, so only one skip to the next track
					// fires, 2000 ms later.
					removeNext();
					handler.postDelayed(next, 2000);
				}
				return true;
			}
		};

		public void setVolume(float vol) {
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(vol, vol);
			}
		}

		/**
		 * Starts playback if prepareAsync was already issued. Otherwise it begins preparation when
		 * Wi-Fi or the setting allows, and preparedlistener then calls play() again. It returns
		 * true even when preparation is held back, and false only without a player or when a call
		 * throws.
		 */
		public boolean start() {
			try {
				if (mMediaPlayer != null) {
					if (prepareAsync) {
						mMediaPlayer.start();
					} else {
						if (global.getNetworkType() == NetworkType.NETWORK_TYPE_WIFI || !global.isOnlyWifi()) {
							dtConnection.startHttpSer();
							prepareAsync = true;
							mMediaPlayer.prepareAsync();
						}
					}
				} else {
					return false;
				}
				return true;
			} catch (Exception e) {
			}
			return false;
		}

		/**
		 * A MediaPlayer that listens to its own events. It loads the track after the current one
		 * ahead of time, and MultiPlayer adopts it as mMediaPlayer when that track is played.
		 */
		private class BufferMediaPlayer extends MediaPlayer implements OnCompletionListener, OnPreparedListener, OnErrorListener, OnBufferingUpdateListener {

			MediaFile file;

			public BufferMediaPlayer() {
			}

			public MediaFile getFile() {
				return file;
			}

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				this.percent = percent;
			}

			public boolean isPrepared = false;
			public int percent;
			public boolean mIsInitialized = false;
			public boolean prepareAsync = false;

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Only a completion at position 0 or below before preparation matters; it is
				// turned into an error.
				if (mp.getCurrentPosition() <= 0) {
					if (!isPrepared) {
						onError(this, 100, 0);
					}
					return;
				}
			}

			public boolean isErr =false;
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (what != 100) {
					return false;
				}
				release();
				isErr = true;
				return true;
			}

			@Override
			public void onPrepared(MediaPlayer mp) {
				isPrepared = true;
				setVolume(0, 0);
				start();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							if (isPlaying()) {
								pause();
							}
						} catch (Exception e) {
						}
					}
				}, 200);
			}

			Thread thread;

			/**
			 * Same loading steps as MultiPlayer's, without the HTTP wait. It prepares only when
			 * isplay is true, and load failures go to onError.
			 */
			public void setDataSourceAsync(final MediaFile file, final boolean isplay) {

				this.file = file;
				percent = 0;
				if (!file.isRemotePath()) {
					percent = 100;
				}
				isPrepared = false;
				prepareAsync = false;
				try {
					if (thread != null) {
						thread.interrupt();
					}
					thread = null;
				} catch (Exception e) {
				}
				thread = new Thread() {

					public void run() {
						try {
							setDataSource(file.getPlayPath());
							setAudioStreamType(AudioManager.STREAM_MUSIC);
							setOnPreparedListener(BufferMediaPlayer.this);
							if (isplay) {
								prepareAsync = true;
								prepareAsync();
							}
						} catch (Exception ex) {
							mIsInitialized = false;
							onError(BufferMediaPlayer.this, 100, 0);
							return;
						}
						mIsInitialized = true;
						setOnErrorListener(BufferMediaPlayer.this);
						setOnCompletionListener(BufferMediaPlayer.this);
						setOnBufferingUpdateListener(BufferMediaPlayer.this);
					}
				};

				thread.start();
			}
		}
	}

	/**
	 * Shared by every makeTimeString call; the Formatter writes into this builder using the
	 * default locale read when the class loads.
	 */
	private static StringBuilder sFormatBuilder = new StringBuilder();
	private static Formatter mFormatter = new Formatter(sFormatBuilder,
			Locale.getDefault());
}
