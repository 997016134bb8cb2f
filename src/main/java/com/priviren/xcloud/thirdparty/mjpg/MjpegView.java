/*
 * Plays an MJPEG stream on a SurfaceView. setSource swaps in a stream and starts one playback
 * thread. That thread loops: it reads a frame, keeps the newest in lastFrame under frameLock and
 * updates a once-per-second fps figure. While the surface exists, it also draws the frame placed
 * by destRect, with optional time and fps text. The surface callbacks only record readiness and
 * size for the playback thread. startPlayback and stopPlayback are synchronized and coordinate
 * through playThread: replacing or clearing it makes the old thread exit at its next check.
 */
package com.priviren.xcloud.thirdparty.mjpg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * MJPEG视频显示控件<br>
 * A playback thread reads frames from the MjpegInputStream and draws each on the surface, scaled
 * by the display mode. When the stream fails while playing, playback stops and the
 * OnFailedListener is told (on the playback thread). The last frame can be taken with capture().
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	/** 原始大小，居中 */
	public static final int SIZE_STANDARD = 1;
	/** 保持比例，尽量大 */
	public static final int SIZE_BEST_FIT = 4;
	/** 拉伸铺满 */
	public static final int SIZE_FULLSCREEN = 8;

	public interface OnFailedListener {
		public void onFailed();
	}

	private MjpegInputStream source;
	/**
	 * Set true on start and false on stop or on a read failure while playing.
	 */
	private volatile boolean isRunning = false;
	private volatile boolean isSurfaceReady = false;
	/** The playback thread; a thread that is no longer this one stops after its current frame. */
	private volatile Thread playThread;
	private int displayMode = SIZE_STANDARD;
	private boolean isShowFps = false;
	private boolean isShowTime = false;
	private OnFailedListener onFailedListener;
	/**
	 * Set by surfaceChanged; until then destRect falls back to the view's own size.
	 */
	private int surfaceWidth, surfaceHeight;
	private Bitmap lastFrame;
	private final Object frameLock = new Object();
	private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Overlay time format, used only on the playback thread.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public MjpegView(Context context) {
		super(context);
		init();
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getHolder().addCallback(this);
		setFocusable(true);
		overlayPaint.setColor(Color.WHITE);
		// 14sp converted to pixels with the user's font scale.
		overlayPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
		overlayPaint.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	public void setOnFailedListener(OnFailedListener onFailedListener) {
		this.onFailedListener = onFailedListener;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public void showFps(boolean isShowFps) {
		this.isShowFps = isShowFps;
	}

	public void showTime(boolean isShowTime) {
		this.isShowTime = isShowTime;
	}

	/**
	 * 设置视频流并开始播放
	 */
	public void setSource(MjpegInputStream source) {
		MjpegInputStream old = this.source;
		if (old != source) {
			// Stopping first clears playThread, so the old thread ends quietly instead of
			// reporting its closed stream as a failure.
			stopPlayback();
			this.source = source;
			if (old != null) {
				try {
					old.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs even when the same stream is passed again; startPlayback returns at once if
		// playback is already running.
		startPlayback();
	}

	public boolean isRunning() {
		return isRunning;
	}

	public synchronized void startPlayback() {
		// No-op without a source or while running, so at most one playback thread is started per
		// stop.
		if (source == null || isRunning) {
			return;
		}
		isRunning = true;
		// The thread keeps the stream captured here rather than reading the field, so a later
		// setSource does not switch the running thread's stream.
		final MjpegInputStream stream = source;
		playThread = new Thread("MjpegPlayback") {
			@Override
			public void run() {
				play(stream);
			}
		};
		playThread.start();
	}

	public synchronized void stopPlayback() {
		isRunning = false;
		if (playThread != null) {
			// Interrupts the thread and drops the reference; the thread ends when it next compares
			// playThread.
			playThread.interrupt();
			playThread = null;
		}
	}

	/**
	 * 截取当前画面，没有画面时返回null
	 */
	public Bitmap capture() {
		synchronized (frameLock) {
			if (lastFrame == null || lastFrame.isRecycled()) {
				return null;
			}
			// Returns an independent ARGB_8888 copy made under the lock, so the playback thread
			// can replace lastFrame while the caller keeps its copy.
			return lastFrame.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	private void play(MjpegInputStream stream) {
		long fpsStart = System.currentTimeMillis();
		int frames = 0;
		String fpsText = "";
		while (playThread == Thread.currentThread()) {
			Bitmap frame;
			try {
				frame = stream.readMjpegFrame();
			} catch (IOException e) {
				// Only a failure while still playing is reported; stopPlayback ends quietly.
				if (playThread == Thread.currentThread()) {
					isRunning = false;
					if (onFailedListener != null) {
						onFailedListener.onFailed();
					}
				}
				return;
			}
			// A read that returned after stopPlayback is discarded without drawing.
			if (playThread != Thread.currentThread()) {
				return;
			}
			// An undecodable part is skipped and does not count toward fps.
			if (frame == null) {
				continue;
			}
			synchronized (frameLock) {
				lastFrame = frame;
			}
			frames++;
			long now = System.currentTimeMillis();
			if (now - fpsStart >= 1000) {
				// Computed over the elapsed window and truncated to a whole number: 45 frames in
				// 1500 ms give "30 fps". The counter then restarts.
				fpsText = frames * 1000 / (now - fpsStart) + " fps";
				frames = 0;
				fpsStart = now;
			}
			// While the surface is gone, frames still update lastFrame and fps but are not drawn.
			if (isSurfaceReady) {
				drawFrame(frame, fpsText);
			}
		}
	}

	private void drawFrame(Bitmap frame, String fpsText) {
		SurfaceHolder holder = getHolder();
		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();
			// lockCanvas gives null when the surface is not available, and the frame is skipped.
			if (canvas == null) {
				return;
			}
			// The black fill clears the bars around a frame that does not cover the surface.
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(frame, null, destRect(frame.getWidth(), frame.getHeight()), null);
			float lineHeight = overlayPaint.descent() - overlayPaint.ascent();
			// The first baseline is 4 px plus the ascent below the top; the fps line moves one
			// line lower when the time is shown.
			float y = -overlayPaint.ascent() + 4;
			if (isShowTime) {
				canvas.drawText(timeFormat.format(new Date()), 4, y, overlayPaint);
				y += lineHeight;
			}
			if (isShowFps) {
				canvas.drawText(fpsText, 4, y, overlayPaint);
			}
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/** Where a frame of the given size goes on the surface for the display mode. */
	private Rect destRect(int frameWidth, int frameHeight) {
		int width = surfaceWidth > 0 ? surfaceWidth : getWidth();
		int height = surfaceHeight > 0 ? surfaceHeight : getHeight();
		if (displayMode == SIZE_FULLSCREEN) {
			return new Rect(0, 0, width, height);
		}
		int w = frameWidth;
		int h = frameHeight;
		if (displayMode == SIZE_BEST_FIT) {
			// BEST_FIT example: a 640x480 frame on a 1080x720 surface takes scale min(1.6875, 1.5)
			// = 1.5, giving 960x720 at left 60, top 0.
			float scale = Math.min((float) width / frameWidth, (float) height / frameHeight);
			w = (int) (frameWidth * scale);
			h = (int) (frameHeight * scale);
		}
		// Every mode but FULLSCREEN is centred. In STANDARD a 640x480 frame on 1080x720 lands at
		// left 220, top 120; a frame larger than the surface gets negative offsets and is cropped
		// on both sides.
		int left = (width - w) / 2;
		int top = (height - h) / 2;
		return new Rect(left, top, left + w, top + h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isSurfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isSurfaceReady = false;
	}
}
