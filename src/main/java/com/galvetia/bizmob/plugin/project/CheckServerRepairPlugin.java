/*
 * Queries the server transaction servicePause through the COMMUNICATOR plugin and relays the
 * answer to the web layer. executeRequest assembles param, a single-entry comm array and a message
 * whose header names the transaction and whose body is empty. An anonymous ResultCallback reads
 * the first response entry, checks the header result and delivers trResponseData. Delivery always
 * uses callback id callback.
 */
package com.galvetia.bizmob.plugin.project;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckServerRepairPlugin extends BMCPlugin {
    private String logTag = "CheckServerRepairPlugin";
    private String callbackName = "CheckServerRepairCallback";

    @Override
    protected void executeRequest(JSONObject jsonObject) {
        AppLogger.debug("TAG", "executeWithParam");

        JSONObject result = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject param = new JSONObject();
        JSONArray comm = new JSONArray();
        JSONObject trdata = new JSONObject();
        JSONObject message = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject body = new JSONObject();

        try {

            /**comm 부분**/
            trdata.put("trcode", "servicePause");
            trdata.put("fake", false);
            // Token, session and error fields are sent empty and result false; only trcode
            // identifies the request.
            header.put("accessToken", "");
            header.put("error_code", "");
            header.put("error_text", "");
            header.put("info_text", "");
            header.put("login_session_id", "");
            header.put("message_version", "");
            header.put("refreshToken", "");
            header.put("result", false);
            header.put("trcode", "servicePause");

            // No fields are added to the body.
            message.put("header", header);
            message.put("body", body);

            trdata.put("message", message);
            comm.put(0, trdata);

            // One transaction with progress shown; the callback name is for COMMUNICATOR, and
            // read_timeout is passed through unchanged.
            param.put("multiple", false);
            param.put("progress", true);
            param.put("read_timeout", 3000);
            param.put("callback", callbackName);
            param.put("comm", comm);

            request.put("param", param);

            // Everything sent to the web side is sent from inside this callback.
            getSession().callPlugin("COMMUNICATOR", request, new ResultCallback() {
                @Override
                public void deliver(String callbackType, String callbackId, JSONObject jsonObject) {
                    AppLogger.debug(logTag, String.valueOf(jsonObject));
                    try {
                        JSONArray response = jsonObject.getJSONArray("response");
                        JSONObject message = response.getJSONObject(0);

                        AppLogger.debug("header", String.valueOf(message.getJSONObject("header")));
                        AppLogger.debug("result", String.valueOf(message.getJSONObject("header").getString("result")));
                        // The header result is compared as text with true, ignoring case. On a
                        // match, the server body tagged with result true is forwarded as
                        // trResponseData.
                        if (message.getJSONObject("header").getString("result").equalsIgnoreCase("true")) {
                            message.getJSONObject("body").put("result", true);
                            result.put("trResponseData", message.getJSONObject("body"));
                        } else {
                            // Any other outcome forwards only result false.
                            JSONObject resultData = new JSONObject();
                            resultData.put("result", false);
                            result.put("trResponseData", resultData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Also runs after a parsing failure, which can leave result without
                    // trResponseData.
                    callback.deliver("callback", "callback", result);

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
