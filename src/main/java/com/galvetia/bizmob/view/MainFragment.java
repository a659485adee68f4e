/*
 * Web page fragment behind MainView, ErrorView and NativeMainView. onCreateView fills in the main
 * page for an "index" request and inflates the layout. URL loads go to routeUrl, touches go
 * straight to the window's callback, and closeFragment tears down the inner web view.
 */
package com.galvetia.bizmob.view;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.webkit.WebView;

import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.view.fragment.WebFragment;

/**
 * 웹 페이지 프래그먼트. 메인 화면(page_name "index")과 SHOW_WEB 으로 여는 화면이 이 클래스를 쓴다.
 * (BMCInit.mainClass = MainView, BMCInit.errorClass = ErrorView 는 이 클래스의 다른 이름이다.)
 */
public class MainFragment extends WebFragment {

	/** 시작할 때 허용 여부를 확인하는 권한 */
	public static final String[] REQUIRED_PERMISSIONS = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.CAMERA,
			Manifest.permission.READ_PHONE_STATE };

	/** page_name "index" 로 여는 메인 페이지 (ActivityStack 의 메인 페이지) */
	public static final String MAIN_PAGE = "main/html/main.html";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// target_page 없이 page_name "index" 로 열리면 메인 페이지를 연다.
		if (bundle != null && bundle.getString("target_page") == null && "index".equals(bundle.getString("page_name"))) {
			// The argument bundle itself is changed, so later reads of target_page see MAIN_PAGE.
			// A target_page that was given is never replaced.
			bundle.putString("target_page", MAIN_PAGE);
		}
		// The layout id comes from ResourceUtil by the name "activity_main".
		rootView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "activity_main"), container, false);
		return rootView;
	}

	@Override
	public void initialize() {
	}

	@Override
	public void handleUrlLoad(WebView view, String url) {
		routeUrl(view, url);
	}

	@Override
	public boolean handleWindowEvent(Window.Callback delegator, MotionEvent e) {
		return delegator.dispatchTouchEvent(e);
	}

	/** 프래그먼트 안에 띄운 웹뷰를 닫는다. */
	public void closeFragment() {
		// The view is removed from its parent before destroy, and hasWebView is cleared even when
		// no view was open.
		if (fragmentWebView != null) {
			if (fragmentWebView.getParent() != null) {
				((ViewManager) fragmentWebView.getParent()).removeView(fragmentWebView);
			}
			fragmentWebView.destroy();
			fragmentWebView = null;
		}
		hasWebView = false;
	}
}
