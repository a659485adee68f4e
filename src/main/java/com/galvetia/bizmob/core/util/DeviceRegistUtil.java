/*
 * Keeps device-registration state in the app's shared preferences and builds the registration
 * request sent to the server. isDeviceRegistered reads the DEVICE_REGIST entry that
 * saveDeviceRegistration writes, so any non-empty saved string counts as registered.
 * saveDeviceInfo stores DEVICE_TYPE and MANUAL_NUMBER in the same preferences. Every method looks
 * the preferences up through BMCManager.getPrefs with BMCInit.appContext at call time.
 */
package com.galvetia.bizmob.core.util;

import android.content.SharedPreferences;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The util class for supporting device registration functionality.
 */

public class DeviceRegistUtil {
	
	/**
	 * Check whether device registered or not.
	 * 
	 * @return boolean
	 */
	public static boolean isDeviceRegistered() {
		boolean result = false;
		
		// Retrieve user registered.
		SharedPreferences defPreference = BMCManager.getPrefs(BMCInit.appContext);
		String key = "DEVICE_REGIST";
		String value = defPreference.getString(key, "");
		
		// A missing key and a saved empty string both read as unregistered; saving null through
		// putString removes the key, so that counts as unregistered too.
		if (value.equals("")) {
			// If no registered user, return is valid false.
			result = false;
		}
		else {
			// If has registered user, return is valid true.
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Save information of the device registration.
	 */
	public static void saveDeviceRegistration(String registStr) {
		
		// Save device registration value to local storage.
		SharedPreferences defPreference = BMCManager.getPrefs(BMCInit.appContext);
		String key = "DEVICE_REGIST";
		String value = registStr;
		// commit writes synchronously and returns whether it succeeded; the result is ignored
		// here.
		defPreference.edit().putString(key, value).commit();
		
	}
	
	/**
	 * Save information of the device type and manual number.
	 */
	public static void saveDeviceInfo(String deviceType, String manualNumber) {
		
		// Save device type and manual number to local storage.
		SharedPreferences defPreference = BMCManager.getPrefs(BMCInit.appContext);
		String key = "DEVICE_TYPE";
		String value = deviceType;
		// Each key is committed in its own edit, so if the second commit fails the device type
		// stays stored without the manual number.
		defPreference.edit().putString(key, value).commit();
		
		key = "MANUAL_NUMBER";
		value = manualNumber;
		defPreference.edit().putString(key, value).commit();
	}
	
	/**
	 * Build the device registration request.
	 * 
	 * @return the JSONObject
	 */
	public static JSONObject buildDeviceRegistRequest(String telno, String manNo, String deviceId) {
		JSONObject requestObj = null;
		try {
			// Starting from null, addHeader creates the envelope, and each addBodyString adds to
			// the same body object, giving a header plus a body with phone_number, auth_no and
			// device_id; a null argument becomes an empty string.
			requestObj = JsonUtil.addHeader(requestObj, "ZZ0005", "1");
			requestObj = JsonUtil.addBodyString(requestObj, "phone_number", telno);
			requestObj = JsonUtil.addBodyString(requestObj, "auth_no", manNo);
			requestObj = JsonUtil.addBodyString(requestObj, "device_id", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppLogger.info("DeviceRegistUtil", requestObj.toString());
		return requestObj;
	}
	
}
