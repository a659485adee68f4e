/*
 * Collects device, OS, screen, app version, locale and push registration details into one JSON
 * object and delivers it to the requester's callback. executeRequest reads the callback name from
 * "param" and then asks for READ_PHONE_STATE through PermissionRequest. If the permission is
 * already held, sendDeviceInfo runs at once. Otherwise onPermissionResult runs it once the
 * permission is granted, or shows the guide dialog if it is refused. callbackName, requestParam
 * and permissionHelper are fields because sendDeviceInfo and onPermissionResult run later and need
 * what executeRequest set. Any failure while building the result is reported on the "error"
 * channel instead.
 */
package com.galvetia.bizmob.plugin.project.device;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.CryptoUtil;
import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.coway.iocare.base.Init;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CowayDeviceInfoPlugin extends BMCPlugin {

	private String callbackName;
	private JSONObject requestParam;
	private PermissionRequest permissionHelper;

	/**
	 * Checked and requested before any telephony call, since sendDeviceInfo reads the device id,
	 * line number and operator through TelephonyManager.
	 */
	public static final String[] requiredPermissions = { Manifest.permission.READ_PHONE_STATE
	};

	@SuppressWarnings("deprecation")
	@Override
	public void executeRequest(JSONObject json) {

		AppLogger.debug("디바이스 인포","디바이스 인포");

		// If "param" or its "callback" is missing, callbackName stays null and only a stack trace
		// is logged; the flow still goes on.
		if (json.has("param")) {
			try {
				requestParam = json.getJSONObject("param");
				callbackName = requestParam.getString("callback");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// Request code 132 must match the case handled in onPermissionResult.
		permissionHelper = new PermissionRequest.Builder(getActivity(), 132, requiredPermissions)
				.withFragment(getFragment())
				.withMessage(getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_required_permission_guide"))).build();

		// Returns true when the permission is already held; otherwise the user's answer comes back
		// through onPermissionResult.
		if (permissionHelper.checkAndRequest()) {
			sendDeviceInfo();
		}
	}

	/**
	 * Reads raw values, normalizes the OS version, screen size and app version, optionally hashes
	 * and prefixes the device id, and then makes a single delivery to callbackName.
	 */
	private void sendDeviceInfo() {

		JSONObject res = new JSONObject();
		try {

			String mdn = "";

			TelephonyManager telManager = (TelephonyManager) getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);

			String carrierName;
			String udid;
			// With no telephony service, ANDROID_ID is the id, the carrier name is empty and the
			// mobile number stays empty.
			if (telManager != null) {
				// Android 10 refuses the device id to apps, and Android 11 the phone number without
				// READ_PHONE_NUMBERS: ANDROID_ID and an empty number stand in there.
				udid = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? telManager.getDeviceId() : null;

				// Also covers releases below Q where getDeviceId itself returns null.
				if (udid == null) {
					udid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				}

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && telManager.getLine1Number() != null) {
					mdn = telManager.getLine1Number();
				}

				carrierName = telManager.getNetworkOperatorName();
			}
			else {
				udid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				carrierName = "";
			}

			String osVersion = Build.VERSION.RELEASE;

			// Cuts the version to major.minor: "11" becomes "11.0", "9.0.1" becomes "9.0", and
			// "13.1" is kept as it is.
			String[] tokens = osVersion.split("\\.");
			if (tokens.length == 1) {
				osVersion += ".0";
			} else {
				osVersion = tokens[0] + "." + tokens[1];
			}

			String contentMajor = getSession().getDataStore()
					.getContentMajorVersion();
			String contentMinor = getSession().getDataStore()
					.getContentMinorVersion();

			String appKey = getSession().getDataStore().getAppKey();

			Configuration config = getActivity().getResources().getConfiguration();
			Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width, height;
			// Display.getSize exists only from HONEYCOMB_MR2 on, so older releases read the width
			// and height directly.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					width=display.getWidth();
					height=display.getHeight();
				} else {
					width=display.getHeight();
					height=display.getWidth();
				}
			} else {
				Point size = new Point();
				display.getSize(size);
				// In landscape the axes are swapped so the reported size is always portrait: a
				// 1920x1080 landscape display reports width 1080 and height 1920.
				if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					width=size.x;
					height=size.y;
				} else {
					width=size.y;
					height=size.x;
				}
			}

			DisplayMetrics outMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(outMetrics);
			String density = String.valueOf(outMetrics.density);
			String densityDpi = String.valueOf(outMetrics.densityDpi);
			String screenWidth = String.valueOf(width);
			String screenHeight = String.valueOf(height);

			String manufacturer = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;

			// These defaults (1.0 and build 0, or the package versionCode once read) remain if the
			// package lookup fails.
			int major = 1, minor = 0;
			int app_version_code = 0;
			try {
				app_version_code = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;

				String app_version_name = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				// A versionName of "2.3.15" gives major 2, minor 3 and build 15, while "2.3" keeps
				// versionCode as the build; a part that is not a number throws and ends in the
				// error response.
				StringTokenizer versionToken = new StringTokenizer(app_version_name, ".");
				major = versionToken.hasMoreTokens() ? Integer.parseInt(versionToken.nextToken().trim()) : 1;
				minor = versionToken.hasMoreTokens() ? Integer.parseInt(versionToken.nextToken().trim()) : 0;
				// the third version part, if present, overrides the package version code
				app_version_code = versionToken.hasMoreTokens() ? Integer.parseInt(versionToken.nextToken().trim()) : getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Hashing runs before prefixing, so the result reads "andn_" followed by the SHA-512
			// hex of the raw id.
			if (BMCInit.hashDeviceId) {
				udid = CryptoUtil.sha512Hex(udid);
			}

			if (BMCInit.prefixDeviceId) {
				udid = "andn_" + udid;
			}

			res.put("device_id", udid);
			AppLogger.debug("DeviceInfoPlugin", "device_id = " + udid);

			res.put("os_type", "Android");
			res.put("device_os_type", "Android".toUpperCase());
			res.put("os_version", osVersion);
			res.put("device_os_version", Build.VERSION.RELEASE);
			res.put("mobile_number", mdn);
			res.put("content_major_version", contentMajor);
			res.put("content_minor_version", contentMinor);
			res.put("app_major_version", String.valueOf(major));
			res.put("app_minor_version", String.valueOf(minor));
			res.put("app_build_version", String.valueOf(app_version_code));
			res.put("network_operater_name", carrierName);
			res.put("screen_density", density);
			res.put("screen_density_dpi", densityDpi);
			res.put("screen_width", screenWidth);
			res.put("screen_height", screenHeight);
			res.put("manufacturer", manufacturer);
			res.put("model", model);
			res.put("device_type", AppUtils.isLargeTablet(getActivity())?"Tablet":"Phone");
			res.put("app_key", appKey);
			res.put("release_flag", AppConfig.release);
			res.put("language", Locale.getDefault().getLanguage());
			res.put("locale", AppConfig.locale);
			res.put("region", Init.countryIso);

			// Push values come from the "pushPref" preferences and are empty strings until they
			// have been stored there.
			SharedPreferences pref_push = getActivity().getSharedPreferences("pushPref", Context.MODE_PRIVATE);

			res.put("uuid", pref_push.getString("uuid_value", ""));
			res.put("push_key", pref_push.getString("registration_id", ""));
			res.put("timezone", TimeZone.getDefault().getID());
			// Falls back to "00000" when there is no telephony service or it reports no operator.
			res.put("carrier_code", (telManager != null) ? telManager.getNetworkOperator() == null ? "00000" : telManager.getNetworkOperator() : "00000");
			res.put("push_provider_type", "GCM");
			String jsonstr = BMCManager.getInstance().getDataStore().getWebLogLevelLog() + BMCManager.getInstance().getDataStore().getWebLogLevelDebug() + BMCManager.getInstance().getDataStore().getWebLogLevelWarn() + BMCManager.getInstance().getDataStore().getWebLogLevelError();
			res.put("web_log_level", "0000");
			res.put("plugin_version", "1.0");

			// The only success delivery; it goes to callbackName, which can be null if the request
			// lacked it.
			callback.deliver("callback", callbackName, res);

		} catch (Exception e) {
			e.printStackTrace();
			JSONObject errorRes = null;
			try {
				errorRes = AppUtils.buildErrorResponse(requestParam,
						e.getMessage());
				callback.deliver("error", "", errorRes);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

	}

	@Override
	public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked because a single permission is requested; other
		// request codes are ignored.
		switch (requestCode) {
			case 132:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendDeviceInfo();
				} else {
					permissionHelper.showDialog();
				}
				break;
		}
	}
}
