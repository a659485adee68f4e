package com.coway.iocare.start;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import com.coway.iocare.standin.WifiApDevice;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start-command area "Wifi": the appliance's access point (stand-in in stubs/,
 * com.coway.iocare.standin.WifiApDevice) and the phone's Wi-Fi radio (Robolectric's WifiManager shadow).
 * {"do":"Wifi.start","ssid":"DEVICE_AP","bssid":"02:00:00:00:01:01","password":"12345678","port":47001}
 *   starts the device (TCP on 127.0.0.1:port, 0 = any free port, printed), Wi-Fi on, location permission granted.
 * {"do":"Wifi.scan"}  the phone's scan finishes: with Wi-Fi on it hears the device's beacon and broadcasts the results.
 * {"do":"Wifi.join"}  the device answers the phone's join of the network it enabled last: connected, or an
 *   authentication failure when the key is not the device's password.
 */
public class Wifi {

	public static WifiApDevice device;
	public static int port;

	public static void start(JSONObject line) throws Exception {
		if (device != null)
			device.stop();
		device = new WifiApDevice(line.optString("ssid", "DEVICE_AP"), line.optString("bssid", "02:00:00:00:01:01"),
				line.optString("password", "12345678"), line.optInt("frequency", 2437));
		port = device.start(line.optInt("port", 0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		wifi().setWifiEnabled(true);
		System.out.println("[Wifi] device " + device.ssid + " listening on 127.0.0.1:" + port);
	}

	public static void scan(JSONObject line) {
		ShadowWifiManager radio = shadowOf(wifi());
		if (!wifi().isWifiEnabled()) {
			radio.setScanResults(Collections.emptyList());
			return;
		}
		radio.setScanResults(Collections.singletonList(device.beacon()));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// taken; the shadow would hand these to every later startScan (even with Wi-Fi off) otherwise
		radio.setScanResults(Collections.emptyList());
	}

	public static void join(JSONObject line) {
		ShadowWifiManager radio = shadowOf(wifi());
		Pair<Integer, Boolean> last = radio.getLastEnabledNetwork();
		WifiConfiguration conf = last == null ? null : radio.getWifiConfiguration(last.first);
		Application app = RuntimeEnvironment.getApplication();
		if (wifi().isWifiEnabled() && device.accepts(conf)) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID(conf.SSID);
			shadowOf(info).setBSSID(device.bssid);
			shadowOf(info).setNetworkId(conf.networkId);
			shadowOf(info).setFrequency(device.frequency);
			shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
			radio.setConnectionInfo(info);
			app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NETWORK_INFO, (NetworkInfo) null));
			System.out.println("[Wifi] joined " + device.ssid);
		} else {
			app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
					.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
			System.out.println("[Wifi] join refused by " + device.ssid);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}
}
