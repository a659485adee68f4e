/*
 * Turns off NFC foreground dispatch through NfcManager and reports {result, callback} to the page,
 * with result false if disabling or reporting throws.
 */
package com.galvetia.bizmob.plugin.project.nfc;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.util.module.NfcManager;

import org.json.JSONObject;

/**
 * <pre>
 * NFC 태깅 정지
 * </pre>
 */
public class NfcTaggingStopPlugin extends BMCPlugin {

	private final String tag = getClass().getSimpleName();

	private String paramKey = "param";
	private String callbackKey = "callback";

	@Override
	protected void executeRequest(JSONObject options) {

		try {
			JSONObject resultObject = new JSONObject();

			// Without a callback in param, the literal name callback is used.
			String callbackName = callbackKey;

			// 콜백명 오는경우 있음
			if(options.getJSONObject(paramKey).has(callbackKey)){
				callbackName = options.getJSONObject(paramKey).getString(callbackKey);
			}

			// 디스패치 해지
			NfcManager.getInstance((BMCFragment) getFragment()).disableForegroundDispatch();

			// 설정 완료
			resultObject.put("result", true);
			resultObject.put("callback", callbackName);

			callback.deliver("callback", callbackName, resultObject);

		}catch(Exception e){
			e.printStackTrace();
			try{
				// The failure report re-reads callback with getString, so it is delivered only
				// when param holds an explicit callback; otherwise the second exception is just
				// logged.
				String callbackName = options.getJSONObject(paramKey).getString(callbackKey);
				JSONObject resultObject = new JSONObject();
				resultObject.put("result", false);
				resultObject.put("callback", callbackName);
				callback.deliver( "callback", callbackName, resultObject);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
	}
}
