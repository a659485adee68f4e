/*
 * Resolves a file from the request's path and storage type and opens it. Image files open in
 * ImageViewerActivity; any other file opens through an ACTION_VIEW intent sent to an app that
 * handles its MIME type. A missing file is reported at once as "result": false. Otherwise the
 * answer arrives in onActivityResult, and the two request codes there tell the viewer's result
 * apart from the external app's. callbackName is a field shared by the request and the result
 * handler, so it holds the most recent request's callback.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 파일을 해당 MIME TYPE 의 APP으로 실행한다. 만약, APP이 설치되어 있지않으면
 * 해당 MIME TYPE 의 APP을 설치하라는 안내를 표시한다.
 * 
 * 이미지는 ImageViewerActivity를 호출하고, 결과를 callback으로 전달한다.
 * 
 * 이미지가 아닌 파일은 해당 어플로 실행
 */
public class OpenFilePlugin extends BMCPlugin {
	private final String tag = "OpenFilePlugin";
	/**
	 * Stays empty when a request gives no "callback" and is never cleared between requests.
	 */
	String callbackName = "";

	@Override
	public void executeRequest(JSONObject json) {
		try {
			JSONObject param = json.getJSONObject("param");

			if (param.has("callback")) {
				callbackName = param.getString("callback");
			}

			String storageType = "";
			String filePath = "";
			
			if (param.has("target_path")) {
				filePath = param.getString("target_path");
			}	
			if (param.has("target_path_type")) {
				storageType = param.getString("target_path_type");
			}

			String fullFilePath = FileUtil.resolvePath(storageType, filePath);
			
			try {
				// A missing file ends the request here, and the callback gets the resolved path in
				// its error message.
				if (new File(fullFilePath).exists() == false) {
					AppLogger.info(tag,"File Not found : " + fullFilePath);

					JSONObject jsoret = new JSONObject();					
					jsoret.put("result", false);					
					jsoret.put("error_message", "The file does not exist. path = " + fullFilePath);
					callback.deliver("callback", callbackName, jsoret);
					return;
				}
				

				if (FileUtil.isImageFile(fullFilePath)) {
					// 이미지이면 이미지 뷰어를 호출
					Intent intent = new Intent(getActivity(), com.galvetia.bizmob.core.view.image.ImageViewerActivity.class);

					intent.putExtra("imgPath", fullFilePath);
					intent.putExtra("callback", callbackName);
					intent.putExtra("useCloseButton", true);
					// The viewer is expected to return a "message" extra holding the JSON that
					// onActivityResult passes on.
					startActivityForResult(intent, 23257);
				} else {

					// 실제 파일 URI
					File file = new File(fullFilePath);
					Uri data = null;
					// Paths under external storage use a plain file URI; any other path is mapped
					// to a content URI under BMCLocalFileProvider's key.
					if(fullFilePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) ){
						data = Uri.fromFile(file);
					}else{
						// prefix 붙어야함,, private 파일 접근을 위해
						Uri fileUri = Uri.fromFile(file);
						data = Uri.parse("content://" + BMCLocalFileProvider.loadKey + "/" + fileUri.toString().substring(BMCLocalFileProvider.rootPath.length()+ 7));
					}
					
					
					// 실행될 Intent
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("modal", false);

					String mimetype = FileUtil.getMimeType(fullFilePath);
					// A ".hwp" extension, in any letter case, overrides the MIME type that
					// FileUtil returned.
					if (FileUtil.getExtension(fullFilePath).toLowerCase().equals("hwp")) {
						mimetype = "application/hwp";
					}

					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						data = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}

					intent.setDataAndType(data, mimetype);
					AppLogger.info(tag, data.toString());
					AppLogger.info("OA2", "mime_type:"+mimetype);
					try {
						startActivityForResult(intent, 23258);
					} catch (ActivityNotFoundException ae) {
						// When no app handles the type, the toast shows the MIME type followed by
						// the localized "txt_please_install" text, and no callback is delivered.
						final String message = mimetype + getActivity().getString(com.galvetia.bizmob.core.util.image.ResourceUtil.getStringId(getActivity(), "txt_please_install"));
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
				    			toast.show();
							}
							
						});
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		JSONObject json = new JSONObject();
		// The viewer's "message" extra is parsed as the callback JSON; invalid JSON leaves an
		// empty object to be delivered.
		if(requestCode == 23257)
		{
			try
			{
				String message = data.getStringExtra("message");
				json = new JSONObject(message);
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			
			callback.deliver("callback", callbackName, json);
		}
		else if(requestCode == 23258)
		{
			try
			{
				json.put("result", true);
				json.put("error_message", "");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			callback.deliver("callback", callbackName, json);
		}
	}
}
