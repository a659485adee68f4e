/*
 * Drives the push entry points of Push and checks only what they leave behind: posted
 * notifications, Robolectric's captured log lines, the activity the app brings to the front and
 * the scripts run in page web views since a recorded count. setUp drains the started-activity
 * queue so that each test sees only its own starts. A tap is checked two ways: with nothing
 * pending it just raises the main screen, and after a local SHOW_NOTIFICATION it hands that
 * notification's data to the page and clears it.
 */
package com.coway.iocare;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.coway.iocare.start.Push;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.coway.iocare.base.SlideFragmentActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push jobs: the messaging service, the token refresh, the GCM receiver and the screen a tapped notification opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private AppHarness app;
	private Application context;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		app = AppHarness.start();
		// Pops every activity the launch started, so that the checks below see only starts caused
		// by the test itself.
		while (shadowOf(context).getNextStartedActivity() != null) {
		}
	}

	/**
	 * Scans every message logged under tag and returns true on the first one that contains text.
	 * This is a substring match, so "token = tok-123" would also match a longer token.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pushWithoutDataShowsTheFixedNotificationWhoseTapOpensTheMainScreen() throws Exception {
		Push.deliver(new JSONObject());

		// The data-less push is posted under id 0; the local notification in the next test uses
		// 1234.
		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The empty payload carries no sender, so the service logs it as null.
		assertTrue(logged("MyFirebaseMessagingService_backup", "From : null"));

		// The script count taken before the tap lets scriptsSince isolate the scripts caused by
		// the tap alone.
		int before = PageWebViewShadow.count();
		Push.tap(new JSONObject());
		Intent main = app.front().getIntent();
		assertEquals(SlideFragmentActivity.class.getName(), main.getComponent().getClassName());
		// SINGLE_TOP makes the tap reuse an existing main screen rather than stack a new one.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		assertFalse(main.hasExtra("external_callback"));
		// With no pending notification data, nothing is handed to the page.
		assertTrue(AppHarness.scriptsSince(before).isEmpty());
	}

	@Test
	public void tappedLocalNotificationHandsItsDataToTheMainPage() throws Exception {
		// The page's own request posts notification 1234. push_message and push_count come back to
		// the page below as message and badge.
		app.call("{\"id\":\"SHOW_NOTIFICATION\",\"param\":{\"push_title\":\"Filter\",\"push_message\":\"Change it\",\"push_count\":2}}");
		app.waitFor(new AppHarness.Condition() {
			public boolean met() {
				return shadowOf(notifications).getNotification(1234) != null;
			}
		}, "the notification");

		int before = PageWebViewShadow.count();
		// The tap carries an empty payload, yet the page still receives the local notification's
		// fields, so they come from the posted notification and not from the tap.
		Push.tap(new JSONObject());

		List<String> scripts = AppHarness.scriptsSince(before);
		assertTrue(scripts.toString(), scripts.toString().contains("eventname:'push'"));
		assertTrue(scripts.toString(), scripts.toString().contains("\"message\":\"Change it\""));
		assertTrue(scripts.toString(), scripts.toString().contains("\"badge\":2"));
		// Handing the data over also removes the notification.
		assertNull(shadowOf(notifications).getNotification(1234));
	}

	@Test
	public void tokenRefreshReachesTheInstanceIdService() throws Exception {
		Push.refreshToken(new JSONObject("{\"token\":\"tok-123\"}"));
		assertTrue(logged("MyFirebaseInstanceIDService", "token = tok-123"));
	}

	@Test
	public void gcmIntentPassesThroughTheCustomReceiver() throws Exception {
		// Set before the call, because both assertions below read the receiver's log lines.
		AppLogger.setLevel(3);
		Push.gcm(new JSONObject("{\"extras\":{\"from\":\"gcm-sender\"}}"));
		// Push.gcm delivers the extras under the standard C2DM receive action, and the sender from
		// extras shows up in the receiver's log.
		assertTrue(logged("CustomeBroadCastReceiver", "action :: com.google.android.c2dm.intent.RECEIVE"));
		assertTrue(logged("CustomeBroadCastReceiver", "gcm-sender"));
	}
}
