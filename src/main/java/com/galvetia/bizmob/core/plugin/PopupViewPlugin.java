/*
 * Opens and closes a popup page inside the hosting WebFragment on request from the web layer.
 * executeRequest routes SHOW_POPUP_VIEW and DISMISS_POPUP_VIEW by id and ignores other ids.
 * Showing resolves a pixel size for each side, either from an explicit width or height or, when
 * that is absent or not positive, from a percentage of the screen via computePercentSize, then
 * forwards target page, size and a message object to WebFragment.showPopup. Dismissal hands an
 * optional callback name and message data to WebFragment.closePopup.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.galvetia.bizmob.core.view.fragment.WebFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native layer Popup View Plugin class
 */
public class PopupViewPlugin extends BMCPlugin {

	/**
	 * Overwritten by each show or dismiss call and only read within that same call.
	 */
	private JSONObject param;

	@Override
	public void executeRequest(JSONObject object) {
		try {
			if (object.getString("id").equals("SHOW_POPUP_VIEW")) {
				showPopup(object);
			} else if (object.getString("id").equals("DISMISS_POPUP_VIEW")) {
				dismissPopup(object);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showPopup(JSONObject object){
		try {
			
			param = object.getJSONObject("param");

			String targetPage = param.getString("target_page");
			int width = 0;
			int height = 0;
			if(param.has("width")){
				width = param.getInt("width");
			}
			if(param.has("height")){
				height = param.getInt("height");
			}
			// A non-positive explicit size falls back to the percent key, which is then required
			// and must parse as an integer string; otherwise the exception aborts the show.
			if (width <= 0) {
				int widthPercent = Integer.valueOf(param.getString("width_percent"));
				width = computePercentSize("width", widthPercent);
			}
			if (height <= 0) {
				int heightPercent = Integer.valueOf(param.getString("height_percent"));
				height = computePercentSize("height", heightPercent);
			}

			// The forwarded message starts as the caller's message object, or empty, and gains the
			// orientation and acceleration flags so the popup page receives them together.
			JSONObject message = new JSONObject();
			if(param.has("message"))
				message = param.getJSONObject("message");

			if (param.has("base_size_orientation")) {
				String baseSizeOrientation = param.getString("base_size_orientation");
				message.put("base_size_orientation", baseSizeOrientation);				
			}

			if (param.has("hardware_accelator")) {
				boolean isUseAccelator = param.getBoolean("hardware_accelator");
				message.put("hardware_accelator", isUseAccelator);				
			}
			
			if(getHost() != null){
				WebFragment webFragment = (WebFragment)getHost();
				// Only one popup at a time: a show request while popupOpen is set is dropped
				// without any reply.
				if(!webFragment.popupOpen){
					webFragment.showPopup(targetPage, width, height, message, false, false);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissPopup(JSONObject object){
		try {
			param = object.getJSONObject("param");
			// Defaults are passed on when the keys are absent: an empty callback name and null
			// data.
			String callback = "";
			JSONObject data = null;
			
			if(param.has("message"))
				data = param.getJSONObject("message");
			
			if(param.has("callback"))
				callback = param.getString("callback");
			
			if(getHost() != null){				
				((WebFragment)getFragment()).closePopup(callback, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compute the suitable display size from percentage.
	 * 
	 * @param dimension "width" or "height"
	 * @param percent the percent
	 * @return the size
	 */
	@SuppressWarnings("deprecation")
	private int computePercentSize(String dimension, int percent) {
		int width = 0;
		int height = 0;
		
		final Configuration config = getActivity().getResources().getConfiguration();
		
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		Integer api = Build.VERSION.SDK_INT;
		// Below this level the raw Display size is used, with no band subtracted.
		if (api < Build.VERSION_CODES.HONEYCOMB_MR2) {//H/W version
			if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
				width = display.getWidth();
				height = display.getHeight();
			}else{
				width = display.getHeight();
				height = display.getWidth();
			}
		} else {//S/W version - action bar
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final float scale = getActivity().getResources().getDisplayMetrics().density;
			int actionBarHeight = (int)Math.ceil(25 * scale);
			
			if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
				width = metrics.widthPixels;
				height = metrics.heightPixels - actionBarHeight;
			}else{
				width = metrics.heightPixels - actionBarHeight;
				height = metrics.widthPixels;
			}
		}
		
		int retValue = 0;
		
		if (dimension.equals("width")) {							
			retValue = width * percent / 100;
		} else if(dimension.equals("height")) {
			retValue = height * percent / 100;
		}
		return retValue;
	}
}
