/*
 * Opens the content update screen with the language and update history from a script request, then
 * reports that screen's outcome to the named callback. executeRequest copies the request values
 * into fields and starts ContentsUpdateView for a result under a fixed request code.
 * onActivityResult matches that code and builds the reply, so the callback name stored by
 * executeRequest must still be set when the result arrives.
 */
package com.galvetia.bizmob.plugin.project.amazon;

import android.content.Intent;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.view.ContentsUpdateView;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentsDonwloadViewPlugin extends BMCPlugin {
    String callbackName;
    private final int requestCode = 23345;
    private String language;
    private String updateHistory;

    /**
     * Starts as an empty object so the key checks below still work when the request has no
     * "param". When a later request omits a key, this field and the ones above keep the values
     * from the earlier call.
     */
    JSONObject params = new JSONObject();
    @Override
    protected void executeRequest(JSONObject param) {
        try {
            if(param.has("param")) {
                params = param.getJSONObject("param");
            }
            if(params.has("language")){
                language = params.getString("language");
                AppLogger.debug("language=======>",language);
            }
            if(params.has("updateHistory")){
                updateHistory = params.getString("updateHistory");
            }
            if(params.has("callback")){
                callbackName = params.getString("callback");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(getActivity(), ContentsUpdateView.class);
            if(language != null){
                intent.putExtra("language",language);
            }
            if(updateHistory != null){
                intent.putExtra("updateHistory",updateHistory);
            }
        startActivityForResult(intent, requestCode);
    }



    @Override
    public void onActivityResult(int newRequestCode, int resultCode, Intent intent) {
        super.onActivityResult(newRequestCode, resultCode, intent);
        if(intent != null){
            if (newRequestCode == requestCode) {
                JSONObject jsonObject = new JSONObject();
                JSONObject json_parameter = new JSONObject();
                try {
                    // A result intent that carries no "result" extra counts as success, because
                    // the default here is true.
                    json_parameter.put("result", intent.getBooleanExtra("result", true));
                    jsonObject.put("header", json_parameter);
                    jsonObject.put("body", new JSONObject());
                    jsonObject.put("contentsCheckType", intent.getStringExtra("contentsCheckType"));

                    callback.deliver("callback", callbackName, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            // When no result intent comes back, the host activity is finished and the callback
            // gets an empty object.
            if (newRequestCode == requestCode) {
                getActivity().finish();
                JSONObject jsonObject = new JSONObject();
                callback.deliver("callback", callbackName, jsonObject);
            }
        }
    }
}
