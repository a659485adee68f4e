/*
 * Serves Wi-Fi requests from a web page. It reads a "param" object, asks for fine location
 * permission, then acts on the type: connect to a network, scan and list nearby networks, report
 * or switch the Wi-Fi state, or describe the current connection. executeRequest copies the request
 * values into instance fields, and handleRequest, the broadcast receiver and the scan code all
 * read those fields later. For the connect and list types, wifiReceiver is registered on the
 * application context, and it answers from broadcasts that arrive after the request returns. Every
 * answer goes through callback.deliver with the stored callback name.
 */
package com.galvetia.bizmob.plugin.project.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps the last request's values in its fields, so the callbacks from a scan or a
 * connect attempt answer to whatever callbackName holds when they fire.
 */
public class CheckAndGetFromWifitest2Plugin extends BMCPlugin {

    public CheckAndGetFromWifitest2Plugin(){

    }

    /**
     * These are the JSON field names read from the "param" object of a request.
     */
    private String paramKey = "param";
    private String callbackKey = "callback";
    private String typeKey = "type";
    private String ssidKey = "ssid";
    private String passwordKey = "password";
    private String securityTypeKey = "securityType";
    private String encodingTypeKey = "encodingType";
    private String serialNumberKey = "serNr";
    /**
     * A request that leaves out a key does not clear these fields, so on the same instance they
     * keep the values from an earlier request.
     */
    private String callbackName;
    private String requestType;
    private String ssid;
    private String password;
    private String securityType;
    private String scanTimeoutKey = "scan_timeout";
    /**
     * The timeout is in milliseconds and is later parsed with Integer.valueOf. The default "15000"
     * waits 15 s, and a non-numeric value throws a NumberFormatException that handleRequest
     * reports as an error answer.
     */
    private String scanTimeout =  "15000";
    private String serialNumber = "";

    /**
     * Holds the latest list from getScanResults, filled in by processScanResults.
     */
    private List<ScanResult> scanResults;

    WifiManager wifiManager;

    @Override
    protected void executeRequest(JSONObject jsonObject) {

        // The manager is looked up again on each request and stored in a field, because the
        // receiver and the scan code use it after this method returns.
        wifiManager = (WifiManager) this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // If "param" is missing, getJSONObject throws a JSONException, and the catch below
            // only prints it, so no callback is delivered for that request.
            if(jsonObject.getJSONObject(paramKey).has(callbackKey)) {
                callbackName = jsonObject.getJSONObject(paramKey).getString(callbackKey);
            }
            if(jsonObject.getJSONObject(paramKey).has(typeKey)) {
                requestType = jsonObject.getJSONObject(paramKey).getString(typeKey);
            }
            if(jsonObject.getJSONObject(paramKey).has(scanTimeoutKey)) {
                // getString turns a numeric JSON value into text, so both 15000 and "15000" are
                // accepted here.
                scanTimeout = jsonObject.getJSONObject(paramKey).getString(scanTimeoutKey);
            }
            if(jsonObject.getJSONObject(paramKey).has(ssidKey)) {
                ssid = jsonObject.getJSONObject(paramKey).getString(ssidKey);
            }
            if(jsonObject.getJSONObject(paramKey).has(passwordKey)) {
                password = jsonObject.getJSONObject(paramKey).getString(passwordKey);
            }
            if(jsonObject.getJSONObject(paramKey).has(securityTypeKey)) {
                securityType = jsonObject.getJSONObject(paramKey).getString(securityTypeKey);
            }
            if(jsonObject.getJSONObject(paramKey).has(encodingTypeKey)) {
                encoding = jsonObject.getJSONObject(paramKey).getString(encodingTypeKey);
            }
            if(jsonObject.getJSONObject(paramKey).has(serialNumberKey)) {
                serialNumber = jsonObject.getJSONObject(paramKey).getString(serialNumberKey);
            }

            // When checkAndRequest returns true, the request is handled at once. Otherwise
            // handleRequest runs only from onPermissionResult, once the grant comes back with code
            // 225.
            permissionHelper = new PermissionRequest.Builder(this.getActivity(), permissionRequestCode, Manifest.permission.ACCESS_FINE_LOCATION)
                    .withFragment(getFragment())
                    .withPlugin(this)
                    .build();
            if (permissionHelper.checkAndRequest()) {
                handleRequest();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PermissionRequest permissionHelper;
    /**
     * Must match the code checked in onPermissionResult, or a granted permission never leads to
     * handleRequest.
     */
    private final int permissionRequestCode = 225;

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored here.
        if (requestCode == permissionRequestCode) {
            // Only the first entry is checked, since this plugin asks for exactly one permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleRequest();
            } else {
                AppLogger.debug("chekcAndGetFromWifionRequestPermissionsResult", "chekcAndGetFromWifi onRequestPermissionsResult");
                JSONObject result = new JSONObject();
                try {
                    result.put("result", false);
                    result.put("permission", false);
                    // A denial is answered with permission false, next to the usual result flag
                    // and a localized message.
                    result.put("errorMessage", this.getActivity().getString(ResourceUtil.getStringId(this.getActivity(), "wifi_disconnect")));
                    callback.deliver(callbackKey, callbackName, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    String errorText = "";

    /**
     * Acts on requestType, compared without regard to case. Most branches fill one result object
     * that the single deliver at the end sends. Connect returns early from each of its own
     * answers, and list leaves the answer to the scan callbacks.
     */
    private void handleRequest(){
        try {
            JSONObject result = new JSONObject();
            // A missing type leaves requestType null, so this throws and the catch below answers
            // with the error.
            if (requestType.equalsIgnoreCase("connect")) {
                checkRequestType();
                AppLogger.debug("connect--->","connect");
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                // The receiver is registered before the network is added, so supplicant and
                // network changes from this attempt reach it.
                this.getActivity().getApplicationContext().registerReceiver(wifiReceiver, intentFilter);

                // With an empty ssid or securityType nothing is configured, the receiver is removed
                // again, and the empty result object is sent by the final callback below.
                if (!this.ssid.equalsIgnoreCase("") && !this.securityType.equalsIgnoreCase("")) {
                    WifiConfiguration conf = new WifiConfiguration();
                    // The SSID is wrapped in double quotes, so Home becomes "Home" with its
                    // quotes, which is how WifiConfiguration takes a plain-text SSID. The later
                    // comparisons build the same quoted form.
                    conf.SSID = "\"".concat(ssid).concat("\"");

                    conf.status = WifiConfiguration.Status.DISABLED;
                    conf.priority = 40;
                    // securityType is matched by lowercase substring, and WEP is checked first.
                    // For example, "WEP" takes the WEP branch, and "WPA2-PSK" or a scan capability
                    // string like "[WPA2-PSK-CCMP][ESS]" takes the WPA branch, because it contains
                    // "wpa". Anything else, such as "OPEN", is set up with no key management and
                    // no password.
                    if (securityType.toLowerCase().contains("wep")) {
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        // A quoted key marks an ASCII passphrase rather than hex digits. It goes
                        // in slot 0, which is also made the transmit key. A null password makes
                        // concat throw a NullPointerException, which is answered as an error.
                        conf.wepKeys[0] = "\"".concat(password).concat("\"");
                        conf.wepTxKeyIndex = 0;
                    } else if (securityType.toLowerCase().contains("wpa") || securityType.toLowerCase().contains("wpa2")) {
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        // The passphrase is quoted for the same reason as the SSID. A missing
                        // password throws here and is reported through the catch below.
                        conf.preSharedKey = "\"".concat(password).concat("\"");
                    } else {
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        conf.allowedAuthAlgorithms.clear();
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    }

                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    // From Android P on, existing configurations with the same SSID are removed first
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // The flag starts true, so a network with no saved match counts as
                        // success. It holds only the last removal's outcome: if the first of two
                        // matches fails and the second succeeds, the flag ends true.
                        boolean isRemoveSuccess = true;
                        for (WifiConfiguration saved : list) {
                            if (saved.SSID.equals(conf.SSID)) {
                                isRemoveSuccess = wifiManager.removeNetwork(saved.networkId);
                                AppLogger.debug("remove ===>", String.valueOf(isRemoveSuccess));
                            }
                        }

                        // A failed removal is answered with error code NET0001 and returns before
                        // addNetwork is tried.
                        if(!isRemoveSuccess){
                            result.put("result", false);
                            result.put("error_code", "NET0001");
                            callback.deliver(callbackKey, callbackName, result);
                            return;
                        }else{
                            AppLogger.debug("remove success or new AP===>","remove success or new AP");
                        }
                    }
                    // addNetwork returns -1 on failure, which sends control to the fallback
                    // branch. The id is also kept in the netId field.
                    netId = wifiManager.addNetwork(conf);
                    AppLogger.debug("netId===",String.valueOf(netId));
                    if (netId >= 0) {
                        boolean isWifiDisConnect = false;
                        AppLogger.debug("isWifiDisConnect===",String.valueOf(isWifiDisConnect));
                        boolean isWifiEnableNetwork;

                        // Passing true asks the system to connect to this network and not just
                        // enable it.
                        isWifiEnableNetwork = wifiManager.enableNetwork(netId, true);
                        AppLogger.debug("isWifiEnableNetwork===",String.valueOf(isWifiEnableNetwork));
                        boolean isWifiRecoonect = false;
                        AppLogger.debug("isWifiRecoonect===",String.valueOf(isWifiRecoonect));
                        boolean save = wifiManager.saveConfiguration();
                        AppLogger.debug("save",String.valueOf(save));

                        // The network is enabled a second time, and the configuration is saved
                        // again only when that call succeeds.
                        if (wifiManager.enableNetwork(netId, true))
                            wifiManager.saveConfiguration();
                        
                        // True means the network was added and enabled, not that the connection
                        // finished. A later authentication failure seen by wifiReceiver sends a
                        // second answer with result false.
                        result.put("result", true);
                        result.put("errorMessage", "");
                        callback.deliver(callbackKey, callbackName, result);
                        return;
                    } else {
                        // Adding failed: fall back to an already configured network with the same SSID
                        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                        // Takes the first saved network whose SSID matches, skipping entries with
                        // a null SSID. If none matches, targetConfNetid stays -1 and enabling fails.
                        final Iterator<WifiConfiguration> iterator = configuredNetworks.iterator();
                        int targetConfNetid = -1;
                        while (true) {
                            if (iterator.hasNext()) {
                                final WifiConfiguration saved = iterator.next();
                                if (saved.SSID == null) {
                                    continue;
                                }
                                if (!saved.SSID.equals("\"" + ssid + "\"")) {
                                    continue;
                                }
                                targetConfNetid = saved.networkId;
                            }
                            // A non-matching entry loops back to hasNext. A match, or the end of
                            // the list, reaches this break.
                            break;
                        }

                        WifiConfiguration defaultConfig = new WifiConfiguration();
                        defaultConfig.SSID = "\"" + ssid + "\"";
                        defaultConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        defaultConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        defaultConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        defaultConfig.allowedAuthAlgorithms.clear();
                        defaultConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        defaultConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        defaultConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        defaultConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        defaultConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        defaultConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                        // The answer carries only whether enabling the found id worked, with no
                        // errorMessage field.
                        boolean enabled = wifiManager.enableNetwork(targetConfNetid, true);
                        result.put("result", enabled);
                        callback.deliver(callbackKey, callbackName, result);
                        return;
                    }

                } else {
                    // Nothing is joined, so there is nothing to listen for.
                    unregisterScanReceiver(this.getActivity().getApplicationContext());
                }
            } else if (requestType.equalsIgnoreCase("list")) {
                // Nothing is delivered here. processScanResults or the timeout in startWifiScan
                // sends the answer.
                startWifiScan(this.getActivity().getApplicationContext());
                return;
            } else if (requestType.equalsIgnoreCase("status")) {
                // Reports only whether the Wi-Fi radio is on, not whether a network is joined.
                result.put("result", wifiManager.isWifiEnabled());
                result.put("errorMessage", "");
            } else if (requestType.equalsIgnoreCase("on")) {
                // on and off report what setWifiEnabled returned, false where apps may not switch
                // Wi-Fi.
                boolean switched = true;
                if(!(wifiManager.isWifiEnabled())) {
                    switched = wifiManager.setWifiEnabled(true);
                }
                result.put("result", switched);
                result.put("errorMessage", "");
            } else if (requestType.equalsIgnoreCase("off")) {
                boolean switched = true;
                if((wifiManager.isWifiEnabled())){
                    switched = wifiManager.setWifiEnabled(false);
                }
                result.put("result", switched);
                result.put("errorMessage", "");
            } else if (requestType.equalsIgnoreCase("current")) {
                JSONArray connectList = new JSONArray();
                // getConnectionInfo is called afresh each time. Its object always holds "type"
                // once the service is found, so the result is false only when the Wi-Fi service is
                // unavailable, and the entry's state field tells whether a network is joined.
                if (getConnectionInfo() != null && getConnectionInfo().length() > 0) {
                    result.put("result", true);
                    connectList.put(getConnectionInfo());
                } else {
                    result.put("result", false);
                }
                // wifiList is an array with at most one entry, to match the shape of the list
                // answer.
                result.put("wifiList", connectList);
            }else{
                result.put("result", false);
                // An unknown type gets result false and a fixed message.
                result.put("errorMessage", "해당 Plugin의 Type가 존재 하지않습니다.");
            }

            callback.deliver(callbackKey, callbackName, result);
        } catch (Exception e) {
            e.printStackTrace();
            // The page waits for an answer, so a request that fails here still gets one.
            try {
                // String.valueOf(e) gives the exception class and message. For example, a request
                // with no type yields the NullPointerException text.
                callback.deliver(callbackKey, callbackName, new JSONObject().put("result", false).put("errorMessage", String.valueOf(e)));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Builds a description of the current connection from a fresh WifiManager lookup, or returns
     * an empty object when the service is null. The SSID loses its quotes, so "Home" with quotes
     * becomes Home. The supplicant state is stored as the enum, which is written out by its name.
     */
    private JSONObject getConnectionInfo() {
        JSONObject result = new JSONObject();
        WifiManager wifiManager = (WifiManager) this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            try {
                result.put("type", "WIFI");
                result.put("state", info.getSupplicantState());
                result.put("ssid", info.getSSID().replace("\"",""));
                result.put("bssid", info.getBSSID());
                result.put("extraInfo", info.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Registers for scan-complete broadcasts before starting the scan, so results from this scan
     * can reach processScanResults. The return value of startScan is not checked, so a scan that
     * never starts is answered only by the timeout below.
     */
    private void startWifiScan(Context context) {
        Log.d("jdoe", "initWIFIScan");
        checkRequestType();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(wifiReceiver, filter);
        wifiManager.startScan();
        Log.d("scanTimeout --> ", scanTimeout);

        // Report an empty list if no scan results have arrived before the timeout
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after scanTimeout milliseconds. It answers only while
        // wifiListCache is empty. That field is set only when a scan lists a network and is never
        // cleared, so once any scan on this instance has found one, this timeout sends nothing. A
        // scan that already answered with an empty list is followed by this second answer.
        handler.postDelayed(new Runnable()
        {
            JSONObject result;
            public void run(){
                result = new JSONObject();
                if(wifiListCache.length() == 0){
                    try{
                        result.put("result", false);
                        result.put("wifiList", new JSONArray());
                        result.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(), "no_use_wifi")));
                        callback.deliver(callbackKey, callbackName, result);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, Integer.valueOf(scanTimeout));

    }

    /**
     * Replaced by the filtered list each time a scan keeps at least one network. startWifiScan
     * reads it to decide whether its timeout should answer.
     */
    private JSONArray wifiListCache = new JSONArray();

    /**
     * Unregisters first, so later scan broadcasts cannot trigger another answer for this request.
     * It then reads the results, keeps the visible 2.4 GHz networks and delivers them.
     */
    @SuppressLint("DefaultLocale")
    public void processScanResults() throws JSONException {
        unregisterScanReceiver(this.getActivity().getApplicationContext());
        
        scanResults = wifiManager.getScanResults();
        AppLogger.debug("mScanResult", String.valueOf(scanResults));

        // A null list is read once more without waiting. An empty list waits before its second
        // read.
        if (scanResults != null) {
            if (scanResults.size() == 0) {
                try {
                    // An empty list gets one retry after 5 s, on the thread the receiver started
                    // for it rather than the main thread onReceive runs on.
                    Thread.sleep(5000);
                    scanResults = wifiManager.getScanResults();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            scanResults = wifiManager.getScanResults();
        }

        JSONArray wifiList = new JSONArray();
        JSONObject result = new JSONObject();

        // Keeps entries with a negative signal level, a non-empty SSID and BSSID, and a frequency
        // from 2400 up to but not including 2500 MHz. For example, 2437 MHz is kept, while a 5 GHz
        // network at 5180 MHz or a hidden network with an empty SSID is dropped.
        for (int i = 0; i < scanResults.size(); i++) {
            ScanResult scanResult = scanResults.get(i);
            AppLogger.debug("result==========",String.valueOf(scanResult));
            if (scanResult.level < 0 && !scanResult.SSID.equalsIgnoreCase("") && !scanResult.BSSID.equalsIgnoreCase("")
                    && scanResult.frequency >= 2400 && scanResult.frequency < 2500) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("ssid", scanResult.SSID);
                    obj.put("bssid", scanResult.BSSID);
                    // The raw capabilities text is passed through as security_type. Sent back as
                    // securityType, it picks the connect branch by substring.
                    obj.put("security_type", scanResult.capabilities);
                    obj.put("frequency", scanResult.frequency);
                    obj.put("level", scanResult.level);
                    
                    wifiList.put(obj);
                    // The cache now refers to the same array that this answer sends.
                    wifiListCache = wifiList;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (wifiList.length() > 0) {
            result.put("result", true);
            result.put("wifiList", wifiList);
            result.put("errorMessage", "");
        } else {
            result.put("result", false);
            // On failure wifiList is an empty string, not an array, so callers must handle both
            // types.
            result.put("wifiList", "");
            result.put("errorMessage", this.getActivity().getString(ResourceUtil.getStringId(this.getActivity(), "no_use_wifi")));
        }
        callback.deliver(callbackKey, callbackName, result);
    }

    /**
     * Set from supplicant broadcasts during a connect attempt and not reset by this class.
     */
    boolean disconnected = false;
    boolean authFailed = false;

    /**
     * Defaults to utf-8 and is overwritten by an encodingType value in the request.
     */
    private String encoding = "utf-8";
    /**
     * Holds the id from the last addNetwork call, or -1 after a failed add.
     */
    private int netId = 0;

    /**
     * Connect and list share this receiver. Which branch can run depends on the filter it was last
     * registered with: scan results for list, and supplicant and network state for connect.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            JSONObject result = new JSONObject();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Runnable process = new Runnable() {
                    public void run() {
                        try {
                            processScanResults();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // An empty list waits 5 s for a second read, so it is processed on its own thread.
                List<ScanResult> results = wifiManager.getScanResults();
                // A non-empty list is processed right away on the thread that called onReceive.
                if (results == null || results.isEmpty()) new Thread(process).start(); else process.run();
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Passes every network state change on as an app-defined broadcast, for other
                // listeners.
                context.sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
                // Once the requested network is joined its authentication can no longer fail, so
                // this connect request stops listening.
                WifiInfo joined = wifiManager.getConnectionInfo();
                // Compares the unquoted SSID of the joined network with the requested ssid field.
                // A join to any other network leaves the receiver registered.
                if (joined.getSupplicantState() == SupplicantState.COMPLETED && joined.getSSID().replace("\"", "").equals(ssid)) {
                    unregisterScanReceiver(getActivity().getApplicationContext());
                }
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // Only DISCONNECTED is recorded. All other states leave the flags unchanged.
                SupplicantState supplicantState = ((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
                switch (supplicantState) {
                    case DISCONNECTED:
                        disconnected = true;
                        break;
                    default:
                        break;
                }
                // Broadcasts without an error extra read as -1, which never equals
                // ERROR_AUTHENTICATING.
                int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

                if (supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                    authFailed = true;
                    // Unregistering before answering stops later broadcasts, so each registration
                    // sends at most one authentication-failure answer.
                    unregisterScanReceiver(getActivity().getApplicationContext());
                    try {
                        result.put("result", false);
                        result.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(), "wifi_auth_fail")));
                        callback.deliver(callbackKey, callbackName, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * The platform throws IllegalArgumentException when the receiver is not registered on this
     * context, so each call depends on an earlier matching registerReceiver.
     */
    private void unregisterScanReceiver(Context context) {
        if (wifiReceiver != null) {
            context.unregisterReceiver(wifiReceiver);
        }
    }

    /**
     * Every branch of the switch breaks without effect, so a call changes no state. A null
     * requestType would throw a NullPointerException, but both callers run only after requestType
     * has matched.
     */
    private void checkRequestType() {

        switch (requestType) {
            case "list":
            case "connect":
                break;
            default:
                break;
        }

    }
}
