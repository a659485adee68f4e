// Stand-in for the push service's token-refresh service base class (firebase-iid is not served here). See the class comment.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for FirebaseInstanceIdService (com.google.firebase:firebase-iid, not served here): a
 * Service that the push service starts with action com.google.firebase.INSTANCE_ID_EVENT when the
 * token changes; the service then calls onTokenRefresh().
 */
public class FirebaseInstanceIdService extends Service {

	public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
			onTokenRefresh();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
