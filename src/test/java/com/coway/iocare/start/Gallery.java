/*
 * Start-command handlers that play the user and the gallery app for the app's pick request. Both
 * take the page's host activity and its pending ACTION_PICK request through Photo, register the
 * GalleryApp provider if it is missing, and hand back RESULT_OK with a content URI. pick stores a
 * new picture first; pickMissing returns a URI at id 0, which the gallery has no picture for.
 */
package com.coway.iocare.start;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;

import com.coway.iocare.standin.GalleryApp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start-command area "Gallery": plays the user and the gallery app (stubs/ GalleryApp) for the app's
 * MEDIA_PICK request.
 * {"do":"Gallery.pick","width":W,"height":H,"color":"RRGGBB"} puts a picture in the gallery and picks it;
 * {"do":"Gallery.pickMissing"} picks an entry the gallery no longer has.
 */
public class Gallery {

	public static void pick(JSONObject line) throws Exception {
		Activity host = Photo.host();
		ShadowActivity.IntentForResult request = Photo.next(host, Intent.ACTION_PICK);
		install(host);
		// Defaults are 64 by 48 pixels, colour "808080", which becomes "#808080" for
		// Color.parseColor.
		Intent answer = GalleryApp.pick(host, line.optInt("width", 64), line.optInt("height", 48),
				Color.parseColor("#" + line.optString("color", "808080")));
		shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, answer);
	}

	public static void pickMissing(JSONObject line) {
		Activity host = Photo.host();
		ShadowActivity.IntentForResult request = Photo.next(host, Intent.ACTION_PICK);
		install(host);
		Intent answer = new Intent().setData(android.net.Uri.parse("content://" + GalleryApp.AUTHORITY + "/images/0"));
		shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, answer);
	}

	private static void install(Activity host) {
		ContentResolver resolver = host.getContentResolver();
		// Registers the provider once per application, when the resolver has none for its
		// authority.
		if (resolver.acquireContentProviderClient(GalleryApp.AUTHORITY) == null)
			Robolectric.setupContentProvider(GalleryApp.class, GalleryApp.AUTHORITY);
	}
}
