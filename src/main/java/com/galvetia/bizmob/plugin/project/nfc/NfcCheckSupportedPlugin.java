/*
 * Reports whether the device has an NFC adapter by delivering {result: true or false} to the
 * callback named in options.param.
 */
package com.galvetia.bizmob.plugin.project.nfc;

import android.nfc.NfcAdapter;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcCheckSupportedPlugin extends BMCPlugin{

	private JSONObject paramObject = new JSONObject();
	private String callbackName = "";

	private NfcAdapter nfcAdapter = null;
	private JSONObject resultObject = new JSONObject();

	@Override
	protected void executeRequest(JSONObject options) {
		try{

			// Fields persist across calls, so with no param the previous paramObject (initially
			// empty) is read again.
			if(options.has("param")){
				paramObject = options.getJSONObject("param");
			}

			if(paramObject.has("callback")){
				callbackName = paramObject.getString("callback");
			}

			nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity().getApplicationContext());
			resultObject.put("result", nfcAdapter != null);
			callback.deliver("callback", callbackName, resultObject);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
}
