/*
 * Sends one Firebase Analytics event chosen by call_type and reports success or failure to the
 * script callback. executeRequest reads call_type, the callback name and the event values from
 * type_param. logEvent then builds the event bundle, logs it and replies true. An unrecognised
 * call_type replies false without logging anything.
 */
package com.galvetia.bizmob.plugin.project.analysis;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class AppTrackingPlugin extends BMCPlugin {
    private JSONObject params;
    private JSONObject typeParam;
    private JSONObject result;
    private String callbackName;
    private FirebaseAnalytics analytics;
    /**
     * Event values keep whatever the last request set on this instance. method starts as "auto"
     * and the item and product values start empty, and these are used when type_param lacks them.
     */
    private String productName = "",
            selectContentEvent = "select_content",
            viewItemEvent = "view_item",
            loginEvent = "login",
            method = "auto",
            itemId = "";
    @Override
    protected void executeRequest(JSONObject param) {
        result = new JSONObject();
        try {
            if (param.has("param")) {
                params = param.getJSONObject("param");
                String call_type = "";

                if (params.has("call_type")) {
                    call_type = params.getString("call_type");
                }

                if (params.has("callback")) {
                    callbackName = params.getString("callback");
                }

                // Without "param" or "type_param", nothing is logged and no callback is sent at
                // all.
                if (params.has("type_param")) {
                    typeParam = params.getJSONObject("type_param");

                    if (typeParam.has("item_id")) {
                        itemId = typeParam.getString("item_id");
                    }

                    if (typeParam.has("product_name")) {
                        productName = typeParam.getString("product_name");
                    }
                    if (typeParam.has("method")) {
                        method = typeParam.getString("method");
                    }

                    // A missing call_type stays empty and falls through to the false reply.
                    if (call_type.equals("select_content")) {
                        logEvent(selectContentEvent, itemId, productName);
                    } else if (call_type.equals("view_item")) {
                        logEvent(viewItemEvent, itemId, productName);
                    } else if (call_type.equals("login")) {
                        // For login, the method travels in the itemId argument and the value
                        // argument is ignored.
                        logEvent(loginEvent, method, "");
                    } else {
                        sendResult(false);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logEvent(String event, String itemId, String value) {
        final Bundle bundle = new Bundle();

        // Each event type gets its own bundle keys. product_name goes to content_type for
        // select_content and to item_location_id for view_item.
        if (event.equals(selectContentEvent)) {
            bundle.putString("item_id", itemId);
            bundle.putString("content_type", value);
        } else if (event.equals(viewItemEvent)) {
            bundle.putString("item_id", itemId);
            bundle.putString("item_location_id", value);
        } else if (event.equals(loginEvent)) {
            bundle.putString("method", itemId);
        }
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(event, bundle);
        sendResult(true);
    }
    private void sendResult(Boolean resultTf) {
        try {
            // result is created fresh in each executeRequest, so each reply carries just result
            // and an empty error_message.
            result.put("result", resultTf);
            result.put("error_message", "");
            callback.deliver("callback", callbackName, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
