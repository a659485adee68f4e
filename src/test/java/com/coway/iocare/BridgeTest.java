/*
 * Starts the app with NO_NOTICE as its server answer and sends raw bridge requests, either through
 * the harness or straight to BMCManager. Each reply is read from the scripts the page receives. A
 * reply is a responser call holding the callback name, a message object and an error object; error
 * replies go to the callback 'exception'.
 */
package com.coway.iocare;

import android.app.AlertDialog;

import com.coway.iocare.start.Net;
import com.coway.iocare.start.Web;
import com.galvetia.bizmob.core.manager.BMCManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page-to-plugin bridge: a request through BMCManager.execPluginWithJSB (as the page's script
 * sends it) runs the plugin that bizmob_interfaces.xml registers for its id, and the reply comes
 * back to the page under the request's callback name; unknown ids and plugin classes that fail to
 * load get their error replies.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/** The app server's notice reply (CWIG0104) when there is no notice. */
	static final String NO_NOTICE = "{\"tr\":{\"CWIG0104\":{\"header\":{\"result\":true,\"trcode\":\"CWIG0104\"},"
			+ "\"body\":{\"showYn\":\"N\",\"title\":\"\",\"contents\":\"\"}}}}";

	@Test
	public void registeredIdRunsItsPluginAndThePageGetsTheReply() throws Exception {
		AppHarness app = AppHarness.start(new JSONObject(NO_NOTICE));

		// A successful reply starts with this text, and its message JSON runs up to the closing
		// "}, {});".
		String prefix = "javascript:bizMOBCore.CallbackManager.responser({callback:'cb1'}, {message:";
		List<String> scripts = app.call("{\"id\":\"SESSION_TIMEOUT\",\"param\":{\"callback\":\"cb1\","
				+ "\"session_timeout\":600,\"title\":\"t1\",\"message\":\"m1\"}}", prefix);

		// If several scripts start with the prefix, the last one is kept.
		String reply = null;
		for (String s : scripts) {
			if (s.startsWith(prefix)) {
				reply = s;
			}
		}
		// For "…{message:{\"session_timeout\":600,…}, {});" the substring removes the prefix and
		// the tail, leaving the JSON object that is parsed below.
		String message = reply.substring(prefix.length(), reply.lastIndexOf("}, {});"));
		JSONObject result = new JSONObject(message);
		assertEquals(600, result.getInt("session_timeout"));
		assertEquals("t1", result.getString("title"));
		assertEquals("m1", result.getString("message"));
	}

	@Test
	public void mcncUrlWithAStrayPercentGetsTheErrorCallback() throws Exception {
		AppHarness.start(new JSONObject(NO_NOTICE));
		int before = PageWebViewShadow.count();
		Web.navigate(new JSONObject().put("url", "mcnc://{\"id\":\"SHOW_MESSAGE\",\"param\":{\"message\":\"100%\"}}"));
		assertTrue(AppHarness.scriptsSince(before).toString().contains("responser({callback:'exception'}, {message:{}, error:{\"service_name\""));
	}

	@Test
	public void aNetworkJobOnWifiShowsTheNoticeThoughTheBridgeCallsOnItsOwnThread() throws Exception {
		AppHarness app = AppHarness.start(new JSONObject(NO_NOTICE));
		Net.set(new JSONObject("{network:'wifi'}"));
		// The request runs on a separate thread and is joined before idling, so the plugin call
		// arrives off the main thread. With Net reporting wifi, the alert must show txt_denyWifi.
		Thread bridge = new Thread(() -> BMCManager.getInstance().execPluginWithJSB("{\"id\":\"RELOAD_WEB\",\"param\":{\"callback\":\"cb4\"}}"));
		bridge.start();
		bridge.join();
		app.idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.front().getString(R.string.txt_denyWifi), shadowOf(notice).getMessage().toString());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void unknownIdAndUnloadableClassGetErrorReplies() throws Exception {
		AppHarness app = AppHarness.start(new JSONObject(NO_NOTICE));

		// The second argument to app.call is the text to wait for. The error for an unknown id
		// carries service_info and error_message but no param.
		List<String> scripts = app.call("{\"id\":\"NO_SUCH_ID\",\"param\":{\"callback\":\"cb2\"}}", "exception");
		assertTrue(scripts.toString(), scripts.contains("javascript:bizMOBCore.CallbackManager.responser({callback:'exception'}, "
				+ "{message:{}, error:{\"service_info\":\"{}\",\"error_message\":\"bizmob_interface.xml > interface name not found\"}});"));

		// a registration line whose class is not in the app
		Field interfaces = BMCManager.class.getDeclaredField("interfaces");
		// BMCManager's private interfaces map, from id to class name, gets an entry whose class
		// does not exist. Lookup then succeeds and loading fails, and that error reply echoes the
		// request's param.
		interfaces.setAccessible(true);
		((HashMap<String, String>) interfaces.get(BMCManager.getInstance())).put("BROKEN_PLUGIN", "com.galvetia.bizmob.core.plugin.MissingPlugin");

		scripts = app.call("{\"id\":\"BROKEN_PLUGIN\",\"param\":{\"callback\":\"cb3\"}}", "plugin not found");
		assertTrue(scripts.toString(), scripts.contains("javascript:bizMOBCore.CallbackManager.responser({callback:'exception'}, "
				+ "{message:{}, error:{\"service_info\":\"{}\",\"param\":{\"callback\":\"cb3\"},\"error_message\":\"plugin not found\"}});"));
	}
}
