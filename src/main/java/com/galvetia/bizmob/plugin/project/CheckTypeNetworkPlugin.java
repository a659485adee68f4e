/*
 * Waits for a configurable delay, then reports the active network's link type and whether an HTTP
 * GET to a configurable address succeeds. executeRequest overrides the default delay, address and
 * timeouts from param, sleeps, and looks up the active network. It then calls
 * checkInternetConnection, which reads the checkUrl and timeout fields just set. The probe result
 * is reported for any active network, and unrecognised types are named none. Settings given in one
 * call stay in the fields for later calls.
 */
package com.galvetia.bizmob.plugin.project;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckTypeNetworkPlugin extends BMCPlugin {
	public static String logTag = "CheckNetworkPlugin";
	private String callbackName = "";
	private boolean connected = false;
	/**
	 * Default wait in milliseconds before checking, 20 seconds.
	 */
	private int delayTime = 20000;
	private int connectionTimeout = 6000;
	private int readTimeout = 6000;
	private String checkUrl = "http://www.google.com";
	private String mobileNetworkType = "mobile network";
	private String wifiType = "wifi";
	private String tabletWifiType = "tablet wifi";
	private String noneType = "none";
	@Override
	protected void executeRequest(JSONObject args) {
		JSONObject result = new JSONObject();
		try {
			JSONObject param = args.getJSONObject("param");
			if(param.has("callback")){callbackName = param.getString("callback");}
			if(param.has("delayTime")){delayTime = param.getInt("delayTime");}
			if(param.has("checkUrl")){checkUrl = param.getString("checkUrl");}
			if(param.has("connection_Timeout")){connectionTimeout = param.getInt("connection_Timeout");}
			if(param.has("read_Timeout")){readTimeout = param.getInt("read_Timeout");}
			// Blocks the current thread for delayTime milliseconds. With the defaults, a call
			// takes 20 s plus up to the two 6 s timeouts.
			Thread.sleep(delayTime);
	        /* Network Connection Check */
			ConnectivityManager connManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo info = connManager.getActiveNetworkInfo();

			if (info != null) {
				try {
					// The probe runs before the type is examined, so the result does not depend on
					// the link type.
					connected = checkInternetConnection();
					if(info.getType() == ConnectivityManager.TYPE_WIFI){
						result.put("type", wifiType);
					}else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
						result.put("type", mobileNetworkType);
					}else if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
						result.put("type", tabletWifiType);
					}else {
						result.put("type", noneType);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result.put("type", noneType);
				}finally{
					result.put("result", connected);
					callback.deliver("callback", callbackName, result);
				}
			}else {
				// With no active network, no probe runs; connected is reported as it stands, with
				// type none.
				result.put("result", connected);
				result.put("type", noneType);
				callback.deliver("callback", callbackName, result);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns true only for a 200 status from checkUrl; other statuses and all exceptions give
	 * false.
	 */
	private boolean checkInternetConnection() {
		// make GET request to the given URL
		HttpGet con = new HttpGet(checkUrl);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse response;
		try {
			Log.d(logTag, "Checking network connection...");
			response = httpClient.execute(con);
			// if we dont get a valid response, return false
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.d(logTag,"Connection OK");
				return true;
			}else {
				return false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}
}
