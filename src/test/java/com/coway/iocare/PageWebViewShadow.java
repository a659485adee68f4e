/*
 * Records every script the app sends to a web view in one process-wide list and plays a page load
 * back to the view's WebViewClient. Tests read the list by taking count() as a mark before acting
 * and scripts() or a slice afterwards. The list is never cleared, so marks, not absolute
 * positions, pick out one test's scripts. A POST records only its body and fires no page events.
 */
package com.coway.iocare;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web engine's part for the app's web views (registered for every test in robolectric.properties):
 * records every script the app sends to a page (loadUrl("javascript:...") and evaluateJavascript), and
 * when a page URL is loaded it reports the load to the view's WebViewClient (onPageStarted, then
 * onPageFinished on the main looper), as a real WebView does once the page is in.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {

	/** One script sent to a page: the web view it went to and the script. */
	public static class Script {
		public final WebView webView;
		public final String script;

		Script(WebView webView, String script) {
			this.webView = webView;
			this.script = script;
		}

		@Override
		public String toString() {
			return script;
		}
	}

	/**
	 * Private and with no clear method, so it keeps growing for the life of the process.
	 */
	private static final List<Script> scripts = new ArrayList<Script>();

	@RealObject
	private WebView view;

	/**
	 * Returns a copy made under the class lock, so a caller can iterate while the app keeps adding
	 * scripts.
	 */
	public static synchronized List<Script> scripts() {
		return new ArrayList<Script>(scripts);
	}

	public static synchronized int count() {
		return scripts.size();
	}

	/**
	 * Shares the class lock with scripts() and count(), so a mark and a later copy agree on the
	 * order of scripts.
	 */
	private static synchronized void add(WebView view, String script) {
		scripts.add(new Script(view, script));
	}

	@Implementation
	@Override
	protected void loadUrl(final String url, Map<String, String> headers) {
		// The parent shadow still records the URL as usual; this override only adds to what it
		// does.
		super.loadUrl(url, headers);
		if (url == null) {
			return;
		}
		// Script URLs are kept with their javascript: prefix and fire no page events.
		if (url.startsWith("javascript:")) {
			add(view, url);
			return;
		}
		// Posted rather than run at once, so the page events reach the client only after loadUrl
		// has returned, as with a real load.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The client is read when the task runs, so one set after loadUrl still gets the
				// events; with no client nothing happens.
				WebViewClient client = getWebViewClient();
				if (client != null) {
					client.onPageStarted(view, url, null);
					client.onPageFinished(view, url);
				}
			}
		});
	}

	/** The body of the last page posted (postUrl), as the web engine would send it. */
	public static byte[] lastPost;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		// Does not call the parent and fires no page events; only the body is kept, and the next
		// post overwrites it.
		lastPost = postData;
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		// Stored as given, without a javascript: prefix, unlike scripts sent through loadUrl.
		add(view, script);
	}
}
