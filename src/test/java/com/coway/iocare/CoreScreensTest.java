/*
 * Robolectric tests that drive each plugin that opens or controls a screen, in the same way a web
 * page would. request() hands a JSON command to BMCManager. idle() runs the main looper and gives
 * background threads time to work. reply() searches the scripts sent to the page's web view for
 * the named callback's response and parses its message. When a plugin starts a screen, open()
 * brings it to the front and finish() hands its result back, so a test runs request, idle, open,
 * the user's action, finish and reply in that order. The static field seen links request() and
 * reply().
 */
package com.coway.iocare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.coway.iocare.start.Gallery;
import com.coway.iocare.start.Photo;
import com.galvetia.bizmob.coway.iocare.base.SlideFragmentActivity;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.view.crash.CrashLogListViewerActivity;
import com.galvetia.bizmob.core.view.crash.CrashLogViewerActivity;
import com.galvetia.bizmob.core.view.deviceregist.DeviceRegistActivity;
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;
import com.galvetia.bizmob.core.view.fragment.WebFragment;
import com.galvetia.bizmob.core.view.image.ImageViewerActivity;
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity;
import com.galvetia.bizmob.core.view.signature.SignatureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.Socket;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Core plugins that open or drive a screen: the page's request, the user's part on the screen, the reply. */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

	/**
	 * The harness is static so the static helpers can reach it, but setUp assigns it again before
	 * every test.
	 */
	private static AppHarness app;
	/**
	 * The front activity's files folder, where each test writes its pictures, logs and output
	 * paths.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		// The harness must be started before dir is read, because dir comes from the harness's
		// front activity.
		app = AppHarness.start();
		dir = app.front().getFilesDir();
	}

	@Test
	public void progressControllerShowsAndClosesTheWaitDialogForNativeCallers() throws Exception {
		// A native caller gets a result object back directly, not a script on the page, so these
		// requests go through native_() and not reply().
		assertTrue(native_("show").getBoolean("result"));
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertTrue(native_("close").getBoolean("result"));
		assertFalse(wait.isShowing());
		// A type other than show or close is answered with result false.
		assertFalse(native_("open").getBoolean("result"));
	}

	@Test
	public void progressBarShowsAndFollowsThePercent() throws Exception {
		// The SHOW_PROGRESS reply echoes the message back, which shows that the plugin read the
		// param block.
		JSONObject reply = send("{id:'SHOW_PROGRESS',param:{type:'progress_bar',title:'T',message:'M',callback:'pg'}}", "pg");
		assertEquals("M", reply.getJSONObject("data").getString("message"));
		send("{id:'UPDATE_PROGRESS',param:{percent:40,callback:'pu'}}", "pu");
		// The latest dialog is taken only after the update, so the assertions check the dialog
		// that received the percent.
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(bar.isShowing());
		assertEquals(40, bar.getProgress());
		send("{id:'DISMISS_PROGRESS',param:{type:'progress_bar',callback:'pd'}}", "pd");
		assertFalse(bar.isShowing());
	}

	@Test
	public void messageBoxAnswersTheTappedButtonsCallback() throws Exception {
		request("{id:'POPUP_MESSAGE_BOX',param:{title:'T',message:'Go?',buttons:[{text:'Yes',callback:'yes'},{text:'No',callback:'no'}]}}");
		idle(10);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		// The second entry in buttons is wired to the negative button, so clicking it must fire
		// the 'no' callback and not 'yes'.
		box.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The 'no' callback answers with an empty message object, which has zero keys.
		assertEquals(0, reply("no").length());
	}

	@Test
	public void messageBoxWithoutButtonsShowsNothing() throws Exception {
		request("{id:'POPUP_MESSAGE_BOX',param:{title:'T',message:'Go?'}}");
		idle(10);
		// With no buttons array, no alert dialog has been shown at all, so the latest alert dialog
		// is null.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void showWebPushesAPageAndPopViewClosesIt() throws Exception {
		// The count is taken before the push so the test holds however many pages the harness
		// already has open.
		int pages = BMCInit.fragments.size();
		request("{id:'SHOW_WEB',param:{target_page:'main/html/second.html',page_name:'second',message:{a:1}}}");
		idle(10);
		// The new page is the last entry of BMCInit.fragments, which top() reads.
		assertEquals(pages + 1, BMCInit.fragments.size());
		assertEquals("main/html/second.html", top().getArguments().getString("target_page"));
		request("{id:'POP_VIEW',param:{animation:false}}");
		idle(10);
		assertEquals(pages, BMCInit.fragments.size());
	}

	@Test
	public void showWebPostsThePageParametersInUtf8() throws Exception {
		request("{id:'SHOW_WEB',param:{target_page:'http://127.0.0.1/form',method:'post',target_page_param:{name:'홍길동'},message:{}}}");
		idle(10);
		// The posted body must be the parameter's value as percent-encoded UTF-8 bytes, decoded
		// here as UTF-8 text so the comparison is exact.
		assertEquals("name=%ED%99%8D%EA%B8%B8%EB%8F%99", new String(PageWebViewShadow.lastPost, "UTF-8"));
	}

	@Test
	public void menuViewWithAPercentWidthAndAnOddSwipeFlagLoadsItsPage() throws Exception {
		// The width is a percent string and the swipe flag is 'Y' and not a boolean, and the
		// plugin must still accept both and load the menu page.
		request("{id:'CREATE_MENU_VIEW',param:{target_view:'left',width_percent:'50%',enable_swipe:'Y',target_page:'main/html/menu.html'}}");
		idle(10);
		// The cast requires the front activity to be a SlideFragmentActivity, and a non-null
		// leftWebView shows that the left menu was built.
		assertNotNull(((SlideFragmentActivity) app.front()).leftWebView);
	}

	@Test
	public void popupViewOpensAndItsDismissAnswersTheOpener() throws Exception {
		request("{id:'SHOW_POPUP_VIEW',param:{target_page:'main/html/popup.html',width:200,height:300,message:{}}}");
		idle(10);
		WebFragment page = (WebFragment) top();
		assertTrue(page.popupOpen);
		// No idle is needed between the dismiss and reply(), because reply() idles while it waits.
		request("{id:'DISMISS_POPUP_VIEW',param:{callback:'closed',message:{picked:2}}}");
		// The message passed to DISMISS_POPUP_VIEW is returned as the opener's callback message.
		assertEquals(2, reply("closed").getInt("picked"));
		assertFalse(page.popupOpen);
	}

	@Test
	public void popupViewWithoutAPageOpensEmpty() throws Exception {
		// An empty target_page must still open the popup without loading any page.
		request("{id:'SHOW_POPUP_VIEW',param:{target_page:'',width:200,height:300,message:{}}}");
		idle(10);
		assertTrue(((WebFragment) top()).popupOpen);
	}

	@Test
	public void popupViewWithAnOrientationButNoMessageOpens() throws Exception {
		// The message key is left out here, so the popup has to open without it.
		request("{id:'SHOW_POPUP_VIEW',param:{target_page:'main/html/popup.html',width:200,height:300,base_size_orientation:'auto'}}");
		idle(10);
		assertTrue(((WebFragment) top()).popupOpen);
	}

	@Test
	public void cameraSavesThePictureAtTheAskedPath() throws Exception {
		// Photo.allow runs before the request in both camera tests.
		Photo.allow(null);
		request("{id:'CAMERA',param:{callback:'cam',target_directory_type:'absolute',target_directory:'" + dir + "/cam',picture_name:'p.jpg'}}");
		idle(10);
		Photo.shoot(new JSONObject("{width:64,height:48,color:'ff0000'}"));
		String path = reply("cam").getString("path");
		// The expected path is target_directory joined with picture_name, which shows the absolute
		// directory type is used as given.
		assertEquals(dir + "/cam/p.jpg", path);
		Bitmap picture = BitmapFactory.decodeFile(path);
		// The decoded width must match the 64 passed to Photo.shoot, so the saved file is the shot
		// picture.
		assertEquals(64, picture.getWidth());
	}

	@Test
	public void cameraCancelledAnswersFalse() throws Exception {
		Photo.allow(null);
		request("{id:'CAMERA',param:{callback:'cam'}}");
		idle(10);
		Photo.cancel(null);
		// A cancelled capture answers the camera callback with result false and no path.
		assertFalse(reply("cam").getBoolean("result"));
	}

	@Test
	public void mediaPickAnswersThePickedPicture() throws Exception {
		request("{id:'MEDIA_PICK',param:{callback:'mp',type_list:['image']}}");
		idle(10);
		Gallery.pick(new JSONObject("{width:32,height:32,color:'00ff00'}"));
		JSONObject reply = reply("mp");
		assertTrue(reply.getBoolean("result"));
		JSONObject image = reply.getJSONArray("images").getJSONObject(0);
		assertTrue(image.getString("filename").startsWith("IMG_"));
		// size is sent as a string and must equal the byte length of the file that uri names.
		assertEquals(new File(image.getString("uri")).length(), Long.parseLong(image.getString("size")));
	}

	@Test
	public void mediaPickOfAnEntryTheGalleryLacksAnswersFalse() throws Exception {
		request("{id:'MEDIA_PICK',param:{callback:'mp'}}");
		idle(10);
		// Picking an entry the gallery lacks must still answer, with result false, and not leave
		// the callback unanswered.
		Gallery.pickMissing(null);
		assertFalse(reply("mp").getBoolean("result"));
	}

	@Test
	public void mediaPickOfImagesAndVideosAsksTheGalleryForBoth() throws Exception {
		request("{id:'MEDIA_PICK',param:{callback:'mp',type_list:['image','video']}}");
		idle(10);
		// The pick intent is read from the front activity's started-for-result queue, before any
		// screen is followed.
		Intent pick = shadowOf(app.front()).getNextStartedActivityForResult().intent;
		assertEquals("*/*", pick.getType());
		assertArrayEquals(new String[] { "image/*", "video/*" }, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
	}

	@Test
	public void imageInfoReadsSizeOfEachFile() throws Exception {
		String path = picture("info.jpg", 40, 30);
		// file_path is a list, and each entry's index is sent as a string; the reply's list is
		// read at position 0 for the single file.
		JSONObject reply = send("{id:'GET_IMAGE_INFO',param:{callback:'ii',file_path:[{source_path_type:'absolute',source_path:'" + path + "',index:'0'}]}}", "ii");
		JSONObject detail = reply.getJSONArray("list").getJSONObject(0).getJSONObject("detail");
		assertEquals(40, detail.getInt("width"));
		assertEquals(30, detail.getInt("height"));
	}

	@Test
	public void rotateThatFailsClosesTheWaitDialog() throws Exception {
		// A rotate that fails is answered on the 'exception' callback and not on 'ri'. The test
		// waits for that callback.
		send("{id:'ROTATE_IMAGE',param:{callback:'ri',source_path_type:'absolute',source_path:'" + picture("r.jpg", 40, 30) + "',orientation:'up'}}", "exception");
		// Two more idles let the dialog's close, which is posted to the main looper, run before
		// the check.
		idle(2);
		// The cast requires the front activity to be a BMCFragmentActivity, whose spinner dialog
		// is the wait dialog the image plugins show.
		assertFalse(((BMCFragmentActivity) app.front()).getSpinnerDialog().isShowing());
	}

	@Test
	public void resizeKeepsTheQualityAndAFileItCannotResizeIsAnError() throws Exception {
		// Random grey noise is hard to compress, so any loss of JPEG quality in the resize shows
		// up as a large pixel difference.
		Bitmap noise = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// Seed 1 makes the noise the same on every run.
		java.util.Random random = new java.util.Random(1);
		// 1200 is 40 times 30, so i % 40 gives the column and i / 40 the row; for example, i = 85
		// is column 5 of row 2.
		for (int i = 0; i < 1200; i++) {
			int v = random.nextInt(256);
			// The pixels are grey, so comparing only the red channel is enough.
			noise.setPixel(i % 40, i / 40, Color.rgb(v, v, v));
		}
		FileOutputStream out = new FileOutputStream(dir + "/noise.jpg");
		noise.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		// The target size equals the source size, so only re-encoding can change pixels, and
		// copy_flag writes the result into dir/small.
		send("{id:'RESIZE_IMAGE',param:{callback:'rs',copy_flag:true,target_path_type:'absolute',target_path:'" + dir + "/small',width:40,height:30,"
				+ "image_paths:[{source_path_type:'absolute',source_path:'" + dir + "/noise.jpg'}]}}", "rs");
		// The output name is the source's base name with _resize added before the extension.
		Bitmap resized = BitmapFactory.decodeFile(dir + "/small/noise_resize.jpg");
		long diff = 0;
		for (int i = 0; i < 1200; i++)
			diff += Math.abs(Color.red(resized.getPixel(i % 40, i / 40)) - Color.red(noise.getPixel(i % 40, i / 40)));
		// The sum is divided as a long, so the mean is rounded down before it is compared with 10.
		assertTrue("mean difference " + diff / 1200, diff / 1200 < 10);

		// a file without an extension
		send("{id:'RESIZE_IMAGE',param:{callback:'rs',width:20,height:15,image_paths:[{source_path_type:'absolute',source_path:'" + picture("noext", 40, 30) + "'}]}}", "exception");
	}

	@Test
	public void imageViewerShowsTheFileAndAnswersOnClose() throws Exception {
		String path = picture("view.jpg", 40, 30);
		request("{id:'IMAGE_VIEW',param:{callback:'iv',source_path_type:'absolute',source_path:'" + path + "'}}");
		idle(10);
		// open() checks that the request started exactly the image viewer before the cast.
		ImageViewerActivity viewer = (ImageViewerActivity) open(ImageViewerActivity.class);
		// Pressing back closes the viewer, and finish() then hands its result to the page's
		// activity, which produces the 'iv' reply.
		viewer.onBackPressed();
		finish(viewer);
		assertTrue(reply("iv").getBoolean("result"));
	}

	@Test
	public void imageViewOfAMissingFileAnswersFalse() throws Exception {
		// A missing file is answered at once with result false, without opening a viewer, so
		// send() can wait for the reply directly.
		JSONObject reply = send("{id:'IMAGE_VIEW',param:{callback:'iv',source_path_type:'absolute',source_path:'" + dir + "/none.jpg'}}", "iv");
		assertFalse(reply.getBoolean("result"));
	}

	@Test
	public void signatureSavesTheDrawnStrokes() throws Exception {
		request("{id:'SIGNATURE',param:{callback:'sg',target_path_type:'absolute',target_path:'" + dir + "/sign/s.bmp',width:128,height:64}}");
		idle(10);
		SignatureActivity pad = (SignatureActivity) open(SignatureActivity.class);
		// The drawing view is found by type in the decor view, because the test looks it up by
		// class and not by id.
		View signPad = find(pad.getWindow().getDecorView(), SignatureActivity.SignaturePad.class);
		// stroke() sends one down, two moves and one up event, so the pad has a line to save.
		stroke(signPad, 5, 5, 60, 30);
		pad.findViewById(ResourceUtil.getViewId(pad, "signpad_btn_save")).performClick();
		finish(pad);
		JSONObject reply = reply("sg");
		assertTrue(reply.getBoolean("result"));
		// sign_data holds the saved drawing in the reply itself, and the file at target_path must
		// also have been written.
		assertTrue(reply.getString("sign_data").length() > 0);
		assertTrue(new File(dir + "/sign/s.bmp").length() > 0);
	}

	@Test
	public void signatureOfAWidthNotAMultipleOfEightIsSavedWithWholePaddedRows() throws Exception {
		request("{id:'SIGNATURE',param:{callback:'sg',target_path_type:'absolute',target_path:'" + dir + "/sign/w.bmp',width:100,height:64}}");
		idle(10);
		SignatureActivity pad = (SignatureActivity) open(SignatureActivity.class);
		// No stroke is drawn here, because only the saved file's size is checked.
		pad.findViewById(ResourceUtil.getViewId(pad, "signpad_btn_save")).performClick();
		finish(pad);
		assertTrue(reply("sg").getBoolean("result"));
		// 100 pixels at one bit each need 13 bytes per row, and rows padded to a multiple of 4
		// bytes come to 16. With 64 rows that is 1024 bytes of pixels after a 62-byte header,
		// which is the size of a one-bit BMP header with a two-colour palette.
		assertEquals(62 + 16 * 64, new File(dir + "/sign/w.bmp").length());
	}

	@Test
	public void signaturePadAskedInPortraitTurnsPortraitAndFitsTheScreen() throws Exception {
		request("{id:'SIGNATURE',param:{callback:'sg',orientation:'portrait'}}");
		idle(10);
		SignatureActivity pad = (SignatureActivity) open(SignatureActivity.class);
		// The requested orientation must follow the orientation parameter.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, pad.getRequestedOrientation());
		View signPad = find(pad.getWindow().getDecorView(), SignatureActivity.SignaturePad.class);
		// The pad's width is set narrower than the screen's width in pixels, so it fits in
		// portrait.
		assertTrue(signPad.getLayoutParams().width < pad.getResources().getDisplayMetrics().widthPixels);
	}

	@Test
	public void signatureCancelAnswersFalse() throws Exception {
		request("{id:'SIGNATURE',param:{callback:'sg'}}");
		idle(10);
		SignatureActivity pad = (SignatureActivity) open(SignatureActivity.class);
		// Cancel closes the pad, and the callback is answered with result false.
		pad.findViewById(ResourceUtil.getViewId(pad, "signpad_btn_cancel")).performClick();
		finish(pad);
		assertFalse(reply("sg").getBoolean("result"));
	}

	@Test
	public void crashLogViewerListsTheFilesAndShowsOne() throws Exception {
		File logs = new File(dir, "crash");
		logs.mkdirs();
		// The log folder and file are created before the request, so the viewer lists them when it
		// opens.
		FileWriter out = new FileWriter(new File(logs, "crash_log_20240101.txt"));
		out.write("java.lang.IllegalStateException: boom\n");
		out.close();
		// logFilePath sits at the top level of the request, next to id, and not inside param.
		request("{id:'GET_CRASH_LOG_VIEWER',logFilePath:'" + logs + "'}");
		idle(10);
		CrashLogListViewerActivity list = (CrashLogListViewerActivity) open(CrashLogListViewerActivity.class);
		ListView rows = list.getListView();
		// One file gives two rows, and the file is at position 1, so the list holds one row before
		// the files.
		assertEquals(2, rows.getAdapter().getCount());
		rows.performItemClick(null, 1, 1);
		CrashLogViewerActivity file = (CrashLogViewerActivity) open(CrashLogViewerActivity.class);
		// Clicking the row passes the file's name to the viewer screen in the logFileName extra.
		assertEquals("crash_log_20240101.txt", file.getIntent().getStringExtra("logFileName"));
		TextView text = file.findViewById(ResourceUtil.getViewId(file, "tv_log"));
		assertTrue(text.getText().toString().contains("boom"));
	}

	@Test
	public void settingScreenSavesTheSettingsAndRestartsAsChosen() throws Exception {
		// isDev is a top-level key, like logFilePath for the crash log viewer.
		request("{id:'SETTING_VIEW',isDev:true,param:{}}");
		idle(10);
		NetworkSettingActivity settings = (NetworkSettingActivity) open(NetworkSettingActivity.class);
		((EditText) settings.findViewById(ResourceUtil.getViewId(settings, "id_configuration_Network_AccessIPEditText"))).setText("127.0.0.1");
		((Spinner) settings.findViewById(ResourceUtil.getViewId(settings, "resource_spinner"))).setSelection(2);
		settings.findViewById(ResourceUtil.getViewId(settings, "radioDeviceRegTrue")).performClick();
		settings.findViewById(ResourceUtil.getViewId(settings, "saveButton")).performClick();
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		// Saving shows a list of actions; item 1 sets a result of type restart on the settings
		// screen.
		shadowOf(actions).clickOnItem(1);
		assertEquals("restart", shadowOf(settings).getResultIntent().getStringExtra("type"));
		finish(settings);
		// The settings are read back from the data store of the shared BMCManager instance after
		// the screen is finished.
		AppConfig store = BMCManager.getInstance().getDataStore();
		assertEquals("127.0.0.1", store.getServerIp());
		assertEquals("3", store.getResourceType());
		// the app restarts; in device-registration mode the registration screen comes first
		try {
			app.waitFor(new AppHarness.Condition() {
				public boolean met() {
					// Each check follows the next started screen, so the restart sequence moves on
					// until the registration screen is at the front or waitFor gives up.
					app.follow();
					return app.front() instanceof DeviceRegistActivity;
				}
			}, "the registration screen");
		} finally {
			// Device-registration mode is turned off even when the wait fails, so the shared store
			// does not send later tests to the registration screen.
			store.setDeviceRegistMode(false);
		}
	}

	@Test
	public void settingPresetsBringBackTheirSettingsAndTheFirstOnes() throws Exception {
		request("{id:'SETTING_VIEW',isDev:true,param:{}}");
		idle(10);
		NetworkSettingActivity settings = (NetworkSettingActivity) open(NetworkSettingActivity.class);
		EditText ip = settings.findViewById(ResourceUtil.getViewId(settings, "id_configuration_Network_AccessIPEditText"));
		// The IP shown when the screen opens is what defButton must bring back later.
		String first = ip.getText().toString();
		ip.setText("127.0.0.5");
		settings.findViewById(ResourceUtil.getViewId(settings, "addButton")).performClick();
		// The add button asks for the preset's name in an alert dialog; its one EditText is found
		// by type.
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(name.getWindow().getDecorView(), EditText.class)).setText("A");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the new preset's button be added to rg_settings before it is read.
		idle(2);
		// The IP is changed after saving, so a click on the preset must really restore 127.0.0.5.
		ip.setText("127.0.0.9");
		ViewGroup presets = settings.findViewById(ResourceUtil.getViewId(settings, "rg_settings"));
		assertEquals("A", ((TextView) presets.getChildAt(0)).getText().toString());
		presets.getChildAt(0).performClick();
		assertEquals("127.0.0.5", ip.getText().toString());
		settings.findViewById(ResourceUtil.getViewId(settings, "defButton")).performClick();
		assertEquals(first, ip.getText().toString());
	}

	@Test
	public void settingPresetsBringBackTheirServerSsl() throws Exception {
		request("{id:'SETTING_VIEW',isDev:true,param:{}}");
		idle(10);
		NetworkSettingActivity settings = (NetworkSettingActivity) open(NetworkSettingActivity.class);
		RadioButton ssl = settings.findViewById(ResourceUtil.getViewId(settings, "radioServerSSLTrue"));
		boolean first = ssl.isChecked();
		// The SSL choice opposite to the screen's starting one is clicked, so the preset stores a
		// changed value.
		settings.findViewById(ResourceUtil.getViewId(settings, first ? "radioServerSSLFalse" : "radioServerSSLTrue")).performClick();
		settings.findViewById(ResourceUtil.getViewId(settings, "addButton")).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(name.getWindow().getDecorView(), EditText.class)).setText("A");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(2);
		settings.findViewById(ResourceUtil.getViewId(settings, "defButton")).performClick();
		// defButton restores the starting SSL choice, and the preset's button then brings back the
		// flipped one.
		assertEquals(first, ssl.isChecked());
		((ViewGroup) settings.findViewById(ResourceUtil.getViewId(settings, "rg_settings"))).getChildAt(0).performClick();
		assertEquals(!first, ssl.isChecked());
	}

	@Test
	public void settingScreenRunsTheWebLogServerAndTheScreenRecorder() throws Exception {
		// This screen is built directly and not through a request, so its result never reaches a
		// page.
		NetworkSettingActivity settings = Robolectric.buildActivity(NetworkSettingActivity.class).setup().get();
		settings.findViewById(ResourceUtil.getViewId(settings, "web_browser_radio_true")).performClick();
		TextView address = settings.findViewById(ResourceUtil.getViewId(settings, "tv_web_socket_server_ip"));
		// The address appears only after the log server has started; up to 40 idles of about 50 ms
		// each are allowed before it must end in a colon and a port.
		for (int i = 0; i < 40 && !address.getText().toString().matches(".*:\\d+"); i++)
			idle(1);
		// The greedy .*: removes everything up to the last colon, which leaves the port number.
		int port = Integer.parseInt(address.getText().toString().replaceAll(".*:", ""));
		// A line is placed in the log buffer before the connection, so the server's response must
		// include it.
		com.galvetia.bizmob.core.util.log.AppLogger.logBuffer.append("web-log-line\n");
		Socket browser = new Socket("127.0.0.1", port);
		browser.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
		InputStream in = browser.getInputStream();
		// The delimiter \A makes the Scanner return the whole stream, so this read ends only when
		// the server closes the connection.
		assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("web-log-line"));
		browser.close();
		settings.findViewById(ResourceUtil.getViewId(settings, "web_browser_radio_false")).performClick();
		idle(10);
		// Turning the server off hides the address and clears the static webLogServerEnabled flag.
		assertEquals(View.GONE, address.getVisibility());
		assertFalse(AppConfig.webLogServerEnabled);

		settings.findViewById(ResourceUtil.getViewId(settings, "screen_recorder_radio_true")).performClick();
		idle(10);
		settings.findViewById(ResourceUtil.getViewId(settings, "screen_recorder_radio_false")).performClick();
		idle(10);
		File[] records = new File(android.os.Environment.getExternalStorageDirectory(), "bizmob_videos").listFiles();
		// Turning the recorder on and then off must leave exactly one entry in bizmob_videos.
		assertEquals(1, records.length);
		// That entry is listed in turn, so it must be a folder holding at least one file.
		assertTrue(records[0].list().length > 0);
	}

	// ---- the page's part ----

	private static int seen = 0;

	/**
	 * Each round runs the main looper's ready tasks and then sleeps 50 ms so background threads
	 * can post their results; ten rounds wait about half a second.
	 */
	private static void idle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static com.galvetia.bizmob.core.view.fragment.BMCFragment top() {
		// The last entry of BMCInit.fragments is the topmost page.
		return BMCInit.fragments.get(BMCInit.fragments.size() - 1);
	}

	private static void request(String request) throws Exception {
		// The script count is recorded before the request, so reply() skips scripts sent earlier
		// and cannot match an older reply with the same callback name.
		seen = PageWebViewShadow.count();
		BMCManager.getInstance().execPluginWithJSB(new JSONObject(request).toString());
	}

	private static JSONObject send(String request, String callbackName) throws Exception {
		request(request);
		return reply(callbackName);
	}

	/** Waits for the script that answers callbackName and returns its message. */
	private static JSONObject reply(String callbackName) throws Exception {
		// A response script starts with this prefix and ends in "});". For
		// "...{message:{picked:2}});" the text between the prefix and the last "});" is
		// {picked:2}.
		String prefix = "javascript:bizMOBCore.CallbackManager.responser({callback:'" + callbackName + "'}, {message:";
		// Up to 100 rounds of idle(1) gives the plugin about five seconds to answer.
		for (int i = 0; i < 100; i++) {
			idle(1);
			java.util.List<PageWebViewShadow.Script> scripts = PageWebViewShadow.scripts();
			for (int s = seen; s < scripts.size(); s++) {
				String script = scripts.get(s).script;
				if (script.startsWith(prefix)) {
					// seen moves past the matched script, so a second reply() call for the same
					// name waits for a new answer.
					seen = s + 1;
					return new JSONObject(script.substring(prefix.length(), script.lastIndexOf("});")));
				}
			}
		}
		// The return after fail() is never reached; the compiler requires it.
		fail("no reply to " + callbackName);
		return null;
	}

	/** A native caller's request (as HttpPlugin makes it), returning the plugin's answer. */
	private static JSONObject native_(String type) throws Exception {
		// A one-element array holds the answer because the anonymous callback cannot assign a
		// local variable.
		final JSONObject[] answer = new JSONObject[1];
		BMCManager.getInstance().callPlugin("PROGRESS_CONTROLLER", new JSONObject("{id:'PROGRESS_CONTROLLER',param:{type:'" + type + "'}}"),
				new ResultCallback() {
					public void deliver(String event, String callback, JSONObject result) {
						answer[0] = result;
					}
				});
		// The loop stops at the first answer, or after about five seconds with the answer still
		// null.
		for (int i = 0; i < 100 && answer[0] == null; i++)
			idle(1);
		// Two more idles let the dialog change the plugin posted to the main looper run before the
		// caller checks isShowing.
		idle(2);
		return answer[0];
	}

	/** Shows the screen the page's request started. */
	private static Activity open(Class<? extends Activity> screen) {
		// follow() must leave the newly started screen at the front; the class check fails if the
		// request started a different screen or none.
		app.follow();
		assertEquals(screen, app.front().getClass());
		return app.front();
	}

	/** Hands the closed screen's result back to the page's activity. */
	private static void finish(Activity screen) throws InterruptedException {
		// The screen must already be finishing from the test's click or back press before its
		// result is followed back to the page's activity.
		assertTrue(screen.isFinishing());
		app.follow();
		// Idling lets the plugin turn the returned result into the page's callback script.
		idle(2);
	}

	private String picture(String name, int width, int height) throws Exception {
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		// The blank bitmap is saved as JPEG whatever the name, so a name without an extension,
		// such as noext, still gives a readable picture.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getAbsolutePath();
	}

	/**
	 * A depth-first search that returns the first view in pre-order that is an instance of type,
	 * or null if none is.
	 */
	private static View find(View root, Class<?> type) {
		if (type.isInstance(root))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * All four events share down time t and step 10 ms apart, so the view sees one gesture: down
	 * at the start, a move to the midpoint, a move to the end, then up. The coordinates are in the
	 * view's own space because the events go straight to the view.
	 */
	private static void stroke(View view, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
	}
}
