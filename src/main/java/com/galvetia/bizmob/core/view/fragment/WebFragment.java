/*
 * Hosts a BmcWebView inside a fragment and builds the native chrome around it: a header with left,
 * center and right columns, a bottom bar, optional slide-out sidebars and an overlay popup web
 * view. onActivityCreated creates the web view once, loads the target page by GET or form POST
 * from the fragment arguments, applies orientation and the fixed-layer setting, then calls
 * setupHeader, setupWebViewBackground and setupBottomBar in that order. setLayout later rebuilds
 * the chrome from JSON sent by the page and tags each native button with an action, so that
 * onClick can route a tap back through BMCManager as a callback. The lifecycle hooks push the
 * manager's settings and preferences into the page as bizMOB.MStorage and bizMOB.FStorage. Events
 * go to the popup when one is open and otherwise to the main view; callbacks may also go to an
 * open side web view of the host activity.
 */
package com.galvetia.bizmob.core.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.JsonUtil;
import com.galvetia.bizmob.core.util.image.ImageHelper;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.style.UiDefaults;
import com.galvetia.bizmob.core.view.web.BmcWebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the View.OnClickListener for every native button, badge button and
 * sidebar handle it creates. onClick tells them apart by identity for the handles and by view tags
 * for everything else.
 */
public abstract class WebFragment extends BMCFragment implements View.OnClickListener {

	/**
	 * When true, onActivityCreated skips creating the web view and the chrome. This class only
	 * reads the flag.
	 */
	protected boolean initialized = false;
	/**
	 * Set to true at the start of onActivityCreated, before the one-time build runs.
	 */
	public boolean created = false;
	/**
	 * True when the target page matches an entry of UiDefaults.mainUrls. setupHeader and setLayout
	 * then leave out the default back button.
	 */
	public boolean isRootPage = false;
	/**
	 * Callback name queued for delivery when the fragment is next shown. onShown and
	 * onHiddenChanged(false) send it with pendingEventData as the message, then reset both to
	 * empty so it is delivered once.
	 */
	public String pendingEvent = "";
	public String pendingEventData = "";
	/**
	 * While true, fireEvent, sendCallback, the onSetLayout event in setLayout and
	 * handleBackPressed all target popupWebView instead of the main web view. showPopup sets it
	 * and closePopup clears it.
	 */
	public boolean popupOpen = false;
	/**
	 * Created by showPopup when it is given a non-empty URL. closePopup sets it back to null.
	 */
	public BmcWebView popupWebView;
	/**
	 * When true and a popup is open, the back key sends onBackButton to the popup page instead of
	 * closing the popup.
	 */
	public boolean popupBackHandler = false;

	/**
	 * Must be assigned before onActivityCreated runs. The main_view, header_view, bottom_view,
	 * popup and wrapper views are all looked up from it.
	 */
	public View rootView;
	/**
	 * Assigned from BMCManager.getInstance() in onResume, syncStorageAndResume and onButtonClick.
	 * onShown and onHiddenChanged read it without assigning it, so one of those must have run
	 * first.
	 */
	private BMCManager webBridge;

	/**
	 * Header container taken from the layout. setupHeader and setLayout add the left, center and
	 * right columns to it in that order.
	 */
	private LinearLayout headerLayout;
	private LinearLayout headerLeftLayout;
	private LinearLayout headerCenterLayout;
	private LinearLayout headerRightLayout;
	/**
	 * Bottom bar container taken from the layout. setupBottomBar sizes it and setLayout fills it
	 * with buttons.
	 */
	private LinearLayout bottomLayout;

	// Layout manipulation-related variables
	private boolean headerVisible;
	/**
	 * When true, onConfigurationChanged hides the header on a switch to landscape. It starts from
	 * UiDefaults and a titlebar auto_hidden key can override it.
	 */
	private boolean headerAutoHidden;
	/**
	 * When true, onConfigurationChanged makes the bottom bar visible again on a return to
	 * portrait.
	 */
	private boolean bottomVisible;
	private boolean bottomAutoHidden;

	/**
	 * Page path from the target_page argument. The unresolved value is kept here for the root-page
	 * check, while the loaded URL goes through ImageHelper.resolveUrl.
	 */
	private String targetPage;

	// Fixed layer-related variables
	private JSONObject fixLayer;
	/**
	 * Maps a button id to its badge TextView. setLayout recreates it empty on each call, so
	 * setBadgeCount only finds badges from the latest layout. It is null until setLayout has run.
	 */
	private HashMap<String, View> badgeViews;
	/**
	 * Popup size in pixels, or MATCH_PARENT. In auto mode it is held in portrait terms, and
	 * onConfigurationChanged compares against it to decide whether to swap or restore the popup's
	 * size.
	 */
	private int baseWidth;
	private int baseHeight;

	/**
	 * Tag used for most log lines in this class.
	 */
	private final String logTag = "BMCWebFragment";

	/**
	 * When true, syncStorageAndResume injects storage without firing the page's onResume event and
	 * then clears the flag.
	 */
	private boolean reloadPending = false;
	/**
	 * Tracks whether the right sidebar content is slid into view. The handle toggles it and each
	 * setupRightSidebar call resets it to false.
	 */
	protected boolean rightSidebarOpen = false;
	protected boolean leftSidebarOpen = false;
	/**
	 * Horizontal row holding the handle and then the content. It is added to the wrapper frame
	 * with a negative right margin, so only the handle shows while the sidebar is closed.
	 */
	protected LinearLayout rightSidebar;
	protected LinearLayout rightSidebarContent;
	protected ImageView rightSidebarHandle;
	/**
	 * Mirror of the right sidebar: content first, then handle, pushed off the left edge by a
	 * negative left margin.
	 */
	protected LinearLayout leftSidebar;
	protected LinearLayout leftSidebarContent;
	protected ImageView leftSidebarHandle;

	/**
	 * Popup sizing mode read from the popup data. auto swaps width and height with the device
	 * orientation, horizontal swaps them once when the popup opens, and any other value keeps them
	 * as given.
	 */
	private String baseSizeOrientation = "auto";
	/**
	 * Set when the "fixlayer" argument is not inline JSON. setupHeader looks it up as a key of
	 * UiDefaults.fixLayers.
	 */
	private String fixLayerKey;

	/**
	 * Runs the one-time build when initialized is false. It adds a full-size BmcWebView to
	 * main_view, loads the page named in the arguments, applies orientation and fixlayer, and then
	 * builds the header, the web view background and the bottom bar. The builders run after the
	 * arguments are read because setupHeader depends on isRootPage, fixLayer and fixLayerKey,
	 * which are set here. Without arguments, only the view and the default chrome are built.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		created = true;

		if (!initialized) {

			// Lifts every StrictMode thread-policy check for the calling thread, so blocking work
			// such as I/O on the main thread is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			// A clickable root view consumes touches that reach it, so they don't fall through to
			// views underneath this fragment.
			rootView.setClickable(true);

			LinearLayout mainview = (LinearLayout) rootView
					.findViewById(ResourceUtil.getViewId(getActivity(), "main_view"));
			// The web view is built with this fragment and stored in the inherited field that the
			// lifecycle, event and callback methods below read.
			this.webView = new BmcWebView(this);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mainview.addView(webView, params);

			Bundle bundle = getArguments();

			if (bundle != null) {
				if (bundle.getString("target_page") != null) {

					this.targetPage = bundle.getString("target_page");
					// The URL actually loaded comes from ImageHelper.resolveUrl, while targetPage
					// keeps the raw value for hasTargetPage.
					String replacedPath = ImageHelper.resolveUrl(targetPage);

					// Any method other than exactly "post" (case-sensitive) loads the page with a
					// GET request, and so does a missing method.
					String method = "";
					if (bundle.getString("method") != null) {
						method = bundle.getString("method");
					}

					String data = "";
					if (bundle.getString("target_page_param") != null) {
						data = bundle.getString("target_page_param");
					}

					if (method.equals("post")) {

						try {

							// Each top-level key of target_page_param becomes one form field, read
							// with getString, so numbers and booleans are sent as their text. If
							// the parameter is empty or not valid JSON, the error is only logged
							// and the page is still posted, with an empty body.
							List<NameValuePair> params1 = new ArrayList<NameValuePair>();
							try {
								JSONObject jo = new JSONObject(data);
								Iterator<String> keys = jo.keys();
								while (keys.hasNext()) {
									String key = keys.next();
									String val = jo.getString(key);
									params1.add(new BasicNameValuePair(key, val
											.toString()));
								}

							} catch (Exception e) {
								AppLogger.debug("BMCWebFragment",
										e.getMessage());
							}

							try {

								// Form-URL-encodes the fields in UTF-8 as the POST body. For example,
								// {"a":"1","b":"x y"} becomes a=1&b=x+y.
								UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(
										params1, "UTF-8");
								// EntityUtils.toByteArray reads the encoded form entity into the
								// byte array that WebView.postUrl sends as the request body.
								this.webView.postUrl(replacedPath,
										EntityUtils.toByteArray(reqEntity));

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						this.webView.loadUrl(replacedPath);
					}

					// A page is a root page when any UiDefaults.mainUrls entry contains its
					// path. Root pages get no default back button.
					if (hasTargetPage(targetPage)) {
						this.isRootPage = true;
					}
				}
				// A software layer is used only when the argument is present and false. A missing
				// key keeps the default of true, which leaves hardware rendering on.
				if (!bundle.getBoolean("hardware_accelator", true)) {
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				this.pageName = bundle.getString("page_name");

				if (bundle.getString("orientation") != null) {

					this.orientation = bundle.getString("orientation");

					// Prefix match on the orientation argument. For example, "land" or "landscape"
					// locks to landscape and "portrait" locks to portrait; any other value, or no
					// value at all, lets the system choose.
					if (this.orientation.startsWith("land")) {

						getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

					} else if (this.orientation.startsWith("portrait")) {

						getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					} else {
						getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

					}
				} else {
					getActivity()
							.setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}

				if (bundle.getString("fixlayer") != null) {
					String value = bundle.getString("fixlayer");
					// A value starting with "{" is parsed as an inline fixed layer; if parsing
					// fails, fixLayer stays null and the default header is built. Any other value
					// is kept as a key into UiDefaults.fixLayers.
					if (value.startsWith("{")) {
						try {
							this.fixLayer = new JSONObject(bundle
									.getString("fixlayer"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						this.fixLayerKey = value;
					}
				}

			}

			// setupHeader reads isRootPage, fixLayer and fixLayerKey, so it must run after the
			// argument handling above.
			setupHeader();

			setupWebViewBackground();

			setupBottomBar();

		}

		// The parent's onActivityCreated runs only after the web view exists and the chrome has
		// been built.
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Each resume registers this fragment and its web view with the shared BMCManager and clears
	 * any activity or side web view registered there before, so the manager refers to this page
	 * from then on.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (webView != null) {
			webBridge = BMCManager.getInstance();
			webBridge.setActivity(null);
			webBridge.setSideWebView(null);
			webBridge.setFragment(this);
			webBridge.setWebView(webView);
		}
	}

	/**
	 * Re-registers with BMCManager and, once the page has loaded, injects the manager's settings
	 * as bizMOB.MStorage and its preferences as bizMOB.FStorage. With reloadPending set it stops
	 * there and clears the flag; otherwise it also fires the page's onResume event. Nothing is
	 * sent to a page that hasn't finished loading. A JSONException raised while building the JSON
	 * is logged and ends the method.
	 */
	public void syncStorageAndResume() {

		if (webView != null) {

			try {
				if (reloadPending) {

					webBridge = BMCManager.getInstance();
					webBridge.setActivity(null);
					webBridge.setSideWebView(null);
					webBridge.setFragment(this);
					webBridge.setWebView(webView);

					if (webView.isLoaded()) {
						AppLogger
								.info(logTag,
										"================================== javascript:bizMOB.MStorage = "
												+ JsonUtil
														.mapToJson(
																webBridge
																		.getAllSettings())
														.toString());
						AppLogger
								.info(logTag,
										"================================== javascript:bizMOB.FStorage = "
												+ JsonUtil
														.preferencesToJson(webBridge
																.getPreferences()));
						// The JSON text is concatenated straight into the script, so the page
						// receives it as an object literal assigned to bizMOB.MStorage.
						AppUtils.evaluateScript(
								webView,
								"javascript:bizMOB.MStorage = "
										+ JsonUtil
												.mapToJson(
														webBridge
																.getAllSettings())
												.toString());
						AppUtils.evaluateScript(webView,
								"javascript:bizMOB.FStorage = "
										+ JsonUtil.preferencesToJson(webBridge
												.getPreferences()));
					}

					reloadPending = false;
				} else {

					webBridge = BMCManager.getInstance();
					webBridge.setActivity(null);
					webBridge.setSideWebView(null);
					webBridge.setFragment(this);
					webBridge.setWebView(webView);

					if (webView.isLoaded()) {
						AppLogger
								.info(logTag,
										"================================== javascript:bizMOB.MStorage = "
												+ JsonUtil
														.mapToJson(
																webBridge
																		.getAllSettings())
														.toString());
						AppLogger
								.info(logTag,
										"================================== javascript:bizMOB.FStorage = "
												+ JsonUtil
														.preferencesToJson(webBridge
																.getPreferences()));
						AppUtils.evaluateScript(
								webView,
								"javascript:bizMOB.MStorage = "
										+ JsonUtil
												.mapToJson(
														webBridge
																.getAllSettings())
												.toString());
						AppUtils.evaluateScript(webView,
								"javascript:bizMOB.FStorage = "
										+ JsonUtil.preferencesToJson(webBridge
												.getPreferences()));

						// Fired only on the branch without reloadPending, and only after both
						// storage objects have been assigned, so page handlers for onResume see
						// fresh storage.
						AppUtils.evaluateScript(webView,
								"javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
						AppLogger
								.debug(logTag,
										"javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called when the fragment comes to the front. If the page has loaded, it hides the soft
	 * keyboard and re-injects both storage objects on the UI thread, then flushes any queued
	 * pendingEvent. It relies on webBridge having been set by an earlier onResume or similar call.
	 */
	@Override
	public void onShown() {
		super.onShown();

		if (webView != null) {

			if (webView.isLoaded()) {
				// Keyboard and WebView script calls are posted to the UI thread because Android
				// requires both to run there.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						try {

							((InputMethodManager) getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE))
									.hideSoftInputFromWindow(
											webView.getWindowToken(), 0);

							AppLogger
									.info(logTag,
											"================================== javascript:bizMOB.MStorage = "
													+ JsonUtil
															.mapToJson(
																	webBridge
																			.getAllSettings())
															.toString());
							AppLogger
									.info(logTag,
											"================================== javascript:bizMOB.FStorage = "
													+ JsonUtil
															.preferencesToJson(webBridge
																	.getPreferences()));
							AppUtils.evaluateScript(
									webView,
									"javascript:bizMOB.MStorage = "
											+ JsonUtil
													.mapToJson(
															webBridge
																	.getAllSettings())
													.toString());
							AppUtils.evaluateScript(webView,
									"javascript:bizMOB.FStorage = "
											+ JsonUtil
													.preferencesToJson(webBridge
															.getPreferences()));

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			// Sends the queued event as a callback with no extra data, then empties both fields so
			// the event is delivered only once.
			if (pendingEvent != "") {
				sendCallback(pendingEvent, pendingEventData, "");
				pendingEvent = "";
				pendingEventData = "";
			}

		}
	}

	/**
	 * When the fragment becomes visible it repeats onShown's storage refresh and pending-event
	 * flush, but runs on the calling thread and does not hide the keyboard. Becoming hidden only
	 * logs.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (webView != null) {

			AppLogger.debug(logTag, " onHiddenChanged, hidden = " + hidden);

			if (!hidden) {

				if (webView.isLoaded()) {

					try {
						AppLogger
								.info(logTag,
										"================================== javascript:bizMOB.MStorage = "
												+ JsonUtil
														.mapToJson(
																webBridge
																		.getAllSettings())
														.toString());
						AppLogger
								.info(logTag,
										"================================== javascript:bizMOB.FStorage = "
												+ JsonUtil
														.preferencesToJson(webBridge
																.getPreferences()));
						AppUtils.evaluateScript(
								webView,
								"javascript:bizMOB.MStorage = "
										+ JsonUtil
												.mapToJson(
														webBridge
																.getAllSettings())
												.toString());
						AppUtils.evaluateScript(webView,
								"javascript:bizMOB.FStorage = "
										+ JsonUtil.preferencesToJson(webBridge
												.getPreferences()));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				if (pendingEvent != "") {
					sendCallback(pendingEvent, pendingEventData, "");
					pendingEvent = "";
					pendingEventData = "";
				}

			}
		}

	}

	public BmcWebView getWebView() {
		return this.webView;
	}

	/**
	 * Returns false when UiDefaults.mainUrls is null, or on any error while reading it. The
	 * match is a substring test, so "home.html" matches an entry such as "main/home.html?tab=1".
	 */
	private boolean hasTargetPage(String targetPage) {

		boolean hasPage = false;

		try {

			if (UiDefaults.mainUrls != null) {
				// An empty mainUrls array makes the loop run zero times, so the method returns
				// false.
				int buttonCount = UiDefaults.mainUrls.length();

				for (int i = 0; i < buttonCount; i++) {
					if (UiDefaults.mainUrls.getString(i).contains(targetPage)) {
						hasPage = true;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return hasPage;
	}

	/**
	 * Overridden with an empty body, so nothing extra runs in this class when a page finishes
	 * loading.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
	}

	/**
	 * Delivers a named event through bizMOBCore.EventManager.responser on the UI thread, to the
	 * popup when one is open at run time and otherwise to the main web view. message is inserted
	 * as raw script, so it must be a JavaScript expression. For example, eventName "onReady" with
	 * message {} produces responser({eventname:'onReady'}, {message:{}}).
	 */
	@Override
	public void fireEvent(final String eventName, final String message) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				if (popupOpen) {

					AppLogger
							.debug(logTag,
									"javascript:bizMOBCore.EventManager.responser({eventname:'"
											+ eventName + "'}, {message:"
											+ message + "});");
					AppUtils.evaluateScript(popupWebView,
							"javascript:bizMOBCore.EventManager.responser({eventname:'"
									+ eventName + "'}, {message:" + message
									+ "});");

				} else {

					AppLogger
							.debug(logTag,
									"javascript:bizMOBCore.EventManager.responser({eventname:'"
											+ eventName + "'}, {message:"
											+ message + "});");
					AppUtils.evaluateScript(webView,
							"javascript:bizMOBCore.EventManager.responser({eventname:'"
									+ eventName + "'}, {message:" + message
									+ "});");

				}
			}
		});

	}

	/**
	 * Runs a CallbackManager.responser script on the UI thread, but only when the activity exists
	 * and is not finishing; otherwise it only logs. A null or empty callback name sends nothing.
	 * The names "error" and "exception" are both reported as the 'exception' callback, with the
	 * message placed under error. Non-empty extraData is appended as a third script argument.
	 */
	@Override
	public void sendCallback(final String callback, final String message,
			final String extraData) {
		if (getActivity() != null) {

			if (!getActivity().isFinishing()) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						// The cast requires the host activity to be a BMCSlideFragmentActivity;
						// any other activity makes it throw ClassCastException.
						BMCSlideFragmentActivity activity = (BMCSlideFragmentActivity) getActivity();

						if (callback != null && !callback.equals("")) {
							String jScript;
							BmcWebView targetWebView = null;

							// Targets are chosen in this order: the popup when one is open, then
							// an open left side web view, then an open right side web view, then
							// the main view. An open popup wins even when a side view is also
							// open.
							if (popupOpen) {

								if (popupWebView != null) {
									targetWebView = popupWebView;
								}

							} else {

								// This is to set the callback to the side
								// swipeview.
								if (activity != null
										&& activity.leftWebView != null
										&& activity.leftOpened) {
									targetWebView = activity.leftWebView;
								} else if (activity != null
										&& activity.rightWebView != null
										&& activity.rightOpened) {
									targetWebView = activity.rightWebView;
								} else if (webView != null) {
									targetWebView = webView;
								}
							}

							if (callback.equals("error")
									|| callback.equals("exception")) {
								jScript = "javascript:bizMOBCore.CallbackManager.responser({callback:'exception'}, {message:{}, error:"
										+ message + "});";
							} else {
								// For example, callback "cb1", message {"a":1} and extraData true
								// give responser({callback:'cb1'}, {message:{"a":1}}, true).
								if (extraData != null && extraData.length() > 0) {
									jScript = "javascript:bizMOBCore.CallbackManager.responser({callback:'"
											+ callback
											+ "'}, {message:"
											+ message
											+ "}, " + extraData + ");";
								} else {
									jScript = "javascript:bizMOBCore.CallbackManager.responser({callback:'"
											+ callback
											+ "'}, {message:"
											+ message + "});";
								}
							}

							AppLogger
									.info(logTag,
											"================================== javascript:"
													+ jScript);
							AppUtils.evaluateScript(targetWebView, jScript);

						}
					}
				});

			} else {
				AppLogger
						.debug(logTag,
								"Activity does not exist, cannot call rect_sky callback method. Do not press the back button while processing.");
			}

		} else {

			AppLogger
					.debug(logTag,
							"Activity does not exist, cannot call rect_sky callback method.");
		}
	}

	/**
	 * Builds the header once at creation. The main class gets no header at all. Every other class
	 * gets a white header that follows either UiDefaults (visibility, background image, bar height
	 * and the default back button) or, when a fixed layer applies, that layer's VISIBLE,
	 * BACKGROUNDIMAGE, HEIGHT, TITLETEXT, TEXTALIGN, TEXTSIZE, TEXTCOLOR, LEFT and RIGHT keys.
	 * JSON errors inside the fixed-layer branch are logged and end that branch.
	 */
	@SuppressWarnings("deprecation")
	public void setupHeader() {

		// header_view
		this.headerLayout = (LinearLayout) rootView
				.findViewById(ResourceUtil.getViewId(getActivity(), "header_view"));
		// The left and right columns wrap their content, while the center column takes the
		// remaining width through weight 1.
		this.headerLeftLayout = new LinearLayout(getActivity());
		this.headerCenterLayout = new LinearLayout(getActivity());
		this.headerRightLayout = new LinearLayout(getActivity());

		LinearLayout.LayoutParams headerLeftParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.headerLeftLayout.setLayoutParams(headerLeftParams);

		LinearLayout.LayoutParams headerCenterParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		this.headerCenterLayout.setLayoutParams(headerCenterParams);

		LinearLayout.LayoutParams headerRightParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.headerRightLayout.setLayoutParams(headerRightParams);

		// 공통
		this.headerVisible = UiDefaults.titleBarVisible;
		// These defaults may be overridden later by setLayout, and onConfigurationChanged reads
		// them.
		this.headerAutoHidden = UiDefaults.titleBarAutoHidden;

		// The test compares the exact runtime class, so a subclass of the main class still gets a
		// header.
		if (getClass() != BMCInit.mainClass) {

			this.headerLayout.setBackgroundColor(Color.WHITE);

			// Falls back to the UiDefaults header when there is no inline layer and the layer key
			// is absent or not found in UiDefaults.fixLayers.
			if (this.fixLayer == null
					&& (this.fixLayerKey == null
							|| UiDefaults.fixLayers == null || !UiDefaults.fixLayers
							.has(this.fixLayerKey))) {

				if (UiDefaults.titleBarVisible) {

					this.headerLayout.setVisibility(View.VISIBLE);
					// A non-empty UiDefaults.titleBarImage is loaded as the header background
					// image.
					if (UiDefaults.titleBarImage.length() > 0) {

						try {

							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

								this.headerLayout.setBackground(ImageHelper
										.loadDrawable(
												UiDefaults.titleBarImage,
												getActivity()));

							} else {
								this.headerLayout
										.setBackgroundDrawable(ImageHelper
												.loadDrawable(
														UiDefaults.titleBarImage,
														getActivity()));
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// barHeight is given in dp. For example, 48 dp at density 2.0 gives a 96 px
					// header.
					int height = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, UiDefaults.barHeight,
							getResources().getDisplayMetrics());
					LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, height);
					this.headerLayout.setLayoutParams(headerParams);

					// The default back button is added only when swipe is enabled and this is not
					// a root page. Its image is UiDefaults.backButtonImage when set, otherwise
					// the asset "native/back_btn.png".
					if (UiDefaults.useBackButton && !this.isRootPage) {

						int padding = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 4,
								getResources().getDisplayMetrics());
						LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
								padding, height);
						LinearLayout space = new LinearLayout(getActivity());
						space.setLayoutParams(spaceParams);

						ImageButton topLeftView = new ImageButton(
								getActivity());
						int width = headerLeftLayout.getWidth();

						try {

							Drawable d;

							if (UiDefaults.backButtonImage.length() > 0) {

								d = ImageHelper.loadDrawable(
										UiDefaults.backButtonImage,
										getActivity());

							} else {

								d = ImageHelper.loadAssetDrawable(
										"native/back_btn.png", getActivity());

							}

							// The back image is scaled to the bar height with its aspect ratio
							// kept. A 40x60 image in a 96 px bar gets scaleFactor 1.6 and becomes
							// 64x96. width and height are overwritten with the scaled size.
							Bitmap bitmap = resolveBitmap(d);
							float scaleFactor = (float) height
									/ (float) bitmap.getHeight();
							width = (int) (bitmap.getWidth() * scaleFactor);
							height = (int) (bitmap.getHeight() * scaleFactor);
							Bitmap resizedBitmap = Bitmap.createScaledBitmap(
									bitmap, width, height, true);

							Drawable drawable = new BitmapDrawable(
									getResources(), resizedBitmap);

							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								topLeftView.setBackground(drawable);
							} else {
								topLeftView.setBackgroundDrawable(drawable);
							}

						} catch (IOException e) {
							e.printStackTrace();
						}

						// onButtonClick sends this tag value as the callback name through
						// BMCManager, so the page decides what "POP_VIEW" does.
						topLeftView.setTag(ResourceUtil.getViewId(getActivity(), "action"),
								"POP_VIEW");
						topLeftView.setOnClickListener(this);
						AppLogger.debug("", "topLeftView::"
								+ this.headerLeftLayout.getChildAt(0));

						if (this.headerLeftLayout != null) {

							// Clears the left column so the back button ends up as its only child.
							this.headerLeftLayout.removeAllViews();

						}

						this.headerLeftLayout.addView(topLeftView);

					}

				} else {
					this.headerLayout.setVisibility(View.GONE);
				}

			} else {

				// Resolves the key into fixLayer. An inline layer from the arguments never reaches
				// this lookup, since fixLayerKey stays null in that case.
				if (this.fixLayerKey != null
						&& UiDefaults.fixLayers.has(this.fixLayerKey)) {

					try {
						this.fixLayer = UiDefaults.fixLayers
								.getJSONObject(this.fixLayerKey);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				AppLogger.debug(logTag, "fixLayer = " + this.fixLayer.toString());

				try {

					// A layer without VISIBLE, or with VISIBLE false, hides the whole header and
					// ignores every other key.
					boolean visibleFlag = false;
					if (this.fixLayer.has("VISIBLE")) {
						visibleFlag = this.fixLayer.getBoolean("VISIBLE");
					}

					if (visibleFlag) {

						this.headerLayout.setVisibility(View.VISIBLE);

						String imagePath = "";
						if (this.fixLayer.has("BACKGROUNDIMAGE")) {
							imagePath = this.fixLayer.getString("BACKGROUNDIMAGE");
						}
						if (imagePath.length() > 0) {
							try {
								if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									this.headerLayout
											.setBackground(ImageHelper
													.loadDrawable(imagePath,
															getActivity()));
								} else {
									this.headerLayout
											.setBackgroundDrawable(ImageHelper
													.loadDrawable(imagePath,
															getActivity()));
								}

							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						int defaultHeight = UiDefaults.barHeight;

						// HEIGHT is in dp, with UiDefaults.barHeight used when it is absent. The
						// result also sizes the title text view and the buttons.
						int height = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP,
								this.fixLayer.has("HEIGHT") ? this.fixLayer.getInt("HEIGHT") : defaultHeight,
								getResources().getDisplayMetrics());

						LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, height);
						this.headerLayout.setLayoutParams(headerParams);

						String titleText = "";
						if (this.fixLayer.has("TITLETEXT")) {
							titleText = this.fixLayer.getString("TITLETEXT");
						}

						if (!titleText.equals("")) {

							String alignment = "CENTER";
							if (this.fixLayer.has("TEXTALIGN")) {
								alignment = this.fixLayer.getString("TEXTALIGN");
							}

							int align = Gravity.CENTER;
							// Only the upper-case values CENTER, LEFT and RIGHT are recognised,
							// and anything else centers. The gravity is set on the center column,
							// while the TextView is centered within its own bounds.
							if (alignment.equals("CENTER")) {
								align = Gravity.CENTER;
							} else if (alignment.equals("LEFT")) {
								align = Gravity.LEFT;
							} else if (alignment.equals("RIGHT")) {
								align = Gravity.RIGHT;
							} else {
								align = Gravity.CENTER;
							}
							this.headerCenterLayout.setGravity(align);

							TextView centerView = new TextView(getActivity());
							centerView.setGravity(Gravity.CENTER_HORIZONTAL
									| Gravity.CENTER_VERTICAL);
							int titleTextSize = UiDefaults.titleTextSize;
							if (this.fixLayer.has("TEXTSIZE")) {
								titleTextSize = this.fixLayer.getInt("TEXTSIZE");
							}

							// TEXTSIZE is in dp and defaults to UiDefaults.titleTextSize. TEXTCOLOR is
							// a hex string and defaults to AppConfig.titleTextColor.
							int titleTextColor = AppConfig.titleTextColor;
							if (this.fixLayer.has("TEXTCOLOR")) {
								try {
									// TEXTCOLOR is parsed as base 16 and narrowed to int. So
									// FF0000FF becomes opaque blue, while a six-digit value such
									// as 0000FF has alpha 0 and draws transparent. A value that
									// can't be parsed keeps the default color.
									titleTextColor = (int) Long
											.parseLong(
													this.fixLayer
															.getString("TEXTCOLOR"),
													16);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							centerView.setText(titleText);
							// TEXTSIZE is converted from dp to pixels and then set in pixel units,
							// so the density is applied only once.
							centerView
									.setTextSize(
											TypedValue.COMPLEX_UNIT_PX,
											(int) TypedValue
													.applyDimension(
															TypedValue.COMPLEX_UNIT_DIP,
															titleTextSize,
															getResources()
																	.getDisplayMetrics()));

							centerView.setTextColor(titleTextColor);

							this.headerCenterLayout.addView(centerView,
									LinearLayout.LayoutParams.WRAP_CONTENT,
									height);
						}

						// imageName and callback are declared outside the loop, so a button
						// without IMAGENAME or CALLBACK reuses the value of the previous button.
						// The initial width comes from headerLeftLayout.getWidth(), which is 0 for
						// a column that hasn't been laid out yet; a button with an image takes its
						// width from the scaled image instead.
						if (this.fixLayer.has("LEFT")
								&& this.fixLayer.getJSONArray("LEFT").length() > 0) {

							this.headerLeftLayout.removeAllViews();

							JSONArray arrayButtons = this.fixLayer.getJSONArray("LEFT");
							int buttonCount = arrayButtons.length();
							int width = this.headerLeftLayout.getWidth() / buttonCount;

							int padding = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 4,
									getResources().getDisplayMetrics());
							LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
									padding, height);

							String callback = "";
							String imageName = "";

							for (int i = 0; i < buttonCount; i++) {

								// Entries that aren't JSON objects with control_id, image_name or
								// IMAGENAME are skipped.
								if (!isButtonObject(arrayButtons.get(i))) {
									AppLogger.info("set_app", "not Button Object left : " + i + " " + arrayButtons.get(i));
									continue;
								}

								LinearLayout space = new LinearLayout(getActivity());
								space.setLayoutParams(spaceParams);

								JSONObject button = arrayButtons.getJSONObject(i);

								if (button.has("IMAGENAME")) {
									imageName = button.getString("IMAGENAME");
								}

								if (button.has("CALLBACK")) {
									callback = button.getString("CALLBACK");
								}

								float buttonWidth = (float) width;
								float buttonHeight = (float) height;

								AspectImageView buttonView = new AspectImageView(getActivity());

								if (!imageName.equals("")) {

									try {

										Drawable buttonImgDrawable = ImageHelper.loadDrawable(imageName, getActivity());

										Bitmap buttonImage = resolveBitmap(buttonImgDrawable);
										float scaleFactor = buttonHeight / (float) buttonImage.getHeight();
										buttonWidth = (int) (buttonImage.getWidth() * scaleFactor);
										buttonHeight = (int) (buttonImage.getHeight() * scaleFactor);
										Bitmap resizedBitmap = Bitmap.createScaledBitmap(
												buttonImage,
												(int) buttonWidth,
												(int) buttonHeight, true);
										Drawable drawable = new BitmapDrawable(getResources(), resizedBitmap);

										if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											buttonView.setBackground(drawable);
										} else {
											buttonView.setBackgroundDrawable(drawable);
										}

									} catch (IOException e) {
										e.printStackTrace();
									}

								}

								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) buttonWidth, (int) buttonHeight);

								params.gravity = Gravity.CENTER;

								buttonView.setLayoutParams(params);
								buttonView.setOnClickListener(this);
								// Fixed-layer buttons store their name under the callback tag, not
								// the action tag. onButtonClick falls back to this tag when
								// fixLayer is set.
								buttonView.setTag(ResourceUtil.getViewId(getActivity(),
										"callback"), callback);

								this.headerLeftLayout.addView(buttonView, i);
							}

							AppLogger
									.debug("테스트", "setHeader 왼쪽버튼 만들어짐");
						}

						if (this.fixLayer.has("RIGHT")
								&& this.fixLayer.getJSONArray("RIGHT")
										.length() > 0) {

							// Right buttons are built the same way as the left ones and are placed
							// at their array index within headerRightLayout.
							this.headerRightLayout.removeAllViews();

							JSONArray arrayButtons = this.fixLayer.getJSONArray("RIGHT");
							int buttonCount = arrayButtons.length();
							int width = this.headerRightLayout.getWidth() / buttonCount;

							int padding = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 4,
									getResources().getDisplayMetrics());
							LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
									padding, height);

							String callback = "";
							String imageName = "";
							for (int i = 0; i < buttonCount; i++) {

								if (!isButtonObject(arrayButtons.get(i))) {
									AppLogger.info("set_app", "not Button Object left : " + i + " " + arrayButtons.get(i));
									continue;
								}

								LinearLayout space = new LinearLayout(getActivity());
								space.setLayoutParams(spaceParams);

								JSONObject button = arrayButtons.getJSONObject(i);
								if (button.has("IMAGENAME")) {
									imageName = button.getString("IMAGENAME");
								}

								if (button.has("CALLBACK")) {
									callback = button.getString("CALLBACK");
								}

								float buttonWidth = (float) width;
								float buttonHeight = (float) height;

								AspectImageView buttonView = new AspectImageView(getActivity());

								if (!imageName.equals("")) {

									try {

										Drawable buttonImgDrawable = ImageHelper.loadDrawable(imageName, getActivity());

										Bitmap buttonImage = resolveBitmap(buttonImgDrawable);
										float scaleFactor = buttonHeight / (float) buttonImage.getHeight();
										buttonWidth = (int) (buttonImage.getWidth() * scaleFactor);
										buttonHeight = (int) (buttonImage.getHeight() * scaleFactor);
										Bitmap resizedBitmap = Bitmap.createScaledBitmap(buttonImage, (int) buttonWidth, (int) buttonHeight, true);
										Drawable drawable = new BitmapDrawable(getResources(), resizedBitmap);

										if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											buttonView.setBackground(drawable);
										} else {
											buttonView.setBackgroundDrawable(drawable);
										}

									} catch (IOException e) {
										e.printStackTrace();
									}

								}

								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) buttonWidth, (int) buttonHeight);

								params.gravity = Gravity.CENTER;

								buttonView.setLayoutParams(params);
								buttonView.setOnClickListener(this);
								buttonView.setTag(ResourceUtil.getViewId(getActivity(), "callback"), callback);

								this.headerRightLayout.addView(buttonView, i);

							}

							AppLogger
									.debug("테스트", "setHeader 오른쪽 버튼 만들어짐");
						}

					} else {
						this.headerLayout.setVisibility(View.GONE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// The columns are appended after both branches, so they sit under the header whichever
			// source filled them.
			this.headerLayout.addView(this.headerLeftLayout);
			this.headerLayout.addView(this.headerCenterLayout);
			this.headerLayout.addView(this.headerRightLayout);

		} else {
			// The main class gets neither header nor columns.
			this.headerLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Below Jelly Bean the web view gets an almost transparent black background (alpha 1 of 255).
	 * On newer versions the method does nothing.
	 */
	public void setupWebViewBackground() {

		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			this.webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}

	}

	/**
	 * Builds the bottom bar at creation. It is hidden for the main class and when
	 * UiDefaults.toolbarVisible is false. Otherwise a non-empty UiDefaults.toolbarImage is loaded as its
	 * background, and its height is UiDefaults.toolbarHeight dp.
	 */
	@SuppressWarnings("deprecation")
	public void setupBottomBar() {

		this.bottomLayout = (LinearLayout) rootView
				.findViewById(ResourceUtil.getViewId(getActivity(), "bottom_view"));

		this.bottomVisible = UiDefaults.toolbarVisible;
		this.bottomAutoHidden = UiDefaults.toolbarAutoHidden;

		if (getClass() != BMCInit.mainClass) {

			// The white background stays unless a toolbar image is loaded over it below.
			this.bottomLayout.setBackgroundColor(Color.WHITE);

			if (UiDefaults.toolbarVisible) {

				if (UiDefaults.toolbarImage.length() > 0) {

					try {
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							this.bottomLayout.setBackground(ImageHelper
									.loadDrawable(UiDefaults.toolbarImage,
											getActivity()));
						} else {
							this.bottomLayout.setBackgroundDrawable(ImageHelper
									.loadDrawable(UiDefaults.toolbarImage,
											getActivity()));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// toolbarHeight is in dp; for example, 50 dp at density 3.0 gives 150 px.
				int height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, UiDefaults.toolbarHeight,
						getResources().getDisplayMetrics());
				LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				this.bottomLayout.setLayoutParams(bottomParams);

			} else {
				this.bottomLayout.setVisibility(View.GONE);
			}

		} else {
			this.bottomLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the chrome from a layout request. titlebar rebuilds the header, bottom_toolbar or
	 * toolbar rebuilds the bottom bar, left_toolbar and right_toolbar set up the sidebars, and a
	 * callback key fires the onSetLayout event (the callback's name itself is only logged). All
	 * sections run in that order inside one try, so a JSONException in any of them skips the
	 * sections after it, and an IllegalStateException is only logged. badgeViews is reset first,
	 * so badges from an earlier layout are forgotten.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setLayout(JSONObject data) {

		badgeViews = new HashMap<String, View>();
		try {

			// height starts at the title bar height and is reused for the bottom bar. A toolbar
			// without size therefore takes the titlebar's size when one was given, and
			// UiDefaults.barHeight otherwise.
			int height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, UiDefaults.barHeight,
					getResources().getDisplayMetrics());

			// itemParams (50x40 dp) and the 4 dp spaceParams lay out the default back button when
			// a titlebar has no left buttons.
			int itemHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 40,
					getResources().getDisplayMetrics());
			int itemWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50,
					getResources().getDisplayMetrics());

			int padding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 4,
					getResources().getDisplayMetrics());
			LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
					padding, itemHeight);
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
					itemWidth, itemHeight);

			// An absent or empty titlebar object leaves the current header untouched.
			if (data.has("titlebar") && data.getJSONObject("titlebar").length() > 0) {

				// The old columns are removed and fresh ones are created, so nothing from
				// setupHeader or a previous setLayout survives in the header.
				this.headerLayout.removeAllViews();

				this.headerLeftLayout = new LinearLayout(getActivity());
				this.headerCenterLayout = new LinearLayout(getActivity());
				this.headerRightLayout = new LinearLayout(getActivity());

				// With useOldSetAppLayout, the left and right columns both match the parent with
				// weight 1 and the center wraps. LinearLayout then gives each side (width minus
				// title) / 2, which keeps the title centered whatever the button widths. Without
				// it, the sides wrap and the center fills the rest.
				if (UiDefaults.useOldSetAppLayout) {

					LinearLayout.LayoutParams headerLeftParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT, 1f);
					this.headerLeftLayout.setLayoutParams(headerLeftParams);

					LinearLayout.LayoutParams headerCenterParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					this.headerCenterLayout.setLayoutParams(headerCenterParams);

					LinearLayout.LayoutParams headerRightParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT, 1f);
					this.headerRightLayout.setLayoutParams(headerRightParams);

				} else {

					LinearLayout.LayoutParams headerLeftParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					this.headerLeftLayout.setLayoutParams(headerLeftParams);

					LinearLayout.LayoutParams headerCenterParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT, 1f);
					this.headerCenterLayout.setLayoutParams(headerCenterParams);

					LinearLayout.LayoutParams headerRightParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					this.headerRightLayout.setLayoutParams(headerRightParams);

				}

				this.headerLayout.addView(this.headerLeftLayout);
				this.headerLayout.addView(this.headerCenterLayout);
				this.headerLayout.addView(this.headerRightLayout);

				JSONObject titlebar = data.getJSONObject("titlebar");

				// image_name is applied only when non-empty. A failed load is logged and leaves
				// the previous background in place.
				if (titlebar.has("image_name")) {

					String image_name = titlebar.getString("image_name");

					if (!image_name.equals("")) {

						try {

							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								this.headerLayout.setBackground((ImageHelper
										.loadDrawable(image_name,
												getActivity())));
							} else {
								this.headerLayout
										.setBackgroundDrawable(ImageHelper
												.loadDrawable(image_name,
														getActivity()));
							}

						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}

				// Stored for onConfigurationChanged, which hides the header in landscape when this
				// is true.
				if (titlebar.has("auto_hidden")) {
					this.headerAutoHidden = titlebar.getBoolean("auto_hidden");
				}

				if (titlebar.has("size")) {
					height = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,
							titlebar.getInt("size"), getResources()
									.getDisplayMetrics());
				}

				LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				this.headerLayout.setLayoutParams(headerParams);

				if (titlebar.has("title")) {

					// The title is trimmed, so a blank title shows nothing. A non-empty
					// title_image replaces the text.
					String titlebarString = titlebar.getString("title").trim();
					String titlebarImage = "";
					if (titlebar.has("title_image")) {
						titlebarImage = titlebar.getString("title_image");
					}

					this.headerCenterLayout.removeAllViews();

					if (!titlebarImage.equals("")) {

						AspectImageView buttonView = new AspectImageView(
								getActivity());
						float buttonWidth = 0;
						float buttonHeight = (float) height;

						try {

							Drawable buttonImgDrawable = ImageHelper
									.loadDrawable(titlebarImage, getActivity());

							Bitmap buttonImage = resolveBitmap(buttonImgDrawable);

							// The title image is scaled to the bar height keeping its aspect
							// ratio. For example, a 200x50 image in a 100 px bar becomes 400x100.
							float scaleFactor = buttonHeight
									/ (float) buttonImage.getHeight();

							buttonWidth = buttonImage.getWidth() * scaleFactor;
							buttonHeight = buttonImage.getHeight()
									* scaleFactor;

							Bitmap resizedBitmap = Bitmap.createScaledBitmap(
									buttonImage, (int) buttonWidth,
									(int) buttonHeight, true);

							Drawable drawable = new BitmapDrawable(
									getResources(), resizedBitmap);

							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								buttonView.setBackground(drawable);
							} else {
								buttonView.setBackgroundDrawable(drawable);
							}

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									(int) buttonWidth, (int) buttonHeight);
							params.gravity = Gravity.CENTER;
							buttonView.setLayoutParams(params);

							this.headerCenterLayout.addView(buttonView);

						} catch (IOException e) {
							e.printStackTrace();
						}

					} else {
						if (!titlebarString.equals("")) {
							String alignment = "center";
							if (titlebar.has("text_align")) {
								alignment = titlebar.getString("text_align");
							}
							int align = Gravity.CENTER;
							// Unlike the fixed layer's TEXTALIGN, these alignment values are lower
							// case; anything else centers.
							if (alignment.equals("center")) {
								align = Gravity.CENTER;
							} else if (alignment.equals("left")) {
								align = Gravity.LEFT;
							} else if (alignment.equals("right")) {
								align = Gravity.RIGHT;
							} else {
								align = Gravity.CENTER;
							}
							this.headerCenterLayout.setGravity(align);

							TextView centerView = new TextView(getActivity());
							centerView
									.setGravity(Gravity.CENTER_HORIZONTAL
											| Gravity.CENTER_VERTICAL);
							centerView.setText(titlebarString);
							centerView
									.setTextSize(
											TypedValue.COMPLEX_UNIT_PX,
											(int) TypedValue
													.applyDimension(
															TypedValue.COMPLEX_UNIT_DIP,
															UiDefaults.titleTextSize,
															getResources()
																	.getDisplayMetrics()));

							centerView.setTextColor(AppConfig.titleTextColor);
							// In the old layout the center column wraps its content, so the title
							// gets the full parent width; otherwise the column fills the space and
							// the title wraps.
							if (UiDefaults.useOldSetAppLayout) {

								this.headerCenterLayout.addView(centerView,
										LinearLayout.LayoutParams.MATCH_PARENT,
										height);

							} else {

								this.headerCenterLayout.addView(centerView,
										LinearLayout.LayoutParams.WRAP_CONTENT,
										height);

							}

						}
					}
				}

				// Only an explicit visible key changes visibility. Without it, the header keeps
				// whatever visibility it had.
				if (titlebar.has("visible")) {
					this.headerVisible = titlebar.getBoolean("visible");

					if (this.headerVisible) {
						this.headerLayout.setVisibility(View.VISIBLE);
					} else {
						this.headerLayout.setVisibility(View.GONE);
					}
				}

				// buttonId, imageName, action and buttonText live outside the loop, so a button
				// missing one of those keys inherits the previous button's value. badge and
				// hasBadge are reset on each pass.
				if (titlebar.has("left")
						&& titlebar.getJSONArray("left").length() > 0) {

					this.headerLeftLayout.removeAllViews();

					JSONArray arrayButtons = titlebar.getJSONArray("left");
					int buttonCount = arrayButtons.length();
					int width = this.headerLeftLayout.getWidth() / buttonCount;

					JSONObject button = null;
					JSONObject badge = null;
					boolean hasBadge = false;
					String buttonId = "";
					String imageName = "";
					String action = "";
					String buttonText = "";

					for (int j = 0; j < buttonCount; j++) {

						if (!isButtonObject(arrayButtons.get(j))) {
							AppLogger.info("set_app", "not Button Object left : " + j + " " + arrayButtons.get(j));
							continue;
						}

						LinearLayout space = new LinearLayout(getActivity());
						space.setLayoutParams(spaceParams);

						button = arrayButtons.getJSONObject(j);

						if (button.has("id")) {
							buttonId = button.getString("id");
						}
						if (button.has("button_text")) {
							buttonText = button.getString("button_text");
						}
						if (button.has("image_name")) {
							imageName = button.getString("image_name");
						}
						if (button.has("action")) {
							action = button.getString("action");
						}

						if (button.has("badge")) {
							badge = button.getJSONObject("badge");
						} else {
							badge = null;
						}

						if (badge != null && badge.length() > 0) {
							hasBadge = true;
						} else {
							hasBadge = false;
						}

						double buttonWidth = width;
						double buttonHeight = height;
						View buttonView = new AspectImageView(getActivity());

						View badgeButton = null;

						// Badge buttons come from the badge_button layout: its imageView receives
						// the image and its badge TextView shows count. A count of 0 or less keeps
						// the badge invisible but still taking space. count and count_color are
						// required; a missing one throws JSONException, which ends setLayout.
						if (hasBadge) {

							int count = badge.getInt("count");

							LayoutInflater inflater = (LayoutInflater) getActivity() .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View button_view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "badge_button"), null);

							buttonView = button_view.findViewById(ResourceUtil.getViewId(getActivity(), "imageView"));
							TextView badgeView = (TextView) button_view.findViewById(ResourceUtil.getViewId(getActivity(), "badge"));

							badgeView.setText(String.valueOf(count));
							// count_color is parsed as base 16 and narrowed to int, so an
							// eight-digit ARGB value such as FFFFFFFF gives opaque white.
							badgeView.setTextColor((int) Long.parseLong(badge.getString("count_color"), 16));

							if (count > 0) {
								badgeView.setVisibility(View.VISIBLE);
							} else {
								badgeView.setVisibility(View.INVISIBLE);
							}

							Drawable background = null;
							try {
								background = ImageHelper.loadDrawable(badge.getString("background_image"), getActivity());
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							badgeView.setBackground(background);

							// Badges are keyed by id, so when two buttons share an id only the
							// last badge is kept. setBadgeCount looks them up here.
							this.badgeViews.put(buttonId, badgeView);

							badgeButton = button_view;
						}

						if (!imageName.equals("")) {

							try {

								Drawable buttonImgDrawable = ImageHelper.loadDrawable(imageName, getActivity());
								Bitmap buttonImage = resolveBitmap(buttonImgDrawable);
								float scaleFactor = (float) buttonHeight / (float) buttonImage.getHeight();
								buttonWidth = (int) (buttonImage.getWidth() * scaleFactor);
								buttonHeight = (int) (buttonImage.getHeight() * scaleFactor);
								Bitmap resizedBitmap = Bitmap.createScaledBitmap(
										buttonImage,
										(int) buttonWidth,
										(int) buttonHeight, true);
								Drawable drawable = new BitmapDrawable(getResources(), resizedBitmap);
								if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									buttonView.setBackground(drawable);
								} else {

									buttonView.setBackgroundDrawable(drawable);
								}

							} catch (IOException e) {
								e.printStackTrace();

								// If the image fails to load, a red text button replaces the image
								// view, showing button_text or "?" when that is empty. For a badge
								// button the replacement isn't used, because the inflated badge
								// layout is what gets added to the column.
								buttonView = new TextView(getActivity());
								if (buttonText.length() == 0) {
									buttonText = "?";
								}
								((TextView) buttonView).setText(buttonText);
								((TextView) buttonView).setTextColor(Color.RED);
								((TextView) buttonView)
										.setTextSize(AppConfig.buttonTextSize);
								((TextView) buttonView)
										.setGravity(Gravity.CENTER_VERTICAL);
							}

						} else {
							buttonView = new TextView(getActivity());
							((TextView) buttonView).setText(buttonText);
							((TextView) buttonView).setTextColor(Color.RED);
							((TextView) buttonView).setTextSize(AppConfig.buttonTextSize);
							((TextView) buttonView).setGravity(Gravity.CENTER_VERTICAL);
						}
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								(int) buttonWidth, (int) buttonHeight);
						params.gravity = Gravity.CENTER;

						// The whole inflated badge layout gets the size, the listener and the
						// action tag, so a tap anywhere on it counts as the button.
						if (hasBadge) {
							badgeButton.setLayoutParams(params);
							badgeButton.setOnClickListener(this);
							badgeButton.setTag(
									ResourceUtil.getViewId(getActivity(), "action"), action);
							this.headerLeftLayout.addView(badgeButton, j);

						} else {

							buttonView.setLayoutParams(params);
							buttonView.setOnClickListener(this);
							buttonView.setTag(
									ResourceUtil.getViewId(getActivity(), "action"), action);
							this.headerLeftLayout.addView(buttonView, j);

						}

					}

				} else {
					// No left buttons given: show the default back button on non-root pages
					if (UiDefaults.useBackButton && !this.isRootPage) {

						LinearLayout space = new LinearLayout(getActivity());
						space.setLayoutParams(spaceParams);

						ImageButton topLeftView = new ImageButton(
								getActivity());
						int width = headerLeftLayout.getWidth();

						try {

							Drawable d;

							if (UiDefaults.backButtonImage.length() > 0) {

								d = ImageHelper.loadDrawable(
										UiDefaults.backButtonImage,
										getActivity());

							} else {

								d = ImageHelper.loadAssetDrawable(
										"native/back_btn.png", getActivity());

							}

							Bitmap bitmap = resolveBitmap(d);
							float scaleFactor = (float) height
									/ (float) bitmap.getHeight();
							Bitmap resizedBitmap = Bitmap.createScaledBitmap(
									bitmap,
									(int) (bitmap.getWidth() * scaleFactor),
									(int) (bitmap.getHeight() * scaleFactor),
									true);

							Drawable drawable = new BitmapDrawable(
									getResources(), resizedBitmap);

							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								topLeftView.setBackground(drawable);
							} else {
								topLeftView.setBackgroundDrawable(drawable);
							}

						} catch (IOException e) {
							e.printStackTrace();
						}

						topLeftView.setTag(ResourceUtil.getViewId(getActivity(), "action"),
								"POP_VIEW");
						topLeftView.setOnClickListener(this);
						AppLogger.debug("", "topLeftView::" + this.headerLeftLayout.getChildAt(0));

						if (this.headerLeftLayout != null) {
							this.headerLeftLayout.removeAllViews();
						}

						// Unlike setupHeader, a 4 dp spacer goes before the back button here, and
						// the button gets a fixed 50x40 dp size from itemParams instead of the
						// scaled bitmap size.
						this.headerLeftLayout.addView(space, spaceParams);
						this.headerLeftLayout.addView(topLeftView, itemParams);
					}
				}

				if (titlebar.has("right")
						&& titlebar.getJSONArray("right").length() > 0) {

					this.headerRightLayout.removeAllViews();

					JSONArray arrayButtons = titlebar.getJSONArray("right");
					int buttonCount = arrayButtons.length();
					int width = this.headerRightLayout.getWidth() / buttonCount;

					JSONObject button = null;
					JSONObject badge = null;
					boolean hasBadge = false;
					String buttonId = "";
					String imageName = "";
					String action = "";
					String buttonText = "";

					for (int j = 0; j < buttonCount; j++) {

						if (!isButtonObject(arrayButtons.get(j))) {
							AppLogger.info("set_app",
									"not Button Object right : " + j + " "
											+ arrayButtons.get(j));
							continue;
						}

						LinearLayout space = new LinearLayout(getActivity());
						space.setLayoutParams(spaceParams);

						button = arrayButtons.getJSONObject(j);

						if (button.has("id")) {
							buttonId = button.getString("id");
						}
						if (button.has("button_text")) {
							buttonText = button.getString("button_text");
						}
						if (button.has("image_name")) {
							imageName = button.getString("image_name");
						}
						if (button.has("action")) {
							action = button.getString("action");
						}

						if (button.has("badge")) {
							badge = button.getJSONObject("badge");
						} else {
							badge = null;
						}

						if (badge != null && badge.length() > 0) {
							hasBadge = true;
						} else {
							hasBadge = false;
						}

						double buttonWidth = width;
						double buttonHeight = height;
						// Right buttons start as a plain ImageView, while left buttons start as an
						// AspectImageView. In both cases the image is set as the background.
						View buttonView = new ImageView(getActivity());

						View badgeButton = null;

						if (hasBadge) {

							int count = badge.getInt("count");

							LayoutInflater inflater = (LayoutInflater) getActivity()
									.getSystemService(
											Context.LAYOUT_INFLATER_SERVICE);
							View button_view = inflater.inflate(
									ResourceUtil.getLayoutId(getActivity(), "badge_button"),
									null);

							buttonView = button_view
									.findViewById(ResourceUtil.getViewId(getActivity(),
											"imageView"));
							TextView badgeView = (TextView) button_view
									.findViewById(ResourceUtil.getViewId(getActivity(),
											"badge"));

							badgeView.setText(String.valueOf(count));
							badgeView.setTextColor((int) Long.parseLong(
									badge.getString("count_color"), 16));

							if (count > 0) {
								badgeView.setVisibility(View.VISIBLE);
							} else {
								badgeView.setVisibility(View.INVISIBLE);
							}

							Drawable background = null;
							try {
								background = ImageHelper.loadDrawable(
										badge.getString("background_image"),
										getActivity());
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							badgeView.setBackground(background);

							this.badgeViews.put(buttonId, badgeView);

							badgeButton = button_view;
						}

						if (!imageName.equals("")) {

							try {

								Drawable buttonImgDrawable = ImageHelper
										.loadDrawable(imageName, getActivity());
								Bitmap buttonImage = resolveBitmap(buttonImgDrawable);
								float scaleFactor = (float) buttonHeight
										/ (float) buttonImage.getHeight();
								buttonWidth = (int) (buttonImage.getWidth() * scaleFactor);
								buttonHeight = (int) (buttonImage.getHeight() * scaleFactor);
								Bitmap resizedBitmap = Bitmap
										.createScaledBitmap(buttonImage,
												(int) buttonWidth,
												(int) buttonHeight, true);
								Drawable drawable = new BitmapDrawable(
										getResources(), resizedBitmap);
								if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									buttonView.setBackground(drawable);
								} else {

									buttonView.setBackgroundDrawable(drawable);
								}

							} catch (IOException e) {
								e.printStackTrace();
								if (buttonText.length() == 0) {
									buttonText = "?";
								}
								buttonView = new TextView(getActivity());
								((TextView) buttonView).setText(buttonText);
								((TextView) buttonView).setTextColor(Color.RED);
								((TextView) buttonView)
										.setTextSize(AppConfig.buttonTextSize);
								((TextView) buttonView)
										.setGravity(Gravity.CENTER_VERTICAL);
							}

						} else {
							buttonView = new TextView(getActivity());
							((TextView) buttonView).setText(buttonText);
							((TextView) buttonView).setTextColor(Color.RED);
							((TextView) buttonView).setTextSize(AppConfig.buttonTextSize);
							((TextView) buttonView).setGravity(Gravity.CENTER_VERTICAL);
						}
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								(int) buttonWidth, (int) buttonHeight);
						params.gravity = Gravity.CENTER;

						if (hasBadge) {
							badgeButton.setLayoutParams(params);
							badgeButton.setOnClickListener(this);
							badgeButton.setTag(
									ResourceUtil.getViewId(getActivity(), "action"), action);
							this.headerRightLayout.addView(badgeButton, j);

						} else {

							buttonView.setLayoutParams(params);
							buttonView.setOnClickListener(this);
							buttonView.setTag(
									ResourceUtil.getViewId(getActivity(), "action"), action);
							this.headerRightLayout.addView(buttonView, j);

						}

						// Pushes the buttons against the right edge of the right column.
						this.headerRightLayout.setGravity(Gravity.RIGHT);
					}

				} else {
					if (this.headerRightLayout != null) {
						this.headerRightLayout.removeAllViews();
					}

				}
			} // titlebar

			// When both keys are present, bottom_toolbar is used and toolbar is ignored.
			if (data.has("bottom_toolbar") || data.has("toolbar")) {
				JSONObject toolbar = null;
				if (data.has("bottom_toolbar")) {
					toolbar = data.getJSONObject("bottom_toolbar");
				} else {
					toolbar = data.getJSONObject("toolbar");
				}

				if (toolbar.length() > 0) {

					// An empty toolbar object skips this whole section, leaving the current bottom
					// bar untouched.
					this.bottomLayout.removeAllViews();

					if (toolbar.has("size")) {
						height = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, toolbar.getInt("size"),
								getResources().getDisplayMetrics());
					}

					LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, height);
					this.bottomLayout.setLayoutParams(headerParams);

					if (toolbar.has("image_name")) {

						String image_name = toolbar.getString("image_name");

						if (image_name.length() > 0) {

							try {

								if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									this.bottomLayout.setBackground(ImageHelper
											.loadDrawable(image_name,
													getActivity()));
								} else {
									this.bottomLayout
											.setBackgroundDrawable(ImageHelper
													.loadDrawable(image_name,
															getActivity()));
								}

							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}

					if (toolbar.has("visible")) {
						this.bottomVisible = toolbar.getBoolean("visible");

						if (this.bottomVisible) {
							this.bottomLayout.setVisibility(View.VISIBLE);
						} else {
							this.bottomLayout.setVisibility(View.GONE);
						}
					}

					if (toolbar.has("auto_hidden")) {
						this.bottomAutoHidden = toolbar
								.getBoolean("auto_hidden");
					}

					// buttonText, imageName and action are declared outside the loops, so a button
					// missing one of those keys reuses the previous button's value.
					if (toolbar.has("buttons")
							&& toolbar.getJSONArray("buttons").length() > 0) {

						String buttonText = "";
						JSONArray arrayButtons = toolbar.getJSONArray("buttons");

						String imageName = "";
						String action = "";
						JSONObject button = null;

						this.bottomLayout.removeAllViews();

						for (int i = 0; i < arrayButtons.length(); i++) {

							if (!isButtonObject(arrayButtons.get(i))) {
								AppLogger.info("set_app", "not Button Object arrayButtons : " + i + " " + arrayButtons.get(i));
								continue;
							}
							button = (JSONObject) arrayButtons.get(i);
						}

						int buttonCount = arrayButtons.length();
						int width = this.bottomLayout.getWidth() / buttonCount;

						for (int i = 0; i < buttonCount; i++) {

							if (!isButtonObject(arrayButtons.get(i))) {
								AppLogger.info("set_app",
										"not Button Object arrayButtons : " + i
												+ " " + arrayButtons.get(i));
								continue;
							}

							button = (JSONObject) arrayButtons.get(i);

							if (button.has("button_text")) {
								buttonText = button.getString("button_text");
							}
							if (button.has("image_name")) {
								imageName = button.getString("image_name");
							}
							if (button.has("action")) {
								action = button.getString("action");
							}

							// Each button sits centered in its own weight-1 cell, so the cells
							// share the bar width equally; three buttons each get a third.
							LinearLayout space = new LinearLayout(getActivity());
							space.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT, 1f));

							space.setGravity(Gravity.CENTER);

							double buttonWidth = width;
							double buttonHeight = height;
							View buttonView = null;

							// Toolbar images are set as the image content, not the background, so
							// AspectImageView's onMeasure applies to them. A button whose image
							// can't be loaded is skipped, which also skips its cell.
							if (!imageName.equals("")) {

								try {

									Drawable buttonImgDrawable = ImageHelper.loadDrawable(imageName, getActivity());
									Bitmap buttonImage = resolveBitmap(buttonImgDrawable);
									float scaleFactor = (float) buttonHeight / (float) buttonImage.getHeight();
									buttonWidth = buttonImage.getWidth() * scaleFactor;
									buttonHeight = buttonImage.getHeight() * scaleFactor;
									Bitmap resizedBitmap = Bitmap.createScaledBitmap(buttonImage, (int) buttonWidth, (int) buttonHeight, true);

									Drawable drawable = new BitmapDrawable(getResources(), resizedBitmap);
									buttonView = new AspectImageView(getActivity());
									((AspectImageView) buttonView).setImageDrawable(drawable);

								} catch (Exception e) {
									e.printStackTrace();
									// A button whose image can't be loaded is left out.
									continue;
								}

							} else {
								buttonView = new TextView(getActivity());
								((TextView) buttonView).setText(buttonText);
								((TextView) buttonView).setTextColor(Color.RED);
								((TextView) buttonView).setTextSize(AppConfig.buttonTextSize);
								((TextView) buttonView).setGravity(Gravity.CENTER_VERTICAL);
							}

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) buttonWidth, (int) buttonHeight);

							params.gravity = Gravity.CENTER;

							buttonView.setLayoutParams(params);
							buttonView.setOnClickListener(this);
							buttonView.setTag(ResourceUtil.getViewId(getActivity(), "action"), action);
							// control_seq holds the button's index in the JSON array, skipped
							// entries included, so the indices can have gaps.
							buttonView.setTag(ResourceUtil.getViewId(getActivity(), "control_seq"), String.valueOf(i));
							buttonView.setBackgroundColor(Color.TRANSPARENT);
							space.addView(buttonView);
							this.bottomLayout.addView(space);

						}
					}
				}
			}

			// The sidebars are set up after the bars, so a JSON error in an earlier section
			// prevents them from being built.
			if (data.has("left_toolbar")) {
				setupLeftSidebar(data.getJSONObject("left_toolbar"));
			}
			if (data.has("right_toolbar")) {
				setupRightSidebar(data.getJSONObject("right_toolbar"));
			}
			if (data.has("callback")) {
				AppLogger.debug("set_app", "javascript:"
						+ data.getString("callback") + "()");
				// The onSetLayout event goes to the popup page when a popup is open and otherwise
				// to the main page; the message sent is always an empty object.
				if (popupOpen) {
					if (popupWebView != null) {

						AppLogger
								.debug(logTag,
										"javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{{}}});");
						AppUtils.evaluateScript(popupWebView,
								"javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{}});");

					}
				} else {
					if (webView != null) {

						AppLogger
								.debug(logTag,
										"javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{{}}});");
						AppUtils.evaluateScript(webView,
								"javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{}});");

					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalStateException e1) {
			// An IllegalStateException is logged and ends setLayout, leaving any sections not yet
			// applied unchanged.
			AppLogger.debug(logTag, "IllegalStateException : " + e1.toString());
		}

	}

	/**
	 * Creates the right sidebar views on first use and reuses them on later calls, then fills the
	 * content column from buttons. Sizes: content 44x210 dp, handle 25x90 dp, items 44x44 dp. The
	 * sidebar is re-added to the wrapper frame with a right margin of minus the content width,
	 * which hides the content past the right edge; toggleRightSidebar slides it in by that width.
	 * Each call marks the sidebar closed.
	 */
	public void setupRightSidebar(JSONObject data) throws JSONException {

		int contentHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 210, getResources()
						.getDisplayMetrics());
		int contentWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 44, getResources()
						.getDisplayMetrics());
		int handleWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
						.getDisplayMetrics());
		int handleHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 90, getResources()
						.getDisplayMetrics());
		int itemWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 44, getResources()
						.getDisplayMetrics());

		if (rightSidebar == null) {
			rightSidebar = new LinearLayout(getActivity());
			rightSidebar.setOrientation(LinearLayout.HORIZONTAL);
			rightSidebar.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			rightSidebar.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}

		if (rightSidebarContent == null) {
			rightSidebarContent = new LinearLayout(getActivity());
			rightSidebarContent
					.setLayoutParams(new ViewGroup.LayoutParams(contentWidth,
							contentHeight));
			rightSidebarContent.setGravity(Gravity.CENTER);
		}

		// An image_name that is present but empty leaves the current background, while a missing
		// key sets the sidebar_bg drawable.
		if (data.has("image_name")) {
			String image_name = data.getString("image_name");
			if (image_name.length() > 0) {
				try {
					rightSidebarContent
							.setBackgroundDrawable(ImageHelper.loadDrawable(image_name,
									getActivity()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			rightSidebarContent
					.setBackgroundDrawable(getResources().getDrawable(
							ResourceUtil.getDrawableId(getActivity(), "sidebar_bg")));

		}

		if (rightSidebarHandle == null) {
			rightSidebarHandle = new ImageView(getActivity());
			rightSidebarHandle.setLayoutParams(new ViewGroup.LayoutParams(
					handleWidth, handleHeight));

			rightSidebarHandle.setBackground(getResources().getDrawable(
					ResourceUtil.getDrawableId(getActivity(), "sidebar_handle_right_open")));

			rightSidebarHandle.setOnClickListener(this);
		}

		// The content is cleared only when a non-empty buttons array is given. Otherwise buttons
		// from an earlier call stay in place.
		if (data.has("buttons") && data.getJSONArray("buttons").length() > 0) {
			JSONArray buttons = data.getJSONArray("buttons");

			rightSidebarContent.removeAllViews();
			rightSidebarContent.setOrientation(LinearLayout.VERTICAL);

			for (int i = 0; i < buttons.length(); i++) {

				if (!isButtonObject(buttons.get(i))) {
					AppLogger.debug(logTag, "not Button Object arrayButtons : " + i + " " + buttons.get(i));
					continue;
				}

				JSONObject button = (JSONObject) buttons.get(i);

				// Both keys are required here. An entry that passed isButtonObject only through
				// control_id or IMAGENAME throws JSONException, which ends the rest of setLayout.
				// A button with an empty image_name, or whose image can't be loaded, is left out.
				String imageName = button.getString("image_name");
				String action = button.getString("action");

				AppLogger.debug(logTag, "imageName::" + imageName);
				AppLogger.debug(logTag, "action::" + action);

				// Each button sits centered in a weight-1 cell of the vertical content column, so
				// the buttons share the 210 dp height evenly.
				LinearLayout space = new LinearLayout(getActivity());
				space.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 1f));
				space.setGravity(Gravity.CENTER);
				space.setOrientation(LinearLayout.VERTICAL);

				if (!imageName.equals("")) {

					View buttonView = null;

					try {

						Drawable buttonImgDrawable = ImageHelper.loadDrawable(
								imageName, getActivity());
						buttonView = new ImageView(getActivity());

						((ImageView) buttonView)
								.setImageDrawable(buttonImgDrawable);

					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}

					buttonView.setLayoutParams(new ViewGroup.LayoutParams(
							itemWidth, itemWidth));
					buttonView.setOnClickListener(this);
					buttonView.setTag(ResourceUtil.getViewId(getActivity(), "action"),
							action);
					buttonView.setTag(
							ResourceUtil.getViewId(getActivity(), "control_seq"),
							String.valueOf(i));
					buttonView.setBackgroundColor(Color.TRANSPARENT);
					space.addView(buttonView);

					rightSidebarContent.addView(space);
				}
			}
		}

		// Handle first, then content, so the handle stays at the inner edge and the content is
		// what slides off screen to the right.
		rightSidebar.removeAllViews();
		rightSidebar.addView(rightSidebarHandle);
		rightSidebar.addView(rightSidebarContent);

		rightSidebarOpen = false;

		FrameLayout wrapper = (FrameLayout) rootView.findViewById(ResourceUtil.getViewId(
				getActivity(), "wrapper"));
		// Removing the view first lets repeated calls re-add the same sidebar, because addView
		// throws IllegalStateException for a child that already has a parent. Re-adding also puts
		// it last, drawn above the other children of the frame.
		wrapper.removeView(rightSidebar);
		wrapper.addView(rightSidebar);

		// When the view is added to the FrameLayout, its earlier LinearLayout params are converted
		// to the frame's own type, so this cast holds.
		FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) rightSidebar
				.getLayoutParams();
		// At density 2.0, contentWidth is 88 px, so the right margin is -88 and the content lies
		// just past the right edge.
		buttonParams.setMargins(0, 0, -contentWidth, 0);

		rightSidebar.setLayoutParams(buttonParams);
	}

	/**
	 * Mirror of setupRightSidebar: content comes before the handle, and a negative left margin
	 * hides the content past the left edge. toggleLeftSidebar slides it right by the content
	 * width. The same required keys, size constants and reuse of existing views apply.
	 */
	public void setupLeftSidebar(JSONObject data) throws JSONException {

		int contentHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 210, getResources()
						.getDisplayMetrics());
		int contentWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 44, getResources()
						.getDisplayMetrics());
		int handleWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
						.getDisplayMetrics());
		int handleHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 90, getResources()
						.getDisplayMetrics());
		int itemWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 44, getResources()
						.getDisplayMetrics());

		if (leftSidebar == null) {
			leftSidebar = new LinearLayout(getActivity());
			leftSidebar.setOrientation(LinearLayout.HORIZONTAL);
			leftSidebar.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			leftSidebar.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}

		if (leftSidebarContent == null) {
			leftSidebarContent = new LinearLayout(getActivity());
			leftSidebarContent.setLayoutParams(new ViewGroup.LayoutParams(
					contentWidth, contentHeight));
			leftSidebarContent.setGravity(Gravity.CENTER);
		}

		// An image_name that is present but empty keeps the current background, while a missing
		// key sets the sidebar_bg drawable.
		if (data.has("image_name")) {
			String image_name = data.getString("image_name");
			if (image_name.length() > 0) {
				try {
					leftSidebarContent
							.setBackgroundDrawable(ImageHelper.loadDrawable(image_name,
									getActivity()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			leftSidebarContent
					.setBackgroundDrawable(getResources().getDrawable(
							ResourceUtil.getDrawableId(getActivity(), "sidebar_bg")));

		}

		if (leftSidebarHandle == null) {
			leftSidebarHandle = new ImageView(getActivity());
			leftSidebarHandle.setLayoutParams(new ViewGroup.LayoutParams(
					handleWidth, handleHeight));
			leftSidebarHandle.setBackground(getResources().getDrawable(
					ResourceUtil.getDrawableId(getActivity(), "sidebar_handle_left_open")));

			leftSidebarHandle.setOnClickListener(this);
		}

		if (data.has("buttons") && data.getJSONArray("buttons").length() > 0) {
			JSONArray buttons = data.getJSONArray("buttons");

			leftSidebarContent.removeAllViews();
			leftSidebarContent.setOrientation(LinearLayout.VERTICAL);

			for (int i = 0; i < buttons.length(); i++) {

				if (!isButtonObject(buttons.get(i))) {
					AppLogger.debug(logTag, "not Button Object arrayButtons : "
							+ i + " " + buttons.get(i));
					continue;
				}

				JSONObject button = (JSONObject) buttons.get(i);

				// Both keys are required. A JSONException here ends the rest of setLayout.
				String imageName = button.getString("image_name");
				String action = button.getString("action");

				AppLogger.debug(logTag, "imageName::" + imageName);
				AppLogger.debug(logTag, "action::" + action);

				LinearLayout space = new LinearLayout(getActivity());
				space.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 1f));
				space.setGravity(Gravity.CENTER);
				space.setOrientation(LinearLayout.VERTICAL);

				if (!imageName.equals("")) {

					View buttonView = null;

					try {

						Drawable buttonImgDrawable = ImageHelper.loadDrawable(
								imageName, getActivity());
						buttonView = new ImageView(getActivity());

						((ImageView) buttonView)
								.setImageDrawable(buttonImgDrawable);

					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}

					buttonView.setLayoutParams(new ViewGroup.LayoutParams(
							itemWidth, itemWidth));
					buttonView.setOnClickListener(this);
					buttonView.setTag(ResourceUtil.getViewId(getActivity(), "action"),
							action);
					buttonView.setTag(
							ResourceUtil.getViewId(getActivity(), "control_seq"),
							String.valueOf(i));
					buttonView.setBackgroundColor(Color.TRANSPARENT);
					space.addView(buttonView);

					leftSidebarContent.addView(space);
				}
			}
		}

		// Content first, then handle, so the handle sits at the inner edge of a sidebar attached
		// to the left.
		leftSidebar.removeAllViews();
		leftSidebar.addView(leftSidebarContent);
		leftSidebar.addView(leftSidebarHandle);

		leftSidebarOpen = false;

		FrameLayout wrapper = (FrameLayout) rootView.findViewById(ResourceUtil.getViewId(
				getActivity(), "wrapper"));
		wrapper.removeView(leftSidebar);
		wrapper.addView(leftSidebar);

		FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) leftSidebar
				.getLayoutParams();
		// At density 2.0 the left margin is -88 px, which pushes the 88 px content just past the
		// left edge.
		buttonParams.setMargins(-contentWidth, 0, 0, 0);
		leftSidebar.setLayoutParams(buttonParams);
	}

	/**
	 * Reads the action tag from the tapped view, falling back to the callback tag for fixed-layer
	 * buttons. It then re-registers this fragment and its web view with BMCManager and hands the
	 * action to the manager's sendCallback with "nativeButtonClick" and an empty JSON object. Any
	 * exception is only logged.
	 */
	private void onButtonClick(View v) {

		try {
			String action = null;
			action = (String) v.getTag(ResourceUtil.getViewId(getActivity(), "action"));

			// Fixed-layer buttons carry their callback under a separate tag
			if (fixLayer != null && action == null) {
				action = (String) v.getTag(ResourceUtil.getViewId(getActivity(), "callback"));
			}

			this.webBridge = BMCManager.getInstance();
			webBridge.setActivity(null);
			webBridge.setSideWebView(null);
			webBridge.setFragment(this);
			webBridge.setWebView(webView);

			webBridge.sendCallback(action, "nativeButtonClick",
					new JSONObject());

		} catch (Exception e1) {

			e1.printStackTrace();
		}
	}

	/**
	 * Accepts only JSON objects that have control_id, image_name or IMAGENAME. A string entry, or
	 * {"action":"x"} on its own, is rejected. Passing this check does not guarantee the other keys
	 * that callers later read.
	 */
	private boolean isButtonObject(Object button) {

		if (button instanceof JSONObject) {
			JSONObject jo = (JSONObject) button;

			if (jo.has("control_id") || jo.has("image_name")
					|| jo.has("IMAGENAME")) {
				return true;
			}

		}

		return false;
	}

	/**
	 * The sidebar handles are matched by identity and toggle their sidebar; every other view goes
	 * to onButtonClick.
	 */
	@Override
	public void onClick(View v) {

		if (v == rightSidebarHandle) {
			AppLogger.debug(logTag, "onClick rightHandle ");

			toggleRightSidebar();
			return;
		} else if (v == leftSidebarHandle) {
			AppLogger.debug(logTag, "onClick leftHandle ");
			toggleLeftSidebar();

			return;
		}

		onButtonClick(v);
	}

	/**
	 * Animates over 300 ms. Opening translates the sidebar by +contentWidth, revealing the content
	 * hidden by the negative left margin, and closing returns the translation to 0. The handle
	 * image switches between sidebar_handle_left_open and sidebar_handle_left_close, and the flag
	 * flips as soon as the animation starts.
	 */
	private void toggleLeftSidebar() {

		int contentWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 44, getResources()
						.getDisplayMetrics());

		if (leftSidebarOpen) {

			leftSidebar.animate().translationX(0).setDuration(300).start();

			leftSidebarHandle.setBackground(getResources().getDrawable(
					ResourceUtil.getDrawableId(getActivity(), "sidebar_handle_left_open")));

		} else {
			// The content is made visible before sliding in, in case it was hidden elsewhere.
			leftSidebarContent.setVisibility(View.VISIBLE);

			leftSidebar.animate().translationX(contentWidth).setDuration(300)
					.start();

			leftSidebarHandle
					.setBackground(getResources().getDrawable(
							ResourceUtil.getDrawableId(getActivity(),
									"sidebar_handle_left_close")));
		}

		leftSidebarOpen = !leftSidebarOpen;
	}

	/**
	 * Works like toggleLeftSidebar, but translates by -contentWidth, moving the sidebar left so
	 * the content comes in from the right edge.
	 */
	private void toggleRightSidebar() {

		int contentWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 44, getResources()
						.getDisplayMetrics());

		if (rightSidebarOpen) {

			rightSidebar.animate().translationX(0).setDuration(300).start();
			rightSidebarHandle.setBackground(getResources().getDrawable(
					ResourceUtil.getDrawableId(getActivity(), "sidebar_handle_right_open")));

		} else {

			// At density 2.0 this moves the sidebar 88 px left, exactly cancelling the -88 px
			// right margin set in setupRightSidebar.
			rightSidebar.animate().translationX(-contentWidth).setDuration(300)
					.start();
			rightSidebarHandle
					.setBackground(getResources().getDrawable(
							ResourceUtil.getDrawableId(getActivity(),
									"sidebar_handle_right_close")));

		}

		rightSidebarOpen = !rightSidebarOpen;
	}

	/**
	 * In portrait, shows the header and bottom bar again when their visible flags are set and, in
	 * auto mode, restores the popup to baseWidth by baseHeight. In landscape, hides the bars whose
	 * auto-hidden flags are set and, in auto mode, swaps the popup's width and height. Other
	 * orientation values do nothing, and a false visible flag never hides a bar here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			AppLogger.debug(logTag, "orientation changed to portrait");

			if (headerVisible) {
				headerLayout.setVisibility(View.VISIBLE);
			}

			if (bottomVisible) {
				bottomLayout.setVisibility(View.VISIBLE);
			}

			if (popupWebView != null && popupOpen) {

				ViewGroup.LayoutParams params = popupWebView.getLayoutParams();

				// A popup opened at 300x500 in portrait shows as 500x300 in landscape and returns
				// to 300x500 in portrait. The width comparisons keep a repeated event for the same
				// orientation from swapping twice.
				if (baseSizeOrientation.equals("auto")) {
					if (params.width != baseWidth) {
						params.width = baseWidth;
						params.height = baseHeight;
						popupWebView.setLayoutParams(params);
					}
				}

			}

		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			AppLogger.debug(logTag, "orientation changed to landscape");

			// Only the auto-hidden flags matter here; the bars are hidden even if their visible
			// flag is true.
			if (headerAutoHidden) {
				headerLayout.setVisibility(View.GONE);
			}

			if (bottomAutoHidden) {
				bottomLayout.setVisibility(View.GONE);
			}

			if (popupWebView != null && popupOpen) {

				ViewGroup.LayoutParams params = popupWebView.getLayoutParams();

				if (baseSizeOrientation.equals("auto")) {
					if (params.width == baseWidth) {
						int width = params.width;
						params.width = params.height;
						params.height = width;
						popupWebView.setLayoutParams(params);
					}
				}
			}

		}

	}

	/**
	 * Returns a BitmapDrawable's own bitmap. Any other drawable is drawn into a new ARGB_8888
	 * bitmap at its intrinsic size. A drawable without a fixed size reports -1, which
	 * Bitmap.createBitmap rejects with IllegalArgumentException.
	 */
	private Bitmap resolveBitmap(Drawable d) {

		Bitmap b;

		if (d instanceof BitmapDrawable) {

			b = ((BitmapDrawable) d).getBitmap();

		} else {

			b = Bitmap.createBitmap(d.getIntrinsicWidth(),
					d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			// The bounds must cover the whole canvas, otherwise draw would paint the drawable at
			// its old bounds instead of filling the new bitmap.
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);

		}

		return b;
	}

	/**
	 * With a popup open, back either sends onBackButton to the popup page (when popupBackHandler
	 * is set) or closes the popup with no callback. Without a popup, it sends onBackButton to the
	 * main page when hasBackHandler is set, and otherwise asks the host BMCFragmentActivity to go
	 * back, which requires the activity to be of that type.
	 */
	public void handleBackPressed() {

		if (popupOpen) {

			// The page then owns back handling and must close the popup itself.
			if (popupBackHandler) {

				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						AppLogger.debug("onBackPressed",
								"javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");

						if (popupWebView != null) {
							AppUtils.evaluateScript(popupWebView,
									"javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
						}

					}
				});

			} else {
				this.closePopup("", new JSONObject());
			}

		} else {

			// hasBackHandler is inherited, and while it is set the native back navigation never
			// runs from here.
			if (hasBackHandler) {

				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						AppLogger.debug(
								"onBackPressed",
								"javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");

						if (webView != null) {
							AppUtils.evaluateScript(webView,
									"javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
						}

					}

				});

			} else {
				((BMCFragmentActivity) getActivity()).goBack();
			}
		}

	}

	/**
	 * Opens an overlay popup on the UI thread. It disables clicks on main_view and shows the popup
	 * container above everything with UiDefaults.dialogOutsideColor. For a non-empty URL it also
	 * adds a new BmcWebView, sized from width and height in pixels or MATCH_PARENT when a default
	 * flag is set. data is modified (hardware_accelator is removed) and stored in the fragment
	 * arguments under "data" before the page loads, so the arguments must not be null.
	 */
	public void showPopup(final String url, int width, int height,
			final JSONObject data, final boolean useDefaultWidth,
			final boolean useDefaultHeight) {

		// Recorded on the calling thread; the runnable may replace them with MATCH_PARENT or
		// swapped values.
		baseWidth = width;
		baseHeight = height;

		getActivity().runOnUiThread(new Runnable() {

			public void run() {

				popupOpen = true;

				LinearLayout mainView = (LinearLayout) rootView
						.findViewById(ResourceUtil.getViewId(getActivity(), "main_view"));
				mainView.setClickable(false);
				RelativeLayout popupView = (RelativeLayout) rootView
						.findViewById(ResourceUtil.getViewId(getActivity(), "popup"));

				popupView.setBackgroundColor(UiDefaults.dialogOutsideColor);

				// An empty URL still marks the popup open and shows the container, but
				// popupWebView keeps whatever value it already had.
				if (!url.equals("")) {

					popupWebView = new BmcWebView(WebFragment.this);

					popupWebView.isTransition = true;

					try {
						// Only an explicit false selects a software layer. The key is removed so
						// it is not passed on with the stored data.
						if (data.has("hardware_accelator")) {
							if (!data.getBoolean("hardware_accelator")) {
								popupWebView.setLayerType(
										View.LAYER_TYPE_SOFTWARE, null);
							}
							data.remove("hardware_accelator");
						}

						if (data.has("base_size_orientation")) {
							baseSizeOrientation = data
									.getString("base_size_orientation");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					if (useDefaultWidth) {
						baseWidth = ViewGroup.LayoutParams.MATCH_PARENT;
					}

					if (useDefaultHeight) {
						baseHeight = ViewGroup.LayoutParams.MATCH_PARENT;
					}

					int popupWidth = baseWidth;
					int popupHeight = baseHeight;

					// For example, width 300 and height 500 in horizontal mode open as 500x300,
					// and that swapped pair becomes the base size.
					if (baseSizeOrientation.equals("horizontal")) {

						int temp = baseWidth;
						baseWidth = baseHeight;
						baseHeight = temp;

						popupWidth = baseWidth;
						popupHeight = baseHeight;
					} else if (baseSizeOrientation.equals("auto")) {
						// In auto mode the base size stays in portrait terms, and only the
						// displayed size is swapped when the device is already in landscape;
						// 300x500 shows as 500x300.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							popupWidth = baseHeight;
							popupHeight = baseWidth;
						}
					}

					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							popupWidth, popupHeight);

					popupView.addView(popupWebView, params);

					// In auto mode opened in landscape, this assignment leaves the base at the
					// portrait size. The values read from the view in the other modes are not used
					// by onConfigurationChanged, which acts only in auto mode.
					if (baseSizeOrientation.equals("auto")) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							baseWidth = popupHeight;
							baseHeight = popupWidth;
						}
					} else {
						baseWidth = popupWebView.getWidth();
						baseHeight = popupWebView.getHeight();
					}

					// Stored as a JSON string, after hardware_accelator was removed above.
					WebFragment.this.getArguments().putString("data",
							data.toString());

					String replacedPath = ImageHelper.resolveUrl(url);

					popupWebView.loadUrl(replacedPath);
				}

				// Brings the popup container above its siblings in the root, so it covers the page
				// and the bars.
				popupView.bringToFront();
				popupView.setGravity(Gravity.CENTER);
				popupView.setVisibility(View.VISIBLE);
				popupView.setClickable(true);

				if (popupWebView != null) {
					popupWebView.setBackgroundColor(Color.TRANSPARENT);
				}
			}

		});
	}

	/**
	 * Hides and empties the popup container on the UI thread, drops popupWebView, re-enables
	 * clicks on main_view and hides the keyboard. A non-empty callback is then sent to the main
	 * web view with result as its message. For example, callback "done" with result {"ok":true}
	 * runs responser({callback:'done'}, {message:{"ok":true}}).
	 */
	@Override
	public void closePopup(final String callback, final JSONObject result) {

		getActivity().runOnUiThread(new Runnable() {

			public void run() {

				// Cleared first, so events fired after this point go to the main view.
				popupOpen = false;

				LinearLayout mainView = (LinearLayout) rootView
						.findViewById(ResourceUtil.getViewId(getActivity(), "main_view"));
				mainView.setClickable(true);
				RelativeLayout popupView = (RelativeLayout) rootView
						.findViewById(ResourceUtil.getViewId(getActivity(), "popup"));
				popupView.setVisibility(View.GONE);
				// The field is cleared before the container's views are removed, so any later call
				// that checks popupWebView finds no popup.
				popupWebView = null;
				popupView.removeAllViews();

				((InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						popupView.getWindowToken(), 0);

				String jScript;

				// An empty callback closes the popup without notifying the page.
				if (webView != null && !callback.equals("")) {
					jScript = "javascript:bizMOBCore.CallbackManager.responser({callback:'"
							+ callback
							+ "'}, {message:"
							+ result.toString()
							+ "});";

					AppLogger.debug(logTag, jScript);

					AppUtils.evaluateScript(webView, jScript);

				}
			}

		});
	}

	/**
	 * Updates the badge that the latest setLayout registered under buttonId, then always reports
	 * back through sendCallback with JSON holding result, count and exception_msg. badgeViews is
	 * null until setLayout has run. For example, setBadgeCount("mail", 3, "cb") on a known id
	 * sends {"result":true,"count":3,"exception_msg":""} to callback cb.
	 */
	public void setBadgeCount(final String buttonId, int badgeCount,
			final String callback) throws JSONException {

		JSONObject returnData = new JSONObject();
		final String result;

		// An unknown id changes nothing and reports result false, count 0 and a not-found message.
		if (this.badgeViews.containsKey(buttonId)) {

			// A count of 0 or less shows "0" and hides the badge, while it keeps its space.
			if (badgeCount > 0) {
				((TextView) this.badgeViews.get(buttonId)).setText(String.valueOf(badgeCount));
				((TextView) this.badgeViews.get(buttonId)).setVisibility(View.VISIBLE);
			} else {
				((TextView) this.badgeViews.get(buttonId)).setText("0");
				((TextView) this.badgeViews.get(buttonId)).setVisibility(View.INVISIBLE);
			}

			returnData.put("result", true);
			returnData.put("count", badgeCount);
			returnData.put("exception_msg", "");

		} else {

			returnData.put("result", false);
			returnData.put("count", 0);
			returnData.put("exception_msg", "button_id " + buttonId
					+ " is not found");
		}

		// The JSON text is inserted as the message, so the page receives an object, not a string.
		result = returnData.toString();

		sendCallback(callback, result, "");
	}

	/**
	 * ImageView whose measured height follows the measured width and the aspect ratio of its image
	 * content.
	 */
	private class AspectImageView extends ImageView {

		@SuppressLint("NewApi")
		public AspectImageView(Context context) {
			super(context);
		}

		@SuppressLint("FloatMath")
		@Override
		protected void onMeasure(final int widthMeasureSpec,
				final int heightMeasureSpec) {

			// Keeps the drawable's aspect ratio: the height follows the
			// measured width.
			this.setScaleType(ScaleType.MATRIX);

			Drawable d = getDrawable();

			if (d != null) {

				final int width = MeasureSpec.getSize(widthMeasureSpec);
				// For example, a width of 100 px with a 40x60 drawable gives ceil(100 * 60 / 40) =
				// 150 px. Only the image content counts: buttons whose image is set as a
				// background have no drawable and fall through to the normal measure.
				final int scaledHeight = (int) Math.ceil((float) width
						* d.getIntrinsicHeight() / d.getIntrinsicWidth());
				this.setMeasuredDimension(width, scaledHeight);

			} else {

				// Without an image drawable, normal ImageView measuring applies, honoring the
				// layout params set by the callers.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

	}

}
