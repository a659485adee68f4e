/*
 * Asks the server, through the COMMUNICATOR plugin, for version information about the installed
 * app and hands the reply to the script. executeRequest builds one transaction with trcode
 * CWIL0000, blank header fields and a body carrying the app's versionName and osType 2, wraps it
 * in request parameters and calls the plugin. The reply arrives in the anonymous callback, which
 * reduces it to a trResponseData object and delivers it.
 */
package com.galvetia.bizmob.plugin.project;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.util.UiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckUpdatePlugin extends BMCPlugin {
    private String logTag = "VersionCheckUpdatePlugin";
    /**
     * Passed as the callback name inside the COMMUNICATOR request; the reply to the script uses
     * "callback" instead.
     */
    private String callbackName = "VersionCheckcallback";

    @Override
    protected void executeRequest(JSONObject args) {
        JSONObject param = new JSONObject();
        JSONObject requestParam = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject trdata = new JSONObject();
        JSONObject trResult = new JSONObject();



        JSONObject message = new JSONObject();

        JSONObject header = new JSONObject();
        JSONObject body = new JSONObject();


        try {

            trdata.put("trcode", "CWIL0000");
            trdata.put("fake", false);


            header.put("accessToken", "");
            header.put("error_code", "");
            header.put("error_text", "");
            header.put("info_text", "");
            header.put("login_session_id", "");
            header.put("message_version", "");
            header.put("refreshToken", "");
            header.put("result", false);
            header.put("trcode", "CWIL0000");

            // getAppVersion may return null, and org.json's put removes the key for a null value,
            // so currentVersion is then left out.
            body.put("currentVersion", getAppVersion(getActivity()));
            body.put("osType", 2);

            message.put("header", header);
            message.put("body", body);
            trdata.put("message", message);
            // A single-entry array, matching multiple set to false below.
            array.put(0, trdata);

            requestParam.put("multiple", false);
            requestParam.put("progress", true);
            requestParam.put("read_timeout", 3000);
            requestParam.put("callback", callbackName);
            requestParam.put("comm", array);
            param.put("param", requestParam);

            getSession().callPlugin("COMMUNICATOR", param, new ResultCallback() {
                @Override
                public void deliver(String callbackType, String callbackId, JSONObject output) {
                    AppLogger.debug("VersionCheck param======",String.valueOf(output));
                    try {
                        JSONObject resObj = output.getJSONArray("response").getJSONObject(0);
                        AppLogger.debug("header",String.valueOf(resObj.getJSONObject("header")));
                        AppLogger.debug("result",String.valueOf(resObj.getJSONObject("header").getString("result")));
                        // header.result is read as a string and compared ignoring case, so both
                        // boolean true and the text "True" count as success.
                        if (resObj.getJSONObject("header").getString("result").equalsIgnoreCase("true")) {
                        	
                        	// The server body is marked with result true and passed on whole, so
                        	// the script sees the server's fields plus result.
                        	resObj.getJSONObject("body").put("result", true);
                            trResult.put("trResponseData", resObj.getJSONObject("body"));
                        } else {
                        	// On failure only result false is sent; the server's error fields are
                        	// not passed on.
                        	JSONObject temp = new JSONObject();
                        	temp.put("result", false);
                        	
                        	trResult.put("trResponseData", temp);
                            
                        }
                    } catch (JSONException e) {
                        // A reply without response, header or body ends here, and trResult goes
                        // out with whatever it already held, possibly nothing.
                        e.printStackTrace();
                    }

                    // Always uses "callback" as the id, not the stored callback name.
                    callback.deliver("callback", "callback", trResult);

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when activity is null or the package lookup fails; the exception message is
     * logged only in debug mode.
     */
    private String getAppVersion(Activity activity) {
        String appVersion = null;
        if(activity != null) {

            try {
                appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                AppLogger.debug(this.logTag,"Error " + (UiUtil.isDebugMode()?e.getMessage():""));
            }

        }
        return appVersion;
    }

}
