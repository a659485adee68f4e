/*
 * Runs Wi-Fi commands for a web page. executeRequest copies the request's fields, asks for fine
 * location permission, and then runs handleWifiCommand, either at once or from onPermissionResult
 * once permission is granted. handleWifiCommand acts on the type field: connect, status, on, off
 * and current answer at once through callback.deliver. The list command instead registers
 * scanReceiver and starts a scan. When results arrive, sendScanResults filters them and answers by
 * loading a javascript: URL into the web view. The request fields, wifiManager and the receiver
 * are instance state shared by these paths.
 */
package com.galvetia.bizmob.plugin.project.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckAndGetFromWifitest3Plugin extends BMCPlugin {

	/**
	 * Set only when the request carries the key, so a key missing from a later request leaves the
	 * value from an earlier request in place.
	 */
	private String callbackId;
	private String type;
	private String ssid;
	private String securityType;
	private String password;
	
	private String paramKey = "param";
	private String callbackKey = "callback";
	private String typeKey = "type";
	private String ssidKey = "ssid";
	private String passwordKey = "password";
	private String securityTypeKey = "securityType";
	private String encodingTypeKey = "encodingType";
	private String serNrKey = "serNr";

	/**
	 * Taken from the application context on each request, and used by status, on, off, the scan
	 * path and the receiver.
	 */
	WifiManager wifiManager;
	private List<ScanResult> scanResults;
	private int resultCount = 0;
	private String encoding = "utf-8";
	private String serNr = "";

	boolean supplicantErrorFlag = false;
	boolean disconnectedFlag = false;
	
	public PermissionRequest permissionHelper;
	/**
	 * onPermissionResult matches this code before it acts, so answers to other permission requests
	 * are ignored.
	 */
	private final int permissionRequestCode = 225;
	
	@Override
	protected void executeRequest(JSONObject param) {
		wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try {
			// If the request has no "param" object, getJSONObject throws. The catch below only
			// prints it, and that request gets no answer.
			if(param.getJSONObject(paramKey).has(callbackKey)) callbackId = param.getJSONObject(paramKey).getString(callbackKey);
			if(param.getJSONObject(paramKey).has(typeKey)) type = param.getJSONObject(paramKey).getString(typeKey);
			if(param.getJSONObject(paramKey).has(ssidKey)) ssid = param.getJSONObject(paramKey).getString(ssidKey);
			if(param.getJSONObject(paramKey).has(passwordKey)) password = param.getJSONObject(paramKey).getString(passwordKey);
			if(param.getJSONObject(paramKey).has(securityTypeKey)) securityType = param.getJSONObject(paramKey).getString(securityTypeKey);
			if(param.getJSONObject(paramKey).has(encodingTypeKey)) encoding = param.getJSONObject(paramKey).getString(encodingTypeKey);
			if(param.getJSONObject(paramKey).has(serNrKey)) serNr = param.getJSONObject(paramKey).getString(serNrKey);

			permissionHelper = new PermissionRequest.Builder(getActivity(), permissionRequestCode, Manifest.permission.ACCESS_FINE_LOCATION)
					.withFragment(getFragment()).withPlugin(this).build();
			// A true result runs the command now. Otherwise it runs later from onPermissionResult,
			// and only if permission is granted.
			if (permissionHelper.checkAndRequest()) {
				handleWifiCommand();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == permissionRequestCode){
			// Only ACCESS_FINE_LOCATION is requested, so the first entry is its result.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				handleWifiCommand();
			} else {
				// On denial the page still gets an answer: result false, permission false, and the
				// localized "wifi_disconnect" text.
				AppLogger.debug("chekcAndGetFromWifionRequestPermissionsResult","chekcAndGetFromWifi onRequestPermissionsResult");
				JSONObject resultObj = new JSONObject();
				try {
					resultObj.put("result", false);
					resultObj.put("permission", false);
					resultObj.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(), "wifi_disconnect")));
					callback.deliver(callbackKey, callbackId, resultObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void handleWifiCommand() {
		try {
			JSONObject result = new JSONObject();
			// A null type throws here. The exception is caught below and answered with the error.
			if (type.equalsIgnoreCase("connect")) {
				WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				String networkSSID = ssid;

				WifiConfiguration wc = new WifiConfiguration();
				// WifiConfiguration expects a quoted SSID, so MyNet is stored as "MyNet". The
				// saved-network lookup below compares against the same quoted form.
				wc.SSID = "\"" + networkSSID + "\"";
				// A "wep" or "wpa" securityType takes the password as its key; any other joins an
				// open network.
				if (securityType != null && securityType.toLowerCase().contains("wep")) {
					wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					// A quoted key is read as an ASCII passphrase, not as hex digits.
					wc.wepKeys[0] = "\"" + password + "\"";
					wc.wepTxKeyIndex = 0;
				} else if (securityType != null && securityType.toLowerCase().contains("wpa")) {
					wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					wc.preSharedKey = "\"" + password + "\"";
				} else {
					wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				}

				// A return of -1 means the network was not added. The code then falls back to a
				// saved configuration with the same quoted SSID.
				int networkId = wifi.addNetwork(wc);

				if (networkId != -1) {
					// Passing true to enableNetwork lets the device drop other networks for this
					// one. Success is reported as soon as the network is enabled, not once it is
					// connected, and the return skips the shared deliver below.
					wifi.enableNetwork(networkId, true);
					result.put("result", true);
					result.put("errorMessage", "");
					callback.deliver(callbackKey, callbackId, result);
					return;
				} else {
					List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
					// If no saved SSID matches, control leaves the chain and the deliver below
					// sends an empty object, with neither result nor errorMessage.
					for (WifiConfiguration saved : list) {
						if (saved.SSID != null && saved.SSID.equals("\"" + networkSSID + "\"")) {
							wifi.disconnect();
							wifi.reconnect();
							wifi.enableNetwork(saved.networkId, true);
							result.put("result", true);
							result.put("errorMessage", "");
							callback.deliver(callbackKey, callbackId, result);
							return;
						}
					}
				}
			}  else if (type.equalsIgnoreCase("list")) {
				// The answer comes later from scanReceiver, so this return skips the deliver at
				// the end.
				startWifiScan(getActivity().getApplicationContext());
				return;

			} else if (type.equalsIgnoreCase("status")) {
				// Reports only whether Wi-Fi is switched on, not whether it is connected.
				result.put("result", this.wifiManager.isWifiEnabled());
				result.put("errorMessage", "");

			} else if (type.equalsIgnoreCase("on")) {
				// on and off report what setWifiEnabled returned, false where apps may not switch
				// Wi-Fi.
				boolean switched = true;
				if (!this.wifiManager.isWifiEnabled()) {
					switched = this.wifiManager.setWifiEnabled(true);
				}
				result.put("result", switched);
				result.put("errorMessage", "");

			} else if (type.equalsIgnoreCase("off")) {
				boolean switched = true;
				if(this.wifiManager.isWifiEnabled()) {
					switched = this.wifiManager.setWifiEnabled(false);
				}
				result.put("result", switched);
				result.put("errorMessage", "");

			} else if (type.equalsIgnoreCase("current")) {
				JSONArray resultParam = new JSONArray();
				// getConnectionInfo is looked up afresh on each call here. It returns an empty
				// object only when no WifiManager is found, so a length above zero means the four
				// keys are present.
				if(getConnectionInfo() != null && getConnectionInfo().length() > 0) {
					result.put("result", true);
					resultParam.put(getConnectionInfo());
				} else
					result.put("result", false);
				result.put("wifiList", resultParam);

			} else {
				result.put("result", false);
				// Any unrecognized type gets result false and this fixed message.
				result.put("errorMessage", "해당 Plugin의 Type가 존재 하지않습니다.");
			}
			callback.deliver(callbackKey, callbackId, result);

		} catch (Exception e) {
			e.printStackTrace();
			// The page waits for an answer, so a request that fails here (no type, or no saved
			// network list while Wi-Fi is off) still gets one.
			try {
				// String.valueOf gives the exception's class name followed by its message.
				callback.deliver(callbackKey, callbackId, new JSONObject().put("result", false).put("errorMessage", String.valueOf(e)));
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}

	/**
	 * Builds one entry for the current command: type, supplicant state, SSID and the WifiInfo
	 * text. A JSONException leaves the entry partly filled.
	 */
	private JSONObject getConnectionInfo(){
		JSONObject wifiInfo = new JSONObject();
		WifiManager wm = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wm != null){
			try {
				WifiInfo info = wm.getConnectionInfo();
				wifiInfo.put("type","WIFI");
				wifiInfo.put("state", info.getSupplicantState());
				// Android reports the SSID in quotes, so "MyNet" is sent as MyNet.
				wifiInfo.put("ssid",info.getSSID().replace("\"",""));
				wifiInfo.put("extraInfo",info.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return wifiInfo;
	}

	@SuppressLint("DefaultLocale")
	public void sendScanResults() throws JSONException {
		// The receiver is removed first so that a later scan broadcast does not send a second
		// answer to the same request.
		unregisterScanReceiver(getActivity().getApplicationContext());
		scanResults = wifiManager.getScanResults();
		AppLogger.debug("mScanResult", String.valueOf(scanResults));
		if(scanResults != null) {
			// An empty list is retried once after 5000 ms, on the thread the receiver started for
			// it.
			if (scanResults.size() == 0) {
				try {
					Thread.sleep(5000);
					scanResults = wifiManager.getScanResults();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}else{
			scanResults = wifiManager.getScanResults();
		}
		JSONArray resultArray = new JSONArray();
		JSONObject result = new JSONObject();
		for(int i=0; i<scanResults.size(); i++){
			ScanResult scanResult = scanResults.get(i);
			AppLogger.debug("result==========", String.valueOf(scanResult));
			// Keeps entries with a negative signal level, a non-empty SSID and BSSID, and a
			// frequency from 2400 to 2499 MHz. For example, 2437 is kept and 5180 is dropped.
			if (scanResult.level < 0 && !scanResult.SSID.equalsIgnoreCase("") && !scanResult.BSSID.equalsIgnoreCase("") && scanResult.frequency >= 2400 && scanResult.frequency < 2500) {
				try {
					JSONObject wifiInfo = new JSONObject();
					wifiInfo.put("ssid", scanResult.SSID);
					wifiInfo.put("bssid", scanResult.BSSID);
					// Sends the raw capabilities text, such as "[WPA2-PSK-CCMP][ESS]", and leaves
					// it to the page to read.
					wifiInfo.put("security_type", scanResult.capabilities);
					wifiInfo.put("frequency", scanResult.frequency);
					wifiInfo.put("level", scanResult.level);
					resultArray.put(wifiInfo);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		AppLogger.error("wifiList.length()===>", String.valueOf(resultArray.length()));
		if (resultArray.length() > 0) {
			result.put("result", true);
			result.put("wifiList", resultArray);
			result.put("errorMessage", "");
		} else {
			result.put("result", false);
			// With no usable networks, wifiList is an empty string rather than an empty array.
			result.put("wifiList", "");
			result.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(), "no_use_wifi")));
		}

		// callbackId is JSON-quoted and the result JSON is inlined as a JavaScript object literal.
		// loadUrl percent-decodes javascript: URLs, so each % is sent as %25 to arrive unchanged,
		// and the web view takes it on the main thread only.
		final String script = "javascript:bizMOBCore.CallbackManager.responser({callback:" + JSONObject.quote(callbackId) + "}, {message:" + result + "});";
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				getWebView().loadUrl(script.replace("%", "%25"));
			}
		});
	}

	/**
	 * Registered by startWifiScan with a filter for scan results only. The other actions it checks
	 * are handled only when they are delivered to it.
	 */
	BroadcastReceiver scanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			JSONObject result = new JSONObject();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				Runnable send = new Runnable() {
					public void run() {
						try {
							sendScanResults();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
				// An empty list waits 5 s for a second read, so it is sent from its own thread.
				List<ScanResult> results = wifiManager.getScanResults();
				if (results == null || results.isEmpty()) new Thread(send).start(); else send.run();
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// Passes the change on as an app-defined broadcast and sends nothing to the page.
				context.sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
			} else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				SupplicantState supplicantState = ((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
				switch (supplicantState) {
				case DISCONNECTED:
					disconnectedFlag = true;
					break;
				default:
					break;
				}
				// The default of -1 stands for "no error extra". Only an authentication failure
				// ends the request here.
				if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
					supplicantErrorFlag = true;
					// The receiver is dropped before answering, so no scan answer follows an
					// authentication failure. This loadUrl call runs on the thread that delivers
					// the broadcast.
					unregisterScanReceiver(getActivity().getApplicationContext());
					try {
						result.put("result", false);
						result.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(), "wifi_auth_fail")));
						getWebView().loadUrl(("javascript:bizMOBCore.CallbackManager.responser({callback:" + JSONObject.quote(callbackId) + "}, {message:" + result + "});").replace("%", "%25"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * The receiver is registered before startScan so that the results broadcast cannot arrive
	 * unheard.
	 */
	private void startWifiScan(Context context) {
		Log.d("wifi_dev", "initWIFIScan");
		checkRequestType();

 		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		context.registerReceiver(scanReceiver, filter);
		wifiManager.startScan();
	}
	
	/**
	 * Android throws IllegalArgumentException when asked to unregister a receiver it does not
	 * hold, so each call must follow a registration in startWifiScan.
	 */
	private void unregisterScanReceiver(Context context) {
		if(scanReceiver != null) {
			context.unregisterReceiver(scanReceiver);
		}
	}

	String lastMessage = "";

	// Request types need no extra preparation before scanning.
	private void checkRequestType() {
		switch (type) {
			case "list": break;
			case "connect": break;
			default: break;
		}
	}

}
