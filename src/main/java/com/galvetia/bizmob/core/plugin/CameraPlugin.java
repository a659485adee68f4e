/*
 * Takes a photo through the system camera and writes it to a path built from the call's directory
 * and name parameters. executeRequest builds outputPath and asks for CAMERA permission;
 * launchCamera starts the capture either at once or from onPermissionResult. onActivityResult then
 * may rotate the file in place through ROTATE_IMAGE before notifyCaptureResult has it scanned and
 * delivers its path. A denied permission or a cancelled capture returns result false to the same
 * callback.
 */
package com.galvetia.bizmob.core.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.PermissionRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 카메라를 실행하고 촬영된 화면을 회전시키고 사진을 저장하는 플러그인
 */
public class CameraPlugin extends BMCPlugin {
	
	JSONObject resultJson = new JSONObject();
	JSONObject params;
	private JSONObject originalParams;
	
	String callbackName = "";
	/**
	 * Used when no target_directory_type is given; it and targetDirectory are passed to
	 * FileUtil.resolvePath.
	 */
	String targetDirectoryType = "external";		// relative, absolute, (external)
	String targetDirectory = "";
	String directory = "";						// destination directory
	String pictureName = "";						// destination file name
	String filePath = "";
	boolean rotateImage = true;
	
	private final int captureRequestCode = 141;
	/**
	 * Starts empty and is built up with += in executeRequest.
	 */
	private String outputPath = "";
	private PermissionRequest permissionRequest;

	@Override
	protected void executeRequest(JSONObject args) {
		originalParams = args;
		try {
			if (args.has("param")) {	// necessary parameter
				params = args.getJSONObject("param");
				if (params.has("callback")) {	// js callback function
					callbackName = params.getString("callback");	
				}
				if(params.has("target_directory_type")) { // path type ( relative | absolute )
					targetDirectoryType = params.getString("target_directory_type");
				}
				
				/* backward compatibility */
				if(params.has("directory")){
					directory = params.getString("directory");
					targetDirectory = directory;
				}
				else if (params.has("target_directory")) // target directory  (targetDirectoryType)
					targetDirectory = params.getString("target_directory");
				if (params.has("picture_name")) // file name
					pictureName = params.getString("picture_name");
				if (params.has("rotate"))	// image rotation
					rotateImage = params.getBoolean("rotate");
				
				targetDirectory = FileUtil.resolvePath(targetDirectoryType, targetDirectory);
				
				// output 초기화
				if(!targetDirectory.equals("")) { // save path 가 존재 할시
					outputPath += targetDirectory;
					File tempCaptureDir = new File(targetDirectory);
					if(!tempCaptureDir.exists()){
						tempCaptureDir.mkdirs();
					}
				} else {
					// root 경로를 기본으로 지정 
					outputPath += Environment.getExternalStorageDirectory().getAbsolutePath();
				}
				
				if(!pictureName.equals("")){ // save name 이 정의 되어있을 시
					// Example: "/sdcard/pics/" ends in a slash, so the name is appended directly;
					// "/sdcard/pics" gets "/" added first.
					if(outputPath.lastIndexOf("/") + 1 == outputPath.length()) 
						outputPath = outputPath + pictureName;
					else
						outputPath = outputPath + "/" + pictureName;
				} else {
					// 미 지정시 capture 시간으로 파일명을 기본으로 설정
					if(outputPath.lastIndexOf("/") + 1 == outputPath.length()) 
						outputPath = outputPath + "bizMOB_capture" + System.currentTimeMillis() + ".jpg";
					else
						outputPath = outputPath + "/bizMOB_capture" + System.currentTimeMillis() + ".jpg";
				}
				String body = getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_camera_permission_guide"));
				String btn_negative = getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_close"));
				// The negative button of the permission guide delivers {result:false,
				// error_message:"permission denied"} to the callback.
				permissionRequest = new PermissionRequest.Builder(getActivity(),
												  captureRequestCode,
												  Manifest.permission.CAMERA)
												  .withFragment(getFragment())
												  .withPlugin(this)
												  .withMessage(body)
												  .withNegativeButton(btn_negative, new DialogInterface.OnClickListener() {
													 @Override
													 public void onClick(DialogInterface dialog, int which) {
														 JSONObject ret = null;
														 try {
															ret = new JSONObject();
															ret.put("result", false);
															ret.put("error_message", "permission denied");
														} catch (JSONException e) {
															e.printStackTrace();
														}
														 callback.deliver("callback", callbackName, ret);
													 }
												  })
												  .build();	
				// When permission must still be granted, launching waits for onPermissionResult.
				if (permissionRequest.checkAndRequest()){
					launchCamera(originalParams);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

			try {
				JSONObject errorResult = AppUtils.buildErrorResponse(params, e.getMessage());
				callback.deliver("error", "", errorResult);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public void launchCamera(JSONObject params) {
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri outputUri;
		// Below Android N a file URI is used; from N on the camera gets a FileProvider content URI
		// under "<package>.fileprovider" with read and write grants.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			outputUri = Uri.fromFile(new File(outputPath));
		else{
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			outputUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", new File(outputPath));
		}
		    
	
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		// 23251 is the code onActivityResult checks; captureRequestCode (141) is used only for the
		// permission request.
		startActivityForResult(intent, 23251);

		try {
			// Filled after the camera has started, and read again in onActivityResult.
			resultJson.put("directory", targetDirectory);
			resultJson.put("picture_name", pictureName);
			resultJson.put("file_path", outputPath);
			resultJson.put("callback", callbackName);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 카메라 Activity에 대한 결과
		if (requestCode == 23251) {
			if (resultCode == Activity.RESULT_OK) {	// success
				// 1. 사진 정보가 담긴 Json 가져오기
				try {
					if (resultJson != null && resultJson instanceof JSONObject) {
						JSONObject json = resultJson;
						// 2. 결과 처리
						// 2-1. 디렉토리 정보가 있다면 디렉토리 생성 처리
						if (json.has("directory") && json.has("picture_name")) {
							String saveDir = json.getString("directory");
							File captureFile = new File(saveDir);
							if(!captureFile.exists()){
								captureFile.mkdirs();
							}
						}
						// 2-2. 파일정보는 전역 변수로 저장한다. 회전될수 있기 때문
						filePath = json.getString("file_path");
					}
					
					// Rotates in place, with the same absolute path as source and target, and
					// reports the capture in the callback whatever ROTATE_IMAGE returns.
					if (rotateImage){
						JSONObject root = new JSONObject();
						JSONObject param = new JSONObject();
									param.put("source_path_type", "absolute");
									param.put("source_path", filePath);
									param.put("target_path_type", "absolute");
									param.put("target_path", filePath);
									param.put("orientation", "0");
									param.put("callback", "");
								root.put("id", "ROTATE_IMAGE");	
								root.put("param", param);	
						getSession().callPlugin("ROTATE_IMAGE", root, new ResultCallback() {
							@Override
							public void deliver(String type, String id, JSONObject result) {
								try {
									notifyCaptureResult();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						
					} else {
						notifyCaptureResult();
					} 
				} catch (Exception e) {
					e.printStackTrace();
					try {
						JSONObject errorResult = AppUtils.buildErrorResponse(params, e.getMessage());
						callback.deliver("error", "", errorResult);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			} else {	// cancelled or failed
				// A cancelled or failed capture returns only result false, with no path.
				try {
					JSONObject ret = new JSONObject();
					ret.put("result", false);
					callback.deliver("callback", callbackName, ret);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Delivers {path, callback} for the photo and asks the media scanner to index the file; the
	 * scan result is not waited for.
	 */
	private void notifyCaptureResult() throws JSONException {
		JSONObject callbackJson = new JSONObject();
		callbackJson.put("path", filePath);

		MediaScannerConnection.scanFile(getActivity(), 
						new String[] {filePath}, 
						null, 
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
							}
		});
		
		if (callbackName != null) {
			callbackJson.put("callback", callbackName);
			callback.deliver("callback", callbackName, callbackJson);
		}
	}
	
	@Override
	public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults){
		// Only the first grant result is checked; a denial shows the guide dialog, whose negative
		// button reports the denial.
		if (requestCode == permissionRequest.getRequestCode()){
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				launchCamera(originalParams);
			else
				permissionRequest.showDialog();
		}
	}

}
