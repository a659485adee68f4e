/*
 * A WebView preconfigured for hybrid pages: JavaScript, DOM storage, databases, geolocation and
 * zoom are turned on, caching is disabled, and the BMCManager singleton is exposed to scripts.
 * Each constructor records one owner (an activity, a slide activity or a fragment) before calling
 * configure. configure uses that owner to attach a BmcWebViewClient and a BmcWebChromeClient.
 * BmcWebViewClient reads the public flags and sets the loaded state, and scroll movement is
 * forwarded to an optional callback.
 */
package com.galvetia.bizmob.core.view.web;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity;

public class BmcWebView extends WebView {
	/**
	 * isHidden, isTransition and isOverlay are read by BmcWebViewClient; if any of them is true
	 * when a fragment's page first finishes, that client does not reveal or animate the fragment
	 * view.
	 */
	public boolean isHidden = false;
	public boolean isTransition = false;

	public boolean isOverlay = false;

	/**
	 * Set to true by BmcWebViewClient once device info has been delivered after a page finishes.
	 */
	private boolean loaded = false;
	public BmcWebChromeClient chromeClient;
	private BMCFragment fragment;
	private BMCSlideFragmentActivity slideActivity;
	private BMCActivity activity;
	private ScrollChangedCallback scrollCallback;

	/**
	 * Constructors assign the owner after super() and before configure(), because configure picks
	 * the clients from whichever owner field is non-null; with none set, no clients are attached.
	 */
	public BmcWebView(BMCActivity activity) {
		super(activity);
		this.activity = activity;
		configure();
	}

	public BmcWebView(BMCSlideFragmentActivity activity) {
		super(activity);
		this.slideActivity = activity;
		configure();
	}

	public BmcWebView(BMCFragment fragment) {
		// The WebView's context is the fragment's activity, so the fragment must already be
		// attached to an activity when this runs.
		super(fragment.getActivity());
		this.fragment = fragment;
		configure();
	}

	public BmcWebChromeClient getBmcWebChromeClient() {
		return chromeClient;
	}

	@SuppressLint("SetJavaScriptEnabled")
    public void configure() {
		// clear cache
		clearCache(true);

		setFocusable(true);
		setScrollBarStyle(1);
		// Remote debugging of page contents is enabled only for the "dev" build type, and only on
		// KitKat or later, where the API exists.
		if (BMCInit.buildType.equals("dev")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		getSettings().setDefaultTextEncodingName("UTF-8");
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setGeolocationEnabled(true);
		getSettings().setDatabaseEnabled(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setAppCacheEnabled(false);
		// Together with clearCache(true) above, LOAD_NO_CACHE makes every resource load bypass the
		// HTTP cache.
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Fixed at 100 percent so the system font size setting does not rescale page text.
			getSettings().setTextZoom(100);
		} else {
			getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		getSettings().setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSettings().setDisplayZoomControls(false);
		}
		// Page scripts can reach the getInstance() result through a global named BMCManager; every
		// BmcWebView registers that same instance.
		this.addJavascriptInterface(BMCManager.getInstance(), "BMCManager");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, HTTP resources inside HTTPS pages are blocked and third-party
			// cookies are accepted for this view.
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(this, true);
		}

		// The fragment is checked first, so it takes precedence if more than one owner field is
		// ever set.
		if (fragment != null) {

			this.setWebViewClient(new BmcWebViewClient(fragment, this));
			chromeClient = new BmcWebChromeClient(fragment.getActivity(), this);

			this.setWebChromeClient(chromeClient);
		} else if (activity != null) {

			this.setWebViewClient(new BmcWebViewClient(activity, this));
			chromeClient = new BmcWebChromeClient(activity, this);

			this.setWebChromeClient(chromeClient);
		} else if (slideActivity != null) {

			this.setWebViewClient(new BmcWebViewClient(slideActivity, this));
			chromeClient = new BmcWebChromeClient(slideActivity, this);

			this.setWebChromeClient(chromeClient);
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public BMCFragment getFragment() {
		return fragment;
	}

	/**
	 * Rebinds the view to another fragment by replacing both clients; the new clients know only
	 * this fragment, and the fresh BmcWebViewClient starts again with its first-load reveal
	 * allowed.
	 */
	public void setFragment(BMCFragment fragment) {
		this.fragment = fragment;
		chromeClient = new BmcWebChromeClient(this.fragment.getActivity(),this);

		this.setWebViewClient(new BmcWebViewClient(this.fragment, this));
		this.setWebChromeClient(chromeClient);
	}

	public ScrollChangedCallback getOnScrollChangedCallback() {
		return scrollCallback;
	}

	public void setOnScrollChangedCallback(final ScrollChangedCallback callback) {
		scrollCallback = callback;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The callback receives only the new horizontal and vertical offsets; nothing is forwarded
		// when none is registered.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollCallback != null) {
			scrollCallback.onScrolled(l, t);
		}
	}

	/**
	 * Callback class used to get the scroll position if the content of the WebView.
	 */
	public static interface ScrollChangedCallback {
		/**
		 * Callback method used to get the scroll position if the content of the WebView.
		 *
		 * @param l
		 *            position horizontally (0) from origin usually left
		 * @param t
		 *            position vertically (0) from the origin usually top
		 */
		public void onScrolled(int l, int t);

	}
}
