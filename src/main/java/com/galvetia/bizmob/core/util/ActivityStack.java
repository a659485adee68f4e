/*
 * Keeps a static list of live activities in push order. When the list grows past
 * UiDefaults.maxHistoryCount, it finishes one chosen entry to cap the history. Up to four passes
 * over the list pick the target: the activity after the last main page, then after the last
 * BMCActivity flagged isTargetPage, then after the last login page, and finally the last
 * BMCActivity whose WebView has a URL. Finishing an activity here does not take it out of the
 * list; only remove does.
 */
package com.galvetia.bizmob.core.util;

import android.app.Activity;
import android.webkit.WebView;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.style.UiDefaults;
import com.galvetia.bizmob.core.view.activity.BMCActivity;

import java.util.ArrayList;

public class ActivityStack {
	private static ArrayList<Activity> activities = new ArrayList<Activity>();

	public static void push(Activity activity) {
		if (activities != null) {
			activities.add(activity);
			// dev 모드에서만 푸시된 화면의 URL을 로그로 남긴다.
			if ((BMCManager.getInstance().getDataStore().getEnvironment().equalsIgnoreCase("dev") ? 3 : 7) < 4) {
				if (activity instanceof BMCActivity) {
					try {
						WebView wv = ((BMCActivity) activity).webView;
						if (wv != null) {
							AppLogger.info("ActivityStack", "PushUrl : " + wv.getUrl());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

            // Checked after adding, so with a limit of 10 the eleventh push triggers one finish.
            // The list does not shrink here, so later pushes keep triggering until remove is
            // called for finished entries.
            if (activities.size() > UiDefaults.maxHistoryCount) { // 스택 크기가 제한을 넘으면 종료할 activity를 골라 종료한다.
                Activity targetActivity = findActivityToFinish();
                if (targetActivity != null) {
                    targetActivity.finish();
                }
                System.gc();
			}
		}
	}

	public static void remove(Activity activity) {
		try {
			if (activities != null && activities.size() > 0) {
				// Removes the first equal entry; an activity that is not in the list leaves it
				// unchanged.
				activities.remove(activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each pass keeps overwriting its match instead of stopping. With main pages at indexes 2 and
	 * 5 of an 8-entry list, the result is index 6. A match at the last index adds nothing because
	 * it has no successor. Later passes run only while nothing has been found, and any exception
	 * ends the search with whatever was found so far.
	 */
	private static Activity findActivityToFinish() {

		Activity activity = null;

		try {
			if (activities != null && activities.size() > 0) {
				// 메인화면 여부 및 로그인 화면 여부를 검증해야 한다.
				int size = activities.size();

				// 리스트 중 메인화면 웹브라우져뷰를 찾아 그 다음 화면을 반환한다.
				// 가능한 모든 메인 화면 중에서 찾는다.
				for (int i = 0; i < size; i++) {
					Activity current = activities.get(i);
					if (current instanceof BMCActivity) {
						WebView webView = ((BMCActivity) current).webView;
						if (webView != null) {
							String url = webView.getUrl();
							if (isMainUrl(url)) {
								if (i + 1 < size) activity = activities.get(i + 1);
							}
						}
					}
				}

				if (activity == null) {
					// 하나라도 찾았으면 그것으로 바로 종료 처리하고 못찾았으면 다른 것도 확인한다.
					for (int i = 0; i < size; i++) {
						Activity current = activities.get(i);
						if (current instanceof BMCActivity) {
							BMCActivity bmcAct = (BMCActivity) current;
							if (bmcAct.isTargetPage) {
								if (i + 1 < size) activity = activities.get(i + 1);
							}
						}
					}
				}

				if (activity == null) {
					// 메인화면이 없고 로그인이 있으면 로그인의 다음 화면을 반환한다.
					// 가능한 모든 로그인 화면 중에서 찾는다.
					for (int i = 0; i < size; i++) {
						Activity current = activities.get(i);
						if (current instanceof BMCActivity) {
							WebView webView = ((BMCActivity) current).webView;
							if (webView != null) {
								String url = webView.getUrl();
								if (isLoginUrl(url)) {
									if (i + 1 < size) activity = activities.get(i + 1);
								}
							}
						}
					}
				}

				// Unlike the earlier passes, this one picks the matching activity itself rather
				// than its successor. Null or empty URLs are skipped, and the last match wins.
				if (activity == null) {
					// URL이 있는 마지막 웹 화면을 반환한다.
					for (int i = 0; i < size; i++) {
						Activity current = activities.get(i);
						if (current instanceof BMCActivity) {
							WebView webView = ((BMCActivity) current).webView;
							if (webView != null) {
								String url = webView.getUrl();
								if (url == null || url.length() <= 0) continue;

								activity = current;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return activity;
	}

	/**
	 * 지정된 메인화면 여부를 판단한다.
	 */
	private static boolean isMainUrl(String url) {
		// Matches by substring, so any URL containing one configured entry counts. A null or empty
		// UiDefaults.mainUrls falls back to the built-in main page path.
		boolean isMainUrl = false;

		if (url == null) return isMainUrl;

		try {
			if (UiDefaults.mainUrls != null) {
				if (UiDefaults.mainUrls.length() > 0) {
					for (int i = 0; i < UiDefaults.mainUrls.length(); i++) {
						if (url.contains(UiDefaults.mainUrls.getString(i))) {
							isMainUrl = true;
							break;
						}
					}
				} else {
					if (url.contains("main/html/main.html")) {
						isMainUrl = true;
					}
				}
			} else {
				if (url.contains("main/html/main.html")) {
					isMainUrl = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isMainUrl;
	}


	/**
	 * 지정된 로그인화면 여부를 판단한다.
	 */
	private static boolean isLoginUrl(String url) {
		// Uses the same substring rule with UiDefaults.loginUrl, falling back to the built-in
		// login page path when it is null or empty.
		boolean isLoginUrl = false;
		if (url == null) return isLoginUrl;

		try {
			if (UiDefaults.loginUrl != null && UiDefaults.loginUrl.length() > 0) {
				if (url.contains(UiDefaults.loginUrl)) isLoginUrl = true;
			} else {
				if (url.contains("login/html/login.html")) isLoginUrl = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isLoginUrl;
	}
}
