/*
 * Drives the barcode plugins through AppHarness. open sends a request with the given plugin id and
 * raw parameter object, follows to the next screen and requires it to be BarcodeCaptureHActivity.
 * Camera.show then plays a decoded frame, or Camera.tap plays a tap on a named view. Each test
 * reads the scripts the page received since a count taken just before that step.
 * Camera.allow(null) runs before every test, after the harness has started.
 */
package com.coway.iocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.coway.iocare.start.Camera;
import com.galvetia.bizmob.plugin.project.barcode.BarcodeCaptureHActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
	private AppHarness app;

	@Before
	public void start() throws Exception {
		app = AppHarness.start();
		Camera.allow(null);
	}

	@Test
	public void scannerAnswersTheCodesText() throws Exception {
		open("COWAY_QR_BARCODE", "{\"callback\":\"cbQr\",\"topTitle\":\"Scan\",\"bottomTitle\":\"Type it\"}");
		// Everything the frame causes lands after this count, so scriptsSince(before) holds only
		// the scanner's answer and none of the opening traffic.
		int before = PageWebViewShadow.count();
		Camera.show(new JSONObject("{\"text\":\"SN-12345\"}"));
		app.follow();
		String reply = AppHarness.scriptsSince(before).toString();
		assertTrue(reply, reply.contains("\"serNr\":\"SN-12345\"") && reply.contains("\"type\":\"scan\""));
	}

	@Test
	public void manualInputAndCloseAnswerTheirType() throws Exception {
		open("COWAY_QR_BARCODE", "{\"callback\":\"cbQr\"}");
		int before = PageWebViewShadow.count();
		Camera.tap(new JSONObject("{\"view\":\"btn_barcode_input\"}"));
		app.follow();
		assertTrue(AppHarness.scriptsSince(before).toString().contains("\"type\":\"input\""));
		open("COWAY_QR_BARCODE_VISON", "{\"callback\":\"cbVision\"}");
		before = PageWebViewShadow.count();
		Camera.tap(new JSONObject("{\"view\":\"img_close\"}"));
		app.follow();
		assertTrue(AppHarness.scriptsSince(before).toString().contains("\"type\":\"close\""));
	}

	@Test
	public void frameWithoutCodeKeepsScanning() throws Exception {
		open("COWAY_QR_BARCODE", "{\"callback\":\"cbQr\"}");
		int before = PageWebViewShadow.count();
		// An empty JSON object plays a frame in which nothing was decoded.
		Camera.show(new JSONObject());
		app.follow();
		// The capture screen must stay open, and the script count must not move: an empty frame
		// sends nothing to the page.
		assertFalse(Camera.scanner().isFinishing());
		assertEquals(before, PageWebViewShadow.count());
	}

	@Test
	public void visionScannerChecksTheValidationList() throws Exception {
		// validationData lists the accepted codes as a bracketed text, not a JSON array.
		// validation_text is the toast expected for a code outside that list.
		open("COWAY_QR_BARCODE_VISON", "{\"callback\":\"cbVision\",\"validationData\":\"[SN-1,SN-2]\",\"validation_text\":\"Not ours\"}");
		int before = PageWebViewShadow.count();
		Camera.show(new JSONObject("{\"text\":\"SN-9\"}"));
		app.follow();
		assertEquals("Not ours", ShadowToast.getTextOfLatestToast());
		// The rejected SN-9 sent no script, so the search below can reuse the same before and
		// still find only the answer for the accepted SN-2.
		assertEquals(before, PageWebViewShadow.count());
		Camera.show(new JSONObject("{\"text\":\"SN-2\"}"));
		app.follow();
		String reply = AppHarness.scriptsSince(before).toString();
		assertTrue(reply, reply.contains("\"serNr\":\"SN-2\"") && reply.contains("\"type\":\"scan\""));
	}

	private void open(String id, String param) {
		// param is spliced into the request text unquoted, so callers must pass a JSON object
		// text.
		app.call("{\"id\":\"" + id + "\",\"param\":" + param + "}");
		app.follow();
		assertTrue(app.front() instanceof BarcodeCaptureHActivity);
	}
}
