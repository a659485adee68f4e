/*
 * Holds two kinds of configuration: static fields with process-wide defaults, and one lazily
 * created instance that is a key/value settings store over SharedPreferences from
 * BMCManager.getPrefs. The first getInstance call with a non-null context loads every stored
 * preference into the values map. Typed getters read that map with a default, and setters change
 * only the map. putValue writes one key, save writes the whole map, and update merges another
 * store before saving. A second map holds page settings in memory only, and buildBaseUrl and
 * getRepositoryUrl build URLs from the stored server fields.
 */
package com.galvetia.bizmob.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
	
	/**
	 * Replaced by BMCInit.setLocale, which prefers a locale already kept in the "localePref"
	 * preferences.
	 */
	public static String locale = "ko";
	
    // APP common
	public static int resourceType = 1;
	/**
	 * Set to true by BMCInit.onCreate when BMCInit.buildType is "release".
	 */
	public static boolean release = false;
	
	public static String serverAddress = "";
	public static String serverPort = "";
	public static String serverPath = "";
	public static boolean secure = false;
	
	public static String updateServerAddress = "";
	public static String updateServerPort = "";
	public static String updateServerPath = "";		
	public static boolean offlineMode = false;

	public static String downloadDir = "download/";
	public static String uploadDir = "upload/";
	public static String updateDir = "download/update";
	public static String sessionId = "";
	public static String deviceId = "";
	public static String token = "";
	
	public static boolean debugLog = false;
	public static String apkFileName = "_download.apk";
	public static int screenMode = 1;
	public static int sqlLogLevel = 7;
	
	public static int buttonTextSize = 18;
	public static int densityDpi = 0;
	public static String lastError;
	public static String lastUpdate;
	
	public static String companyCode = "HC0001";
	
	// for title text color
	public static int titleTextColor = Color.rgb(255, 255, 255);
	
	// preferences handed to the page (bizMOB.FStorage) are encrypted
	public static boolean encryptPrefs = false;
	public static boolean screenRecorderEnabled = false;
	public static boolean webLogServerEnabled = false;
	
	public static String buildBaseUrl() {
		String serverAddress = BMCManager.getInstance().getDataStore().getServerIp();
		String serverPort = BMCManager.getInstance().getDataStore().getServerPort();
		String serverPath = BMCManager.getInstance().getDataStore().getServerContext();
		String protocol = (BMCManager.getInstance().getDataStore().isServerSsl()) ? "https" : "http";

		return protocol + "://" + serverAddress + ":" + serverPort + "/"
		+ ((serverPath.equals("")) ? "" : serverPath + "/");
	}
	
	/**
	 * Same rule as the protocol in buildBaseUrl, so both follow isServerSsl.
	 */
	public static String getScheme() {
		return (BMCManager.getInstance().getDataStore().isServerSsl()) ? "https" : "http";		
	}
	
	/* ****************************************************************** *
	 * Settings store (BMCManager.getDataStore()): the settings are kept in *
	 * memory, setters change the memory copy, putValue/save/update write *
	 * them to the "settings" preferences.                                 *
	 * ****************************************************************** */
	private static AppConfig store;
	
	private SharedPreferences prefs;
	/**
	 * In-memory copy of the settings; entries keep the type they were stored with, such as Boolean
	 * or String.
	 */
	private final HashMap<String, Object> values = new HashMap<String, Object>();
	// page memory storage (bizMOB.MStorage)
	private final HashMap<String, String> memory = new HashMap<String, String>();
	
	/**
	 * Synchronized so concurrent first calls share one instance. putValue, save and update use
	 * prefs, so a non-null context must be passed at least once before those are called.
	 */
	public static synchronized AppConfig getInstance(Context context) {
		if (store == null) {
			store = new AppConfig();
		}
		if (store.prefs == null && context != null) {
			store.prefs = BMCManager.getPrefs(context);
			// Preferences are read only here, once, so later writes made straight to the
			// preferences are not seen by the getters.
			store.values.putAll(store.prefs.getAll());
		}
		return store;
	}
	
	private String get(String key, String def) {
		Object value = values.get(key);
		// Non-string values are converted, so a stored Boolean true reads back as "true".
		return (value == null) ? def : String.valueOf(value);
	}
	
	private boolean get(String key, boolean def) {
		Object value = values.get(key);
		// parseBoolean ignores case: "TRUE" gives true, while any other text, such as "yes" or
		// "1", gives false.
		return (value == null) ? def : Boolean.parseBoolean(String.valueOf(value));
	}
	
	/**
	 * Memory only; the value is lost on restart unless putValue, save or update writes it later.
	 */
	private void set(String key, Object value) {
		values.put(key, value);
	}
	
	public void putValue(String key, Object value) {
		values.put(key, value);
		// commit writes synchronously, so the key is stored on disk when this returns.
		write(prefs.edit(), key, value).commit();
	}
	
	private static SharedPreferences.Editor write(SharedPreferences.Editor editor, String key, Object value) {
		// Booleans stay typed; any other value is kept as its string form, so an Integer 5 is
		// stored as "5".
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		return editor;
	}
	
	public void save() {
		SharedPreferences.Editor editor = prefs.edit();
		// Writes every entry, including ones only set in memory; preference keys missing from the
		// map are left untouched.
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			write(editor, entry.getKey(), entry.getValue());
		}
		editor.commit();
	}
	
	public void update(AppConfig config) {
		// Keys from the other store overwrite matching keys here, while keys only in this store
		// stay; passing this store itself just saves it.
		if (config != this) {
			values.putAll(config.values);
		}
		save();
	}
	
	/**
	 * Clears the stored preferences and the in-memory map together with the page settings.
	 */
	public void resetStore(Context context) {
		clearStore(context);
		clearSettings();
	}
	
	public void saveSetting(String key, String value) {
		// Page settings live only in memory and are not written to the preferences.
		memory.put(key, value);
	}
	
	public HashMap<String, String> getAllSettings() {
		// Returns the live map, so changes made by the caller change the stored settings.
		return memory;
	}
	
	public void removeSetting(String key) {
		memory.remove(key);
	}
	
	public void clearSettings() {
		memory.clear();
	}
	
	public void putSetting(Context context, String key, String value) {
		// Writes straight to the preferences and skips the values map, so getters keep returning
		// the old value until the store is loaded again.
		getPreferences(context).edit().putString(key, value).commit();
	}
	
	public SharedPreferences getPreferences(Context context) {
		return BMCManager.getPrefs(context);
	}
	
	public void deleteSetting(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
	
	public void clearStore(Context context) {
		// Clears both the map and the preferences, so getters fall back to their defaults.
		values.clear();
		getPreferences(context).edit().clear().commit();
	}
	
	public boolean isOfflineMode() { return offlineMode; }
	public String getEnvironment() { return BMCInit.buildType; }
	
	public String getAppKey() { return get("app_key", ""); }
	public void setAppKey(String value) { set("app_key", value); }
	public boolean isAppTester() { return get("app_tester", false); }
	public void setAppTester(boolean value) { set("app_tester", value); }
	// AES key of the server messages (BMCInit.cryptoKey)
	public String getCryptoKey() { return get("crypto_key", ""); }
	public String getKeyPart() { return get("key_part", ""); }
	
	/**
	 * The server getters fall back to the static fields, which act as defaults until a key is
	 * stored.
	 */
	public String getServerIp() { return get("server_ip", serverAddress); }
	public void setServerIp(String value) { set("server_ip", value); }
	public String getServerPort() { return get("server_port", serverPort); }
	public void setServerPort(String value) { set("server_port", value); }
	public String getServerContext() { return get("server_context", serverPath); }
	public void setServerContext(String value) { set("server_context", value); }
	public boolean isServerSsl() { return get("server_ssl", secure); }
	public void setServerSsl(boolean value) { set("server_ssl", value); }
	
	public String getUpdateIp() { return get("update_ip", ""); }
	public void setUpdateIp(String value) { set("update_ip", value); }
	public String getUpdatePort() { return get("update_port", ""); }
	public void setUpdatePort(String value) { set("update_port", value); }
	public String getUpdateContext() { return get("update_context", ""); }
	public void setUpdateContext(String value) { set("update_context", value); }
	public boolean isUpdateSsl() { return get("update_ssl", false); }
	public void setUpdateSsl(boolean value) { set("update_ssl", value); }
	
	public String getContentsIp() { return get("contents_ip", ""); }
	public void setContentsIp(String value) { set("contents_ip", value); }
	public String getContentsPort() { return get("contents_port", ""); }
	public void setContentsPort(String value) { set("contents_port", value); }
	public String getContentsContext() { return get("contents_context", ""); }
	public void setContentsContext(String value) { set("contents_context", value); }
	public boolean isContentsSsl() { return get("contents_ssl", false); }
	public void setContentsSsl(boolean value) { set("contents_ssl", value); }
	public String getExternalContentsContext() { return get("external_contents_context", ""); }
	public void setExternalContentsContext(String value) { set("external_contents_context", value); }
	public String getAbsoluteUrl() { return get("absolute_url", ""); }
	public void setAbsoluteUrl(String value) { set("absolute_url", value); }
	
	// resource type 1 internal, 2 asset, 3 repository (contents server), 4 external storage, 5 base path
	public String getResourceType() { return get("resource_type", "2"); }
	public void setResourceType(String value) { set("resource_type", value); }
	public String getRepositoryUrl() {
		return (isContentsSsl() ? "https" : "http") + "://" + getContentsIp() + ":" + getContentsPort() + "/" + getContentsContext();
	}
	/**
	 * Alias of getExternalContentsContext; getBasePath below aliases getAbsoluteUrl in the same
	 * way.
	 */
	public String getBizDir() { return getExternalContentsContext(); }
	public String getBasePath() { return getAbsoluteUrl(); }
	
	public boolean isDeviceRegistMode() { return get("device_regist_mode", false); }
	public void setDeviceRegistMode(boolean value) { set("device_regist_mode", value); }
	public boolean isLogViewerEnabled() { return get("log_viewer_enabled", false); }
	public void setLogViewerEnabled(boolean value) { set("log_viewer_enabled", value); }
	public String getLogLevel() { return get("log_level", "DEBUG"); }
	public void setLogLevel(String value) { set("log_level", value); }
	public String getWebLogLevelLog() { return get("web_log_level_log", "0"); }
	public void setWebLogLevelLog(String value) { set("web_log_level_log", value); }
	public String getWebLogLevelDebug() { return get("web_log_level_debug", "0"); }
	public void setWebLogLevelDebug(String value) { set("web_log_level_debug", value); }
	public String getWebLogLevelWarn() { return get("web_log_level_warn", "0"); }
	public void setWebLogLevelWarn(String value) { set("web_log_level_warn", value); }
	public String getWebLogLevelError() { return get("web_log_level_error", "0"); }
	public void setWebLogLevelError(String value) { set("web_log_level_error", value); }
	
	/**
	 * Versions are kept as strings with "0" as default; app and meta versions have getters only.
	 */
	public String getContentMajorVersion() { return get("contents_major_version", "0"); }
	public void setContentMajorVersion(String value) { set("contents_major_version", value); }
	public String getContentMinorVersion() { return get("contents_minor_version", "0"); }
	public void setContentMinorVersion(String value) { set("contents_minor_version", value); }
	public String getAppMajorVersion() { return get("app_major_version", "0"); }
	public String getAppMinorVersion() { return get("app_minor_version", "0"); }
	public String getMetaMajorVersion() { return get("meta_major_version", "0"); }
	public String getMetaMinorVersion() { return get("meta_minor_version", "0"); }
}
