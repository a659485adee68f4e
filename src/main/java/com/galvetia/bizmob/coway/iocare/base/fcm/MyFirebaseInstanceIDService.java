/*
 * Logs the Firebase instance ID token each time Firebase reports that it was refreshed; the token
 * is only written to the debug log.
 */
package com.galvetia.bizmob.coway.iocare.base.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	private static final String logTag = MyFirebaseInstanceIDService.class.getSimpleName();

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(logTag,"token = "+refreshedToken);
	}

}
