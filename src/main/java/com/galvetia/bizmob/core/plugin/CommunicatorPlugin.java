/*
 * Sends a chain of transactions one after another through the RELOAD_WEB plugin and returns all
 * the replies together. executeRequest stores the request in instance fields. send then walks the
 * comm array: each reply callback appends to response and calls send with the next index. So no
 * two requests are in flight at once, and the replies stay in sending order.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * COMMUNICATOR : comm 의 전문({trcode, message})을 차례로 RELOAD_WEB 으로 보내고
 * 응답들을 {response:[...]} 로 돌려준다. multiple 이 false 이면 첫 전문만 보낸다.
 */
public class CommunicatorPlugin extends BMCPlugin {

	private JSONObject param;
	private JSONArray comm;
	private int count;
	private String callbackName = "";
	private JSONArray response = new JSONArray();

	@Override
	protected void executeRequest(JSONObject request) {
		try {
			param = request.getJSONObject("param");
			callbackName = param.optString("callback", "");
			comm = param.getJSONArray("comm");
			// Without multiple, count is 1, or 0 for an empty comm; 0 makes send deliver an empty
			// response list at once.
			count = param.optBoolean("multiple", false) ? comm.length() : Math.min(1, comm.length());
			send(0);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				callback.deliver("error", "", AppUtils.buildErrorResponse(param, e.getMessage()));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * index 번째 전문을 보낸다. 응답이 오면 다음 전문을, 다 보냈으면 결과를 전달한다.
	 */
	private void send(final int index) throws JSONException {
		if (index >= count) {
			JSONObject result = new JSONObject();
			result.put("response", response);
			callback.deliver("callback", callbackName, result);
			return;
		}

		JSONObject tr = comm.getJSONObject(index);
		JSONObject reloadParam = new JSONObject();
		reloadParam.put("trcode", tr.getString("trcode"));
		reloadParam.put("message", tr.getJSONObject("message"));
		// putOpt skips null values, so read_timeout and progress are forwarded only when the
		// caller gave them.
		reloadParam.putOpt("read_timeout", param.opt("read_timeout"));
		reloadParam.putOpt("progress", param.opt("progress"));

		JSONObject reloadRequest = new JSONObject();
		reloadRequest.put("id", "RELOAD_WEB");
		reloadRequest.put("param", reloadParam);

		getSession().callPlugin("RELOAD_WEB", reloadRequest, new ResultCallback() {
			@Override
			public void deliver(String event, String name, JSONObject data) {
				try {
					response.put(data);
					send(index + 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
