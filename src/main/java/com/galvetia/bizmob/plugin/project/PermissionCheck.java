/*
 * Answers a script query about one device condition and delivers a JSON result under the given
 * callback name. For type "gps" it checks the fine-location permission; for type "usim" it checks
 * airplane mode and then whether a SIM or active subscription is present, giving error code NE0100
 * on failure. The type match ignores case, and any other type delivers nothing. resultJson is a
 * field written by both branches.
 */
package com.galvetia.bizmob.plugin.project;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONObject;

public class PermissionCheck extends BMCPlugin {

    private String permissionType = "";
    String callbackName = "";
    JSONObject resultJson = new JSONObject();


    @Override
    protected void executeRequest(JSONObject args) {
        try {

            if(args.has("param")) {
                JSONObject param = args.getJSONObject("param");

                if (param.has("type")) {
                    permissionType = param.getString("type");
                }
                if (param.has("callback")) {
                    callbackName = param.getString("callback");
                }



                // Before Android 6.0 permissions are granted at install time, so the else branch
                // reports true without checking.
                if(permissionType.equalsIgnoreCase("gps")) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        int permissionCheck = ActivityCompat.checkSelfPermission(
                                getActivity().getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION);
                        // Only the grant state is read; the user is not asked for the permission
                        // here.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            resultJson.put("result",false);
                        } else {
                            resultJson.put("result",true);
                        }
                    } else {
                        resultJson.put("result",true);
                    }
                    callback.deliver("callback", callbackName, resultJson);
                } else if(permissionType.equalsIgnoreCase("usim")) {

                    TelephonyManager telManager = (TelephonyManager) getActivity().getSystemService(getActivity().TELEPHONY_SERVICE);


                    try {
                        // Airplane mode counts as no SIM even when one is inserted, giving result
                        // false with NE0100.
                        if (isAirplaneModeOn(getActivity().getApplicationContext()) == false) {

                            // On Android 5.1 and later the active subscription list decides;
                            // earlier releases fall back to the SIM state.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                SubscriptionManager subManager = (SubscriptionManager)
                                        getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                                // A null or empty list means no subscription.
                                if (subManager.getActiveSubscriptionInfoList() != null && !subManager.getActiveSubscriptionInfoList().isEmpty()) {
                                    resultJson.put("result", true);
                                    resultJson.put("error_code", "");
                                } else {
                                    resultJson.put("result", false);
                                    resultJson.put("error_code", "NE0100");
                                }

                            } else {

                                // Every state other than unknown or absent, such as a locked SIM,
                                // counts as present.
                                if (telManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN
                                        || telManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) { // SIM 삽입 불가능|| 상태를 알 수 없는 경우
                                    resultJson.put("result", false);
                                    resultJson.put("error_code", "NE0100");
                                } else {
                                    resultJson.put("result", true);
                                    resultJson.put("error_code", "");
                                }

                            }
                        } else {
                            resultJson.put("result", false);
                            resultJson.put("error_code", "NE0100");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultJson.put("result", false);
                        resultJson.put("error_code", "NE0100");
                    }finally {
                        // In finally, so the callback is sent on every path through the usim
                        // branch.
                        callback.deliver("callback", callbackName, resultJson);
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the airplane-mode setting from Settings.System before Android 4.2 and from
     * Settings.Global from then on; a missing value defaults to 0, read as off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0 : Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
    }

}
