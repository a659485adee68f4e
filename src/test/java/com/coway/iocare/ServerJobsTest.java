package com.coway.iocare;

import android.os.Looper;
import android.webkit.WebView;

import com.coway.iocare.start.Server;
import com.coway.iocare.stub.AppServer;
import com.galvetia.bizmob.coway.iocare.base.SlideFragmentActivity;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = AppServer.start();
		server.clearRequests();
		Robolectric.buildActivity(SlideFragmentActivity.class).setup().get();
		idle(10);
		Server.point(server);
	}

	@Test
	public void reloadWebPostsTheMessageAndHandsBackTheReply() throws Exception {
		server.setData(new JSONObject("{tr:{ZZ0001:{header:{result:true},body:{name:'kim'}}}}"));
		JSONObject reply = send("{id:'RELOAD_WEB',param:{trcode:'ZZ0001',callback:'cb',read_timeout:3000,progress:false,"
				+ "message:{header:{},body:{q:1}}}}", "cb");
		assertEquals("kim", reply.getJSONObject("body").getString("name"));
		JSONObject request = server.requests().get(0);
		assertEquals("/iocare/ZZ0001.json", request.getString("path"));
		assertEquals(1, request.getJSONObject("message").getJSONObject("body").getInt("q"));
	}

	private static void idle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Sends a page request and waits for the script that answers callback name. */
	private static JSONObject send(String request, String callbackName) throws Exception {
		WebView webView = BMCInit.activities.get(BMCInit.activities.size() - 1).webView;
		BMCManager.getInstance().execPluginWithJSB(new JSONObject(request).toString());
		String prefix = "javascript:bizMOBCore.CallbackManager.responser({callback:'" + callbackName + "'}, {message:";
		for (int i = 0; i < 100; i++) {
			idle(1);
			String script = shadowOf(webView).getLastEvaluatedJavascript();
			if (script != null && script.startsWith(prefix)) {
				return new JSONObject(script.substring(prefix.length(), script.lastIndexOf("});")));
			}
		}
		fail("no reply to " + callbackName);
		return null;
	}
}
