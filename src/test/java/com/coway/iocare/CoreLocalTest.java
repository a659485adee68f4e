/*
 * Runs core plugins with local jobs through requests shaped as the page sends them: storage,
 * SQLite, files and zip, opening files, device info, session timeout, page settings, exit, toast,
 * map, website, telephony, contacts and navigation. setUp starts the app, grants the main page's
 * permission request and drains the screens started so far, so started() sees only what a test's
 * own request opens. ask and reply pull a callback's message from the page scripts, and error
 * reads an exception reply. Tests that change SessionObserver, data store or image settings
 * restore them in finally blocks.
 */
package com.coway.iocare;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.coway.iocare.start.Contacts;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.core.util.image.ImageUtil;
import com.galvetia.bizmob.core.util.session.SessionObserver;
import com.galvetia.bizmob.core.view.fragment.WebFragment;
import com.galvetia.bizmob.core.view.image.ImageViewerActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Core plugins with local jobs (issue 5): each through the page's request, then the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreLocalTest {

	private AppHarness app;
	private Application context;
	/**
	 * The front screen's shadow at start; it records permission requests and started screens, and
	 * receiveResult plays results back into it.
	 */
	private ShadowActivity host;

	@Before
	public void setUp() throws Exception {
		app = AppHarness.start();
		context = RuntimeEnvironment.getApplication();
		host = app.frontShadow();
		// the main page asks for the phone permission (GET_DEVICEINFO when the page has loaded): the user allows it
		answerPermissions(true);
		// The empty loop drains every screen started before the test, so later started() calls
		// cannot return one of them.
		while (host.getNextStartedActivity() != null) {
		}
	}

	// ---- helpers

	/** Answers the app's last permission request as the system's permission screen does. */
	private void answerPermissions(boolean grant) {
		// Waits until some permission request has been recorded, then answers it through the
		// harness.
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				return host.getLastRequestedPermission() != null;
			}
		}, "a permission request");
		app.answerPermissions(grant);
	}

	private List<String> call(String id, String param) {
		return app.call("{\"id\":\"" + id + "\",\"param\":" + param + "}");
	}

	/** Waits for the next screen the app starts (for a result or not). */
	private Intent started(final boolean forResult) {
		// A one-element array lets the anonymous condition hand the found intent out. forResult
		// chooses which of the shadow's queues is polled, and each poll takes the next entry from
		// that queue.
		final Intent[] got = new Intent[1];
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				ShadowActivity.IntentForResult r = forResult ? host.getNextStartedActivityForResult() : null;
				got[0] = forResult ? (r == null ? null : r.intent) : host.getNextStartedActivity();
				return got[0] != null;
			}
		}, "a started screen");
		return got[0];
	}

	/** Sends the request and waits for the page's callback cb; returns the message it received. */
	private JSONObject ask(String id, String param, String cb) throws Exception {
		// The wait text is "callback:'cb'", so the wait ends as soon as any script names that
		// callback; reply then extracts its message.
		return reply(app.call("{\"id\":\"" + id + "\",\"param\":" + param + "}", "callback:'" + cb + "'"), cb);
	}

	/** The message the page's callback cb received, or null. */
	private static JSONObject reply(List<String> scripts, String cb) throws Exception {
		return AppHarness.reply(scripts, cb);
	}

	private static JSONObject error(List<String> scripts) throws Exception {
		// The error object follows this head. JSONTokener.nextValue reads only the first JSON
		// value and ignores the trailing "});". For example, "…error:{\"error_message\":\"x\"}});"
		// gives {"error_message":"x"}. The method returns null when no script contains the head.
		String head = "responser({callback:'exception'}, {message:{}, error:";
		for (String s : scripts) {
			int i = s.indexOf(head);
			if (i >= 0) {
				return (JSONObject) new JSONTokener(s.substring(i + head.length())).nextValue();
			}
		}
		return null;
	}

	private static File write(String path, String text) throws Exception {
		File f = new File(path);
		// Parent folders are created first, so nested paths such as f1/a.txt can be written under
		// a fresh data folder.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	private static String read(File f) throws Exception {
		Scanner s = new Scanner(f);
		// The \A delimiter matches only at the start of input, so next() returns the whole file as
		// one token.
		String text = s.useDelimiter("\\A").next();
		s.close();
		return text;
	}

	/** Whether the process still holds the file open. */
	private static boolean isOpen(File f) throws Exception {
		// /proc/self/fd holds one link per descriptor this process has open. Resolving each link
		// to its canonical path and comparing it with the file's path tells whether any descriptor
		// still points at the file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(f.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	private void addApp(String action, String uri) {
		// Registers an activity of another package for this action and URI, so intent resolution
		// finds a handler.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.name = "Other";
		ri.activityInfo.packageName = "other.app";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = "other.app";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(action, Uri.parse(uri)), ri);
	}

	private boolean headerShows(View v, String text) {
		// A view matches when its class's simple name equals text (used for AspectImageView) or
		// when it is a TextView showing exactly text. Children are searched depth-first.
		if (v.getClass().getSimpleName().equals(text) || v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (headerShows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- storage

	@Test
	public void storageKeepsValuesInPreferencesAndInMemoryAndRemovesThem() throws Exception {
		// SET_FSTORAGE writes to the preferences and SET_MSTORAGE to the in-memory settings. f2's
		// numeric value 2 must be stored as the text "2".
		call("SET_FSTORAGE", "{\"data\":[{\"key\":\"f1\",\"value\":\"v1\"},{\"key\":\"f2\",\"value\":2}]}");
		call("SET_MSTORAGE", "{\"data\":[{\"key\":\"m1\",\"value\":\"w1\"}]}");
		assertEquals("v1", BMCManager.getInstance().getPreferences().getString("f1", null));
		assertEquals("2", BMCManager.getInstance().getPreferences().getString("f2", null));
		assertEquals("w1", BMCManager.getInstance().getAllSettings().get("m1"));

		// The remove requests take a list of keys; f2 was not named, so it must remain.
		call("REMOVE_FSTORAGE", "{\"data\":[\"f1\"]}");
		call("REMOVE_MSTORAGE", "{\"data\":[\"m1\"]}");
		assertFalse(BMCManager.getInstance().getPreferences().contains("f1"));
		assertTrue(BMCManager.getInstance().getPreferences().contains("f2"));
		assertNull(BMCManager.getInstance().getAllSettings().get("m1"));
	}

	// ---- SQLite

	@Test
	public void sqliteOpensInsertsSelectsAndCloses() throws Exception {
		// CLOSE_DATABASE runs in finally, so even a failed assertion leaves no database open.
		assertTrue(ask("OPEN_DATABASE", "{\"db_name\":\"core.db\",\"callback\":\"cbOpen\"}", "cbOpen").getBoolean("result"));
		try {
			assertTrue(ask("EXECUTE_SQL", "{\"query\":\"CREATE TABLE t (id INTEGER, name TEXT)\",\"callback\":\"cbSql\"}", "cbSql").getBoolean("result"));
			assertTrue(ask("INSERT", "{\"table\":\"t\",\"args\":[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}],\"callback\":\"cbIns\"}", "cbIns").getBoolean("result"));
			assertTrue(ask("BEGIN_TRANSACTION", "{\"callback\":\"cbBegin\"}", "cbBegin").getBoolean("result"));
			// Row 1 is deleted inside a transaction that is then rolled back. The select below
			// still finds two rows for id >= 1, which proves the rollback undid the delete.
			call("DELETE", "{\"table\":\"t\",\"where\":\"id = ?\",\"bind_array\":[1],\"callback\":\"cbDel\"}");
			assertTrue(ask("ROLLBACK_TRANSACTION", "{\"callback\":\"cbRb\"}", "cbRb").getBoolean("result"));
			// a transaction ended with END_TRANSACTION leaves the way open for the next one
			assertTrue(ask("BEGIN_TRANSACTION", "{\"callback\":\"cbBegin\"}", "cbBegin").getBoolean("result"));
			assertTrue(ask("END_TRANSACTION", "{\"callback\":\"cbEnd\"}", "cbEnd").getBoolean("result"));
			assertTrue(ask("BEGIN_TRANSACTION", "{\"callback\":\"cbBegin\"}", "cbBegin").getBoolean("result"));
			assertTrue(ask("COMMIT_TRANSACTION", "{\"callback\":\"cbCommit\"}", "cbCommit").getBoolean("result"));

			JSONObject sel = ask("EXECUTE_SELECT", "{\"query\":\"SELECT name FROM t WHERE id >= ? ORDER BY id\",\"bind_array\":[1],\"callback\":\"cbSel\"}", "cbSel");
			assertTrue(sel.getBoolean("result"));
			JSONArray rows = sel.getJSONObject("result_set").getJSONArray("rows");
			// Ordered by id, index 1 is row 2, whose name is b.
			assertEquals(2, rows.length());
			assertEquals("b", rows.getJSONObject(1).getString("name"));
		} finally {
			assertTrue(ask("CLOSE_DATABASE", "{\"callback\":\"cbClose\"}", "cbClose").getBoolean("result"));
		}
	}

	@Test
	public void sqliteAnswersFalseWhenNoDatabaseIsOpenOrTheSqlIsWrong() throws Exception {
		// No database is open yet in this test, so both the select and the transaction start
		// answer false.
		assertFalse(ask("EXECUTE_SELECT", "{\"query\":\"SELECT 1\",\"callback\":\"cbSel\"}", "cbSel").getBoolean("result"));
		assertFalse(ask("BEGIN_TRANSACTION", "{\"callback\":\"cbBegin\"}", "cbBegin").getBoolean("result"));

		call("OPEN_DATABASE", "{\"db_name\":\"core2.db\",\"callback\":\"cbOpen\"}");
		try {
			// Misspelled SQL must answer false together with a non-empty exception_msg.
			JSONObject sql = ask("EXECUTE_SQL", "{\"query\":\"SELEC nothing\",\"callback\":\"cbSql\"}", "cbSql");
			assertFalse(sql.getBoolean("result"));
			assertTrue(sql.getString("exception_msg").length() > 0);
		} finally {
			call("CLOSE_DATABASE", "{\"callback\":\"cbClose\"}");
		}
	}

	@Test
	public void sqliteStoresNumbersBooleansAndNullsAndAnswersFalseForWhatFails() throws Exception {
		call("OPEN_DATABASE", "{\"db_name\":\"core3.db\",\"callback\":\"cbOpen\"}");
		try {
			call("EXECUTE_SQL", "{\"query\":\"CREATE TABLE n (id INTEGER PRIMARY KEY, big INTEGER, d REAL, b INTEGER, s TEXT)\",\"callback\":\"cbSql\"}");
			// 5000000000 exceeds the int range (2147483647), so it must survive as a long. The
			// boolean is stored in an INTEGER column.
			String row = "{\"id\":1,\"big\":5000000000,\"d\":1.5,\"b\":true,\"s\":\"x\"}";
			assertTrue(ask("INSERT", "{\"table\":\"n\",\"args\":[" + row + "],\"callback\":\"cbIns\"}", "cbIns").getBoolean("result"));
			// the same id again breaks the primary key
			assertFalse(ask("INSERT", "{\"table\":\"n\",\"args\":[" + row + "],\"callback\":\"cbIns\"}", "cbIns").getBoolean("result"));
			// The long is used both in bind_array for the where clause and as the value being
			// matched; the update sets s to null.
			assertTrue(ask("UPDATE", "{\"table\":\"n\",\"where\":\"big = ?\",\"bind_array\":[5000000000],\"args\":[{\"s\":null}],\"callback\":\"cbUpd\"}", "cbUpd").getBoolean("result"));
			// bind_array mixes int, long, double, boolean and text, and EXECUTE_SQL must bind each
			// of them.
			assertTrue(ask("EXECUTE_SQL", "{\"query\":\"INSERT INTO n VALUES (?, ?, ?, ?, ?)\",\"bind_array\":[2,6000000000,2.5,true,\"y\"],\"callback\":\"cbSql\"}", "cbSql").getBoolean("result"));
			// opening a database while a transaction runs is refused; the open one stays usable
			assertTrue(ask("BEGIN_TRANSACTION", "{\"callback\":\"cbBegin\"}", "cbBegin").getBoolean("result"));
			// While a transaction runs, opening a database is refused with false.
			assertFalse(ask("OPEN_DATABASE", "{\"db_name\":\"core3.db\",\"callback\":\"cbOpen\"}", "cbOpen").getBoolean("result"));
			assertTrue(ask("COMMIT_TRANSACTION", "{\"callback\":\"cbCommit\"}", "cbCommit").getBoolean("result"));
			// no transaction is left to end or commit
			assertFalse(ask("END_TRANSACTION", "{\"callback\":\"cbEnd\"}", "cbEnd").getBoolean("result"));
			assertFalse(ask("COMMIT_TRANSACTION", "{\"callback\":\"cbCommit\"}", "cbCommit").getBoolean("result"));
			// REPLACE adds row 3, which the id < 3 select below leaves out.
			assertTrue(ask("EXECUTE_SQL", "{\"query\":\"REPLACE INTO n (id, s) VALUES (?, ?)\",\"bind_array\":[3,\"z\"],\"callback\":\"cbSql\"}", "cbSql").getBoolean("result"));

			JSONArray rows = ask("EXECUTE_SELECT", "{\"query\":\"SELECT * FROM n WHERE id < 3 ORDER BY id\",\"callback\":\"cbSel\"}", "cbSel").getJSONObject("result_set").getJSONArray("rows");
			// Every column comes back as a string: true as "1", SQL NULL as "null", and the long
			// digits intact.
			assertEquals("[{\"id\":\"1\",\"big\":\"5000000000\",\"d\":\"1.5\",\"b\":\"1\",\"s\":\"null\"},"
					+ "{\"id\":\"2\",\"big\":\"6000000000\",\"d\":\"2.5\",\"b\":\"1\",\"s\":\"y\"}]", rows.toString());
		} finally {
			call("CLOSE_DATABASE", "{\"callback\":\"cbClose\"}");
		}
	}

	// ---- files and zip

	@Test
	public void fileCopiesMovesListsAndRemoves() throws Exception {
		// dataDir is the base that internal relative paths resolve against, as the file_path
		// answers below show.
		String dir = ImageUtil.dataDir;
		write(dir + "f1/a.txt", "hello");

		JSONObject copy = ask("COPY_FILE", "{\"source_path\":\"f1/a.txt\",\"source_path_type\":\"internal\",\"target_path\":\"f1/b.txt\",\"target_path_type\":\"internal\",\"callback\":\"cb\"}", "cb");
		assertTrue(copy.getBoolean("result"));
		assertEquals(dir + "f1/b.txt", copy.getString("file_path"));
		assertEquals("hello", read(new File(dir + "f1/b.txt")));

		assertTrue(ask("MOVE_FILE", "{\"source_path\":\"f1/b.txt\",\"source_path_type\":\"internal\",\"target_path\":\"f2/c.txt\",\"target_path_type\":\"internal\",\"callback\":\"cb\"}", "cb").getBoolean("result"));
		assertFalse(new File(dir + "f1/b.txt").exists());
		assertEquals("hello", read(new File(dir + "f2/c.txt")));

		// After the move only a.txt remains in f1, so the listing has exactly one entry.
		JSONObject info = ask("GET_DIRECTORY_INFO", "{\"source_directory\":\"f1\",\"source_directory_type\":\"internal\",\"callback\":\"cb\"}", "cb");
		assertTrue(info.getBoolean("result"));
		assertEquals(1, info.getJSONArray("directory_info").length());
		assertEquals(dir + "f1/a.txt", info.getJSONArray("directory_info").getJSONObject(0).getString("file_path"));

		// REMOVE_FILES answers with one result per entry, in the order of the request's list.
		JSONObject removed = ask("REMOVE_FILES", "{\"list\":[{\"source_path\":\"f2/c.txt\",\"source_path_type\":\"internal\"}],\"callback\":\"cb\"}", "cb");
		assertTrue(removed.getJSONArray("list").getJSONObject(0).getBoolean("result"));
		assertFalse(new File(dir + "f2/c.txt").exists());

		JSONObject exists = ask("EXISTS_FILE", "{\"source_path\":\"f1/a.txt\",\"source_path_type\":\"internal\",\"callback\":\"cb\"}", "cb");
		assertTrue(exists.getBoolean("result"));
		assertEquals(dir + "f1/a.txt", exists.getString("file_path"));
	}

	@Test
	public void fileCopiesAFolderAndKeepsTheSourceWhenAMoveCannotCopy() throws Exception {
		String dir = ImageUtil.dataDir;
		write(dir + "d1/a.txt", "A");
		write(dir + "d1/sub/b.txt", "B");
		// Copying a folder is recursive: sub/b.txt arrives under d2.
		assertTrue(ask("COPY_FILE", "{\"source_path\":\"d1\",\"source_path_type\":\"internal\",\"target_path\":\"d2\",\"target_path_type\":\"internal\",\"callback\":\"cb\"}", "cb").getBoolean("result"));
		assertEquals("B", read(new File(dir + "d2/sub/b.txt")));

		// the target folder's name is taken by a file: nothing can be copied there
		write(dir + "taken", "x");
		assertFalse(ask("MOVE_FILE", "{\"source_path\":\"d1/a.txt\",\"source_path_type\":\"internal\",\"target_path\":\"taken/a.txt\",\"target_path_type\":\"internal\",\"callback\":\"cb\"}", "cb").getBoolean("result"));
		// The failed move leaves the source file in place with its content.
		assertEquals("A", read(new File(dir + "d1/a.txt")));
	}

	@Test
	public void fileAnswersFalseForMissingFilesAndNothingWithoutAPathType() throws Exception {
		// A missing file answers false with an empty file_path.
		JSONObject exists = ask("EXISTS_FILE", "{\"source_path\":\"nothing.txt\",\"source_path_type\":\"download\",\"callback\":\"cb\"}", "cb");
		assertFalse(exists.getBoolean("result"));
		assertEquals("", exists.getString("file_path"));
		assertFalse(ask("MOVE_FILE", "{\"source_path\":\"nothing.txt\",\"source_path_type\":\"internal\",\"target_path\":\"x.txt\",\"target_path_type\":\"internal\",\"callback\":\"cb\"}", "cb").getBoolean("result"));
		assertFalse(ask("GET_DIRECTORY_INFO", "{\"source_directory\":\"nodir\",\"source_directory_type\":\"internal\",\"callback\":\"cb\"}", "cb").getBoolean("result"));
		// Without source_path_type no reply reaches cb at all.
		assertNull(reply(call("EXISTS_FILE", "{\"source_path\":\"nothing.txt\",\"callback\":\"cb\"}"), "cb"));
	}

	@Test
	public void zipPacksAFolderAndUnzipRestoresIt() throws Exception {
		String dir = ImageUtil.dataDir;
		write(dir + "z/src/a.txt", "A");
		write(dir + "z/src/sub/b.txt", "B");

		// The target's folder z/out does not exist yet, and the answer's file_path must be the
		// absolute path of the new archive.
		JSONObject zip = ask("ZIP_FILE", "{\"source_path\":\"z/src\",\"source_path_type\":\"internal\",\"target_path\":\"z/out/src.zip\",\"target_path_type\":\"internal\",\"callback\":\"cbZip\"}", "cbZip");
		assertTrue(zip.getBoolean("result"));
		assertEquals(dir + "z/out/src.zip", zip.getString("file_path"));

		JSONObject unzip = ask("UNZIP_FILE", "{\"source_path\":\"z/out/src.zip\",\"source_path_type\":\"internal\",\"target_directory\":\"z/dst\",\"target_directory_type\":\"internal\",\"callback\":\"cbUnzip\"}", "cbUnzip");
		assertTrue(unzip.getBoolean("result"));
		// Entries are stored relative to the zipped folder, so a.txt lands directly under z/dst.
		assertEquals("A", read(new File(dir + "z/dst/a.txt")));
		assertEquals("B", read(new File(dir + "z/dst/sub/b.txt")));
	}

	@Test
	public void unzipLetsTheArchiveGo() throws Exception {
		String dir = ImageUtil.dataDir;
		write(dir + "z2/src/a.txt", "A");
		ask("ZIP_FILE", "{\"source_path\":\"z2/src\",\"source_path_type\":\"internal\",\"target_path\":\"z2/a.zip\",\"target_path_type\":\"internal\",\"callback\":\"cbZip\"}", "cbZip");
		assertTrue(ask("UNZIP_FILE", "{\"source_path\":\"z2/a.zip\",\"source_path_type\":\"internal\",\"target_directory\":\"z2/dst\",\"target_directory_type\":\"internal\",\"callback\":\"cbUnzip\"}", "cbUnzip").getBoolean("result"));
		// After unzipping, no descriptor of the process may still point at the archive.
		assertFalse(isOpen(new File(dir + "z2/a.zip")));
	}

	@Test
	public void zipAnswersFalseWhenTheSourceIsMissing() throws Exception {
		// Even when the source is missing, the unzip answer reports the target folder's absolute
		// path.
		JSONObject unzip = ask("UNZIP_FILE", "{\"source_path\":\"none.zip\",\"source_path_type\":\"internal\",\"target_directory\":\"z/none\",\"target_directory_type\":\"internal\",\"callback\":\"cbUnzip\"}", "cbUnzip");
		assertFalse(unzip.getBoolean("result"));
		assertEquals(ImageUtil.dataDir + "z/none", unzip.getString("file_path"));
		assertFalse(ask("ZIP_FILE", "{\"source_path\":\"none\",\"source_path_type\":\"internal\",\"target_path\":\"z/none.zip\",\"target_path_type\":\"internal\",\"callback\":\"cbZip\"}", "cbZip").getBoolean("result"));
	}

	// ---- open file

	@Test
	public void openFileHandsAHwpFileToAnotherAppAndAnswersWhenItReturns() throws Exception {
		File f = write(ImageUtil.dataDir + "docs/a.hwp", "doc");
		// OPEN_FILE for an hwp answers nothing at once; its reply waits for the viewer screen's
		// result.
		List<String> none = call("OPEN_FILE", "{\"target_path\":\"docs/a.hwp\",\"target_path_type\":\"internal\",\"callback\":\"cbOpen\"}");
		assertNull(reply(none, "cbOpen"));

		Intent viewer = started(true);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/hwp", viewer.getType());
		// The file is handed over as a content URI whose authority is the package name plus
		// .fileprovider.
		assertEquals("content", viewer.getData().getScheme());
		assertEquals(context.getPackageName() + ".fileprovider", viewer.getData().getAuthority());

		int before = PageWebViewShadow.count();
		// receiveResult plays the other app returning. The reply must then be true, and the file
		// must still exist.
		host.receiveResult(viewer, Activity.RESULT_OK, null);
		app.idle();
		JSONObject answer = reply(AppHarness.scriptsSince(before), "cbOpen");
		assertTrue(answer.getBoolean("result"));
		assertTrue(f.exists());
	}

	@Test
	public void openFileShowsImagesInTheViewerAndAnswersFalseForAMissingFile() throws Exception {
		write(ImageUtil.dataDir + "docs/p.png", "png");
		call("OPEN_FILE", "{\"target_path\":\"docs/p.png\",\"target_path_type\":\"internal\",\"callback\":\"cbOpen\"}");
		Intent viewer = started(true);
		// A png goes to ImageViewerActivity with its absolute path in the imgPath extra.
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(ImageUtil.dataDir + "docs/p.png", viewer.getStringExtra("imgPath"));

		JSONObject missing = ask("OPEN_FILE", "{\"target_path\":\"docs/none.pdf\",\"target_path_type\":\"internal\",\"callback\":\"cbOpen\"}", "cbOpen");
		assertFalse(missing.getBoolean("result"));
		// A missing file answers false with an error_message that ends with the requested path.
		assertTrue(missing.getString("error_message").endsWith("docs/none.pdf"));
	}

	@Test
	public void openFileWithoutAnAppForTheTypeAsksToInstallOne() throws Exception {
		write(ImageUtil.dataDir + "docs/b.hwp", "doc");
		// checkActivities(true) makes Robolectric fail any start that no activity resolves. The
		// toast then joins the MIME type with txt_please_install.
		shadowOf(context).checkActivities(true);
		call("OPEN_FILE", "{\"target_path\":\"docs/b.hwp\",\"target_path_type\":\"internal\",\"callback\":\"cbOpen\"}");
		assertEquals("application/hwp" + context.getString(R.string.txt_please_install), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void localFileProviderServesAFileOfTheAppsFolder() throws Exception {
		write(ImageUtil.dataDir + "docs/c.txt", "local");
		// loadKey serves as the provider authority, and the URI's path is resolved under dataDir.
		Uri uri = Uri.parse("content://" + BMCLocalFileProvider.loadKey + "/docs/c.txt");
		assertEquals("local", new Scanner(context.getContentResolver().openInputStream(uri)).next());
	}

	// ---- device info

	@Test
	public void deviceInfoAnswersFromTheSettingsAndIsGivenToEachLoadedPage() throws Exception {
		JSONObject atStart = null;
		// Each loaded page receives a script assigning bizMOB.Device.Info; the last one sent is
		// kept.
		for (String sc : AppHarness.scriptsSince(0)) {
			if (sc.startsWith("javascript:bizMOB.Device.Info = ")) {
				atStart = new JSONObject(sc.substring("javascript:bizMOB.Device.Info = ".length()));
			}
		}
		assertEquals("Android", atStart.getString("os_type"));

		BMCManager.getInstance().getDataStore().setAppKey("APPKEY-1");
		JSONObject info = ask("GET_DEVICEINFO", "{\"callback\":\"cbInfo\"}", "cbInfo");
		assertEquals("Android", info.getString("os_type"));
		assertEquals("APPKEY-1", info.getString("app_key"));
		// app_major_version is versionName up to its first dot; for example 3.2.1 gives 3.
		assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.split("\\.")[0], info.getString("app_major_version"));
		// The device_id answered on request must equal the one the page received at load.
		assertEquals(atStart.getString("device_id"), info.getString("device_id"));
		assertTrue(info.has("web_log_level"));
	}

	// ---- session timeout

	@Test
	public void sessionTimeoutSetsTheTimeAndLogsOutAfterIt() throws Exception {
		try {
			// A one-second timeout is set, and the reply echoes the timeout, title and message.
			JSONObject set = ask("SESSION_TIMEOUT", "{\"session_timeout\":1,\"title\":\"T\",\"message\":\"M\",\"callback\":\"cbSes\"}", "cbSes");
			assertEquals(1, set.getInt("session_timeout"));
			assertEquals("T", set.getString("title"));
			assertEquals("M", set.getString("message"));

			// The first screen is given window focus before the touch below.
			app.stack.get(0).windowFocusChanged(true);
			// a finger on the screen: the window's callback (SessionObserver) sees it before the screen does
			long t = android.os.SystemClock.uptimeMillis();
			app.front().getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
			// Each poll follows to any screen the logout starts. The wait ends when the latest
			// alert shows the message M that was set above.
			app.waitFor(new AppHarness.Condition() {
				public boolean met() {
					app.follow();
					return ShadowAlertDialog.getLatestAlertDialog() != null && "M".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
				}
			}, "the auto-logout dialog");
		} finally {
			// The timeout goes back to 7200, and the session id and user back to empty texts, for
			// the tests that follow.
			SessionObserver.setTimeoutSeconds(7200);
			SessionObserver.setSessionId("");
			SessionObserver.setSessionUser("");
		}
	}

	@Test
	public void sessionTimeoutOfZeroNeverLogsOutAndTouchesStillCount() throws Exception {
		try {
			// A timeout of 0 is answered as given.
			assertEquals(0, ask("SESSION_TIMEOUT", "{\"session_timeout\":0,\"callback\":\"cbSes\"}", "cbSes").getInt("session_timeout"));
			app.stack.get(0).windowFocusChanged(true);
			// Three seconds pass with a timeout of 0, and no logout may follow.
			app.idleFor(3000);
			// a finger on the screen, then a timeout of 3 s again: it runs from the touch
			long t = android.os.SystemClock.uptimeMillis();
			app.front().getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
			ask("SESSION_TIMEOUT", "{\"session_timeout\":3,\"callback\":\"cbSes\"}", "cbSes");
			// 1500 ms after the touch is less than the new 3 s timeout, so no screen may have
			// started.
			app.idleFor(1500);
			assertNull(host.getNextStartedActivity());
		} finally {
			SessionObserver.setTimeoutSeconds(7200);
		}
	}

	@Test
	public void sessionTimeoutWithoutAMessageAnswersTheDefaultOne() throws Exception {
		// -1 is answered as 7200, and the empty message is replaced by ao_txt_autoLogout.
		JSONObject set = ask("SESSION_TIMEOUT", "{\"session_timeout\":-1,\"message\":\"\",\"callback\":\"cbSes\"}", "cbSes");
		assertEquals(7200, set.getInt("session_timeout"));
		assertEquals(context.getString(R.string.ao_txt_autoLogout), set.getString("message"));
		// Without session_timeout no reply reaches cbSes.
		assertNull(reply(call("SESSION_TIMEOUT", "{\"callback\":\"cbSes\"}"), "cbSes"));
	}

	// ---- page settings, back key, exit

	@Test
	public void setAppLaysOutThePageHeaderButNotFromAPopup() throws Exception {
		WebFragment page = app.mainPage();
		call("SET_APP", "{\"titlebar\":{\"title\":\"Hello\"}}");
		assertTrue(headerShows(page.rootView, "Hello"));

		// popupOpen marks the request as coming from a popup. The title sent then must not reach
		// the page header, and the flag is reset in finally.
		page.popupOpen = true;
		try {
			call("SET_APP", "{\"titlebar\":{\"title\":\"Popup\"}}");
		} finally {
			page.popupOpen = false;
		}
		assertFalse(headerShows(page.rootView, "Popup"));
	}

	@Test
	public void setAppLeavesOutToolbarButtonsWhoseImageIsMissing() throws Exception {
		String missing = "{\"buttons\":[{\"image_name\":\"none.png\",\"action\":\"a\"}]}";
		// The bottom toolbar has one text button with an empty image name and one naming a missing
		// none.png; the side toolbars carry only the missing image. The request must still lay out
		// the header with B visible.
		call("SET_APP", "{\"bottom_toolbar\":{\"buttons\":[{\"button_text\":\"B\",\"image_name\":\"\",\"action\":\"b\"},{\"image_name\":\"none.png\",\"action\":\"a\"}]},"
				+ "\"left_toolbar\":" + missing + ",\"right_toolbar\":" + missing + "}");
		assertTrue(headerShows(app.mainPage().rootView, "B"));
	}

	@Test
	public void setAppTitleImageLoadsFromStorageOrAFileBasePath() throws Exception {
		WebFragment page = app.mainPage();
		File png = new File(ImageUtil.dataDir + "contents/logo.png");
		png.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(png);
		// A real 20 x 10 PNG is written so the title image can be decoded.
		android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String set = "{\"titlebar\":{\"title\":\"T\",\"title_image\":\"logo.png\"}}";
		try {
			// internal storage (resource type 1): the file is let go once shown
			BMCManager.getInstance().getDataStore().setResourceType("1");
			call("SET_APP", set);
			assertFalse(isOpen(png));

			// resource type 5 with a file URL as base path
			BMCManager.getInstance().getDataStore().setAbsoluteUrl("file://" + ImageUtil.dataDir + "contents");
			// Resource type 5 is applied with the file URL just stored as the base, and the header
			// must then hold an AspectImageView.
			com.galvetia.bizmob.core.util.image.ImageHelper.applyStoredSetting(5);
			call("SET_APP", set);
			assertTrue(headerShows(page.rootView, "AspectImageView"));
		} finally {
			// The resource type goes back to 2, and the absolute URL and base path back to empty
			// texts.
			BMCManager.getInstance().getDataStore().setResourceType("2");
			BMCManager.getInstance().getDataStore().setAbsoluteUrl("");
			ImageUtil.setBasePath("");
		}
	}

	@Test
	public void backButtonRequestSetsThePageOrPopupBackHandler() throws Exception {
		WebFragment page = app.mainPage();
		// useBackEvent turns the page's hasBackHandler on and off.
		call("HARDWARE_BACKBUTTON", "{\"useBackEvent\":true}");
		assertTrue(page.hasBackHandler);
		call("HARDWARE_BACKBUTTON", "{\"useBackEvent\":false}");
		assertFalse(page.hasBackHandler);

		page.popupOpen = true;
		try {
			// With a popup open, only popupBackHandler changes and hasBackHandler stays false.
			call("HARDWARE_BACKBUTTON", "{\"useBackEvent\":true}");
			assertTrue(page.popupBackHandler);
			assertFalse(page.hasBackHandler);
		} finally {
			page.popupOpen = false;
		}
	}

	@Test
	public void aPageThatFailsToLoadShowsTheErrorPageWithTheDevicesDetails() throws Exception {
		final android.webkit.WebView view = app.mainPage().webView;
		android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
		// only a missing page, a timeout or an unknown error gets the error page
		client.onReceivedError(view, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "host", view.getUrl());
		// After a host lookup error, 300 ms pass and no error page may have been loaded.
		app.idleFor(300);
		assertNull(shadowOf(view).getLastLoadData());
		client.onReceivedError(view, android.webkit.WebViewClient.ERROR_TIMEOUT, "timeout", view.getUrl());
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				return shadowOf(view).getLastLoadData() != null;
			}
		}, "the error page");
		// The error page is loaded as HTML data. It must name the OS version and contain
		// txt_network_error_msg.
		String page = shadowOf(view).getLastLoadData().data;
		assertTrue(page, page.contains("OS version : Android 15"));
		assertTrue(page, page.contains(context.getString(R.string.txt_network_error_msg)));
	}

	@Test
	public void applicationExitWipesDownloadsAndRestartsTheSplashWithTheKillType() throws Exception {
		// A file in the download path must be deleted by APPLICATION_EXIT.
		File downloaded = write(AbstractDownloadService.getDownloadPath() + "x.bin", "x");
		call("APPLICATION_EXIT", "{\"kill_type\":\"restart\"}");
		assertFalse(downloaded.exists());
		Intent restart = started(false);
		assertEquals(BMCInit.splashClass.getName(), restart.getComponent().getClassName());
		assertEquals("restart", restart.getStringExtra("kill_type"));
		// The restart intent to the splash class must carry FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// A request without param restarts the splash with an empty kill_type.
		app.call("{\"id\":\"APPLICATION_EXIT\"}");
		assertEquals("", started(false).getStringExtra("kill_type"));
	}

	// ---- toast, map, website, telephony

	@Test
	public void showMessageToastsTheMessageLongOrShort() throws Exception {
		// duration long gives LENGTH_LONG; a request without duration gives LENGTH_SHORT.
		call("SHOW_MESSAGE", "{\"message\":\"saved\",\"duration\":\"long\"}");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		call("SHOW_MESSAGE", "{\"message\":\"short one\"}");
		assertEquals(android.widget.Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void showMapAndShowWebsiteOpenTheOtherApps() throws Exception {
		call("SHOW_MAP", "{\"location\":\"Seoul\"}");
		Intent map = started(false);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The location is placed in a geo:0,0?q= URI.
		assertEquals("geo:0,0?q=Seoul", map.getData().toString());

		call("SHOW_WEBSITE", "{\"url\":\"http://127.0.0.1/page.html\"}");
		Intent web = started(false);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1/page.html", web.getData().toString());
	}

	@Test
	public void showMapWithoutAMapAppDoesNotCrash() throws Exception {
		// No map app resolves here, and the crash log folder must stay absent or empty.
		shadowOf(context).checkActivities(true);
		call("SHOW_MAP", "{\"location\":\"Seoul\"}");
		String[] crashLogs = new File(BMCInit.crashLogDir).list();
		assertTrue(Arrays.toString(crashLogs), crashLogs == null || crashLogs.length == 0);
	}

	@Test
	public void telephonyCallsAndTextsThroughTheDialerAndMessagesApps() throws Exception {
		// CALL_PHONE is granted, and other apps are registered for calls and messages, so both
		// starts resolve.
		shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
		addApp(Intent.ACTION_CALL, "tel:");
		addApp(Intent.ACTION_SENDTO, "sms:");

		call("TEL", "{\"number\":\"010-1234-5678\",\"callback\":\"cbTel\"}");
		Intent tel = started(true);
		assertEquals(Intent.ACTION_CALL, tel.getAction());
		// Hyphens are removed from the number: 010-1234-5678 becomes tel:01012345678.
		assertEquals("tel:01012345678", tel.getData().toString());

		call("SMS", "{\"number\":\"010-9876-5432\",\"message\":\" hi \",\"callback\":\"cbSms\"}");
		Intent sms = started(true);
		// Messages use the smsto: scheme, and sms_body is trimmed from " hi " to "hi".
		assertEquals("smsto:01098765432", sms.getData().toString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
	}

	@Test
	public void telephonyAnswersFalseWithoutADialerOrMessagesApp() throws Exception {
		shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
		// No other app is registered in this test, so both TEL and SMS answer false.
		assertFalse(ask("TEL", "{\"number\":\"0101234\",\"callback\":\"cbTel\"}", "cbTel").getBoolean("result"));
		assertFalse(ask("SMS", "{\"number\":\"0101234\",\"callback\":\"cbSms\"}", "cbSms").getBoolean("result"));
	}

	// ---- contacts

	@Test
	public void contactSearchFindsByNameNumberOrAll() throws Exception {
		shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
		// Two contacts are added; only the first has work details.
		Contacts.add(new JSONObject("{\"name\":\"Hong Gildong\",\"mobile\":\"010-1111-2222\",\"email\":\"hong@example.com\",\"company\":\"ACME\",\"department\":\"Sales\",\"work\":\"02-123-4567\",\"fax\":\"02-123-4568\"}"));
		Contacts.add(new JSONObject("{\"name\":\"Kim Minsu\",\"mobile\":\"010-3333-4444\"}"));

		JSONObject byName = ask("GET_CONTACT", "{\"search_type\":\"name\",\"search_text\":\"Hong\",\"callback\":\"cbC\"}", "cbC");
		assertTrue(byName.getBoolean("result"));
		assertEquals(1, byName.getInt("total_count"));
		JSONObject hong = byName.getJSONArray("list").getJSONObject(0);
		assertEquals("Hong Gildong", hong.getString("full_name"));
		assertEquals("010-1111-2222", hong.getString("mobile_number"));
		assertEquals("hong@example.com", hong.getString("email"));
		assertEquals("ACME", hong.getString("company_name"));
		assertEquals("Sales", hong.getString("deparment"));
		assertEquals("02-123-4567", hong.getString("company_telphone"));
		assertEquals("02-123-4568", hong.getString("fax_number"));

		// The number search text 33334444 has no hyphens, yet it must find 010-3333-4444.
		JSONObject byNumber = ask("GET_CONTACT", "{\"search_type\":\"number\",\"search_text\":\"33334444\",\"callback\":\"cbC\"}", "cbC");
		assertEquals("Kim Minsu", byNumber.getJSONArray("list").getJSONObject(0).getString("full_name"));

		// An empty name text lists all contacts (2); a name that matches nobody gives 0.
		assertEquals(2, ask("GET_CONTACT", "{\"search_type\":\"name\",\"search_text\":\"\",\"callback\":\"cbC\"}", "cbC").getInt("contact_count"));
		assertEquals(0, ask("GET_CONTACT", "{\"search_type\":\"name\",\"search_text\":\"Lee\",\"callback\":\"cbC\"}", "cbC").getInt("contact_count"));
	}

	@Test
	public void contactSearchRefusedPermissionAnswersAnEmptyListFromTheGuide() throws Exception {
		// Without the READ_CONTACTS grant the first answer is no reply, and a permission request
		// naming READ_CONTACTS is made instead.
		List<String> none = call("GET_CONTACT", "{\"search_type\":\"name\",\"search_text\":\"\",\"callback\":\"cbC\"}");
		assertNull(reply(none, "cbC"));
		assertEquals(Manifest.permission.READ_CONTACTS, host.getLastRequestedPermission().requestedPermissions[0]);
		// After the denial, the latest alert must show txt_contact_permission_guide.
		answerPermissions(false);
		AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.txt_contact_permission_guide), shadowOf(guide).getMessage().toString());

		int before = PageWebViewShadow.count();
		// The guide's positive button sends the delayed reply: false, with a total_count of 0.
		guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		JSONObject answer = reply(AppHarness.scriptsSince(before), "cbC");
		assertFalse(answer.getBoolean("result"));
		assertEquals(0, answer.getInt("total_count"));
	}

	// ---- navigation

	@Test
	public void navigationShowsAPageByNameWithTheMessageOrAnswersAnError() throws Exception {
		// Navigating by the main page's own name must hand the message object back to cbNav.
		String name = app.mainPage().pageName;
		JSONObject got = reply(call("NAVIGATION", "{\"type\":\"name\",\"page_name\":\"" + name + "\",\"message\":{\"a\":1},\"callback\":\"cbNav\"}"), "cbNav");
		assertEquals(1, got.getInt("a"));

		// This request carries a top-level service_name. An unknown page name gives an exception
		// reply, which error() parses for its error_message.
		JSONObject err = error(app.call("{\"id\":\"NAVIGATION\",\"service_name\":\"svc\",\"param\":{\"type\":\"name\",\"page_name\":\"nopage\",\"callback\":\"cbNav\"}}"));
		assertEquals("page name not found", err.getString("error_message"));
	}
}
