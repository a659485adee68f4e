// Stand-in for a push message as the push service delivers it (firebase-messaging is not served here). See the class comment.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for RemoteMessage (com.google.firebase:firebase-messaging, not served here): one push
 * message as the push service delivers it, read from the extras of the delivery intent: "from" is
 * the sender, every other string extra is a data entry.
 */
public class RemoteMessage {

	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle == null ? new Bundle() : bundle;
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			// Only "from" is left out here; the real getData also drops reserved keys such as
			// collapse_key and those starting with "google.".
			if (!"from".equals(key) && value instanceof String) {
				data.put(key, (String) value);
			}
		}
		return data;
	}
}
