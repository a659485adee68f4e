/*
 * Web screen built on BMCActivity. onCreate inflates "activity_main", adds a full-size BmcWebView
 * to "main_view" and applies the launch extras before calling BMCActivity.onCreate, so
 * onInitialize already sees a web view that is loading. The header and bottom bars are then shown
 * or hidden from UiDefaults, and onConfigurationChanged hides or restores them when the screen
 * rotates. Each resume claims the BMCManager singleton and, once the page has loaded, sets
 * bizMOB.MStorage and bizMOB.FStorage from the manager's settings and preferences. Bar button
 * clicks are routed by view tags to a JavaScript function or to a plugin, and back presses go to
 * the page when hasBackHandler is set.
 */
package com.galvetia.bizmob.core.view.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.JsonUtil;
import com.galvetia.bizmob.core.util.image.ImageHelper;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.style.UiDefaults;
import com.galvetia.bizmob.core.view.web.BmcWebView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BMC WebView Activity Class
 * 
 * 
 */
public abstract class BMCWebActivity extends BMCActivity implements View.OnClickListener {

	// Header View
	private LinearLayout headerView;

	// Bottom View
	private LinearLayout bottomView;

	// Visible
	private boolean isHeaderVisible;
	/**
	 * Both flags copy UiDefaults.toolbarVisible at creation; in portrait, onConfigurationChanged
	 * only brings back bars whose flag is true.
	 */
	private boolean isBottomVisible;

	// Core Manager
	private BMCManager coreManager;

	/**
	 * Activity Create
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayoutId(this, "activity_main"));

		// Permits every operation on this thread, so, for example, network access on the main
		// thread does not throw NetworkOnMainThreadException.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		LinearLayout mainLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "main_view"));
		// The web view is created before super.onCreate so the webView field is non-null during
		// onInitialize.
		webView = new BmcWebView(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mainLayout.addView(webView, layoutParams);

		//
		// 파라미터 처리
		//
		Intent intent = getIntent();

		// Target Page
		if (intent.hasExtra("target_page")) {
			// The page loads whether or not it is allowed; the check below only decides
			// isTargetPage.
			String targetPage = intent.getExtras().getString("target_page");
			String targetUrl = ImageHelper.resolveUrl(targetPage);
			webView.loadUrl(targetUrl);
			
			if (isTargetPageAllowed(targetPage)) {
				isTargetPage = true;
			}
		}

		// Hardware Accelator
		if (!intent.getBooleanExtra("hardware_accelator", true)) {
			// The extra defaults to true, so the software layer is used only when the caller
			// passes false explicitly.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Orientation
		if (intent.hasExtra("orientation")) {
			String orientation = intent.getExtras().getString("orientation");
			// Prefix match, for example "landscape" gives landscape and "portraitUp" gives
			// portrait; any other value, or no extra, leaves the orientation unspecified.
			if (orientation.startsWith("land")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (orientation.startsWith("portrait")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// Runs after the web view and launch extras are set up, so the base class's dialogs,
		// onInitialize and stack push come after the content is in place.
		super.onCreate(savedInstanceState);
		
		// The bars are styled after onInitialize has returned.
		initHeaderView();
		applyWebViewBackground();
		applyBottomStyle();
	}

	/**
	 * Resume
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			// The manager is claimed on every resume because another activity may have claimed it
			// while this one was hidden.
			coreManager = BMCManager.getInstance();
			coreManager.setActivity(this);
			coreManager.setSideWebView(webView);
			coreManager.setFragment(null);
			coreManager.setWebView(null);

			// 컨텐츠 로딩이 끝나야한다
			if (webView.isLoaded()) {
				AppLogger.info("BMCActivity", "================================== javascript:bizMOB.MStorage = " + JsonUtil.mapToJson(coreManager.getAllSettings()).toString());
				AppLogger.info("BMCActivity", "================================== javascript:bizMOB.FStorage = " + JsonUtil.preferencesToJson(coreManager.getPreferences()));

				// Both values are rebuilt on every resume, so the page sees settings changed
				// elsewhere; a JSONException skips whatever is left.
				webView.loadUrl("javascript:bizMOB.MStorage = " + JsonUtil.mapToJson(coreManager.getAllSettings()).toString());
				webView.loadUrl("javascript:bizMOB.FStorage = " + JsonUtil.preferencesToJson(coreManager.getPreferences()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Target Page 허용 여부
	 * @param targetUrl
	 * @return
	 */
	private boolean isTargetPageAllowed(String targetUrl) {
		
		// An entry counts as a match when it contains targetUrl, for example target "main.html"
		// and entry "www/main.html"; an exception partway through keeps the matches found so far.
		boolean isAllowUrl = false;
		
		try{
			if (UiDefaults.mainUrls != null) {
			    for(int i=0; i<UiDefaults.mainUrls.length(); i++) {
			        if (UiDefaults.mainUrls.getString(i).contains(targetUrl)) {
			        	isAllowUrl = true;
			        }
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAllowUrl;
	}

	/**
	 * Initialize Header View
	 */
	private void initHeaderView() {

		// Header View
		headerView = (LinearLayout) findViewById(ResourceUtil.getViewId(getApplicationContext(), "header_view"));

		isHeaderVisible = UiDefaults.toolbarVisible;

		// The splash class never shows either bar.
		if (getClass() != BMCInit.splashClass) {

			// Header View 처리
			if (UiDefaults.toolbarVisible) {

				headerView.setVisibility(View.VISIBLE);

				// 헤더 배경 설정
				if (UiDefaults.titleBarImage.length() > 0) {
					try {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							headerView.setBackground(ImageHelper.loadDrawable(UiDefaults.titleBarImage, getApplicationContext()));
						} else {
							headerView.setBackgroundDrawable(ImageHelper.loadDrawable(UiDefaults.titleBarImage, this));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// 헤더 높이 설정
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, UiDefaults.barHeight, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				headerView.setLayoutParams(param);

			} else {
				headerView.setVisibility(View.GONE);
			}
		} else {
			headerView.setVisibility(View.GONE);
		}

	}

	/**
	 * WebView Background
	 */
	private void applyWebViewBackground() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// Only devices below API 16 get this background: black with alpha 1 of 255.
			webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}
	}
	
	/**
	 * Bottom Style
	 */
	private void applyBottomStyle() {

		// Button View
		bottomView = (LinearLayout) findViewById(ResourceUtil.getViewId(getApplicationContext(), "bottom_view"));

		isBottomVisible = UiDefaults.toolbarVisible;

		if (getClass() != BMCInit.splashClass) {

			// Unlike the header, the bar is never set VISIBLE here, so it keeps the visibility
			// from the layout.
			if (UiDefaults.toolbarVisible) {

				// 버튼 배경 설정
				if (UiDefaults.toolbarImage.length() > 0) {
					try {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							bottomView.setBackground(ImageHelper.loadDrawable(UiDefaults.toolbarImage, getApplicationContext()));
						} else {
							bottomView.setBackgroundDrawable(ImageHelper.loadDrawable(UiDefaults.toolbarImage, getApplicationContext()));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// 버튼 높이 설정
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, UiDefaults.toolbarHeight, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				bottomView.setLayoutParams(param);

			} else {
				bottomView.setVisibility(View.GONE);
			}

		} else {
			bottomView.setVisibility(View.GONE);
		}

	}

	/**
	 * 버튼 클릭 시 이벤트 처리
	 * @param view
	 */
	private void handleButtonClick(View view) {

		try {
			
			AppLogger.info("button Event","actionType::" + view.getTag(ResourceUtil.getViewId(getApplicationContext(), "actionType")));
			AppLogger.info("button Event","action::" + view.getTag(ResourceUtil.getViewId(getApplicationContext(), "action")));
			AppLogger.info("button Event","tag::" + view.getTag());
			
			// actionType "jscall" runs the action tag as a JavaScript function with no arguments,
			// so "goHome" becomes javascript:goHome(); "popup" does nothing; anything else treats
			// the action as a plugin name. A tag that is not a String throws ClassCastException,
			// which the catch below absorbs.
			if(view.getTag(ResourceUtil.getViewId(getApplicationContext(), "actionType")) != null && ((String)view.getTag(ResourceUtil.getViewId(getApplicationContext(), "actionType"))).equals("jscall")){
				AppLogger.info("button Event","jscall::" + "javascript:" + view.getTag(ResourceUtil.getViewId(getApplicationContext(), "action")) + "()");
				if (webView != null) {
					webView.loadUrl("javascript:" + view.getTag(ResourceUtil.getViewId(getApplicationContext(), "action")) + "()");
				}
			}
			else if(view.getTag(ResourceUtil.getViewId(getApplicationContext(), "actionType")) != null && ((String)view.getTag(ResourceUtil.getViewId(getApplicationContext(), "actionType"))).equals("popup")){
			}
			else { 
				AppLogger.info("button Event","taskID::" + view.getTag(ResourceUtil.getViewId(getApplicationContext(), "action")));
				
				// An empty action calls nothing; a missing action tag throws NullPointerException,
				// which the catch below also absorbs.
				if(!view.getTag(ResourceUtil.getViewId(getApplicationContext(), "action")).toString().equals("")){
					// Plugin의 CallBack 을 받을 경우
					BMCManager.getInstance().callPlugin((String)view.getTag(ResourceUtil.getViewId(getApplicationContext(), "action")), new JSONObject(), new ResultCallback() {
						
						// Whatever the plugin returns is discarded.
						@Override
						public void deliver(String code, String message, JSONObject result) {
						}
					});
					
				}
				
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 클릭 시 이벤트 처리
	 */
	@Override
	public void onClick(View view) {
		handleButtonClick(view);
	}

	/**
	 * Back Key Pressed
	 */
	@Override
	public void onBackPressed() {

		// With a handler set, the activity never finishes on back; closing is up to the page.
		if (hasBackHandler) {
			String callJS = "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});";
			AppLogger.debug("onBackPressed", callJS);
			AppUtils.evaluateScript(webView, callJS);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 화면 회전 시 이벤트 처리
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Portrait restores only the bars recorded as visible; landscape hides each bar whose
		// auto-hide flag is set; any other orientation changes nothing.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (isHeaderVisible)
				headerView.setVisibility(View.VISIBLE);
			if (isBottomVisible)
				bottomView.setVisibility(View.VISIBLE);
		} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (UiDefaults.titleBarAutoHidden)
				headerView.setVisibility(View.GONE);
			if (UiDefaults.toolbarAutoHidden)
				bottomView.setVisibility(View.GONE);
		}
	}

}
