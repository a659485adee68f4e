/*
 * Writes and removes key/value settings in the session for four request ids. executeRequest picks
 * the operation from "id". Each operation reads "param.data" and calls the matching session method
 * once per entry. Unknown ids and requests without "param" do nothing, and every JSON failure ends
 * up logged in executeRequest.
 */
package com.galvetia.bizmob.core.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoragePlugin extends BMCPlugin {
	private final String idKey = "id";
	private final String paramKey = "param";
	private final String dataKey = "data";
	private final String keyKey = "key";
	private final String valueKey = "value";
	/**
	 * Overwritten by each operation with that request's "param" object. It is not read between
	 * calls.
	 */
	private JSONObject params;

	@Override
	public void executeRequest(JSONObject req) {
		String id = "";
		try {
			id = req.getString(idKey);
			if (id.equals("SET_FSTORAGE")) {
				setFStorage(req);
			} else if (id.equals("SET_MSTORAGE")) {
				setMStorage(req);
			} else if (id.equals("REMOVE_FSTORAGE")) {
				removeFStorage(req);
			} else if (id.equals("REMOVE_MSTORAGE")) {
				removeMStorage(req);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * "data" must be an array of objects with "key" and "value". Both are converted with toString,
	 * so a numeric value 5 is stored as "5".
	 */
	private void setFStorage(JSONObject req) throws JSONException {
		if ( req.has(paramKey) ) {
			this.params = req.getJSONObject(paramKey);
			JSONArray dataList = params.getJSONArray(dataKey);
			// Entries are applied one at a time. A malformed entry throws after the earlier ones
			// have already been written.
			for (int idx = 0; idx < dataList.length(); idx++) {
				String key = dataList.getJSONObject(idx).get(keyKey).toString();
				String value = dataList.getJSONObject(idx).get(valueKey)
						.toString();
				// Differs from setMStorage only in calling putSetting instead of saveSetting.
				getSession().putSetting(key, value);
			}
		}

	}

	private void setMStorage(JSONObject req) throws JSONException {
		if ( req.has(paramKey) ) {
			this.params = req.getJSONObject(paramKey);
			JSONArray dataList = params.getJSONArray(dataKey);
			for (int idx = 0; idx < dataList.length(); idx++) {
				String key = dataList.getJSONObject(idx).get(keyKey).toString();
				String value = dataList.getJSONObject(idx).get(valueKey)
						.toString();
				getSession().saveSetting(key, value);
			}
		}

	}

	/**
	 * Here "data" is a plain array of keys, each converted with toString, for example ["a", 3]
	 * removes "a" and "3".
	 */
	private void removeFStorage(JSONObject req) throws JSONException {
		if ( req.has(paramKey) ) {
			this.params = req.getJSONObject(paramKey);
			JSONArray dataList = params.getJSONArray(dataKey);
			for (int idx = 0; idx < dataList.length(); idx++) {
				String key = dataList.get(idx).toString();
				getSession().deleteSetting(key);
			}
		}

	}

	/**
	 * Same as removeFStorage, but calls removeSetting instead of deleteSetting.
	 */
	private void removeMStorage(JSONObject req) throws JSONException {
		if ( req.has(paramKey) ) {
			this.params = req.getJSONObject(paramKey);
			JSONArray dataList = params.getJSONArray(dataKey);
			for (int idx = 0; idx < dataList.length(); idx++) {
				String key = dataList.get(idx).toString();
				getSession().removeSetting(key);
			}
		}
	}

}
