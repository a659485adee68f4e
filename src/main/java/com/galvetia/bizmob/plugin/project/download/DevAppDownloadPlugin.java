/*
 * Downloads an app package from the request's "s3AppURL" and opens the file once the download
 * finishes. executeRequest builds a one-file "DOWNLOAD" request whose target is the part of the
 * URL from "app/" on, placed under the download folder in ImageUtil.bizDir, and sends it through
 * BMCManager. The download callback runs on the UI thread. When a result without "progress"
 * arrives, it takes the first file path from "list" and passes it to "OPEN_FILE", and the activity
 * is finished once that plugin answers. A URL without "app/", or a path that resolves outside the
 * folder, is logged and dropped with no response.
 */
package com.galvetia.bizmob.plugin.project.download;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.image.ImageUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevAppDownloadPlugin extends BMCPlugin {
	private String logTag = "DevAppDownloadPlugin";
	private String callbackName = "DevAppDownloadPluginCallback";

	@Override
	protected void executeRequest(JSONObject json) {
		
		JSONObject putJson = new JSONObject();
		JSONObject progress = new JSONObject(); 
		JSONArray arrayUri = new JSONArray();
		JSONObject jsonObj = new JSONObject();

		String domainInfo = "";

		try {

			// Without s3AppURL, domainInfo stays empty and fails the "app/" check below.
			if(json.has("s3AppURL")) {
				domainInfo = json.getString("s3AppURL");
			}

			putJson.put("callback", callbackName);
			putJson.put("type", "full_list");
			progress.put("provider", "native");
			progress.put("message", "앱 업데이트 중..");
			putJson.put("progress", progress);

			JSONObject jObj = new JSONObject();
			jObj.put("uri", domainInfo);
			jObj.put("file_id", 0);
			jObj.put("overwrite", true);
			if (domainInfo.indexOf("app/") < 0) {
				AppLogger.debug(logTag, "invalid download url : " + domainInfo);
				return;
			}
			// Keeps everything from "app/" on: a URL ending in "/files/app/v2/a.apk" gives
			// "app/v2/a.apk", stored as storePath + "coway/download/app/v2/a.apk".
			String file = domainInfo.substring( domainInfo.indexOf("app/") );
			String storePath = ImageUtil.bizDir + "/";
			File downloadDir = new File(storePath + "coway/download");
			// The canonical check rejects segments such as "../" that would place the file outside
			// downloadDir.
			if (!isInsideFolder(downloadDir, new File(downloadDir, file))) {
				AppLogger.debug(logTag, "invalid download path : " + file);
				return;
			}
			jObj.put("target_path", storePath+"coway/download/"+file);
			jObj.put("target_path_type", "external");

			arrayUri.put(jObj);
			putJson.put("uri_list", arrayUri);
			jsonObj.put("param", putJson);

			BMCManager.getInstance().callPlugin("DOWNLOAD", jsonObj, new ResultCallback() {
						@Override
						public void deliver(String code, String message, final JSONObject result) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppLogger.debug(logTag, "DevAppDownloadPlugin 진입,"+result);
									// Results that carry progress are intermediate updates and are
									// ignored; only the final result with "list" leads to opening
									// the file.
									if(result.isNull("progress")) {
										try {
											JSONArray arrayJson = result.getJSONArray("list");
											JSONObject jObj = arrayJson.getJSONObject(0);
											String filePath = jObj.getString("file_path");

											JSONObject putJson = new JSONObject();
											JSONObject jsonObj = new JSONObject();
											putJson.put("callback", "callback");
											putJson.put("target_path", filePath);
											putJson.put("target_path_type", "absolute");
											jsonObj.put("param", putJson);

											BMCManager.getInstance().callPlugin("OPEN_FILE", jsonObj, new ResultCallback() {
												@Override
												public void deliver(String type, String method, JSONObject result) {
													// Finishes the activity whatever result OPEN_FILE
													// reports.
													getActivity().finish();
												}
											});
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
						}
					});
				
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Canonical paths resolve ".." and links before the comparison; an IOException from resolving
	 * them goes up to executeRequest's catch.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as "download2" from passing as a prefix
		// match for "download".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

}
