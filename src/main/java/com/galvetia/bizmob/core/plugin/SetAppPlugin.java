/*
 * Forwards SET_APP parameters to the host on the handler thread: a fragment host gets them through
 * WebFragment.setLayout unless a popup is open, and any other host through
 * BMCActivity.onJsonMessage while it is not finishing. The host type is checked again when the
 * posted runnable runs, and the param field is read at that time too, so a later request can
 * replace it first.
 */
package com.galvetia.bizmob.core.plugin;

import android.support.v4.app.Fragment;

import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.fragment.WebFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin that hands the SET_APP parameters to the current fragment or activity.
 */
public class SetAppPlugin extends BMCPlugin {

	private JSONObject param;

	@Override
	public void executeRequest(final JSONObject object) {

		try {

			String id = object.getString("id");
			if (object.has("param")) {

				param = object.getJSONObject("param");

				if (id.equals("SET_APP") && getHost() != null) {
					if(getHost() instanceof Fragment) {
						if(((WebFragment) getFragment()).popupOpen == false) {
							applySetting();
						}
					} else {
						applySetting();
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void applySetting() throws JSONException {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if(getHost() instanceof Fragment){
					if(getFragment() != null) {
						((WebFragment)getFragment()).setLayout(param);
					}
				} else if(getActivity() != null && getActivity().isFinishing() == false){
					((BMCActivity)getActivity()).onJsonMessage(param);
				}
			}
		});
	}
}
