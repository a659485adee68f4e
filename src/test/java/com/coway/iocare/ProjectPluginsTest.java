/*
 * Calls each project plugin through the page's own request entry and checks the messages the
 * page's callback receives. Replies are found by scanning the scripts the app sent for the
 * responser call addressed to a callback and parsing the message that follows it. Tests that need
 * a later event take PageWebViewShadow.count() as a mark, cause the event, let the app idle and
 * read only the scripts since the mark. Network, GPS and phone state come from Net, Gps and
 * Robolectric shadows, which the tests set before each request.
 */
package com.coway.iocare;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.coway.iocare.start.Gps;
import com.coway.iocare.start.Net;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project plugins (plugin/project), each through the page's own entry. */
@RunWith(RobolectricTestRunner.class)
public class ProjectPluginsTest {

	private AppHarness app;
	private Application context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		app = AppHarness.start();
	}

	/**
	 * Sends the request without naming a reply to wait for; used where the plugin answers later or
	 * never.
	 */
	private List<String> call(String id, String param) {
		return app.call("{\"id\":\"" + id + "\",\"param\":" + param + "}");
	}

	private List<String> call(String id, String param, String cb) {
		// The second argument is the start of the responser call for cb, so the call ends once
		// that callback has been answered.
		return app.call("{\"id\":\"" + id + "\",\"param\":" + param + "}", "responser({callback:'" + cb + "'}");
	}

	/** Every message the page's callback cb received, oldest first. */
	private static List<JSONObject> replies(List<String> scripts, String cb) throws Exception {
		// A reply script looks like responser({callback:'cbNet'}, {message:{...}}). Everything
		// after this head is parsed.
		String head = "responser({callback:'" + cb + "'}, {message:";
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String s : scripts) {
			int i = s.indexOf(head);
			if (i >= 0) {
				// JSONTokener reads only the first value, so the closing brackets after the
				// message object are ignored.
				out.add((JSONObject) new JSONTokener(s.substring(i + head.length())).nextValue());
			}
		}
		return out;
	}

	private static JSONObject reply(List<String> scripts, String cb) throws Exception {
		List<JSONObject> all = replies(scripts, cb);
		// Null when cb got no reply; tests use this to check that a request is not answered at
		// once.
		return all.isEmpty() ? null : all.get(0);
	}

	@Test
	public void checkDataNetworkTellsMobileDataAndOpensWirelessSettings() throws Exception {
		Net.set(new JSONObject("{\"network\":\"mobile\"}"));
		// A check on mobile data reports that a network is in use.
		JSONObject r = reply(call("CHECK_DATA_NETWORK", "{\"callback\":\"cbData\",\"type\":\"check\"}", "cbData"), "cbData");
		assertTrue(r.getBoolean("result"));
		assertTrue(r.getBoolean("useNetwork"));

		r = reply(call("CHECK_DATA_NETWORK", "{\"callback\":\"cbSet\",\"type\":\"setting\"}", "cbSet"), "cbSet");
		// The settings type answers with result alone, so the whole object is compared.
		assertEquals("{\"result\":true}", r.toString());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());
	}

	@Test
	public void checkNetworkWithoutNetworkAnswersNone() throws Exception {
		Net.set(new JSONObject("{\"network\":\"none\"}"));
		JSONObject r = reply(call("CHECK_NETWORK", "{\"callback\":\"cbNet\"}", "cbNet"), "cbNet");
		assertFalse(r.getBoolean("result"));
		assertEquals("none", r.getString("type"));
	}

	@Test
	public void checkTypeNetworkProbesTheGivenUrl() throws Exception {
		// Port 0 lets the system pick a free port, read back below. The handler answers 200 only
		// for /ok and 404 for any other path, with -1 meaning no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
				ex.close();
			}
		});
		server.start();
		try {
			Net.set(new JSONObject("{\"network\":\"wifi\"}"));
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// delayTime 0 lets the probe run without a wait. The reply keeps the network type and
			// adds whether the URL answered.
			JSONObject r = reply(call("CHECK_TYPE_NETWORK", "{\"callback\":\"cbOk\",\"delayTime\":0,\"checkUrl\":\"" + url + "/ok\"}", "cbOk"), "cbOk");
			assertEquals("{\"type\":\"wifi\",\"result\":true}", r.toString());

			r = reply(call("CHECK_TYPE_NETWORK", "{\"callback\":\"cbNo\",\"delayTime\":0,\"checkUrl\":\"" + url + "/missing\"}", "cbNo"), "cbNo");
			assertEquals("{\"type\":\"wifi\",\"result\":false}", r.toString());
		} finally {
			// Stopped in finally so a failed assertion does not leave the port open.
			server.stop(0);
		}
	}

	@Test
	public void checkNetworkStateAnswersEveryChangeUntilUnregistered() throws Exception {
		Net.set(new JSONObject("{\"network\":\"wifi\"}"));
		// the receiver also gets the last (sticky) network broadcast at once
		List<JSONObject> first = replies(app.call("{\"id\":\"CHECK_NETWORK_STATE\",\"param\":{\"callback\":\"cbState\",\"type\":\"regist\"}}",
				"{message:{\"result\":true}"), "cbState");
		assertTrue(first.toString(), first.toString().contains("\"result\":true"));

		// The mark keeps the registration replies out of the changes checked next.
		int before = PageWebViewShadow.count();
		Net.set(new JSONObject("{\"network\":\"none\"}"));
		app.idle();
		List<JSONObject> changes = replies(AppHarness.scriptsSince(before), "cbState");
		assertFalse(changes.isEmpty());
		// Several replies may come for one change, so only the last one is checked.
		assertEquals("none", changes.get(changes.size() - 1).getString("type"));

		before = PageWebViewShadow.count();
		Net.set(new JSONObject("{\"network\":\"wifi\"}"));
		app.idle();
		changes = replies(AppHarness.scriptsSince(before), "cbState");
		assertEquals("wifi", changes.get(changes.size() - 1).getString("type"));

		// After unregistering, the switch to none below must reach cbState no more.
		JSONObject r = reply(call("CHECK_NETWORK_STATE", "{\"callback\":\"cbOff\",\"type\":\"unregist\"}", "cbOff"), "cbOff");
		assertTrue(r.getBoolean("result"));
		before = PageWebViewShadow.count();
		Net.set(new JSONObject("{\"network\":\"none\"}"));
		app.idle();
		assertTrue(replies(AppHarness.scriptsSince(before), "cbState").isEmpty());
	}

	@Test
	public void checkNetworkStateRefusesAnUnknownType() throws Exception {
		JSONObject r = reply(call("CHECK_NETWORK_STATE", "{\"callback\":\"cbBad\",\"type\":\"watch\"}", "cbBad"), "cbBad");
		assertFalse(r.getBoolean("result"));
		// The refused type is echoed after "unknown type : ".
		assertEquals("unknown type : watch", r.getString("error_message"));
	}

	@Test
	public void commonFlagStorageKeepsFlagsBetweenCalls() throws Exception {
		// setAll takes a list of key and value pairs; a later get in a separate request must still
		// find the value.
		JSONObject r = reply(call("COMMON_FLAG_STORAGE", "{\"callback\":\"cbSet\",\"type\":\"setAll\",\"keyValueList\":[{\"key\":\"tutorial\",\"value\":\"done\"}]}", "cbSet"), "cbSet");
		assertTrue(r.getBoolean("result"));

		r = reply(call("COMMON_FLAG_STORAGE", "{\"callback\":\"cbGet\",\"type\":\"get\",\"key\":\"tutorial\"}", "cbGet"), "cbGet");
		assertEquals("done", r.getString("value"));

		r = reply(call("COMMON_FLAG_STORAGE", "{\"callback\":\"cbMiss\",\"type\":\"get\",\"key\":\"nokey\"}", "cbMiss"), "cbMiss");
		assertFalse(r.getBoolean("result"));
		// A missing key fails with a message that quotes the key.
		assertEquals("The key 'nokey' does not exist.", r.getString("resultMessage"));
	}

	@Test
	public void cookieRemoveClearsTheWebViewCookies() throws Exception {
		CookieManager.getInstance().setCookie("http://127.0.0.1/", "session=1");
		JSONObject r = reply(call("COOKIE_REMOVE", "{\"callback\":\"cbCookie\"}", "cbCookie"), "cbCookie");
		assertTrue(r.getBoolean("result"));
		// Idles before the check, so work the plugin posted has run before the cookie is read.
		app.idle();
		assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
	}

	@Test
	public void goSettingsOpensWifiSettingsAndAnswersOnReturn() throws Exception {
		// Sent without waiting, because the answer comes only when the settings screen returns.
		call("GO_SETTINGS", "{\"callback\":\"cbGo\",\"type\":\"WIFI\"}");
		Intent started = app.frontShadow().getNextStartedActivity();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());

		int before = PageWebViewShadow.count();
		// Even a cancelled result from settings answers result true.
		app.frontShadow().receiveResult(started, android.app.Activity.RESULT_CANCELED, null);
		app.idle();
		assertEquals("{\"result\":true}", reply(AppHarness.scriptsSince(before), "cbGo").toString());
	}

	@Test
	public void permissionCheckAnswersGpsPermissionAndIgnoresUnknownType() throws Exception {
		// No location permission is granted yet, so the gps check answers false.
		JSONObject r = reply(call("PERMISSION_CHECK", "{\"callback\":\"cbNo\",\"type\":\"gps\"}", "cbNo"), "cbNo");
		assertFalse(r.getBoolean("result"));

		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		r = reply(call("PERMISSION_CHECK", "{\"callback\":\"cbYes\",\"type\":\"gps\"}", "cbYes"), "cbYes");
		assertTrue(r.getBoolean("result"));

		// An unknown type gets no reply at all, rather than a failure.
		assertNull(reply(call("PERMISSION_CHECK", "{\"callback\":\"cbOther\",\"type\":\"camera\"}"), "cbOther"));

		// no SIM: the system lists no subscription
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		r = reply(call("PERMISSION_CHECK", "{\"callback\":\"cbSim\",\"type\":\"usim\"}", "cbSim"), "cbSim");
		// The message holds result and error_code only, compared as a whole.
		assertEquals("{\"result\":false,\"error_code\":\"NE0100\"}", r.toString());
	}

	@Test
	public void cowayDeviceInfoAddsRegionUuidAndTimezone() throws Exception {
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The uuid is placed in the pushPref preferences under uuid_value, and the reply must
		// carry it back.
		context.getSharedPreferences("pushPref", 0).edit().putString("uuid_value", "uuid-1").commit();
		JSONObject r = reply(call("COWAY_DEVICE_INFO", "{\"callback\":\"cbDev\"}", "cbDev"), "cbDev");
		assertEquals("uuid-1", r.getString("uuid"));
		assertEquals(java.util.TimeZone.getDefault().getID(), r.getString("timezone"));
		assertTrue(r.has("region"));
		assertTrue(r.getString("device_id").startsWith("andn_"));
		// The log level is expected as the string "0000".
		assertEquals("0000", r.getString("web_log_level"));
	}

	@Test
	public void checkGpsTellsWhetherTheDeviceHasGps() throws Exception {
		// The reply follows whether the package manager reports the GPS feature.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		JSONObject r = reply(call("CHECK_GPS", "{\"callback\":\"cbGps\"}", "cbGps"), "cbGps");
		assertTrue(r.getBoolean("result"));
	}

	@Test
	public void locationAnswersTheFirstFix() throws Exception {
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// GPS is on and the network provider is off, so the request waits for a fix instead of
		// answering.
		Gps.providers(new JSONObject("{\"gps\":true,\"network\":false}"));
		assertNull(reply(call("GET_LOCATION", "{\"callback\":\"cbLoc\"}"), "cbLoc"));

		int before = PageWebViewShadow.count();
		// The fix is delivered after the mark, so the reply found below is the one it caused.
		Gps.fix(new JSONObject("{\"lat\":37.5,\"lng\":127.0}"));
		app.idle();
		JSONObject r = reply(AppHarness.scriptsSince(before), "cbLoc");
		assertTrue(r.getBoolean("result"));
		// A delta of 0 demands the exact coordinates from the fix.
		assertEquals(37.5, r.getDouble("latitude"), 0);
		assertEquals(127.0, r.getDouble("longitude"), 0);
	}

	@Test
	public void locationWithoutProviderAnswersFalse() throws Exception {
		// With both providers off the request fails at once.
		Gps.providers(new JSONObject("{\"gps\":false,\"network\":false}"));
		JSONObject r = reply(call("GET_LOCATION", "{\"callback\":\"cbOff\"}", "cbOff"), "cbOff");
		assertFalse(r.getBoolean("result"));
	}

	@Test
	public void showNotificationPostsTheGivenTitleAndMessage() throws Exception {
		// No reply is awaited; the notification is posted later, so the test waits for id 1234 to
		// appear.
		call("SHOW_NOTIFICATION", "{\"callback\":\"cbNoti\",\"push_title\":\"Filter\",\"push_message\":\"Change it\",\"push_count\":3}");
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				return shadowOf(nm).getNotification(1234) != null;
			}
		}, "the notification");
		Notification n = shadowOf(nm).getNotification(1234);
		assertEquals("Filter", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Change it", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// push_count comes back as the badge extra of the intent the notification opens when
		// tapped.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(3, tap.getIntExtra("badge", 0));
	}

	@Test
	public void appTrackingLogsKnownEventsAndRefusesOthers() throws Exception {
		JSONObject r = reply(call("APP_TRACKING", "{\"callback\":\"cbLog\",\"call_type\":\"login\",\"type_param\":{\"method\":\"kakao\"}}", "cbLog"), "cbLog");
		assertTrue(r.getBoolean("result"));
		// The analytics object keeps eventNames and eventParams in the order they were logged, so
		// the last entry is this call's.
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		int last = analytics.eventNames.size() - 1;
		assertEquals("login", analytics.eventNames.get(last));
		assertEquals("kakao", analytics.eventParams.get(last).getString("method"));

		// purchase is not an event the plugin knows, so it answers result false.
		r = reply(call("APP_TRACKING", "{\"callback\":\"cbBad\",\"call_type\":\"purchase\",\"type_param\":{}}", "cbBad"), "cbBad");
		assertFalse(r.getBoolean("result"));
	}
}
