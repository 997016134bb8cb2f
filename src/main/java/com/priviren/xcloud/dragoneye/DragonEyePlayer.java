/*
 * Java side of a native video player: loading the class loads the two native libraries, and
 * instances are kept in a static map keyed by port, with nativeInit on the first creation and
 * nativeUninit once the map empties. The expected order is createInstance, setRendererView, start,
 * stop, then releaseInstance. While started, the private onNext callbacks take frames: video is
 * decoded to a Bitmap for the renderer view, and 16-bit PCM audio goes to an AudioTrack. A
 * low-priority watchdog thread counts time since the last video frame and calls the listener when
 * it reaches the timeout.
 */
package com.priviren.xcloud.dragoneye;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.SparseArray;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Locale;

/**
 * 
 * dragoneyeplayer for android jni class
 * 
 */

public class DragonEyePlayer {
	/**
	 * Codes for the format argument of handleNextVideoImage; RGB24 has no case there, so such
	 * frames only reset the watchdog and update the time shown.
	 */
	public static final int VIDEO_OUT_FORMAT_RGB565 = 1;
	public static final int VIDEO_OUT_FORMAT_JPEG = 2;
	public static final int VIDEO_OUT_FORMAT_YUYV = 3;
	public static final int VIDEO_OUT_FORMAT_RGB24 = 4;

	/**
	 * Keyed by port, which is also each instance's native id; its size decides when the native
	 * library is initialised and uninitialised.
	 */
	private static SparseArray<DragonEyePlayer> intanceSparseArray;
	private Thread timeoutThread;
	private boolean timeoutRunning;
	/**
	 * Milliseconds; curTotalTime grows in 100 ms watchdog steps and is reset to 0 by each video
	 * frame.
	 */
	private int timeout = 10 * 1000;
	private int curTotalTime;
	private OnTimeoutListener onTimeoutListener;
	private boolean isInited = false;

	private boolean isEnableSound = true;
	private boolean isStarted = false;
	private DragonEyeVideoView rendererView;

	/**
	 * RGB565 frame buffers kept between frames and rebuilt only when the size changes;
	 * mVideoByteBuffer wraps mVideoPixel, so both must be replaced together.
	 */
	private Bitmap mVideoBmp;
	private ByteBuffer mVideoByteBuffer;
	private byte[] mVideoPixel;
	private int mVideoDataLength;
	private int mVideoCurWidth;
	private int mVideoCurHeight;
	private AudioTrack mAudioTrack;
	/** stop() may run on another thread while release() drops the track. */
	private final Object audioLock = new Object();

	/**
	 * Base date for getCurrentPositionOfAbsoluteTime; only its date and time zone matter, because
	 * that method overwrites hour, minute and second.
	 */
	private Calendar calendar;
	private int id;
	int i = 0;

	private DragonTypeConnectNet typeConnectNet;
	private DragonTypeNet typeNet;
	private DragonEyeEncodeType dragonEyeEncodeType;

	/**
	 * getValue supplies the int codes that start() passes to nativeStart.
	 */
	public enum DragonTypeConnectNet {
		TYPE_INTRANET(1), // intranet
		TYPE_INTERNET(2); // internet

		private int type;

		private DragonTypeConnectNet(int type) {
			this.type = type;
		}

		public int getValue() {
			return type;
		}
	}

	public enum DragonTypeNet {
		TYPE_UDP(1), TYPE_TCP(2);

		private int type;

		private DragonTypeNet(int type) {
			this.type = type;
		}

		public int getValue() {
			return type;
		}
	}

	public enum DragonEyeEncodeType {
		TYPE_H264(1), TYPE_YUYV(3), TYPE_NONE(9999), TYPE_NULL(-1);

		private int type;

		private DragonEyeEncodeType(int type) {
			this.type = type;
		}

		public int getValue() {
			return type;
		}
	}

	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("dragoneyeplayer");
		intanceSparseArray = new SparseArray<DragonEyePlayer>();
	}

	/**
	 * The native library is initialised only when no instance exists. A port that is already
	 * registered returns its existing instance and ignores the new arguments. An instance whose
	 * native creation fails is still registered, with isInited false, so its start() returns
	 * false.
	 */
	public static synchronized DragonEyePlayer createInstance(
			DragonTypeConnectNet typeConnectNet, DragonTypeNet typeNet,
			int port, DragonEyeEncodeType dragonEyeEncodeType) {
		if (intanceSparseArray.size() == 0)
			nativeInit();
		DragonEyePlayer instance = intanceSparseArray.get(port);
		if (instance == null) {
			instance = new DragonEyePlayer();
			instance.init(typeConnectNet, typeNet, port);
			instance.setDragonEyeEncodeType(dragonEyeEncodeType);
			intanceSparseArray.put(port, instance);
		}
		return instance;
	}

	public static DragonEyePlayer getInstance(int port) {
		return intanceSparseArray.get(port);
	}

	/**
	 * nativeUninit runs whenever the map is empty afterwards, even when the port was not
	 * registered.
	 */
	public static synchronized void releaseInstance(int port) {
		DragonEyePlayer instance = (DragonEyePlayer) intanceSparseArray
				.get(port);
		if (instance != null) {
			instance.release();
			intanceSparseArray.remove(port);
		}
		if (intanceSparseArray.size() == 0) {
			nativeUninit();
		}
	}

	/**
	 * After clear() the size is always 0, so nativeUninit always runs.
	 */
	public static synchronized void releaseAllInstance() {
		int size = intanceSparseArray.size();
		for (int i = 0; i < size; i++) {
			DragonEyePlayer instance = (DragonEyePlayer) intanceSparseArray
					.valueAt(i);
			instance.release();
		}
		intanceSparseArray.clear();
		if (intanceSparseArray.size() == 0) {
			nativeUninit();
		}
	}

	public static synchronized int getDragonPlayerCount() {
		return intanceSparseArray.size();
	}

	private DragonEyePlayer() {
		calendar = Calendar.getInstance(Locale.CHINESE);
	}

	/**
	 * The isInited guard makes a second call a no-op. The id and network types are stored even if
	 * native creation fails, but the AudioTrack is only built on success.
	 */
	private boolean init(DragonTypeConnectNet typeConnectNet,
			DragonTypeNet typeNet, int id) {
		if (!isInited) {
			isInited = nativeNewInstance(id);
			if (isInited) {
				audioInit();
			}
			this.id = id;
			this.typeConnectNet = typeConnectNet;
			this.typeNet = typeNet;
		}
		return isInited;
	}

	/**
	 * Native playback is stopped before the native instance is deleted, and the AudioTrack is
	 * released last, after stop() has finished using it.
	 */
	private void release() {
		if (isInited) {
			stop();
			nativeDeleteInstance(this.id);
			audioRelease();
			isInited = false;
		}
	}

	/**
	 * Starts only when a listener is set and no watchdog is alive. Example: with timeout 10000 and
	 * no frames, 100 steps of 100 ms reach 10000, the listener fires, and the count restarts from
	 * 0.
	 */
	private synchronized void startTimeoutThread() {
		if (onTimeoutListener != null
				&& (timeoutThread == null || !timeoutThread.isAlive())) {
			timeoutRunning = true;
			timeoutThread = new Thread() {
				int step = 100;

				@Override
				public void run() {
					while (timeoutRunning) {
						try {
							sleep(step);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// stopTimeoutThread clears the flag before interrupting, so an
							// interrupt with the flag still set just continues counting.
							if (!timeoutRunning)
								return;
						}
						curTotalTime += step;
						if (curTotalTime >= timeout) {
							if (onTimeoutListener != null)
								onTimeoutListener.onTimeout(timeout);
							curTotalTime = 0;
						}
					}
				}
			};
			timeoutThread.setPriority(Thread.MIN_PRIORITY);
			timeoutThread.start();
		}
	}

	/**
	 * The flag is cleared before the interrupt so the loop exits even if it was sleeping; the join
	 * waits at most one second.
	 */
	private synchronized void stopTimeoutThread() {
		if (timeoutThread != null && timeoutThread.isAlive()) {
			timeoutRunning = false;
			timeoutThread.interrupt();
			try {
				timeoutThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * typeConnectNet, typeNet and dragonEyeEncodeType must be non-null here. The flush drops audio
	 * queued before a stop so playback starts fresh. The watchdog only starts if a listener was
	 * set before this call.
	 */
	public boolean start() {
		boolean result = false;
		if (isInited) {
			result = nativeStart(typeConnectNet.getValue(),
					typeNet.getValue(), id, dragonEyeEncodeType.getValue());
			if (result) {
				if (isEnableSound) {
					mAudioTrack.flush();
					mAudioTrack.play();
				}
				startTimeoutThread();
				isStarted = true;
			}
		}
		return result;
	}

	public void stop() {
		if (isInited) {
			// Cleared before the native stop so callbacks arriving meanwhile drop their frames.
			isStarted = false;
			nativeStop(id);
			// audioLock keeps audioRelease from nulling the track between the null check and
			// stop/flush.
			synchronized (audioLock) {
				if (isEnableSound && mAudioTrack != null) {
					mAudioTrack.stop();
					mAudioTrack.flush();
				}
			}
			stopTimeoutThread();
		}
	}

	/**
	 * rendererView must be set before start(), since every accepted frame uses it, including the
	 * time update before the switch.
	 */
	private void handleNextVideoImage(int format, byte[] videoImageData,
			int videoImageDataSize, int width, int height) {
		if (!isInited || !isStarted)
			return;
		curTotalTime = 0;
		rendererView.setCurTimeSecondsAbs(getCurrentPositionOfAbsoluteTime());
		switch (format) {

		case VIDEO_OUT_FORMAT_YUYV: {

			// YUY2 data is first compressed to a quality-100 JPEG and then decoded, because that
			// is how this path turns it into a Bitmap.
			YuvImage img = new YuvImage(videoImageData,
					ImageFormat.YUY2, width, height, null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(videoImageDataSize);
			if (img.compressToJpeg(new Rect(0, 0, width, height), 100, baos)) {
				byte[] jdata = baos.toByteArray();
				Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
				if (bmp != null) {
					rendererView.updateImage(bmp);
				}
			}
		}
			break;
		case VIDEO_OUT_FORMAT_JPEG: {

			Bitmap videoBmp = BitmapFactory.decodeByteArray(videoImageData, 0,
					videoImageDataSize);
			if (videoBmp != null) {
				rendererView.updateImage(videoBmp);
			}
		}
			break;

		// Example: a 640x480 frame of 614400 bytes builds all three buffers; later frames of the
		// same size reuse them, and a change in width, height or a larger size rebuilds them, so
		// arraycopy always fits.
		case VIDEO_OUT_FORMAT_RGB565: {
			if (videoImageData == null || videoImageDataSize <= 0 || width <= 0
					|| height <= 0) {
				return;
			}

			boolean isDataLengthChange = false;
			if ((width != mVideoCurWidth) || (height != mVideoCurHeight)
					|| videoImageDataSize > mVideoDataLength) {
				isDataLengthChange = true;
				mVideoDataLength = videoImageDataSize;
			}

			mVideoCurWidth = width;
			mVideoCurHeight = height;

			if (mVideoBmp == null || isDataLengthChange) {
				mVideoBmp = Bitmap.createBitmap(width, height,
						Bitmap.Config.RGB_565);
			}

			if (mVideoPixel == null || isDataLengthChange) {
				mVideoPixel = new byte[videoImageDataSize];
			}

			if (mVideoByteBuffer == null || isDataLengthChange) {
				mVideoByteBuffer = ByteBuffer.wrap(mVideoPixel);
			}

			// 复制数据到mVideoPixel
			System.arraycopy(videoImageData, 0, mVideoPixel, 0,
					videoImageDataSize);
			// copyPixelsFromBuffer moves the buffer position, so it is reset for each frame.
			mVideoByteBuffer.position(0);
			mVideoBmp.copyPixelsFromBuffer(mVideoByteBuffer);
			if (mVideoBmp != null) {
				rendererView.updateImage(mVideoBmp);
			}
		}
			break;
		}
	}

	/**
	 * The id argument is not used; the frame is drawn by this instance.
	 */
	private void onNextVideoImageCreate(int id, int format, byte[] buf,
			int bufSize, int width, int height) {
		handleNextVideoImage(format, buf, bufSize, width, height);
	}

	/**
	 * Frames are dropped unless the player is inited, started and has sound enabled.
	 */
	private void handleNextAudioData(byte[] audioData, int audioDataSize) {
		if (!isInited || !isStarted || !isEnableSound)
			return;
		if (audioData != null && audioDataSize > 0)
			mAudioTrack.write(audioData, 0, audioDataSize);
	}

	private void onNextAudioDataCreate(int port, byte[] buf, int bufSize) {
		handleNextAudioData(buf, bufSize);
	}

	private void audioInit() {
		// 8 kHz mono 16-bit PCM in stream mode, with 8 times the minimum buffer; the track stays
		// idle until start() or setEnableSound plays it.
		int buffsize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, buffsize * 8,
				AudioTrack.MODE_STREAM);
	}

	private void audioRelease() {
		synchronized (audioLock) {
			if (mAudioTrack != null) {
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}
	}

	public boolean isEnableSound() {
		return isEnableSound;
	}

	/**
	 * When sound is turned off the track is paused and flushed, discarding queued audio; when it
	 * is turned on the track plays, even if the player is not started.
	 */
	public void setEnableSound(boolean isEnableSound) {
		if (this.isEnableSound != isEnableSound) {
			this.isEnableSound = isEnableSound;
			if (isInited && !isEnableSound) {
				mAudioTrack.pause();
				mAudioTrack.flush();
			}
			if (isInited && isEnableSound) {
				mAudioTrack.play();
			}
		}
	}

	public SurfaceView getRendererView() {
		return rendererView;
	}

	public void setRendererView(DragonEyeVideoView rendererView) {
		this.rendererView = rendererView;
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * handleNext* callbacks check this flag, so clearing it drops frames without stopping native
	 * playback.
	 */
	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}

	public boolean isInited() {
		return isInited;
	}

	public DragonEyeEncodeType getDragonEyeEncodeType() {
		return dragonEyeEncodeType;
	}

	/**
	 * The native value is treated as seconds of the day. Example: 3600 with a UTC+8 zone (raw
	 * offset 28800 s) gives 32400 s, returned as 32400000 ms.
	 */
	public synchronized long getCurrentPositionOfThisDay() {
		int offsetTime = nativeGetCurrentPositionOfThisDay(this.id);
		int timeZone = calendar.getTimeZone().getRawOffset()/1000;
		offsetTime += timeZone;
		offsetTime *= 1000;
		return offsetTime;
	}

	public void setStartTime(Calendar startTime_ms) {
		if(null == startTime_ms)
			return;
		// A clone, so later changes to the caller's Calendar do not move this player's base date;
		// null keeps the current one.
		calendar = (Calendar) startTime_ms.clone();
	}

	/**
	 * The calendar is set to midnight of its date, shifted by the native seconds plus the zone
	 * offset, read as epoch milliseconds, then shifted back. Example: 3600 s in UTC+8 gives 09:00
	 * on the calendar's date. It is synchronized because it changes the shared calendar and runs
	 * for every video frame.
	 */
	public synchronized long getCurrentPositionOfAbsoluteTime() {
		int offsetTime = nativeGetCurrentPositionOfThisDay(this.id);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		int timeZone = calendar.getTimeZone().getRawOffset()/1000;
		offsetTime += timeZone;
		calendar.add(Calendar.SECOND, offsetTime);
		long absoluteTime = calendar.getTime().getTime();
		calendar.add(Calendar.SECOND, -offsetTime);
		return absoluteTime;
	}

	public void setDragonEyeEncodeType(DragonEyeEncodeType dragonEyeEncodeType) {
		// A running player is stopped and started again so the native side gets the new encode
		// type.
		if (this.dragonEyeEncodeType != dragonEyeEncodeType) {
			this.dragonEyeEncodeType = dragonEyeEncodeType;
			if (isStarted) {
				stop();
				start();
			}
		}
	}

	public OnTimeoutListener getOnTimeoutListener() {
		return onTimeoutListener;
	}

	/**
	 * A timeout of 0 or less keeps the previous value. The watchdog thread is only created by
	 * start(), so a listener set while running takes effect after the next start.
	 */
	public void setOnTimeoutListener(int timeout,
			OnTimeoutListener onTimeoutListener) {
		if (timeout > 0)
			this.timeout = timeout;
		this.onTimeoutListener = onTimeoutListener;
		curTotalTime = 0;
	}

	public int getId() {
		return id;
	}

	public DragonTypeConnectNet getTypeConnectNet() {
		return typeConnectNet;
	}

	public void setTypeConnectNet(DragonTypeConnectNet typeConnectNet) {
		this.typeConnectNet = typeConnectNet;
	}

	public DragonTypeNet getTypeNet() {
		return typeNet;
	}

	public void setTypeNet(DragonTypeNet typeNet) {
		this.typeNet = typeNet;
	}

	/**
	 * Instance methods pass the port id, which selects the native instance.
	 */
	private static native void nativeInit();

	private native boolean nativeNewInstance(int id);

	private native boolean nativeStart(int typeConnectNet, int typeNet, int id,
			int encodeType);

	private native void nativeStop(int id);

	private native void nativeDeleteInstance(int id);

	private static native void nativeUninit();

	private native int nativeGetCurrentPositionOfThisDay(int id);

	/**
	 * Called on the watchdog thread with the timeout in milliseconds, so UI work must be moved to
	 * the main thread.
	 */
	public interface OnTimeoutListener {
		public void onTimeout(int timeoutMillisecond);
	}
}
