/*
 * Builds the message envelope for server requests: a JSON object holding a header object and a
 * body object. Each add method returns the object it was given, or a new one when given null, so
 * calls can be chained starting from null. Setting the same key again overwrites it. The map
 * methods flatten shared-preference entries into a JSON object of string values, encrypting each
 * value through CryptoUtil when AppConfig.encryptPrefs is set.
 */
package com.galvetia.bizmob.core.util;

import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.log.AppLogger;

/**
 * The JsonUtil class.
 */

public class JsonUtil {
	
	/**
	 * Method addHeader.<br>
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject addHeader(JSONObject json, String trxCode, String loginSessionId) throws JSONException {
		// Passing null starts a new envelope; otherwise an existing header is reused and its
		// fields overwritten, so two calls leave one header holding the later trcode.
		if (json == null) {
			json = new JSONObject();
		}
		try {
			JSONObject head = null;
			if (json.has("header")) {
				head = json.getJSONObject("header");
			} else {
				head = new JSONObject();
				json.put("header", head);
			}
			head.put("login_session_id", loginSessionId);
			head.put("trcode", trxCode);

			// Besides the caller's code and session id, every header is reset to fixed defaults: a
			// true result, empty error and info texts, and is_cryption false.
			head.put("message_version", "1.0.1");
			head.put("result", true);
			head.put("error_code", "");
			head.put("error_text", "");
			head.put("info_text", "");
			head.put("is_cryption", false);
		} catch (JSONException e) {
			// Printed and rethrown, so callers still see the failure.
			e.printStackTrace();
			throw e;
		}

		return json;
	}

	/**
	 * Method addBodyString.<br>
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject addBodyString(JSONObject json, String key, String value) throws JSONException {
		if (json == null) {
			json = new JSONObject();
		}
		try {
			JSONObject body = null;
			if (json.has("body")) {
				body = json.getJSONObject("body");
			} else {
				body = new JSONObject();
				json.put("body", body);
			}
			// A null value is stored as an empty string so the key stays present in the body.
			body.put(key, (value == null) ? "" : value);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}

		return json;
	}

	/**
	 * Method addBodyInt.<br>
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject addBodyInt(JSONObject json, String key, int value) throws JSONException {
		if (json == null) {
			json = new JSONObject();
		}
		try {
			JSONObject body = null;
			if (json.has("body")) {
				body = json.getJSONObject("body");
			} else {
				body = new JSONObject();
				json.put("body", body);
			}
			body.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}

		return json;
	}

	/**
	 * Method addBodyBoolean.<br>
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject addBodyBoolean(JSONObject json, String key, boolean value) throws JSONException {
		if (json == null) {
			json = new JSONObject();
		}
		try {
			JSONObject body = null;
			if (json.has("body")) {
				body = json.getJSONObject("body");
			} else {
				body = new JSONObject();
				json.put("body", body);
			}
			body.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}

		return json;
	}

	/**
	 * Method mapToJson.<br>
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject mapToJson(Map<?, ?> map) throws JSONException {
		JSONObject jobj = new JSONObject();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Every value is stored as its toString, so numbers and booleans from preferences
			// become strings, e.g. 5 becomes "5"; a null key or value throws NullPointerException.
			jobj.put(entry.getKey().toString(), entry.getValue().toString());
			// Entries are logged only while the AppLogger level is below 3.
			if (AppLogger.level < 3)
				AppLogger.info("JsonUtil", entry.getKey() + " : " + entry.getValue());
		}
		return jobj;
	}

	/**
	 * Method preferencesToJson.<br>
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject preferencesToJson(SharedPreferences preferences) throws JSONException {
		Map<String, ?> map = null;
		// Both branches read every entry; only the conversion differs.
		if (AppConfig.encryptPrefs) {
			map = preferences.getAll();
			return encryptedMapToJson(map);
		} else {
			map = preferences.getAll();
			return mapToJson(map);
		}
	}

	/**
	 * Method encryptedMapToJson.<br>
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject encryptedMapToJson(Map<?, ?> map) throws JSONException {
		String encrypted = null;
		JSONObject jObj = new JSONObject();

		for (Map.Entry<?, ?> entry : map.entrySet()) {
			encrypted = entry.getValue().toString();
			try {
				// The key is the key part joined to itself, so in encryptAes the first 16
				// characters of that doubled string also serve as the IV.
				encrypted = CryptoUtil.encryptAes(BMCManager.getInstance().getDataStore().getKeyPart()
						+ BMCManager.getInstance().getDataStore().getKeyPart(), encrypted);
			} catch (Exception e) {
				e.printStackTrace();
				// An entry that fails to encrypt is skipped instead of aborting, so the result can
				// lack keys that the map holds.
				continue;
			}
			jObj.put(entry.getKey().toString(), encrypted);

			if (AppLogger.level < 3)
				AppLogger.info("JsonUtil", entry.getKey() + " : " + entry.getValue());
		}
		return jObj;
	}

}
