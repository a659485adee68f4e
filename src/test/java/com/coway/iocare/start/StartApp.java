/*
 * Reads the script's JSON lines, runs each through act, and after every line prints what changed.
 * That covers scripts sent to pages, a new toast, dialogs opened and closed, and the front screen
 * when it differs from the last one printed. begin launches the app lazily: area lines (those with
 * a dot) that come before any other line run first, and a Server. line among them stops begin from
 * passing empty data to AppHarness.launch. The three tests share play, and their system-property
 * checks let exactly one do work per run: png renders with native graphics, and nativeApp starts
 * NativeInit and its splash activity. After each line the harness follows new screens, started
 * services are built and started, and report prints.
 */
package com.coway.iocare.start;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.coway.iocare.AppHarness;
import com.coway.iocare.PageWebViewShadow;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.coway.iocare.base.ntv.NativeInit;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app in Robolectric as Android does and plays the page's and the
 * user's part from a file of JSON lines (-Dstart.script=FILE):
 *   {"id":"GET_DEVICEINFO","param":{"callback":"cb1"}}  a request, sent through BMCManager.execPluginWithJSB
 *   {"do":"tap","view":"ID_NAME"}                        click a view of the front screen by its id name
 *   {"do":"tap","text":".."}                             click the view showing that text (one built in code, no id)
 *   {"do":"type","view":"ID_NAME","text":".."}           set the text of a view of the front screen (without
 *                                                        "view": the text field of the dialog in front)
 *   {"do":"back"}                                        press Back on the front screen (right after a line that
 *                                                        opened another app's screen: Back there, RESULT_CANCELED)
 *   {"do":"wait","ms":N}                                 let N ms pass (network, background tasks, the app's delays)
 *   {"do":"permissions","grant":true}                    answer the last runtime permission request (the system dialog)
 *   {"do":"screen"}                                      print the front screen again
 *   {"do":"js","method":"permissionGranted"}             call a JavaScript interface method of the front screen, as
 *                                                        its page's script does (Android.permissionGranted())
 *   {"do":"Area.method",...}                             com.coway.iocare.start.Area.method(JSONObject line)
 * "${server}" in a line stands for the stand-in server's address (http://127.0.0.1:PORT).
 * Area lines before the first other line run before the app's launcher starts (e.g. Server.start;
 * without one the stand-in server answers the launcher's notice request with "no notice").
 * Every script the app sends to a page is printed ("[page] ..."), and every new screen is printed
 * (views with id names and texts; -Dstart.png=DIR also writes DIR/NN-Screen.png). A screen that a
 * plugin opens is followed; when it finishes, its result goes back to the screen that opened it.
 * -Dstart.app=native starts with the second Application (NativeInit) and its splash screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private AppHarness harness;
	/**
	 * Count of page scripts already printed; it is passed to AppHarness.scriptsSince and advanced
	 * by what that returns.
	 */
	private int shown;
	/**
	 * Numbers the [screen N] headings and the PNG file names, counting closing screens too.
	 */
	private int screens;
	/**
	 * Setting this to null forces report to print the front screen again.
	 */
	private Activity lastShown;
	/**
	 * True once a Server. line ran before launch, so begin passes null data to launch.
	 */
	private boolean serverGiven;
	private int toastsShown;
	/**
	 * Shared by all services, so successive onStartCommand calls get startIds 1, 2, 3, … whatever
	 * the service.
	 */
	private int startIds;
	/**
	 * One instance per service class name, created once and kept across starts, so its state
	 * survives between starts.
	 */
	private final java.util.Map<String, android.app.Service> services = new java.util.HashMap<String, android.app.Service>();
	private android.app.Dialog lastDialog;
	/**
	 * harness.elsewhere as the previous line left it; only this line's back sees it.
	 */
	private android.content.Intent otherApp;
	/**
	 * Makes the [finished] line print once, even if later lines still find the last screen
	 * finishing.
	 */
	private boolean appFinished;

	@Test
	public void run() throws Exception {
		if (System.getProperty("start.png") == null && !"native".equals(System.getProperty("start.app"))) {
			play(false);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void png() throws Exception {
		if (System.getProperty("start.png") != null && !"native".equals(System.getProperty("start.app"))) {
			play(false);
		}
	}

	@Test
	@Config(application = NativeInit.class)
	public void nativeApp() throws Exception {
		if ("native".equals(System.getProperty("start.app"))) {
			play(true);
		}
	}

	private void play(boolean nativeApp) throws Exception {
		String script = System.getProperty("start.script");
		// Without start.script there are no lines, and the app is still launched after the loop.
		List<String> lines = script == null ? java.util.Collections.<String>emptyList()
				: Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8);
		shown = PageWebViewShadow.count();
		for (String text : lines) {
			text = text.trim();
			if (text.length() == 0 || text.startsWith("#") || text.startsWith("//")) {
				continue;
			}
			// ${server}: the stand-in server's address (its port is chosen when it starts)
			if (text.contains("${server}"))
				text = text.replace("${server}", "http://127.0.0.1:" + com.coway.iocare.standin.AppServer.start().port());
			JSONObject line = new JSONObject(text);
			String action = line.optString("do", "");
			// The first line without a dot launches the app. For example, with Server.start then
			// tap, Server.start runs before launch and sets serverGiven, and tap triggers begin
			// with null data.
			if (harness == null && !action.contains(".")) {
				begin(nativeApp);
			} else if (harness == null && action.startsWith("Server.")) {
				serverGiven = true;
			}
			System.out.println("> " + text);
			// another app's screen that the previous line opened (Back returns from it)
			otherApp = harness == null ? null : harness.elsewhere;
			if (harness != null)
				harness.elsewhere = null;
			try {
				act(line, action);
			} catch (Throwable e) {
				// Errors are printed and the script goes on; for area calls made by reflection the
				// wrapped cause is printed instead of the wrapper.
				System.out.println("[error] " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
			}
			if (harness != null) {
				// A finishing screen with others below it is printed one last time before follow
				// moves to the screen beneath.
				if (harness.front().isFinishing() && harness.stack.size() > 1) {
					// the last look of a screen that ends (e.g. its progress at 100)
					System.out.print("[closing] ");
					printScreen(harness.front());
				}
				// The only screen finishing means the app itself ends.
				if (harness.front().isFinishing() && harness.stack.size() == 1 && !appFinished) {
					appFinished = true;
					System.out.println("[finished] " + harness.front().getClass().getName() + " (the app's last screen)");
				}
				// follow comes before report, so report prints the screen the line led to.
				harness.follow();
				startServices();
				report();
			}
		}
		if (harness == null) {
			begin(nativeApp);
		}
	}

	private void begin(boolean nativeApp) throws Exception {
		// Starts the splash activity only for the native Application; otherwise the harness picks
		// the launcher.
		harness = AppHarness.launch(serverGiven ? null : new JSONObject(), nativeApp ? BMCInit.splashClass.asSubclass(Activity.class) : null);
		// the main page, the permission intro page (ko_KR) waiting for {"do":"js","method":"permissionGranted"},
		// or the server's notice waiting for its button (tv_dialog_edit_ok / btnPopupExit)
		harness.waitFor(new AppHarness.Condition() {
			public boolean met() {
				return BMCInit.fragments.size() > 0 || webViewOnScreen(harness.front())
						|| harness.front().findViewById(com.coway.iocare.R.id.btnPopupExit) != null;
			}
		}, "the first page");
		report();
	}

	/** Builds (once) and starts the services the app started, as Android does. */
	private void startServices() {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		android.content.Intent started;
		// Drains the whole queue, including services that a started service starts while it is
		// handled here.
		while ((started = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null) {
			try {
				// An implicit intent is resolved through the package manager; one nothing handles
				// is printed and skipped.
				if (started.getComponent() == null) {
					android.content.pm.ResolveInfo ri = app.getPackageManager().resolveService(started, 0);
					if (ri == null) {
						System.out.println("[start] no service here for " + started);
						continue;
					}
					started.setClassName(ri.serviceInfo.packageName, ri.serviceInfo.name);
				}
				android.app.Service service = services.get(started.getComponent().getClassName());
				if (service == null) {
					service = org.robolectric.Robolectric.buildService(Class.forName(started.getComponent().getClassName())
							.asSubclass(android.app.Service.class), started).create().get();
					services.put(started.getComponent().getClassName(), service);
				}
				// onStartCommand is called directly on the kept instance with flags 0. Unlike
				// Push, the service is never destroyed here.
				service.onStartCommand(started, 0, ++startIds);
				// Runs the work the start posted before the next queued start is taken.
				harness.idle();
			} catch (Throwable e) {
				System.out.println("[error] service " + started + ": " + e);
			}
		}
	}

	private static boolean webViewOnScreen(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		// Only direct children of the content view are checked, not deeper WebViews.
		for (int i = 0; content != null && i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof android.webkit.WebView) {
				return true;
			}
		}
		return false;
	}

	private void act(JSONObject line, String action) throws Exception {
		if (action.equals("")) {
			// A line without "do" is a plugin request, and the whole line is sent as its JSON.
			BMCManagerCall(line.toString());
		} else if (action.equals("tap")) {
			// A view line goes by id name; otherwise the first visible view showing exactly that
			// text is searched from the decor view.
			View v = line.has("view") ? find(line.getString("view")) : withText(harness.front().getWindow().getDecorView(), line.getString("text"));
			if (v == null) {
				throw new IllegalArgumentException("no view showing " + line.getString("text"));
			}
			v.performClick();
			harness.idleFor(300);
		} else if (action.equals("type")) {
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			View field = line.has("view") ? find(line.getString("view"))
					: dialog != null && dialog.isShowing() ? Touch.find(dialog.getWindow().getDecorView(), "EditText") : null;
			if (field == null) {
				throw new IllegalStateException("no text field in a dialog in front");
			}
			((TextView) field).setText(line.optString("text", ""));
			harness.idle();
		} else if (action.equals("back")) {
			if (otherApp == null) {
				harness.back();
			} else {
				// Back in that app: a screen that asked for its result gets RESULT_CANCELED
				try {
					// receiveResult throws a RuntimeException when the intent was not started for
					// a result; that is ignored, so Back there does nothing further.
					harness.frontShadow().receiveResult(otherApp, Activity.RESULT_CANCELED, null);
				} catch (RuntimeException notForResult) {
				}
			}
			harness.idleFor(300);
		} else if (action.equals("wait")) {
			// The harness idles for the time, then the main looper's clock is advanced by the same
			// ms, so postDelayed work due in that span runs.
			harness.idleFor(line.optLong("ms", 500));
			// the app's own delays (postDelayed timeouts) see the time pass too
			org.robolectric.shadows.ShadowLooper.idleMainLooper(line.optLong("ms", 500), java.util.concurrent.TimeUnit.MILLISECONDS);
		} else if (action.equals("js")) {
			// what a page's script does through a JavaScript interface of the front screen (e.g. Android.permissionGranted())
			harness.front().getClass().getMethod(line.getString("method")).invoke(harness.front());
			harness.idleFor(300);
			// Cleared so report prints the screen again even if the activity did not change.
			lastShown = null;
		} else if (action.equals("permissions")) {
			if (!harness.answerPermissions(line.optBoolean("grant", true))) {
				System.out.println("[start] no permission request to answer");
			}
		} else if (action.equals("screen")) {
			lastShown = null;
		} else if (action.contains(".")) {
			String cls = action.substring(0, action.indexOf('.'));
			String name = action.substring(action.indexOf('.') + 1);
			// "Nfc.holdTag" resolves to the static com.coway.iocare.start.Nfc.holdTag(JSONObject),
			// so invoke gets a null target.
			Method m = Class.forName("com.coway.iocare.start." + cls).getMethod(name, JSONObject.class);
			m.invoke(null, line);
			// Area lines run before launch have no harness to idle.
			if (harness != null) {
				harness.idleFor(300);
			}
		} else {
			System.out.println("[error] unknown action " + action);
		}
	}

	private void BMCManagerCall(String request) {
		harness.call(request);
	}

	private View find(String idName) {
		Activity a = harness.front();
		// The id name is looked up in the app's package first, then among Android's own ids such
		// as "content".
		int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
		if (id == 0) {
			id = a.getResources().getIdentifier(idName, "id", "android");
		}
		// a dialog showing over the screen takes the tap first
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// A showing dialog is searched first; if it lacks the view, the activity's decor view is
		// searched.
		View v = id == 0 || dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView().findViewById(id);
		v = v != null || id == 0 ? v : a.getWindow().getDecorView().findViewById(id);
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + a.getClass().getSimpleName());
		}
		return v;
	}

	private static View withText(View v, String text) {
		// isShown requires the view and all its ancestors to be visible, so hidden copies of the
		// text are skipped; the search is depth-first and the first match wins.
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())) && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Prints the scripts sent since the last report, and the front screen if it changed. */
	private void report() throws Exception {
		// Advancing shown by the number returned makes each script print exactly once.
		List<String> scripts = AppHarness.scriptsSince(shown);
		shown += scripts.size();
		for (String s : scripts) {
			System.out.println("[page] " + s);
		}
		// Several toasts since the last report still print only the latest text.
		if (org.robolectric.shadows.ShadowToast.shownToastCount() > toastsShown) {
			toastsShown = org.robolectric.shadows.ShadowToast.shownToastCount();
			System.out.println("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		if (lastDialog != null && !lastDialog.isShowing()) {
			System.out.println("[dialog closed] " + lastDialog.getClass().getName());
			lastDialog = null;
		}
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Only the most recent dialog is considered, and it prints once until it closes.
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			System.out.println("[dialog] " + dialog.getClass().getName());
			print(dialog.getWindow().getDecorView(), 1);
		}
		Activity front = harness.front();
		if (front != lastShown) {
			lastShown = front;
			printScreen(front);
		}
	}

	private void printScreen(Activity a) throws Exception {
		screens++;
		System.out.println("[screen " + screens + "] " + a.getClass().getName());
		View root = a.getWindow().getDecorView();
		print(root, 1);
		String dir = System.getProperty("start.png");
		if (dir != null) {
			new File(dir).mkdirs();
			// A window not yet laid out gets 480×800, so the bitmap never has zero size.
			int w = root.getWidth() > 0 ? root.getWidth() : 480;
			int h = root.getHeight() > 0 ? root.getHeight() : 800;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Screen 3 of an activity X is written as 03-X.png.
			File out = new File(dir, String.format("%02d-%s.png", screens, a.getClass().getSimpleName()));
			FileOutputStream fos = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			System.out.println("[png] " + out);
		}
	}

	private void print(View v, int depth) {
		String id = "";
		if (v.getId() != View.NO_ID) {
			try {
				id = v.getResources().getResourceEntryName(v.getId());
			} catch (Resources.NotFoundException e) {
				// An id with no resource entry prints as its number after #.
				id = "#" + v.getId();
			}
		}
		String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
		String url = v instanceof android.webkit.WebView ? String.valueOf(((android.webkit.WebView) v).getUrl()) : "";
		// Views with no id, text or URL print nothing, but their children are still visited one
		// level deeper.
		if (id.length() > 0 || text.length() > 0 || url.length() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < depth; i++) {
				sb.append("  ");
			}
			sb.append(v.getClass().getSimpleName());
			if (id.length() > 0) {
				sb.append(" id=").append(id);
			}
			if (text.length() > 0) {
				sb.append(" text=\"").append(text).append('"');
			}
			if (url.length() > 0) {
				sb.append(" url=").append(url);
			}
			if (v.getVisibility() != View.VISIBLE) {
				sb.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
			}
			System.out.println(sb);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), depth + 1);
			}
		}
	}
}
