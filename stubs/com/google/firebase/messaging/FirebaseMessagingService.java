// Stand-in for the push service's messaging service base class (firebase-messaging is not served here). See the class comment.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for FirebaseMessagingService (com.google.firebase:firebase-messaging, not served here):
 * a Service that the push service starts with action com.google.firebase.MESSAGING_EVENT, the
 * message in the intent's extras; each delivery becomes one onMessageReceived(RemoteMessage).
 */
public class FirebaseMessagingService extends Service {

	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			// Every messaging event becomes onMessageReceived. The real service passes
			// deleted-message and send events to onDeletedMessages and onMessageSent instead.
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
