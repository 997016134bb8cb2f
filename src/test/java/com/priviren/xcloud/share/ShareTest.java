/*
 * Runs the sharing screens against ShadowDTConnection through a PhoneHost. Each test opens screens
 * with host.open, checks the intent a click started with started or awaitStarted, and waits on
 * list contents with waitFor. Files go under a folder named with System.nanoTime, so runs don't
 * collide, and setUp marks that folder for removal when the host closes. Several tests also read
 * static state in the program: the last toast, the queue of started activities,
 * AsyncFacebookRunner.POSTS and the ShareActivity field that forgetShareList clears.
 */
package com.priviren.xcloud.share;

import static com.priviren.xcloud.Phone.lastToast;
import static com.priviren.xcloud.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.priviren.xcloud.Phone;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.domain.ShareAccount;
import com.priviren.xcloud.transfer.PhoneHost;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.RemoteXCloudActivity;
import com.priviren.xcloud.widget.activity.ShareActivity;
import com.priviren.xcloud.widget.activity.ShareSelectFriendActivity;
import com.priviren.xcloud.widget.activity.ShareSettingActivty;
import com.priviren.xcloud.widget.activity.TextShareActivity;
import com.priviren.xcloud.widget.activity.XCloudShareActivity;
import com.priviren.xcloud.widget.activity.XCloudShareCodeExtractActivity;
import com.priviren.xcloud.widget.activity.XCloudShareDevsListActivity;
import com.priviren.xcloud.widget.activity.XCloudShareFriendExtractActivity;
import com.priviren.xcloud.widget.activity.XCloudShareManageActivity;
import com.priviren.xcloud.widget.activity.XCloudShareResultActivity;
import com.priviren.xcloud.widget.activity.XCloudSharedFileBrowseActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShadowDTConnection;

/**
 * Sharing against the device stand-in: share codes (publish, open, download, wrong code), a
 * friend's shares, my shares, signing in to and out of a social network, posting to it and sending
 * text to another app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDTConnection.class)
public class ShareTest {
	private static final String FRIEND = "w12friend";
	private PhoneHost host;
	/**
	 * JUnit makes a new instance for every test, so each test gets its own tag and folder.
	 */
	private final String tag = "sh" + System.nanoTime();
	private final String folder = "/xCloud/" + tag;

	@Before
	public void setUp() {
		host = new PhoneHost();
		// Marked for removal when the host closes, which tearDown does after every test.
		host.removeAtEnd(host.deviceFile(folder));
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** The next screen the program started; fails when it is not of the class. */
	private Intent started(Class<? extends Activity> cls) {
		// Compared by class name, so the intent must carry a component. A null intent fails with a
		// message naming the expected screen.
		Intent intent = host.nextStartedActivity();
		assertNotNull("no screen was started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Waits for the program to start a screen (from a background thread), which must be of the class. */
	private Intent awaitStarted(Class<? extends Activity> cls) {
		// peekNextStartedActivity looks without taking the intent, so started can then take that
		// same intent and check its class.
		host.waitFor(cls.getSimpleName() + " is started", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shadowOf(host.app).peekNextStartedActivity() != null;
			}
		}, 5000);
		return started(cls);
	}

	/** Opens the share hub as the home screen's grid does and taps one of its buttons. */
	private Intent fromHub(int buttonId, Class<? extends Activity> next) {
		// The hub is opened with an explicit intent, the way the home grid opens it. started then
		// checks that the button's click started the expected screen.
		XCloudShareActivity hub = host.open(XCloudShareActivity.class, new Intent(host.app, XCloudShareActivity.class));
		hub.findViewById(buttonId).performClick();
		return started(next);
	}

	private void tapPositive() {
		// Uses the most recently shown dialog and clicks its positiveButton view; pump runs what
		// the click posts.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.positiveButton).performClick();
		host.pump();
	}

	/**
	 * Matches a RemoteFile by its name, a ShareAccount by its account and any other item by
	 * String.valueOf. It returns the first index, or -1 when none matches. It searches the whole
	 * adapter, not only the laid-out rows.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			String itemName = item instanceof RemoteFile ? ((RemoteFile) item).getName()
					: item instanceof ShareAccount ? ((ShareAccount) item).getShareUserAccount() : String.valueOf(item);
			if (name.equals(itemName)) {
				return i;
			}
		}
		return -1;
	}

	private static BooleanSupplier shows(final ListView list, final String name) {
		return new BooleanSupplier() {
			public boolean getAsBoolean() {
				return position(list, name) >= 0;
			}
		};
	}

	private void tap(ListView list, int position) {
		// The row view is built fresh from the adapter with no view to reuse, so rows that are not
		// laid out can be tapped too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.pump();
	}

	@Test
	public void publishedFolderCodeListsItsFilesAndDownloadsOne() {
		host.login();
		// These bytes are compared later with the downloaded copy, byte for byte.
		byte[] notes = "meeting at ten\n".getBytes();
		host.putOnDevice(folder + "/notes.txt", notes);
		host.putOnDevice(folder + "/plan.txt", "plan".getBytes());

		// The remote browser's top-bar share, in the folder, then the confirmation.
		RemoteXCloudActivity browser = host.open(RemoteXCloudActivity.class, new Intent(host.app, RemoteXCloudActivity.class));
		ListView files = (ListView) browser.findViewById(R.id.remoteFileListView);
		// The root lists the test folder under its tag name. Tapping it enters the folder, and the
		// share is started only after the folder's files are listed.
		host.waitFor("the root lists the folder", shows(files, tag), 5000);
		tap(files, position(files, tag));
		host.waitFor("the folder is listed", shows(files, "notes.txt"), 5000);
		browser.findViewById(R.id.topRightBtn).performClick();
		// After the confirmation, the result screen is started from a background thread, so its
		// start is awaited.
		tapPositive();
		Activity result = host.open(awaitStarted(XCloudShareResultActivity.class));
		String code = ((TextView) result.findViewById(R.id.xcloudShareResultCodeTxv)).getText().toString();
		// The code must be exactly as long as the integer resource xCloudShareCodeLength.
		assertEquals(host.app.getResources().getInteger(R.integer.xCloudShareCodeLength), code.length());

		// Opening the code from the share hub lists the folder's files.
		Activity extract = host.open(fromHub(R.id.xcloudShareCodeExtractBtn, XCloudShareCodeExtractActivity.class));
		((EditText) extract.findViewById(R.id.xcloudShareCodeExtractEditText)).setText(code.toLowerCase());
		// The code was typed in lower case, and the screen that follows shows the lookup still
		// finds the share.
		extract.findViewById(R.id.xcloudShareResultShareByMicroBlogBtn).performClick();
		Activity shared = host.open(awaitStarted(XCloudSharedFileBrowseActivity.class));
		ListView sharedFiles = (ListView) shared.findViewById(R.id.remoteFileListView);
		host.waitFor("the shared files are listed", shows(sharedFiles, "plan.txt"), 5000);
		// Both files of the folder are listed, and nothing else.
		assertEquals(2, sharedFiles.getAdapter().getCount());

		// One file chosen and downloaded to the phone.
		tap(sharedFiles, position(sharedFiles, "notes.txt"));
		shared.findViewById(R.id.downloadBtn).performClick();
		// The download lands under xCloud/document on the SD card path. Only the chosen file may
		// arrive, so plan.txt must be absent.
		File local = new File(FileUtil.getSDCardPath(), "xCloud/document/notes.txt");
		host.waitFor("the file arrives", Phone.arrived(local, notes), 10000);
		assertArrayEquals(notes, Phone.read(local));
		assertFalse(new File(FileUtil.getSDCardPath(), "xCloud/document/plan.txt").exists());
	}

	@Test
	public void wrongCodeIsRefusedWithItsMessage() {
		Activity extract = host.open(fromHub(R.id.xcloudShareCodeExtractBtn, XCloudShareCodeExtractActivity.class));
		EditText input = (EditText) extract.findViewById(R.id.xcloudShareCodeExtractEditText);
		View submit = extract.findViewById(R.id.xcloudShareResultShareByMicroBlogBtn);

		// Too short: the tip, and no lookup.
		input.setText("AB1");
		submit.performClick();
		// 300 ms gives a lookup time to start. No screen started and the tip shown mean the code
		// was turned down before any lookup.
		host.run(300);
		assertEquals(host.app.getString(R.string.xcloud_share_code_extract_tip_label),
				((TextView) extract.findViewById(R.id.xcloudShareCodeExtractTipTxv)).getText().toString());
		assertEquals(null, shadowOf(host.app).peekNextStartedActivity());

		// A whole code that no share has.
		input.setText("ZZZZZZ");
		submit.performClick();
		// The wait ends on any toast; its exact text is checked afterwards.
		host.waitFor("the lookup answers", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return lastToast() != null;
			}
		}, 5000);
		assertEquals(host.app.getString(R.string.xcloud_share_code_not_exist_tip), lastToast());
		assertEquals(null, shadowOf(host.app).peekNextStartedActivity());
	}

	@Test
	public void friendsSharesAreListedByDeviceAndFolder() {
		// The file exists before the friend's private share of the folder is granted to
		// PhoneHost.USER, and the login comes last. That way the friend list loads with the share
		// already in place.
		host.putOnDevice(folder + "/Holiday/a.jpg", new byte[] { 1, 2, 3 });
		ShadowDTConnection.addAccount(FRIEND, "secret-friend");
		ShadowDTConnection.addPrivateShare(FRIEND, folder + "/Holiday", PhoneHost.USER);
		host.login();

		final ListView accounts = (ListView) host.open(
				fromHub(R.id.xcloudShareFriendExtractBtn, XCloudShareFriendExtractActivity.class))
				.findViewById(R.id.xcloudShareFriendExtractListView);
		host.waitFor("the friend is listed", shows(accounts, FRIEND), 5000);
		assertEquals(1, accounts.getAdapter().getCount());
		// Row 0 is the friend, the only account listed.
		tap(accounts, 0);

		// The devices screen must be told which account it lists.
		Intent devsIntent = started(XCloudShareDevsListActivity.class);
		assertEquals(FRIEND, devsIntent.getStringExtra(XCloudShareDevsListActivity.ACCOUNT_NAME_PARAM));
		Activity devs = host.open(devsIntent);
		final ExpandableListView devices = (ExpandableListView) devs.findViewById(R.id.xcloudShareDevsListView);
		host.waitFor("the devices are listed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return devices.getExpandableListAdapter().getGroupCount() > 0;
			}
		}, 5000);
		ExpandableListAdapter adapter = devices.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals("xCloud-Box", text(adapter.getGroupView(0, true, null, devices), R.id.shareDevsName));
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals("Holiday", text(adapter.getChildView(0, 0, true, null, devices), R.id.folderName));

		// The folder opens as a private share of that device.
		devices.performItemClick(null, 1, 0);
		Intent browse = awaitStarted(XCloudSharedFileBrowseActivity.class);
		assertEquals(folder + "/Holiday", browse.getStringExtra(XCloudSharedFileBrowseActivity.REMOTE_PATH_PARAM));
		assertEquals(XCloudShareType.SHARE_TYPE_PRIVATE.getValue(),
				browse.getShortExtra(XCloudSharedFileBrowseActivity.XCLOUD_SHARE_TYPE_CODE, (short) -1));
		// The device key is read from ShadowDTConnection, the same device the share was made on.
		assertEquals(ShadowDTConnection.getDeviceKey(), browse.getStringExtra(XCloudSharedFileBrowseActivity.DEVICE_UUID_PARAM));
	}

	@Test
	public void mySharesAreListedAndOneDeleted() {
		// Not signed in and connected: the hub refuses to manage.
		XCloudShareActivity hub = host.open(XCloudShareActivity.class, new Intent(host.app, XCloudShareActivity.class));
		hub.findViewById(R.id.xcloudShareManageBtn).performClick();
		// Tapping manage before login only shows a toast and starts no screen.
		assertEquals(host.app.getString(R.string.xcloud_share_connt_goto_manage_tip), lastToast());
		assertEquals(null, shadowOf(host.app).peekNextStartedActivity());

		host.login();
		host.deviceFile(folder + "/Music").mkdirs();
		host.deviceFile(folder + "/Films").mkdirs();
		// The two shares are made directly through ConnectionUtil rather than through screens.
		// Their keys are kept to compare with the codes the list shows.
		String musicCode = ConnectionUtil.shareAppendShareDir(XCloudShareType.SHARE_TYPE_PUBLIC, 0, folder + "/Music", null, null).getShareKey();
		String filmsCode = ConnectionUtil.shareAppendShareDir(XCloudShareType.SHARE_TYPE_PUBLIC, 0, folder + "/Films", null, null).getShareKey();

		Activity manage = host.open(fromHub(R.id.xcloudShareManageBtn, XCloudShareManageActivity.class));
		final ExpandableListView shares = (ExpandableListView) manage.findViewById(R.id.publicShareListView);
		// Waits for both shares. Music is expected as the first group, with its folder path and
		// its code.
		host.waitFor("my shares are listed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shares.getExpandableListAdapter().getGroupCount() == 2;
			}
		}, 5000);
		ExpandableListAdapter adapter = shares.getExpandableListAdapter();
		View music = adapter.getGroupView(0, false, null, shares);
		assertEquals(folder + "/Music", text(music, R.id.folderName));
		assertEquals(musicCode, text(music, R.id.code));

		// Cancel the first share: its row goes, and its code opens nothing any more.
		adapter.getChildView(0, 0, true, null, shares).findViewById(R.id.deleteButton).performClick();
		// Confirms the delete question.
		tapPositive();
		host.waitFor("the share is removed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shares.getExpandableListAdapter().getGroupCount() == 1;
			}
		}, 5000);
		// With the Music share gone, the Films share is now the first group.
		assertEquals(filmsCode, text(adapter.getGroupView(0, false, null, shares), R.id.code));
		// Looking up the deleted code must return error code -3. Only one public share must remain
		// in the device's list of shares from this user.
		assertEquals(-3, ConnectionUtil.shareGetDevListToMe(XCloudShareType.SHARE_TYPE_PUBLIC, musicCode).getErrorCode());
		assertEquals(1, ConnectionUtil.shareGetDirListFromMe(XCloudShareType.SHARE_TYPE_PUBLIC, null).getShareFileInfoList().size());
	}

	/** A new process: no share list kept from an earlier screen. */
	private static void forgetShareList() throws Exception {
		// The field is static, so it is read by name through reflection and set with a null
		// target.
		Field language = ShareActivity.class.getDeclaredField("language");
		language.setAccessible(true);
		language.set(null, null);
	}

	@Test
	public void shareSettingSignsInToAServiceAndOut() throws Exception {
		// Cleared before ShareActivity opens, so that screen builds its list from scratch.
		forgetShareList();
		host.open(ShareActivity.class, new Intent(host.app, ShareActivity.class));
		Activity setting = host.open(ShareSettingActivty.class, new Intent(host.app, ShareSettingActivty.class));
		ListView services = (ListView) setting.findViewById(R.id.listView);
		// The first service row must show the login label before any sign-in.
		View row = services.getAdapter().getView(0, null, services);
		assertEquals(host.app.getString(R.string.share_facebook), text(row, R.id.txtName));
		assertEquals(host.app.getString(R.string.login), text(row, R.id.btnlogin));

		row.findViewById(R.id.btnlogin).performClick();
		host.pump();
		// The adapter is asked for the row again so the label reflects the sign-in.
		row = services.getAdapter().getView(0, null, services);
		assertEquals(host.app.getString(R.string.unsubscribe), text(row, R.id.btnlogin));

		row.findViewById(R.id.btnlogin).performClick();
		// Read with no pump after the click, so signing out must update the label at once.
		assertEquals(host.app.getString(R.string.login), text(services.getAdapter().getView(0, null, services), R.id.btnlogin));
	}

	@Test
	public void aLongPastedTextIsCutToTheLimit() {
		Activity post = host.open(ShareActivity.class, new Intent(host.app, ShareActivity.class));
		EditText content = (EditText) post.findViewById(R.id.edittxtContent);
		// 300 letters are set at once, and the field must keep exactly 2 * MAX_COUNT characters;
		// the test therefore relies on that being under 300.
		char[] letters = new char[300];
		java.util.Arrays.fill(letters, 'a');
		content.setText(new String(letters));
		assertEquals(2 * ShareActivity.MAX_COUNT, content.getText().length());
	}

	@Test
	public void postWithImageAndFriendsGoesToTheSignedInService() throws Exception {
		forgetShareList();
		// POSTS is static and shared, so it is emptied first and only this test's post is counted.
		AsyncFacebookRunner.POSTS.clear();
		// These bytes are written as the picture and are later compared with the bytes handed to
		// the post.
		byte[] picture = Phone.content(3000, 5);
		File image = new File(FileUtil.getSDCardPath(), "DCIM/beach.jpg");
		Phone.write(image, picture);

		// The gallery's share: the picture, then the text typed.
		Intent intent = new Intent(host.app, ShareActivity.class);
		intent.putExtra(ShareActivity.SHARE_FILE_PATH, image.getAbsolutePath());
		Activity post = host.open(ShareActivity.class, intent);
		((EditText) post.findViewById(R.id.edittxtContent)).setText("At the beach");
		post.findViewById(R.id.shareBtn).performClick();
		// Posting before any service is signed in is refused with the not-logged-in tip.
		assertEquals(host.app.getString(R.string.share_not_login_tip), lastToast());

		// Sign in to the first service of the list (Facebook on an English phone).
		ListView services = (ListView) post.findViewById(R.id.listView);
		assertEquals(host.app.getString(R.string.share_facebook), text(services.getAdapter().getView(0, null, services), R.id.txtName));
		// Clicking the row view itself signs in to that service.
		services.getAdapter().getView(0, null, services).performClick();
		host.pump();
		assertEquals(host.app.getString(R.string.login_success_tip), lastToast());

		// "@": a friend picked from that service's friends.
		post.findViewById(R.id.share_a).performClick();
		ShareSelectFriendActivity select = host.open(started(ShareSelectFriendActivity.class));
		// The friend list sits somewhere inside the view pager, so the first ListView is found by
		// searching its children.
		final ListView friends = firstListView(select.findViewById(R.id.viewPager));
		host.waitFor("the friends are loaded", new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Each poll moves the main looper on by 100 ms so the friend loading posted there
				// can run; two friends are expected.
				shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				return friends.getAdapter().getCount() == 2;
			}
		}, 5000);
		// Picks the second friend; its name appears after "@" in the posted message.
		tap(friends, 1);
		select.onBackPressed();

		post.findViewById(R.id.shareBtn).performClick();
		host.waitFor("the post is handed over", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return AsyncFacebookRunner.POSTS.size() == 1;
			}
		}, 5000);
		// Each POSTS entry holds the graph path, then the message with the friend's name added
		// after a space, then the picture bytes.
		Object[] sent = AsyncFacebookRunner.POSTS.get(0);
		assertEquals("me/photos", sent[0]);
		assertEquals("At the beach @facebook_friend_2", sent[1]);
		assertArrayEquals(picture, (byte[]) sent[2]);
	}

	/**
	 * Depth-first search in child order that returns the first ListView found, or null when the
	 * tree has none.
	 */
	private static ListView firstListView(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = firstListView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void shareCodeTextGoesToAnotherApp() {
		// A notes app that takes shared text.
		ComponentName notesApp = new ComponentName("com.example.notes", "com.example.notes.NewNote");
		// Registers an activity that takes ACTION_SEND with plain text in the default category, so
		// the app list offers it.
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(notesApp);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// addDataType throws a checked exception for a malformed type; it is rethrown
			// unchecked.
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(notesApp, filter);

		// The result screen of a share, as the remote browsers open it.
		Intent intent = new Intent(host.app, XCloudShareResultActivity.class);
		// The code and name extras are what the screen shows and later puts into the sent text.
		intent.putExtra(XCloudShareResultActivity.EXTRA_PARAMS_KEY_SHARE_CODE, "K3X9QA");
		intent.putExtra(XCloudShareResultActivity.EXTRA_PARAMS_KEY_SHARE_NAME, "Trips");
		Activity result = host.open(XCloudShareResultActivity.class, intent);
		result.findViewById(R.id.xcloudShareResultShareByOtherBtn).performClick();

		Activity apps = host.open(started(TextShareActivity.class));
		ListView list = (ListView) apps.findViewById(R.id.shareList);
		int notes = -1;
		// Finds the notes app's row by package name; if there are several matches, the last one is
		// kept.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("com.example.notes".equals(((ResolveInfo) list.getAdapter().getItem(i)).activityInfo.packageName)) {
				notes = i;
			}
		}
		assertTrue("the notes app is offered", notes >= 0);
		tap(list, notes);
		// The tapped row must send ACTION_SEND to that package with text built from
		// wei_share_param_text, name first and code second, and the list screen must finish.
		Intent send = host.nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.example.notes", send.getPackage());
		assertEquals(host.app.getString(R.string.wei_share_param_text, "Trips", "K3X9QA"), send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(apps.isFinishing());
	}
}
