/*
 * Checks that NFC exists and is switched on, delivering {result, err_message} to the callback
 * named in options.param; result is true only for a present, enabled adapter.
 */
package com.galvetia.bizmob.plugin.project.nfc;

import android.nfc.NfcAdapter;
import android.os.Build;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.image.ResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * Nfc 액티비티 및 상태 체크
 * </pre>
 */
public class NfcStatusPlugin extends BMCPlugin {

	private NfcAdapter nfcAdapter;

	private String paramKey = "param";
	private String callbackKey = "callback";

	@Override
	protected void executeRequest(JSONObject options) {

		int sdk = Build.VERSION.SDK_INT;
		boolean isEnabled = false;
		String msg = "";

		try{
			JSONObject resultObject = new JSONObject();
			// A missing param or callback throws JSONException, which is only logged, so no
			// callback is delivered.
			JSONObject paramObject = options.getJSONObject(paramKey);
			String callbackName = paramObject.getString(callbackKey);
			// NFC 장치 유무 판단
			if(sdk >= Build.VERSION_CODES.GINGERBREAD_MR1){
				// On API 10 and later a device with no adapter yields result false with an empty
				// err_message, since neither message branch runs.
				nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity().getApplicationContext());
				// NFC 장치가 있으면서
				if(nfcAdapter != null){
					// NFC 기능이 켜져 있을 때
					if(nfcAdapter.isEnabled()){

						isEnabled = true;
					} else{

						int msgId = ResourceUtil.getStringId(getActivity(), "nfc_off");
						msg = getActivity().getString(msgId);
					}
				}
			} else{
				// Below API 10 the not_supported_nfc resource text is returned.
				int msgId = ResourceUtil.getStringId(getActivity(), "not_supported_nfc");
				msg = getActivity().getString(msgId);
			}
			resultObject.put("result", isEnabled);
			resultObject.put("err_message", msg);
			callback.deliver("callback", callbackName, resultObject);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
}
