/*
 * Downloads every uri_list item in order on the calling thread with one FileDownloader. It builds
 * one entry per file plus an overall result flag, and can show a native progress dialog while it
 * runs. A failed item is recorded in the list and does not stop the loop. Only a malformed request
 * reaches the outer catch and the error event. Dialog changes are posted to handler so they run on
 * its thread.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.ProgressDialog;

import com.galvetia.bizmob.core.download.FileDownloader;
import com.galvetia.bizmob.core.util.AppUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DOWNLOAD, DOWNLOAD_IMAGE : uri_list 의 파일들을 받아 {result, list:[{file_id, uri, result, file_path}]} 로 응답
 */
public class DownloadPlugin extends BMCPlugin {

	@Override
	protected void executeRequest(JSONObject request) {
		JSONObject param = null;
		boolean nativeProgress = false;
		try {
			param = request.getJSONObject("param");
			String callbackName = param.optString("callback", "");

			// progress.provider 가 native 이면 다운로드 동안 진행 창을 띄운다
			JSONObject progress = param.optJSONObject("progress");
			if (progress != null && "native".equals(progress.optString("provider"))) {
				nativeProgress = true;
				showProgress(progress.optString("title"), progress.optString("message"));
			}

			JSONArray uriList = param.getJSONArray("uri_list");
			FileDownloader downloader = new FileDownloader();
			JSONArray list = new JSONArray();
			// success stays true only if every item downloads; for example, two of three saved
			// gives result false, with two entries marked true.
			boolean success = true;

			for (int i = 0; i < uriList.length(); i++) {
				JSONObject item = uriList.getJSONObject(i);
				JSONObject file = new JSONObject();
				file.put("file_id", item.opt("file_id"));
				file.put("uri", item.getString("uri"));
				try {
					File saved = downloader.download(item);
					file.put("result", true);
					file.put("file_path", saved.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
					file.put("result", false);
					file.put("error_message", e.getMessage());
				}
				list.put(file);
			}

			JSONObject result = new JSONObject();
			result.put("result", success);
			result.put("list", list);
			// The dialog is dismissed before the answer is delivered; the catch branch repeats
			// this so the error path also closes it.
			if (nativeProgress) {
				dismissProgress();
			}
			callback.deliver("callback", callbackName, result);
		} catch (Exception e) {
			e.printStackTrace();
			if (nativeProgress) {
				dismissProgress();
			}
			try {
				callback.deliver("error", "", AppUtils.buildErrorResponse(param, e.getMessage()));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void showProgress(final String title, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// When no dialog is available nothing is shown, and the downloads still run.
				if (getProgressDialog() != null) {
					getProgressDialog().setTitle(title);
					((ProgressDialog) getProgressDialog()).setMessage(message);
					getProgressDialog().show();
				}
			}
		});
	}

	private void dismissProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getProgressDialog() != null) {
					getProgressDialog().dismiss();
				}
			}
		});
	}
}
