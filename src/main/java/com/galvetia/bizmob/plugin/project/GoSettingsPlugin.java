/*
 * Opens one of the system settings screens, chosen by the call's type, and reports back when the
 * user returns. executeRequest maps the type to a Settings action and starts it for a result;
 * onActivityResult matches the stored request code and delivers result true under the stored
 * callback name.
 */
package com.galvetia.bizmob.plugin.project;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoSettingsPlugin extends BMCPlugin {

    private String settingType = "setting"; // 세팅 타입
    private String callbackName = ""; //콜백 함수 이름

    private int settingsRequestCode = 8282; // 설정 창 리퀘스트 코드
    Intent settingsIntent;
    private String settingsAction = ""; // 설정 타입따라 액션넣을 변수

    @Override
    protected void executeRequest(JSONObject args) {
        try {

            // Without param no screen opens and no callback is ever sent.
            if(args.has("param")) {
                JSONObject param = args.getJSONObject("param");

                if (param.has("callback")) {
                    callbackName = param.getString("callback");
                }
                if (param.has("type")) {
                    settingType = param.getString("type");
                }

                if (settingType != null) {
                    // Matching is exact and case-sensitive: "wifi" or any unknown type falls to
                    // the default, which opens the main settings screen.
                    switch (settingType) {
                        case "WIFI":
                            settingsAction = Settings.ACTION_WIFI_SETTINGS; // Wifi 세팅창 열기
                            break;
                        case "DATA":
                            settingsAction = Settings.ACTION_WIRELESS_SETTINGS; // Data 세팅창 열기
                            break;
                        case "APP":
                            settingsAction = Settings.ACTION_APPLICATION_DETAILS_SETTINGS; // 어플리케이션 세팅창 열기
                            break;
                        default:
                            settingsAction = Settings.ACTION_SETTINGS; //전체 세팅창 열기
                            break;
                    }
                    settingsIntent = new Intent(settingsAction);
                    if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settingsAction)) {
                        // the details screen needs the package to show
                        settingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                    }
                    // Started for a result so that returning from settings calls onActivityResult
                    // with settingsRequestCode.
                    startActivityForResult(settingsIntent, settingsRequestCode);
                }


            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result is true whatever resultCode or data hold, so it only tells the script that the
        // screen was left.
        if (requestCode == settingsRequestCode) {
            JSONObject result = new JSONObject();
            try {
                result.put("result",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.deliver("callback", this.callbackName, result);

        }

    }



}
