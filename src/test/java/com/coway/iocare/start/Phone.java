/*
 * Registers two activities in Robolectric's package manager: one for ACTION_CALL with tel, and one
 * for ACTION_SENDTO with sms and smsto. With them in place, the app's implicit intents resolve to
 * a handler. install names each component PACKAGE/PACKAGE.Main and adds it only if absent.
 */
package com.coway.iocare.start;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.coway.iocare.standin.PhoneApps;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start-command area "Phone": the phone's own apps.
 * {"do":"Phone.apps"} puts the stand-in dialer and messages app (stubs/ PhoneApps) on the phone: TEL then
 * starts the call and SMS opens the message (without them both answer {"result":false}).
 */
public class Phone {

	public static void apps(JSONObject line) throws Exception {
		install(PhoneApps.DIALER, Intent.ACTION_CALL, "tel");
		install(PhoneApps.MESSAGES, Intent.ACTION_SENDTO, "sms", "smsto");
	}

	private static void install(String packageName, String action, String... schemes) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName app = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		// Implicit startActivity resolution matches only filters that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : schemes)
			filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(app, filter);
	}
}
