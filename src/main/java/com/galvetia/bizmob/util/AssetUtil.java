/*
 * Reads a JSON object from the app's assets and turns a missing or unreadable asset into a
 * JSONException that names the path, so callers catch one exception type for both I/O and parse
 * failures.
 */
package com.galvetia.bizmob.util;

import android.content.Context;

import com.galvetia.bizmob.core.util.style.AppConfigReader;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetUtil {

	/** assets 아래의 JSON 파일을 읽는다. */
	public static JSONObject readJson(Context context, String path) throws JSONException {
		try {
			InputStream inputStream = context.getAssets().open(path);
			String json = AppConfigReader.readStreamToString(inputStream);
			inputStream.close();
			return new JSONObject(json);
		} catch (IOException e) {
			throw new JSONException(path + " : " + e.getMessage());
		}
	}
}
