/*
 * Arms an NFC tag read: callback, readList and pluginId from options.param are echoed into a
 * result, a ReadParams goes to NfcManager, and foreground dispatch is enabled. The callback fires
 * at once with result true, before any tag is seen.
 */
package com.galvetia.bizmob.plugin.project.nfc;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.util.module.NfcManager;
import com.galvetia.bizmob.util.module.ReadParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 * NFC 읽기
 * </pre>
 */
public class NfcTaggingReadPlugin extends BMCPlugin {

	private final String tag = getClass().getSimpleName();

	private String paramKey = "param";
	private String callbackKey = "callback";
	private String readListKey = "readList";
	private String writeValuesKey = "writeValues";
	private String barcodeKey = "barcode";
	private String pluginIdKey = "pluginId";

	@Override
	protected void executeRequest(JSONObject options) {

		JSONObject resultObject = new JSONObject();
		JSONArray readArray = new JSONArray();
		JSONArray writeArray = new JSONArray();

		try{
			String callbackName = options.getJSONObject(paramKey).getString(callbackKey);
			JSONArray readList = options.getJSONObject(paramKey).getJSONArray(readListKey);
			String pluginId = options.getJSONObject(paramKey).getString(pluginIdKey);

			resultObject.put("pluginId", pluginId);
			resultObject.put("result", true);
			resultObject.put(callbackKey, callbackName);
			// readList here is the caller's requested list, not data read from a tag.
			resultObject.put(readListKey, readList); // 읽어온 데이터

			// Only NFC_TAGGING_READ_EX adds writeValues (required) and barcode (optional, default
			// noUse), which switches dispatch to readWrite mode.
			if(pluginId.equals("NFC_TAGGING_READ_EX")){
				JSONArray writeValues = options.getJSONObject(paramKey).getJSONArray(writeValuesKey);
				String barcode = options.getJSONObject(paramKey).has(barcodeKey) ? options.getJSONObject(paramKey).getString(barcodeKey) : "noUse";
				resultObject.put(writeValuesKey, writeValues);
				resultObject.put(barcodeKey, barcode);
			}
			// Arms the read (or read then write) that the next tag held to the phone completes.
			NfcManager.getInstance((BMCFragment) getFragment());
			// For plain reads optJSONArray gives null and optString gives an empty string, since
			// neither key was added.
			NfcManager.setReadParams(new ReadParams(readList, callbackName, true, resultObject.optJSONArray(writeValuesKey), resultObject.optString(barcodeKey)));
			NfcManager.enableForegroundDispatch(resultObject.has(writeValuesKey) ? "readWrite" : "read");
			callback.deliver("callback", callbackName, resultObject);
		}catch(Exception e){
			// Any failure, such as a missing key, is only logged and no callback is delivered.
			e.printStackTrace();
		}
	}
}
