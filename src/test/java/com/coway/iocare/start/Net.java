/*
 * Start-command handler that sets the device's network as the connectivity and Wi-Fi managers
 * report it. set builds a Wi-Fi NetworkInfo that is connected only for "wifi" and chooses the
 * active network: that Wi-Fi info, a connected mobile network, or none. It switches Wi-Fi on or
 * off to match and sends the sticky broadcasts receivers expect, then idles the main looper so the
 * CHECK_NETWORK_STATE watchers answer before it returns.
 */
package com.coway.iocare.start;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start-command area "Net": changes the device's network the way the system reports it, so the
 * CHECK_NETWORK_STATE watchers get a reply.
 * {"do":"Net.set","network":"wifi"|"mobile"|"none"}
 */
public class Net {

	public static void set(JSONObject line) {
		Application app = RuntimeEnvironment.getApplication();
		// Defaults to "none"; any value other than "wifi" or "mobile" also leaves no active
		// network and Wi-Fi disconnected.
		String network = line.optString("network", "none");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

		boolean onWifi = network.equals("wifi");
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(
				onWifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				onWifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		NetworkInfo active = null;
		if (onWifi) {
			active = wifiInfo;
		} else if (network.equals("mobile")) {
			active = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		}
		// The Wi-Fi entry is always stored, disconnected when the network is mobile or none, so a
		// Wi-Fi query never finds a stale connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setActiveNetworkInfo(active);

		boolean wasEnabled = wifi.isWifiEnabled();
		// The Wi-Fi state broadcast goes out only when the enabled state actually changes, e.g.
		// wifi to mobile switches Wi-Fi off, but mobile to none sends nothing here.
		if (wasEnabled != onWifi) {
			wifi.setWifiEnabled(onWifi);
			Intent state = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
			state.putExtra(WifiManager.EXTRA_WIFI_STATE, wifi.getWifiState());
			// Sticky, so a receiver registered after this call still gets the last state.
			app.sendStickyBroadcast(state);
		}
		Intent change = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		change.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiInfo);
		// The network-state broadcast is sent on every call, even when nothing changed, so
		// watchers always get a reply.
		app.sendStickyBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("[Net.set] " + network);
	}
}
