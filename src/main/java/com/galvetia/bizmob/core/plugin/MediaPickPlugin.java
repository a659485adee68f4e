/*
 * Launches a gallery pick for the MIME types named in the request. When a pick succeeds, it looks
 * up the chosen item's file path and size and sends them to the requested callback. executeRequest
 * must run first, because it stores the callback name in a field that onActivityResult reads
 * later. A cancelled pick, a null result intent or a null callback name means nothing is
 * delivered. The delivered JSON always carries an "images" array with at most one entry, and
 * "result" says whether the file lookup produced it.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 디바이스의 갤러리를 실행시키고, 선택된 미디어의 정보를 Json으로 콜백에 보낸다.
 * 뒤로가기로 선택이 취소되면 콜백을 보내지 않는다.
 */
public class MediaPickPlugin extends BMCPlugin {

	/**
	 * Stays null until a request supplies "callback"; while null, onActivityResult returns without
	 * delivering anything.
	 */
	String callbackName = null;

	@Override
	protected void executeRequest(JSONObject json) {
		try
		{			
			// A request without "param" returns here, so no gallery opens and no callback is ever
			// sent.
			if(!json.has("param"))
				return;
			JSONObject param = json.getJSONObject("param");
			callbackName = param.getString("callback");
			
			JSONArray type_list = new JSONArray();
			if( param.has("type_list")){
				type_list = param.getJSONArray("type_list"); 
			}

			// With no "type_list", or an empty one, only images are offered.
			String type_list_str = "image/*";
			if(type_list != null && type_list.length() > 0 ){
				type_list_str = "";
				for(int i=0; i<type_list.length(); i++){
					String type = type_list.getString(i);
					
					if( type.equals("image") ){
						type_list_str += "image/* ";
					}else if( type.equals("video")){
						type_list_str += "video/* ";
					}else{
						type_list_str += type + " ";
					}
				}
				type_list_str = type_list_str.trim();
			}

			Intent intent = new Intent(Intent.ACTION_PICK);
			// one MIME type for the intent; more than one go to the gallery as a list
			intent.setType(type_list_str.contains(" ") ? "*/*" : type_list_str);
			intent.putExtra(Intent.EXTRA_MIME_TYPES, type_list_str.split(" "));
			// onActivityResult only acts on results carrying this same request code.
			startActivityForResult(intent, 23252);
			intent.putExtra("callback", callbackName);
		}
		catch (Exception e)
		{
			// A missing "callback" key throws inside the try and lands here, so the gallery is
			// never started.
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 23252) {
			if(data != null)
			{
				if( resultCode == Activity.RESULT_OK){
		        	if( callbackName == null)
		        		return;
		    		
		        	Uri uri = data.getData();
		            JSONObject json = new JSONObject();
	            	try{		            	
		            	// getFileInfo returns null when the query or its column lookup fails; that
		            	// case is sent as "result": false with an empty array.
		            	JSONObject resultJson = getFileInfo(uri);
		            	JSONArray images = new JSONArray();
		            	if(resultJson != null){
			    			json.put("result", true);		
				    		json.put("images", images);
				    		images.put(resultJson);
		            	}else{
			    			json.put("result", false);
				    		json.put("images", images);
		            	}
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
            		// Sent even if building the JSON threw, in which case the object holds
            		// whatever keys were put before the error.
            		callback.deliver("callback", callbackName, json);
				}
			}
		}
	}
	
	public JSONObject getFileInfo(Uri uri) {
		String uri_str = "";
		String filename = "";
		int size = 0;
		JSONObject fileInfo = null;
		Cursor cursor = null;
		try {
			// DATA holds the file path and SIZE the size in bytes.
			String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
			cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
	
			int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int column_index_size = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
			
			if (cursor.getColumnCount() > 0) {
				cursor.moveToFirst();
	
				uri_str = cursor.getString(column_index_data);
				size = cursor.getInt(column_index_size);
				// For "/sdcard/DCIM/a.jpg" the cut lands just past the last slash and gives
				// "a.jpg"; a path with no slash gives an empty filename.
				int cut = uri_str.lastIndexOf('/');
				if (cut == -1)
					cut = uri_str.length();
				else
					cut++;
				filename = uri_str.substring(cut);
				fileInfo = new JSONObject();
				try {
					fileInfo.put("uri", uri_str);
					fileInfo.put("filename", filename);
					// The size goes out as a string, not a number.
					fileInfo.put("size", String.valueOf(size));
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return fileInfo;
	}
}
