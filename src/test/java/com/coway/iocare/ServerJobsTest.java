/*
 * Runs each server job through the same bridge request the page would send, then checks two
 * things: the reply that reaches the page's JavaScript callback, and the requests the server
 * recorded. setUp starts the app, grants the phone permission needed for the device id and clears
 * the server's request log. Each test first loads the server's canned data with data(): per-trcode
 * replies under tr, file paths under files and named answers such as upload or crash. reply() then
 * sends the request and cuts the callback message out of the answering script, and request() finds
 * what the server received for a trcode. Tests that change global settings (crypto key, release
 * flag) put them back in finally blocks.
 */
package com.coway.iocare;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.coway.iocare.start.Server;
import com.coway.iocare.standin.AppServer;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.DeviceRegistUtil;
import com.galvetia.bizmob.core.util.image.ImageUtil;
import com.galvetia.bizmob.core.view.deviceregist.DeviceRegistActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server jobs, each through the page's own entry, against the stand-in server (stubs/.../AppServer):
 * trcode calls (RELOAD_WEB, HTTP, COMMUNICATOR and the three project checks on it), login (AUTH), content
 * update (UPDATE20 over the update server), download, upload, device registration and the crash report.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * Started fresh for every test; the tests send requests through call and wait with
	 * waitFor/idleFor.
	 */
	private AppHarness app;
	/**
	 * Holds the canned replies and records every incoming request as a JSON object carrying at
	 * least path, trcode, message or form.
	 */
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		app = AppHarness.start();
		// the device id (GET_DEVICEINFO, used by login and registration) needs the phone permission
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		server = AppServer.start();
		// Empties the request log so that request() and requests().get(0) only see this test's
		// traffic.
		server.clearRequests();
	}

	@Test
	public void reloadWebPostsTheMessageToTheServerAndHandsBackTheReply() throws Exception {
		// The reply the server gives for trcode ZZ0001: a successful header and a body the page
		// should get back unchanged.
		data("{tr:{ZZ0001:{header:{result:true},body:{name:'kim'}}}}");
		JSONObject reply = reply("{id:'RELOAD_WEB',param:{trcode:'ZZ0001',callback:'cb',read_timeout:3000,progress:false,"
				+ "message:{header:{},body:{q:1}}}}", "cb");
		assertEquals("kim", reply.getJSONObject("body").getString("name"));
		JSONObject request = request("ZZ0001");
		// A trcode is posted as <trcode>.json under the app server's context, which here is
		// "/iocare/".
		assertEquals("/iocare/ZZ0001.json", request.getString("path"));
		// The page's message body is forwarded to the server as is.
		assertEquals(1, request.getJSONObject("message").getJSONObject("body").getInt("q"));
	}

	@Test
	public void reloadWebRunsOnADeviceWithoutWifi() throws Exception {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity");
		// Clears the Wi-Fi network info, so the call is made with no Wi-Fi connection present.
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
		data("{tr:{ZZ0001:{header:{result:true},body:{name:'kim'}}}}");
		JSONObject reply = reply("{id:'RELOAD_WEB',param:{trcode:'ZZ0001',callback:'cb',read_timeout:3000,progress:false,"
				+ "message:{header:{},body:{}}}}", "cb");
		assertEquals("kim", reply.getJSONObject("body").getString("name"));
	}

	@Test
	public void httpServerErrorComesBackAsHttpErrorCode() throws Exception {
		// A bare status tells the server to answer ZZ0002 with HTTP 500 and no body.
		data("{tr:{ZZ0002:{status:500}}}");
		JSONObject reply = reply("{id:'HTTP',param:{trcode:'ZZ0002',callback:'cb',read_timeout:3000,progress:false,"
				+ "message:{header:{},body:{}}}}", "cb");
		assertFalse(reply.getJSONObject("header").getBoolean("result"));
		// The HTTP status becomes the error code with an HE prefix, padded to four digits: 500
		// gives "HE0500".
		assertEquals("HE0500", reply.getJSONObject("header").getString("error_code"));
	}

	@Test
	public void httpReplyThatCannotBeReadComesBackAsError() throws Exception {
		// The global key is saved here and put back in finally, because the loop replaces it for
		// the encrypted-body case.
		String key = BMCInit.cryptoKey;
		BMCInit.cryptoKey = "MDEyMzQ1Njc4OWFiY2RlZg==";
		try {
			// a body marked encrypted that doesn't decrypt, a header that isn't an object, an empty reply
			for (String tr : new String[] { "{header:{result:true,is_cryption:true},body:'abcd'}", "{header:'x'}", "{status:200}" }) {
				data("{tr:{ZZ0002:" + tr + "}}");
				JSONObject reply = reply("{id:'HTTP',param:{trcode:'ZZ0002',callback:'cb',read_timeout:3000,progress:false,"
						+ "message:{header:{},body:{}}}}", "cb");
				// All three unreadable replies map to the same code, CE0001, rather than to an HE
				// status code.
				assertEquals("CE0001", reply.getJSONObject("header").getString("error_code"));
			}
		} finally {
			BMCInit.cryptoKey = key;
		}
	}

	@Test
	public void authLogsInWithTheDeviceAndReturnsTheLegacyMessage() throws Exception {
		// The LOGIN answer wraps the legacy reply in legacy_message; the access flags are false so
		// the login goes through.
		data("{tr:{LOGIN:{header:{result:true},body:{app_tester:false,remote_wipe:false,access_limit:false,"
				+ "legacy_message:{header:{result:true},body:{member:'m1'}}}}}}");
		JSONObject reply = reply("{id:'AUTH',param:{callback:'auth',read_timeout:3000,progress:false,"
				+ "auth_info:{user_id:'u1',password:'p1'},legacy_trcode:'CW0001',legacy_message:{header:{},body:{}}}}", "auth");
		// The auth callback receives the inner legacy_message, not the outer LOGIN body.
		assertEquals("m1", reply.getJSONObject("body").getString("member"));
		// The login request merges the page's auth_info with the legacy trcode and a device_id;
		// device_id needs the permission granted in setUp.
		JSONObject body = request("LOGIN").getJSONObject("message").getJSONObject("body");
		assertEquals("u1", body.getString("user_id"));
		assertEquals("CW0001", body.getString("legacy_trcode"));
		assertTrue(body.has("device_id"));
	}

	@Test
	public void authWithoutTheLoginDetailsAnswersAnError() throws Exception {
		// Without auth_info, the failure is answered on the callback named exception. The text
		// checked next is org.json's message for a missing key.
		List<String> scripts = app.call("{\"id\":\"AUTH\",\"param\":{\"callback\":\"auth\",\"read_timeout\":3000,\"progress\":false}}", "callback:'exception'");
		assertTrue(scripts.toString(), scripts.toString().contains("No value for auth_info"));
	}

	@Test
	public void update20ChecksTheUpdateServerAndInstallsTheNewContents() throws Exception {
		// Builds a one-entry content zip so that the installed file can be read back after the
		// update.
		File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c1.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("contents/index.html"));
		out.write("<html>v1</html>".getBytes(StandardCharsets.UTF_8));
		out.close();
		// files maps the name c1.zip to the zip on disk. Only content_result is true, with major
		// version 1, so the update installs content and leaves the app and meta parts alone.
		data("{files:{'c1.zip':'" + zip.getAbsolutePath() + "'},tr:{ZZ0006:{header:{result:true},body:{"
				+ "app_result:false,app_filename:'',app_major_version:1,app_minor_version:0,app_build_version:0,"
				+ "content_result:true,content_major_filename:'c1.zip',content_minor_filename:'',content_major_version:1,content_minor_version:0,"
				+ "meta_result:false,meta_major_filename:'',meta_minor_filename:'',meta_major_version:0,meta_minor_version:0}}}}");

		JSONObject reply = reply("{id:'UPDATE20',param:{callback:'upd'}}", "upd");

		assertTrue(reply.getBoolean("isMajorUpdated"));
		// The update check goes to the update server's context ("/update/") instead of the app
		// server's.
		assertEquals("/update/ZZ0006.json", request("ZZ0006").getString("path"));
		assertEquals("1", BMCManager.getInstance().getDataStore().getContentMajorVersion());
		// The zip entry contents/index.html is unpacked under ImageUtil.dataDir.
		assertEquals("<html>v1</html>", new String(Files.readAllBytes(new File(ImageUtil.dataDir + "contents/index.html").toPath()), StandardCharsets.UTF_8));
		// the server setting is back on the app server
		assertEquals(Server.SERVER_CONTEXT, BMCManager.getInstance().getDataStore().getServerContext());
	}

	@Test
	public void update20ReportsTheServersRefusal() throws Exception {
		// The server refuses the update check with a false result and an error text.
		data("{tr:{ZZ0006:{header:{result:false,error_text:'closed'},body:{}}}}");
		JSONObject reply = reply("{id:'UPDATE20',param:{callback:'upd'}}", "upd");
		// The refusal reaches the page as result false, with error_text passed through unchanged.
		assertFalse(reply.getBoolean("result"));
		assertEquals("closed", reply.getString("error_text"));
	}

	@Test
	public void downloadSavesEachFileAndMarksTheMissingOne() throws Exception {
		File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.txt");
		Files.write(source.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		// Only a.txt is listed under files, so the request for files/b.txt finds nothing to serve.
		data("{files:{'a.txt':'" + source.getAbsolutePath() + "'}}");

		JSONObject reply = reply("{id:'DOWNLOAD',param:{callback:'dl',type:'full_list',uri_list:["
				+ "{file_id:1,uri:'files/a.txt',target_path:'a.txt',target_path_type:'download',overwrite:true},"
				+ "{file_id:2,uri:'files/b.txt',target_path:'b.txt',target_path_type:'download',overwrite:true}]}}", "dl");

		// The overall result is false as soon as any file fails, even though a.txt was saved.
		assertFalse(reply.getBoolean("result"));
		JSONObject first = reply.getJSONArray("list").getJSONObject(0);
		// target_path_type download puts target_path under
		// AbstractDownloadService.getDownloadPath().
		assertEquals(AbstractDownloadService.getDownloadPath() + "a.txt", first.getString("file_path"));
		assertEquals("hello", new String(Files.readAllBytes(new File(first.getString("file_path")).toPath()), StandardCharsets.UTF_8));
		assertFalse(reply.getJSONArray("list").getJSONObject(1).getBoolean("result"));
	}

	@Test
	public void devAppDownloadFetchesTheApkAndOpensIt() throws Exception {
		File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dev.apk");
		Files.write(source.toPath(), "APK".getBytes(StandardCharsets.UTF_8));
		data("{files:{'dev.apk':'" + source.getAbsolutePath() + "'}}");

		// This request carries s3AppURL at top level, with no param object.
		app.call("{id:'DEV_APP_DOWNLOAD',s3AppURL:'app/dev.apk'}");
		// the main page's own permission request may come first
		app.waitFor(() -> {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
					&& !Intent.ACTION_VIEW.equals(next.getAction())) {
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			return next != null;
		}, "the installer");

		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.android.package-archive", open.getType());
		// The APK is saved under external storage at bizDir/coway/download/ followed by the
		// s3AppURL path.
		File saved = new File(Environment.getExternalStorageDirectory(), ImageUtil.bizDir + "/coway/download/app/dev.apk");
		assertEquals("APK", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void devAppDownloadWithoutAnAppUrlLeavesTheAppRunning() throws Exception {
		// Counts the crash logs already present; a missing directory counts as zero.
		int crashes = new File(BMCInit.crashLogDir).exists() ? new File(BMCInit.crashLogDir).list().length : 0;
		app.call("{id:'DEV_APP_DOWNLOAD'}");
		// Gives the request time to run before the count is compared; an equal count means the
		// missing URL produced no crash log.
		app.idleFor(500);
		assertEquals(crashes, new File(BMCInit.crashLogDir).exists() ? new File(BMCInit.crashLogDir).list().length : 0);
	}

	@Test
	public void fileUploadSendsTheFilesAndReturnsTheServersAnswer() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
		Files.write(photo.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
		// The upload answer {saved:true} is merged into the callback message next to result and
		// files.
		data("{upload:{saved:true}}");

		// The absolute source_path_type makes source_path a full file path, and file_name becomes
		// the part name.
		JSONObject reply = reply("{id:'FILE_UPLOAD',param:{callback:'up',list:[{file_name:'photo',source_path:'"
				+ photo.getAbsolutePath() + "',source_path_type:'absolute'}]}}", "up");

		assertTrue(reply.getBoolean("result"));
		assertTrue(reply.getBoolean("saved"));
		JSONObject part = reply.getJSONArray("files").getJSONObject(0);
		assertEquals("photo", part.getString("name"));
		assertEquals("JPEGDATA", new String(Files.readAllBytes(new File(part.getString("path")).toPath()), StandardCharsets.UTF_8));
		// Uploads are posted to the upload path under the app server's context; this is the only
		// request in the log.
		assertEquals("/iocare/upload/", server.requests().get(0).getString("path"));
	}

	@Test
	public void communicatorSendsEveryMessageAndGathersTheReplies() throws Exception {
		data("{tr:{TR0001:{header:{result:true},body:{n:1}},TR0002:{header:{result:true},body:{n:2}}}}");
		// With multiple set, both trcodes are sent, and the replies come back in a response array
		// in the same order as comm.
		JSONObject reply = reply("{id:'COMMUNICATOR',param:{callback:'cm',multiple:true,read_timeout:3000,progress:false,comm:["
				+ "{trcode:'TR0001',message:{header:{},body:{}}},{trcode:'TR0002',message:{header:{},body:{}}}]}}", "cm");
		assertEquals(1, reply.getJSONArray("response").getJSONObject(0).getJSONObject("body").getInt("n"));
		assertEquals(2, reply.getJSONArray("response").getJSONObject(1).getJSONObject("body").getInt("n"));
	}

	@Test
	public void checkNoticePopupReturnsTheNotice() throws Exception {
		// The notice check sends the stored app key, so a known value is set first and checked in
		// the request.
		BMCManager.getInstance().getDataStore().setAppKey("KEY1");
		data("{tr:{CWIG0104:{header:{result:true},body:{showYn:'Y',title:'t1'}}}}");
		// These project checks name no callback in param, and the answer arrives on the callback
		// named callback with the reply under trResponseData.
		JSONObject reply = reply("{id:'CHECK_NOTICE_POPUP',param:{}}", "callback");
		assertTrue(reply.getJSONObject("trResponseData").getBoolean("result"));
		assertEquals("t1", reply.getJSONObject("trResponseData").getString("title"));
		assertEquals("KEY1", request("CWIG0104").getJSONObject("message").getJSONObject("body").getString("appKey"));
	}

	@Test
	public void checkServerRepairReturnsThePauseState() throws Exception {
		// The repair check uses the trcode servicePause, and the body's pauseYn is handed back as
		// is.
		data("{tr:{servicePause:{header:{result:true},body:{pauseYn:'N'}}}}");
		JSONObject reply = reply("{id:'CHECK_SERVER_REPAIR',param:{}}", "callback");
		assertEquals("N", reply.getJSONObject("trResponseData").getString("pauseYn"));
	}

	@Test
	public void versionCheckSendsTheAppVersionAndReportsAFailedAnswer() throws Exception {
		data("{tr:{CWIL0000:{header:{result:false},body:{}}}}");
		JSONObject reply = reply("{id:'VERSION_CHECK_UPDATE',param:{}}", "callback");
		assertFalse(reply.getJSONObject("trResponseData").getBoolean("result"));
		JSONObject body = request("CWIL0000").getJSONObject("message").getJSONObject("body");
		// The request carries the app's version string and a fixed osType of 2.
		assertEquals("1.0.0", body.getString("currentVersion"));
		assertEquals(2, body.getInt("osType"));
	}

	@Test
	public void deviceRegistrationSendsTheAuthNumberAndClosesWhenAccepted() throws Exception {
		data("{tr:{ZZ0005:{header:{result:true},body:{device_type:'PHONE'}}}}");
		// setup() runs the registration screen through create, start and resume, so its views
		// exist before the test types into them.
		DeviceRegistActivity screen = Robolectric.buildActivity(DeviceRegistActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.et_auth_number)).setText("4321");
		screen.findViewById(R.id.bt_confirm).performClick();
		// The screen finishes only after the server accepts the auth number.
		app.waitFor(() -> screen.isFinishing(), "registration screen to close");

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(DeviceRegistUtil.isDeviceRegistered());
		assertEquals("4321", request("ZZ0005").getJSONObject("message").getJSONObject("body").getString("auth_no"));
	}

	@Test
	public void crashIsWrittenToTheLogAndPostedToTheCrashServer() throws Exception {
		data("{crash:{}}");
		// reports are posted by non-release builds only
		AppConfig.release = false;
		try {
			// The page's message is written into the crash report; the test waits until the server
			// has logged the post.
			Server.crash(new JSONObject("{message:'boom-42'}"));
			app.waitFor(() -> !server.requests().isEmpty(), "crash report");
		} finally {
			AppConfig.release = BMCInit.buildType.equals("release");
		}

		JSONObject report = server.requests().get(0);
		assertEquals("/crash/add", report.getString("path"));
		// The report is a form post to /crash/add, and its txtInfo field carries the crash
		// message.
		assertTrue(report.getJSONObject("form").getString("txtInfo").contains("boom-42"));
		assertTrue(new File(BMCInit.crashLogDir).list().length > 0);
	}

	private void data(String json) throws Exception {
		// Parses the relaxed JSON (single quotes, bare keys) and hands it to the server as its
		// canned data.
		server.setData(new JSONObject(json));
	}

	/** The first request the server got for trcode. */
	private JSONObject request(String trcode) throws Exception {
		// Returns the earliest matching request in log order, so repeated calls to one trcode
		// always yield the first.
		for (JSONObject request : server.requests()) {
			if (trcode.equals(request.optString("trcode"))) {
				return request;
			}
		}
		// The failure lists every recorded request, to show what was sent instead.
		throw new AssertionError("server got no " + trcode + ": " + server.requests());
	}

	/** Sends a page request and returns the message of the script that answers callback name. */
	private JSONObject reply(String request, String callbackName) throws Exception {
		// The answering script has the form
		// javascript:bizMOBCore.CallbackManager.responser({callback:'cb'}, {message:M}, {}); and
		// only M is wanted.
		String prefix = "javascript:bizMOBCore.CallbackManager.responser({callback:'" + callbackName + "'}, {message:";
		// Re-serialising through JSONObject turns the test's relaxed JSON into strict JSON. The
		// prefix is also given to app.call as the answer to expect.
		List<String> scripts = app.call(new JSONObject(request).toString(), prefix);
		for (String script : scripts) {
			if (script.startsWith(prefix)) {
				// Cuts out M, from the end of the prefix to the last "}, {});". For
				// "…{message:{\"a\":1}}, {});" this yields {"a":1}.
				return new JSONObject(script.substring(prefix.length(), script.lastIndexOf("}, {});")));
			}
		}
		// No script answered the callback; the failure shows every script that did run.
		throw new AssertionError(scripts.toString());
	}
}
