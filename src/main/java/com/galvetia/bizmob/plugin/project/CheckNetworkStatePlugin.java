/*
 * Watches network changes for the web layer. A "regist" call creates a ConnectivityReceiver for
 * Wi-Fi state and network state broadcasts and registers it on the application context. It then
 * pushes the receiver onto a static list; the receiver's listener reports getNetworkType to the
 * callback saved at registration. An "unregist" call pops the newest receiver, detaches its
 * listener and unregisters it, so watches end in reverse order. Every call is also answered once
 * with a result flag.
 */
package com.galvetia.bizmob.plugin.project;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.ConnectivityReceiver;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CHECK_NETWORK_STATE: "regist" starts a ConnectivityReceiver whose every state change answers the
 * caller with the current network "type" (wifi, mobile network, tablet wifi or none); "unregist"
 * stops the watch started last.
 */
public class CheckNetworkStatePlugin extends BMCPlugin {
	public static String logTag = "CheckNetworkStatePlugin";

	/**
	 * Kept across calls, because every call gets a new plugin object.
	 */
	private static final ArrayList<ConnectivityReceiver> receivers = new ArrayList<ConnectivityReceiver>();

	@Override
	protected void executeRequest(JSONObject args) {
		try {
			JSONObject param = args.getJSONObject("param");
			final String callbackName = param.optString("callback", "");
			String type = param.optString("type", "");
			// The application context is used to register and to unregister, so both reach the
			// same context whichever activity makes the call.
			final Context context = getActivity().getApplicationContext();
			JSONObject result = new JSONObject();

			if (type.equals("regist")) {
				// The callback is captured here because later state changes must reach the caller
				// that registered.
				final ResultCallback watcher = callback;
				ConnectivityReceiver receiver = new ConnectivityReceiver(context);
				receiver.setStateListener(new ConnectivityReceiver.StateListener() {
					@Override
					public void onStateChanged(int status) {
						JSONObject state = new JSONObject();
						try {
							state.put("type", getNetworkType(context));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AppLogger.debug(logTag, "status = " + status + ", " + state);
						watcher.deliver("callback", callbackName, state);
					}
				});
				IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				context.registerReceiver(receiver, filter);
				synchronized (receivers) {
					receivers.add(receiver);
				}
				result.put("result", true);
			} else if (type.equals("unregist")) {
				ConnectivityReceiver receiver = null;
				synchronized (receivers) {
					// An unregist call with no receivers answers result false instead of failing.
					if (receivers.size() > 0) {
						receiver = receivers.remove(receivers.size() - 1);
					}
				}
				if (receiver != null) {
					receiver.setStateListener(null);
					context.unregisterReceiver(receiver);
				}
				result.put("result", receiver != null);
			} else {
				result.put("result", false);
				result.put("error_message", "unknown type : " + type);
			}
			callback.deliver("callback", callbackName, result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same names as CheckNetworkPlugin, read from the active network without a probe.
	 */
	private static String getNetworkType(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// No active network, or one not yet connected, reports "none"; so does any other transport
		// type.
		if (info == null || !info.isConnected()) {
			return "none";
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "mobile network";
		} else if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
			return "tablet wifi";
		}
		return "none";
	}
}
