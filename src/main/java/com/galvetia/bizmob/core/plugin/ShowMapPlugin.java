/*
 * Opens a map app for a location by firing an ACTION_VIEW intent with a geo URI whose query is the
 * location text appended as is, e.g. "Paris" gives geo:0,0?q=Paris; nothing is delivered back,
 * even on failure.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native layer Map Plugin
 */
public class ShowMapPlugin extends BMCPlugin {

	private final String paramKey = "param";
	private final String locationKey= "location";
	
	@Override
	protected void executeRequest(final JSONObject object) {
		try {
			JSONObject params = object.getJSONObject(paramKey);
			Uri uri = Uri.parse("geo:0,0?q=" + params.getString(locationKey));
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			getActivity().startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {	// no map app on the device
			e.printStackTrace();
		}
	}
}
