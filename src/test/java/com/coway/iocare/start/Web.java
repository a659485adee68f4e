package com.coway.iocare.start;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.coway.iocare.AppHarness;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start-command area "Web": plays a web page's part, which WebView can't here.
 * {"do":"Web.navigate","url":".."}  the page in front navigates to url: the screen's own WebViewClient
 *                                  is asked first (shouldOverrideUrlLoading); a url it leaves to the web
 *                                  view is loaded there (PageWebViewShadow reports the page load).
 * {"do":"Web.fail","error":"timeout"}  the page in front fails to load (error "timeout" or "file_not_found"):
 *                                  the web view reports it to its client as on a device (onReceivedError
 *                                  for the main frame); what the client loads instead is printed.
 */
public class Web {

	public static void navigate(JSONObject line) {
		String url = line.optString("url");
		WebView view = find(AppHarness.current.front().getWindow().getDecorView());
		if (view == null) {
			throw new IllegalStateException("no web view in front");
		}
		WebViewClient client = shadowOf(view).getWebViewClient();
		if (!client.shouldOverrideUrlLoading(view, url)) {
			view.loadUrl(url);
		}
		System.out.println("[Web.navigate] " + url);
	}

	public static void fail(JSONObject line) {
		final WebView view = find(AppHarness.current.front().getWindow().getDecorView());
		if (view == null) {
			throw new IllegalStateException("no web view in front");
		}
		String error = line.optString("error", "file_not_found");
		int code = error.equals("timeout") ? WebViewClient.ERROR_TIMEOUT : WebViewClient.ERROR_FILE_NOT_FOUND;
		final Object before = shadowOf(view).getLastLoadData();
		shadowOf(view).getWebViewClient().onReceivedError(view, code, error, view.getUrl());
		AppHarness.current.waitFor(new AppHarness.Condition() {
			public boolean met() {
				return shadowOf(view).getLastLoadData() != before;
			}
		}, "the error page");
		System.out.println("[Web.fail] loaded: " + shadowOf(view).getLastLoadData().data);
	}

	private static WebView find(View v) {
		if (v instanceof WebView && v.isShown()) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
