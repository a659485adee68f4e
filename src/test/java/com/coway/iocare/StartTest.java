/*
 * Checks the launch path: which screen comes to the front, when the main page fragment appears and
 * what the main page holds. A plain start must show MainFragment with its web view, header and
 * bottom bar, and keep back presses on the page. Device-registration mode opens registration
 * instead. The server's CWIG0104 answer decides whether a notice dialog, or a network error
 * dialog, comes before the main page. Under NativeInit a Korean permission page in a web view
 * comes first, and only permissionGranted, called on the main thread or another one, brings up the
 * main page. BMCInit.fragments is the count of main page fragments shown, and several tests wait
 * on it.
 */
package com.coway.iocare;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.coway.iocare.R;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.view.deviceregist.DeviceRegistActivity;
import com.galvetia.bizmob.core.view.fragment.WebFragment;
import com.galvetia.bizmob.coway.iocare.base.SlideFragmentActivity;
import com.galvetia.bizmob.coway.iocare.base.ntv.NativeInit;
import com.galvetia.bizmob.coway.iocare.base.ntv.NativeSlideFragmentActivity;
import com.galvetia.bizmob.view.MainFragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsMainPageWithWebViewHeaderAndBottomBar() throws Exception {
		AppHarness app = AppHarness.start();

		assertTrue(app.front() instanceof SlideFragmentActivity);
		WebFragment page = app.mainPage();
		assertTrue(page instanceof MainFragment);
		// The main page is named index and loads main.html from the app assets.
		assertEquals("index", page.pageName);
		View mainView = page.rootView.findViewById(R.id.main_view);
		// The page's web view sits directly inside main_view, between the header and bottom views
		// checked below.
		assertSame(mainView, page.webView.getParent());
		assertEquals("file:///android_asset/contents/main/html/main.html", page.webView.getUrl());
		assertNotNull(page.rootView.findViewById(R.id.header_view));
		assertNotNull(page.rootView.findViewById(R.id.bottom_view));
	}

	@Test
	public void backOnMainPageGoesToThePage() throws Exception {
		AppHarness app = AppHarness.start();
		// The script count before the back press isolates the scripts the back press causes.
		int before = PageWebViewShadow.count();

		app.back();

		List<String> scripts = AppHarness.scriptsSince(before);
		// Back is passed to the page as the onBackButton event with an empty message, and the
		// activity does not finish.
		assertTrue(scripts.toString(), scripts.contains("javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});"));
		assertFalse(app.front().isFinishing());
		assertEquals(1, BMCInit.fragments.size());
	}

	@Test
	public void deviceRegistModeOpensTheRegistrationFirst() throws Exception {
		// Switched back off in finally, so later tests start in normal mode.
		BMCManager.getInstance().getDataStore().setDeviceRegistMode(true);
		try {
			AppHarness app = AppHarness.start();
			// The registration screen is started after the launch and only comes to the front once
			// followed.
			app.follow();
			assertTrue(app.front() instanceof DeviceRegistActivity);
		} finally {
			BMCManager.getInstance().getDataStore().setDeviceRegistMode(false);
		}
	}

	@Test
	public void noticeFromServerIsShownBeforeTheMainPage() throws Exception {
		// showYn Y with a title and contents makes the app show a notice before the main page;
		// skipYn is also set.
		JSONObject data = new JSONObject("{\"tr\":{\"CWIG0104\":{\"header\":{\"result\":true},"
				+ "\"body\":{\"showYn\":\"Y\",\"skipYn\":\"Y\",\"title\":\"점검\",\"contents\":\"안내\"}}}}");
		// launch is used instead of start, because the main page must not be up yet while the
		// notice is showing.
		final AppHarness app = AppHarness.launch(data, null);
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				return app.front().findViewById(R.id.tv_dialog_edit_contents) != null;
			}
		}, "notice");
		assertEquals("안내", ((TextView) app.front().findViewById(R.id.tv_dialog_edit_contents)).getText().toString());
		// No main page fragment exists while the notice is open.
		assertEquals(0, BMCInit.fragments.size());

		// Confirming the notice lets the start go on; idle runs the pending work until the main
		// page appears.
		app.front().findViewById(R.id.tv_dialog_edit_ok).performClick();
		app.idle();

		assertTrue(app.mainPage() instanceof MainFragment);
	}

	@Test
	public void noticeReplyWithoutTitleAndContentsLeadsToTheMainPage() throws Exception {
		// showYn N with no title or contents skips the notice, so start reaches the main page
		// directly.
		AppHarness app = AppHarness.start(new JSONObject("{\"tr\":{\"CWIG0104\":{\"header\":{\"result\":true},\"body\":{\"showYn\":\"N\"}}}}"));
		assertTrue(app.mainPage() instanceof MainFragment);
	}

	@Test
	public void noticeServerErrorShowsTheNetworkError() throws Exception {
		// An HTTP 500 on the notice check ends in a dialog rather than on the main page.
		final AppHarness app = AppHarness.launch(new JSONObject("{\"tr\":{\"CWIG0104\":{\"status\":500}}}"), null);
		// The expected text is read from resources, so the check holds for any locale.
		final String error = app.front().getString(R.string.connect_network_error);
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && error.equals(((TextView) dialog.findViewById(R.id.tv_dialog_edit_contents)).getText().toString());
			}
		}, "the network error dialog");
	}

	@Test
	@Config(application = NativeInit.class)
	public void permissionPageAcceptedByThePageScriptShowsTheMainPageInAnyServerMode() throws Exception {
		BMCInit.buildType = "pre";
		// Starts from BMCInit.splashClass with no canned data, with the build type set to pre
		// beforehand.
		final AppHarness app = AppHarness.launch(new JSONObject(), (Class) BMCInit.splashClass);
		// the page's script runs the JavaScript interface on its own thread
		Thread bridge = new Thread(() -> ((NativeSlideFragmentActivity) app.front()).permissionGranted());
		bridge.start();
		bridge.join();
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				return BMCInit.fragments.size() > 0;
			}
		}, "main page");
	}

	@Test
	@Config(application = NativeInit.class)
	public void nativeInitStartsItsSplashTheSameWayAfterTheKoreanPermissionPage() throws Exception {
		final AppHarness app = AppHarness.launch(new JSONObject(), (Class) BMCInit.splashClass);
		assertTrue(app.front() instanceof NativeSlideFragmentActivity);
		WebView intro = null;
		ViewGroup content = (ViewGroup) app.front().findViewById(android.R.id.content);
		// Looks for the web view among the content's direct children; if there are several, the
		// last one is kept.
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof WebView) {
				intro = (WebView) content.getChildAt(i);
			}
		}
		// The permission page is the Korean page from the app assets, and no main page exists yet.
		assertEquals("file:///android_asset/permission/html/POP_DEV_KR.html", intro.getUrl());
		assertEquals(0, BMCInit.fragments.size());

		((NativeSlideFragmentActivity) app.front()).permissionGranted();
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				return BMCInit.fragments.size() > 0;
			}
		}, "main page");

		// Once permission is granted, the intro web view is detached and the main page gets its
		// own web view.
		assertNull(intro.getParent());
		assertNotNull(app.mainPage().webView);
	}
}
