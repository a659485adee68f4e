package com.coway.iocare;

import android.os.Looper;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.coway.iocare.base.SlideFragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class H6ScratchTest {
	@Test
	public void scratch() throws Exception {
		Robolectric.buildActivity(SlideFragmentActivity.class).setup();
		final List<String> got = new ArrayList<>();
		String[] reqs = {
			"{\"id\":\"CHECK_GPS\",\"param\":{\"callback\":\"cb\"}}",
			"{\"id\":\"CHECK_NETWORK_STATE\",\"param\":{\"type\":\"regist\"}}",
			"{\"id\":\"COMMON_FLAG_STORAGE\",\"param\":{\"callback\":\"cb\",\"type\":\"setAll\",\"keyValueList\":[{\"key\":\"a\",\"value\":\"1\"}]}}",
			"{\"id\":\"APP_TRACKING\",\"param\":{\"callback\":\"cb\",\"call_type\":\"login\",\"type_param\":{}}}",
			"{\"id\":\"SHOW_NOTIFICATION\",\"param\":{\"callback\":\"cb\",\"push_title\":\"T\",\"push_message\":\"M\"}}",
			"{\"id\":\"GET_LOCATION\",\"param\":{\"callback\":\"cb\"}}",
			"{\"id\":\"COWAY_DEVICE_INFO\",\"param\":{\"callback\":\"cb\"}}",
			"{\"id\":\"PERMISSION_CHECK\",\"param\":{\"callback\":\"cb\",\"type\":\"usim\"}}",
		};
		for (String r : reqs) {
			final JSONObject o = new JSONObject(r); final String id = o.getString("id");
			BMCManager.getInstance().callPlugin(o.getString("id"), o, new ResultCallback() {
				public void deliver(String e, String c, JSONObject d) { synchronized (got) { got.add(id + " " + e + " " + c + " " + d); } }
			});
		}
		for (int i = 0; i < 50; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
		com.coway.iocare.start.Net.set(new JSONObject("{\"network\":\"none\"}"));
		com.coway.iocare.start.Net.set(new JSONObject("{\"network\":\"wifi\"}"));
		com.coway.iocare.start.Push.tap(new JSONObject());
		com.coway.iocare.start.Push.deliver(new JSONObject("{\"from\":\"x\"}"));
		com.coway.iocare.start.Push.refreshToken(new JSONObject("{\"token\":\"abc\"}"));
		com.coway.iocare.start.Push.gcm(new JSONObject("{\"extras\":{\"a\":\"b\"}}"));
		for (int i = 0; i < 10; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
		synchronized (got) { for (String s : got) System.out.println("GOT " + s); }
	}
}
