/*
 * Arms an NFC tag write: the parameters are echoed into a result, a WriteParams goes to NfcManager
 * and write-mode dispatch is enabled; the callback then fires at once with result true.
 */
package com.galvetia.bizmob.plugin.project.nfc;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.util.module.NfcManager;
import com.galvetia.bizmob.util.module.WriteParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 * NFC 쓰기
 * </pre>
 */
public class NfcTaggingWritePlugin extends BMCPlugin {

	private String paramKey = "param";
	private String callbackKey = "callback";
	private String writeValuesKey = "writeValues";
	private String pluginIdKey = "pluginId";

	@Override
	protected void executeRequest(JSONObject options) {

		JSONObject resultObject = new JSONObject();

		try {
			String callbackName = options.getJSONObject(paramKey).getString(callbackKey);
			// writeValues must be a JSON array; a missing or mistyped key throws and is only
			// logged, so no callback is delivered.
			JSONArray writeValues = options.getJSONObject(paramKey).getJSONArray(writeValuesKey);
			String pluginId = options.getJSONObject(paramKey).getString(pluginIdKey);

			resultObject.put("pluginId", pluginId);
			resultObject.put("result", true);
			resultObject.put(callbackKey, callbackName);
			// writeValues is returned as the caller sent it; the next tag held to the phone is written.
			resultObject.put(writeValuesKey, writeValues); // 쓴 데이터
			// The instance is fetched with this plugin's fragment before the static setter and
			// dispatch call; its return value is not kept.
			NfcManager.getInstance((BMCFragment) getFragment());
			NfcManager.setWriteParams(new WriteParams(callbackName, writeValues));
			NfcManager.enableForegroundDispatch("write");

			callback.deliver("callback", callbackName, resultObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
