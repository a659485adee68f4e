/*
 * Shows a short on-screen toast built from a request's "param" object. The message and duration
 * are read first, then the toast is posted through the plugin's handler so that it is created on
 * that handler's thread.
 */
package com.galvetia.bizmob.core.plugin;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowMessagePlugin extends BMCPlugin {

	private final String paramKey = "param";	
	
	@Override
	protected void executeRequest(JSONObject req) {
		try {
			JSONObject message;
			message = req.getJSONObject(paramKey);
			
			String toastMsg = "";
			if (message.has("message")) {
				toastMsg = message.getString("message");
			}
			String toastDuration = "";
			if (message.has("duration")) {
				toastDuration = message.getString("duration");
			}

			int duration = Toast.LENGTH_SHORT;
			if (toastDuration.equals("long")) {
				duration = Toast.LENGTH_LONG;
			}

			final String finalMessage = toastMsg;
			final int finalDuration = duration;
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), finalMessage, finalDuration).show();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
}
