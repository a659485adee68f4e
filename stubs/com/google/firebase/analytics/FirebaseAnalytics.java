// Stand-in for the analytics service (firebase-analytics is not served here). See the class comment.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here).
 * Only the members the app calls: getInstance(Context) and logEvent(String, Bundle). Instead of
 * sending events to the analytics service it records each event name and its parameters, in order.
 */
public final class FirebaseAnalytics {

	private static FirebaseAnalytics instance;

	/** Every event given to logEvent, oldest first. */
	public final List<String> eventNames = new ArrayList<String>();
	public final List<Bundle> eventParams = new ArrayList<Bundle>();

	private FirebaseAnalytics() {
	}

	/**
	 * The context is ignored, and the same recording instance is shared by every caller.
	 */
	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		synchronized (this) {
			// Nothing is sent anywhere; the name and a copy of the parameters are only kept in
			// these lists.
			eventNames.add(name);
			eventParams.add(params == null ? null : new Bundle(params));
		}
	}
}
