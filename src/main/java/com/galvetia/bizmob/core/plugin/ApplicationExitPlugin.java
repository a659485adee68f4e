/*
 * Clears the download list and deletes the download folder, then restarts the splash activity with
 * an optional kill_type taken from param. The cleanup always runs before the restart, even when
 * args is null or unreadable.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.Intent;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationExitPlugin extends BMCPlugin {
	private final String tag = "ApplicationExitPlugin";

	@Override
	protected void executeRequest(JSONObject args) {
		String killType = "";
		
		// 다운로드 목록 모두 삭제
		AbstractDownloadService.clearDownloads(BMCLocalFileProvider.rootPath + AppConfig.downloadDir);
		// Uses the same rootPath plus downloadDir path as clearDownloads, so the folder whose list
		// was cleared is also the one removed.
		String filepath =  BMCLocalFileProvider.rootPath + AppConfig.downloadDir; 
		File deletefolder = new File(filepath);
		
		if(deletefolder.exists()) {
			// 다운로드 폴더가 있으면 삭제
			FileUtil.deleteRecursively(deletefolder);				
			AppLogger.info(tag, "delete : " + BMCLocalFileProvider.rootPath + AppConfig.downloadDir);				
		}
	    
	    try{
			// kill_type stays an empty string when args, param or the key is missing, or when it
			// cannot be read.
			if (null!=args && args.has("param")) {
		    	JSONObject param = args.getJSONObject("param");
		    	if (param.has("kill_type"))
		    		killType = param.getString("kill_type");
			} 
	    } catch (JSONException e) {
	    	e.printStackTrace();
		}
	    Class splash = BMCInit.splashClass;
		Intent intent = new Intent(getActivity(), splash);
		intent.putExtra("kill_type", killType);
		// CLEAR_TOP with SINGLE_TOP closes the activities above an existing splash instance and
		// hands this intent to it instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getActivity().startActivity(intent);
	}
}
