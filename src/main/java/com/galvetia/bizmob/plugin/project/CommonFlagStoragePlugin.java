/*
 * Exposes the static JSON object SlideFragmentActivity.resultJson to the web layer as a key-value
 * store, with get, getAll and setAll operations chosen by param.type. Because the store is static,
 * values written by setAll are seen by every later call while the process lives. Some requests get
 * no callback at all: those missing param or type, those with another type, a get with an empty
 * key, and a setAll without keyValueList.
 */
package com.galvetia.bizmob.plugin.project;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.coway.iocare.base.SlideFragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonFlagStoragePlugin extends BMCPlugin {
	@Override
	public void executeRequest(JSONObject params) {

		try {
			if(params.has("param")){
				JSONObject jsonObject = params.getJSONObject("param");
				String callback = "";
				if(jsonObject.has("callback")){
					callback = jsonObject.getString("callback");
				}
				if(jsonObject.has("type")){
					String type = jsonObject.getString("type");
					String key ="";
					if(jsonObject.has("key")){
						key = jsonObject.getString("key");
					}
					if(jsonObject.has("value")){
						jsonObject.getString("value");
					}
					JSONObject resultObject = new JSONObject();
					if(type.equals("get")){
						// Example: if key flagA is present, the reply is result true with its
						// value as a string. If it is absent, the reply is result false, a message
						// naming the key and an empty value.
						if(key != null && key.length() > 0){
							if(SlideFragmentActivity.resultJson.has(key)){
								String resultValue = SlideFragmentActivity.resultJson.getString(key);
								resultObject.put("result", true);
								resultObject.put("resultMessage", "");
								resultObject.put("value", resultValue);
							}else{
								resultObject.put("result", false);
								resultObject.put("resultMessage", "The key '"+key+"' does not exist.");
								resultObject.put("value", "");
							}
							this.callback.deliver("callback", callback, resultObject);
						}
					}else if(type.equals("getAll")){
						resultObject.put("result", true);
						resultObject.put("resultMessage", "");
						// The whole store is returned under value.
						resultObject.put("value", SlideFragmentActivity.resultJson);
						this.callback.deliver("callback", callback, resultObject);
					}else if(type.equals("setAll")){
						if(jsonObject.has("keyValueList")){
							JSONArray jsonArray = jsonObject.getJSONArray("keyValueList");
							if(jsonArray!=null){
								// Entries are written in order, so a repeated key keeps its last
								// value. An entry missing key or value throws, which leaves the
								// earlier entries stored and sends no callback.
								for (int index = 0; index < jsonArray.length(); index++) {
									JSONObject commonCodeObject = jsonArray.getJSONObject(index);
									String commonCodeKey = commonCodeObject.getString("key");
									String commonCodeValue = commonCodeObject.getString("value");
									AppLogger.debug("CommonFlagStoragePlugin", "commonCodekey :: " + commonCodeKey + ", commonCodeValue :: " + commonCodeValue);
									SlideFragmentActivity.resultJson.put(commonCodeKey, commonCodeValue);
								}
								resultObject.put("result", true);
								resultObject.put("resultMessage", "");
							}else{
								resultObject.put("result", false);
								resultObject.put("resultMessage", "The data is empty.");
							}
							this.callback.deliver("callback", callback, resultObject);
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
