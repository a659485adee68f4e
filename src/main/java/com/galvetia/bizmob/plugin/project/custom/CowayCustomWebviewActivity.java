/*
 * Hosts a single WebView for an order flow and returns a "close" result to whoever started the
 * activity. onCreate binds the views, pads the content below the status bar, and registers a
 * network-state plugin callback that shows a retry dialog when the network type is "none". It then
 * loads the "url" extra, and the "orderNoStatus" extra picks the initial title.
 * CustomWebViewClient sends intent, market and one tel: URL out to other apps and loads every
 * other URL in place. On each finished page it records currentUrl, retitles the bar by URL, and
 * finishes when the closing page is reached. The back key and the toolbar back icon step through
 * web history before finishing.
 */
package com.galvetia.bizmob.plugin.project.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.coway.iocare.R;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.plugin.project.dialog.TwoButtonDialog;
import com.galvetia.bizmob.core.util.ConnectivityReceiver;
import com.tsengvn.typekit.TypekitContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class CowayCustomWebviewActivity extends Activity {

    @BindView(R.id.wv_tansan_order)
    WebView mWvTansanOrder;
    @BindView(R.id.tv_actionbar_title)
    TextView mTvActionbarTitle;
    @BindView(R.id.iv_actionbar_back)
    ImageView mIvActionbarBack;
    @BindView(R.id.activity_contents)
    protected View mActivityContents;

    /**
     * Holds this activity so anonymous callbacks and dialogs can use it as their Context.
     */
    Activity activity;

    AlertDialog.Builder dialogBuilder;
    private FrameLayout progressLayout;
    private ImageView progressImage;
    /**
     * Null until the first page finishes, then the last finished URL; it is handed to the error
     * dialog along with targetUrl.
     */
    private String currentUrl;
    private ConnectivityReceiver connectionReceiver;
    private Animation rotationAnimation;
    private TwoButtonDialog errorDialog;
    private Unbinder unbinder;

    private final String logTag = getClass().getSimpleName();
    /**
     * Passed to setResult on every close path, each time with an Intent whose "type" extra is
     * "close".
     */
    private final int resultCode = 22334;
    /**
     * Read from the "orderNoStatus" extra, defaulting to 0; initTitle uses it when no explicit
     * title is given.
     */
    private int orderNoStatus = 0;
    /**
     * The "url" extra; it is loaded once in onCreate and passed to each error dialog.
     */
    private String targetUrl;

    /**
     * Creates the receiver lazily on first call. In this class only onDestroy reads the field
     * directly, and it unregisters only when the field was created here.
     */
    public ConnectivityReceiver getConnectionReceiver() {
        if(connectionReceiver == null){
            connectionReceiver = new ConnectivityReceiver(this);
        }
        return connectionReceiver;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Typekit so its configured typefaces apply to the views
        // inflated by this activity.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coway_tansan_order_webview2);
        activity = this;

        // Must follow setContentView, because ButterKnife looks up the bound views in the content
        // just set; until then the bound fields are null.
        unbinder = ButterKnife.bind(this);

        // These progress views are looked up by hand and are not part of the ButterKnife binding.
        progressLayout = (FrameLayout)findViewById(R.id.progressLayout);
        progressImage = (ImageView)findViewById(R.id.img_progress);

        // On Lollipop and later the status bar is made translucent and the content is padded down
        // by its height. On KitKat the flag is cleared, and below Lollipop the padding is zeroed.
        if (mActivityContents != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // 스테이터스바 영역
                setPaddingStatusBarHeight(mActivityContents);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                mActivityContents.setPadding(0, 0,0, 0);
            }
        }

        // Registered before the first load, so a network loss during that load can still raise the
        // dialog.
        registerNetworkReceiver();

        Intent activityIntent = getIntent();
        targetUrl = activityIntent.getStringExtra("url");
        orderNoStatus = activityIntent.getIntExtra("orderNoStatus", 0);
        AppLogger.debug("dbg", "mTagetUrl - " + targetUrl);
        AppLogger.debug("dbg", "mOrderNoStatus - " + orderNoStatus);
        // An empty title sends initTitle into its status switch; this sets the default title
        // before any page finishes.
        initTitle(orderNoStatus, "");
        // Runs before loadUrl below, so the custom client handles errors and redirects of the very
        // first page.
        setupWebView();

        rotationAnimation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        rotationAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation){
            }
            @Override
            public void onAnimationEnd(Animation animation){
            }
            @Override
            public void onAnimationRepeat(Animation animation){}
        });

        // The spinner keeps rotating until onPageFinished hides progressLayout.
        progressImage.setAnimation(rotationAnimation);
        mWvTansanOrder.loadUrl(targetUrl);
        rotationAnimation.start();

    }

    /**
     * Calls the CHECK_NETWORK_STATE plugin with {"param":{"type":"regist"}}. Any exception while
     * building or sending the request is only logged.
     */
    private void registerNetworkReceiver(){
        final BMCManager bmcManager = BMCManager.getInstance();
        try {
            AppLogger.debug(logTag,"\uc74c\uc601 \uc9c0\uc5ed \uccb4\ud06c, CHECK_NETWORK_STATE Receiver \ub4f1\ub85d");
            final ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void deliver(String type, String deliverName, final JSONObject result) {
                    AppLogger.debug(logTag, "[RESPONSE] CheckNetworkStatePlugin, resultCallback() , result = " + result.toString());
                    // A result without "type" is ignored. Any other result is rebroadcast as an
                    // "onnetworkstatechange" event, and a type of "none" (any case) also opens the
                    // error dialog.
                    if (result.has("type")) {
                        bmcManager.sendEvent("onnetworkstatechange", "network", result);
                        try {
                            if (result.getString("type").equalsIgnoreCase("none")) {
                                showErrorDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            JSONObject networkInfo = new JSONObject();
            JSONObject paramWeb = new JSONObject();
            paramWeb.put("type", "regist");
            networkInfo.put("param", paramWeb);
            bmcManager.callPlugin("CHECK_NETWORK_STATE", networkInfo, resultCallback);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a new TwoButtonDialog each time from the WebView, targetUrl, currentUrl and three
     * strings looked up by resource name. onReceivedError builds the same dialog.
     */
    private void showErrorDialog(){
        errorDialog = new TwoButtonDialog(activity, mWvTansanOrder
                , targetUrl, currentUrl, "", activity.getString(ResourceUtil.getStringId(activity, "connect_webview_error")), activity.getString(ResourceUtil.getStringId(activity, "txt_ok")), activity.getString(ResourceUtil.getStringId(activity, "txt_retry")), "webview_error");
        errorDialog.show();
    }

    /**
     * Posts to the main looper, so it is safe to call from any thread. The top padding becomes the
     * status bar height and the other three sides are set to 0; a null view is ignored.
     */
    public static void setPaddingStatusBarHeight(final View view) {
        if (view != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    // With clipToPadding off, the children of a ViewGroup can still draw into the
                    // padded strip.
                    view.setPadding(0, getStatusBarHeight(view.getContext()), 0, 0);    // 우선 상단 패딩값을 StatusBar 높이로 지정
                    if (view instanceof ViewGroup) {
                        ((ViewGroup) view).setClipToPadding(false); // 뷰그룹일 경우 하위 뷰가 패딩 영역에도 그려지도록 설정
                    }
                }
            });
        }
    }
    //상태바 높이 구하기
    public static int getStatusBarHeight(Context context) {
        // Stays 0 when the platform "status_bar_height" dimen is not found, because getIdentifier
        // returns 0 in that case.
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        try{
            AppLogger.debug("mCurrentPage", currentUrl);
            // Web history is unwound first; only when there is no page to go back to does the
            // activity return "close" and finish. Exceptions are logged and swallowed.
            if (mWvTansanOrder.canGoBack()) {
                mWvTansanOrder.goBack();
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("type", "close");
                setResult(resultCode, resultIntent);
                finish();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same logic as onBackPressed, wired to the toolbar back icon through the ButterKnife binding.
     */
    @OnClick(R.id.iv_actionbar_back) void backButtonClicked(){
        try {
            if (mWvTansanOrder.canGoBack()) {
                mWvTansanOrder.goBack();
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("type", "close");
                setResult(resultCode, resultIntent);
                finish();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bound view fields; calling unbind a second time throws.
        unbinder.unbind();
        if(mWvTansanOrder != null){
            clearWebView(mWvTansanOrder);
        }
        dialogBuilder = null;
        // Only unregisters when getConnectionReceiver created the receiver.
        if(connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so this exit animation replaces the default: no enter animation,
        // and the page slides out to the right.
        overridePendingTransition(0, R.anim.slide_right_out);
        if(mWvTansanOrder != null){
            clearWebView(mWvTansanOrder);
        }
    }

    /**
     * A non-empty title wins, and it must not be null. Otherwise statuses 0–2 set the title, and
     * any other status leaves the current title unchanged.
     */
    void initTitle(int orderNoStatus, String title){
        Log.d("dbg", "initTitle title - " + title);
        if(!title.equalsIgnoreCase("")){
            mTvActionbarTitle.setText(title);
        } else {
            switch (orderNoStatus){
                case 0 :
                    mTvActionbarTitle.setText("탄산실린더 주문");
                    break;
                case 1 :
                    mTvActionbarTitle.setText("탄산실린더 주문");
                    break;
                case 2 :
                    mTvActionbarTitle.setText("탄산실린더 주문");
                    break;
            }

        }

    }

    /**
     * Turns on JavaScript, plugins and script-opened windows. It installs the custom client for
     * errors and navigation, and a plain WebChromeClient.
     */
    void setupWebView(){

        mWvTansanOrder.setWebViewClient(new CustomWebViewClient());
        mWvTansanOrder.setWebChromeClient(new WebChromeClient());
        mWvTansanOrder.getSettings().setJavaScriptEnabled(true);
        mWvTansanOrder.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWvTansanOrder.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private void clearWebView(WebView webView) {
    }

    /**
     * An inner class, so it reads and writes the activity's currentUrl, targetUrl, orderNoStatus
     * and errorDialog.
     */
    class CustomWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Each listed code blanks the page and shows the retry dialog on the UI thread. These
            // cases fall into default, which only breaks; any other code changes nothing.
            switch (errorCode) {
                case ERROR_CONNECT: // -6
                case ERROR_HOST_LOOKUP: // -2
                case ERROR_UNSUPPORTED_AUTH_SCHEME: // -3
                case ERROR_AUTHENTICATION: // -4
                case ERROR_PROXY_AUTHENTICATION: // -5
                case ERROR_FAILED_SSL_HANDSHAKE: // -11
                case ERROR_BAD_URL: // -12
                case ERROR_FILE: // -13
                case ERROR_TIMEOUT: // -8
                case ERROR_FILE_NOT_FOUND: // -14
                case ERROR_IO: // -7
                case ERROR_TOO_MANY_REQUESTS: // -15
                case ERROR_UNSUPPORTED_SCHEME: // -10
                case ERROR_UNKNOWN: // -1
                    // Replacing the failed page with about:blank keeps the browser's own error
                    // page from showing behind the dialog.
                    mWvTansanOrder.loadUrl("about:blank");
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            errorDialog = new TwoButtonDialog(activity, mWvTansanOrder
                                    , targetUrl, currentUrl, "", activity.getString(ResourceUtil.getStringId(activity, "connect_webview_error")), activity.getString(ResourceUtil.getStringId(activity, "txt_ok")), activity.getString(ResourceUtil.getStringId(activity, "txt_retry")), "webview_error");
                            errorDialog.show();
                        }
                    });

                default:
                    break;
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("intent")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    Intent existPackage = getPackageManager().getLaunchIntentForPackage(intent.getPackage());
                    if (existPackage != null) {
                        startActivity(intent);
                    } else {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        startActivity(marketIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("market")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(url.equalsIgnoreCase("tel:1555-0100")){
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:15550100"));
                startActivity(intent);
            } else {
                // Loading the URL here and returning true keeps navigation inside this WebView
                // rather than handing it to an external browser.
                if (view != null) {
                    view.loadUrl(url);
                }
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            AppLogger.debug("CowayCustomWebviewActivity", "onPageFinished url - " + url);
            // Recorded before the checks below, so an error dialog opened afterwards gets the last
            // finished page.
            currentUrl = url;

            // The first matching check sets the title, by substring or by exact URL (case
            // ignored). Pages matching none keep the current title.
            if(url.contains("onlineagree.aspx")){
                initTitle(orderNoStatus, "이용약관");
            } else if(url.contains("wrkr_no=3078106054")){
                initTitle(orderNoStatus, "사업자 등록 확인");
            } else if(url.equalsIgnoreCase("https://pg.shop.example/mobile_sample/STANDARD/Business.aspx")){
                initTitle(orderNoStatus, "사업자 정보 확인");
            } else if(url.equalsIgnoreCase("https://pg.shop.example/mobile_sample/STANDARD/Product.aspx")){
                initTitle(orderNoStatus, "상품 정보");
            } else if(url.equalsIgnoreCase("https://pg.shop.example/mobile_sample/STANDARD/Payment.aspx")){
                initTitle(orderNoStatus, "탄산실린더 주문");
            }

            // A separate check rather than part of the chain above, so reaching the closing page
            // always ends the activity with a "close" result.
            if(url.equalsIgnoreCase("https://pg.shop.example/CloseWeb.aspx")){
                Intent resultIntent = new Intent();
                resultIntent.putExtra("type", "close");
                setResult(resultCode, resultIntent);
                finish();

            }
            // Hides the spinner on every finished page, including about:blank after an error.
            progressLayout.setVisibility(View.GONE);
        }
    }

}
