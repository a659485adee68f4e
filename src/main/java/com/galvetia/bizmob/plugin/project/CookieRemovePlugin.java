/*
 * Clears WebView cookies on request and reports to the named callback. executeRequest reads
 * callback and domain, then calls removeCookies, which picks the clearing method by platform
 * level. On Lollipop and later it clears session cookies and then all cookies; on older releases
 * it clears session cookies only.
 */
package com.galvetia.bizmob.plugin.project;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieRemovePlugin extends BMCPlugin {
	private JSONObject params = null;
	private String callbackName = "";
	private String domain = "";
	private JSONObject resultObject = new JSONObject();
	private boolean cookiesRemoved = false;

	@Override
	protected void executeRequest(JSONObject arg) {
		try {
			if (arg.has("param")){
				params = arg.getJSONObject("param");
			}
			if(params.has("callback")){callbackName = params.getString("callback");}
			if(params.has("domain")){domain = params.getString("domain");}

			cookiesRemoved = removeCookies(domain);
			resultObject.put("result", cookiesRemoved);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent outside the try, so a JSON error still produces a delivery.
		callback.deliver("callback", callbackName, resultObject);

	}

	private boolean removeCookies(String url){
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getActivity());
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// On Lollipop and later, removal is posted to the UI thread and is asynchronous, so this
		// method can return before it finishes. The ValueCallbacks ignore the outcome.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cookieManager.removeSessionCookies(new ValueCallback() {
						@Override
						public void onReceiveValue(Object value) {
							handleResult((Boolean) value);
						}

						public void handleResult(Boolean value) {
						}
					});

					cookieManager.removeAllCookies(new ValueCallback() {
						@Override
						public void onReceiveValue(Object value) {
							handleResult((Boolean) value);
						}

						public void handleResult(Boolean value) {
						}
					});
				}
			});
		}else{
			cookieManager.removeSessionCookie();
		}
		cookieSyncManager.sync();
		// Always reports true, whatever the removal did.
		return true;
	}
}
