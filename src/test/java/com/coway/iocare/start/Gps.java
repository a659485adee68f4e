/*
 * Start-command handlers that feed location state to the app the way the system would. manager()
 * picks the LocationManager of the activity behind the first BMCInit fragment, falling back to the
 * application's. providers switches GPS and network providers and the GPS hardware feature. fix
 * simulates a location on that manager. Both idle the main looper so the app's listeners run
 * before the command returns.
 */
package com.coway.iocare.start;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galvetia.bizmob.core.application.BMCInit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start-command area "Gps": the device's location as the system reports it to the app's screen
 * (Robolectric's location manager of the main screen, which GET_LOCATION listens to).
 * {"do":"Gps.providers","gps":true|false,"network":true|false}   switch location providers on/off
 *                                                               ("hasGps":true|false: the device has a GPS receiver)
 * {"do":"Gps.fix","lat":37.5,"lng":127.0,"provider":"gps"}       a new location fix
 */
public class Gps {

	static LocationManager manager() {
		Context context = RuntimeEnvironment.getApplication();
		// The listener is registered on the main screen's manager, so fixes and provider changes
		// must go to that same manager to reach it; with no fragment or no activity the
		// application's manager is used.
		if (BMCInit.fragments.size() > 0 && BMCInit.fragments.get(0).getActivity() != null) {
			context = BMCInit.fragments.get(0).getActivity();
		}
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static void providers(JSONObject line) {
		LocationManager lm = manager();
		if (line.has("hasGps"))
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, line.optBoolean("hasGps"));
		if (line.has("gps"))
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, line.optBoolean("gps"));
		if (line.has("network"))
			shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, line.optBoolean("network"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void fix(JSONObject line) {
		// Defaults are the gps provider at latitude 0, longitude 0.
		Location fix = new Location(line.optString("provider", LocationManager.GPS_PROVIDER));
		fix.setLatitude(line.optDouble("lat", 0));
		fix.setLongitude(line.optDouble("lng", 0));
		// Stamped with the current time, so the fix is not older than earlier ones.
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager()).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("[Gps.fix] " + fix.getLatitude() + ", " + fix.getLongitude());
	}
}
