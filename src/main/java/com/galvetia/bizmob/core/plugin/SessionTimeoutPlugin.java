/*
 * Sets the session timeout and its labels in SessionObserver, then replies with the values now in
 * effect. callback and session_timeout are required; a negative timeout leaves the current one
 * unchanged, title is stored as the session id and message as the session user. The reply falls
 * back to a localized auto-logout text when no session user is set.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.session.SessionObserver;

import org.json.JSONObject;

/**
 * Native layer Session Timeout Plugin
 */
public class SessionTimeoutPlugin extends BMCPlugin {

	@Override
	public void executeRequest(JSONObject object) {

		JSONObject result = new JSONObject();

		try {
			JSONObject param = object.getJSONObject("param");
			String callback = param.getString("callback");

			int session_timeout = param.getInt("session_timeout");
			// Zero passes this check and is stored like any other value.
			if (session_timeout >= 0) {
				SessionObserver
						.setTimeoutSeconds(session_timeout);
			}
			if (param.has("title")) {
				String title = param.getString("title");
				SessionObserver.setSessionId(title);
			}
			if (param.has("message")) {
				String message = param.getString("message");
				SessionObserver.setSessionUser(message);
			}

			result.put("session_timeout",
					SessionObserver.getTimeoutSeconds());
			result.put("title", SessionObserver.getSessionId());
			if (SessionObserver.getSessionUser() != null && SessionObserver.getSessionUser().length() > 0) {
				result.put("message", SessionObserver.getSessionUser());
			} else {
				result.put("message",
						getActivity().getString(ResourceUtil.getStringId(getActivity(),"ao_txt_autoLogout")));
			}

			this.callback.deliver("callback", callback, result);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
