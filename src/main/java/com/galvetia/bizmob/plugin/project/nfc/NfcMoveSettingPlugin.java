/*
 * Opens the system screen for turning NFC on and delivers nothing back to the page.
 */
package com.galvetia.bizmob.plugin.project.nfc;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONObject;

/**
 * <pre>
 * Nfc 설정 이동
 * </pre>
 */
public class NfcMoveSettingPlugin extends BMCPlugin {

	private String paramKey = "param";
	private String callbackKey = "callback";

	@Override
	protected void executeRequest(JSONObject options) {
		int sdk = Build.VERSION.SDK_INT;
		Intent intent = null;

		try{
			// API 17 and later get the dedicated NFC settings screen; API 16 and below fall back
			// to the wireless settings screen.
			if(sdk > Build.VERSION_CODES.JELLY_BEAN){
				intent = new Intent(Settings.ACTION_NFC_SETTINGS);
				getActivity().startActivity(intent);
			} else{
				intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				getActivity().startActivity(intent);
			}
		} catch (Exception e){
			// A failed launch is only logged.
			e.printStackTrace();
		}
	}
}
