/*
 * Handles ZIP_FILE and UNZIP_FILE requests. executeRequest reads source and target paths, plus
 * their types, from the request's "param" object and resolves them through FileUtil. It then
 * creates the target's parent directory and calls zipFile or unzipFile. Every outcome, including
 * exceptions, ends in the finally block, which delivers a JSON object with "result" and
 * "file_path" through the inherited callback. callbackName is an instance field that each request
 * overwrites.
 */
package com.galvetia.bizmob.core.plugin;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.file.ZipUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

public class ZipPlugin extends BMCPlugin {
	private final String tag = "ZipPlugin";
	String callbackName;
	
	public ZipPlugin() {
		
	}
	
	/**
	 * Path types default to "external" when the request omits them, and a missing path stays ""
	 * before it is resolved.
	 */
	@Override
	public void executeRequest(JSONObject jsonObj) {
		
		String file_path = "";
		String source_path = "";
		
		String file_path_type = "external";
		String source_path_type = "external";
		String callback = "callback";
		
		JSONObject jsonResult = new JSONObject();
		
		try {
			JSONObject param = jsonObj.getJSONObject("param");
			// getString throws when "callback" is absent. The catch then reports failure, and the
			// finally block delivers with callbackName left at its previous value.
			callbackName = param.getString("callback");
			
			if(param.has("source_path")) {
				source_path = param.getString("source_path");
			}
			source_path_type = (param.has("source_path_type"))?param.getString("source_path_type"):source_path_type;
			source_path = FileUtil.resolvePath(source_path_type, source_path);
			
			// An id other than the two handled ones leaves jsonResult empty, so an empty object is
			// delivered.
			if(jsonObj.getString("id").equals("ZIP_FILE")) {
				if(param.has("target_path")) {
					file_path = param.getString("target_path");
				}
				file_path_type = (param.has("target_path_type"))?param.getString("target_path_type"):file_path_type;
				file_path = FileUtil.resolvePath(file_path_type, file_path);
				
				try {
					createParentDirectory(file_path);
				} catch (Exception e) {
					// 상위 디렉토리 생성 실패는 무시한다.
				}
				
				// zipFile reports failure by returning false, which clears file_path in the reply.
				// unzipFile instead throws, so its failures reach the outer catch, where file_path
				// keeps the resolved target.
				if(zipFile(source_path, file_path)) {
					jsonResult.put("result", true);
					jsonResult.put("file_path", file_path);
				} else {
					jsonResult.put("result", false);
					jsonResult.put("file_path", "");
				}
			} else if(jsonObj.getString("id").equals("UNZIP_FILE")) {
				if(param.has("target_directory")) {
					file_path = param.getString("target_directory");
				}
				file_path_type = (param.has("target_directory_type"))?param.getString("target_directory_type"):file_path_type;
				file_path = FileUtil.resolvePath(file_path_type, file_path);
				
				try {
					createParentDirectory(file_path);
				} catch (Exception e) {
					// 상위 디렉토리 생성 실패는 무시한다.
				}
				
				if(unzipFile(source_path, file_path)) {
					jsonResult.put("result", true);
					jsonResult.put("file_path", file_path);
				} else {
					jsonResult.put("result", false);
					jsonResult.put("file_path", "");
				}
			}
		} catch(Exception e) {
			try {
				jsonResult.put("result", false);
				jsonResult.put("file_path", file_path);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			// Runs on success and on every exception, so each request gets exactly one delivery.
			// The literal "callback" goes in the first argument and the request's callback name in
			// the second.
			this.callback.deliver(callback, callbackName, jsonResult);
		}
	}
	
	
	/**
	 * Any existing file at the target is deleted before the source is checked, so a missing source
	 * still removes an old archive. IOExceptions from ZipUtil are printed and turned into false.
	 */
	public boolean zipFile(String sourcePath, String targetPath) {
		boolean result = false;
		
		File sourceFile = new File(sourcePath);
		File targetFile = new File(targetPath);
		
		if(targetFile.exists()) {
			targetFile.delete();
		}
		
		if(sourceFile.exists() == false) {
			return false;
		}
		
		try {
			ZipUtil.zip(sourceFile, targetFile);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Creates the target directory when absent. A missing source and any unzip error are thrown to
	 * the caller, so a normal return is always true.
	 */
	public boolean unzipFile(String sourcePath, String targetPath) throws Exception {
		boolean result = false;
		
		File sourceFile = new File(sourcePath);
		File targetFile = new File(targetPath);
		
		if(targetFile.exists() == false) {
			targetFile.mkdirs();
		}
		
		if(sourceFile.exists() == false) {
			AppLogger.info(tag, "file not found : " + sourceFile);
			throw new IOException("File not found : " + sourceFile.toString());
		}
		
		try {
			ZipUtil.unzip(sourceFile, targetFile);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return result;
	}
	
	
	/**
	 * Takes the text before the last '/' and creates that directory: for "/sdcard/out/a.zip" it
	 * creates "/sdcard/out". With no '/' or only a leading one, directory stays "". For UNZIP_FILE
	 * the path is the target directory itself, so this creates its parent.
	 */
	private String createParentDirectory(String path) {
		String directory = "";
		
		int index = path.lastIndexOf('/');
		if (index > 0) {
			directory = path.substring(0, index);
		}
		File dir = new File(directory);
		if (dir.exists() == false) {
			dir.mkdirs();
		}
		
		return directory;
	}
}
