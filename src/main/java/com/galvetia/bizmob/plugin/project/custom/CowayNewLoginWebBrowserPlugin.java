/*
 * Takes a request from the script side, copies the options under "param.basic" into Intent extras,
 * and starts CowayNewLoginWebviewActivity for a result. When that activity returns,
 * onActivityResult turns its "type" extra into a payload. It delivers that payload to the callback
 * named by "param.callback", or delivers an error response when reading the request or result
 * throws. The options are kept in instance fields, so this instance sends the values of an earlier
 * request for any key that is absent.
 */
package com.galvetia.bizmob.plugin.project.custom;

import android.content.Intent;

import com.coway.iocare.R;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "basic" 파라미터의 옵션으로 CowayNewLoginWebviewActivity 를 띄우고, 그 결과를 callback 으로 전달
 */

public class CowayNewLoginWebBrowserPlugin extends BMCPlugin{
    JSONObject errorData;
    /**
     * onActivityResult handles only results carrying this request code and ignores the result
     * code.
     */
    private final int requestCode = 22334;

    String useHeader = "false";
    String callbackName = "";
    String title = "";
    String textColor = "";
    String headerText = "";
    String backgroundColor = "";
    String footerText = "";

    String url = "";
    String catchUrl = "";
    /**
     * Default endpoints, replaced by "apiIdpUrl" and "apiMemberUrl" when basic provides them.
     */
    String idpUrl = "https://idp.service.example";
    String memberUrl = "https://member.service.example";
    private String urlType = "";
    JSONObject extraData = new JSONObject();
    JSONObject requestData = new JSONObject();
    Boolean exitButtonEnabled = false;
    String userAgent = "";
    Boolean cookieAcceptEnabled = false;
    private String bottomTitle = "";
    @Override
    protected void executeRequest(JSONObject object) {
        try{
            // A request without "param" does nothing and delivers no callback.
            if(object.has("param")){
                JSONObject param = object.getJSONObject("param");

                // Both "basic" and "basic.title" are required; if either is missing, getJSONObject
                // throws and an error response is delivered instead.
                JSONObject basicData = param.getJSONObject("basic");
                JSONObject titleData = basicData.getJSONObject("title");
                JSONObject bottomData = new JSONObject();

                //bottom
                if(basicData.has("bottom")){
                    bottomData = basicData.getJSONObject("bottom");
                }

                // The title text and colors are read only when "use_header" is present. For
                // example, {"use_header":"true","title":{"text":"Login"}} sets title to "Login"
                // and leaves both colors as they were.
                if (basicData.has("use_header")) {
                    useHeader = basicData.getString("use_header");

                    if (basicData.has("title")) {
                        title = titleData.getString("text");
                        if (titleData.has("text_color")) {
                            textColor = titleData.getString("text_color");
                        }
                        if (titleData.has("background_color")) {
                            backgroundColor = titleData.getString("background_color");
                        }
                    }
                }

                if(bottomData.has("text")) {
                    bottomTitle = bottomData.getString("text");
                }

                if (param.has("callback")) {
                    callbackName = param.getString("callback");
                }

                if(basicData.has("url")){
                    url = basicData.getString("url");
                }

                if(basicData.has("catch_Url")){
                    catchUrl = basicData.getString("catch_Url");
                }

                if(basicData.has("apiIdpUrl")){
                    idpUrl = basicData.getString("apiIdpUrl");
                }

                if(basicData.has("apiMemberUrl")){
                    memberUrl = basicData.getString("apiMemberUrl");
                }

                // "data" is read only when "type" is also present. "userAgent" and "cookieAccept"
                // live on basic but are read only when basic has a "urlData" object.
                if(basicData.has("urlData")){
                    JSONObject urlData = basicData.getJSONObject("urlData");
                    if(urlData.has("type")){
                        urlType = urlData.getString("type");
                        if(urlData.has("data")){
                            requestData = urlData.getJSONObject("data");
                        }
                    }

                    if(urlData.has("isExitBtn")){
                        exitButtonEnabled = urlData.getBoolean("isExitBtn");
                    }

                    if(basicData.has("userAgent")){
                        userAgent = basicData.getString("userAgent");
                    }

                    if(basicData.has("cookieAccept")){
                        cookieAcceptEnabled = basicData.getBoolean("cookieAccept");
                    }
                }

                Intent intent = new Intent(getActivity(), CowayNewLoginWebviewActivity.class);
                intent.putExtra("use_header", useHeader);
                intent.putExtra("title", title);
                intent.putExtra("text_color", textColor);
                intent.putExtra("background_color", backgroundColor);
                intent.putExtra("url", url);
                intent.putExtra("callback", callbackName);
                intent.putExtra("catch_Url", catchUrl);
                intent.putExtra("apiIdpUrl", idpUrl);
                intent.putExtra("apiMemberUrl", memberUrl);

                // Normalizes the case only: "POST" becomes "post", and any other value passes
                // through unchanged.
                if(urlType.equalsIgnoreCase("post")){
                    urlType = "post";
                }

                intent.putExtra("urlType", urlType);

                // The request body is passed as a JSON string and only when it is non-empty, so
                // the receiving activity sees no extra for {}.
                if(requestData.length() > 0){
                    intent.putExtra("requestUrldatajson", String.valueOf(requestData));
                }

                intent.putExtra("isExitBtn", exitButtonEnabled);
                intent.putExtra("userAgent", userAgent);
                intent.putExtra("cookieAccept", cookieAcceptEnabled);
                intent.putExtra("bottomTitle", bottomTitle);

                startActivityForResult(intent, requestCode);
                // Applies the hold animation to the opening transition of the started activity.
                getActivity().overridePendingTransition(R.anim.hold, R.anim.hold);
            }
        }catch(JSONException e) {
            e.printStackTrace();
            try {
                JSONObject error = AppUtils.buildErrorResponse(errorData, e.getMessage());
                callback.deliver("error","", error);
            } catch (JSONException e2){
                e2.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            try {
                // A null result Intent, such as when the activity ends without setting one,
                // delivers nothing.
                if (data != null) {

                    // If the "type" extra is missing, equalsIgnoreCase throws on null; the catch
                    // below then delivers an error response.
                    if(callbackName != null && data.getStringExtra("type").equalsIgnoreCase("close")){
                        JSONObject params = new JSONObject();
                        params.put("result", true);
                        params.put("type", "close");
                        callback.deliver("callback", callbackName, params);
                    } else if(callbackName != null && data.getStringExtra("type").equalsIgnoreCase("login")){
                        JSONObject params = new JSONObject();
                        params.put("result", true);
                        // On Android, JSONObject.put with a null value removes the key, so any
                        // login field missing from the result is left out of the payload.
                        params.put("code", data.getStringExtra("code"));
                        params.put("response_type", data.getStringExtra("response_type"));
                        params.put("client_id", data.getStringExtra("client_id"));
                        params.put("scope", data.getStringExtra("scope"));
                        params.put("view_type", data.getStringExtra("view_type"));
                        params.put("lang", data.getStringExtra("lang"));
                        params.put("redirect_url", data.getStringExtra("redirect_url"));
                        params.put("auth_type", data.getStringExtra("auth_type"));
                        params.put("reLoginFlag", data.getStringExtra("reLoginFlag"));
                        callback.deliver("callback", callbackName, params);
                    } else {
                        // Any other "type" still calls the named callback, with an empty object.
                        callback.deliver("callback", callbackName, new JSONObject());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    JSONObject error = AppUtils.buildErrorResponse(errorData, e.getMessage());
                    callback.deliver("error", "", error);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

}
