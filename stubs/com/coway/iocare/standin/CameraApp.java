package com.coway.iocare.standin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the device's camera app (another program): answers an ACTION_IMAGE_CAPTURE request by
 * "taking" a picture of the given size and colour and writing it as a JPEG to the request's EXTRA_OUTPUT
 * uri, as a camera app does. The start command's Photo area passes the answer back to the app.
 */
public class CameraApp {

	public static Intent capture(Context context, Intent request, int width, int height, int color) throws IOException {
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		OutputStream out = context.getContentResolver().openOutputStream(output);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return new Intent();
	}
}
