// Stand-in for the camera app. See the class comment.
package com.coway.iocare.standin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the device's camera app (another program): answers an ACTION_IMAGE_CAPTURE request by
 * "taking" a picture of the given size and colour and writing it as a JPEG to the file the request's
 * EXTRA_OUTPUT uri names, as a camera app does. The start command's Photo area passes the answer back to the app.
 */
public class CameraApp {

	public static Intent capture(Context context, Intent request, int width, int height, int color) throws IOException {
		// Only requests that carry EXTRA_OUTPUT are answered here. A camera app given none returns
		// a small thumbnail in the result's "data" extra instead.
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		// The app's FileProvider names a file as /<root name>/<path under that root> (res/xml/file_paths); the
		// file is written directly (the JVM here cannot hand a provider's file descriptor across).
		String root = output.getPathSegments().get(0);
		String under = output.getPath().substring(root.length() + 1);
		File base = root.equals("files") ? context.getFilesDir() : root.equals("cache") ? context.getCacheDir()
				: root.equals("external") ? Environment.getExternalStorageDirectory() : new File("/");
		OutputStream out = new FileOutputStream(new File(base, under));
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return new Intent();
	}
}
