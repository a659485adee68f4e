/*
 * Reports whether the device has a GPS feature: executeRequest reads an optional callback name
 * from the request's "param" object, asks the activity's package manager for the GPS location
 * feature, and stores the answer under "result" in a JSON object that is then delivered through
 * the inherited callback.
 */
package com.galvetia.bizmob.plugin.project.gps;

import android.content.pm.PackageManager;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONObject;

/**
 * <pre>
 * GPS 장치 유무를 확인하여 결과를 리턴
 * </pre>
 */
public class CheckGPSPlugin extends BMCPlugin{
	private static final String TAG = CheckGPSPlugin.class.toString();
	
	private JSONObject params;
	
	// callBack
	private String callbackName = "";

	// result
	private JSONObject result = new JSONObject();

	@Override
	protected void executeRequest(JSONObject json) {
		
		// get params.
		try {
			
			// params
			params = json.getJSONObject("param");

			// callback
			if (params.has("callback"))
				callbackName = params.getString("callback");
			
			// has gps?
			boolean isGPS = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

			result.put("result", isGPS);
			
		} catch (Exception e) {
			e.printStackTrace();

			// The failure result says there is no GPS and adds the exception text as error_text.
			try {
				result.put("result", false);
				result.put("error_text", e.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// Runs on both paths, so a request without "param" still gets an answer, sent to an empty
		// callback name when none was read.
		callback.deliver("callback", callbackName, result);
	}
	
}
