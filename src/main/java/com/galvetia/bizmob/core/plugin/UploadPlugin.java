/*
 * Uploads one or more local files as a multipart POST to the configured upload URL and reports the
 * server's JSON reply to a named callback. A progress dialog is shown before the request and
 * dismissed on success or failure. A listener on the multipart entity updates that dialog as bytes
 * are written. Any failure inside upload is caught in executeRequest, which reports an error and
 * dismisses the dialog.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.ProgressDialog;

import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.http.HttpClientHolder;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPlugin extends BMCPlugin {

	JSONObject param;

	@Override
	public void executeRequest(JSONObject req) {
		try {
			String id = req.getString("id");
			if (id.equals("FILE_UPLOAD") || id.equals("GOTO_FILE_UPLOAD")) {
				upload(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				param = req.getJSONObject("param");
				// With an "error_callback" the caller gets an empty object on that callback.
				// Otherwise an error response built from the request params and the exception
				// message goes out on the "error" channel.
				if (param.has("error_callback")) {
					String errorCallbackFunc = param.getString("error_callback");
					callback.deliver("callback", errorCallbackFunc, new JSONObject());
				} else {
					JSONObject errorObject = AppUtils.buildErrorResponse(param, e.getMessage());

					callback.deliver("error", "", errorObject);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// Always dismisses, because the failure may have come after SHOW_PROGRESS was
				// posted.
				updateProgress("DISMISS_PROGRESS");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Every entry in "param.list" needs "file_name", "source_path" and "source_path_type". A
	 * missing key throws before any network call. Any thrown exception is handled by
	 * executeRequest.
	 */
	public void upload(JSONObject req) throws Exception {

		JSONObject params = req.getJSONObject("param");

		String uploadURL = AppConfig.buildBaseUrl() + AppConfig.uploadDir;
		
		AppLogger.info("UploadPlugin","uploadURL: " + uploadURL);

		JSONArray list = params.getJSONArray("list");

		updateProgress("SHOW_PROGRESS");

		ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, null,
				Charset.forName("UTF-8"),
				new ProgressMultipartEntity.ProgressListener() {
					@Override
					public void onProgress(long transferByte,
							final float contentLength) {
						try {
							// A transfer starting at zero resets lastProgress, so a new upload
							// starts counting from 0 again.
							if (transferByte == 0) {
								lastProgress = (int) transferByte;
							}
							// Percentage of bytes written: 512 of 2048 gives 512 / 2048 * 100 =
							// 25. The division is in float because contentLength is a float.
							final int progress = (int) (transferByte / contentLength * 100);

							// The dialog is only updated when the percentage rises, so at most
							// about 100 updates are posted per upload.
							if (lastProgress < progress) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (getProgressDialog() != null) {
											((ProgressDialog) getProgressDialog())
													.setProgress(progress);
										}
									}
								});

								lastProgress = progress;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		int length = list.length();
		for (int idx = 0; idx < length; idx++) {
			// The one-based index is computed but not used by the request below.
			String index = String.valueOf(idx + 1);
			JSONObject obj = list.getJSONObject(idx);
			String fileName = obj.getString("file_name");
			String sourcePath = obj.getString("source_path");
			String sourcePathType = obj.getString("source_path_type");
			sourcePath = FileUtil.resolvePath(sourcePathType, sourcePath);

			File file = new File(sourcePath);

			// One missing file aborts the whole upload with FileNotFoundException before anything
			// is sent.
			if (!file.exists()) {
				throw new FileNotFoundException();
			} else {
				FileBody fb = new FileBody(file);
				// Each file is added as a part named by its file_name.
				multipartEntity.addPart(new String(fileName.getBytes("UTF-8"),"UTF-8"), fb);
			}
		}

		HttpPost post = new HttpPost(uploadURL);
		post.setEntity(multipartEntity);

		HttpResponse response = HttpClientHolder.getClient().execute(post);

		int status = response.getStatusLine().getStatusCode();
		AppLogger.info("UploadPlugin","status code = " + status);

		// Only status 200 is a success. Any other status, such as 500, throws "Http Error 500",
		// which leads to the error path in executeRequest.
		if (status == HttpStatus.SC_OK) {
			String resultJson = EntityUtils.toString(response.getEntity(),
					"UTF-8");
			updateProgress("DISMISS_PROGRESS");

			String callbackFunc = params.getString("callback");

			// The response body must be valid JSON. Otherwise the constructor throws after the
			// dialog was dismissed, and the error path runs anyway.
			JSONObject result = AppUtils
					.putResult(true, new JSONObject(resultJson), "");

			this.callback.deliver("callback", callbackFunc, result);

		} else {
			throw new Exception("Http Error " + status);
		}

	}

	/**
	 * Posts a show or dismiss action for the shared progress dialog to the handler. Unknown
	 * messages are ignored, and nothing happens when no dialog is available.
	 */
	private void updateProgress(final String message) throws JSONException {

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (message.equals("SHOW_PROGRESS")) {
					if (getProgressDialog() != null) {
						getProgressDialog().setTitle("");
						((ProgressDialog) getProgressDialog()).setMessage(getActivity().getString(ResourceUtil.getStringId(getActivity(),"pleaseWait")));
						getProgressDialog().show();
					}

				} else if (message.equals("DISMISS_PROGRESS")) {
					if (getProgressDialog() != null) {
						((ProgressDialog) getProgressDialog()).setProgress(0);
						getProgressDialog().dismiss();
					}
				}
			}
		});
	}

	/**
	 * Highest percentage already sent to the dialog. It is shared between the listener callbacks
	 * of one upload and reset when a transfer reports zero bytes.
	 */
	private int lastProgress;


}
