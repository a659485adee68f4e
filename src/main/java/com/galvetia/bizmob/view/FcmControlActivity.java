/*
 * Relays a tapped notification to the app's main screen. onCreate and onNewIntent both call
 * openMainScreen and then finish, so the activity never stays on screen. openMainScreen copies the
 * notification extras into a JSON object. When BMCInit.fragments holds no page yet, it attaches
 * them to the launch intent; otherwise it sends them with BMCManager.sendEvent after starting the
 * main screen.
 */
package com.galvetia.bizmob.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by a tapped notification. Hands the notification's extras (push, fromPush, badge,
 * message, param) to the app's main screen and closes.
 * The main screen gives a launch intent's external_callback / external_data to its page as an
 * event; when the main screen is already showing a page, the same event goes to that page at once.
 */
public class FcmControlActivity extends Activity {
	public String logTag = "FcmControlActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openMainScreen(getIntent());
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openMainScreen(intent);
		finish();
	}

	private void openMainScreen(Intent intent) {
		Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// CLEAR_TOP together with SINGLE_TOP brings an existing main activity to the front through
		// onNewIntent instead of stacking a new one.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// A notification without data only brings up the main screen.
		String event = intent.getStringExtra("fromPush");
		JSONObject data = new JSONObject();
		if (event != null) {
			try {
				data.put("push", intent.getStringExtra("push"));
				data.put("fromPush", event);
				data.put("badge", intent.getIntExtra("badge", 0));
				data.put("message", intent.getStringExtra("message"));
				String param = intent.getStringExtra("param");
				// A param starting with "{" becomes a nested object. If that text doesn't parse,
				// the exception is caught before the put, so data has no param.
				data.put("param", param != null && param.startsWith("{") ? new JSONObject(param) : param);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AppLogger.debug(logTag, "push event = " + event + ", data = " + data);
			if (BMCInit.fragments.size() == 0) {
				mainIntent.putExtra("external_callback", event);
				mainIntent.putExtra("external_data", data.toString());
			}
		}
		startActivity(mainIntent);

		if (event != null && BMCInit.fragments.size() > 0) {
			BMCManager.getInstance().sendEvent(event, "", data);
		}
	}
}
