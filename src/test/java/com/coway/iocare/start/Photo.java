/*
 * Plays the user and the camera for the app's image capture request. allow grants CAMERA ahead of
 * the request. shoot and cancel take the next activity-for-result started by the top page's
 * activity, check that it is ACTION_IMAGE_CAPTURE, and deliver RESULT_OK with CameraApp's answer,
 * or RESULT_CANCELED. Both need a page on screen and a capture request still pending.
 */
package com.coway.iocare.start;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;

import com.coway.iocare.standin.CameraApp;
import com.galvetia.bizmob.core.application.BMCInit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start-command area "Photo": plays the user and the camera app (stubs/ CameraApp) for the app's CAMERA
 * request.
 * {"do":"Photo.allow"} grants the camera permission (before the request);
 * {"do":"Photo.shoot","width":W,"height":H,"color":"RRGGBB"} takes the picture and returns it to the app;
 * {"do":"Photo.cancel"} leaves the camera app without a picture.
 */
public class Photo {

	public static void allow(JSONObject line) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	public static void shoot(JSONObject line) throws Exception {
		Activity host = host();
		ShadowActivity.IntentForResult request = next(host, MediaStore.ACTION_IMAGE_CAPTURE);
		// The defaults are a 64×48 picture in 808080. The color gets a leading # for
		// Color.parseColor, so the line must give 6 or 8 hex digits without it.
		Intent answer = CameraApp.capture(host, request.intent, line.optInt("width", 64), line.optInt("height", 48),
				Color.parseColor("#" + line.optString("color", "808080")));
		shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, answer);
	}

	public static void cancel(JSONObject line) {
		Activity host = host();
		ShadowActivity.IntentForResult request = next(host, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(host).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
	}

	/** The activity that shows the page on top (it started the other program). */
	public static Activity host() {
		// Uses the last entry of BMCInit.fragments as the top page; an empty list throws.
		return BMCInit.fragments.get(BMCInit.fragments.size() - 1).getActivity();
	}

	public static ShadowActivity.IntentForResult next(Activity host, String action) {
		// The request is taken off the shadow's queue, so a second shoot or cancel for the same
		// request fails with the IllegalStateException below.
		ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
		if (request == null || !action.equals(request.intent.getAction()))
			throw new IllegalStateException("the app did not ask for " + action);
		return request;
	}
}
