/*
 * Asks the server, through the COMMUNICATOR plugin, for transaction CWIG0104 using the app key and
 * country code, and passes the response body back to the web layer. executeRequest builds the
 * nested request: param, then a comm array with one trdata entry, then a message with header and
 * body. It hands that request to an anonymous ResultCallback, which inspects the first response
 * entry. Everything sent to the web side is sent from inside that callback, always with callback
 * id callback rather than a caller-chosen name.
 */
package com.galvetia.bizmob.plugin.project;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.coway.iocare.base.Init;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNoticePopupPlugin extends BMCPlugin {
    private String logTag = "CheckNoticePopupPlugin";
    private String callbackName = "CheckNoticePopupCallback";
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
            trdata.put("trcode", "CWIG0104");
            trdata.put("fake", false);
            // The header goes out with empty token and error fields and result false; of its
            // fields, only trcode is set to a real value.
            header.put("accessToken", "");
            header.put("error_code", "");
            header.put("error_text", "");
            header.put("info_text", "");
            header.put("login_session_id", "");
            header.put("message_version", "");
            header.put("refreshToken", "");
            header.put("result", false);
            header.put("trcode", "CWIG0104");

            // The body carries the stored app key and whatever country code Init.countryCode holds
            // at the moment of the call.
            body.put("appKey", BMCManager.getInstance().getDataStore().getAppKey());
            body.put("cntryId", Init.countryCode);

            message.put("header", header);
            message.put("body", body);

            trdata.put("message", message);
            comm.put(0, trdata);

            // One transaction with progress shown; the callback name is for COMMUNICATOR, and
            // read_timeout is passed through as given.
            param.put("multiple", false);
            param.put("progress", true);
            param.put("read_timeout", 3000);
            param.put("callback", callbackName);
            param.put("comm", comm);

            request.put("param", param);

            getSession().callPlugin("COMMUNICATOR", request, new ResultCallback() {
                @Override
                public void deliver(String callbackType, String callbackId, JSONObject jsonObject) {
                    AppLogger.debug(logTag, String.valueOf(jsonObject));
                    try {
                        JSONArray response = jsonObject.getJSONArray("response");
                        JSONObject message = response.getJSONObject(0);

                        AppLogger.debug("header", String.valueOf(message.getJSONObject("header")));
                        AppLogger.debug("result", String.valueOf(message.getJSONObject("header").getString("result")));
                        // The header result is read as a string and compared with true, ignoring
                        // case. On success the server body itself, tagged with result true,
                        // becomes trResponseData.
                        if (message.getJSONObject("header").getString("result").equalsIgnoreCase("true")) {
                            message.getJSONObject("body").put("result", true);
                            result.put("trResponseData", message.getJSONObject("body"));
                        } else {
                            // Any other header result gives a trResponseData that holds only
                            // result false.
                            JSONObject resultData = new JSONObject();
                            resultData.put("result", false);
                            result.put("trResponseData", resultData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs even if parsing threw, in which case result may lack trResponseData.
                    callback.deliver("callback", "callback", result);

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
