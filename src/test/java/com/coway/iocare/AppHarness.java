/*
 * Drives the app under Robolectric for tests. launch prepares the AppServer data, Server,
 * BMCInit.fragments and the launcher intent; start then runs the main looper until the main page
 * fragment and its permission request exist. Tests send page requests with call, read replies with
 * reply, answer permission dialogs with answerPermissions, and move between screens with follow,
 * which keeps the controllers in stack in Android's order. Every wait goes through idle, which
 * runs the main looper and sleeps so background threads can post back. current and the static
 * BMCInit.fragments list are shared between tests and reset by each launch.
 */
package com.coway.iocare;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;

import com.coway.iocare.start.Server;
import com.coway.iocare.standin.AppServer;
import com.coway.iocare.standin.PhoneApps;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.fragment.WebFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helper: starts the app as Android does (the Application from the manifest is already
 * created by Robolectric; the launcher activity is found through its MAIN/LAUNCHER intent filter),
 * waits for the main page fragment, sends page requests exactly as the page does
 * (BMCManager.execPluginWithJSB) and returns the scripts the app sends back to the page.
 *
 * The launcher asks the app server for the notice popup (CWIG0104) before it shows the main page,
 * so start() starts the stand-in server (stubs/.../AppServer) and points the app's settings at it;
 * unless the data given holds its own CWIG0104 reply, the reply says "no notice" (showYn N).
 */
public class AppHarness {

	/**
	 * Upper bound for waitFor: a condition still false after ten seconds fails the test.
	 */
	public static final long TIMEOUT_MS = 10000;

	/** The harness of the app started last (for start-command areas that act on the screen in front). */
	public static AppHarness current;

	/** The activities started so far; the last is the one in front. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** The last screen asked of another app that isn't here (follow prints "no activity here"). */
	public Intent elsewhere;

	private AppHarness() {
	}

	/** Starts the app with the stand-in server answering "no notice". */
	public static AppHarness start() throws Exception {
		return start(new JSONObject());
	}

	/**
	 * Starts the app; serverData is the stand-in server's data (see AppServer), to which a
	 * "no notice" CWIG0104 reply is added if it has none (null: the server keeps the data it has).
	 */
	public static AppHarness start(JSONObject serverData) throws Exception {
		return start(serverData, null);
	}

	/**
	 * Starts the app with the given first activity (null = the manifest's MAIN/LAUNCHER activity,
	 * e.g. BMCInit.splashClass under another Application) and waits for the main page fragment.
	 */
	public static AppHarness start(JSONObject serverData, Class<? extends Activity> first) throws Exception {
		final AppHarness harness = launch(serverData, first);
		// BMCInit.fragments was cleared in launch, so this waits for a fragment of this launch and
		// for its web view.
		harness.waitFor(new Condition() {
			public boolean met() {
				return BMCInit.fragments.size() > 0 && BMCInit.fragments.get(0).webView != null;
			}
		}, "main page fragment");
		// once loaded, the main page asks for the phone permission (GET_DEVICEINFO): every test starts
		// after that request, which stays open for the test to answer (answerPermissions)
		final Application app = RuntimeEnvironment.getApplication();
		// Either case counts, because with the permission already granted the page makes no
		// request.
		harness.waitFor(new Condition() {
			public boolean met() {
				return app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
						|| harness.frontShadow().getLastRequestedPermission() != null;
			}
		}, "the main page's permission request");
		Intent next;
		// Permission requests show up as started activities. Dropping them here means
		// getNextStartedActivity in a test sees only what the test itself started.
		while ((next = shadowOf(app).peekNextStartedActivity()) != null && PERMISSIONS_ACTION.equals(next.getAction())) {
			shadowOf(app).getNextStartedActivity();
		}
		return harness;
	}

	private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";

	/** Only starts the first activity (nothing is awaited). */
	public static AppHarness launch(JSONObject serverData, Class<? extends Activity> first) throws Exception {
		// Must run before anything loads Retrofit; see retrofitOnMainThread.
		retrofitOnMainThread();
		AppServer server = AppServer.start();
		if (serverData != null) {
			// The caller's object is changed in place: tr and a CWIG0104 entry are added when
			// missing, while data that already holds CWIG0104 keeps its own reply.
			if (!serverData.has("tr")) {
				serverData.put("tr", new JSONObject());
			}
			if (!serverData.getJSONObject("tr").has("CWIG0104")) {
				serverData.getJSONObject("tr").put("CWIG0104", new JSONObject("{\"header\":{\"result\":true,\"trcode\":\"CWIG0104\"},\"body\":{\"showYn\":\"N\",\"title\":\"\",\"contents\":\"\"}}"));
			}
			server.setData(serverData);
		}
		// Server.point runs even when serverData is null, so the app always talks to this server.
		Server.point(server);
		// The fragment list is static and outlives a test; clearing it keeps the start condition
		// from matching a fragment from an earlier launch.
		BMCInit.fragments.clear();

		Application app = RuntimeEnvironment.getApplication();
		// every Android device has an ANDROID_ID; Robolectric's has none
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(app.getPackageName());
		if (first == null) {
			List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
			if (found.isEmpty()) {
				throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
			}
			// With several launcher activities, the first one the package manager returns is used.
			first = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		}
		intent.setClassName(app.getPackageName(), first.getName());
		return launch(first, intent);
	}

	/** Starts the given activity as the first screen (e.g. BMCInit.splashClass of another Application). */
	public static AppHarness launch(Class<? extends Activity> activityClass, Intent intent) {
		AppHarness harness = new AppHarness();
		current = harness;
		// setup() takes the activity through create, start, resume and visible before the harness
		// idles once.
		harness.stack.add(Robolectric.buildActivity(activityClass, intent).setup());
		harness.idle();
		return harness;
	}

	/**
	 * Retrofit hands its replies to the main thread on Android (and to its own thread on a plain
	 * JVM); the launcher's notice request expects Android's way, so Retrofit is told it runs on
	 * Android before its first use.
	 */
	static void retrofitOnMainThread() throws Exception {
		String vm = System.getProperty("java.vm.name");
		System.setProperty("java.vm.name", "Dalvik");
		try {
			// Class.forName with true runs Platform's static initializer now, while java.vm.name
			// reads "Dalvik". The initializer runs once per class loader, so a Platform loaded
			// before this call keeps its first choice. The finally block restores the property
			// even if loading fails.
			Class.forName("retrofit2.Platform", true, AppHarness.class.getClassLoader());
		} finally {
			System.setProperty("java.vm.name", vm);
		}
	}

	public interface Condition {
		boolean met();
	}

	/** Idles the main looper (and lets background threads run) until the condition holds. */
	public void waitFor(Condition condition, String what) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			idle();
			// The condition is checked only after an idle, so the looper always runs at least
			// once, even when the condition already holds.
			if (condition.met()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Runs everything due on the main looper, including what background tasks post back. */
	public void idle() {
		// Five rounds of idle, sleep 5 ms, idle give background threads about 25 ms to post back.
		// Slower work needs waitFor or idleFor.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
			sleep(5);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Idles for about ms milliseconds of real time (for work on other threads: network, AsyncTask). */
	public void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		// A do-while loop, so idleFor(0) still idles once.
		do {
			idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it; the sleep just ends
			// early.
			Thread.currentThread().interrupt();
		}
	}

	/** The activity in front. */
	public Activity front() {
		// Throws if stack is empty; launch always puts one controller in it.
		return stack.get(stack.size() - 1).get();
	}

	public ShadowActivity frontShadow() {
		return shadowOf(front());
	}

	/** The top page fragment of the app's fragment stack. */
	public BMCFragment page() {
		// Throws IndexOutOfBoundsException while no fragment is open.
		return BMCInit.fragments.get(BMCInit.fragments.size() - 1);
	}

	/** The main page fragment (first of the stack). */
	public WebFragment mainPage() {
		// The cast fails if the first fragment is not a WebFragment.
		return (WebFragment) BMCInit.fragments.get(0);
	}

	/**
	 * Sends a request line exactly as the page's script does, waits for its replies (plugins run as
	 * AsyncTasks / threads) and returns every script the app sent to the page meanwhile.
	 */
	public List<String> call(String requestJson) {
		// Counting scripts first limits the result to what arrived after this point, including
		// anything else the app sent in the same 300 ms. Replies later than that are missed; call
		// with a text waits for them instead.
		int before = PageWebViewShadow.count();
		BMCManager.getInstance().execPluginWithJSB(requestJson);
		idleFor(300);
		return scriptsSince(before);
	}

	/** Like call, but waits until a script holding text arrives (or the timeout). */
	public List<String> call(String requestJson, final String text) {
		final int before = PageWebViewShadow.count();
		BMCManager.getInstance().execPluginWithJSB(requestJson);
		// Fails with an AssertionError after TIMEOUT_MS if no script contains text.
		waitFor(new Condition() {
			public boolean met() {
				for (String s : scriptsSince(before)) {
					if (s.contains(text)) {
						return true;
					}
				}
				return false;
			}
		}, "a script with " + text);
		return scriptsSince(before);
	}

	/** Scripts sent to any page since the given count (PageWebViewShadow.count()). */
	public static List<String> scriptsSince(int before) {
		List<String> out = new ArrayList<String>();
		List<PageWebViewShadow.Script> all = PageWebViewShadow.scripts();
		// PageWebViewShadow.scripts holds the scripts of every page in one list, so before is an
		// index into that list and the result can mix pages.
		for (int i = before; i < all.size(); i++) {
			out.add(all.get(i).script);
		}
		return out;
	}

	/**
	 * Answers the front activity's last runtime permission request as the user would in the
	 * system dialog (grant or deny all), then idles. Returns false if none was asked.
	 */
	public boolean answerPermissions(boolean grant) {
		ShadowActivity.PermissionsRequest request = frontShadow().getLastRequestedPermission();
		if (request == null) {
			return false;
		}
		// Every requested permission gets the same answer, so mixed answers can't be given here.
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		// The application's permissions are changed too, so checkSelfPermission agrees with what
		// the activity is told.
		if (grant) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		} else {
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
		}
		// answered as the system's permission screen does, so the activity's open request is closed too
		Intent asked = RuntimeEnvironment.getApplication().getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions);
		// Handing the result to the activity with the permission intent runs the activity's own
		// permission-result handling.
		frontShadow().receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		idleFor(300);
		return true;
	}

	/** The first reply to callbackName among the scripts (the {message:...} the page gets), or null. */
	public static JSONObject reply(List<String> scripts, String callbackName) throws Exception {
		for (String s : scripts) {
			// the NFC tasks write the callback name in double quotes
			int i = s.replace('"', '\'').indexOf("responser({callback:'" + callbackName + "'}");
			// The quotes are replaced one character for one, so i from the replaced text is also a
			// valid index into s.
			if (i >= 0 && s.indexOf("{message:", i) >= 0) {
				// 9 is the length of "{message:", so parsing starts at the message value.
				// nextValue reads that one value and ignores the text after it, and a message that
				// isn't an object makes the cast throw.
				return (JSONObject) new JSONTokener(s.substring(s.indexOf("{message:", i) + 9)).nextValue();
			}
		}
		return null;
	}

	/** Presses Back on the front activity and idles. */
	public void back() {
		// Only the front activity is told; a screen it finishes or starts stays where it is until
		// follow is called.
		front().onBackPressed();
		idle();
	}

	/**
	 * Follows screens as Android would: builds and shows the next activity the front one started,
	 * and when the front one has finished, hands its result to the one below and drops it.
	 * Returns true if the front screen changed.
	 */
	public boolean follow() {
		boolean changed = false;
		Application app = RuntimeEnvironment.getApplication();
		while (true) {
			Activity front = front();
			// A finishing front activity with one below is popped, and the one below gets its
			// result code and data along with the intent that started it. The last activity stays
			// even while finishing.
			if (front.isFinishing() && stack.size() > 1) {
				ShadowActivity finished = shadowOf(front);
				ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
				Activity below = front();
				Intent started = done.getIntent();
				shadowOf(below).receiveResult(started, finished.getResultCode(), finished.getResultIntent());
				done.pause().stop().destroy();
				idle();
				changed = true;
				continue;
			}
			// getNextStartedActivity consumes the intent, so each started screen is handled once.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				return changed;
			}
			if (PERMISSIONS_ACTION.equals(next.getAction())) {
				// the system permission dialog: answered through answerPermissions
				continue;
			}
			// Implicit intents are resolved through the package manager; with no match, the intent
			// is kept in elsewhere and skipped.
			if (next.getComponent() == null) {
				ResolveInfo ri = app.getPackageManager().resolveActivity(next, 0);
				if (ri == null) {
					System.out.println("[start] no activity here for " + next);
					elsewhere = next;
					continue;
				}
				next.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
			}
			// Intents for the packages PhoneApps owns are not opened as activities: PhoneApps.open
			// reports what happens, and elsewhere keeps the intent.
			if (PhoneApps.owns(next.getComponent().getPackageName())) {
				// the stand-in dialer or messages app: what it does with the intent
				System.out.println("[" + next.getComponent().getPackageName() + "] " + PhoneApps.open(next));
				elsewhere = next;
				continue;
			}
			try {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// singleTop (flag or manifest) on top, or CLEAR_TOP|SINGLE_TOP lower down: as on Android, the
				// screen already there gets the intent (onNewIntent) and those above it close
				int at = stack.size() - 1;
				// at ends on the topmost instance of the class, or -1 when there is none.
				while (at >= 0 && stack.get(at).get().getClass() != cls)
					at--;
				boolean singleTop = (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
						|| app.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
				// For example, with stack [splash, main, detail] and an intent for main with
				// CLEAR_TOP and SINGLE_TOP, at is 1, detail is destroyed and main gets
				// onNewIntent. Without those flags, a new instance is pushed even when one exists.
				if (at >= 0 && singleTop && (at == stack.size() - 1 || (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
					while (stack.size() > at + 1)
						stack.remove(stack.size() - 1).pause().stop().destroy();
					stack.get(at).newIntent(next);
					idle();
					changed = true;
					continue;
				}
				// Any other intent becomes a new activity on top, as a standard launch does.
				stack.add(Robolectric.buildActivity(cls, next).setup());
				idle();
				changed = true;
			} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
				// A class that can't be loaded is reported and skipped, and the loop moves on to
				// the next started intent.
				System.out.println("[start] no class for " + next);
			}
		}
	}

	/** The front activity as a FragmentActivity (the app's fragment host), or null. */
	public FragmentActivity fragmentHost() {
		// Null when the front activity isn't a FragmentActivity.
		return front() instanceof FragmentActivity ? (FragmentActivity) front() : null;
	}
}
