// Stand-in for the native libraries ffmpeg and dragoneyeplayer behind DragonEyePlayer.
package stubs;

import android.util.SparseArray;

import com.priviren.xcloud.dragoneye.DragonEyePlayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native libraries ffmpeg and dragoneyeplayer behind DragonEyePlayer. The
 * static initializer loads no library; a started player gets a plain grey JPEG frame ten times a
 * second through its own frame callback, as the decoder would hand it decoded frames, until it
 * is stopped. The stream's time of day is the clock's. Needs com.priviren.xcloud.dragoneye in
 * Robolectric's instrumentedPackages.
 */
@Implements(DragonEyePlayer.class)
public class DragonEyePlayerShadow {

	/** Frame format of the player: JPEG. */
	private static final int VIDEO_OUT_FORMAT_JPEG = 2;
	private static final int FRAME_WIDTH = 320;
	private static final int FRAME_HEIGHT = 240;
	private static final long FRAME_INTERVAL_MS = 100;

	private static final Map<Integer, Thread> frameThreads = new HashMap<Integer, Thread>();
	private static final Map<Integer, Integer> frameCounts = new HashMap<Integer, Integer>();
	private static byte[] frame;

	@RealObject
	private DragonEyePlayer realPlayer;

	@Implementation
	protected static void __staticInitializer__() {
		// The original also makes the table of players; nothing is loaded.
		ReflectionHelpers.setStaticField(DragonEyePlayer.class, "intanceSparseArray",
				new SparseArray<DragonEyePlayer>());
	}

	@Implementation
	protected static void nativeInit() {
	}

	@Implementation
	protected static void nativeUninit() {
		reset();
	}

	@Implementation
	protected boolean nativeNewInstance(int id) {
		return true;
	}

	/**
	 * Starts handing frames to the player with this id; a second start only keeps them coming.
	 */
	@Implementation
	protected boolean nativeStart(int typeConnectNet, int typeNet, final int id, int encodeType) {
		synchronized (frameThreads) {
			Thread running = frameThreads.get(id);
			if (running != null && running.isAlive()) {
				return true;
			}
			final DragonEyePlayer player = realPlayer;
			final byte[] jpeg = getFrame();
			Thread thread = new Thread("DragonEyePlayerShadow-" + id) {
				@Override
				public void run() {
					while (!isInterrupted()) {
						ReflectionHelpers.callInstanceMethod(player, "onNextVideoImageCreate",
								ClassParameter.from(int.class, id),
								ClassParameter.from(int.class, VIDEO_OUT_FORMAT_JPEG),
								ClassParameter.from(byte[].class, jpeg),
								ClassParameter.from(int.class, jpeg.length),
								ClassParameter.from(int.class, FRAME_WIDTH),
								ClassParameter.from(int.class, FRAME_HEIGHT));
						synchronized (frameThreads) {
							Integer count = frameCounts.get(id);
							frameCounts.put(id, count == null ? 1 : count + 1);
						}
						try {
							sleep(FRAME_INTERVAL_MS);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			thread.setDaemon(true);
			frameThreads.put(id, thread);
			frameCounts.put(id, 0);
			thread.start();
		}
		return true;
	}

	@Implementation
	protected void nativeStop(int id) {
		stopFrames(id);
	}

	@Implementation
	protected void nativeDeleteInstance(int id) {
		stopFrames(id);
	}

	/**
	 * Seconds since midnight UTC; the player adds the time zone itself.
	 */
	@Implementation
	protected int nativeGetCurrentPositionOfThisDay(int id) {
		return (int) ((System.currentTimeMillis() / 1000) % (24 * 3600));
	}

	/**
	 * Frames handed to the player with this id since it was last started.
	 */
	public static int getFrameCount(int id) {
		synchronized (frameThreads) {
			Integer count = frameCounts.get(id);
			return count == null ? 0 : count;
		}
	}

	/**
	 * Whether the player with this id is being handed frames.
	 */
	public static boolean isStarted(int id) {
		synchronized (frameThreads) {
			Thread thread = frameThreads.get(id);
			return thread != null && thread.isAlive();
		}
	}

	private static void stopFrames(int id) {
		Thread thread;
		synchronized (frameThreads) {
			thread = frameThreads.remove(id);
		}
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Resetter
	public static void reset() {
		Integer[] ids;
		synchronized (frameThreads) {
			ids = frameThreads.keySet().toArray(new Integer[0]);
		}
		for (Integer id : ids) {
			stopFrames(id);
		}
		synchronized (frameThreads) {
			frameCounts.clear();
		}
	}

	private static synchronized byte[] getFrame() {
		if (frame == null) {
			BufferedImage image = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = image.createGraphics();
			graphics.setColor(Color.GRAY);
			graphics.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
			graphics.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "jpg", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			frame = out.toByteArray();
		}
		return frame;
	}
}
