/*
 * Routes view-navigation requests for the host activity: pushing a new web fragment, closing the
 * current view, reloading the current web view with a new page, and driving slide menu views.
 * executeRequest picks the handler from "id". Page requests copy "param" fields into fragment
 * arguments. Menu requests act only when the activity is a BMCSlideFragmentActivity, and they run
 * their work on the handler. The service name from the request is kept in a field so that later
 * menu failures can name it in their error reports.
 */
package com.galvetia.bizmob.core.plugin;

import android.os.Bundle;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.image.ImageHelper;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewManagerPlugin extends BMCPlugin  {

	private final String callbackKey = "callback";
	private final String dataKey = "data";
	private final String targetPageKey = "target_page";
	private final String messageKey = "message";
	private final String paramKey = "param";
	/**
	 * Set by showWeb, popView and replaceWeb to their request's "param". executeRequest uses its
	 * own local copy, so this field is not read there.
	 */
	private JSONObject params;
	/**
	 * Page that replaceWeb's posted load reads when it runs. It keeps its value between requests.
	 */
	private String currentTargetPage = "";

	private String serviceName = "";
	@Override
	public void executeRequest(JSONObject req) {
		String id;
		JSONObject params;
		try {
			id = req.getString("id");
			
			params = req.getJSONObject(paramKey);
			
			// Updated only when present, so a request without "service_name" keeps the name from
			// an earlier one for error reports.
			if( req.has("service_name")) {
				serviceName = req.getString("service_name");
			}
			
			if (id.equals("SHOW_WEB")) {
				showWeb(req);
			} else if (id.equals("POP_VIEW")) {
				popView(req);
			} else if (id.equals("REPLACE_WEB")) {
				replaceWeb(req);
			}
			//slideview create
			else if(id.equals("CREATE_MENU_VIEW")){
				createMenuView(params);
			}
			//slideview show
			else if(id.equals("SHOW_MENU_VIEW")){
				showMenuView(params);
			}
			//slideview close
			else if(id.equals("CLOSE_MENU_VIEW")){
				closeMenuView(params);
			}
			//slideview sendData
			else if(id.equals("SEND_DATA_MENU_VIEW")){
				sendDataMenuView(params);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Builds the argument bundle for a new fragment from "param". The fragment is then pushed onto
	 * the BMCFragmentActivity, together with the raw params.
	 */
	private void showWeb(JSONObject req) throws JSONException {
		this.params = req.getJSONObject(paramKey);
		Bundle bundle = new Bundle();
		if ( params.has(messageKey) ) {
			JSONObject messageObject = this.params.getJSONObject(messageKey);
			// frameCount comes from message.bizMOBLayout.frameCount and defaults to 0. It is only
			// written when a message exists.
			int webViewIndex = 0;
			if( messageObject.has("bizMOBLayout") ) {
				JSONObject bizMOBLayout = messageObject.getJSONObject("bizMOBLayout");
				if( bizMOBLayout.has("frameCount")) {
					webViewIndex = bizMOBLayout.getInt("frameCount");
				}
			}
			
			bundle.putString("data", messageObject.toString());
			bundle.putInt("frameCount", webViewIndex);
		} else {
			bundle.putString("data", "");
		}
		
		

		if ( params.has(targetPageKey) ) {
			bundle.putString("target_page", this.params.getString("target_page"));
		}
		if ( params.has("orientation") ) {
			bundle.putString("orientation", this.params.getString("orientation"));
		}
		if ( params.has("callback") ) {
			bundle.putString("callback", this.params.getString("callback"));
		}
		if ( params.has("method") ) {
			bundle.putString("method", this.params.getString("method"));
		}
		if ( params.has("target_page_param") ) {
			bundle.putString("target_page_param", this.params.getJSONObject("target_page_param").toString());
		}
		if ( params.has("page_name") ) {
			bundle.putString("page_name", this.params.getString("page_name"));
		}
		if (params.has("hardware_accelator")) {
			bundle.putBoolean("hardware_accelator",	params.getBoolean("hardware_accelator"));
		}
		if ( params.has("animation") ) {
			bundle.putBoolean("animation", params.getBoolean("animation"));
		}
		if ( params.has("effect") ) {
			bundle.putString("effect", params.getString("effect"));
		}
		// fixlayer may be an object, serialized to JSON text, or any other value, stored through
		// getString.
		if(params.has("fixlayer")) {
			if(params.get("fixlayer") instanceof JSONObject) {
				bundle.putString("fixlayer", params.getJSONObject("fixlayer").toString());
			} else {
				bundle.putString("fixlayer", params.getString("fixlayer"));
			}
		}
		
		try {
			// The fragment class is whatever BMCInit.errorClass holds. Instantiation failures are
			// logged, and no fragment is pushed.
			BMCFragment bFragment = (BMCFragment) BMCInit.errorClass.newInstance();
			bFragment.setArguments(bundle);
			((BMCFragmentActivity)getActivity()).pushFragment(bFragment, params);
		} catch(InstantiationException e) {
			e.printStackTrace();
		}catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hands the params to the activity's closeView. The activity must be a BMCFragmentActivity, or
	 * the cast throws.
	 */
	private void popView(JSONObject req) throws JSONException {
		this.params = req.getJSONObject(paramKey);
		((BMCFragmentActivity) getActivity()).closeView(params);
	}

	/**
	 * Rewrites the current fragment's arguments in place and then reloads its web view. The
	 * arguments are only changed when "target_page" is given. The reload is always posted, though,
	 * so without a target page it reloads the page kept from an earlier call, which starts empty.
	 */
	private void replaceWeb(JSONObject req) throws JSONException {
		this.params = req.getJSONObject(paramKey);
		if ( params.has(targetPageKey) ) {
			currentTargetPage = params.getString(targetPageKey); 

			if ( params.has(callbackKey) ) {
				getFragment().getArguments().putString(callbackKey, params.getString(callbackKey));
			}
			if ( params.has(messageKey) ) {
				getFragment().getArguments().putString(dataKey, params.getString(messageKey)); 
			} else {
				// A missing message clears the previous data, so the new page never sees the old
				// page's message.
				getFragment().getArguments().putString(dataKey, ""); 
			}
			if ( params.has("orientation") ) {
				getFragment().getArguments().putString("orientation", params.getString("orientation")); 
			}
			getFragment().getArguments().putString("dataKey", ""); 
			if ( params.has("method") ) {
				getFragment().getArguments().putString("method", params.getString("method"));
			}
			if ( params.has("target_page_param") ) {
				getFragment().getArguments().putString("target_page_param", params.getString("target_page_param"));
			}
			if (params.has("hardware_accelator")) {
				getFragment().getArguments().putBoolean("hardware_accelator", params.getBoolean("hardware_accelator"));
			}
			// Unlike showWeb, animation and effect are always written, with false and "none" as
			// defaults, so stale values from the earlier page are replaced.
			boolean animation = false;
			if ( params.has("animation") ) {
				animation = params.getBoolean("animation");
			}
			getFragment().getArguments().putBoolean("animation", animation);
			String effect = "none";
			if ( params.has("effect") ) {
				effect = params.getString("effect");
			}
			getFragment().getArguments().putString("effect", effect);
			

		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getWebView() != null) {
					// The relative page name is resolved to a URL before loading. The load is
					// skipped when the fragment has no web view.
					getWebView().loadUrl(ImageHelper.resolveUrl(currentTargetPage));
				}
			}
		});

	}


	/**
	 * Passes the params to setupSlideView on the handler. Failures there are only logged.
	 */
	private void createMenuView(final JSONObject params){
		if(!(getActivity() instanceof BMCSlideFragmentActivity)) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					((BMCSlideFragmentActivity)getActivity()).setupSlideView(params);
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		});
	}
	private void showMenuView(final JSONObject params){
		if(!(getActivity() instanceof BMCSlideFragmentActivity)) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject messageObject = params.getJSONObject("message");
					// The speed defaults to 600 unless "message.speed" is given. "message" and
					// "target_view" are required, and a missing one is logged without opening
					// anything.
					int speed = 600;
					if (messageObject.has("speed")){
						speed = messageObject.getInt("speed");
					}
					((BMCSlideFragmentActivity)getActivity()).openSlideView(params.getString("target_view"),messageObject,speed);
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		});
	}
	/**
	 * Closes the named slide view with the request's message object. A missing key is logged only.
	 */
	private void closeMenuView(final JSONObject params){
		if(!(getActivity() instanceof BMCSlideFragmentActivity)) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				try {
					bundle.putString("message",params.getJSONObject("message").toString());
					((BMCSlideFragmentActivity)getActivity()).closeSlideView(params.getString("target_view"),params.getJSONObject("message"));
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Forwards callback name and message to the named slide view. Unlike the other menu requests,
	 * a failure here is reported back through BMCManager.
	 */
	private void sendDataMenuView(final JSONObject params){
		if(!(getActivity() instanceof BMCSlideFragmentActivity)) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				try {

					bundle.putString("callback", params.getString("callback"));
					bundle.putString("message", params.getJSONObject("message").toString());
					((BMCSlideFragmentActivity) getActivity()).sendCallback(params.getString("target_view"),params.getString("callback"),params.getJSONObject("message") );
				} catch (Exception e) {
					e.printStackTrace();
					JSONObject errorObject = new JSONObject();
					// A NullPointerException is reported as "view is null", and any other failure
					// as "error". The original params and the stored service name are included in
					// the report.
					String errorMessage = (e instanceof  NullPointerException) ? "view is null" : "error";
					try {
						errorObject.put("service_name", serviceName);
						errorObject.put("param", params);
						errorObject.put("error_message", errorMessage);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					BMCManager.getInstance().sendCallback("error", serviceName, errorObject);
				}
			}
		});
	}
}
