/*
 * Opens three screens from page requests and drives each to its end. Web.navigate plays the page's
 * navigation to a close or redirect URL, and app.back presses Back. The content update screen
 * downloads a zip that the harness's files map supplies, and the test starts its transfer service
 * itself. Each test then reads every script since the app started (scriptsSince(0)) for the reply
 * under its callback.
 */
package com.coway.iocare;

import android.app.Dialog;
import android.widget.TextView;

import com.coway.iocare.R;
import com.coway.iocare.start.Web;
import com.galvetia.bizmob.plugin.project.custom.CowayCustomWebviewActivity;
import com.galvetia.bizmob.plugin.project.custom.CowayNewLoginWebviewActivity;
import com.galvetia.bizmob.view.ContentsUpdateView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In-app browser, login page and content download screen: each opens from its plugin, the page's
 * navigation (played by Web.navigate) or the download ends it, and the page receives the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/**
	 * Wraps a URL in the object Web.navigate takes.
	 */
	private static JSONObject navigate(String url) throws Exception {
		return new JSONObject().put("url", url);
	}

	@Test
	public void orderBrowserClosesOnTheCloseUrl() throws Exception {
		AppHarness app = AppHarness.start();
		// orderNoStatus 1 must give the screen the order title checked below.
		app.call("{\"id\":\"COWAY_WEB_BROWSER\",\"param\":{\"callback\":\"cbOrder\",\"basic\":{\"url\":\"https://pg.shop.example/order\",\"orderNoStatus\":1}}}");
		app.follow();
		assertTrue(app.front() instanceof CowayCustomWebviewActivity);
		assertEquals("탄산실린더 주문", ((TextView) app.front().findViewById(R.id.tv_actionbar_title)).getText().toString());

		// A navigation to CloseWeb.aspx must end the screen. idle lets the navigation run, and
		// follow moves on from the finished screen before the close reply to cbOrder is checked.
		Web.navigate(navigate("https://pg.shop.example/CloseWeb.aspx"));
		app.idle();
		app.follow();
		List<String> scripts = AppHarness.scriptsSince(0);
		assertTrue(scripts.toString(), scripts.toString().contains("{callback:'cbOrder'}, {message:{\"result\":true,\"type\":\"close\"}"));
	}

	@Test
	public void loginPageHandsTheRedirectsCodeToThePage() throws Exception {
		AppHarness app = AppHarness.start();
		// The %s slot takes an optional bottom member together with its trailing comma, so the
		// same request can be sent with or without a bottom bar.
		String login = "{\"id\":\"COWAY_NEW_LOGIN_WEB_BROWSER\",\"param\":{\"callback\":\"cbLogin\",\"basic\":{\"use_header\":\"true\","
				+ "\"title\":{\"text\":\"Login\",\"text_color\":\"000000\",\"background_color\":\"FFFFFF\"},%s\"url\":\"https://idp.example/login\","
				+ "\"catch_Url\":\"https://app.example/auth\",\"urlData\":{\"type\":\"get\"}}}}";
		app.call(String.format(login, "\"bottom\":{\"text\":\"Cancel\"},"));
		app.follow();
		assertTrue(app.front() instanceof CowayNewLoginWebviewActivity);
		app.idle();
		// the close button, the title and one header line, however many pages have loaded
		assertEquals(3, ((android.view.ViewGroup) app.front().findViewById(R.id.header_view_two)).getChildCount());
		// The redirect to catch_Url carries code, client_id and scope in its query, and the page
		// reply must hold code and client_id as JSON members.
		Web.navigate(navigate("https://app.example/auth?code=c0de&client_id=app1&scope=all"));
		app.idle();
		app.follow();
		String page = AppHarness.scriptsSince(0).toString();
		assertTrue(page, page.contains("\"code\":\"c0de\""));
		assertTrue(page, page.contains("\"client_id\":\"app1\""));

		// without a bottom bar the same screen opens; Back closes it
		app.call(String.format(login, ""));
		// The second request has no bottom bar and must still open the login screen.
		app.follow();
		assertTrue(app.front() instanceof CowayNewLoginWebviewActivity);
		// Back on this screen must end it with a close reply to cbLogin.
		app.back();
		app.follow();
		assertTrue(AppHarness.scriptsSince(0).toString().contains("{callback:'cbLogin'}, {message:{\"result\":true,\"type\":\"close\"}"));
	}

	@Test
	public void contentScreenDownloadsTheZipAndShowsProgress() throws Exception {
		// A 64 KiB temp file is mapped in the files object under the archive's name given to
		// AppHarness.start, and it serves as the download.
		File zip = File.createTempFile("contents", ".zip");
		Files.write(zip.toPath(), new byte[64 * 1024]);
		AppHarness app = AppHarness.start(new JSONObject().put("files", new JSONObject().put("COIOANP0.1.0_content.152.0.zip", zip.getPath())));
		app.call("{\"id\":\"CONTENTS_DONWLOAD_VIEW\",\"param\":{\"callback\":\"cbContents\",\"language\":\"ko_KR\",\"updateHistory\":\"v152\"}}");
		app.follow();
		assertTrue(app.front() instanceof ContentsUpdateView);
		assertEquals("v152", ((TextView) app.front().findViewById(R.id.tv_update_description)).getText().toString());

		app.front().findViewById(R.id.btn_content_update).performClick();
		runTransferService(app);
		app.waitFor(() -> app.front().isFinishing(), "the content screen's end");
		// After the screen has finished, the progress text must read 100/100.
		assertEquals("100/100", ((TextView) app.front().findViewById(R.id.textview_progressNum)).getText().toString());
		app.follow();
		String page = AppHarness.scriptsSince(0).toString();
		// The reply carries a true header result, an empty body and contentsCheckType update.
		assertTrue(page, page.contains("{callback:'cbContents'}, {message:{\"header\":{\"result\":true},\"body\":{},\"contentsCheckType\":\"update\"}"));
	}

	@Test
	public void contentScreenOpensForARequestWithoutParameters() throws Exception {
		AppHarness app = AppHarness.start();
		// The request has no param member at all, and the screen must open anyway.
		app.call("{\"id\":\"CONTENTS_DONWLOAD_VIEW\"}");
		app.follow();
		assertTrue(app.front() instanceof ContentsUpdateView);
	}

	@Test
	public void failedDownloadShowsTheUpdateError() throws Exception {
		// An empty files map leaves the download nothing to fetch. The screen must then show
		// txt_update_error_message in its dialog.
		AppHarness app = AppHarness.start(new JSONObject().put("files", new JSONObject()));
		app.call("{\"id\":\"CONTENTS_DONWLOAD_VIEW\",\"param\":{\"callback\":\"cbContents\"}}");
		app.follow();
		app.front().findViewById(R.id.btn_content_update).performClick();
		runTransferService(app);
		final String error = app.front().getString(R.string.txt_update_error_message);
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && error.equals(((TextView) dialog.findViewById(R.id.tv_dialog_edit_contents)).getText().toString());
			}
		}, "the update error dialog");
	}

	/** Android runs the transfer service that TransferUtility starts; here the test does. */
	private static void runTransferService(AppHarness app) {
		// Waits until a service start is queued, then drains every queued start. Only
		// TransferService intents are run.
		app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, "the transfer service's start");
		TransferService service = null;
		android.content.Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (TransferService.class.getName().equals(started.getComponent().getClassName())) {
				// One service instance is built for the first TransferService intent and reused
				// for the rest, each passed to onStartCommand with flags 0 and start id 1.
				if (service == null) {
					service = Robolectric.buildService(TransferService.class, started).create().get();
				}
				service.onStartCommand(started, 0, 1);
			}
		}
	}
}
