/*
 * Exercises the classic plugin (CONNECT_BLUETOOTH) and the low-energy plugin
 * (CONNECT_LE_BLUETOOTH) against devices handed to Bt.inRange, or with Bt.off applied. Each
 * request goes through app.call. expect then waits, idling the main looper, until a script sent to
 * the page since the request contains the wanted text, and returns those scripts for
 * AppHarness.reply or further checks. Tests that rely on the app's own threads (discovery, reading
 * answers, the server accept thread) carry a 60 s timeout.
 */
package com.coway.iocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.coway.iocare.start.Bt;
import com.galvetia.bizmob.core.manager.BMCManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private AppHarness app;

	@Before
	public void start() throws Exception {
		app = AppHarness.start();
	}

	@Test
	public void classicConnectWriteAndClose() throws Exception {
		Bt.inRange(new JSONObject("{\"kind\":\"classic\",\"name\":\"DEVICE-SPP\",\"address\":\"00:11:22:33:44:55\"}"));
		// The name is sent in lower case while the device is DEVICE-SPP, so the connect status
		// must still come back despite the case difference.
		expect(classic("{\"type\":\"connect\",\"connect_device_name\":\"device-spp\",\"callback\":\"cbConnect\"}"), "\"status\":\"connect\"");
		// The page must get the device's answer to PING as response_message.
		expect(classic("{\"type\":\"sendWrite\",\"send_message\":\"PING\",\"callback\":\"cbSend\"}"), "\"response_message\":\"ACK:PING\"");
		expect(classic("{\"type\":\"close\",\"callback\":\"cbClose\"}"), "\"status\":\"close\"");
	}

	@Test
	public void classicListFindsUnpairedDevice() throws Exception {
		Bt.inRange(new JSONObject("{\"kind\":\"classic\",\"name\":\"DEVICE-NEW\",\"address\":\"00:11:22:33:44:66\",\"paired\":false}"));
		// The unpaired device's address must appear in the list reply. The next line pins it as
		// the first scanList entry under BLEaddress.
		List<String> list = expect(classic("{\"type\":\"list\",\"callback\":\"cbList\"}"), "00:11:22:33:44:66");
		assertEquals("00:11:22:33:44:66", AppHarness.reply(list, "cbList").getJSONArray("scanList").getJSONObject(0).getString("BLEaddress"));
	}

	@Test(timeout = 60000)
	public void classicDeviceFoundByDiscoveryConnectsAndEachAnswerArrives() throws Exception {
		Bt.inRange(new JSONObject("{\"kind\":\"classic\",\"name\":\"DEVICE-NEW\",\"address\":\"00:11:22:33:44:66\",\"paired\":false}"));
		// a write before any connection, then a device found by discovery (connected from the main thread's receiver)
		classic("{\"type\":\"sendWrite\",\"send_message\":\"EARLY\",\"callback\":\"cbSend\"}");
		expect(classic("{\"type\":\"connect\",\"connect_device_name\":\"DEVICE-NEW\",\"callback\":\"cbConnect\"}"), "\"status\":\"connect\"");
		// two answers read while the main thread is busy: each keeps its own bytes
		BMCManager.getInstance().execPluginWithJSB("{\"id\":\"CONNECT_BLUETOOTH\",\"param\":{\"type\":\"sendWrite\",\"send_message\":\"ONE\",\"callback\":\"cbSend\"}}");
		// Each write gets a second of real time before the next is sent, while the main thread is
		// not idled.
		AppHarness.sleep(1000);
		BMCManager.getInstance().execPluginWithJSB("{\"id\":\"CONNECT_BLUETOOTH\",\"param\":{\"type\":\"sendWrite\",\"send_message\":\"TWO\",\"callback\":\"cbSend\"}}");
		AppHarness.sleep(1000);
		// An empty list makes expect search only from the current script count. Both the ONE and
		// the TWO answer must then appear among the scripts that follow.
		assertTrue(expect(new ArrayList<String>(), "ACK:TWO").toString().contains("ACK:ONE"));
	}

	@Test(timeout = 60000)
	public void classicServerOpenedOnceAllowedHearsItsClient() throws Exception {
		// the main page's phone permission first: one request at a time
		app.answerPermissions(true);
		// openServer is sent only after the first permission was answered. The test then waits for
		// a second request naming ACCESS_COARSE_LOCATION and grants that one too.
		classic("{\"type\":\"openServer\",\"callback\":\"cbServer\"}");
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				return Arrays.asList(app.frontShadow().getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
		}, "the location permission request");
		app.answerPermissions(true);
		// the app's listening socket (on its own thread): a client connects and writes
		BluetoothServerSocket server = null;
		// The listening socket is found by scanning live threads for a class whose name ends in
		// $ServerAcceptThread and reading its private serverSocket field by reflection. If no such
		// thread runs, server stays null.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("$ServerAcceptThread")) {
				Field field = thread.getClass().getDeclaredField("serverSocket");
				field.setAccessible(true);
				server = (BluetoothServerSocket) field.get(thread);
			}
		}
		// Robolectric's shadow plays a remote device at this address connecting to the socket. The
		// input feeder supplies the bytes the app then reads from the client socket.
		BluetoothSocket client = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"));
		shadowOf(client).getInputStreamFeeder().write("HELLO".getBytes());
		// The bytes the client wrote must reach the page unchanged as response_message.
		expect(new ArrayList<String>(), "\"response_message\":\"HELLO\"");
	}

	@Test
	public void bleScanConnectWriteNotifyDisconnect() throws Exception {
		Bt.inRange(new JSONObject("{\"kind\":\"ble\",\"name\":\"DEVICE-BLE\",\"address\":\"C0:FF:EE:00:00:01\"}"));
		expect(le("{\"type\":\"service_start\",\"callback\":\"cbLe\"}"), "\"status\":\"service_start\"");
		// scan_timeout is 300; expect idles the looper in 50 ms steps, so the scan's timer can
		// expire during the wait and the list reply can be sent.
		List<String> list = expect(le("{\"type\":\"list\",\"scan_timeout\":300,\"callback\":\"cbLe\"}"), "DEVICE-BLE");
		assertEquals("DEVICE-BLE", AppHarness.reply(list, "cbLe").getJSONArray("scanList").getJSONObject(0).getString("mDeviceName"));
		expect(le("{\"type\":\"connect\",\"ble_address\":\"C0:FF:EE:00:00:01\",\"callback\":\"cbLe\"}"), "ble_device_connect");
		// send_data is two bytes, 0x01 and 0x02, whose sum is 0x03. The reply's ble_data must name
		// both figures: ACK 2 SUM 03.
		expect(le("{\"type\":\"ble_data_write\",\"send_data\":\"0x01 0x02\",\"callback\":\"cbLe\"}"), "\"ble_data\":\"ACK 2 SUM 03\"");
		expect(le("{\"type\":\"disconnect\",\"callback\":\"cbLe\"}"), "ble_device_disconnect");
		expect(le("{\"type\":\"service_stop\",\"callback\":\"cbLe\"}"), "\"status\":\"service_stop\"");
	}

	@Test
	public void bluetoothOffAndUnknownDevice() throws Exception {
		Bt.inRange(new JSONObject("{\"kind\":\"classic\",\"name\":\"DEVICE-SPP\",\"address\":\"00:11:22:33:44:55\"}"));
		Bt.off(null);
		// With Bluetooth off, a classic connect must answer the code BLE0001 and a low-energy list
		// must answer ble_off.
		expect(classic("{\"type\":\"connect\",\"connect_device_name\":\"DEVICE-SPP\",\"callback\":\"cb\"}"), "BLE0001");
		expect(le("{\"type\":\"list\",\"callback\":\"cb\"}"), "ble_off");
		Bt.inRange(new JSONObject("{\"kind\":\"classic\",\"name\":\"DEVICE-SPP\",\"address\":\"00:11:22:33:44:55\"}"));
		// With the device back in range, a name that matches no device must answer BLE0004.
		expect(classic("{\"type\":\"connect\",\"connect_device_name\":\"NO-SUCH-DEVICE\",\"callback\":\"cb\"}"), "BLE0004");
	}

	@Test
	public void bluetoothStateReachesThePageOnceAfterTheScreenResumedAgain() throws Exception {
		// The first screen goes through pause and resume before anything else, so the state change
		// below arrives at a screen that has resumed again.
		app.stack.get(0).pause().resume();
		Bt.inRange(new JSONObject("{\"kind\":\"classic\",\"name\":\"DEVICE-SPP\",\"address\":\"00:11:22:33:44:55\"}"));
		Bt.off(null);
		expect(le("{\"type\":\"list\",\"callback\":\"cbState\"}"), "ble_off");
		int before = PageWebViewShadow.count();
		// The broadcast goes straight to the application; idle lets the registered receivers run
		// and send their scripts.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		app.idle();
		// Splitting the joined scripts on ble_on gives two pieces exactly when it occurs once: for
		// example "[a ble_on b]" splits into "[a " and " b]".
		assertEquals(2, AppHarness.scriptsSince(before).toString().split("ble_on").length);
	}

	private List<String> classic(String param) {
		return app.call("{\"id\":\"CONNECT_BLUETOOTH\",\"param\":" + param + "}");
	}

	private List<String> le(String param) {
		return app.call("{\"id\":\"CONNECT_LE_BLUETOOTH\",\"param\":" + param + "}");
	}

	/** Waits for a script to the page holding text, among those of the request and after; returns them. */
	private List<String> expect(final List<String> scripts, final String text) {
		// Counting back by the size of the given list lets the search cover the request's own
		// scripts as well as later ones. For example, a count of 10 with 3 scripts from the
		// request gives before = 7.
		final int before = PageWebViewShadow.count() - scripts.size();
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				// time passes for the app's timers (scan timeout)
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				return AppHarness.scriptsSince(before).toString().contains(text);
			}
		}, text + " in " + AppHarness.scriptsSince(before));
		// The text is asserted again once waitFor returns, and the same range of scripts is handed
		// back to the caller.
		assertTrue(AppHarness.scriptsSince(before).toString().contains(text));
		return AppHarness.scriptsSince(before);
	}
}
