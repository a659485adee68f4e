/*
 * Drives the NFC plugins the way a page does and checks the page's replies. Each test sends a page
 * request to arm a read or write, builds a simulated ISO 15693 or Ultralight tag and hands it to
 * Nfc.hold. It then reads the reply from the scripts PageWebViewShadow recorded. A count taken
 * just before the tag is held marks where that tag's replies start, because the record is shared
 * by the whole process. setUp resets the process-wide manager, switches NFC on and starts the app,
 * so tests can run in any order.
 */
package com.coway.iocare;

import android.content.Intent;
import android.provider.Settings;

import com.coway.iocare.standin.NfcTagDevice;
import com.coway.iocare.start.Nfc;
import com.galvetia.bizmob.util.module.NfcManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

	/**
	 * Tag memory shared by the tests, written as groups of four bytes in hex; NfcTagDevice.hex
	 * turns it into bytes.
	 */
	private static final String BLOCKS = "00112233 44556677 8899AABB CCDDEEFF 31323334 35363738 41424344 45464748";
	/** The server's notice reply (CWIG0104): no notice. */
	static final String NO_NOTICE = "{tr:{CWIG0104:{header:{result:true,trcode:'CWIG0104'},body:{showYn:'N',title:'',contents:''}}}}";
	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		// Clearing these lets no state from an earlier test carry into this one.
		NfcManager.instance = null;		// the manager and its adapter live as long as the process
		NfcManager.adapter = null;
		// NFC starts switched on for every test; supportCheckAndNfcOff switches it off itself.
		Nfc.setEnabled(new JSONObject("{enabled:true}"));
		app = AppHarness.start(new JSONObject(NO_NOTICE));
	}

	@Test
	public void supportCheckAndNfcOff() throws Exception {
		assertTrue(send("{id:'NFC_CHECK_SUPPORTED',param:{callback:'cb'}}", "cb").getBoolean("result"));
		// A request with no param must not throw on any thread; a throw that reaches the default
		// handler lands in crash[0].
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			app.call("{\"id\":\"NFC_CHECK_SUPPORTED\"}");		// no param
		} finally {
			// Restored in finally so a failure here cannot leave the capturing handler in place
			// for later tests.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(crash[0]);
		Nfc.setEnabled(new JSONObject("{enabled:false}"));
		JSONObject status = send("{id:'NFC_STATUS',param:{callback:'cb'}}", "cb");
		assertFalse(status.getBoolean("result"));
		// The error text comes from the front activity's nfc_off string resource, so the check
		// holds in any locale.
		assertEquals(app.front().getString(R.string.nfc_off), status.getString("err_message"));
	}

	@Test
	public void moveSettingOpensNfcSettings() throws Exception {
		app.call("{\"id\":\"NFC_MOVE_SETTING\",\"param\":{}}");
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_NFC_SETTINGS, next.getAction());
	}

	@Test
	public void readArmedByPageIsDoneByNextTag() throws Exception {
		// The first reply to cb only confirms the read is armed; the data comes in a later reply
		// once a tag is held.
		JSONObject echo = send("{id:'NFC_TAGGING_READ',param:{callback:'cb',readList:['0001','0005'],pluginId:'NFC_TAGGING_READ'}}", "cb");
		assertTrue(echo.getBoolean("result"));
		NfcTagDevice tag = NfcTagDevice.iso15693("E002040000000001", NfcTagDevice.hex(BLOCKS), 7);
		// Scripts before this mark include the arming echo, which also answers cb; replyAfter
		// looks only past it.
		int mark = PageWebViewShadow.count();
		// hold returns true when an armed read or write takes the tag; stopDisarmsTheRead expects
		// false once disarmed.
		assertTrue(Nfc.hold(tag.toTag()));
		JSONObject read = replyAfter(mark, "cb");
		assertTrue(read.getBoolean("result"));
		// Compared as a whole string, so key order and the two-digit hex of each byte are part of
		// what is checked.
		assertEquals("{\"block_loc\":\"0001\",\"block_data\":{\"1\":\"44\",\"2\":\"55\",\"3\":\"66\",\"4\":\"77\"}}",
				read.getJSONArray("readValues").getJSONObject(0).toString());
		assertEquals("38", read.getJSONArray("readValues").getJSONObject(1).getJSONObject("block_data").getString("4"));
	}

	@Test
	public void readOnTheMainPageAfterASecondPageClosed() throws Exception {
		// Reads are armed from the second page, then from the main page once the second page is
		// popped. The same test body runs twice, and its marks keep each run's replies apart.
		app.call(new JSONObject("{id:'SHOW_WEB',param:{target_page:'main/html/second.html',page_name:'second',message:{}}}").toString());
		readArmedByPageIsDoneByNextTag();
		app.call(new JSONObject("{id:'POP_VIEW',param:{animation:false}}").toString());
		readArmedByPageIsDoneByNextTag();
	}

	@Test
	public void readOfABlockPastTheTagFails() throws Exception {
		// Block 0001 is in range and 0020 is not; one bad block must fail the whole read.
		send("{id:'NFC_TAGGING_READ',param:{callback:'cb',readList:['0001','0020'],pluginId:'NFC_TAGGING_READ'}}", "cb");
		int mark = PageWebViewShadow.count();
		assertTrue(Nfc.hold(NfcTagDevice.iso15693("E002040000000001", NfcTagDevice.hex(BLOCKS), 7).toTag()));
		assertFalse(replyAfter(mark, "cb").getBoolean("result"));
	}

	@Test
	public void readThenWriteWithoutBarcode() throws Exception {
		send("{id:'NFC_TAGGING_READ_EX',param:{callback:'cb',readList:['0001'],pluginId:'NFC_TAGGING_READ_EX',"
				+ "writeValues:[{block_loc:'0002',block_data:{'1':'A','2':'','3':'10','4':'FF'}}]}}", "cb");
		NfcTagDevice tag = NfcTagDevice.iso15693("E002040000000001", NfcTagDevice.hex(BLOCKS), 7);
		int mark = PageWebViewShadow.count();
		assertTrue(Nfc.hold(tag.toTag()));
		// The read and the write each reply; waiting for a script with readValues makes sure the
		// reply the test checks exists before replyAfter looks.
		app.waitFor(() -> AppHarness.scriptsSince(mark).toString().contains("readValues"), "the write's reply");
		JSONObject reply = replyAfter(mark, "cb");
		assertTrue(reply.getBoolean("result"));
		assertEquals("44", reply.getJSONArray("readValues").getJSONObject(0).getJSONObject("block_data").getString("1"));
		// With four bytes to a block, block 0002 starts at byte 2 × 4 = 8. The expected bytes show
		// 'A' padded to 0A and the empty value coming out as FF.
		assertEquals("0AFF10FF", com.galvetia.bizmob.util.module.nfc.NfcUtil.bytesToHex(java.util.Arrays.copyOfRange(tag.memory(), 8, 12)));
	}

	@Test
	public void writeOfABlockPastTheTagFails() throws Exception {
		// The out-of-range block 0020 comes first, followed by blocks 0000 to 0006 that are in
		// range. The reply must still be a failure.
		StringBuilder values = new StringBuilder("{block_loc:'0020',block_data:{'1':'1','2':'2','3':'3','4':'4'}}");
		for (int block = 0; block < 7; block++)
			values.append(",{block_loc:'000" + block + "',block_data:{'1':'1','2':'2','3':'3','4':'4'}}");
		send("{id:'NFC_TAGGING_WRITE',param:{callback:'cb',pluginId:'NFC_TAGGING_WRITE',writeValues:[" + values + "]}}", "cb");
		int mark = PageWebViewShadow.count();
		assertTrue(Nfc.hold(NfcTagDevice.iso15693("E002040000000001", NfcTagDevice.hex(BLOCKS), 7).toTag()));
		assertFalse(replyAfter(mark, "cb").getBoolean("result"));
	}

	@Test
	public void writeChangesTheTagMemory() throws Exception {
		send("{id:'NFC_TAGGING_WRITE',param:{callback:'cb',pluginId:'NFC_TAGGING_WRITE',"
				+ "writeValues:[{block_loc:'0002',block_data:{'1':'A','2':'','3':'10','4':'FF'}}]}}", "cb");
		NfcTagDevice tag = NfcTagDevice.iso15693("E002040000000001", NfcTagDevice.hex(BLOCKS), 7);
		int mark = PageWebViewShadow.count();
		assertTrue(Nfc.hold(tag.toTag()));
		assertTrue(replyAfter(mark, "cb").getBoolean("result"));
		assertEquals("0AFF10FF", com.galvetia.bizmob.util.module.nfc.NfcUtil.bytesToHex(java.util.Arrays.copyOfRange(tag.memory(), 8, 12)));
	}

	@Test
	public void tagOfWrongKindFailsTheRead() throws Exception {
		send("{id:'NFC_TAGGING_READ',param:{callback:'cb',readList:['0001'],pluginId:'NFC_TAGGING_READ'}}", "cb");
		// Not an ISO 15693 tag; the read must fail with an empty readValues array rather than a
		// missing one.
		NfcTagDevice plainUltralight = NfcTagDevice.ultralight("04A1B2C3D4E5F6", NfcTagDevice.hex(BLOCKS + BLOCKS), false);
		int mark = PageWebViewShadow.count();
		assertTrue(Nfc.hold(plainUltralight.toTag()));
		JSONObject read = replyAfter(mark, "cb");
		assertFalse(read.getBoolean("result"));
		assertEquals(0, read.getJSONArray("readValues").length());
	}

	@Test
	public void stopDisarmsTheRead() throws Exception {
		send("{id:'NFC_TAGGING_READ',param:{callback:'cb',readList:['0001'],pluginId:'NFC_TAGGING_READ'}}", "cb");
		assertTrue(send("{id:'NFC_TAGGING_STOP',param:{callback:'cb'}}", "cb").getBoolean("result"));
		// After the stop the tag is no longer taken, so hold reports false.
		assertFalse(Nfc.hold(NfcTagDevice.iso15693("E002040000000001", NfcTagDevice.hex(BLOCKS), 7).toTag()));
	}

	/** Sends a page request and returns its first reply to callbackName. */
	private JSONObject send(String request, String callbackName) throws Exception {
		// The request is parsed and reserialised, which lets tests write it in relaxed JSON with
		// single quotes and unquoted keys.
		return reply(app.call(new JSONObject(request).toString(), "callback:'" + callbackName + "'"), callbackName);
	}

	/** The first reply to callbackName the page received after mark scripts. */
	private JSONObject replyAfter(final int mark, String callbackName) throws Exception {
		// Lets the app run for 100 ms first, so replies posted after the tag was held are in the
		// record.
		app.idleFor(100);
		return reply(AppHarness.scriptsSince(mark), callbackName);
	}

	/**
	 * Fails with the whole script list in the message when callbackName never got a reply, which
	 * shows what the page did receive.
	 */
	static JSONObject reply(List<String> scripts, String callbackName) throws Exception {
		JSONObject reply = AppHarness.reply(scripts, callbackName);
		assertNotNull("no reply to " + callbackName + " in " + scripts, reply);
		return reply;
	}
}

