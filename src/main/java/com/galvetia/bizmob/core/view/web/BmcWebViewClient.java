package com.galvetia.bizmob.core.view.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.JsonUtil;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.style.UiDefaults;
import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BmcWebViewClient extends WebViewClient {
	/**
	 * Only one of activity, fragment and slideActivity is set, by the constructor used; every
	 * method picks its behavior by testing them for null.
	 */
	BMCActivity activity;
	BMCFragment fragment;
	BMCSlideFragmentActivity slideActivity;
	BmcWebView webView;
	/**
	 * URL of the last load error; onPageFinished skips setup once for that URL and then resets
	 * this field to the empty string.
	 */
	String failingUrl = "";
	/**
	 * Per-client flag that allows the fragment reveal and entry animation only on the first
	 * qualifying page finish.
	 */
	private boolean firstLoad = true;

	public BmcWebViewClient(BMCActivity activity, BmcWebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	public BmcWebViewClient(BMCSlideFragmentActivity activity, BmcWebView webView) {
		this.slideActivity = activity;
		this.webView = webView;
	}

	public BmcWebViewClient(BMCFragment fragment, BmcWebView webView) {
		this.fragment = fragment;
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("file://")) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		AppLogger.debug("BMCWebViewClient", "shouldOverrideUrlLoading in, url = " + url);
		if (fragment != null) {
			fragment.handleUrlLoad(view, url);
		} else if (activity != null) {
			activity.handleUrlLoad(view, url);
		} else if (slideActivity != null) {
			// With an empty fragment list the URL is dropped, because true is still returned.
			if(BMCInit.fragments.size() > 0){
				BMCInit.fragments.get(BMCInit.fragments.size() - 1).handleUrlLoad(view, url);
			}
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, final String url) {
		AppLogger.info("BMCWebViewClient", "onPageFinished in");

		// Matches the page that onReceivedError just reported; clearing failingUrl lets a later
		// successful load of the same URL run the full setup.
		if (url.equals(failingUrl)) {
			failingUrl = "";
			return;
		}

		// Inline HTML loaded as a data URL, such as the error page from onReceivedError, gets no
		// bridge setup; like the return above, this also bypasses the base call at the end.
		if (url.startsWith("data:text/html")) {
			return;
		}
		if (view != null) {
			if (fragment != null) {
				fragment.onPageFinished(view, url);
			}
			if (slideActivity != null) {
				if(BMCInit.fragments.size() > 0){
					BMCInit.fragments.get(BMCInit.fragments.size() - 1).onPageFinished(view, url);
				}
			}
			try {
				// Get device info
				final BMCManager manager = BMCManager.getInstance();
				JSONObject param = new JSONObject();
				// The plugin's result callback drives the rest: it marks the view loaded, then
				// posts all script injection and view changes to the main looper, since WebView
				// and view calls belong on the UI thread.
				manager.callPlugin("GET_DEVICEINFO", param, new ResultCallback() {
					@Override
					public void deliver(String resultCallbackId, String action, final JSONObject result) {
						((BmcWebView)view).setLoaded(true);
						Handler mainHandler = new Handler(Looper.getMainLooper());
						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
								try {
									// Device info, MStorage (all manager settings as JSON) and
									// FStorage (stored preferences as JSON) are assigned before
									// any event below fires, so page handlers can read them.
									AppUtils.evaluateScript(view, "javascript:bizMOB.Device.Info = " + result.toString());
									AppLogger.info("BMCWebViewClient",
											"================================== javascript:bizMOB.Device.Info = "
													+ result.toString());
                                    // 给bizMOB.MStorage和bizMOB.FStorage赋值
                                    AppUtils.evaluateScript(view, "javascript:bizMOB.MStorage = " + JsonUtil.mapToJson(manager.getAllSettings()).toString());
                                    AppUtils.evaluateScript(view, "javascript:bizMOB.FStorage = " + JsonUtil.preferencesToJson(manager.getPreferences()));

                                    AppLogger.info("BMCWebViewClient", "================================== javascript:bizMOB.MStorage = "
                                            + JsonUtil.mapToJson(manager.getAllSettings()).toString());
                                    AppLogger.info("BMCWebViewClient", "================================== javascript:bizMOB.FStorage = "
                                            + JsonUtil.preferencesToJson(manager.getPreferences()));
									// Defaults used when the fragment arguments carry no animation
									// flag or effect: animate, sliding in from the right.
									boolean animated = true;
									String animation_type = "right";
									if (fragment != null) {
										Bundle newBundle = fragment.getArguments();
										// A missing or non-positive frameCount argument resets the
										// fragment's frameCount to 0.
										if (newBundle.getInt("frameCount") > 0) {
											fragment.frameCount = newBundle.getInt("frameCount");
										} else {
											fragment.frameCount = 0;
										}
										if (newBundle.getBoolean("animation", false) == true) {
											animated = newBundle.getBoolean("animation");
										}

										if (newBundle.getString("effect") != null) {
											animation_type = newBundle.getString("effect");
										}

										String data = "";
										String dataKey = null;
										String callback = null;
										String external_callback = "";
										String external_data = "";

										if (newBundle.getString("data") != null) {
											data = newBundle.getString("data");
										}
										if (newBundle.getString("dataKey") != null) {
											dataKey = newBundle.getString("dataKey");
											// dataKey, external_callback and external_data are
											// removed from the arguments once read, so a later
											// page finish in this fragment does not see them
											// again.
											newBundle.remove("dataKey");
										}
										if (newBundle.getString("callback") != null) {
											callback = newBundle.getString("callback");
										}
										if (newBundle.getString("external_callback") != null) {
											external_callback = newBundle.getString("external_callback");
											newBundle.remove("external_callback");
										}

										if (newBundle.getString("external_data") != null) {
											external_data = newBundle.getString("external_data");
											newBundle.remove("external_data");
										}
										// onReady and the external event fire only when the
										// fragment's loadCount is 0; the injected globals above
										// are set on every finish.
										if (fragment.loadCount == 0 ) {
										if (data != null) {
											// An empty data string becomes "{}": data "" yields
											// responser({eventname:'onReady'}, {message:{}}). data
											// is inserted as raw script text, so it must be a
											// JavaScript object literal.
											if(data.length() <= 0) {
												data = "{}";
											}

											AppLogger.debug("BMCWebViewClient",
													"javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + data + "});");
											AppUtils.evaluateScript(view,
													"javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + data + "});");
										}

										if(external_data.length() <= 0) {
											external_data = "{}";
										}
										// The external event fires even when no external_callback
										// was given, in which case its event name is the empty
										// string.
										AppLogger.debug("BMCWebViewClient",
												"javascript:bizMOBCore.EventManager.responser({eventname:'" + external_callback + "'}, {message:" + external_data + "});");
										AppUtils.evaluateScript(view,
												"javascript:bizMOBCore.EventManager.responser({eventname:'" + external_callback + "'}, {message:" + external_data + "});");
                                      }
									} else if (activity != null) {
										Intent intent = activity.getIntent();
										Bundle newBundle = null;

										// Extras are fetched lazily: newBundle is read from the
										// intent only when one of the keys is present.
										if (intent.hasExtra("frameCount")) {
											newBundle = intent.getExtras();
											activity.frameCount = newBundle.getInt("frameCount");
										}
										String data = null;
										String dataKey = null;
										String callback = null;

										if (intent.hasExtra("data")) {
											if (newBundle == null) {
												newBundle = intent.getExtras();
											}

											data = newBundle.getString("data");
										}
										if (intent.hasExtra("dataKey")) {
											if (newBundle == null) {
												newBundle = intent.getExtras();
											}

											dataKey = newBundle.getString("dataKey");
											// dataKey is removed from the intent so that later
											// page finishes do not see it again.
											intent.removeExtra("dataKey");
										}
										if (intent.hasExtra("callback")) {
											if (newBundle == null) {
												newBundle = intent.getExtras();
											}

											callback = newBundle.getString("callback");
										} else {
											callback = "";
										}
										if (activity.loadCount==0) {
											// Without a data extra, data stays null and activities
											// get no onReady, but onResume below still fires with
											// an empty message.
											if (data != null) {
												if(data.length() <= 0) {
													data = "{}";
												}
												AppLogger.debug(
														"BMCWebViewClient",
														"javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + data
																+ "});");
												AppUtils.evaluateScript(view, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + data
														+ "});");
											}
											AppUtils.evaluateScript(
													view,
													"javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{"
															+ "" + "}});");
											AppLogger.debug(
													"BMCWebViewClient",
													"javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{{}}});");
										}
									} else if (slideActivity != null) {
                                        // The slide activity always receives onReady with an empty
                                        // message object, regardless of any loadCount.
                                        AppLogger.debug(
                                                "BMCWebViewClient",
                                                "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:"
                                                        + ("{"
                                                        + "" + "}")
                                                        + "});");
                                        AppUtils.evaluateScript(
                                                view,
                                                "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:"
                                                        + ("{"
                                                        + "" + "}")
                                                        + "});");
                                    }

									if (fragment != null) {
										// The reveal happens once per client, and not at all while
										// the view is in transition, hidden or an overlay.
										if (firstLoad && !webView.isTransition && !webView.isHidden && !webView.isOverlay) {
											firstLoad = false;
											Activity parentActivity = fragment.getActivity();
											// A missing or finishing parent activity skips both
											// the reveal and the animation, and because firstLoad
											// is already cleared, later finishes do not retry
											// them.
											if (parentActivity != null && !parentActivity.isFinishing()) {
												parentActivity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														fragment.getView().setVisibility(View.VISIBLE);
													}
												});
												// Pages whose URL contains the login URL are
												// revealed without an entry animation.
												if(url.contains(UiDefaults.loginUrl)){
												}else{
													if(fragment.animationEnabled){
														// Maps the effect to an anim resource: top, bottom,
														// right, left and fade choose their slide or fade
														// animation, "none" in any letter case disables it,
														// and an unknown effect keeps slide_in_right. For
														// example, effect "bottom" loads
														// anim/slide_in_bottom.
														String animationName = "slide_in_right";
														if (animation_type.equals("top")) {
															animationName = "slide_in_top";
														} else if (animation_type.equals("bottom")) {
															animationName = "slide_in_bottom";
														} else if (animation_type.equals("right")) {
															animationName = "slide_in_right";
														} else if (animation_type.equals("left")) {
															animationName = "slide_in_left";
														} else if (animation_type.equals("fade")) {
															animationName = "anim_fade_in";
														} else if (animation_type.equalsIgnoreCase("none")) {
															animationName = "";
														}

														AppLogger.debug("BMCWebViewClient", "animationName = " + animationName);
														if (animated == true && !animationName.equals("") && !((BmcWebView) view).isTransition) {
															Animation animation = AnimationUtils.loadAnimation(
																	parentActivity,
																	ResourceUtil.getResourceId(parentActivity, "anim",
																			animationName));
															fragment.getView().setAnimation(animation);
															fragment.getView().animate();
														}
													}
												}
											}
										}
									}
								} catch (Exception e) {
									// Any exception abandons the remaining injection, event and
									// reveal steps for this page; it is only printed.
									e.printStackTrace();
								}
							}
						};
						mainHandler.post(myRunnable);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Reached whether or not view was null, but not after the two early returns above.
		super.onPageFinished(view, url);
	}

	// Shows an error page with device information when the page cannot be loaded
	@Override
	public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
		// Recorded for every error code, so the next onPageFinished for this URL skips setup even
		// when no error page is shown.
		this.failingUrl = failingUrl;
		// Only file-not-found, timeout and unknown errors replace the page; for other codes the
		// generated page is not loaded.
		if(errorCode==ERROR_FILE_NOT_FOUND || errorCode==ERROR_TIMEOUT || errorCode==ERROR_UNKNOWN){
			try {
				BMCManager manager = BMCManager.getInstance();
				JSONObject param = new JSONObject();

				manager.callPlugin("GET_DEVICEINFO", param, new ResultCallback() {
					@Override
					public void deliver(String resultCallbackId, String action, JSONObject result) {
						try {
							// The app name comes from the owner's app_name string resource; for a
							// slide activity it stays empty.
							String appName = "";
							if (fragment!=null){
								int stringResourceID = ResourceUtil.getResourceId(fragment.getActivity(), "string", "app_name");
								appName = fragment.getActivity().getString(stringResourceID);
							}else if(activity!=null){
								int stringResourceID = ResourceUtil.getResourceId(activity, "string", "app_name");
								appName = activity.getString(stringResourceID);
							}
							Context context = null;
							if(null!=fragment){
								context = fragment.getActivity();
							}
							else if(null!=activity){
								context = activity;
							}
							else if(null!=slideActivity){
								context = slideActivity;
							}
							// Every listed key must exist in the device info result; a missing one
							// throws JSONException, which is caught below, and no error page is
							// loaded.
							final String html = "<!DOCTYPE html>"+
									"<html>"+
									"<head>"+
									"<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />"+
									"<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no' />"+
									"</head>"+
									"<body>"+
									"Device model : " + result.getString("model") + "<br>"+
									"OS version : Android " + result.getString("device_os_version") + "<br>"+
									"App name : " + appName + "<br>"+
									"App version : " + result.getString("app_major_version") + "."
									+ result.getString("app_minor_version") + "."
									+ result.getString("app_build_version") + "<br>"+
									"Content version : " + result.getString("content_major_version") + "."
									+ result.getString("content_minor_version") + "<br>"+
									"App key : " + result.getString("app_key") + "<br><br>" +
									context.getResources().getString(ResourceUtil.getStringId(context, "txt_network_error_msg"))+
									"</body>"+
									"</html>";

							// The error page is loaded on the main looper, and because its URL is
							// a text/html data URL, onPageFinished skips setup for it.
							Handler mainHandler = new Handler(Looper.getMainLooper());
							Runnable myRunnable = new Runnable() {
								@Override
								public void run() {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										// From Jelly Bean on, the charset travels in the MIME type
										// and the encoding argument is null.
										view.loadData(html, "text/html; charset=UTF-8", null);
									} else {
										// The loaded data consists of strings of characters in the given encoding, except
										// for the '#' character which is interpreted as a regular character rather than
										// fragment identifier delimiter, and the '%' character which is also
										// interpreted as a regular character rather than escape delimiter.
										view.loadData(html, "text/html", "utf-8");
									}
								}
							};
							mainHandler.post(myRunnable);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
								   SslError error) {
		// Every SSL error cancels the load; the branches differ only in the text they log, and the
		// final branch logs a fixed text rather than the error code.
		if (error.getPrimaryError() == SslError.SSL_IDMISMATCH) {
			AppLogger
					.error("BMCWebViewClient", "SslError.SSL_IDMISMATCH");
			handler.cancel();
		} else if (error.getPrimaryError() == SslError.SSL_EXPIRED) {
			AppLogger.error("BMCWebViewClient",
					"SslError.SSL_EXPIRED");
			handler.cancel();
		} else if (error.getPrimaryError() == SslError.SSL_MAX_ERROR) {
			AppLogger.error("BMCWebViewClient",
					"SslError.SSL_MAX_ERROR");
			handler.cancel();
		} else if (error.getPrimaryError() == SslError.SSL_NOTYETVALID) {
			AppLogger.error("BMCWebViewClient",
					"SslError.SSL_NOTYETVALID");
			handler.cancel();
		} else if (error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
			AppLogger.error("BMCWebViewClient",
					"SslError.SSL_UNTRUSTED");
			handler.cancel();
		} else {
			AppLogger.error("BMCWebViewClient",
					"error.getPrimaryError()");
			handler.cancel();
		}
	}

}
