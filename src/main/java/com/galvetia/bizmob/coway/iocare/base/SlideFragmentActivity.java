/*
 * Hosts the app's single-activity shell: it gates startup on runtime permissions, may show a
 * server-driven notice, then places MainFragment in the content frame and relays resume and
 * back-button events into the current page's WebView as bizMOBCore.EventManager scripts. Startup
 * runs from onCreate to the permission page or straight to permissionGranted, then initApiClient,
 * then requestNoticePopup or startMainFragment, with the notice's buttons finally starting the
 * fragment through onClick. Static fields hold the Bluetooth LE service, the discovered GATT
 * tables and the plugin callback, so the static bleReceiver and bleServiceConnection report
 * connection, adapter and data events to whichever callback was last set. NFC intents arriving
 * through onNewIntent are routed to NfcManager for the visible fragment.
 */
package com.galvetia.bizmob.coway.iocare.base;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.coway.iocare.R;
import com.google.gson.Gson;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.DeviceRegistUtil;
import com.galvetia.bizmob.core.view.deviceregist.DeviceRegistActivity;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.JsonUtil;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity;
import com.galvetia.bizmob.core.view.fragment.WebFragment;
import com.galvetia.bizmob.coway.iocare.base.retrofit.ResponsCallback;
import com.galvetia.bizmob.coway.iocare.base.retrofit.RetroClient;
import com.galvetia.bizmob.plugin.project.bluetooth.BleUuidNames;
import com.galvetia.bizmob.plugin.project.bluetooth.BluetoothLeService;
import com.galvetia.bizmob.plugin.project.dialog.SingleButtonDialog;
import com.galvetia.bizmob.core.util.ConnectivityReceiver;
import com.galvetia.bizmob.util.AssetUtil;
import com.galvetia.bizmob.util.module.NfcManager;
import com.galvetia.bizmob.view.MainFragment;
import com.galvetia.bizmob.view.internal.InternalFragment;
import com.galvetia.bizmob.view.log.LogViewerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SlideFragmentActivity extends BMCSlideFragmentActivity implements View.OnClickListener {

	private final String TAG = "SlideFragmentActivity";

	/**
	 * Last EXTRA_DATA string from a data broadcast; static because the static bleReceiver writes
	 * it.
	 */
	static String receivedData;
	/**
	 * Set in initApiClient once the permission step is through, and used by requestNoticePopup,
	 * which therefore only runs after it.
	 */
	RetroClient retroClient;
	private Animation fadeAnimation;

	private RelativeLayout dialogLayout;

	public RelativeLayout getDialogLayout() {
		return dialogLayout;
	}

	/**
	 * Translucent black layer built in setupBackgroundViews, drawn over backgroundImage inside
	 * overlayContainer.
	 */
	private ImageView dimOverlay;

	public ImageView getDimOverlay() {
		return dimOverlay;
	}

	/**
	 * Fills contentLayout with the bg_image drawable beneath the dim layer.
	 */
	private ImageView backgroundImage;

	public ImageView getBackgroundImage() {
		return backgroundImage;
	}

	private RelativeLayout overlayContainer;
	/**
	 * Root that setupBackgroundViews adds to the window; it also receives the notice view in
	 * showNoticeDialog and loses it again in onClick.
	 */
	RelativeLayout contentLayout;

	/**
	 * Inflated notice view, kept so onClick can remove exactly that view from contentLayout.
	 */
	RelativeLayout noticeLayout;

	/**
	 * Non-null only while the permission explanation page is on screen; permissionGranted checks
	 * it to know whether there is a view to remove.
	 */
	private WebView permissionWebView = null;

	int count = 0;
	/**
	 * Becomes true in onCreate right after the superclass has run.
	 */
	public boolean created = false;

	/** 필요한 권한이 모두 허용되었는지 확인 */
	private boolean hasPermissions(Context context, String... permissions) {
		// Below Android M permissions are granted at install time, so the check is skipped and
		// true comes back; a null context or permission array also yields true. Otherwise the
		// first permission not granted ends the loop with false, e.g. two permissions with the
		// second denied gives false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Name of the page-side function that every Bluetooth result is delivered to; static so the
	 * static receiver and service connection can read it.
	 */
	private static String callbackName;

	public static void setCallbackName(String value) {
		callbackName = value;
	}

	public static String getCallbackName() {
		return callbackName;
	}

	/**
	 * Plugin channel used together with callbackName for every Bluetooth result; the adapter
	 * on/off branches of bleReceiver skip delivery while it is null.
	 */
	private static ResultCallback callbackPlugin;

	public static void setCallbackPlugin(ResultCallback value) {
		callbackPlugin = value;
	}

	public static ResultCallback getCallbackPlugin() {
		return callbackPlugin;
	}

	/**
	 * requestWindowFeature has to precede super.onCreate and setContentView, because window
	 * features cannot be requested once content is added. The method then builds the background
	 * views, may open device registration, and either shows the permission page or goes straight
	 * to permissionGranted.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		created = true;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// setGlobalSetting throws SecurityException unless the app is the device owner; catching
		// it lets startup go on when it is not.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName mComponentName = new ComponentName(this, SlideFragmentActivity.class);
				mDevicePolicyManager.setGlobalSetting(mComponentName, "wifi_device_owner_configs_lockdown", "1");
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		// The layout is looked up by name and has to contain content_frame, used by
		// startMainFragment, and the log viewer menu ids used by setupLogViewerMenu.
		setContentView(ResourceUtil.getLayoutId(getApplicationContext(), "activity_slide_fragment"));

		/** contentLayout이 아직 생성되지 않은 경우 생성 */
		if (!Init.contentLayoutCreated) {
			// onCreate runs on the UI thread, where runOnUiThread executes the Runnable at once,
			// so contentLayout exists before setupBackgroundViews adds it to the window.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contentLayout = new RelativeLayout(getApplicationContext());
					contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			});
		}
		setupBackgroundViews();

		// Called after the views are built; the registration screen opens on top while this
		// activity keeps initializing underneath.
		openDeviceRegist();

		// Only a device that lacks a permission and has the saved locale ko_KR sees the HTML
		// explanation page; any other locale, all permissions granted, or Android below M goes
		// straight to permissionGranted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasPermissions(this, MainFragment.REQUIRED_PERMISSIONS)) {
				SharedPreferences localePref = getSharedPreferences("localePref", MODE_PRIVATE);
				String locale = localePref.getString("locale", "");
				if (locale.equalsIgnoreCase("ko_KR")) {
					permissionWebView = new WebView(this);
					permissionWebView.setBackgroundColor(Color.TRANSPARENT);
					permissionWebView.setWebViewClient(new WebViewClient());
					// JavaScript must be on for the page to call Android.permissionGranted or
					// Android.permissionDenied, the two JavascriptInterface methods of this class.
					permissionWebView.getSettings().setJavaScriptEnabled(true);
					permissionWebView.addJavascriptInterface(this, "Android"); // 자바스크립트 연결이름 설정
					permissionWebView.loadUrl("file:///android_asset/permission/html/POP_DEV_KR.html");
					// Added on top of the existing content, so the page covers the background
					// until one of its buttons is pressed.
					addContentView(permissionWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				} else {
					permissionGranted();
				}
			} else {
				permissionGranted();
			}
		} else {
			permissionGranted();
		}

	}

	/** 단말 등록 모드에서 등록되지 않은 단말은 등록 화면을 먼저 띄운다 (시작할 때와 재시작할 때) */
	private void openDeviceRegist() {
		if (BMCManager.getInstance().getDataStore().isDeviceRegistMode() && !DeviceRegistUtil.isDeviceRegistered()) {
			startActivity(new Intent(this, DeviceRegistActivity.class));
		}
	}

	@Override
	public void restartApp() {
		super.restartApp();
		openDeviceRegist();
	}

	/**
	 * Builds the three-layer backdrop: contentLayout holds backgroundImage, then overlayContainer
	 * with dimOverlay on top, all filling the parent. The sizes computed from the drawable and the
	 * display metrics are only logged; the image view itself is laid out MATCH_PARENT.
	 */
	private void setupBackgroundViews() {
		backgroundImage = new ImageView(this);
		overlayContainer = new RelativeLayout(this);
		dimOverlay = new ImageView(this);

		Drawable myDrawable = getResources().getDrawable(R.drawable.bg_image);
		int imageHeigth = myDrawable.getIntrinsicHeight();
		int imageWidth = myDrawable.getIntrinsicWidth();
		AppLogger.debug("imageHeigth", String.valueOf(imageHeigth));
		AppLogger.debug("imageWidth", String.valueOf(imageWidth));

		// 디스플레이 가로,세로 구하기
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int displayWidth = displayMetrics.heightPixels;
		int displayHeight = displayMetrics.widthPixels;
		AppLogger.debug("displayWidth", String.valueOf(displayWidth));
		AppLogger.debug("displayHeight", String.valueOf(displayHeight));
		int imageViewWidth = (imageHeigth * displayWidth) / displayHeight;
		int imageViewHeight = (displayHeight * imageViewWidth) / displayWidth;
		AppLogger.debug("imageViewWidth", String.valueOf(imageViewWidth));
		AppLogger.debug("imageViewHeight", String.valueOf(imageViewHeight));

		backgroundImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		backgroundImage.setBackgroundResource(R.drawable.bg_image);
		overlayContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dimOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The colour is black with alpha 0x99, i.e. 153 of 255 or about 60 percent opacity, which
		// darkens the image behind it.
		dimOverlay.setBackgroundColor(Color.parseColor("#99000000"));
		// addContentView places contentLayout next to the layout set by setContentView instead of
		// replacing it.
		addContentView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		contentLayout.addView(backgroundImage);
		contentLayout.addView(overlayContainer);
		overlayContainer.addView(dimOverlay);
		contentLayout.setAnimation(fadeAnimation);
	}

	/**
	 * Called from the permission page's script; ends the app through the superclass exitApp
	 * without starting any fragment.
	 */
	@JavascriptInterface
	public void permissionDenied() {
		super.exitApp();
	}

	/**
	 * Reached either from the permission page's script or directly from onCreate. The WebView
	 * removal is posted to the UI thread because script calls arrive on another thread, and the
	 * field is cleared inside that Runnable so a later call finds nothing to remove.
	 */
	@JavascriptInterface
	public void permissionGranted() {
		if (permissionWebView != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((ViewManager) permissionWebView.getParent()).removeView(permissionWebView);
					permissionWebView = null;
				}
			});
		}
		// Runs on the calling thread right away, possibly before the posted removal has run.
		initApiClient();
	}

	/**
	 * Creates the API client; then only the dev and release build types check the server for a
	 * notice, while any other build type opens the main page at once.
	 */
	private void initApiClient() {
		retroClient = RetroClient.getInstance(SlideFragmentActivity.this).createBaseApi();
		if (BMCInit.buildType.equals("dev") || BMCInit.buildType.equals("release")) {
			requestNoticePopup();
		} else {
			// the page's script calls permissionGranted on its own thread; fragments change on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startMainFragment();
				}
			});
		}
	}

	/**
	 * Loads the CWIG0104 request template from assets, puts appKey and cntryId into its body and
	 * posts it. A success hands the reply to showNoticePopup; a failure only shows the network
	 * error dialog, so the main fragment is not started on that path.
	 */
	private void requestNoticePopup() {
		JSONObject message = new JSONObject();
		JSONObject body = null;
		try {
			message = AssetUtil.readJson(getApplicationContext(), "json/CWIG0104.json").getJSONObject("message");
			body = message.getJSONObject("body");
			body.put("appKey", "YOUR_APP_KEY");
			body.put("cntryId", Init.countryCode);
			AppLogger.debug("SlideFragmentActivity", "checkNoticePopupAddValue()--" + message.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		retroClient.checkNoticePopup(message.toString(), new ResponsCallback() {
			@Override
			public void onSuccess(Object result) {
				Log.d("result onSuccess>>>>>", String.valueOf(result));
				showNoticePopup(result);
			}

			@Override
			public void onFail(final String msg) {
				Log.d("result onFail>>>>", String.valueOf(msg));
				showNetworkErrorDialog();
			}
		});
	}

	/**
	 * Taken from the notice's skipYn: true means closing the notice finishes the activity instead
	 * of opening the main page.
	 */
	private boolean finishOnClose = false;

	/**
	 * Serializes the reply with Gson and reparses it as JSON to read the body fields; showYn and
	 * skipYn compare case-insensitively with y. Example: showYn Y and skipYn N shows the notice
	 * with finishOnClose true, while showYn N skips the notice and opens the main page. title,
	 * contents and showYn must be present, and skipYn too when the notice shows; btnOk may be
	 * absent and then becomes an empty string.
	 */
	private void showNoticePopup(Object result) {
		String title, contents, okBtn, skipYn, showYn;
		try {
			Gson gson = new Gson();
			String message = gson.toJson(result);
			JSONObject json = new JSONObject(message);
			JSONObject body = json.getJSONObject("body");
			showYn = body.getString("showYn");
			title = body.getString("title");
			contents = body.getString("contents");
			if (body.has("btnOk")) {
				okBtn = body.getString("btnOk");
			} else {
				okBtn = "";
			}
			if (showYn.equalsIgnoreCase("y")) {
				skipYn = body.getString("skipYn");
				if (skipYn.equalsIgnoreCase("y")) {
					finishOnClose = false;
				} else {
					finishOnClose = true;
				}
				showNoticeDialog(title, contents, okBtn);
			} else {
				startMainFragment();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// a reply without its fields has no notice to show
			startMainFragment();
		}
	}

	/**
	 * Inflates the notice layout into contentLayout, fills in its texts and wires both its buttons
	 * to onClick. An empty title hides the title view, and an empty button label falls back to the
	 * txt_ok string.
	 */
	private void showNoticeDialog(String title, String contents, String okBtn) {
		try {
			LayoutInflater inflater = LayoutInflater.from(this);
			noticeLayout = (RelativeLayout) inflater.inflate(R.layout.noticeview, null);
			noticeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			contentLayout.addView(noticeLayout);
			final Button btnPopupExit = (Button) noticeLayout.findViewById(R.id.btnPopupExit);
			TextView ok = (TextView) noticeLayout.findViewById(R.id.tv_dialog_edit_ok);

			// These lookups go through the activity and find the notice's views only because
			// noticeLayout was already added to contentLayout, which is part of the window.
			TextView titlePop = (TextView) findViewById(R.id.tv_dialog_edit_title);
			TextView contentsPop = (TextView) findViewById(R.id.tv_dialog_edit_contents);
			TextView btnNm = (TextView) findViewById(R.id.tv_dialog_edit_ok);
			LinearLayout btnPopupExitLayout = (LinearLayout) findViewById(R.id.btnPopupExitLayout);
			Button btn = (Button) findViewById(R.id.btnPopupExit);
			if (title.equalsIgnoreCase("")) {
				titlePop.setVisibility(View.GONE);
			} else {
				titlePop.setText(title);
			}
			if (okBtn.equalsIgnoreCase("")) {
				btnNm.setText(getString(ResourceUtil.getStringId(SlideFragmentActivity.this, "txt_ok")));
			} else {
				btnNm.setText(okBtn);
			}
			contentsPop.setText(contents);
			ok.setOnClickListener(this);
			btnPopupExit.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces content_frame with a MainFragment for the index page, whose ready callback is
	 * onReady, and forwards external_callback and external_data from the launching intent, which
	 * are null when the intent lacks them. commitNowAllowingStateLoss applies the transaction at
	 * once and does not throw if state was already saved. The fragment is then appended to
	 * BMCInit's list, whose last element the resume and back handlers treat as the top page.
	 */
	private void startMainFragment() {
		try {
			Intent intent = getIntent();
			MainFragment bmcFragment = new MainFragment();
			Bundle args = new Bundle();
			args.putString("orientation", "portrait");
			args.putString("page_name", "index");
			args.putString("callback", "onReady");
			args.putString("data", "");
			args.putString("dataKey", "");
			args.putString("external_callback", intent.getStringExtra("external_callback"));
			args.putString("external_data", intent.getStringExtra("external_data"));
			bmcFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(ResourceUtil.getViewId(getApplicationContext(), "content_frame"), bmcFragment, "center").commitNowAllowingStateLoss();
			BMCInit.addFragment(bmcFragment);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted to the UI thread so it can be called from any thread; the dialog shows the
	 * connect_network_error text with one OK button.
	 */
	public void showNetworkErrorDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SingleButtonDialog dialog = new SingleButtonDialog(SlideFragmentActivity.this, "", getString(ResourceUtil.getStringId(SlideFragmentActivity.this, "connect_network_error")),
						getString(ResourceUtil.getStringId(SlideFragmentActivity.this, "txt_ok")), "ok");
				dialog.show();
			}
		});
	}

	private RelativeLayout logViewerMenu;
	private ImageButton recordButton;
	private ImageButton clearLogButton;
	private ImageButton showLogViewerButton;
	private ConnectivityReceiver connectionReceiver;

	/**
	 * Created on the first request and reused afterwards, so every caller gets the same receiver
	 * for this activity.
	 */
	public ConnectivityReceiver getConnectionReceiver() {
		if (connectionReceiver == null) {
			connectionReceiver = new ConnectivityReceiver(this);
		}
		return connectionReceiver;
	}

	/**
	 * The first call looks up the menu views and attaches their listeners; later calls, made on
	 * every onResumeFragments, skip that and only refresh visibility from the data store setting.
	 */
	public void setupLogViewerMenu() {
		if (logViewerMenu == null) {
			logViewerMenu = (RelativeLayout) findViewById(ResourceUtil.getViewId(SlideFragmentActivity.this, "ll_log_viewer_menu_wrapper"));

			recordButton = (ImageButton) findViewById(ResourceUtil.getViewId(SlideFragmentActivity.this, "ib_record_and_stop_logging"));
			// The record icon starts in line with AppLogger.buffering: stop while buffering,
			// record otherwise. setBackground exists only from Jelly Bean on, hence the older
			// setBackgroundDrawable branch.
			if (AppLogger.buffering) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					recordButton.setBackground(getResources().getDrawable(ResourceUtil.getDrawableId(SlideFragmentActivity.this, "img_log_btn_stop")));
				} else {
					recordButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(SlideFragmentActivity.this, "img_log_btn_stop")));
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					recordButton.setBackground(getResources().getDrawable(ResourceUtil.getDrawableId(SlideFragmentActivity.this, "img_log_btn_record")));
				} else {
					recordButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(SlideFragmentActivity.this, "img_log_btn_record")));
				}
			}
			recordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Flips the global buffering flag, then shows the icon and toast for
							// the new state; e.g. buffering false becomes true, giving the stop
							// icon and the logging-start message.
							AppLogger.buffering = !AppLogger.buffering;
							if (AppLogger.buffering) {
								SlideFragmentActivity.this.recordButton.setBackground(SlideFragmentActivity.this.getResources().getDrawable(ResourceUtil.getDrawableId(SlideFragmentActivity.this, "img_log_btn_stop")));
								Toast.makeText(SlideFragmentActivity.this, SlideFragmentActivity.this.getString(ResourceUtil.getStringId(SlideFragmentActivity.this, "txt_logging_start")),
										Toast.LENGTH_SHORT).show();
							} else {
								SlideFragmentActivity.this.recordButton.setBackground(SlideFragmentActivity.this.getResources().getDrawable(ResourceUtil.getDrawableId(SlideFragmentActivity.this, "img_log_btn_record")));
								Toast.makeText(SlideFragmentActivity.this, SlideFragmentActivity.this.getString(ResourceUtil.getStringId(SlideFragmentActivity.this, "txt_logging_end")), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			clearLogButton = (ImageButton) findViewById(ResourceUtil.getViewId(SlideFragmentActivity.this, "ib_clear_log"));
			clearLogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting from 0 to the current length empties the shared log buffer in place
					// rather than replacing the object.
					AppLogger.logBuffer.delete(0, AppLogger.logBuffer.length());
					Toast.makeText(SlideFragmentActivity.this, SlideFragmentActivity.this.getString(ResourceUtil.getStringId(SlideFragmentActivity.this, "txt_log_delete")), Toast.LENGTH_SHORT).show();
				}
			});
			showLogViewerButton = (ImageButton) findViewById(ResourceUtil.getViewId(SlideFragmentActivity.this, "ib_show_log_viewer"));
			showLogViewerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SlideFragmentActivity.this, LogViewerActivity.class);
					SlideFragmentActivity.this.startActivity(intent);
				}
			});
		}
		// Read on every call, so a changed setting shows on the next resume; INVISIBLE keeps the
		// menu's space in the layout, unlike GONE.
		logViewerVisible = BMCManager.getInstance().getDataStore().isLogViewerEnabled();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (logViewerVisible) {
					logViewerMenu.setVisibility(View.VISIBLE);
				} else {
					logViewerMenu.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	private boolean logViewerVisible = false;

	/**
	 * Picks one target for the resume event: an open left drawer page first, then an open right
	 * drawer page, else the last fragment in BMCInit's list. For the drawers and for a pending
	 * resume, the manager is pointed at that WebView and, if it has loaded, MStorage and FStorage
	 * are pushed into the page before onResume fires, so the page reads current settings. The log
	 * viewer menu is refreshed afterwards in every case.
	 */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppLogger.debug("SlideFragmentActivity", "onResumeFragments() called!!!!!!!!!");

		if (leftWebView != null && leftOpened) {
			try {
				BMCManager manager = BMCManager.getInstance();
				manager.setActivity(null);
				manager.setSideWebView(null);
				manager.setWebView(leftWebView);
				if (leftWebView.isLoaded()) {
					AppLogger.info(TAG, "================================== javascript:bizMOB.MStorage = " + JsonUtil.mapToJson(manager.getAllSettings()).toString());
					AppLogger.info(TAG, "================================== javascript:bizMOB.FStorage = " + JsonUtil.preferencesToJson(manager.getPreferences()));
					leftWebView.loadUrl("javascript:bizMOB.MStorage = " + JsonUtil.mapToJson(manager.getAllSettings()).toString());
					leftWebView.loadUrl("javascript:bizMOB.FStorage = " + JsonUtil.preferencesToJson(manager.getPreferences()));
					leftWebView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
					AppLogger.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (rightWebView != null && rightOpened) {
			try {
				BMCManager manager = BMCManager.getInstance();
				manager.setActivity(null);
				manager.setSideWebView(null);
				manager.setWebView(rightWebView);
				if (rightWebView.isLoaded()) {
					AppLogger.info(TAG, "================================== javascript:bizMOB.MStorage = " + JsonUtil.mapToJson(manager.getAllSettings()).toString());
					AppLogger.info(TAG, "================================== javascript:bizMOB.FStorage = " + JsonUtil.preferencesToJson(manager.getPreferences()));
					rightWebView.loadUrl("javascript:bizMOB.MStorage = " + JsonUtil.mapToJson(manager.getAllSettings()).toString());
					rightWebView.loadUrl("javascript:bizMOB.FStorage = " + JsonUtil.preferencesToJson(manager.getPreferences()));
					rightWebView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
					AppLogger.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ArrayList<BMCFragment> activities = BMCInit.getFragments();
			if (activities.size() > 0) {
				BMCFragment bmcFragment = activities.get(activities.size() - 1);
				if (bmcFragment instanceof WebFragment) {
					WebFragment webFragment = (WebFragment) bmcFragment;
					// A fragment with its own fragmentWebView gets only the bare onResume event;
					// no storage is resent to it.
					if (webFragment.hasWebView == true) {
						if (webFragment.fragmentWebView != null) {
							webFragment.fragmentWebView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
							AppLogger.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
						}
					} else {
						// resumePending and pendingResumeMessage are public statics; when the flag
						// is set it is consumed once here, cleared before use, and the message
						// reset afterwards, so the following resume takes the normal path.
						if (resumePending) {
							resumePending = false;
							try {
								BMCManager manager = BMCManager.getInstance();
								manager.setActivity(null);
								manager.setSideWebView(null);
								manager.setFragment(webFragment);
								manager.setWebView(webFragment.webView);
								if (webFragment.webView.isLoaded()) {
									AppLogger.info("BMCWebFragment", "================================== javascript:bizMOB.MStorage = " + JsonUtil.mapToJson(manager.getAllSettings()).toString());
									AppLogger.info("BMCWebFragment", "================================== javascript:bizMOB.FStorage = " + JsonUtil.preferencesToJson(manager.getPreferences()));
									webFragment.webView.loadUrl("javascript:bizMOB.MStorage = " + JsonUtil.mapToJson(manager.getAllSettings()).toString());
									webFragment.webView.loadUrl("javascript:bizMOB.FStorage = " + JsonUtil.preferencesToJson(manager.getPreferences()));
									// pendingResumeMessage is pasted raw into the script, so it
									// has to be a JavaScript object literal; e.g. {code:1} yields
									// message:{code:1}.
									webFragment.webView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:" + pendingResumeMessage + "});");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							pendingResumeMessage = "";
						} else {
							// 일반적인 상황
							webFragment.syncStorageAndResume();
						}
					}
				} else if (bmcFragment instanceof InternalFragment) {
					InternalFragment internalFragment = (InternalFragment) bmcFragment;
					if (internalFragment.hasWebView == true) {
						if (internalFragment.fragmentWebView != null) {
							internalFragment.fragmentWebView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
							AppLogger.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
						}
					} else {
						internalFragment.syncStorageAndResume();
					}
				} else {
					AppLogger.debug(TAG, "Please cast a prefer type of class for the bmcFragment, See the line 94 on com.galvetia.bizmob.view.SlideFragmentActivity ");
				}
			}
		}

		setupLogViewerMenu();

	}

	/**
	 * Characteristic found in storeGattServices whose UUID matches BleUuidNames.writeUuid; null
	 * until services have been discovered.
	 */
	public static BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * Characteristic matching BleUuidNames.notifyUuid, for which notifications are switched on
	 * during discovery.
	 */
	public static BluetoothGattCharacteristic notifyCharacteristic;
	public static JSONObject resultJson = new JSONObject();
	private static ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicsPerService = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * Parallel to characteristicInfoPerService and characteristicsPerService: entry i of each list
	 * belongs to the same service.
	 */
	public static ArrayList<HashMap<String, String>> serviceInfoList = new ArrayList<HashMap<String, String>>();
	public static ArrayList<ArrayList<HashMap<String, String>>> characteristicInfoPerService = new ArrayList<ArrayList<HashMap<String, String>>>();

	/**
	 * Appends one name and UUID map per service and, in the same order, that service's
	 * characteristics and their name and UUID maps; names fall back to Unknown service or Unknown
	 * characteristic when BleUuidNames has none. The lists are only appended to here, so each
	 * discovery adds after earlier entries. bleService has to be set, because a notify match calls
	 * into it.
	 */
	@SuppressLint("LongLogTag")
	private static void storeGattServices(List<BluetoothGattService> supportedGattServices) {
		Log.e("supportedGattServices==>", String.valueOf(supportedGattServices));
		for (BluetoothGattService service : supportedGattServices) {
			HashMap<String, String> serviceInfo = new HashMap<String, String>();
			String serviceUUIDString = service.getUuid().toString();
			serviceInfo.put("NAME", BleUuidNames.lookupName(serviceUUIDString, "Unknown service"));
			serviceInfo.put("UUID", serviceUUIDString);
			serviceInfoList.add(serviceInfo);

			ArrayList<HashMap<String, String>> characteristicInfoList = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> characteristicsList = new ArrayList<BluetoothGattCharacteristic>();
			for (BluetoothGattCharacteristic characteristic : characteristics) {
				characteristicsList.add(characteristic);
				HashMap<String, String> characteristicInfo = new HashMap<String, String>();
				String characteristicUUIDString = characteristic.getUuid().toString();
				characteristicInfo.put("NAME", BleUuidNames.lookupName(characteristicUUIDString, "Unknown characteristic"));
				characteristicInfo.put("UUID", characteristicUUIDString);
				characteristicInfoList.add(characteristicInfo);

				// Compared case-insensitively, so an upper-case constant still matches the
				// lower-case form that UUID.toString returns.
				if (characteristicUUIDString.equalsIgnoreCase(BleUuidNames.notifyUuid)) {
					notifyCharacteristic = characteristic;
					final int charaProp = notifyCharacteristic.getProperties();
					if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						bleService.setCharacteristicNotification(notifyCharacteristic, true);
						bleService.enableNotifications();
					}
				} else if (characteristicUUIDString.equalsIgnoreCase(BleUuidNames.writeUuid)) {
					writeCharacteristic = characteristic;
				}
			}
			characteristicsPerService.add(characteristicsList);
			characteristicInfoPerService.add(characteristicInfoList);
		}
	}

	public boolean isPending = false;
	public boolean isReady = false;
	public boolean isRetrying = false;
	public boolean isSkipped = false;

	public boolean isNoticeHandled = false;

	/**
	 * Set in onServiceConnected and reset to null in onServiceDisconnected; the discovery branch
	 * of bleReceiver reads services through it.
	 */
	public static BluetoothLeService bleService;

	/**
	 * When true, the next onResumeFragments delivers pendingResumeMessage with onResume to a top
	 * WebFragment that has no fragmentWebView of its own.
	 */
	public static boolean resumePending;

	public static String pendingResumeMessage = "";

	/**
	 * Static receiver that turns broadcasts into JSON results for the plugin callback: adapter
	 * on/off gives phone_status, GATT connect and disconnect give status, service discovery fills
	 * the static GATT tables, and data arrival passes the payload on. Every result carries result
	 * true and goes to the single callbackName.
	 */
	public static BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.e("mGattReceiver ==>", action);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				Log.e("상태", String.valueOf(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)));
				int blueToothStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

				JSONObject resultJson = new JSONObject();

				// Only STATE_ON and STATE_OFF are reported; the turning-on and turning-off states,
				// and the -1 default for a missing extra, fall through with nothing sent.
				switch (blueToothStatus) {
				case BluetoothAdapter.STATE_ON:
					if (getCallbackPlugin() != null) {
						try {
							resultJson.put("result", true);
							resultJson.put("phone_status", "ble_on");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AppLogger.error("getBleCheckCallback===>", getCallbackName());
						getCallbackPlugin().deliver("callback", getCallbackName(), resultJson);
					}

					break;
				case BluetoothAdapter.STATE_OFF:
					if (getCallbackPlugin() != null) {
						try {
							resultJson.put("result", true);
							resultJson.put("phone_status", "ble_off");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AppLogger.error("getBleCheckCallback===>", getCallbackName());
						getCallbackPlugin().deliver("callback", getCallbackName(), resultJson);
					}
					break;
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.e("연결상태 ==>", "연결됨!!!!");
				JSONObject resultJson = new JSONObject();
				try {
					resultJson.put("result", true);
					resultJson.put("status", "ble_device_connect");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getCallbackPlugin().deliver("callback", getCallbackName(), resultJson);
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.e("연결상태 ==>", "연결 해제!!!!");
				JSONObject resultJson = new JSONObject();
				try {
					resultJson.put("result", true);
					resultJson.put("status", "ble_device_disconnect");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getCallbackPlugin().deliver("callback", getCallbackName(), resultJson);
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e("action=====>", "기계내부 사용가능 서비스 발견!!");
				Log.e("action=====>", String.valueOf(bleService.getSupportedGattServices()));
				// Discovery sends no callback; it only records services and characteristics and
				// enables notifications.
				storeGattServices(bleService.getSupportedGattServices());

			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				Log.e("action=====>", "기계에서 응답받기");
				Log.e(" 응답받는 데이터=====>", intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
				JSONObject resultJson = new JSONObject();
				receivedData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				String bleData = "";
				String bleHexData = "";
				try {
					resultJson.put("result", true);
					// The payload is split at the first newline: text before it goes to ble_data
					// and the rest to ble_hex_data. Example: OK, newline, 4F 4B gives ble_data OK
					// and ble_hex_data 4F 4B; without a newline the whole string becomes ble_data
					// and ble_hex_data stays empty.
					if (receivedData.indexOf("\n") > -1) {
						int idx = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA").indexOf("\n");
						bleData = receivedData.substring(0, idx);
						bleHexData = receivedData.substring(idx + 1);

					} else {
						bleData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

					}
					resultJson.put("ble_data", bleData);
					resultJson.put("ble_hex_data", bleHexData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getCallbackPlugin().deliver("callback", getCallbackName(), resultJson);
			}
		}
	};

	// Code to manage Service lifecycle.
	public static ServiceConnection bleServiceConnection = new ServiceConnection() {

		// Takes the service from the local binder, then reports the outcome of initialize(): false
		// gives result false with status service_error, true gives result true with status
		// service_start.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.e("onServiceConnected==>", "서비스가 연결됐다!");
			JSONObject resultJson = new JSONObject();
			bleService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!bleService.initialize()) {
				Log.e("TAG", "Unable to initialize Bluetooth");
				Log.e("TAG", "Unable to initialize Bluetooth finish();");
				try {
					resultJson.put("result", false);
					resultJson.put("status", "service_error");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getCallbackPlugin().deliver("callback", getCallbackName(), resultJson);

			} else {
				try {
					resultJson.put("result", true);
					resultJson.put("status", "service_start");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getCallbackPlugin().deliver("callback", getCallbackName(), resultJson);
			}
		}

		// Clearing bleService marks the service as gone; only a new connection sets it again.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.e("onServDisconnected==>", "onServiceDisconnected");
			bleService = null;
		}
	};

	/** bleReceiver is registered at the first onResume and stays until onDestroy. */
	private boolean bleReceiverRegistered = false;

	/**
	 * The flag makes registration happen once per activity although onResume runs on every return
	 * to the foreground; if registration throws, the flag stays false and the next resume tries
	 * again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (!bleReceiverRegistered) {
				Log.d("action >>>>>", "블루투스 기기 리시버 등록!!!!");
				registerReceiver(bleReceiver, createBleIntentFilter());
				bleReceiverRegistered = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the five actions bleReceiver handles; the custom action strings must match the ones
	 * compared in onReceive exactly.
	 */
	private static IntentFilter createBleIntentFilter() {
		final IntentFilter bleActionFilter = new IntentFilter();
		bleActionFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		bleActionFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		bleActionFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		bleActionFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		bleActionFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return bleActionFilter;
	}

	/**
	 * With no registered fragments the activity finishes. With one, back always goes to that page
	 * as onBackButton, leaving the decision to the page. With more, an open drawer closes first;
	 * otherwise the top fragment's flags choose between sending onBackButton to a page and the
	 * default back handling.
	 */
	@Override
	public void onBackPressed() {
		if (BMCInit.getFragments().size() == 0) {
			finish();
		} else if (BMCInit.getFragments().size() == 1) {
			runOnUiThread(new Runnable() {
				public void run() {
					final ArrayList<BMCFragment> activities = BMCInit.getFragments();
					AppLogger.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}}); 로그!!");
					activities.get(activities.size() - 1).webView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
					return;
				}
			});
		} else {
			if (leftView != null && drawerLayout.isDrawerOpen(leftView)) {
				drawerLayout.closeDrawer(leftView);
			} else if (rightView != null && drawerLayout.isDrawerOpen(rightView)) {
				drawerLayout.closeDrawer(rightView);
			} else {
				final ArrayList<BMCFragment> activities = BMCInit.getFragments();
				BMCFragment lastFragment = activities.get(activities.size() - 1);
				// This branch differs from the one below in a single case: a fragment with its own
				// WebView that does not handle back in the page also gets closeFragment after the
				// default back handling.
				if (lastFragment.hasBackHandler) {
					if (lastFragment.hasWebView) {
						// handleBackInPage sends the event to the fragment's own fragmentWebView,
						// whereas hasWebBackHandler sends it to the main webView.
						if (lastFragment.handleBackInPage) {
							runOnUiThread(new Runnable() {
								public void run() {
									AppLogger.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
									activities.get(activities.size() - 1).fragmentWebView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
									return;
								}
							});
						} else {
							super.onBackPressed();
							((MainFragment) lastFragment).closeFragment();
						}
					} else if (lastFragment.hasWebBackHandler) {
						runOnUiThread(new Runnable() {
							public void run() {
								AppLogger.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
								activities.get(activities.size() - 1).webView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
								return;
							}
						});
					} else {
						super.onBackPressed();
					}
				} else {
					if (lastFragment.hasWebView) {
						if (lastFragment.handleBackInPage) {
							runOnUiThread(new Runnable() {
								public void run() {
									AppLogger.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
									activities.get(activities.size() - 1).fragmentWebView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
									return;
								}
							});
						} else {
							super.onBackPressed();
						}
					} else if (lastFragment.hasWebBackHandler) {
						runOnUiThread(new Runnable() {
							public void run() {
								AppLogger.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
								activities.get(activities.size() - 1).webView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
								return;
							}
						});
					} else {
						super.onBackPressed();
					}
				}
			}
			return;
		}
	}

	/**
	 * With at least one fragment the superclass handles the touch; before any fragment exists the
	 * event goes straight to the window callback, skipping that handling.
	 */
	@Override
	public boolean handleWindowEvent(Window.Callback callback, MotionEvent event) {
		AppLogger.debug("SlideFragmentActivity", "dispatchTouchEvent() called");
		if (BMCInit.fragments.size() > 0) {
			return super.handleWindowEvent(callback, event);
		}
		return callback.dispatchTouchEvent(event);
	}

	/**
	 * Intents with a mode extra are NFC intents: read and readWrite go to handleReadIntent, write
	 * and writeRead to handleWriteIntent, each after NfcManager is bound to the visible fragment.
	 * Any other mode value does nothing, and intents without mode reach the superclass.
	 * Exceptions, including a null mode string, are printed and dropped.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			try {
				intent.getBooleanExtra("session_timeout", false);
				if (intent.hasExtra("mode")) {
					AppLogger.debug("mode===>", String.valueOf(intent.getStringExtra("mode")));
					if (intent.getExtras().getString("mode").equalsIgnoreCase("read")) {
						AppLogger.debug("mode read===>", "read");
						NfcManager.getInstance(getVisibleFragment());
						NfcManager.handleReadIntent(intent);
					} else if (intent.getExtras().getString("mode").equalsIgnoreCase("readWrite")) {
						AppLogger.debug("mode readWrite===>", "readWrite");
						NfcManager.getInstance(getVisibleFragment());
						NfcManager.handleReadIntent(intent);
					} else if (intent.getExtras().getString("mode").equalsIgnoreCase("write")) {
						NfcManager.getInstance(getVisibleFragment());
						NfcManager.handleWriteIntent(intent);
					} else if (intent.getExtras().getString("mode").equalsIgnoreCase("writeRead")) {
						AppLogger.debug("mode readWrite===>", "writeRead");
						NfcManager.getInstance(getVisibleFragment());
						NfcManager.handleWriteIntent(intent);
					}
				} else {
					super.onNewIntent(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the first fragment the support manager reports as visible, cast to BMCFragment, or
	 * null when none is visible or the list is null; every visible fragment here must therefore be
	 * a BMCFragment.
	 */
	public BMCFragment getVisibleFragment() {
		Log.d("devlog", "getVisibleFragment()");

		List<Fragment> fragments = getSupportFragmentManager().getFragments();

		/** 프래그먼트 목록이 null일 때 NPE 방지 */
		if (fragments != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				AppLogger.debug("fragment==>", String.valueOf(fragment));
				AppLogger.debug("getSupportFragmentManager().getFragments()==>", String.valueOf(getSupportFragmentManager().getFragments()));
				if (fragment.isVisible())
					return (BMCFragment) fragment;
			}
		}
		return null;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
	 * as when registration in onResume failed; the catch lets destruction go on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(bleReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both notice buttons end here. When skipYn was not y the activity finishes; otherwise the
	 * notice view is removed and the main page starts.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_dialog_edit_ok || v.getId() == R.id.btnPopupExit) {
			if (finishOnClose) {
				finish();
			} else {
				contentLayout.removeView(noticeLayout);
				startMainFragment();
			}
		}
	}

	/**
	 * Static so it can be called without an activity reference; it fires onResume with the given
	 * payload only when the top fragment is a WebFragment, inserting the string raw as the message
	 * value. Unlike onResumeFragments, it does not resend MStorage or FStorage.
	 */
	public static void sendOnResumeCallback(String pendingOnResumeCallback) {
		final ArrayList<BMCFragment> activities = BMCInit.getFragments();
		if (activities.size() > 0) {
			BMCFragment lastFragment = activities.get(activities.size() - 1);
			if (lastFragment instanceof WebFragment) {
				WebFragment webFragment = (WebFragment) lastFragment;
				AppLogger.debug("OnResume callback!", "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:" + pendingOnResumeCallback + "});");
				webFragment.webView.loadUrl("javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:" + pendingOnResumeCallback + "});");
			}
		}

	}

}
