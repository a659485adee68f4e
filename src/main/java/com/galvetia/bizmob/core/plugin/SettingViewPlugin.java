/*
 * Opens the network setting screen and, when it returns OK with a kill, restart or refresh choice,
 * asks the APPLICATION_EXIT plugin to end the app. Request code 23254 ties the launched screen to
 * its result, and the isDev flag is required in the request and passed through as an extra.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.Activity;
import android.content.Intent;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingViewPlugin extends BMCPlugin {
	
	@Override
	public void executeRequest(JSONObject object) {
		try {
			boolean isDev = object.getBoolean("isDev");

			Intent intent = new Intent(getActivity(), NetworkSettingActivity.class);
			intent.putExtra("isDev", isDev);
			startActivityForResult(intent, 23254);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 설정 화면에서 고른 저장 후 동작: kill 은 종료, restart / refresh 는 재시작 (DeviceRegistActivity 와 같다)
		if (requestCode == 23254 && resultCode == Activity.RESULT_OK) {
			String type = data.getStringExtra("type");
			if (type.equals("kill") || type.equals("restart") || type.equals("refresh")) {
				// exitWebApp
				try {
					JSONObject jsonData = new JSONObject();
					JSONObject jsonParam = new JSONObject();
					jsonData.put("param", jsonParam);
					// refresh is sent as restart, so the exit plugin only ever sees kill or
					// restart; its reply is dropped by the empty callback.
					jsonParam.put("kill_type", type.equals("kill") ? "kill" : "restart");
					BMCManager.getInstance().callPlugin("APPLICATION_EXIT", jsonData, new ResultCallback() {
						public void deliver(String eventId, String requestCode, JSONObject data) {
						}
					});
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}
