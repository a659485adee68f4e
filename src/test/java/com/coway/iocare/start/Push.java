/*
 * Delivers push events the way the system would. deliver and refreshToken build an intent with a
 * Firebase action and resolve the service the manifest declares for it in the app's own package.
 * They run a fresh instance of that service through create, startCommand and destroy, then print
 * the lines it logged. gcm broadcasts the c2dm intent and reports which service the receiver
 * started. tap finds the newest active notification and cancels it if it auto-cancels. It then
 * builds the activity its content intent names and hands a queued single-top start to the screen
 * already running.
 */
package com.coway.iocare.start;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.galvetia.bizmob.core.application.BMCInit;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Iterator;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start-command area "Push": plays the push service's part (the service is a stand-in in stubs/).
 * {"do":"Push.deliver","from":"..","data":{"k":"v",..}}   a push message to the manifest's MESSAGING_EVENT service
 * {"do":"Push.refreshToken","token":".."}                   a new token, then INSTANCE_ID_EVENT to the manifest's service
 * {"do":"Push.gcm","extras":{"k":"v",..}}                   a GCM broadcast (c2dm RECEIVE) to the manifest's receiver
 * {"do":"Push.tap"}                                         taps the newest notification (opens what its intent names)
 */
public class Push {

	public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	public static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
	public static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public static void deliver(JSONObject line) throws Exception {
		Intent intent = new Intent(MESSAGING_EVENT);
		// The extras mirror the message: "from" plus one string extra per data key.
		if (line.has("from"))
			intent.putExtra("from", line.getString("from"));
		JSONObject data = line.optJSONObject("data");
		if (data != null) {
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, data.getString(key));
			}
		}
		printLogs(startDeclaredService(intent), "[Push.deliver] ");
		StatusBarNotification shown = newest();
		System.out.println("[Push.deliver] notification: " + (shown == null ? "none"
				: shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	public static void refreshToken(JSONObject line) throws Exception {
		// A missing token sets null rather than an empty token.
		FirebaseInstanceId.getInstance().setToken(line.optString("token", null));
		printLogs(startDeclaredService(new Intent(INSTANCE_ID_EVENT)), "[Push.refreshToken] ");
	}

	/**
	 * Maps a service class name to how many of its log lines have already been printed.
	 */
	private static final java.util.Map<String, Integer> logsPrinted = new java.util.HashMap<String, Integer>();

	/** Prints what the service logged (under its simple name) since the last time. */
	private static void printLogs(String service, String prefix) {
		// Logs are read under the simple class name: a service named a.b.MyService is read under
		// the tag MyService.
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(service.substring(service.lastIndexOf('.') + 1));
		Integer printed = logsPrinted.get(service);
		// Printing starts after the remembered count: with 3 printed and 5 logged, items 3 and 4
		// print. If the list has shrunk below the count, printing restarts at 0.
		for (ShadowLog.LogItem item : logs.subList(printed == null || printed > logs.size() ? 0 : printed, logs.size()))
			System.out.println(prefix + item.tag + ": " + item.msg);
		logsPrinted.put(service, logs.size());
	}

	public static void gcm(JSONObject line) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(GCM_RECEIVE);
		// Scoping the broadcast to the app's package keeps it to the app's own receiver.
		intent.setPackage(app.getPackageName());
		JSONObject extras = line.optJSONObject("extras");
		if (extras != null) {
			for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, extras.getString(key));
			}
		}
		app.sendBroadcast(intent);
		// The receiver runs on the main looper. Only the first service it started is taken and
		// printed; that call consumes it from the queue.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		System.out.println("[Push.gcm] handed on to: " + (service == null ? "no service declared for it" : service.getComponent()));
	}

	public static void tap(JSONObject line) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification newest = newest();
		if (newest == null) {
			System.out.println("[Push.tap] no notification");
			return;
		}
		Notification notification = newest.getNotification();
		// Mirrors the system, which removes an auto-cancel notification when it is tapped.
		if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
			manager.cancel(newest.getTag(), newest.getId());
		// The saved intent must name an explicit component, because its class name is loaded
		// below.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		System.out.println("[Push.tap] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " -> " + intent);
		// setup takes the activity through create, start and resume with the notification's
		// intent.
		Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// A singleTop screen that is already running gets the next intent through onNewIntent, as
		// Android delivers it (Robolectric would otherwise leave it to be built a second time).
		if (BMCInit.fragments.size() > 0) {
			android.app.Activity running = BMCInit.fragments.get(0).getActivity();
			// peek rather than take, so a start that is not for the running screen stays queued
			// for whoever handles it.
			Intent next = shadowOf(app).peekNextStartedActivity();
			if (running != null && next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(running.getClass().getName())
					&& (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				// Consumed here, so the same start is not turned into a second instance of the
				// running activity.
				shadowOf(app).getNextStartedActivity();
				ReflectionHelpers.callInstanceMethod(android.app.Activity.class, running, "onNewIntent",
						ReflectionHelpers.ClassParameter.from(Intent.class, next));
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("[Push.tap] onNewIntent of the running " + running.getClass().getSimpleName());
			}
		}
	}

	static StatusBarNotification newest() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification newest = null;
		for (StatusBarNotification sbn : manager.getActiveNotifications()) {
			// With >=, a later entry with an equal post time replaces the earlier one, so ties go
			// to the last in iteration order.
			if (newest == null || sbn.getPostTime() >= newest.getPostTime())
				newest = sbn;
		}
		return newest;
	}

	/** Starts the service that the manifest declares for the intent's action, as the system would; returns its class name. */
	@SuppressWarnings("unchecked")
	static String startDeclaredService(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Setting the package restricts resolution to services declared by the app itself.
		intent.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null)
			throw new IllegalStateException("no service declared for " + intent.getAction());
		Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(info.serviceInfo.name);
		intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
		// Every call uses a new instance with flags 0 and startId 1, and destroys it afterwards,
		// so no service state carries from one delivery to the next.
		Robolectric.buildService(cls, intent).create().startCommand(0, 1).destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return info.serviceInfo.name;
	}
}
