/*
 * Base activity for screens that host a BmcWebView. Before platform creation it builds two
 * progress dialogs, then hands setup to the subclass's onInitialize, and it stays registered in
 * ActivityStack until it is destroyed. On activity results, permission results and URLs starting
 * with "mcnc", it first points the BMCManager singleton at this activity, with webView as the side
 * web view and the fragment and web view cleared, so the manager routes work back here. A plugin
 * stored by startPluginActivity or setPlugin receives one result callback and is then cleared.
 * attachBaseContext wraps the base context in the locale from AppConfig unless skipLocale is set.
 */
package com.galvetia.bizmob.core.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.webkit.WebView;

import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.ActivityStack;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.style.UiDefaults;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.web.BmcWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BMC Activity Class
 * 
 * 
 */
public abstract class BMCActivity extends Activity {
	
	// WebView
	public BmcWebView webView;
	
	// Progress Dialog
	public Dialog progressDialog;
	
	// Wait Dialog
	public Dialog waitDialog;
	
	public int frameCount = 0;
	public int loadCount = 0;
	/**
	 * BMCWebActivity sets this only when the launch target page appears in UiDefaults.mainUrls.
	 */
	public boolean isTargetPage = false;
	
	/**
	 * When true, BMCWebActivity sends back presses to the page's onBackButton event instead of
	 * closing the screen.
	 */
	public boolean hasBackHandler = false;
	/**
	 * attachBaseContext reads this before onCreate runs, so it only takes effect if set in a
	 * constructor or field initializer; true keeps the context's own locale.
	 */
	public boolean skipLocale = false;
    /**
     * On API 24 and above, true also replaces the process-wide default LocaleList with the single
     * target locale.
     */
    public boolean applyLocaleList = true;


	// Plugin
	private BMCPlugin plugin;
	
	// Core Manager
	private BMCManager coreManager;

	/**
	 * Activity Create
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Dialogs are built before anything else so they exist when the subclass's onInitialize
		// runs; the null checks keep any dialog already assigned.
		initDialogs();		
		
		super.onCreate(savedInstanceState);

		// The activity is pushed onto ActivityStack only after onInitialize returns; onDestroy
		// removes it again.
		onInitialize(savedInstanceState);
		
		ActivityStack.push(this);
	}
	
	/**
	 * Initialize Dialogs
	 */
	private void initDialogs(){
		
		// Progress Dialog
		if (progressDialog == null){
			// Horizontal bar from 0 to 100 that the user cannot cancel.
			progressDialog = new ProgressDialog(this);
			((ProgressDialog) progressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			((ProgressDialog) progressDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")));
			((ProgressDialog) progressDialog).setMax(100);
			((ProgressDialog) progressDialog).setCancelable(false);
			((ProgressDialog) progressDialog).setIndeterminate(false);
		}
		
		// Wait Dialog
		if (waitDialog == null){
			// Same message as progressDialog, but it uses the default spinner style and sets no
			// maximum.
			waitDialog = new ProgressDialog(this);
			((ProgressDialog) waitDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")));
			((ProgressDialog) waitDialog).setCancelable(false);
			((ProgressDialog) waitDialog).setIndeterminate(false);
		}
	}
	
	public abstract void onInitialize(Bundle savedInstanceState);
	
	/**
	 * OnResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Activity 시작
	 * @param plugin
	 * @param intent
	 * @param requestCode
	 */
	public void startPluginActivity(BMCPlugin plugin, Intent intent, int requestCode) {
		// The plugin is held until onActivityResult or onRequestPermissionsResult delivers to it;
		// a second call before then replaces it, so only the latest plugin gets the result.
		this.plugin = plugin;
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The shared manager is re-pointed at this activity because another screen may have
		// claimed it while the launched activity was in front.
		coreManager = BMCManager.getInstance();
		coreManager.setActivity(this);
		coreManager.setSideWebView(webView);
		coreManager.setFragment(null);
		coreManager.setWebView(null);

		// Clearing the plugin after delivery keeps a later, unrelated result from reaching it.
		if (plugin != null) {
			plugin.onActivityResult(requestCode, resultCode, intent);
			this.plugin = null;
		}
		
		// The page always receives an onResume event after a result, whether or not a plugin
		// handled it.
		if (webView != null){
			String script = "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});";
			AppUtils.evaluateScript(webView, script);
			AppLogger.debug("event call", script);
		}
		
	}
	

	public abstract void onServiceEvent(String serviceID, String eventType, String message);
	
	public abstract void onJsonMessage(JSONObject results);
	
	/**
	 * Mcnc Scheme 여부
	 * @param url
	 * @return
	 */
	public boolean isMcncScheme(String url){
		// Case-sensitive prefix test, so any URL starting with those four characters matches; a
		// null url throws NullPointerException.
		return url.startsWith("mcnc");
	}
	
	/**
	 * Mcnc Scheme 처리
	 * @param view
	 * @param url
	 */
	public void handleUrlLoad(WebView view, String url){
		
		if (isMcncScheme(url)) {

			// Malformed percent escapes throw IllegalArgumentException; decodedUrl then stays
			// null, and that null is what handleRequest receives.
			String decodedUrl = null;
			try {
				decodedUrl = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
			}

			try {
				coreManager = BMCManager.getInstance();
				coreManager.setActivity(this);
				coreManager.setSideWebView(webView);
				coreManager.setFragment(null);
				coreManager.setWebView(null);
				coreManager.handleRequest(decodedUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(url.startsWith("http://") || url.startsWith("https://")){
			// With no allowedDomains or an empty list, every http(s) URL is allowed; otherwise at
			// least one entry must match the host. The loop does not stop early, and an entry that
			// cannot be read as a string is skipped.
			boolean isAllowUrl = false;
			if(UiDefaults.allowedDomains != null && UiDefaults.allowedDomains.length() > 0){
				
				// Get Host 
				Uri uri = Uri.parse(url);
				String hostName = uri.getHost();
		
		    	for(int i=0; i<UiDefaults.allowedDomains.length(); i++){
					try {
						if(BMCFragment.isHostInDomain(hostName, UiDefaults.allowedDomains.getString(i))){
							isAllowUrl = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else{
				isAllowUrl = true;
			}
			
	    	if(isAllowUrl){
	    		// The URL loads into this activity's webView field, not into the view parameter.
	    		webView.loadUrl(url);
	    	} else {
	    		AppLogger.debug("BMCFragment", "not allowed url");
	    	}
		}
		else if(url.startsWith("file://")){
			// file URLs load without a domain check; every other scheme is ignored.
			webView.loadUrl(url);
		}
		
	}
	
	/**
	 * Back Key Pressed
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}

	/**
	 * OnDestroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.remove(this);
		System.gc();
	}
	
	/**
	 * Progress Dialog 반환
	 * @return
	 */
	public Dialog getProgressDialog(){
		return progressDialog;
	}
	
	/**
	 * Wait Dialog 반환
	 * @return
	 */
	public Dialog getWaitDialog(){
		return waitDialog;
	}

    /**
     * 안드로이드 SDK 버전 M(23)이상의 권한 처리
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The manager is re-pointed as in onActivityResult, then the stored plugin receives the
		// permission outcome once and is cleared.
		coreManager = BMCManager.getInstance();
		coreManager.setActivity(this);
		coreManager.setSideWebView(webView);
		coreManager.setFragment(null);
		coreManager.setWebView(null);

		if (plugin != null) {
			plugin.onPermissionResult(requestCode, permissions, grantResults);
			plugin = null;
		}
	}

    public void setPlugin(BMCPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        if (skipLocale) {
            super.attachBaseContext(newBase);
            return;
        }

        // A fresh Configuration is used so that only the locale fields are set on the wrapped
        // context.
        Configuration config = new Configuration();
        Locale targetLocale = AppUtils.parseLocale(AppConfig.locale);

        // API 24+ can set a LocaleList, API 17+ a single locale; older versions change newBase's
        // resources in place.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            config.setLocale(targetLocale);

            // ★ LocaleList/primary locale 덮어쓰기 옵션
            if (applyLocaleList) {
                LocaleList list = new LocaleList(targetLocale);
                LocaleList.setDefault(list);
                config.setLocales(list);
            }

            newBase = newBase.createConfigurationContext(config);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(targetLocale);
            newBase = newBase.createConfigurationContext(config);
        } else {
            // deprecated but needed for very old APIs
            config.locale = targetLocale;
            newBase.getResources().updateConfiguration(config, newBase.getResources().getDisplayMetrics());
        }

        super.attachBaseContext(newBase);
    }

}
