/*
 * Translates Wi-Fi broadcasts into integer codes for a single StateListener: adapter state changes
 * map to 0–4 and connection state changes to 5–10. The managers are fetched once from the
 * constructor's context. Nothing is reported until setStateListener has been called.
 */
package com.galvetia.bizmob.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class ConnectivityReceiver extends BroadcastReceiver {
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	private StateListener stateListener;
	
	public ConnectivityReceiver(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(stateListener == null) {
			return ;
		}

		String action = intent.getAction();

		// The mapping is 0 disabled, 1 disabling, 2 enabled, 3 enabling and 4 unknown. The state
		// is read from WifiManager when the broadcast arrives, not from the intent's extras.
		if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			// Wi-Fi 상태를 리스너 상태 코드(0~4)로 변환한다.
			switch(wifiManager.getWifiState()) {
				case WifiManager.WIFI_STATE_DISABLING:
					stateListener.onStateChanged(1);
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					stateListener.onStateChanged(0);
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					stateListener.onStateChanged(3);
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					stateListener.onStateChanged(2);
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					stateListener.onStateChanged(4);
					break;
			}
		} else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// Wi-Fi 네트워크 연결 상태를 리스너 상태 코드(5~10)로 변환한다.
			NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// The mapping is 5 connected, 6 connecting, 7 disconnected, 8 disconnecting, 9
			// suspended and 10 unknown. A null or unavailable Wi-Fi NetworkInfo reports nothing.
			// The state is read from ConnectivityManager rather than from the intent.
			if(info != null && info.isAvailable()) {
				if(info.getState() == android.net.NetworkInfo.State.CONNECTED) {
					stateListener.onStateChanged(5);
				} else if(info.getState() == android.net.NetworkInfo.State.CONNECTING) {
					stateListener.onStateChanged(6);
				} else if(info.getState() == android.net.NetworkInfo.State.DISCONNECTED) {
					stateListener.onStateChanged(7);
				} else if(info.getState() == android.net.NetworkInfo.State.DISCONNECTING) {
					stateListener.onStateChanged(8);
				} else if(info.getState() == android.net.NetworkInfo.State.SUSPENDED) {
					stateListener.onStateChanged(9);
				} else if(info.getState() == android.net.NetworkInfo.State.UNKNOWN) {
					stateListener.onStateChanged(10);
				}
			}
		}
	}


	/**
	 * Replaces any previous listener; passing null silences the receiver.
	 */
	public void setStateListener(StateListener listener) {
		stateListener = listener;
	}

	public interface StateListener {
		void onStateChanged(int status);
	}
}
