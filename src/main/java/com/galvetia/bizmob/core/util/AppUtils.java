/*
 * Unrelated static helpers for the plugin layer, sharing no state beyond the log TAG. Several take
 * a Context only to look up a system service or resources. The rest build JSON replies, parse
 * locale strings or run script in a WebView.
 */
package com.galvetia.bizmob.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galvetia.bizmob.core.util.log.AppLogger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
	public static String TAG = "BMCUtil";
	
	/**
	 * Only the Wi-Fi network is consulted, so a device online through mobile data alone gets
	 * false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * Returns true only when cmd is one of the five listed commands and Wi-Fi is connected. Any
	 * other command yields false whatever the network state, and cmd must not be null.
	 */
	public static boolean isNetworkRequired(Context appContext, String cmd) {
		boolean isRequired = false;
		
		if((cmd.equals("RELOAD_WEB") || cmd.equals("AUTH") || cmd.equals("DOWNLOAD_IMAGE") || cmd.equals("GOTO_FILE_UPLOAD") || cmd.equals("UPDATE20"))) {
			isRequired = AppUtils.isNetworkConnected(appContext);
		}
		
		return isRequired;
	}

	/**
	 * Writes into the object passed in and returns that same object, overwriting any existing
	 * "result" and "exception_msg" keys.
	 */
	public static JSONObject putResult(boolean result, JSONObject json, String exception_msg) throws JSONException {
		json.put("result", result);
		json.put("exception_msg", exception_msg);
		return json;
	}

	/**
	 * Plugin에 Exception이 발생했을 경우 파라미터와 에러 메시지로 응답을 구성하여 생성
	 */
	public static JSONObject buildErrorResponse(JSONObject cmd_param, String errorMessage) throws JSONException {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("param", cmd_param);
		jsonResponse.put("error_message", errorMessage);
		return jsonResponse;
	}


	/**
	 * Screens in the large size class or above must also measure at least 6.5 inches diagonally,
	 * and in that case the context must be an Activity for the cast. For example, 1200x1920 pixels
	 * at 200 dpi gives 6.0 by 9.6 inches, a diagonal of about 11.3, which qualifies. 720x1280 at
	 * 320 dpi gives about 4.6, which does not. One hard-coded model string is always excluded.
	 */
	public static boolean isLargeTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		String phoneModel = Build.MODEL;
        AppLogger.debug(TAG, "phoneModel = " + phoneModel);
        if (xlarge) {
			DisplayMetrics metrics = new DisplayMetrics();  
			Activity activity = (Activity) context; 
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float height = metrics.heightPixels / metrics.ydpi;
			float width = metrics.widthPixels / metrics.xdpi;
			double diagonal = Math.sqrt((height * height) + (width * width));
			
			if (diagonal >= 6.5) {
				//6.5 inch 이상의 테블릿이면 대화면 지원한다.
                if (!phoneModel.equals("SM-T255S")) {
                    return xlarge;
                }
                return false;
			} else {
                return false;
            }
		} else {
            return false;
        }	
	}	
	
	/**
	 * Splits on "_" first, then on "-". "ko_kr" gives language "ko" and country "KR", "en" gives a
	 * language-only Locale, and "" gives null. Only the first two pieces are used. A string ending
	 * in the separator, such as "ko_", has no second piece and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Locale parseLocale(String locale){
		String language="";
		String country="";
		
		if (locale.contains("_")) {
			String[] localeArray = locale.split("_");
			
			language = localeArray[0];
			country = localeArray[1].toUpperCase();
		} else if (locale.contains("-")) {
			String[] localeArray = locale.split("-");
			language = localeArray[0];
			country = localeArray[1].toUpperCase();
		}else{
			language = locale;
		}
	
		Locale _locale = null;
		
		if(!(language.equals("")) && !(country.equals("")) ){
			_locale = new Locale(language, country);
		}else if(!(language.equals(""))){
			_locale = new Locale(language);		
		}
		
		return _locale;
	}
	
	/**
	 * WIFI IP Address를 반환한다.
	 */
	public static String getIpAddress(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Formatter.formatIpAddress turns the int address from the current Wi-Fi connection into
		// dotted-quad text.
		String ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
		return ipAddress;
	}
	 
	public static void evaluateScript(final WebView webView, final String script) {
		if (webView == null) {
			AppLogger.debug(TAG, "webView is null !");
		} else {
			// Below KitKat there is no evaluateJavascript, so the string is loaded as a URL. From
			// KitKat on, the result arrives asynchronously on the callback and is only logged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				webView.loadUrl(script);
			} else {
				webView.evaluateJavascript(script, new ValueCallback() {
					@Override
					public void onReceiveValue(Object s) {
						logValue((String) s);
					}

					public void logValue(String s) {
						AppLogger.debug(TAG, "onReceiveValue data == " + s);
					}
				});
			}
		}
	}
}
