// Stand-in for the phone's camera hardware when a picture is taken.
package stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera hardware when a picture is taken. Robolectric's camera takes
 * pictures only through the three-callback takePicture and hands them empty data; this one also
 * serves the four-callback form and gives the JPEG callback a 640x480 JPEG frame (a plain scene
 * with the shot's number), as the camera driver would. The callbacks run on the main looper, as
 * the camera's events do for a camera opened there.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {

	private static int shots;

	@RealObject
	private Camera camera;

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		final byte[] picture = frame(++shots);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (raw != null) {
					// Raw and postview data are always null here; on a device they may carry image
					// data, depending on the hardware and the buffers supplied.
					raw.onPictureTaken(null, camera);
				}
				if (postview != null) {
					postview.onPictureTaken(null, camera);
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(picture, camera);
				}
			}
		});
	}

	private static byte[] frame(int number) {
		// The size is fixed, whatever picture size the camera's parameters name.
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(90, 140, 200));
		graphics.fillRect(0, 0, 640, 480);
		graphics.setColor(Color.WHITE);
		graphics.drawString("shot " + number, 20, 40);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
