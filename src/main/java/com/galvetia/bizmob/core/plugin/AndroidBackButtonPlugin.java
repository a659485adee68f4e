/*
 * Sets the back-key flag of the hosting fragment from the call's useBackEvent value, choosing the
 * popup flag while a popup is open and the fragment flag otherwise.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.fragment.WebFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 어플리케이션에서 Back Key 입력을 받을수있는 플러그인
 * Back Key 입력에 대한 플랫폼의 기본 동작 여부 설정 기능 (이벤트를 커스터마이징하는 경우 기본 동작을 막아야 함)
 */
public class AndroidBackButtonPlugin extends BMCPlugin {
	@Override
	public void executeRequest(JSONObject args) {
		try {
			//plugin id
			final String id = "HARDWARE_BACKBUTTON";
			boolean useBackEvent = false;
			String input = args.getString("id");
			// An id other than HARDWARE_BACKBUTTON, or a missing param, leaves useBackEvent false,
			// so the call then clears the flag.
			if(input.equals(id)){
				if(args.has("param")){
					JSONObject param = args.getJSONObject("param");
					useBackEvent = param.getBoolean("useBackEvent");
				}
			}
			
			if(getFragment() != null){
				if (((WebFragment)getFragment()).popupOpen)
					((WebFragment)getFragment()).popupBackHandler = useBackEvent;
				else
					((BMCFragment)getFragment()).hasBackHandler = useBackEvent;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
