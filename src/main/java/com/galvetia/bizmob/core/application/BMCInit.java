/*
 * Application subclass that keeps process-wide state in static fields and starts the core when
 * Android creates the process. onCreate stores the application context, marks AppConfig as release
 * when buildType is "release", then runs initCoreModules. initCoreModules copies the crypto key
 * from the BMCManager settings store, sets the logger level and fills a default session timeout.
 * Fragments go into one shared static list, and setLocale reconciles AppConfig.locale with the
 * "localePref" preferences.
 */
package com.galvetia.bizmob.core.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;

import java.util.ArrayList;

public class BMCInit extends Application {

	public static String defaultTag = "";
	public static String crashLogDir;			
	public static Context appContext;
	
	public static Class splashClass = null;
	public static Class loginClass = null;
	public static Class mainClass = null;
	public static Class errorClass = null;
	
	public static int logLevel = 1;
	public static String buildType = "dev";
	public static long sessionTimeout = 0;
	public static boolean initialized = false;
	public static boolean prefixDeviceId = true;
	public static boolean hashDeviceId = true;
	// AES key of the server messages; filled from the settings store ("crypto_key")
	public static String cryptoKey = "";
	
	/**
	 * Shared by all callers; getFragments hands out this same list, so changes through it are seen
	 * everywhere.
	 */
	public static ArrayList<BMCFragment> fragments = new ArrayList<BMCFragment>();

	@Override
	public void onCreate() {		
		appContext = getApplicationContext();
		// buildType defaults to "dev", so release stays false unless buildType is assigned before
		// onCreate runs.
		if(buildType.equals("release")) {
			AppConfig.release = true;
		}
		
		super.onCreate();

		this.initCoreModules();
	}

	public static void addFragment(BMCFragment fragment) {
		fragments.add(fragment);
	}

	public static ArrayList<BMCFragment> getFragments() {
		return fragments;
	}

	public static void initCoreModules() {
		try {
			BMCManager bmcManager = BMCManager.getInstance();	
			cryptoKey = bmcManager.getDataStore().getCryptoKey();
			
			AppLogger.setLevel(Log.INFO);
			
			// Only a zero timeout is replaced; 300 * 1000000000L is 300,000,000,000, and the L
			// keeps the product in long arithmetic, which int would overflow.
			if (sessionTimeout == 0)
				sessionTimeout = 300 * 1000000000L;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Sets the locale; a locale already stored in preferences takes precedence,
	 * otherwise the given locale is stored.
	 * @param locale the locale to change
	 */
	public void setLocale(String locale) {
        AppConfig.locale = locale;
        
        SharedPreferences locPreferece = getSharedPreferences("localePref", MODE_PRIVATE);
        String storedLocale = locPreferece.getString("locale", "");
        
        if (!storedLocale.equals("")) {
        	AppConfig.locale = storedLocale;
        } else {
            SharedPreferences.Editor editor = locPreferece.edit();
            editor.putString("locale", AppConfig.locale);
            editor.commit();
        }
	}
	
}
