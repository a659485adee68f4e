package com.coway.iocare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.coway.iocare.start.Wifi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		// Starts the app harness with the same start options NfcTest uses.
		app = AppHarness.start(new JSONObject(NfcTest.NO_NOTICE));
		// Tests that open a socket read the port back from Wifi.port rather than using the 0 given
		// here.
		Wifi.start(new JSONObject("{ssid:'DEVICE_AP',password:'12345678',port:0}"));
	}

	@After
	public void tearDown() throws Exception {
		app.call("{\"id\":\"CONNECT_THROUGH_SOCKET\",\"param\":{\"callback\":\"cb\",\"type\":\"close\"}}");
		Wifi.device.stop();
	}

	@Test
	public void listShowsTheDeviceAccessPoint() throws Exception {
		// Scripts counted before the call are skipped when looking for the reply, so answers from
		// earlier steps are never mistaken for this one.
		int mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST2\",\"param\":{\"callback\":\"cb\",\"type\":\"list\"}}");
		// The scan is finished only after the list request is registered; the order matters
		// because the request waits for it.
		Wifi.scan(null);
		// Index 0 is the first reply to "cb" after the mark.
		JSONObject list = reply(mark, "cb", 0);
		assertTrue(list.getBoolean("result"));
		assertEquals("DEVICE_AP", list.getJSONArray("wifiList").getJSONObject(0).getString("ssid"));
	}

	@Test
	public void firstGenerationListAnswersThroughThePage() throws Exception {
		int mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST\",\"param\":{\"callback\":\"cb\",\"type\":\"list\"}}");
		Wifi.scan(null);
		assertEquals("DEVICE_AP", reply(mark, "cb", 0).getJSONArray("wifiList").getJSONObject(0).getString("ssid"));
	}

	@Test
	public void anEmptyScanLeavesTheScreenFreeAndIsAnsweredLater() throws Exception {
		final int mark = PageWebViewShadow.count();
		// Sends one list request per generation: generation 1 uses the bare id with callback cb1,
		// generation 2 the id ending in 2 with cb2, and generation 3 the id ending in 3 with cb3.
		for (int generation = 1; generation <= 3; generation++)
			app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST" + (generation == 1 ? "" : generation) + "\",\"param\":{\"callback\":\"cb" + generation + "\",\"type\":\"list\"}}");
		// the scan ends with nothing in range
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
		// Delivering the scan-finished broadcast and idling the main looper must return within 5
		// seconds, so the receiver must not hold the main thread while the lists are answered.
		long start = System.currentTimeMillis();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(System.currentTimeMillis() - start < 5000);
		// The three answers may come after the broadcast returns, so the test polls until each
		// callback has one.
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				List<String> scripts = AppHarness.scriptsSince(mark);
				try {
					return AppHarness.reply(scripts, "cb1") != null && AppHarness.reply(scripts, "cb2") != null && AppHarness.reply(scripts, "cb3") != null;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}, "the three lists");
		// The third generation answers an empty scan with result false.
		assertFalse(reply(mark, "cb3", 0).getBoolean("result"));
	}

	@Test
	public void thirdGenerationListKeepsAPercentInANetworkName() throws Exception {
		// Restarts the access point under a name with a percent sign so the reply must keep it
		// literal.
		Wifi.start(new JSONObject("{ssid:'AP%41',password:'12345678',port:0}"));
		int mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST3\",\"param\":{\"callback\":\"cb\",\"type\":\"list\"}}");
		Wifi.scan(null);
		app.idleFor(100);
		// the web view percent-decodes a javascript: URL before running it
		List<String> run = new ArrayList<String>();
		// Decoding each script once, as the web view would, must still leave "AP%41", so the reply
		// has to survive that one round of decoding.
		for (String script : AppHarness.scriptsSince(mark))
			run.add(Uri.decode(script));
		assertEquals("AP%41", NfcTest.reply(run, "cb").getJSONArray("wifiList").getJSONObject(0).getString("ssid"));
	}

	@Test
	public void connectJoinsTheDeviceAndCurrentShowsIt() throws Exception {
		int mark = PageWebViewShadow.count();
		// The connect request is answered with result true before the join finishes; Wifi.join
		// then completes it so the following "current" request sees the device.
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST2\",\"param\":{\"callback\":\"cb\",\"type\":\"connect\",\"ssid\":\"DEVICE_AP\",\"password\":\"12345678\",\"securityType\":\"WPA2\"}}");
		assertTrue(reply(mark, "cb", 0).getBoolean("result"));
		Wifi.join(null);
		mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST2\",\"param\":{\"callback\":\"cb\",\"type\":\"current\"}}");
		assertEquals("DEVICE_AP", reply(mark, "cb", 0).getJSONArray("wifiList").getJSONObject(0).getString("ssid"));
	}

	@Test
	public void firstGenerationRetryWithTheRightPasswordJoins() throws Exception {
		// A wrong password and then the right one on the first generation; the second join must
		// leave the phone on the device network.
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST\",\"param\":{\"callback\":\"cb\",\"type\":\"connect\",\"ssid\":\"DEVICE_AP\",\"password\":\"wrong\",\"securityType\":\"WPA2\"}}");
		Wifi.join(null);
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST\",\"param\":{\"callback\":\"cb\",\"type\":\"connect\",\"ssid\":\"DEVICE_AP\",\"password\":\"12345678\",\"securityType\":\"WPA2\"}}");
		Wifi.join(null);
		int mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST\",\"param\":{\"callback\":\"cb\",\"type\":\"current\"}}");
		assertEquals("DEVICE_AP", reply(mark, "cb", 0).getJSONArray("wifiList").getJSONObject(0).getString("ssid"));
	}

	@Test
	public void firstGenerationWrongPasswordIsRefusedAfterAStateChangeAndAScan() throws Exception {
		int mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST\",\"param\":{\"callback\":\"cb\",\"type\":\"connect\",\"ssid\":\"DEVICE_AP\",\"password\":\"wrong\",\"securityType\":\"WPA2\"}}");
		// the phone's network state changes while it connects, and a scan ends
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		Wifi.scan(null);
		Wifi.join(null);
		assertEquals(app.front().getString(R.string.wifi_auth_fail), reply(mark, "cb", 1).getString("errorMessage"));
	}

	@Test
	public void aJoinedConnectNoLongerAnswersForALaterAttempt() throws Exception {
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST2\",\"param\":{\"callback\":\"cbA\",\"type\":\"connect\",\"ssid\":\"DEVICE_AP\",\"password\":\"12345678\",\"securityType\":\"WPA2\"}}");
		Wifi.join(null);
		int mark = PageWebViewShadow.count();
		// cbA already joined, so the refusal of this later attempt goes only to cbB and cbA gets
		// nothing new.
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST2\",\"param\":{\"callback\":\"cbB\",\"type\":\"connect\",\"ssid\":\"DEVICE_AP\",\"password\":\"wrong\",\"securityType\":\"WPA2\"}}");
		Wifi.join(null);
		assertFalse(reply(mark, "cbB", 1).getBoolean("result"));
		assertNull(AppHarness.reply(AppHarness.scriptsSince(mark), "cbA"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		int mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST2\",\"param\":{\"callback\":\"cb\",\"type\":\"connect\",\"ssid\":\"DEVICE_AP\",\"password\":\"wrong\",\"securityType\":\"WPA2\"}}");
		Wifi.join(null);
		// Index 1: the refusal is the second reply to "cb" after the call.
		JSONObject refused = reply(mark, "cb", 1);
		assertFalse(refused.getBoolean("result"));
		assertEquals(app.front().getString(R.string.wifi_auth_fail), refused.getString("errorMessage"));
	}

	@Test
	public void thirdGenerationConnectsToAnOpenNetwork() throws Exception {
		int mark = PageWebViewShadow.count();
		// With no password the third generation answers result true straight away, with no
		// Wifi.join.
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST3\",\"param\":{\"callback\":\"cb\",\"type\":\"connect\",\"ssid\":\"DEVICE_AP\"}}");
		assertTrue(reply(mark, "cb", 0).getBoolean("result"));
	}

	@Test
	public void thirdGenerationJoinsASecuredNetworkWithItsPassword() throws Exception {
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST3\",\"param\":{\"callback\":\"cb\",\"type\":\"connect\",\"ssid\":\"DEVICE_AP\",\"password\":\"12345678\",\"securityType\":\"WPA2\"}}");
		Wifi.join(null);
		int mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST3\",\"param\":{\"callback\":\"cb\",\"type\":\"current\"}}");
		assertEquals("DEVICE_AP", reply(mark, "cb", 0).getJSONArray("wifiList").getJSONObject(0).getString("ssid"));
	}

	@Test
	public void requestsThatCannotRunStillAnswer() throws Exception {
		int mark = PageWebViewShadow.count();
		// A request with no type, and a socket open with this timeout value, each still get an
		// answer with result false instead of staying silent.
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST3\",\"param\":{\"callback\":\"cb\"}}");
		assertFalse(reply(mark, "cb", 0).getBoolean("result"));
		mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CONNECT_THROUGH_SOCKET\",\"param\":{\"callback\":\"cb\",\"ip\":\"127.0.0.1\",\"port\":" + Wifi.port + ",\"type\":\"open\",\"socket_timeout\":\"1s\"}}");
		assertFalse(reply(mark, "cb", 0).getBoolean("result"));
	}

	@Test
	public void wifiOffFindsNoNetwork() throws Exception {
		// Turns Wi-Fi off first, so status then answers false.
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST2\",\"param\":{\"callback\":\"cb\",\"type\":\"off\"}}");
		int mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST2\",\"param\":{\"callback\":\"cb\",\"type\":\"status\"}}");
		assertFalse(reply(mark, "cb", 0).getBoolean("result"));
		mark = PageWebViewShadow.count();
		app.call("{\"id\":\"CHECK_AND_GET_FROM_WIFITEST2\",\"param\":{\"callback\":\"cb\",\"type\":\"list\",\"scan_timeout\":\"200\"}}");
		Wifi.scan(null);
		// Advances the main looper 300 ms, past the 200 ms scan_timeout of the list request, so
		// the timeout answer is due.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		JSONObject list = reply(mark, "cb", 0);
		assertFalse(list.getBoolean("result"));
		// With Wi-Fi off the list fails with the no_use_wifi message rather than an empty list.
		assertEquals(app.front().getString(R.string.no_use_wifi), list.getString("errorMessage"));
	}

	@Test
	public void socketWritesAPacketAndReadsTheDeviceAnswer() throws Exception {
		// Shared request prefix; each call appends its type and the closing braces.
		String socket = "{\"id\":\"CONNECT_THROUGH_SOCKET\",\"param\":{\"callback\":\"cb\",\"ip\":\"127.0.0.1\",\"port\":" + Wifi.port + ",";
		int mark = PageWebViewShadow.count();
		app.call(socket + "\"type\":\"open\"}}");
		assertTrue(reply(mark, "cb", 0).getBoolean("result"));
		mark = PageWebViewShadow.count();
		app.call(socket + "\"type\":\"writeRead\",\"retry_count\":\"1\",\"packet_value\":\"1102\",\"packet_length\":\"4\"}}");
		// device answer: command 11, status 00, payload 02, checksum 11+00+02 = 13
		assertEquals("11000213", reply(mark, "cb", 0).getString("read_bytes"));
		mark = PageWebViewShadow.count();
		// The same answer rule traced for command 81: status 00, payload 02, checksum 81+00+02 =
		// 83.
		app.call(socket + "\"type\":\"writeRead\",\"retry_count\":\"1\",\"packet_value\":\"8102\",\"packet_length\":\"4\"}}");
		assertEquals("81000283", reply(mark, "cb", 0).getString("read_bytes"));
	}

	@Test
	public void socketUsedBeforeOpenFails() throws Exception {
		int mark = PageWebViewShadow.count();
		// No open came before this writeRead, so it fails with the socket_not_open message.
		app.call("{\"id\":\"CONNECT_THROUGH_SOCKET\",\"param\":{\"callback\":\"cb\",\"type\":\"writeRead\",\"retry_count\":\"1\",\"packet_value\":\"1102\",\"packet_length\":\"4\"}}");
		JSONObject r = reply(mark, "cb", 0);
		assertFalse(r.getBoolean("result"));
		assertEquals(app.front().getString(R.string.socket_not_open), r.getString("errorMessage"));
	}

	/** The n-th reply (from 0) to callbackName the page received after mark scripts. */
	private JSONObject reply(int mark, String callbackName, int n) throws Exception {
		// Idles 100 ms first so answers posted to the main thread reach the page before the
		// scripts are read.
		app.idleFor(100);
		List<String> scripts = AppHarness.scriptsSince(mark);
		for (int i = 0; i < scripts.size(); i++) {
			try {
				// Each script is tried alone; NfcTest.reply throws AssertionError when the script
				// is not a reply to callbackName, which the catch treats as an unrelated script.
				JSONObject r = NfcTest.reply(scripts.subList(i, i + 1), callbackName);
				// Counts down matching replies: with n = 1 the first match is skipped and the
				// second is returned.
				if (n-- == 0)
					return r;
			} catch (AssertionError notOne) {
				// another script
			}
		}
		fail("no reply " + n + " to " + callbackName + " in " + scripts);
		return null;
	}
}
