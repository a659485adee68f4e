package com.galvetia.bizmob.core.config;

import android.graphics.Color;

import com.galvetia.bizmob.core.manager.BMCManager;

public class AppConfig {
	
	public static String locale = "ko";
	
    // APP common
	public static int appMode = 1;
	public static boolean release = false;
	
	public static String serverAddress = "";
	public static String serverPort = "";
	public static String serverPath = "";
	public static boolean secure = false;
	
	public static String appId = "";
	public static String appName = "";
	public static String appVersion = "";		
	public static boolean offlineMode = false;

	public static String downloadDir = "download/";
	public static String uploadDir = "upload/";
	public static String updateDir = "download/update";
	public static String sessionId = "";
	public static String deviceId = "";
	public static String token = "";
	
	public static boolean debugLog = false;
	public static String apkSuffix = "_download.apk";
	public static int screenMode = 1;
	public static int timeoutDays = 7;
	
	public static int minSdk = 18;
	public static int retryCount = 0;
	public static String lastError;
	public static String lastUpdate;
	
	public static String companyCode = "HC0001";
	
	// for background color
	public static int backgroundColor = Color.rgb(255, 255, 255);
	
	public static String buildBaseUrl() {
		String serverAddress = BMCManager.getInstance().getConfigManager().getServerAddress();
		String serverPort = BMCManager.getInstance().getConfigManager().getServerPort();
		String serverPath = BMCManager.getInstance().getConfigManager().getServerPath();
		String protocol = (BMCManager.getInstance().getConfigManager().isSecure()) ? "https" : "http";

		return protocol + "://" + serverAddress + ":" + serverPort + "/"
		+ ((serverPath.equals("")) ? "" : serverPath + "/");
	}
	
	/**
	 * Same rule as the protocol in buildBaseUrl, so both follow isSecure.
	 */
	public static String getScheme() {
		return (BMCManager.getInstance().getConfigManager().isSecure()) ? "https" : "http";		
	}
}
