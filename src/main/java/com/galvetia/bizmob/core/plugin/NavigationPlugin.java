/*
 * Switches the hosting activity to another fragment view, chosen by the request's "type": a tab
 * index, or else a page name. The caller's service name, callback, message text and whole param
 * object are passed along to the activity.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationPlugin extends BMCPlugin {
	@Override
	public void executeRequest(JSONObject jsonObj) {

		try {
			// The host activity must be a BMCFragmentActivity; only JSONException is caught below.
			BMCFragmentActivity bmcFragmentActivity = (BMCFragmentActivity) getActivity();
			String serviceName = "";
			String callback = "";
			String message = "";
			if (jsonObj.has("service_name")) {
				//  플러그인을 호출한 서비스명
				serviceName = jsonObj.getString("service_name");
			}

			//  플러그인에 적용되는 추가 파라미터
			JSONObject jsonParam = jsonObj.getJSONObject("param");

			//  콜백명
			if(jsonParam.has("callback")) {
				callback = jsonParam.getString("callback");
			}
			
			if(jsonParam.has("message")) {
				JSONObject MessageObj = jsonParam.getJSONObject("message");
				// The message object is forwarded as JSON text, or as an empty string when absent.
				message = MessageObj.toString();
			}

			//  이동 방식

			String type = jsonParam.getString("type");

			//  FragmentView 탭에 대한 index 값을 호출
			if(type.equals("index")) {
				//  메인 FragmentView 중 특정 index에 있는 FragmentView로 전환
				bmcFragmentActivity.moveView(jsonParam.getInt("index"), callback, message, jsonParam);
			}
			//  page_name으로 지정된 FragmentView로 전환
            else {
                // Every type other than "index" ends up here, so "page_name" must then be present
                // or the JSONException path is taken.
                bmcFragmentActivity.showViewByName(serviceName, jsonParam, jsonParam.getString("page_name"), callback, message);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
