/*
 * Runs the app the way a phone would, under Robolectric, starting from the launcher activity or
 * the one named by start.activity, and stepping the main looper in fixed slices. After each slice
 * it follows any activity the current one started; when nothing new has started for a while it
 * taps the next queued id from start.press, and it stops once nothing is left to tap or 60 steps
 * have passed. The start-phone folder in the build folder holds the SD card and the app data. The
 * data is copied into the app's data folder before the first launch, and copied back only after
 * the run ends normally, so a run that throws leaves the last saved state untouched. At the end it
 * prints the final screen's class and visible texts and draws the screen into a PNG.
 */
package com.priviren.xcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the program the way the phone would: Robolectric is the host. It opens the manifest's launcher activity (or
 * the declared screen named by -Dstart.activity), lets the main looper run, follows the activities the program starts,
 * then prints the screen it ends on and saves a picture of it to target/start.png.
 * The phone keeps its SD card and the app's data (preferences and databases) in start-phone/ in the build folder
 * between runs, so a run goes on from where the last one left the app. -Dstart.press=okBtn,... taps the views with
 * these ids, one on each screen the program waits on, the way the user would.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// buildFolder climbs from the compiled class file, so start-phone sits beside test-classes
		// whatever the working directory is.
		File phone = new File(buildFolder(), "start-phone");
		File appData = RuntimeEnvironment.getApplication().getDataDir();
		// the phone has its SD card, and the app finds the data it left there and on the phone last time
		new File(phone, "sdcard").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(new File(phone, "sdcard").toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This copy has to come before launch, because the first activity may read its preferences
		// and databases as soon as it is created.
		copy(new File(phone, "data"), appData);

		List<String> presses = new ArrayList<String>();
		// Splitting an empty property gives one empty string, which the blank check drops; for
		// example "okBtn, ,next" becomes [okBtn, next].
		for (String press : System.getProperty("start.press", "").split(",")) {
			if (press.trim().length() > 0) {
				presses.add(press.trim());
			}
		}
		Intent intent = firstIntent();
		Activity activity = launch(intent);
		int idle = 0;
		// Each step runs about two seconds of app time, so 60 steps cap a run at about two minutes
		// of app time.
		for (int step = 0; step < 60; step++) {
			run(activity);
			// The activity's own started intents are checked first, then those started through the
			// application context, so both ways of opening a screen are followed.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			// An intent without a component, such as an implicit action, is not followed and
			// counts as a quiet step.
			if (next != null && next.getComponent() != null) {
				System.out.println("start: " + activity.getClass().getName() + " -> " + next.getComponent().getClassName());
				activity = launch(next);
				idle = 0;
			} else if (++idle > 12) {
				if (presses.isEmpty()) {
					break;
				}
				// Presses are used up in order, one each time the program goes quiet; an id that
				// is not on the current screen throws, and then no picture is saved and nothing is
				// copied back.
				press(activity, presses.remove(0));
				idle = 0;
			}
		}
		System.out.println("screen: " + activity.getClass().getName());
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		System.out.println("texts: " + texts);
		savePicture(activity.getWindow().getDecorView(), new File("target/start.png"));
		// The app's preferences and databases go back into start-phone so the next run starts from
		// this state.
		copy(appData, new File(phone, "data"));
	}

	/** The build folder: the parent of test-classes, where this class was compiled to. */
	private static File buildFolder() throws Exception {
		File classFile = new File(Start.class.getClassLoader().getResource("com/priviren/xcloud/Start.class").toURI());
		// Five parents are climbed from Start.class: the package folders xcloud, priviren and com,
		// then test-classes, then the build folder itself.
		return classFile.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
	}

	/** Taps the view with the given id name on the screen, as the user would. */
	private static void press(Activity activity, String idName) {
		// getIdentifier returns 0 for an unknown name, and findViewById is then skipped, so a
		// wrong name and a name that is not on this screen both end in the same exception.
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View view = id == 0 ? null : activity.findViewById(id);
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getName());
		}
		System.out.println("press: " + idName + " on " + activity.getClass().getName());
		view.performClick();
	}

	/** Copies the preferences and databases from one app data folder to another. */
	private static void copy(File from, File to) throws Exception {
		for (String folder : new String[] { "shared_prefs", "databases" }) {
			// listFiles returns null when the folder does not exist, for example on the first run
			// before anything was saved, and then that folder is skipped.
			File[] files = new File(from, folder).listFiles();
			if (files == null) {
				continue;
			}
			// Only plain files are copied, with no subfolders, and existing files are overwritten;
			// files in the target that the source lacks are left as they are.
			new File(to, folder).mkdirs();
			for (File file : files) {
				if (file.isFile()) {
					Files.copy(file.toPath(), new File(new File(to, folder), file.getName()).toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static Intent firstIntent() throws Exception {
		String name = System.getProperty("start.activity");
		Intent intent;
		// An empty property counts as unset; a class name that cannot be loaded throws
		// ClassNotFoundException.
		if (name != null && name.length() > 0) {
			intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
		} else {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The first matching launcher activity is used; a manifest with none makes get(0)
			// throw.
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
		}
		return intent;
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		// The intent must name its component class explicitly, which both firstIntent and the
		// component check in start ensure.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		// setup drives the activity through create, start and resume and makes it visible, so its
		// views exist and are attached when it returns.
		controller.setup();
		return controller.get();
	}

	/** Lets background threads work and the main looper run what they post, for about two seconds of app time. */
	private static void run(Activity activity) throws InterruptedException {
		// Ten rounds of a 50 ms real sleep plus 200 ms of looper time give 500 ms of real time for
		// background threads and 2000 ms of app time for what they post and for delayed messages.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A view that is INVISIBLE or GONE is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				// Each non-empty text is written in brackets followed by a space, for example
				// "[OK] [Cancel] ".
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
		// A view that has not been laid out reports 0, and then a 480 by 800 bitmap is used
		// instead.
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative, so target is created under the working directory.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getPath());
	}
}
