/*
 * Shows or hides a shared alert dialog on the handler's thread. It answers at once with whether
 * the type was recognised, without waiting for the posted UI change.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.util.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 통신 중 대기 다이얼로그 (PROGRESS_CONTROLLER). param.type "show" 는 표시, "close" 는 닫기.
 * HttpPlugin 이 native 로 호출하며 결과는 로그로만 남긴다. 닫힌 다이얼로그를 다시 닫는 호출은 무시된다.
 */
public class ProgressControllerPlugin extends BMCPlugin {

	@Override
	protected void executeRequest(JSONObject object) {
		String type = "";
		try {
			// A missing param or type leaves type empty, which matches neither branch and gives
			// result false.
			type = object.getJSONObject("param").getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String progressType = type;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getAlertDialog() == null) {
					AppLogger.debug("ProgressControllerPlugin", "no dialog host");
				} else if (progressType.equals("show")) {
					getAlertDialog().show();
				} else if (progressType.equals("close")) {
					if (getAlertDialog().isShowing())
						getAlertDialog().dismiss();
				}
			}
		});

		JSONObject result = new JSONObject();
		try {
			result.put("result", progressType.equals("show") || progressType.equals("close"));
			result.put("type", progressType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When callback is null the answer is dropped.
		if (callback != null) {
			callback.deliver("callback", "", result);
		}
	}
}
