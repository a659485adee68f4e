/*
 * Gathers identifiers, OS, app and content versions, screen metrics, locale, push and carrier data
 * into one JSON object and delivers it to the page's callback. executeRequest saves the inner
 * param object and its callback name, then asks a PermissionRequest for READ_PHONE_STATE under
 * request code 132. The report is sent at once when the permission is held, or from
 * onPermissionResult after the user answers. Any exception while building the report becomes an
 * error response built from the saved param and delivered on the error channel.
 */
package com.galvetia.bizmob.core.plugin;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.CryptoUtil;
import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoPlugin extends BMCPlugin {

    public static final String[] REQUIRED_PERMISSIONS = new String[]{ Manifest.permission.READ_PHONE_STATE };

    private String callbackName;
    private PermissionRequest permissionHelper;
    /**
     * Holds the inner param object rather than the whole request, and is what buildErrorResponse
     * receives on failure.
     */
    private JSONObject request;

    @Override
    public void executeRequest(JSONObject params) {
        if (params.has("param")) {
            try {
                JSONObject paramJson = params.getJSONObject("param");
                // Set before callback is read, so if callback is missing the exception is only
                // printed and callbackName stays null while request is already stored.
                this.request = paramJson;
                this.callbackName = paramJson.getString("callback");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String permissionGuideMessage = getActivity().getString(ResourceUtil.getStringId(getActivity(),"txt_required_permission_guide"));
        permissionHelper = new PermissionRequest.Builder(getActivity(), 132, REQUIRED_PERMISSIONS)
                .withFragment(getFragment())
                .withPlugin(this)
                .withMessage(permissionGuideMessage)
                .build();
        // The request code 132 given to the builder must match the literal checked in
        // onPermissionResult.
        if(permissionHelper.checkAndRequest()) {
            sendDeviceInfo();
        }
    }

    private void sendDeviceInfo() {
        JSONObject obj = new JSONObject();

        try {
            // Empty defaults are what the report carries when no TelephonyManager is available;
            // deviceId instead falls back to ANDROID_ID.
            String deviceId = "";
            String mobileNumber = "";
            String networkOperatorName = "";

            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                // Android 10 refuses the device id to apps, and Android 11 the phone number without
                // READ_PHONE_NUMBERS: ANDROID_ID and an empty number stand in there.
                deviceId = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? telephonyManager.getDeviceId() : null;
                if (deviceId == null) {
                    deviceId = Secure.getString(getActivity().getContentResolver(), Secure.ANDROID_ID);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && telephonyManager.getLine1Number() != null) {
                    mobileNumber = telephonyManager.getLine1Number();                                      // 전화번호
                }

                networkOperatorName = telephonyManager.getNetworkOperatorName();
            } else {
                deviceId = Secure.getString(getActivity().getContentResolver(), Secure.ANDROID_ID);
            }

            String os_version       = Build.VERSION.RELEASE;
            String largeVer         = getSession().getDataStore().getContentMajorVersion();
            String minorVer         = getSession().getDataStore().getContentMinorVersion();
            String appKey           = getSession().getDataStore().getAppKey();
            String screenHeight;
            String screenWidth;
            // Defaults for when versionName has fewer dot-separated parts, as handled by the
            // parsing below.
            String appLargeVersion  = "1";
            String appMinerVersion  = "0";
            String appRevisionVer   = "0";
            String model;
            String manufacturer;

            Configuration config = getActivity().getResources().getConfiguration();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            int width = 0;
            int height = 0;

            // Display.getSize only exists from API 13, so older devices use getWidth and
            // getHeight; both branches yield the same pair.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
                    width = display.getWidth();
                    height = display.getHeight();
                } else {
                    width = display.getHeight();
                    height = display.getWidth();
                }
            } else {
                Point size = new Point();
                display.getSize(size);
                // Width and height are swapped in landscape so the report is always in portrait
                // terms. A landscape display of 1920 by 1080 is reported as width 1080 and height
                // 1920.
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    width = size.x;
                    height = size.y;
                } else {
                    width = size.y;
                    height = size.x;
                }
            }


            String density;
            String dpi;
            DisplayMetrics metrics = new DisplayMetrics();
            // density is the scale factor and densityDpi the dots per inch; both are sent as
            // strings.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density 		=  String.valueOf(metrics.density);
            dpi				=  String.valueOf(metrics.densityDpi);

            screenHeight = String.valueOf(height);
            screenWidth = String.valueOf(width);

            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;

            try {
                appRevisionVer = String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
                String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                // versionName is split on dots. 2.5.13 gives major 2, minor 5 and build 13, while
                // 3.1 gives major 3, minor 1 and the versionCode as build. parseInt drops leading
                // zeros, so 2.05 reports minor 5. A non-numeric part throws into the outer catch,
                // which sends an error response instead of the report.
                StringTokenizer strTok = new StringTokenizer(versionName, ".");
                if(strTok.hasMoreTokens()) {
                    appLargeVersion = String.valueOf(Integer.parseInt(strTok.nextToken().trim()));
                } else {
                    appLargeVersion="1";
                }
                if(strTok.hasMoreTokens()) {
                    appMinerVersion = String.valueOf(Integer.parseInt(strTok.nextToken().trim()));
                } else {
                    appMinerVersion="0";
                }
                if(strTok.hasMoreTokens()) {
                    appRevisionVer  = String.valueOf(Integer.parseInt(strTok.nextToken().trim()));
                } else {
                    appRevisionVer = String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Hashing runs before prefixing, so the andn_ prefix stays readable on the result.
            // With both flags on, the value is andn_ followed by the SHA-512 hex digest of the id.
            if (BMCInit.hashDeviceId) {
                deviceId = CryptoUtil.sha512Hex(deviceId);
            }

            if (BMCInit.prefixDeviceId) {
                deviceId = "andn_" + deviceId;
            }

            obj.put("device_id", deviceId);
            AppLogger.debug("DeviceInfoPlugin", "device_id = "+deviceId);
            obj.put("os_type", "Android");
            // device_os_type is os_type upper-cased, ANDROID, and device_os_version repeats
            // os_version.
            obj.put("device_os_type",  "Android".toUpperCase());
            obj.put("os_version", os_version);
            obj.put("device_os_version",  Build.VERSION.RELEASE);

            obj.put("mobile_number", mobileNumber);

            obj.put("content_major_version", largeVer);
            obj.put("content_minor_version", minorVer);

            obj.put("app_major_version", appLargeVersion);
            obj.put("app_minor_version", appMinerVersion);
            obj.put("app_build_version", appRevisionVer);

            obj.put("network_operater_name", networkOperatorName);
            obj.put("screen_density", density);
            obj.put("screen_density_dpi", dpi);
            obj.put("screen_width", screenWidth);
            obj.put("screen_height", screenHeight);
            obj.put("manufacturer", manufacturer);
            obj.put("model", model);
            obj.put("device_type", AppUtils.isLargeTablet(getActivity()) ? "Tablet" : "Phone");
            obj.put("app_key", appKey);
            obj.put("release_flag", AppConfig.release);
            obj.put("language", Locale.getDefault().getLanguage());
            obj.put("locale", Locale.getDefault().toString());
            // push_key is the registration id stored in the pushPref preferences, or empty when
            // none has been saved.
            SharedPreferences mPreferences = getActivity().getSharedPreferences("pushPref", Context.MODE_PRIVATE);
            String re_key = mPreferences.getString("registration_id", "");

            obj.put("push_key", re_key);

            String carrierCode = "";
            // A null operator code, or no TelephonyManager at all, is reported as 00000.
            if(telephonyManager != null) {
                carrierCode = telephonyManager.getNetworkOperator();
                if(carrierCode == null) {
                    carrierCode = "00000";
                }
            } else {
                carrierCode = "00000";
            }
            obj.put("carrier_code", carrierCode);
            obj.put("push_provider_type", "GCM");
            obj.put("web_log_level", BMCManager.getInstance().getDataStore().getWebLogLevelLog()+BMCManager.getInstance().getDataStore().getWebLogLevelDebug()+BMCManager.getInstance().getDataStore().getWebLogLevelWarn()+BMCManager.getInstance().getDataStore().getWebLogLevelError());

            obj.put("plugin_version", "1.0");
            // Delivered with callbackName, which is still null if the request had no param or no
            // callback.
            callback.deliver("callback", this.callbackName, obj);

        } catch (Exception e ) {
            e.printStackTrace();
            // The error reply goes to the error channel with an empty callback name and the
            // exception message. If even that JSON cannot be built, nothing is delivered.
            try {
                JSONObject errorResult = AppUtils.buildErrorResponse(this.request, e.getMessage());
                callback.deliver("error", "", errorResult);
            } catch(JSONException jsonE) {
                jsonE.printStackTrace();
            }

        }
    }

    @Override
    public void onPermissionResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
        // Compared with the literal 132 given to the builder. Only the first grant result is read,
        // since one permission is requested.
        if(permissionRequestCode == 132) {
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                sendDeviceInfo();
            } else {
                permissionHelper.showDialog();
            }
        }
    }
}
