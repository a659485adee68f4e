// Stand-in for the gallery app and its media store. See the class comment.
package com.coway.iocare.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the gallery app and its media store (another program): pictures put into it are JPEG files
 * of a given size and colour; answering an ACTION_PICK request returns the content uri of one, and the
 * provider answers queries on that uri with the file's path (_data) and size (_size), as the media store
 * does. The start command's Gallery area registers the provider under AUTHORITY.
 */
public class GalleryApp extends ContentProvider {

	public static final String AUTHORITY = "com.coway.iocare.standin.gallery";
	private static final List<File> pictures = new ArrayList<File>();

	public static Intent pick(Context context, int width, int height, int color) throws IOException {
		File dir = new File(context.getExternalFilesDir(null), "DCIM");
		dir.mkdirs();
		File file = new File(dir, "IMG_" + (pictures.size() + 1) + ".jpg");
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		pictures.add(file);
		return new Intent().setData(Uri.parse("content://" + AUTHORITY + "/images/" + pictures.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The projection, selection and sort order are ignored, and the cursor always has just
		// these two columns, unlike the media store, which returns the columns asked for.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE });
		int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
		if (index >= 0 && index < pictures.size()) {
			File file = pictures.get(index);
			cursor.addRow(new Object[] { file.getAbsolutePath(), file.length() });
		}
		return cursor;
	}

	@Override
	public boolean onCreate() { return true; }

	@Override
	public String getType(Uri uri) { return "image/jpeg"; }

	/**
	 * insert, update and delete change nothing and report no rows, where the media store would
	 * add, change or remove entries.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
