/*
 * Base for the app's screens that are not web pages. syncStorageAndResume sends the page an
 * onResume event only once its web view exists and has loaded; a call made earlier is dropped, not
 * queued.
 */
package com.galvetia.bizmob.view.internal;

import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;

/**
 * 웹 프래그먼트가 아닌 앱 내부 화면의 기반 클래스.
 */
public abstract class InternalFragment extends BMCFragment {

	/** 화면이 다시 보일 때 페이지에 onResume 을 보낸다. */
	public void syncStorageAndResume() {
		if (webView != null && webView.isLoaded()) {
			AppUtils.evaluateScript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
		}
	}
}
