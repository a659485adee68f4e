package com.coway.iocare.start;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Iterator;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
		if (line.has("from"))
			intent.putExtra("from", line.getString("from"));
		JSONObject data = line.optJSONObject("data");
		if (data != null) {
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, data.getString(key));
			}
		}
		startDeclaredService(intent);
	}

	public static void refreshToken(JSONObject line) throws Exception {
		FirebaseInstanceId.getInstance().setToken(line.optString("token", null));
		startDeclaredService(new Intent(INSTANCE_ID_EVENT));
	}

	public static void gcm(JSONObject line) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(GCM_RECEIVE);
		intent.setPackage(app.getPackageName());
		JSONObject extras = line.optJSONObject("extras");
		if (extras != null) {
			for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, extras.getString(key));
			}
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void tap(JSONObject line) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification newest = null;
		for (StatusBarNotification sbn : manager.getActiveNotifications()) {
			if (newest == null || sbn.getPostTime() >= newest.getPostTime())
				newest = sbn;
		}
		if (newest == null) {
			System.out.println("[Push.tap] no notification");
			return;
		}
		Notification notification = newest.getNotification();
		if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
			manager.cancel(newest.getTag(), newest.getId());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		System.out.println("[Push.tap] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " -> " + intent);
		Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the service that the manifest declares for the intent's action, as the system would. */
	@SuppressWarnings("unchecked")
	static void startDeclaredService(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		intent.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null)
			throw new IllegalStateException("no service declared for " + intent.getAction());
		Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(info.serviceInfo.name);
		intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
		Robolectric.buildService(cls, intent).create().startCommand(0, 1).destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
