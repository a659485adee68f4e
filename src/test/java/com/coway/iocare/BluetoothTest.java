package com.coway.iocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.coway.iocare.start.Bt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
		expect(classic("{\"type\":\"connect\",\"connect_device_name\":\"device-spp\",\"callback\":\"cbConnect\"}"), "\"status\":\"connect\"");
		expect(classic("{\"type\":\"sendWrite\",\"send_message\":\"PING\",\"callback\":\"cbSend\"}"), "\"response_message\":\"ACK:PING\"");
		expect(classic("{\"type\":\"close\",\"callback\":\"cbClose\"}"), "\"status\":\"close\"");
	}

	@Test
	public void classicListFindsUnpairedDevice() throws Exception {
		Bt.inRange(new JSONObject("{\"kind\":\"classic\",\"name\":\"DEVICE-NEW\",\"address\":\"00:11:22:33:44:66\",\"paired\":false}"));
		expect(classic("{\"type\":\"list\",\"callback\":\"cbList\"}"), "00:11:22:33:44:66");
	}

	@Test
	public void bleScanConnectWriteNotifyDisconnect() throws Exception {
		Bt.inRange(new JSONObject("{\"kind\":\"ble\",\"name\":\"DEVICE-BLE\",\"address\":\"C0:FF:EE:00:00:01\"}"));
		expect(le("{\"type\":\"service_start\",\"callback\":\"cbLe\"}"), "\"status\":\"service_start\"");
		expect(le("{\"type\":\"list\",\"scan_timeout\":300,\"callback\":\"cbLe\"}"), "DEVICE-BLE");
		expect(le("{\"type\":\"connect\",\"ble_address\":\"C0:FF:EE:00:00:01\",\"callback\":\"cbLe\"}"), "ble_device_connect");
		expect(le("{\"type\":\"ble_data_write\",\"send_data\":\"0x01 0x02\",\"callback\":\"cbLe\"}"), "\"ble_data\":\"ACK 2 SUM 03\"");
		expect(le("{\"type\":\"disconnect\",\"callback\":\"cbLe\"}"), "ble_device_disconnect");
		expect(le("{\"type\":\"service_stop\",\"callback\":\"cbLe\"}"), "\"status\":\"service_stop\"");
	}

	@Test
	public void bluetoothOffAndUnknownDevice() throws Exception {
		Bt.inRange(new JSONObject("{\"kind\":\"classic\",\"name\":\"DEVICE-SPP\",\"address\":\"00:11:22:33:44:55\"}"));
		Bt.off(null);
		expect(classic("{\"type\":\"connect\",\"connect_device_name\":\"DEVICE-SPP\",\"callback\":\"cb\"}"), "BLE0001");
		expect(le("{\"type\":\"list\",\"callback\":\"cb\"}"), "ble_off");
		Bt.inRange(new JSONObject("{\"kind\":\"classic\",\"name\":\"DEVICE-SPP\",\"address\":\"00:11:22:33:44:55\"}"));
		expect(classic("{\"type\":\"connect\",\"connect_device_name\":\"NO-SUCH-DEVICE\",\"callback\":\"cb\"}"), "BLE0004");
	}

	@Test
	public void bluetoothStateReachesThePageOnceAfterTheScreenResumedAgain() throws Exception {
		app.stack.get(0).pause().resume();
		Bt.inRange(new JSONObject("{\"kind\":\"classic\",\"name\":\"DEVICE-SPP\",\"address\":\"00:11:22:33:44:55\"}"));
		Bt.off(null);
		expect(le("{\"type\":\"list\",\"callback\":\"cbState\"}"), "ble_off");
		int before = PageWebViewShadow.count();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		app.idle();
		assertEquals(2, AppHarness.scriptsSince(before).toString().split("ble_on").length);
	}

	private List<String> classic(String param) {
		return app.call("{\"id\":\"CONNECT_BLUETOOTH\",\"param\":" + param + "}");
	}

	private List<String> le(String param) {
		return app.call("{\"id\":\"CONNECT_LE_BLUETOOTH\",\"param\":" + param + "}");
	}

	/** Waits for a script to the page holding text, among those of the request and after. */
	private void expect(final List<String> scripts, final String text) {
		final int before = PageWebViewShadow.count() - scripts.size();
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				// time passes for the app's timers (scan timeout)
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				return AppHarness.scriptsSince(before).toString().contains(text);
			}
		}, text + " in " + AppHarness.scriptsSince(before));
		assertTrue(AppHarness.scriptsSince(before).toString().contains(text));
	}
}
