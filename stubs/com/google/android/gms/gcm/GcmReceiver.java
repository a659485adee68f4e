// Stand-in for the GCM broadcast receiver (play-services-gcm is not served here). See the class comment.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Stand-in for GcmReceiver (com.google.android.gms:play-services-gcm, not served here): the
 * receiver of GCM broadcasts. It hands the received intent on to the app's own service that is
 * declared for the same action; when the app declares none, the intent goes no further.
 */
public class GcmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setComponent(null);
		service.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveService(service, 0);
		if (info == null || info.serviceInfo == null) {
			return;
		}
		service.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
		// The service is started without a wake lock, unlike the real GcmReceiver, which is a
		// wakeful broadcast receiver.
		context.startService(service);
	}
}
