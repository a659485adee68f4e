/*
 * Routes JSON requests from a web page or from native code to plugin classes and returns their
 * results to the hosting activity or fragment. A request carries an id that is looked up in the
 * bizmob_interfaces XML resource, which maps each id to a plugin class name; the map is parsed
 * lazily on first use, and the resolved Class is cached per id in a static map. handleRequest and
 * execPluginWithJSB parse the request, check offline mode and the network rule, and pass it to
 * executePlugin, which creates a new plugin on a small thread pool and starts it as an AsyncTask.
 * Results come back through a ResultCallback and are forwarded by sendEvent or sendCallback to the
 * fragment when one is set, otherwise to the activity, so setActivity or setFragment must be
 * called before the first request. The remaining methods pass settings storage through to
 * AppConfig, using the application context held by BMCInit.
 */
package com.galvetia.bizmob.core.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.web.BmcWebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Used as a process-wide singleton through getInstance; the plugin class cache and the thread pool
 * are static, so they outlive any one host set on the instance.
 */
public class BMCManager {
    /**
     * Created on the first getInstance call and never replaced after that.
     */
    private static BMCManager instance;

    /**
     * Cache from request id to loaded plugin Class. An id whose class could not be loaded is
     * stored with a null value, still counts as registered, and so later calls for it go straight
     * to the "plugin not found" error path.
     */
    private static HashMap<String, Class<?>> pluginClasses;
    /**
     * Settings preferences opened by getPrefs from the first context it receives; later calls
     * return the same object whatever context they pass.
     */
    private static SharedPreferences prefs;

    /**
     * Request id to plugin class name, as read by loadInterfaces; null until the first request,
     * hasInterface or callPlugin triggers the load.
     */
    private HashMap<String, String> interfaces;
    /**
     * Host for plugins and replies. In every routing decision in this class a non-null fragment
     * takes precedence over activity.
     */
    private BMCActivity activity;
    private BMCFragment fragment;
    private BmcWebView webView;
    private BmcWebView sideWebView;

    /**
     * Every plugin key read from the XML, in document order; each loadInterfaces call appends to
     * it, so loading twice lists every key twice.
     */
    private JSONArray pluginKeys;

    /**
     * Created lazily with nine threads. It only creates and launches plugins, whose own work then
     * runs on the AsyncTask pool.
     */
    private static ExecutorService executor;

    /**
     * Returns the field itself, which is null until loadInterfaces has run once.
     */
    public JSONArray getPluginKeys() {
        return pluginKeys;
    }

    /**
     * pluginClasses is created only here, together with the instance, so every path into the cache
     * relies on this call having happened first.
     */
    public static BMCManager getInstance() {
        if (instance == null) {
            instance = new BMCManager();
            pluginClasses = new HashMap<String, Class<?>>();
        }

        return instance;
    }

    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }

        return prefs;
    }

    public void setFragment(BMCFragment fragment) {
        this.fragment = fragment;
    }

    public void setSideWebView(BmcWebView sideWebView) {
        this.sideWebView = sideWebView;
    }

    public void setWebView(BmcWebView webView) {
        this.webView = webView;
    }

    /**
     * Entry point for a page request passed as a URL; a parse failure or a missing id is thrown to
     * the caller rather than answered with an error callback.
     */
    public void handleRequest(String url) throws Exception {
        // strip the mcnc scheme prefix to get the JSON request body
        String tmp = url.replace("mcnc:///", "");
        String data = tmp;

        if (tmp.startsWith("mcnc://"))
            data = url.replace("mcnc://", "");

        JSONObject dataObj = new JSONObject(data);

        if (dataObj != null) {
            // Parsing the XML needs the host's context, so this throws if neither setActivity nor
            // setFragment has been called yet.
            if (interfaces == null)
                interfaces = loadInterfaces("bizmob_interfaces", "xml");

            final String callID = dataObj.getString("id");
            // service_info, when present, must be a JSON object or getJSONObject throws; when
            // absent, replies carry the string {} as their service info.
            String tmpServiceInfo = "{}";
            if (dataObj.has("service_info"))
                tmpServiceInfo = dataObj.getJSONObject("service_info").toString();
            final String serviceInfo = tmpServiceInfo;
            if (dataObj.has("service_name"))
                dataObj.getString("service_name");
            // Unknown ids never reach a plugin; the page gets the error callback built below
            // instead.
            if (hasInterface(callID)) {
                // Registration does nothing for ids already in the cache, so only the first
                // request per id loads the class.
                registerPlugin(callID, interfaces.get(callID));

                AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] start message -----------------");
                AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] serviceInfo : " + serviceInfo);
                AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] callID : " + callID);
                AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] jsonData : " + dataObj.toString());
                AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] end message -------------------");

                // Offline mode skips the network check and runs the plugin directly.
                if (instance.getDataStore().isOfflineMode()) {
                    // Only the event names "event", "callback" and "error" are forwarded; any
                    // other name is dropped. Errors go to the page's "error" callback, with the
                    // request's service_info copied into the payload.
                    executePlugin(callID, dataObj, new ResultCallback() {
                        @Override
                        public void deliver(String event, String callback, JSONObject data) {
                            if (event.equals("event")) {
                                sendEvent(callback, serviceInfo, data);
                            } else if (event.equals("callback")) {
                                sendCallback(callback, serviceInfo, data);
                            } else if (event.equals("error")) {
                                try {
                                    data.put("service_info", serviceInfo);
                                    sendCallback("error", serviceInfo, data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    Activity activity;
                    // The dialog needs an Activity; it is taken from the fragment when one is set.
                    if (fragment == null) {
                        activity = this.activity;
                    } else {
                        activity = fragment.getActivity();
                    }
                    // When AppUtils.isNetworkRequired returns true, the user sees a message and
                    // the plugin is not run; no callback reaches the page for this request.
                    if (AppUtils.isNetworkRequired(activity, callID)) {
                        // Here the dialog is built and shown on the calling thread, whereas
                        // execPluginWithJSB posts the same dialog through runOnUiThread.
                        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(ResourceUtil.getStringId(activity, "txt_denyWifi")))
                                .setPositiveButton(activity.getString(ResourceUtil.getStringId(activity, "txt_ok")),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                        alertDialog.show();
                    } else {
                        // Same result mapping as the offline branch: event replies go to
                        // sendEvent, callback replies to sendCallback, and errors to the page's
                        // error callback.
                        executePlugin(callID, dataObj, new ResultCallback() {
                            @Override
                            public void deliver(String event, String callback, JSONObject data) {
                                if (event.equals("event")) {
                                    sendEvent(callback, serviceInfo, data);
                                } else if (event.equals("callback")) {
                                    sendCallback(callback, serviceInfo, data);
                                } else if (event.equals("error")) {
                                    try {
                                        data.put("service_info", serviceInfo);
                                        sendCallback("error", serviceInfo, data);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            } else {
                // Reply shape for an unknown id: the request's service_info plus an error_message
                // naming the missing interface.
                JSONObject error = new JSONObject();
                error.put("service_info", serviceInfo);
                error.put("param", null);
                error.put("error_message", "bizmob_interface.xml > interface name not found");

                sendCallback("error", serviceInfo, error);
            }
        }
    }

    /**
     * Native-side counterpart of handleRequest with no offline or network check. An unknown id is
     * ignored, with no call to resultCallback, so the caller gets no reply; the callback receives
     * raw event names and must route them itself.
     */
    public void callPlugin(String callID, JSONObject dataObj, ResultCallback resultCallback) throws JSONException {
        if (interfaces == null)
            interfaces = loadInterfaces("bizmob_interfaces", "xml");

        if (hasInterface(callID)) {
            registerPlugin(callID, interfaces.get(callID));
            AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] start message -----------------");
            AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] serviceInfo : NativeCall");
            AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] callID : " + callID);
            AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] jsonData : " + dataObj.toString());
            AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] end message -------------------");

            executePlugin(callID, dataObj, resultCallback);
        }
    }

    /**
     * Returns at once; only a failure to create or start the plugin is reported from here, through
     * an error callback.
     */
    private void executePlugin(final String callID, final JSONObject dataObj, final ResultCallback resultCallback)
            throws JSONException {

        // The pool is static, so the first caller creates it for the whole process.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(9);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean error = true;
                try {
                    // A null cached class makes newInstance throw a NullPointerException, which
                    // the generic catch turns into the error reply below.
                    Class<?> plugin = getPluginClass(callID);
                    // A fresh plugin object per request, so no plugin state carries over between
                    // calls; the class needs an accessible no-argument constructor.
                    BMCPlugin pluginObj = (BMCPlugin) plugin.newInstance();
                    // The plugin gets the same host the replies will be routed to: the fragment
                    // first, otherwise the activity.
                    if (fragment == null) {
                        pluginObj.setActivity(activity, resultCallback);
                    } else {
                        pluginObj.setFragment(fragment, resultCallback);
                    }
                    // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the
                    // thread pool executor is asked for to let plugins run side by side.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        pluginObj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataObj);
                    } else {
                        pluginObj.execute(dataObj);
                    }
                    // Reached only when the plugin was created and started; any exception above
                    // leaves error true.
                    error = false;
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (error) {
                    JSONObject obj = new JSONObject();
                    JSONObject param = null;
                    // service_info is copied only when the request also has a param object; for
                    // example {"id":"X","service_info":{}} with no param is reported with service
                    // info {} and no param.
                    String tmpServiceInfo = "{}";
                    try {
                        if (dataObj.has("param")) {
                            param = dataObj.getJSONObject("param");
                            if (dataObj.has("service_info"))
                                tmpServiceInfo = dataObj.getJSONObject("service_info").toString();
                        }

                        obj.put("service_info", tmpServiceInfo);
                        obj.put("param", param);
                        obj.put("error_message", "plugin not found");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] start message -----------------");
                    AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] callback : error");
                    AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] jsonData : " + obj);
                    AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] end message -------------------");

                    // This runs on an executor thread, so the host's onServiceEvent or
                    // sendCallback is invoked off the main thread on this path.
                    sendCallback("error", tmpServiceInfo, obj);
                }
            }
        });

    }

    /**
     * Loads the interface map on first use, so it carries the same host precondition as
     * loadInterfaces.
     */
    public boolean hasInterface(String callID) {
        if (interfaces == null)
            interfaces = loadInterfaces("bizmob_interfaces", "xml");

        return interfaces.containsKey(callID);
    }

    /**
     * Does nothing when callID is already cached, including when it was cached with a null class.
     */
    public void registerPlugin(String callID, String classname) {
        if (!isRegistered(callID)) {
            if (isClassNameRegistered(classname)) {
                registerLoadedClass(callID, classname);
            } else {
                registerClassByName(callID, classname);
            }
        }
    }

    /**
     * Any loading failure is printed and a null class is stored for callID, so the id is not
     * retried.
     */
    private void registerClassByName(String callID, String classname) {
        Class<?> plugin = null;
        try {
            plugin = classForName(classname);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        putPluginClass(callID, plugin);
    }

    /**
     * A null class name, as from a plugin tag without a value attribute, yields null instead of an
     * exception.
     */
    private Class<?> classForName(String classname) throws ClassNotFoundException,
            java.lang.InstantiationException, IllegalAccessException {
        Class<?> pluginClass = null;
        if (classname != null) {
            pluginClass = Class.forName(classname);
        }
        return pluginClass;
    }

    /**
     * Null when callID was never registered or its class failed to load.
     */
    public Class<?> getPluginClass(String callID) {
        return pluginClasses.get(callID);
    }

    private void putPluginClass(String callID, Class<?> plugin) {
        pluginClasses.put(callID, plugin);
    }

    /**
     * Searches a snapshot of the cached classes and returns the first that passes the name check
     * below, or null when none does.
     */
    private Class<?> findPluginClass(String classname) {
        Class<?> plugin = null;
        List<Class<?>> pluginList = new ArrayList<Class<?>>(pluginClasses.values());
        for (Class<?> tmpPlugin : pluginList) {
            if (tmpPlugin.getClass().getName().equals(classname)) {
                plugin = tmpPlugin;
                break;
            }
        }

        return plugin;
    }

    /**
     * Whatever findPluginClass returns is stored for callID, null included.
     */
    private void registerLoadedClass(String callID, String classname) {
        Class<?> plugin = findPluginClass(classname);
        putPluginClass(callID, plugin);
    }

    /**
     * Checks the key set only, so ids stored with a null class count as registered.
     */
    private boolean isRegistered(String callID) {
        List<String> keys = new ArrayList<String>(pluginClasses.keySet());
        return keys.contains(callID);
    }

    private boolean isClassNameRegistered(String classname) {
        boolean registered = false;
        List<Class<?>> pluginList = new ArrayList<Class<?>>(pluginClasses.values());
        for (int i = 0; i < pluginList.size(); i++) {
            if (pluginList.getClass().getName().equals(classname)) {
                registered = true;
                break;
            }
        }
        return registered;
    }

    /**
     * Builds a new map on each call and also appends every key to pluginKeys; callers store the
     * returned map in the interfaces field.
     */
    public HashMap<String, String> loadInterfaces(String name, String type) {
        if (pluginKeys == null) {
            pluginKeys = new JSONArray();
        }

        HashMap<String, String> interfaces = new HashMap<String, String>();
        Context appContext;
        // The resource is looked up in the host's application package, taken from the fragment's
        // activity when a fragment is set.
        if (fragment == null) {
            appContext = this.activity.getApplicationContext();
        } else {
            appContext = fragment.getActivity().getApplicationContext();
        }
        // getIdentifier returns 0 when no such resource exists, and getXml then throws
        // Resources.NotFoundException.
        int resourcesId = appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
        XmlResourceParser xrp = appContext.getResources().getXml(resourcesId);

        // Starting at -1 matches no branch, so the first pass only advances the parser to its
        // first event.
        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // Each plugin tag maps its key attribute to its value attribute; a repeated key
                // keeps the last value in the map but appears twice in pluginKeys.
                if (xrp.getName().equals("plugin")) {
                    String key = xrp.getAttributeValue(null, "key");
                    interfaces.put(key, xrp.getAttributeValue(null, "value"));
                    pluginKeys.put(key);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (xrp.getName().equals("feature")) {

                }
            }
            try {
                eventType = xrp.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return interfaces;
    }

    /**
     * Get DataStore Instance's The Settings<br/>
     */
    public AppConfig getDataStore() {
        // Every settings method below resolves AppConfig from BMCInit.appContext on each call, so
        // that context must be set before any of them is used.
        return AppConfig.getInstance(BMCInit.appContext);
    }

    /**
     * Reset DataStore Instance's The Settings<br/>
     */
    public void resetStore() throws Exception {
        AppConfig.getInstance(BMCInit.appContext).resetStore(BMCInit.appContext);
    }

    /**
     * DataStore Instance's The SettingInformation<br/>
     *
     * @param key Value for editing key<br/>
     * @param value Value for editing value<br/>
     */
    public void saveSetting(String key, String value) {
        AppConfig.getInstance(BMCInit.appContext).saveSetting(key, value);
    }

    /**
     * DataStore Instance's The all SettingList<br/>
     *
     * @return HashMap value of SharedPreference's XML values<br/>
     */
    public HashMap<String, String> getAllSettings() {
        return AppConfig.getInstance(BMCInit.appContext).getAllSettings();
    }

    /**
     * DataStore Instance's The SettingInformation by Key<br/>
     *
     */
    public void removeSetting(String key) {
        AppConfig.getInstance(BMCInit.appContext).removeSetting(key);
    }

    /**
     * DataStore Instance's The all SettingInformation<br/>
     *
     */
    public void clearSettings() {
        AppConfig.getInstance(BMCInit.appContext).clearSettings();
    }

    /**
     * DataStore Instance's The SettingInformation<br/>
     *
     * @param key Value for editing key<br/>
     * @param value Value for editing value<br/>
     */
    public void putSetting(String key, String value) {
        AppConfig.getInstance(BMCInit.appContext).putSetting(BMCInit.appContext, key, value);
    }

    /**
     * DataStore Instance's The SettingInformation<br/>
     *
     * @return SharedPreferences Object<br/>
     */
    public SharedPreferences getPreferences() {
        return AppConfig.getInstance(BMCInit.appContext).getPreferences(BMCInit.appContext);
    }

    /**
     * DataStore Instance's The SettingInformation<br/>
     *
     * @param key Value for deleting key<br/>
     */
    public void deleteSetting(String key) {
        AppConfig.getInstance(BMCInit.appContext).deleteSetting(BMCInit.appContext, key);
    }

    /**
     * DataStore Instance's The all SettingInformation<br/>
     */
    public void clearStore() {
        AppConfig.getInstance(BMCInit.appContext).clearStore(BMCInit.appContext);
    }

    /**
     * Events go to the fragment's fireEvent without service info, or to the activity's
     * onServiceEvent with it; with no fragment set, the activity must be set.
     */
    public void sendEvent(String event, String serviceInfo, JSONObject jsonData) {
        AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] start message -----------------");
        AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] serviceInfo : " + serviceInfo);
        AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] callback : " + event);
        AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] jsonData : " + jsonData.toString());
        AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] end message -------------------");
        if (fragment == null) {
            activity.onServiceEvent(event, jsonData.toString(), serviceInfo);
        } else {
            fragment.fireEvent(event, jsonData.toString());
        }
    }
    /**
     * Plugin results arrive here with their callback name. On the fragment path they go to
     * sendCallback, not fireEvent; on the activity path both replies use onServiceEvent.
     */
    public void sendCallback(final String callback, final String serviceInfo, final JSONObject jsonData) {
        AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] start message -----------------");
        AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] serviceInfo : " + serviceInfo);
        AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] callback : " + callback);
        AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] jsonData : " + jsonData.toString());
        AppLogger.debug(BMCManager.class.getSimpleName(), "[RESPONSE] end message -------------------");

        // nativeButtonClick is a literal marker, unlike the JSON service info that page requests
        // carry; it switches to native handling of the callback.
        if (serviceInfo.equals("nativeButtonClick")) {
            try {
                // POP_VIEW is run as a plugin call with an empty param and a result callback that
                // ignores every reply; if POP_VIEW is not in the interface map, callPlugin does
                // nothing.
                if (callback.equals("POP_VIEW")) {
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("id", callback);
                    dataObj.put("param", new JSONObject());

                    BMCManager.getInstance().callPlugin(callback, dataObj, new ResultCallback() {
                        @Override
                        public void deliver(String event, String callback, JSONObject data) {
                        }
                    });
                } else {
                    // Other native-button callbacks reach the host with an empty service info.
                    if (fragment == null) {
                        activity.onServiceEvent(callback, jsonData.toString(), "");
                    } else {
                        fragment.sendCallback(callback, jsonData.toString(), "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (fragment == null) {
                activity.onServiceEvent(callback, jsonData.toString(), serviceInfo);
            } else {
                fragment.sendCallback(callback, jsonData.toString(), serviceInfo);
            }
        }
    }

    public void setActivity(BMCActivity activity) {
        this.activity = activity;
    }

    /**
     * Called by page JavaScript through the WebView bridge, on a thread other than the UI thread.
     * It does the same work as handleRequest but takes the JSON text directly, and prints rather
     * than throws parse errors and a missing id, so such requests get no reply.
     */
    @JavascriptInterface
    public void execPluginWithJSB(String params) {
        AppLogger.debug(BMCManager.class.getSimpleName(), "execPluginWithJSB called, request = " + params);
        try {
            JSONObject dataObj = new JSONObject(params);

            if (dataObj != null) {
                if (interfaces == null)
                    interfaces = loadInterfaces("bizmob_interfaces", "xml");

                final String callID = dataObj.getString("id");
                String tmpServiceInfo = "{}";
                if (dataObj.has("service_info"))
                    tmpServiceInfo = dataObj.getJSONObject("service_info").toString();
                final String serviceInfo = tmpServiceInfo;
                if (dataObj.has("service_name"))
                    dataObj.getString("service_name");
                if (hasInterface(callID)) {
                    registerPlugin(callID, interfaces.get(callID));

                    AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] start message -----------------");
                    AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] serviceInfo : " + serviceInfo);
                    AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] callID : " + callID);
                    AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] jsonData : " + dataObj.toString());
                    AppLogger.debug(BMCManager.class.getSimpleName(), "[REQUEST] end message -------------------");

                    // Same routing as handleRequest: offline mode skips the network check and runs
                    // the plugin directly.
                    if (instance.getDataStore().isOfflineMode()) {
                        executePlugin(callID, dataObj, new ResultCallback() {
                            @Override
                            public void deliver(String event, String callback, JSONObject data) {
                                if (event.equals("event")) {
                                    sendEvent(callback, serviceInfo, data);
                                } else if (event.equals("callback")) {
                                    sendCallback(callback, serviceInfo, data);
                                } else if (event.equals("error")) {
                                    try {
                                        data.put("service_info", serviceInfo);
                                        sendCallback("error", serviceInfo, data);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        Activity activity;
                        if (fragment == null) {
                            activity = this.activity;
                        } else {
                            activity = fragment.getActivity();
                        }
                        if (AppUtils.isNetworkRequired(activity, callID)) {
                            // this runs on the bridge's thread: the dialog is built and shown on the UI thread
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                            .setMessage(activity.getString(ResourceUtil.getStringId(activity, "txt_denyWifi")))
                                            .setPositiveButton(activity.getString(ResourceUtil.getStringId(activity, "txt_ok")),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create();
                                    alertDialog.show();
                                }
                            });
                        } else {
                            executePlugin(callID, dataObj, new ResultCallback() {
                                @Override
                                public void deliver(String event, String callback, JSONObject data) {
                                    if (event.equals("event")) {
                                        sendEvent(callback, serviceInfo, data);
                                    } else if (event.equals("callback")) {
                                        sendCallback(callback, serviceInfo, data);
                                    } else if (event.equals("error")) {
                                        try {
                                            data.put("service_info", serviceInfo);
                                            sendCallback("error", serviceInfo, data);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } else {
                    JSONObject error = new JSONObject();
                    error.put("service_info", serviceInfo);
                    error.put("param", null);
                    error.put("error_message", "bizmob_interface.xml > interface name not found");

                    sendCallback("error", serviceInfo, error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
