/*
 * Launches SignatureActivity with size, orientation, target path and callback values taken from
 * the request. The finished activity's extras are then forwarded to the caller's callback. The
 * launch and the result are tied together by request code 23256, which onActivityResult checks
 * before doing anything.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.Activity;
import android.content.Intent;

import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.view.signature.SignatureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SignaturePlugin extends BMCPlugin {
	
	@Override
	protected void executeRequest(JSONObject req) {
		Intent intent = new Intent(getActivity(), SignatureActivity.class);
		
		String targetPath = "";
		String orientation = "";
		int width = 128;
		int height = 64;
		String callback = "";
		
		try {
			JSONObject param = req.getJSONObject("param");
			
			// "callback" is required. If it is missing, the exception skips the rest of the block,
			// so orientation stays empty rather than "land", yet the activity is still launched
			// below.
			callback = param.getString("callback");
			
			if(param.has("target_path")) {
				targetPath = param.getString("target_path");
			}
			
			// A path type is only resolved when a target path was actually given; an empty path
			// stays empty.
			if(param.has("target_path_type") && targetPath.length() > 0) {
				String target_path_type = param.getString("target_path_type");
				targetPath = FileUtil.resolvePath(target_path_type, targetPath);
			}
			
			if(param.has("width")) {
				width = param.getInt("width");
			}
			if(param.has("height")) {
				height = param.getInt("height");
			}
			if(param.has("orientation")) {
				orientation = param.getString("orientation");
			} else {
				orientation = "land";
			}
			
			
		}catch (Exception e){
			AppLogger.error("", "response::fail::" + e);
		}
		intent.putExtra("callback", callback);
		intent.putExtra("target_path", targetPath ); 
		intent.putExtra("width", width);
		intent.putExtra("height",height);
		intent.putExtra("orientation",orientation);
		
		// The activity is launched even when parsing failed above, using whatever values had been
		// read by then.
		startActivityForResult(intent, 23256);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 23256 && resultCode == Activity.RESULT_OK) {
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					String callbackId = data.getStringExtra("callback");
					String message = data.getStringExtra("message");
					JSONObject messageObject = null;
					try {
						// When the message is not valid JSON, the exception is logged and null is
						// delivered to the callback.
						messageObject = new JSONObject(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callback.deliver("callback", callbackId, messageObject);
				}
			});
		} else if(requestCode == 23256 && resultCode == Activity.RESULT_CANCELED) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String callbackId = data.getStringExtra("callback");
					String message = data.getStringExtra("message");
					JSONObject messageObject = null;
					try {
						messageObject = new JSONObject(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callback.deliver("callback", callbackId, messageObject);
					
				}
			});
		}
		
	}
}
