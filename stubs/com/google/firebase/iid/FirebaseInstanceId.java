// Stand-in for the push service's device token (firebase-iid is not served here). See the class comment.
package com.google.firebase.iid;

/**
 * Stand-in for FirebaseInstanceId (com.google.firebase:firebase-iid, not served here).
 * getInstance().getToken() answers the token that the push service handed this device; no token is
 * made up here: it is null until the run gives one through setToken (as the push service would on
 * a token refresh).
 */
public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized String getToken() {
		// Unlike the real getToken, this never starts fetching a token; it stays null until
		// setToken is called.
		return token;
	}

	/** Not in the real API: where the push service's side stores the token it issued. */
	public synchronized void setToken(String token) {
		this.token = token;
	}
}
