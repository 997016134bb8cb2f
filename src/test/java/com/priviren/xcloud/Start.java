package com.priviren.xcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program the way the phone would: Robolectric is the host. It opens the manifest's launcher activity (or
 * the declared screen named by -Dstart.activity), lets the main looper run, follows the activities the program starts,
 * then prints the screen it ends on and saves a picture of it to target/start.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent intent = firstIntent();
		Activity activity = launch(intent);
		for (int step = 0; step < 40; step++) {
			run(activity);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (next != null && next.getComponent() != null) {
				System.out.println("start: " + activity.getClass().getName() + " -> " + next.getComponent().getClassName());
				activity = launch(next);
			} else if (step > 12) {
				break;
			}
		}
		System.out.println("screen: " + activity.getClass().getName());
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		System.out.println("texts: " + texts);
		savePicture(activity.getWindow().getDecorView(), new File("target/start.png"));
	}

	private static Intent firstIntent() throws Exception {
		String name = System.getProperty("start.activity");
		Intent intent;
		if (name != null && name.length() > 0) {
			intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
		} else {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
		}
		return intent;
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		controller.setup();
		return controller.get();
	}

	/** Lets background threads work and the main looper run what they post, for about two seconds of app time. */
	private static void run(Activity activity) throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	private static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append('[').append(text).append("] ");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}

	private static void savePicture(View view, File file) throws Exception {
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getPath());
	}
}
