// Stand-in for the kernel's file watching (inotify) behind android.os.FileObserver. See the class
// comment below.
package stubs;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for inotify, which android.os.FileObserver reads through native code. Robolectric's
 * own shadow follows folders with Java's WatchService, which has no "written and closed"
 * (CLOSE_WRITE) event, the one a camera folder is watched for. This one keeps the observers that
 * are watching, and a test tells it what happened to a file: fileWritten(file) when a program
 * has written a file and closed it. The observers watching the file's folder for that event get
 * it, as the kernel would send it.
 */
@Implements(FileObserver.class)
public class FileWatchShadow {

	private static final List<FileWatchShadow> WATCHING = new ArrayList<FileWatchShadow>();

	@RealObject
	private FileObserver realObserver;
	private List<File> folders = new ArrayList<File>();
	private int mask;

	@Implementation
	protected void __constructor__(String path, int mask) {
		__constructor__(Collections.singletonList(new File(path)), mask);
	}

	@Implementation
	protected void __constructor__(List<File> files, int mask) {
		for (File file : files) {
			folders.add(file.getAbsoluteFile());
		}
		this.mask = mask;
	}

	@Implementation
	protected void startWatching() {
		synchronized (WATCHING) {
			if (!WATCHING.contains(this)) {
				WATCHING.add(this);
			}
		}
	}

	@Implementation
	protected void stopWatching() {
		synchronized (WATCHING) {
			WATCHING.remove(this);
		}
	}

	/**
	 * A program has written the file and closed it: the observers watching its folder for
	 * CLOSE_WRITE get the event, on the calling thread. Returns how many observers got it.
	 */
	public static int fileWritten(File file) {
		File folder = file.getAbsoluteFile().getParentFile();
		List<FileWatchShadow> observers;
		synchronized (WATCHING) {
			observers = new ArrayList<FileWatchShadow>(WATCHING);
		}
		int told = 0;
		for (FileWatchShadow observer : observers) {
			// An observer given a file rather than a folder never matches here, though Android's
			// FileObserver would get that file's CLOSE_WRITE with a null path.
			if ((observer.mask & FileObserver.CLOSE_WRITE) != 0 && observer.folders.contains(folder)) {
				// Android's FileObserver calls onEvent from its own background thread, not the
				// caller's.
				observer.realObserver.onEvent(FileObserver.CLOSE_WRITE, file.getName());
				told++;
			}
		}
		return told;
	}
}
