/*
 * Opens ImageViewerActivity on an image path built from the request and relays the viewer's result
 * back to the request's callback. An external path is prefixed with the external storage root.
 * Otherwise a resolved source_path takes priority over target_path, and target_path falls back to
 * a ImageUtil.dataDir prefix.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.Intent;
import android.os.Environment;

import com.galvetia.bizmob.core.util.image.ImageUtil;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.view.image.ImageViewerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewPlugin extends BMCPlugin {
	
	private final String paramKey		= "param";
	private String callbackName 			= "";
	
    public ImageViewPlugin() {}

	@Override
	protected void executeRequest(JSONObject message) {
		try {
			JSONObject param = message.getJSONObject(paramKey);
			String imgPath = "";
			if (param.has("target_path")) imgPath = param.getString("target_path");
			boolean isExternal = false;
			if (param.has("is_external")) isExternal = param.getBoolean("is_external");
			if (param.has("callback")) callbackName = param.getString("callback");
			
			String source_path = "";
			String source_path_type = "";
			String orientation = "";
			
			if (param.has("source_path")) 
				source_path = param.getString("source_path");
			if (param.has("source_path_type")) 
				source_path_type = param.getString("source_path_type");
			if (param.has("orientation")) 
				orientation = param.getString("orientation");

			try {
					if(isExternal){
						if(!imgPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
							imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + imgPath;
						}
					} else {
						if (source_path!=null && source_path.length()>0){
							imgPath = FileUtil.resolvePath(source_path_type, source_path);
						}else{
							if(!imgPath.startsWith(ImageUtil.dataDir)){
								imgPath = ImageUtil.dataDir + imgPath;
							}
						}
					}
					Intent intent = new Intent(getActivity(),ImageViewerActivity.class);
					intent.putExtra("imgPath", imgPath);
					intent.putExtra("orientation", orientation);
					intent.putExtra("callback", callbackName);
					intent.putExtra("useCloseButton", true);
					
					// If the file is missing the viewer is not started; the callback instead gets
					// result false and an error_message.
					if (FileUtil.exists(imgPath)) {
						// Request code of the image viewer
						startActivityForResult(intent, 23257);
					} else {
						try {
							JSONObject json = new JSONObject();
							json.put("result", false);
							json.put("error_message", "The file does not exit. path = " + imgPath);
							callback.deliver("callback", callbackName, json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every request code is handled the same way. The "message" extra is parsed as JSON, and a
	 * parse failure delivers null to the callback stored by the last executeRequest.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JSONObject result = null;
		try {
			result = new JSONObject(data.getStringExtra("message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callback.deliver("callback", callbackName, result);
	}
}
