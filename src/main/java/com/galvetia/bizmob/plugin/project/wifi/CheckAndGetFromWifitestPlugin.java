/*
 * Serves Wi-Fi requests from a web page: executeRequest copies the request parameters into fields
 * and checks fine location permission, then runs processRequestType at once or later from
 * onPermissionResult. processRequestType either answers straight away or hands off to
 * wifiReceiver, which answers later by running a JavaScript callback in the web view through
 * loadResponser. The fields set by one request stay on the instance and are read by the receiver
 * when its broadcasts arrive. The receiver is registered by a connect request and by startScan,
 * and is unregistered when scan results are sent or authentication fails.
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
import android.util.Log;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Wi-Fi plugin: "connect", "list", "status", "on", "off" and "current" requests, all gated
 * on fine location permission. "connect" and "status"/"on"/"off"/"current" answer through
 * callback.deliver. Scan results and authentication failures answer later through
 * loadResponser.
 */
public class CheckAndGetFromWifitestPlugin extends BMCPlugin {

    /**
     * Request values filled by executeRequest. A key missing from a request leaves the value from
     * an earlier request on this instance, or null if none came before.
     */
    private String type;
    private String ssid;
    private String password;
    private String securityType;
    private String callbackName;
    /**
     * Keys read from the request's "param" object. callbackKey is also the first argument of every
     * callback.deliver call.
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
     * Holds the id returned by updateNetwork or addNetwork. Android returns -1 when either fails,
     * and enableNetwork then reports false.
     */
    private int netId = 0;

    private String encoding = "utf-8";
    private String serialNumber = "";

    boolean supplicantErrorOccurred=false;
    boolean disconnected=false;
    /**
     * Fetched again on each executeRequest. The receiver and sendScanResults use whichever
     * instance was fetched last.
     */
    WifiManager wifiManager;
    /**
     * Replaced on every sendScanResults, which reads it back right away.
     */
    private List<ScanResult> scanResults;

    public PermissionRequest permissionRequester;
    /**
     * Passed to the permission request and matched again in onPermissionResult, so only answers to
     * this request are handled there.
     */
    private final int PERMISSION_REQUEST_CODE =225;

    /**
     * One receiver for three actions. Which branch runs depends on the filters it was registered
     * with: connect registers the supplicant and network state actions, and startScan registers
     * scan results.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            JSONObject response = new JSONObject();

            if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                Runnable send = new Runnable() {
                    public void run() {
                        try {
                            sendScanResults();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // An empty list waits 5 s for a second read, so it is sent from its own thread
                // rather than from the main thread this runs on.
                List<ScanResult> results = wifiManager.getScanResults();
                if (results == null || results.isEmpty()) new Thread(send).start(); else send.run();
            }else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                // Each network state change rebroadcasts locally. Once the requested network is
                // joined, so that its authentication can no longer fail, it also starts a new
                // scan, which registers the receiver for scan results as well.
                context.sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
                WifiInfo joined = wifiManager.getConnectionInfo();
                // getSSID wraps a UTF-8 name in quotes, so they are removed before the compare.
                // For example, "\"Office\"" becomes Office and matches ssid Office.
                if (joined.getSupplicantState() == SupplicantState.COMPLETED && joined.getSSID().replace("\"", "").equals(ssid)) {
                    startScan(getActivity().getApplicationContext());
                }
            }else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // EXTRA_NEW_STATE carries the supplicant state this broadcast reports.
                SupplicantState supplicantState=((SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));

                switch(supplicantState){
                    case DISCONNECTED:
                        disconnected=true;
                        break;
                }

                // -1 is the default when the broadcast has no error extra. It never equals
                // ERROR_AUTHENTICATING, so only broadcasts that carry an error can take the branch
                // below.
                int supplicantError=intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if(supplicantError==WifiManager.ERROR_AUTHENTICATING){
                    supplicantErrorOccurred=true;
                    // Unregistering here means no later state change can trigger this answer a
                    // second time.
                    unregisterWifiReceiver(getActivity().getApplicationContext());
                    try {
                        response.put("result", false);
                        response.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(), "wifi_auth_fail")));
                        // The connect request already got its answer from callback.deliver, so the
                        // failure goes to the page through the JavaScript callback.
                        loadResponser(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    };

    /**
     * execute main method
     * @param inputData JSON inputData
     */
    @Override
    protected void executeRequest(JSONObject inputData) {
        // Uses the application context, so the manager is not tied to the activity.
        wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {
            // getJSONObject throws when "param" is absent. The catch at the end of this method
            // only logs it.
            if (inputData.getJSONObject(paramKey).has(callbackKey)) {
                callbackName = inputData.getJSONObject(paramKey).getString(callbackKey);
            }

            if (inputData.getJSONObject(paramKey).has(typeKey)) {
                type = inputData.getJSONObject(paramKey).getString(typeKey);
            }

            if (inputData.getJSONObject(paramKey).has(ssidKey)) {
                ssid = inputData.getJSONObject(paramKey).getString(ssidKey);
            }

            if (inputData.getJSONObject(paramKey).has(passwordKey)) {
                password = inputData.getJSONObject(paramKey).getString(passwordKey);
            }

            if (inputData.getJSONObject(paramKey).has(securityTypeKey)) {
                securityType = inputData.getJSONObject(paramKey).getString(securityTypeKey);
            }

            if (inputData.getJSONObject(paramKey).has(encodingTypeKey)) {
                encoding = inputData.getJSONObject(paramKey).getString(encodingTypeKey);
            }

            if (inputData.getJSONObject(paramKey).has(serialNumberKey)) {
                serialNumber = inputData.getJSONObject(paramKey).getString(serialNumberKey);
            }
            // Asks for ACCESS_FINE_LOCATION with this plugin's request code. The result comes back
            // to onPermissionResult.
            permissionRequester = new PermissionRequest.Builder(getActivity(), PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION)
                    .withFragment(getFragment())
                    .withPlugin(this)
                    .build();

            // When this returns true the request runs now. Otherwise it continues in
            // onPermissionResult with the fields set above.
            if(permissionRequester.checkAndRequest()) {
                processRequestType();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only one permission is requested, so only the first grant result is read.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    processRequestType();
                } else{
                        AppLogger.debug("chekcAndGetFromWifionRequestPermissionsResult", "chekcAndGetFromWifi onRequestPermissionsResult");
                        JSONObject response = new JSONObject();
                        try {
                            response.put("result", false);
                            response.put("permission", false);
                            response.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(), "wifi_disconnect")));
                            // A refusal is answered through the same callback a granted request
                            // would use, with permission false.
                            callback.deliver(callbackKey, callbackName, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
                break;
        }
    }

    private void processRequestType(){
        try {
            JSONObject response = new JSONObject();
            // Types match without regard to case, so "CONNECT" and "connect" take the same branch.
            if (type.equalsIgnoreCase("connect")) {
                checkRequestType();
                AppLogger.debug("connect--->", "connect");
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                // Registered before the network is configured and enabled below, so the state
                // changes that enableNetwork causes reach the receiver.
                getActivity().getApplicationContext().registerReceiver(wifiReceiver, intentFilter);

                // If ssid or securityType is empty, nothing is configured and the shared
                // callback.deliver below sends an empty response object. The receiver stays registered
                // either way.
                if (!ssid.equalsIgnoreCase("") && !securityType.equalsIgnoreCase("")) {
                    WifiConfiguration wifiConfiguration = new WifiConfiguration();
                    // Android expects a plain SSID in quotes. For example, Office is stored as
                    // "\"Office\"".
                    wifiConfiguration.SSID = "\"".concat(ssid).concat("\"");
                    wifiConfiguration.status = WifiConfiguration.Status.DISABLED;
                    wifiConfiguration.priority = 40;

                    // The checks run in order on the lower-cased type. "WEP" takes the first
                    // branch and "WPA2-PSK" takes the second, because it contains "wpa". Any other
                    // text, such as "open", takes the last branch, which sets no key.
                    if (securityType.toLowerCase().contains("wep")) {
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        // A key in quotes is read as ASCII text. Only slot 0 is filled, and it is
                        // also the key used to transmit.
                        wifiConfiguration.wepKeys[0] = "\"".concat(password).concat("\"");
                        wifiConfiguration.wepTxKeyIndex = 0;
                    } else if (securityType.toLowerCase().contains("wpa")||securityType.toLowerCase().contains("wpa2")) {
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        // A pre-shared key in quotes is read as a passphrase rather than as raw
                        // hex.
                        wifiConfiguration.preSharedKey = "\"".concat(password).concat("\"");
                    } else {
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        wifiConfiguration.allowedAuthAlgorithms.clear();
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    }

                    wifiManager.getConfiguredNetworks();
                    AppLogger.error("remove success or new AP===>", "remove success or new AP");
                    boolean isHasWifi = false;
                    // Looks for a saved network with the same quoted SSID. Reusing its networkId
                    // lets updateNetwork replace that entry instead of adding a second one.
                    for(WifiConfiguration config :  wifiManager.getConfiguredNetworks()){
                        if(config.SSID != null && config.SSID.equals("\""+ssid+"\"")){
                            wifiConfiguration.networkId = config.networkId;
                            this.netId = wifiManager.updateNetwork(wifiConfiguration);
                            AppLogger.error("netId= uodate===>", String.valueOf(this.netId));
                            isHasWifi= true;
                            break;
                        }
                    }

                    AppLogger.error("isHasWifi====>",String.valueOf(isHasWifi));
                    if(!isHasWifi){
                        // Used only when no saved entry matched, so each SSID is added at most
                        // once per request.
                        this.netId = wifiManager.addNetwork(wifiConfiguration);
                    }


                    boolean isWifiDisConnect=false;
                    AppLogger.error("netId final====>",String.valueOf(this.netId));
                    AppLogger.debug("netId===", String.valueOf(this.netId));
                    AppLogger.debug("isWifiDisConnect===", String.valueOf(isWifiDisConnect));
                    // true also disconnects from other networks. The result is whether this
                    // succeeded, and authentication problems surface through the receiver.
                    boolean isWifiEnableNetwork = wifiManager.enableNetwork(this.netId, true);
                    AppLogger.debug("isWifiEnableNetwork===", String.valueOf(isWifiEnableNetwork));
                    boolean isWifiRecoonect=false;
                    AppLogger.debug("isWifiRecoonect===", String.valueOf(isWifiRecoonect));
                    // saveConfiguration runs inside this log call whatever enableNetwork returned,
                    // and runs again below when it succeeded.
                    AppLogger.debug("save", String.valueOf(wifiManager.saveConfiguration()));
                    if (isWifiEnableNetwork) {
                        wifiManager.saveConfiguration();
                    }
                    response.put("result", isWifiEnableNetwork);
                    response.put("errorMessage", "");
                    callback.deliver(callbackKey, callbackName, response);

                    // Returns so the shared callback.deliver below does not send a second answer.
                    return;
                }
            } else if (type.equalsIgnoreCase("list")) {
                // The scan answers later through sendScanResults and loadResponser, so nothing is
                // delivered here.
                startScan(getActivity().getApplicationContext());
                return;
            } else if (type.equalsIgnoreCase("status")) {
                response.put("result", wifiManager.isWifiEnabled());
                response.put("errorMessage", "");
            } else if (type.equalsIgnoreCase("on")) {
                // on and off report what setWifiEnabled returned, false where apps may not
                // switch Wi-Fi.
                boolean switched = true;
                // Wi-Fi that is already on counts as success without a call to setWifiEnabled.
                if (!wifiManager.isWifiEnabled()) {
                    switched = wifiManager.setWifiEnabled(true);
                }
                response.put("result", switched);
                response.put("errorMessage", "");
            } else if (type.equalsIgnoreCase("off")) {
                boolean switched = true;
                if (wifiManager.isWifiEnabled()) {
                    switched = wifiManager.setWifiEnabled(false);
                }
                response.put("result", switched);
                response.put("errorMessage", "");
            } else if (type.equalsIgnoreCase("current")) {
                JSONArray current_wifi = new JSONArray();
                // Each call builds a new object from a fresh manager query. The object has four
                // keys whenever a manager is found, so result is false only when none is. This
                // branch puts no errorMessage key.
                if (getCurrentConnectionInfo() != null && getCurrentConnectionInfo().length() > 0) {
                    response.put("result", true);
                    current_wifi.put(getCurrentConnectionInfo());
                } else {
                    response.put("result", false);
                }
                response.put("wifiList", current_wifi);

            } else {
                response.put("result", false);
                response.put("errorMessage", "해당 Plugin의 Type가 존재 하지않습니다.");
            }

            // Shared answer for the status, on, off, current and unknown types, and for a connect
            // request whose ssid or securityType is empty.
            callback.deliver(callbackKey, callbackName, response);

        } catch (Exception e) {
            e.printStackTrace();
            // The page waits for an answer, so a request that fails here (e.g. without a type)
            // still gets one.
            try {
                callback.deliver(callbackKey, callbackName, new JSONObject().put("result", false).put("errorMessage", String.valueOf(e)));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }
    /**
     * Returns an empty object when no WifiManager is available, which the current type reads as
     * failure.
     */
    private JSONObject getCurrentConnectionInfo() {

        JSONObject wifi_info = new JSONObject();

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        if (wifiManager != null) {

            try {
                WifiInfo info = wifiManager.getConnectionInfo();
                wifi_info.put("type", "WIFI");
                wifi_info.put("state", info.getSupplicantState());
                // Quotes are removed the same way as in the receiver, so the page sees the plain
                // name.
                wifi_info.put("ssid", info.getSSID().replace("\"", ""));
                wifi_info.put("extraInfo", info.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wifi_info;
    }

    @SuppressLint("DefaultLocale")
    public void sendScanResults() throws JSONException {
        // Unregistering first means later scan broadcasts do not send the page a second list.
        unregisterWifiReceiver(getActivity().getApplicationContext());
        scanResults = wifiManager.getScanResults();
        AppLogger.debug("mScanResult", String.valueOf(scanResults));

        if(scanResults != null){
            // An empty list gets one more read after a 5 s pause, on the thread the receiver
            // started for it.
            if(scanResults.size() ==0 ){
                try {
                    Thread.sleep(5000);
                    this.scanResults = wifiManager.getScanResults();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else{
            // A null list is read again at once, with no pause.
            this.scanResults = wifiManager.getScanResults();
        }

        JSONArray wifiArr = new JSONArray();
        JSONObject result = new JSONObject();

        for (int i=0; i < scanResults.size(); i++) {
            ScanResult scanResult = scanResults.get(i);
            AppLogger.debug("result==========", String.valueOf(scanResult));
            // Keeps entries with a negative level in dBm, a non-empty SSID and BSSID, and a
            // frequency from 2400 to 2499 MHz, which is the 2.4 GHz band. For example, 2437 is
            // kept and 5180 is dropped. Networks with a hidden, empty SSID are dropped too.
            if( (scanResult.level < 0) && !(scanResult.SSID.equalsIgnoreCase("")) &&
                    !(scanResult.BSSID.equalsIgnoreCase("")) &&
                    (scanResult.frequency < 2500 && scanResult.frequency >= 2400)) {

                try {
                    JSONObject wifiJSON = new JSONObject();
                    wifiJSON.put("ssid", scanResult.SSID);
                    wifiJSON.put("bssid", scanResult.BSSID);
                    // capabilities is the raw flag text Android reports, such as
                    // "[WPA2-PSK-CCMP][ESS]", passed to the page unchanged.
                    wifiJSON.put("security_type", scanResult.capabilities);
                    wifiJSON.put("frequency", scanResult.frequency);
                    wifiJSON.put("level", scanResult.level);
                    wifiArr.put(wifiJSON);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (wifiArr.length() > 0) {
            result.put("result", true);
            result.put("wifiList", wifiArr);
            result.put("errorMessage", "");
        } else {
            result.put("result", false);
            // When nothing passes the filter, wifiList is an empty string rather than an empty
            // array.
            result.put("wifiList", "");
            result.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(), "no_use_wifi")));
        }

        loadResponser(result);
    }

    private void loadResponser(JSONObject message) {
        // JSONObject.quote escapes the callback name as a JavaScript string. The message is
        // inserted as JSON text, so the page receives an object literal.
        final String script = "bizMOBCore.CallbackManager.responser({callback:" + JSONObject.quote(callbackName) + "}, {message:" + message + "});";
        // loadUrl percent-decodes javascript: URLs, so each % is sent as %25 to arrive unchanged.
        // For example, 50% becomes 50%25. The web view takes it on the main thread only.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getWebView().loadUrl("javascript:" + script.replace("%", "%25"));
            }
        });
    }

    private void startScan(Context context) {
        // Called for the list type and by the receiver once the requested network is joined.
        Log.d("wifitest", "initWIFIScan");
        checkRequestType();
        IntentFilter mIntentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before startScan, so the results broadcast cannot arrive before the receiver
        // is listening.
        context.registerReceiver(wifiReceiver, mIntentFilter);
        // The result of startScan is not checked. The page hears back only when a scan-results
        // broadcast arrives.
        wifiManager.startScan();
    }

    private void unregisterWifiReceiver(Context context) {
        if (wifiReceiver != null) context.unregisterReceiver(wifiReceiver);
    }

    private void checkRequestType() {
        switch (type) {
            case "list":
                break;
            case "connect":
                break;
        }
    }
}
