/*
 * Opens an in-app web view screen from a plugin request and reports back to the caller when that
 * screen is closed. executeRequest unwraps "param", keeps the callback name and, under "basic",
 * the url and optional orderNoStatus, then starts CowayCustomWebviewActivity for a result.
 * onActivityResult matches the request code and, when the returned type is "close", delivers a
 * result of true to the saved callback. The fields carry these values from the request to the
 * result handler, so executeRequest must run first.
 */
package com.galvetia.bizmob.plugin.project.custom;

import android.content.Intent;
import android.os.Bundle;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CowayWebBrowserPlugin extends BMCPlugin {
	JSONObject requestObject;
	private String url;
	private int orderNoStatus = 0;
	/**
	 * Request code for the launched activity; onActivityResult uses it to tell this plugin's
	 * result apart from others.
	 */
	private final int requestCode = 22334;
	private final int placeholderCode = 112233;
	/**
	 * Saved by executeRequest and reused when the activity returns; it stays empty if the request
	 * had no callback.
	 */
	String callbackName = "";

	@Override
	protected void executeRequest(JSONObject param) {

		try {

			Bundle bundle = new Bundle();

			// Without a "param" object nothing is launched and no response of any kind is
			// delivered.
			if (param.has("param")) {
				param = param.getJSONObject("param");
				if (param.has("callback")) {
					bundle.putString("callback", param.getString("callback"));
					callbackName = param.getString("callback");

				}
				// Rebinding param to the nested "basic" object means url and orderNoStatus are
				// read from there; without "basic" both keep the values they already hold (null
				// and 0 on a fresh instance).
				if (param.has("basic")) {
					param = param.getJSONObject("basic");
					bundle.putString("type", "basic");
					bundle.putString("url", param.getString("url"));
					url = param.getString("url");
					if (param.has("orderNoStatus"))
						orderNoStatus = param.getInt("orderNoStatus");
				}

				Intent i = new Intent(getActivity(),
						CowayCustomWebviewActivity.class);

				i.putExtra("url", url);
				i.putExtra("orderNoStatus", orderNoStatus);
				i.putExtra("callback", callbackName);
				// The answer arrives later through onActivityResult with this same code.
				startActivityForResult(i, this.requestCode);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			JSONObject res = null;
			try {
				res = AppUtils.buildErrorResponse(requestObject, e.getMessage());
				callback.deliver("error", "", res);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for any other request code only reach super.
		if (requestCode == this.requestCode) {
			JSONObject json = null;
			try {
				if (null != callbackName) {
					// Only a "close" result produces a callback; any other type is dropped without
					// a reply.
					if (data.getStringExtra("type").equalsIgnoreCase("close")) {
						json = new JSONObject();
						json.put("result", true);
						json.put("type", "close");

						callback.deliver("callback", callbackName, json);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				JSONObject res = null;
				try {
					res = AppUtils.buildErrorResponse(requestObject,
							e.getMessage());
					callback.deliver("error", "", res);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

}
