/*
 * Answers a page's location request through the callback name given in its param. executeRequest
 * posts to the plugin's handler, which creates a GpsLocationService with serviceHandler. Both the
 * service's messages and its lastLocation lead to sendLocation, while sendResult reports the case
 * with no enabled provider. Both paths go through answer, which sets answered and removes the
 * location updates, so the callback gets a single reply.
 */
package com.galvetia.bizmob.plugin.project.gps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * GpsLocationService 로 현재 위치를 구하여 결과를 리턴
 * </pre>
 * Answers once: at once when a provider already has a last known location, else with the first
 * location the service reports; then the location updates stop.
 */
public class LocationPlugin extends BMCPlugin {
	private static final String TAG = LocationPlugin.class.getSimpleName();

	/** Message that GpsLocationService posts before each provider change. */
	public static final int PROVIDER_STATUS_CHANGED = 1;

	/**
	 * Stays empty when the request has no callback, and the reply is still delivered under that
	 * empty name.
	 */
	private String callbackName = "";
	private GpsLocationService locationService;
	/**
	 * Set by answer and never cleared; once it is true, later location messages are ignored.
	 */
	private boolean answered = false;

	@Override
	protected void executeRequest(JSONObject json) {
		try {
			JSONObject params = json.getJSONObject("param");
			if (params.has("callback"))
				callbackName = params.getString("callback");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Location updates are delivered on the looper of the thread that requests them.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Handler serviceHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						AppLogger.debug(TAG, msg.what == PROVIDER_STATUS_CHANGED ? "provider status changed" : String.valueOf(msg.obj));
						// Any message other than PROVIDER_STATUS_CHANGED is taken as a new
						// location, and the service is asked for it.
						if (msg.what != PROVIDER_STATUS_CHANGED && !answered) {
							sendLocation(locationService.updateLocation());
						}
					}
				};
				locationService = new GpsLocationService(getActivity(), serviceHandler);
				if (!locationService.isLocationAvailable()) {
					sendResult(false, "no location provider enabled");
				} else {
					// A null last location sends nothing here; the reply then waits for
					// serviceHandler.
					sendLocation(locationService.lastLocation);
				}
			}
		});
	}

	private void sendLocation(Location location) {
		if (location == null) {
			// wait for the first location
			return;
		}
		JSONObject result = new JSONObject();
		try {
			result.put("result", true);
			// Latitude and longitude come from the service's getters, while provider comes from
			// the location passed in.
			result.put("latitude", locationService.getLatitude());
			result.put("longitude", locationService.getLongitude());
			result.put("provider", location.getProvider());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		answer(result);
	}

	private void sendResult(boolean ok, String errorText) {
		JSONObject result = new JSONObject();
		try {
			result.put("result", ok);
			result.put("error_text", errorText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		answer(result);
	}

	private void answer(JSONObject result) {
		answered = true;
		// The service itself is the listener to remove; a null locationManager skips this step.
		if (locationService.locationManager != null) {
			locationService.locationManager.removeUpdates(locationService);
		}
		callback.deliver("callback", callbackName, result);
	}
}
