/*
 * onCreate makes the single MusicUtils, onBind hands every client the same binder that returns it,
 * and onDestroy stops and releases it and clears the field. After destruction getMusicUtils
 * returns null, so clients must not keep using a MusicUtils they fetched earlier.
 */
package com.priviren.xcloud.widget.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.priviren.xcloud.widget.broadcast.MusicUtils;

/**
 * 音乐播放服务：keeps the player (MusicUtils) alive while the music screens come and go. The
 * screens start it, bind to it and drive the MusicUtils its binder hands out; stopping the
 * service stops the music.
 */
public class MediaPlaybackService extends Service {
	private MusicUtils musicUtils;
	/**
	 * One binder instance serves every bind call.
	 */
	private final MediaBinder mediaBinder = new MediaBinder();

	/**
	 * In-process binder: MusicPlayerActivity casts the IBinder it gets to this class.
	 */
	public class MediaBinder extends Binder {
		public MusicUtils getMusicUtils() {
			return musicUtils;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// MusicUtils registers itself for the notification's control broadcasts with this context.
		musicUtils = new MusicUtils(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started so that playback outlives the screens that bind to it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mediaBinder;
	}

	@Override
	public void onDestroy() {
		// Stopped before it is released; clearing the field makes the binder return null
		// afterwards.
		if (musicUtils != null) {
			musicUtils.stop();
			musicUtils.destroy();
			musicUtils = null;
		}
		super.onDestroy();
	}
}
