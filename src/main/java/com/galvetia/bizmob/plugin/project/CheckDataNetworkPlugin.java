/*
 * Answers a web-side request either by reporting whether the active network is a mobile data
 * connection or by opening the system wireless settings screen, then delivers a JSON result to the
 * named callback. executeRequest reads callback and type from param and dispatches on type.
 * isMobileDataConnected shares the resultObject field with it, so a failed lookup can turn result
 * to false after executeRequest has set it true. All fields live on the instance, so their values
 * carry over from one call to the next.
 */
package com.galvetia.bizmob.plugin.project;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckDataNetworkPlugin extends BMCPlugin{
    public static String logTag = "CheckDataNetworkPlugin";
    private String callbackName = "";
    private String connectionType = "";
    private boolean useNetwork = true;
    /**
     * Shared by executeRequest and isMobileDataConnected and never recreated, so keys written by
     * an earlier call remain in later replies.
     */
    JSONObject resultObject = new JSONObject();

    @Override
    protected void executeRequest(JSONObject args) {

        try {
            JSONObject param = args.getJSONObject("param");

            if (param.has("callback"))
                callbackName = param.getString("callback");
            if (param.has("type"))
                connectionType = param.getString("type");

            if(connectionType != null){
                // result is set true before the switch so that a failed lookup in
                // isMobileDataConnected can overwrite it with false. Any type other than check or
                // setting still reports true.
                resultObject.put("result", true);
                switch (connectionType){
                    case "check":
                        useNetwork = isMobileDataConnected();
                        break;
                    case "setting" :
                        openWirelessSettings();
                        break;
                }

                // useNetwork is added only for check; a setting request replies with result alone.
                if(connectionType.equalsIgnoreCase("check")){
                    resultObject.put("useNetwork", useNetwork);
                }
            }else {
                resultObject.put("result", false);
            }

            // Reached only if reading param succeeded; a JSONException above skips the delivery.
            callback.deliver("callback", callbackName, resultObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void openWirelessSettings(){
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        getActivity().startActivity(intent);
    }


    /**
     * Returns true only when the active network is of mobile type and is connected or connecting;
     * for example, an active Wi-Fi link gives false.
     */
    public boolean isMobileDataConnected() {

        try {
            ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected =  (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting());

            AppLogger.debug("isConnected=====>", String.valueOf(isConnected));
            return isConnected;
        } catch (Exception e) {
            try {
                resultObject.put("result", false);
                Log.e(logTag, "Error getting mobile data state", e);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }
}
