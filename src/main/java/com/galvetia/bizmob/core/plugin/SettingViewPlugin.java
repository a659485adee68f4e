package com.galvetia.bizmob.core.plugin;

import android.content.Intent;

import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingViewPlugin extends BMCPlugin {
	
	@Override
	public void execute2(JSONObject object) {
		try {
			boolean isDev = object.getBoolean("isDev");

			Intent intent = new Intent(getActivity(), NetworkSettingActivity.class);
			intent.putExtra("isDev", isDev);
			startActivityForResult(intent, 23254);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
