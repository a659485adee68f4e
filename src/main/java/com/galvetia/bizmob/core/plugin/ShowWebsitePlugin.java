/*
 * Opens the URL from a request's "param.url" with an ACTION_VIEW intent started from the host
 * activity, so any app that handles the link can open it.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowWebsitePlugin extends BMCPlugin {

	private final String paramKey = "param";
	private final String urlKey = "url";

	@Override
	protected void executeRequest(JSONObject req) {
		JSONObject params;
		try {
			params = req.getJSONObject(paramKey);
			String url = params.getString(urlKey);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));

			getActivity().startActivity(intent);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e1) {
			e1.printStackTrace();
		}
	}
}
