/*
 * Shows, updates and dismisses the host's progress dialogs for the web layer and replies at once.
 * executeRequest reads every optional key, dispatches SHOW_PROGRESS, DISMISS_PROGRESS or
 * UPDATE_PROGRESS, and then always delivers result true with the request's param echoed as data,
 * before the posted UI work has run. type selects the dialog: "progress" uses the alert dialog,
 * "progress_bar" the progress dialog, and any other value the alert dialog with a default
 * please-wait text.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.ProgressDialog;

import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native layer Progress Plugin
 */
public class ProgressPlugin extends BMCPlugin {

	private final String idKey = "id";
	/**
	 * Kept as a field, so a request without a callback key reuses the name from the previous
	 * request; it starts empty.
	 */
	String callbackName = "";

	@Override
	public void executeRequest(final JSONObject object) {
		JSONObject result_data = new JSONObject();
		try {
			String id = object.getString(idKey);
			String type = "";
			String title = "";
			String message = "";
			int percent = 0;
			JSONObject param = object.getJSONObject("param");
			// Echoed back as data; if param is missing this stays an empty object and the reply
			// still reports true.
			result_data = param;
			
			if (param.has("type")) {
				type = param.getString("type");
			}
			if (param.has("title")) {
				title = param.getString("title");
			}
			if (param.has("message")) {
				message = param.getString("message");
			}
			if (param.has("callback")) {
				callbackName = param.getString("callback");
			}
			if (param.has("percent")) {
				percent = param.getInt("percent");
			}

			if (id.equals("SHOW_PROGRESS")) {
				showProgress(type, title, message);
			} else if (id.equals("DISMISS_PROGRESS")) {
				dismissProgress(type);
			} else if(id.equals("UPDATE_PROGRESS")){
				updateProgress(percent);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		JSONObject result = new JSONObject();
		try {
			result.put("result", true); // Success of failure
			result.put("data", result_data); // Return data
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Delivery does not depend on which id ran, or on whether any id matched at all.
		if (callback != null) {
			callback.deliver("callback", callbackName, result);
		}
		
	}

	private void showProgress(final String type, final String title,
			final String message) throws Exception {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (type.equals("progress")) {
					if (getAlertDialog() != null) {
						getAlertDialog().setTitle(title);
						((ProgressDialog)getAlertDialog()).setMessage(message);
						getAlertDialog().show();
					}
				} else if (type.equals("progress_bar")) {
					// The bar is reset to 0 on every show so a new run does not start from the
					// last percent.
					if (getProgressDialog() != null) {
						getProgressDialog().setTitle(title);
						((ProgressDialog)getProgressDialog()).setMessage(message);
						((ProgressDialog)getProgressDialog()).setProgress(0);
						getProgressDialog().show();
					}
				} else {
					if (getAlertDialog() != null) {
						getAlertDialog().setTitle("");
						((ProgressDialog)getAlertDialog()).setMessage(getActivity().getString(ResourceUtil.getStringId(getActivity(), "pleaseWait")));
						getAlertDialog().show();
					}
				}

			}
		});
	}

	private void dismissProgress(final String type) throws Exception {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (type.equals("progress")) {
					if (getAlertDialog() != null) {
						getAlertDialog().dismiss();
					}
				} else if (type.equals("progress_bar")) {
					// Reset before dismissing as well, so the bar reads 0 either way.
					if (getProgressDialog() != null) {
						((ProgressDialog)getProgressDialog()).setProgress(0);
						getProgressDialog().dismiss();
					}
				} else {
					AppLogger.debug("ProgressPlugin", "else in");
					if (getAlertDialog() != null) {
						AppLogger.debug("ProgressPlugin", "dismiss in");
						getAlertDialog().dismiss();
					}
				}
			}
		});
	}
	
	private void updateProgress(final int percent){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Updates are ignored unless the bar dialog is showing, so a percent sent while no
				// bar is up is lost; percent defaults to 0 when absent.
				if (getProgressDialog() != null) {
				   if(getProgressDialog().isShowing()){					   
					   ((ProgressDialog)getProgressDialog()).setProgress(percent);
				   }	   
				}
			}
		});
	}
}
