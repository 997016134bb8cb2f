/*
 * Runs Aria2 scenarios end to end through RouterPhone, checking both the app's screens and the
 * router's task list read through phone.router. setUp starts a local HttpServer that serves a 4 MB
 * file slowly from any asked offset, so a download is still running while it is paused and
 * resumed. The torrent tests write a small .torrent to external storage and open it in
 * OpenExternFileHandleActivity, once already signed in and once through a remembered login. Router
 * status and list rows are both polled, since the app updates them in the background.
 */
package com.priviren.xcloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadTask;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.widget.activity.MainActivity;
import com.priviren.xcloud.widget.activity.OpenExternFileHandleActivity;
import com.priviren.xcloud.widget.activity.RouterAria2Activity;
import com.priviren.xcloud.widget.activity.RouterAria2AddHttpActivity;
import com.priviren.xcloud.widget.activity.WelcomeActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Aria2 downloads on the router: an HTTP download added, paused, resumed and deleted, and a
 * torrent opened from another app added as a BT task.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterAria2Test {
	private RouterPhone phone;
	private HttpServer files;

	@Before
	public void setUp() throws IOException {
		phone = new RouterPhone();
		// A web server on this machine sends a 4 MB file slowly, from any offset asked for.
		files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/w13/movie.bin", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				int length = 4 * 1024 * 1024;
				String range = exchange.getRequestHeaders().getFirst("Range");
				// The offset is every digit in the Range header joined together, so bytes=1048576-
				// gives 1048576 and Content-Range bytes 1048576-4194303/4194304.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
				if (range != null) {
					exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
				}
				if (exchange.getRequestMethod().equals("HEAD")) {
					exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
				}
				// HEAD gets -1, meaning no body, with the size sent in Content-Length; GET gets
				// 200, or 206 when a range was asked, and length minus the offset bytes.
				exchange.sendResponseHeaders(range == null ? 200 : 206,
						exchange.getRequestMethod().equals("HEAD") ? -1 : length - from);
				OutputStream out = exchange.getResponseBody();
				try {
					if (!exchange.getRequestMethod().equals("HEAD")) {
						byte[] chunk = new byte[8 * 1024];
						// 8 KB every 40 ms is about 200 KB/s, so 512 chunks take about 20 s, long
						// enough for the pause and resume steps to catch the task mid-download.
						for (int sent = from; sent < length; sent += chunk.length) {
							out.write(chunk, 0, Math.min(chunk.length, length - sent));
							out.flush();
							Thread.sleep(40);
						}
					}
					out.close();
				} catch (IOException e) {
					// the router stopped reading (paused or deleted)
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		files.start();
		phone.removeAtEnd(phone.deviceFile("download"));
	}

	@After
	public void tearDown() {
		phone.close();
		files.stop(0);
	}

	/**
	 * Logs in and taps the home grid's Aria2 tile, which signs in to the router, checks the plugin
	 * and starts its service before it opens the downloads.
	 */
	private RouterAria2Activity openAria2() {
		phone.login();
		MainActivity home = phone.home();
		phone.tap(home, MainAppType.ARIA2_DOWNLOAD);
		RouterAria2Activity screen = phone.follow(home, RouterAria2Activity.class, 10000);
		// Opening the downloads must have started the router's Aria2 middle service; the torrent
		// test instead relies on the opener starting it.
		assertTrue(phone.router.isAria2MiddleServiceRunning());
		return screen;
	}

	/**
	 * Compares the router's status string for a file, so a null for a missing task reads as false.
	 */
	private BooleanSupplier taskIs(final String fileName, final String status) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				return status.equals(phone.router.getAria2TaskStatus(fileName));
			}
		};
	}

	/**
	 * True only with exactly one row whose task has the given status, so an extra or missing row
	 * keeps waitFor polling.
	 */
	private BooleanSupplier rowIs(final ListView list, final RouterAria2DownloadTask.Aria2DownloadTaskStatus status) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 1
						&& ((RouterAria2DownloadTask) list.getAdapter().getItem(0)).getStatus() == status;
			}
		};
	}

	@Test
	public void httpDownloadIsAddedPausedResumedAndDeleted() {
		RouterAria2Activity screen = openAria2();
		screen.findViewById(R.id.topRightBtn).performClick();
		screen.findViewById(R.id.routerAria2AddTypeHttpBtn).performClick();
		RouterAria2AddHttpActivity add = phone.follow(screen, RouterAria2AddHttpActivity.class, 2000);
		// The server was bound to port 0, so the real port is read back here.
		String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/w13/movie.bin";
		((EditText) add.findViewById(R.id.httpUrlEditText)).setText(" " + url + " ");
		// The URL was set with spaces around it, and the task must still appear as movie.bin.
		add.findViewById(R.id.submitBtn).performClick();
		assertTrue(add.isFinishing());
		phone.back(add, screen);

		// The router is checked first, then the list, whose rows refresh later and get up to 30 s.
		phone.waitFor("the router downloads the file", taskIs("movie.bin", "active"), 5000);
		final ListView list = (ListView) screen.findViewById(R.id.routerAria2DownloadingListView);
		phone.waitFor("the task listed", rowIs(list, RouterAria2DownloadTask.Aria2DownloadTaskStatus.STATUS_DOWNLOADING), 30000);
		assertEquals("movie.bin", ((RouterAria2DownloadTask) list.getAdapter().getItem(0)).getFileName());

		// A tap pauses the task, another resumes it.
		list.performItemClick(Phone.row(list, 0), 0, 0);
		phone.waitFor("the task paused", taskIs("movie.bin", "paused"), 5000);
		phone.waitFor("the row paused", rowIs(list, RouterAria2DownloadTask.Aria2DownloadTaskStatus.STATUS_DOWNLOAD_PAUSED), 30000);
		final File saved = phone.deviceFile("download/movie.bin");
		// The saved length must not change over 500 ms, which shows the router stopped writing and
		// not just that the row's label changed.
		long pausedAt = saved.length();
		RouterPhone.sleep(500);
		assertEquals(pausedAt, saved.length());

		list.performItemClick(Phone.row(list, 0), 0, 0);
		phone.waitFor("the task resumed", taskIs("movie.bin", "active"), 5000);
		phone.waitFor("the download goes on", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return saved.length() > pausedAt;
			}
		}, 5000);

		// A long press asks, then deletes the task.
		list.getOnItemLongClickListener().onItemLongClick(list, Phone.row(list, 0), 0, 0);
		// The long press opens a dialog; confirm answers it.
		phone.pump();
		phone.confirm();
		phone.waitFor("the task deleted", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return phone.router.getAria2TaskStatus("movie.bin") == null && list.getAdapter().getCount() == 0;
			}
		}, 10000);
	}

	/** A torrent for a 1 GB film, saved by another app on the phone, opened with this app. */
	private Intent viewTorrent() throws IOException {
		// The info dictionary names the file w13-film.mkv, which is the name the router task is
		// looked up by.
		File torrent = new File(Environment.getExternalStorageDirectory(), "Download/w13-film.torrent");
		torrent.getParentFile().mkdirs();
		String info = "d6:lengthi1073741824e4:name12:w13-film.mkv12:piece lengthi262144e6:pieces20:"
				+ "abcdefghijklmnopqrste";
		FileOutputStream out = new FileOutputStream(torrent);
		// Written as ASCII, so each bencoded string length counts bytes as characters.
		out.write(("d8:announce20:http://127.0.0.1/ann4:info" + info + "e").getBytes("US-ASCII"));
		out.close();
		// The copy the app puts on the device under xCloud/Documents is registered for removal;
		// the first torrent test asserts that it exists.
		phone.removeAtEnd(phone.deviceFile("xCloud/Documents/w13-film.torrent"));

		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(torrent), "application/x-bittorrent");
		// An explicit class name sends the intent straight to the app's opener.
		view.setClassName(phone.app, OpenExternFileHandleActivity.class.getName());
		return view;
	}

	@Test
	public void torrentOpenedFromAnotherAppIsAdded() throws IOException {
		// Signed in, but the downloads were not opened yet: the router's Aria2 service is not running.
		phone.login();
		OpenExternFileHandleActivity opener = phone.open(OpenExternFileHandleActivity.class, viewTorrent());
		RouterAria2Activity screen = phone.follow(opener, RouterAria2Activity.class, 10000);
		assertTrue(opener.isFinishing());

		phone.waitFor("the torrent's task on the router", taskIs("w13-film.mkv", "active"), 15000);
		assertTrue(phone.deviceFile("xCloud/Documents/w13-film.torrent").isFile());
		final ListView list = (ListView) screen.findViewById(R.id.routerAria2DownloadingListView);
		phone.waitFor("the task listed", rowIs(list, RouterAria2DownloadTask.Aria2DownloadTaskStatus.STATUS_DOWNLOADING), 30000);
		assertEquals("w13-film.mkv", ((RouterAria2DownloadTask) list.getAdapter().getItem(0)).getFileName());
	}

	@Test
	public void torrentOpenedBeforeTheAppIsConnectedIsAddedAfterTheAutomaticLogin() throws IOException {
		// The user chose to stay logged in last time; now the app is not running.
		Phone.mountStorage();
		// A remembered account means the opener first passes through WelcomeActivity's automatic
		// login.
		phone.rememberUser(RouterPhone.USER, RouterPhone.PASSWORD);

		OpenExternFileHandleActivity opener = phone.open(OpenExternFileHandleActivity.class, viewTorrent());
		phone.follow(opener, WelcomeActivity.class, 5000);
		// Runs the phone for one second between the welcome screen and the next follow, which then
		// allows up to 20 s for the downloads screen.
		phone.runFor(Duration.ofSeconds(1));
		phone.follow(opener, RouterAria2Activity.class, 20000);
		phone.waitFor("the torrent's task on the router", taskIs("w13-film.mkv", "active"), 15000);
		phone.waitForDeviceStorage();
	}
}
