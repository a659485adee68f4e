/*
 * Contract through which a plugin hands back its outcome: a callback name, a message string and
 * the JSON output.
 */
package com.galvetia.bizmob.core.plugin;

import org.json.JSONObject;

public interface ResultCallback {
	public void deliver(String callback, String msg, JSONObject output);
}
