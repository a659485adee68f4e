/*
 * Abstract base for a fragment that shows a BmcWebView and hands page requests to the shared
 * BMCManager singleton. Several callbacks that can make this fragment current repeat one
 * registration: activity result, URL routing of mcnc requests, orientation setup, becoming visible
 * and permission result. The registration clears the manager's activity and side web view, then
 * sets this fragment and its webView, so the manager's replies reach this page. routeUrl sorts
 * URLs by scheme: mcnc requests are decoded and given to the manager, http and https pages load
 * only when their host passes the allowedDomains list, and file URLs load directly. A plugin that
 * starts an activity or needs permissions is kept in a field until its result arrives.
 */
package com.galvetia.bizmob.core.view.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.WebView;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.style.UiDefaults;
import com.galvetia.bizmob.core.view.web.BmcWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BMCFragment extends Fragment {
    
    /**
     * Holds the last BMCManager.getInstance() result; each use fetches the singleton again before
     * registering.
     */
    private BMCManager manager;
    public int frameCount = 0;
    public int loadCount = 0;
    /**
     * Plugin waiting for a result; set by startPluginActivity or setPlugin, cleared after an
     * activity result is delivered but kept after a permission result.
     */
    private BMCPlugin plugin;
    public boolean animationEnabled = false;
    public boolean hidden = false;
    public boolean hasBackHandler = false;
    public boolean loaded = false;
    public boolean overlay = false;
    public boolean retained = false;
    public String pageName = "";
	public String serviceName = "";
	public String param = "";
	/**
	 * Main page view: it is what each registration passes to manager.setWebView, what routeUrl
	 * loads http, https and file URLs into, and what receives onResume when hasBackHandler is
	 * false.
	 */
	public BmcWebView webView;
	/**
	 * Receives the onResume script instead of webView when hasBackHandler is true; when it is null
	 * no script is sent.
	 */
	public BmcWebView sideWebView;
	public boolean hasWebView = false;
	public WebView fragmentWebView;
	public boolean handleBackInPage = false;
	public boolean hasWebBackHandler = false;
	/**
	 * Read by setOrientation as a prefix: "landscape" or any "land..." value locks landscape,
	 * "portrait..." locks portrait, and anything else, including the default "none", leaves it
	 * unspecified.
	 */
	public String orientation = "none";

	public abstract void initialize();
	
	public abstract void handleUrlLoad(WebView view, String url);
	
	public abstract void fireEvent(String callbackId, String message);
	
	public abstract void sendCallback(String callbackId, String message, String pluginResult);
	
	public void onEvent(String callbackId, JSONObject message) {
		
	}

	public abstract void setLayout(JSONObject message);

	/**
     * Processes a motion event delivered through the activity's window callback.
     */
	public abstract boolean handleWindowEvent(Window.Callback delegator, MotionEvent e);
	
	public void onShown() {
		
	}

	public void onPageFinished(WebView view, String url) {
	}

	public void closePopup(String callback, JSONObject result) {
	}

	/**
	 * Storing the plugin first lets onActivityResult pass the result back; calling this again
	 * before a result arrives replaces the earlier plugin, so only the latest one hears back.
	 */
	public void startPluginActivity(BMCPlugin plugin, Intent intent, int requestCode) {
        this.plugin = plugin;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // register the active activity instance. Remove old values.
        manager = BMCManager.getInstance();
        // Re-registering matters here because another fragment may have become current while the
        // launched activity was in front.
        manager.setActivity(null);
        manager.setSideWebView(null);
        manager.setFragment(this);
        manager.setWebView(webView);
        
        if (plugin != null) {
            plugin.onActivityResult(requestCode, resultCode, intent);
            // Cleared so that a later result for a different request does not reach this plugin.
            plugin = null;
        }
    }
    
    /**
     * URLs whose scheme is not mcnc, http, https or file are ignored without a log or callback;
     * http, https and file pages load into this fragment's webView field.
     */
    public void routeUrl(WebView webView, String url) {
        // mcnc 로 시작하는 스킴은 Native로 전달한다.
        if (isMcncScheme(url)) {
            String decodedUrl = null;
            try {
                // A "%" not followed by two hex digits leaves decodedUrl null, so handleRequest
                // below fails and the page gets the error callback.
                decodedUrl = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            
            try {
                // Registration comes before handleRequest so that callbacks the manager sends
                // while handling the request go to this fragment's webView.
                manager = BMCManager.getInstance();
                
                // register the active activity instance. Remove old values.
                manager.setActivity(null);
                manager.setSideWebView(null);
                manager.setFragment(this);
                manager.setWebView(this.webView);
                
                manager.handleRequest(decodedUrl);
                
            } catch (Exception e) {
                // Any failure in handling, including a null decodedUrl, is reported to the page as
                // an "error" callback whose error_message is the exception's message and whose
                // service_name and param are empty.
                e.printStackTrace();
                
                // Send error.
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("service_name", "");
                    jsonObj.put("param", "");
                    jsonObj.put("error_message", e.getMessage());
                } catch (JSONException e0) {
                    e0.printStackTrace();
                }
                BMCManager.getInstance().sendCallback("error", "", jsonObj);
            }
            
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // 허용된 Url 이면 처리.
            boolean allowed = true;
            JSONArray allowedArray = UiDefaults.allowedDomains;
            // A null or empty list allows every http and https host; otherwise the URL is allowed
            // only if at least one entry matches. The loop keeps going after a match, and an entry
            // whose read throws JSONException is logged and skipped.
            if (allowedArray != null && allowedArray.length() > 0) {
                allowed = false;
                Uri currentUri = Uri.parse(url);
                // getHost returns null for URLs with no host part, which isHostInDomain treats as
                // no match, so such a URL is blocked whenever the list is non-empty.
                String compareValue = currentUri.getHost();
                for (int i = 0; i < allowedArray.length(); i++) {
                    try {
                        if (isHostInDomain(compareValue, allowedArray.getString(i))) {
                            allowed = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(allowed == true) {
                this.webView.loadUrl(url);
            } else {
                AppLogger.debug("BMCFragment", "not allowed url");
            }            
        } else if (url.startsWith("file://")) {
            this.webView.loadUrl(url);
        }
    }
    
    /**
     * Case-insensitive using Locale.ROOT. A plain domain matches itself and its subdomains:
     * "example.com" matches "example.com" and "api.example.com" but not "badexample.com", because
     * of the added dot. A domain with a leading dot matches only subdomains: ".example.com"
     * matches "api.example.com" but not "example.com".
     */
    public static boolean isHostInDomain(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        String h = host.toLowerCase(java.util.Locale.ROOT);
        String d = domain.toLowerCase(java.util.Locale.ROOT);
        if (d.startsWith(".")) {
            return h.endsWith(d);
        }
        return h.equals(d) || h.endsWith("." + d);
    }

    public boolean isMcncScheme(String url) {
        boolean result = false;
        if (url.startsWith("mcnc")) {
            result = true;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only once the host activity's onCreate has finished, so subclasses can rely on
        // getActivity inside initialize.
        initialize();
    }

    /**
     * Needs an attached fragment, since getActivity is used without a null check; after changing
     * orientation it also makes this fragment current in the manager.
     */
    public void setOrientation() {
        if(orientation.startsWith("land")) {
          	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if(orientation.startsWith("portrait")) {
        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        
        manager = BMCManager.getInstance();
        
        // register the active activity instance. Remove old values.
        manager.setActivity(null);
        manager.setSideWebView(null);
        manager.setFragment(this); 
        manager.setWebView(webView);        
    }
    
	/**
	 * Only the change to visible does work: the fragment is made current and the page's bizMOBCore
	 * event manager gets an onResume event with an empty message.
	 */
	@Override
	public void onHiddenChanged(boolean isHidden) {
		super.onHiddenChanged(isHidden);

		if (isHidden == false) {
			AppLogger.debug("BMCFragment", " onHiddenChanged, hidden = " + isHidden);
			
            manager = BMCManager.getInstance();
            
            // register the active activity instance. Remove old values.
            manager.setActivity(null);
            manager.setSideWebView(null);
            manager.setFragment(this); 
            manager.setWebView(webView);
			
			if (hasBackHandler == true) {
				if (sideWebView != null) {
					AppUtils.evaluateScript(sideWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
					AppLogger.debug("BMCFragment", "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
				}
			} else {
				if (webView != null) {
					final String eventName = "onResume";
					AppUtils.evaluateScript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'" + eventName + "'}, {message:{}});");
					AppLogger.debug("BMCFragment", "javascript:bizMOBCore.EventManager.responser({eventname:'" + eventName + "'}, {message:{}});");
				}
			}
		}
	}

    public void setServiceInfo(String serviceName, String param) {
        this.serviceName = serviceName;
        this.param = param;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // System.gc only asks the VM to collect; it may do nothing.
        System.gc();
    }
    
    /**
     * The package-kill step starts first, then the activity finishes, and last the current process
     * is killed.
     */
    public void exitApp() {
        killPackageProcesses(getActivity());
        getActivity().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    public void killPackageProcesses(final Activity activity) {

        // Build.VERSION.SDK is the API level as a string; below FROYO the package is restarted at
        // once, otherwise a background thread waits for the app to leave the foreground.
        int API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

        if (API_LEVEL < Build.VERSION_CODES.FROYO) {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            am.restartPackage(activity.getPackageName());
            
        } else {
            Thread killProcess = new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    String myProcessName = activity.getApplicationInfo().processName;

                    // The loop has no exit of its own; it runs until the process ends. Each pass
                    // scans the running processes for the one named like this app's process.
                    while (true) {
                        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();

                        for (ActivityManager.RunningAppProcessInfo process : procList) {
                            if (process.processName.equals(myProcessName)) {
                                // Smaller importance values mean more important, so while the
                                // process ranks above background the thread just yields; once it
                                // is background or lower, the package is restarted.
                                if (process.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                                    Thread.yield();
                                } else {
                                    activityManager.restartPackage(activity.getPackageName());
                                }
                                break;
                            }
                        }
                    }
                }
            }, "Process Killer");
            killProcess.start();
        }
    }
    
    public void setLoaded(boolean _loaded) {
		loaded = _loaded;
	}
    
    public void setOverlay(boolean _overlay) {
		overlay = _overlay;
	}

    /**
     * Lets a plugin get permission results without going through startPluginActivity.
     */
    public void setPlugin(BMCPlugin plg) {
        plugin = plg;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
        // Registration runs before delivery so any callback the plugin sends reaches this
        // fragment; with no plugin set the result is dropped.
        manager = BMCManager.getInstance();
        
        // register the active activity instance. Remove old values.
        manager.setActivity(null);
        manager.setSideWebView(null);
        manager.setFragment(BMCFragment.this); 
        manager.setWebView(webView);
        
        if (plugin != null) {
            plugin.onPermissionResult(requestCode, permissions, grantResults);
        }
        
    }

}
