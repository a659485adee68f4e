/*
 * Runs a login and sign-up flow inside a WebView and reports how it ended back to the launching
 * activity as an activity result. onCreate reads the launch extras, builds the header and the
 * progress spinner, and loads the start page. The page is loaded either with a plain GET or with a
 * form-encoded POST built from a JSON extra. It then installs a WebViewClient that does most of
 * the work. That client turns mcnc-scheme navigations into plugin calls, closes the screen on a
 * few marker URLs, and returns the query parameters of any URL under catchUrl with type "login".
 * After each page loads, its URL decides header visibility and the closeOnBack and jsBackHandler
 * flags, which onBackPressed and onClick later read. A network-state plugin is registered at
 * creation and unregistered in onDestroy.
 */
package com.galvetia.bizmob.plugin.project.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.coway.iocare.R;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.coway.iocare.base.SlideFragmentActivity;
import com.galvetia.bizmob.plugin.project.dialog.TwoButtonDialog;
import com.galvetia.bizmob.core.util.ConnectivityReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CowayNewLoginWebviewActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    /**
     * Holds the last URL-decoded mcnc request, set in shouldOverrideUrlLoading before its JSON
     * payload goes to runPluginCall.
     */
    private String decodedUrl = "";
    /**
     * Start URL from the "url" extra; it is also the first origin isTrustedPage accepts and is
     * handed to every error dialog.
     */
    private String url;
    /**
     * URL of the last page reported by onPageFinished; it stays null until the first page finishes
     * and is passed to the error dialogs alongside url.
     */
    private String currentUrl;
    private View headerView;
    private View headerLine;
    private LinearLayout headerLayout;
    private LinearLayout bottomHeaderLayout;
    private ImageView progressImage;
    private LinearLayout progressLayout;
    private Animation rotateAnimation;
    private Uri callbackUri;
    private LinearLayout closeButton;
    private TwoButtonDialog errorDialog;
    private ConnectivityReceiver connectionReceiver;
    /**
     * Read from the "use_header" extra and only logged; header visibility is decided per page in
     * the WebViewClient instead.
     */
    private String useHeader = "false";
    private String title = "";
    private String emptyText = "";

    private String urlType = "";
    /**
     * Every result this activity sets uses this one code, whether it reports a login or a close,
     * so callers tell outcomes apart by the "type" extra.
     */
    private int resultCode = 22334;
    private String reLoginFlag = "";

    Activity activity;
    private Context context = this;

    /**
     * Both colours are hex digits without a leading '#', since setupHeader prepends it before
     * Color.parseColor; the defaults are replaced by the intent extras in onCreate.
     */
    private String textColor = "000000";
    private String backgroundColor = "00ff0000";
    private String userAgent = "";
    /**
     * closeOnBack and jsBackHandler are rewritten on page events; when both are true,
     * onBackPressed lets closeOnBack win and finishes without asking the page.
     */
    private Boolean closeOnBack = false;
    /**
     * Taken once from the "isExitBtn" extra; when true, the header close button always finishes,
     * whatever the current page set closeOnBack to.
     */
    private Boolean isExitBtn = false;
    private Boolean jsBackHandler = false;
    /**
     * URL prefix that marks the login redirect; shouldOverrideUrlLoading compares navigations
     * against it as a raw string prefix.
     */
    private String catchUrl = "";
    public String logTag = "CowayNewLoginWebviewActivity";
    private Boolean cookieAccept = false;
    private String bottomTitle = "";
    /**
     * Type sent by finishWithType for the bottom button and the close markers; nothing in this
     * class assigns it another value.
     */
    private String closeType = "close";

    private String apiIdpUrl;
    private String apiMemberUrl;

    private FrameLayout webviewFrame;

    /**
     * URLs under catchUrl that contain this marker are not taken as the login callback, so they
     * load as normal pages.
     */
    private String completeMarker = "drsComplete";

    /**
     * Creates the receiver on first use only; onDestroy unregisters it only when it is non-null,
     * that is, only after this getter has run.
     */
    public ConnectivityReceiver getConnectionReceiver() {
        if(connectionReceiver == null){
            connectionReceiver = new ConnectivityReceiver(this);
        }
        return connectionReceiver;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_webview2);
        activity = this;

        // The network plugin is registered before any view exists; its callback can call
        // showNetworkError, which reads webView, url and currentUrl as they are at that moment.
        registerNetworkReceiver();

        Intent requestIntent = getIntent();
        url = requestIntent.getStringExtra("url");
        useHeader = requestIntent.getStringExtra("use_header");
        title = requestIntent.getStringExtra("title");
        textColor = requestIntent.getStringExtra("text_color");
        backgroundColor = requestIntent.getStringExtra("background_color");

        bottomTitle = requestIntent.getStringExtra("bottomTitle");

        TextView tvBottomTitle = (TextView) findViewById(R.id.bottom_title);
        tvBottomTitle.setOnClickListener(this);

        AppLogger.error("bottomTitle!!!", bottomTitle);

        // An empty "bottomTitle" extra falls back to the platform's cancel string.
        if(bottomTitle.length()>0){
            tvBottomTitle.setText(bottomTitle);
        } else {
            tvBottomTitle.setText(android.R.string.cancel);
        }

        // Defaults to false when the extra is absent.
        isExitBtn = requestIntent.getBooleanExtra("isExitBtn",false);

        catchUrl = requestIntent.getStringExtra("catch_Url");

        if(catchUrl.equalsIgnoreCase("")){
            catchUrl = BMCManager.getInstance().getDataStore().getServerIp();
            if(BMCManager.getInstance().getDataStore().isServerSsl()){
                catchUrl = "https://" + catchUrl;
            } else {
                catchUrl = "http://" + catchUrl;
            }
            AppLogger.debug("newLoginCatchUrl====", catchUrl);
        }

        userAgent = requestIntent.getStringExtra("userAgent");
        AppLogger.debug("useUserAgent",String.valueOf(userAgent));

        apiIdpUrl = requestIntent.getStringExtra("apiIdpUrl");
        apiMemberUrl = requestIntent.getStringExtra("apiMemberUrl");

        AppLogger.debug("loadingURL", url);
        AppLogger.debug("useHeader",String.valueOf(useHeader));

        findHeaderViews();
        setupHeader(title, textColor, backgroundColor);
        setupAnimation();

        webView = (WebView) findViewById(R.id.activity_main_webview);
        final WebSettings webSettings = webView.getSettings();
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);

        // An empty agent selects a fixed agent string, the value "default" in any case keeps the
        // WebView's own agent, and any other value is used verbatim.
        if(userAgent.equalsIgnoreCase("") && userAgent.length()==0){
            webSettings.setUserAgentString("Chrome/56.0.0.0 Mobile");
        } else if(!userAgent.equalsIgnoreCase("default")) {
            webSettings.setUserAgentString(userAgent);
        }

        cookieAccept = requestIntent.getBooleanExtra("cookieAccept",false);
        AppLogger.debug("cookieAccept",String.valueOf(cookieAccept));
        // Mixed content and third-party cookies are only switched on for API 21 and up, because
        // setMixedContentMode and setAcceptThirdPartyCookies do not exist below it.
        if(cookieAccept){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }

        // On KitKat and older the WebView is drawn in a software layer rather than a hardware one.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }

        urlType = requestIntent.getStringExtra("urlType");

        AppLogger.debug("urlType ==>", urlType);
        AppLogger.debug("loadingUrl ==>", url);

        // urlType 이 post 일때, post 방식으로 처리한다.
        if(urlType.equalsIgnoreCase("post")){
            // Each top-level JSON value is read as a string and URL-encoded while the key is left
            // as is; e.g. {"a":"x y","b":"1"} becomes "a=x+y&b=1", in the JSONObject's key order.
            String requestUrldatajson = requestIntent.getStringExtra("requestUrldatajson");

            try {
                JSONObject jsonobj = new JSONObject(requestUrldatajson);
                Iterator iter = jsonobj.keys();

                String dataBody = "";
                String strAnd = "";

                while ( iter.hasNext() ) {
                    String key =  iter.next().toString() ;

                    // strAnd stays empty for the first pair and becomes "&" once the body holds
                    // anything, so pairs are joined without a leading separator.
                    if ( dataBody.length() > 0) strAnd = "&";
                    dataBody +=  strAnd + key + "=" + URLEncoder.encode(jsonobj.getString(key), "UTF-8");
                }

                byte[] data = dataBody.getBytes();

                // If the JSON cannot be parsed or a value cannot be encoded, the exception is only
                // printed and no page is loaded at all.
                webView.postUrl(url, data);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else {
            webView.loadUrl(url);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppLogger.debug("onPageStarted url===>",url);

                // Pages under the help-site prefix show the second header and fall back to
                // ordinary WebView back navigation.
                if (url.startsWith("https://help.service.example")) {
                    headerView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.VISIBLE);
                    closeOnBack = false;
                    jsBackHandler = false;
                }else if (url.contains("drsGetStarted?")) {
                    headerView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                } else if (url.contains("drsComplete?")) {
                    headerView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                    bottomHeaderLayout.setVisibility(View.GONE);
                } else if(url.equals("amzn://")){
                    view.loadUrl("about:blank");
                    finishWithType(closeType);
                }
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppLogger.debug("errorCode===>", String.valueOf(errorCode));
                // Only the main-frame error codes listed below react; unsupported schemes and any
                // unlisted code return without showing anything.
                switch (errorCode){
                    // 웹페이지에서는 지원되지 않는 scheme일 경우는 오류화면을 보여주지 않는다.
                    case ERROR_UNSUPPORTED_SCHEME:
                        AppLogger.debug("로딩 금지", "로딩 금지");
                        return;

                    // 아래의 오류코드 사례들은 로딩에 실패한 경우이므로 빈 화면을 보여주고 사용자에게 오류 메시지를 띄워 준다.
                    case ERROR_HOST_LOOKUP:
                    case ERROR_AUTHENTICATION:
                    case ERROR_CONNECT:
                    case ERROR_TIMEOUT:
                    case ERROR_UNKNOWN:
                    case ERROR_PROXY_AUTHENTICATION:
                    case ERROR_IO:
                    case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    case ERROR_FILE_NOT_FOUND:
                    case ERROR_BAD_URL:
                    case ERROR_FILE:
                    case ERROR_TOO_MANY_REQUESTS:
                    case ERROR_FAILED_SSL_HANDSHAKE:
                        // The blank page replaces the WebView's own error page, then a dialog of
                        // type "webview_error" is shown with ok and retry labels.
                        webView.loadUrl("about:blank");

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorDialog = new TwoButtonDialog(activity,
                                        webView,
                                        url,
                                        currentUrl,
                                        "",
                                        activity.getString(ResourceUtil.getStringId(activity, "connect_webview_error")),
                                        activity.getString(ResourceUtil.getStringId(activity, "txt_ok")),
                                        activity.getString(ResourceUtil.getStringId(activity, "txt_retry")),
                                        "webview_error");
                                if (!errorDialog.isShowing()) {
                                    errorDialog.show();
                                }
                            }
                        });

                        return;
                    default:
                        return;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                AppLogger.debug("shouldOverrideUrlLoading url===>", url);

                // mcnc navigations never load in the WebView, because this branch returns true
                // whether or not the plugin call runs or throws.
                if (isMcncUrl(url)) {
                    try {
                        // URL 로딩
                        decodedUrl = URLDecoder.decode(url, "utf-8");
                        // The plugin only runs when the page currently shown shares an origin with
                        // one of the configured URLs; otherwise the request is silently dropped.
                        if(decodedUrl != null && isTrustedPage(view.getUrl())) {
                            runPluginCall(decodedUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;

                } else if(url.equals("amzn://")){
                    view.loadUrl("about:blank");
                    finishWithType(closeType);
                    return true;
                } else if(url.contains("iocare_drs_page")){
                    Uri parseUrl = Uri.parse(url);
                    String data = parseUrl.getQueryParameter("data");

                    SlideFragmentActivity.sendOnResumeCallback(data);

                    finishWithType(closeType);
                    return true;
                }else if(url.startsWith(catchUrl) && !url.contains(completeMarker)) {
                    callbackUri = Uri.parse(url);

                    String code = callbackUri.getQueryParameter("code");
                    String response_type = callbackUri.getQueryParameter("response_type");
                    String client_id = callbackUri.getQueryParameter("client_id");
                    String scope = callbackUri.getQueryParameter("scope");
                    String view_type = callbackUri.getQueryParameter("view_type");
                    String lang = callbackUri.getQueryParameter("lang");
                    String redirect_url = callbackUri.getQueryParameter("redirect_url");
                    String auth_type = callbackUri.getQueryParameter("auth_type");

                    // A stored "N" is kept; any other value, including a missing one read as "",
                    // is overwritten with "Y" and committed synchronously, so a first login always
                    // reports "Y".
                    SharedPreferences pref = getSharedPreferences("coway_setting",Context.MODE_PRIVATE);
                    reLoginFlag = pref.getString("relogin","");

                    if (reLoginFlag.equalsIgnoreCase("N")) {
                        reLoginFlag = "N";
                    } else {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("relogin","Y");
                        editor.commit();

                        reLoginFlag = "Y";
                    }

                    Intent intent = new Intent();
                    intent.putExtra("code", code);
                    intent.putExtra("response_type", response_type);
                    intent.putExtra("client_id", client_id);
                    intent.putExtra("scope", scope);
                    intent.putExtra("view_type", view_type);
                    intent.putExtra("lang", lang);
                    intent.putExtra("redirect_url", redirect_url);
                    intent.putExtra("auth_type", auth_type);
                    intent.putExtra("type", "login");
                    intent.putExtra("reLoginFlag", reLoginFlag);

                    // The result is set before finish so the caller receives the query values and
                    // the relogin flag with type "login".
                    setResult(resultCode, intent);

                    finish();

                    return true;
                } else {
                    // Every other URL gets the default WebViewClient decision and is loaded inside
                    // this WebView.
                    return super.shouldOverrideUrlLoading(view,url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The header is reapplied after every page so the title and colours survive page
                // changes.
                setupHeader(title, textColor, backgroundColor);
                AppLogger.debug("onPageFinished url======", url);

                currentUrl=url;

                // The branches are tested in order and the first match wins; for example any URL
                // with "device/" is caught by the earlier branch, so the later "mypage" branch
                // only ever acts on "mypage".
                if(url.equalsIgnoreCase("https://help.service.example/member/miocare/member/pop_pwd_change2.aspx")
                        || url.equalsIgnoreCase("https://help.service.example/member/miocare/member/pop_pwd_change2_result.aspx")) {
                    headerLayout.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    closeOnBack = false;
                    jsBackHandler = false;
                } else if(url.contains("facebook")) {
                    headerLayout.setVisibility(View.VISIBLE);
                    headerView.setVisibility(View.GONE);
                    closeOnBack = true;
                    jsBackHandler = false;
                } else if(url.startsWith(apiIdpUrl + "/front/cert_step2")
                        || url.contains(apiMemberUrl + "/front/mypage/account_info")) {
                    headerLayout.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    closeOnBack = true;
                    jsBackHandler = false;
                } else if(url.equalsIgnoreCase(apiIdpUrl + "/front/migration/airmega/signup")) {
                    headerLayout.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    closeOnBack = false;
                    // This page takes the back key itself: onBackPressed calls its JavaScript
                    // handler instead of navigating.
                    jsBackHandler = true;      // 뒤로가기 이벤트 핸들러
                } else if(url.equalsIgnoreCase(apiIdpUrl + "/front/join_integrate_airmega")
                        || url.contains(apiIdpUrl + "/front/join_finish_airmega?airmega_login_id")
                        || url.equalsIgnoreCase(apiIdpUrl + "/front/join_finish_login_airmega")) {
                    headerLayout.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    closeOnBack = true;
                    jsBackHandler = false;
                } else if(url.contains("device/")) {
                    headerLayout.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    closeOnBack = true;
                    jsBackHandler = false;
                } else if(url.equalsIgnoreCase(apiIdpUrl + "/front/join_finish_integrate")
                        || url.equalsIgnoreCase(apiIdpUrl + "/front/integrate/join_step2")) {
                    headerLayout.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    closeOnBack = false;
                    jsBackHandler = true;      // 뒤로가기 이벤트 핸들러
                } else if(url.contains(apiIdpUrl + "/front/join_finish_integrate") && url.contains("login_id")) {
                    headerLayout.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    closeOnBack = false;
                    jsBackHandler = false;
                } else if(url.equalsIgnoreCase(apiIdpUrl + "/front/join")
                        || url.contains(apiIdpUrl + "/front/join?state")) {
                    headerLayout.setVisibility(View.VISIBLE);
                    headerView.setVisibility(View.GONE);
                    closeOnBack = true;
                    jsBackHandler = false;
                } else if(url.contains(apiIdpUrl + "/front/join_step2")) {
                    headerLayout.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    closeOnBack = false;
                    jsBackHandler = true;      // 뒤로가기 이벤트 핸들러
                } else if(url.equalsIgnoreCase(apiIdpUrl + "/front/login")
                        || url.contains("account_step1")
                        || url.contains("login/integrate")
                        || url.contains("password_reset")) {
                    headerLayout.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    closeOnBack = false;
                    jsBackHandler = false;
                } else if(url.contains("mypage") || url.contains("device/")) {
                    headerLayout.setVisibility(View.VISIBLE);
                    headerView.setVisibility(View.GONE);
                    closeOnBack = false;
                    jsBackHandler = false;
                } else if(url.contains("login_select")) {
                    headerLayout.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    closeOnBack = true;
                    jsBackHandler = false;
                } else if(url.contains("amazon")) {
                    // 웹뷰 영역의 weight 를 1 로 변경한다.

                    headerView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                    bottomHeaderLayout.setVisibility(View.VISIBLE);

                    closeOnBack = true;
                    jsBackHandler = false;

                    setWebviewWeight(1);
                } else if (url.contains("drsGetStarted")) {
                    headerView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                } else if (url.contains("drsComplete?")) {
                    headerView.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                    bottomHeaderLayout.setVisibility(View.GONE);

                    setWebviewWeight(0);

                }else {
                    // Unmatched pages show the second header and use ordinary WebView history for
                    // the back key.
                    headerLayout.setVisibility(View.VISIBLE);
                    headerView.setVisibility(View.GONE);
                    closeOnBack = false;
                    jsBackHandler = false;


                }
                // The spinner started at the end of onCreate is hidden once any page finishes,
                // whichever branch ran.
                progressLayout.setVisibility(View.GONE);
            }
        });

        startRotation();
    }

    /**
     * The frame's parent must be a LinearLayout, since its layout params are cast to
     * LinearLayout.LayoutParams before the weight is changed.
     */
    private void setWebviewWeight(int weight){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webviewFrame.getLayoutParams();

        params.weight = weight;
        webviewFrame.setLayoutParams(params);
    }

    /**
     * Shared exit for the close markers and the bottom button: it reports only a "type" extra
     * under the common result code.
     */
    private void finishWithType(String type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);

        setResult(resultCode, intent);
        finish();
    }

    private void runPluginCall(String requestUrl) throws Exception {
        String path = requestUrl.replace("mcnc:///", "");

        if (path.startsWith("mcnc://")) {
            path = requestUrl.replace("mcnc://", "");
        }

        // The JSON must hold "id" and an object "param" with a "url" string; a missing key throws
        // a JSONException, which is caught in shouldOverrideUrlLoading.
        JSONObject intentObj = new JSONObject(path);
        if (intentObj != null) {
            String id = intentObj.getString("id");
            JSONObject param = intentObj.getJSONObject("param");

            BMCManager manager = BMCManager.getInstance();

            try {
                // Only param.url is forwarded, wrapped as {"param":{"url":...}}, to the plugin
                // named by id, and the plugin's reply is ignored.
                JSONObject callParam = new JSONObject();
                JSONObject resultObj = new JSONObject();
                resultObj.put("url", param.getString("url"));

                callParam.put("param", resultObj);
                manager.callPlugin(id, callParam, new ResultCallback() {
                    @Override
                    public void deliver(String requestKey, String responseKey, JSONObject result) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isMcncUrl(String url) {
        // The prefix test is case-sensitive and only looks at "mcnc", so any scheme beginning with
        // those letters is routed to the plugin path.
        if (url.startsWith("mcnc")) {
            return true;
        }

        return false;
    }

    // 앱이 연 페이지, catch url, idp, member 와 같은 출처(scheme, host, port)의 페이지만 플러그인을 호출할 수 있다
    private boolean isTrustedPage(String pageUrl) {
        Uri page = Uri.parse(String.valueOf(pageUrl));
        for (String trusted : new String[]{url, catchUrl, apiIdpUrl, apiMemberUrl}) {
            Uri origin = Uri.parse(String.valueOf(trusted));
            if (page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())
                    && String.valueOf(page.getScheme()).equalsIgnoreCase(origin.getScheme()) && page.getPort() == origin.getPort()) {
                return true;
            }
        }
        return false;
    }

    /* ** 네트워크 수신처리(시작) */
    private void registerNetworkReceiver() {
        // Sends type "regist" to the CHECK_NETWORK_STATE plugin; failures while building or
        // sending the request are only printed.
        final BMCManager bmcManager = BMCManager.getInstance();

        try {

            // 음영 지역 체크, CHECK_NETWORK_STATE Receiver 등록
            AppLogger.debug(logTag, "음영 지역 체크, CHECK_NETWORK_STATE Receiver 등록");
            String pluginName = "CHECK_NETWORK_STATE";
            JSONObject checkNetworkParam = new JSONObject();
            JSONObject uriParam = new JSONObject();
            uriParam.put("type", "regist");
            checkNetworkParam.put("param", uriParam);

            bmcManager.callPlugin(pluginName, checkNetworkParam, new ResultCallback() {
                @Override
                public void deliver(String requestKey, String responseKey, JSONObject result) {
                    AppLogger.debug(logTag, "[RESPONSE] CheckNetworkStatePlugin, resultCallback() , result = " + result.toString());

                    // Any reply with a "type" is rebroadcast as an "onnetworkstatechange" event,
                    // and a type of "none" also brings up the connection error dialog.
                    if (result.has("type")) {
                        bmcManager.sendEvent("onnetworkstatechange", "network", result);

                        try {
                            if (result.getString("type").equalsIgnoreCase("none")) {

                                showNetworkError();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void showNetworkError() {
        // Builds the same "webview_error" dialog as the page-error path and posts it to the UI
        // thread, since the plugin reply may arrive on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    errorDialog = new TwoButtonDialog(activity,
                            webView,
                            url,
                            currentUrl,
                            "",
                            activity.getString(ResourceUtil.getStringId(activity, "connect_webview_error")),
                            activity.getString(ResourceUtil.getStringId(activity, "txt_ok")),
                            activity.getString(ResourceUtil.getStringId(activity, "txt_retry")),
                            "webview_error");

                    if(!errorDialog.isShowing()
                            && !errorDialog.isShowing()) {
                        errorDialog.show();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /* ** 네트워크 수신처리(끝) */

    private void startRotation() {
        // The animation was attached to the progress image in setupAnimation; this call starts it
        // from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rotateAnimation.start();
            }
        });
    }

    /* 헤더 표시되는 로직 시작 */
    private void findHeaderViews() {
        // Must run before setupAnimation, which attaches the animation to the progressImage found
        // here, and before any weight change, which needs webviewFrame.
        headerView = findViewById(R.id.header_view);
        headerLayout = (LinearLayout)findViewById(R.id.header_view_two);

        progressLayout = (LinearLayout)findViewById(R.id.progressLayout);
        progressImage = (ImageView)findViewById(R.id.img_progress);

        webviewFrame = (FrameLayout) findViewById(R.id.frameWebview_layout);

    }

    private void setupAnimation() {
        // The listener's callbacks are all empty; the spinner is only started in startRotation and
        // hidden in onPageFinished.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        progressImage.setAnimation(rotateAnimation);
    }

    /**
     * Called from onCreate and after every page load, so each step must tolerate repeats: views
     * are looked up again and the close listener is reattached.
     */
    public void setupHeader(String title, String textColor, String backgroundColor) {

        headerLayout = (LinearLayout)findViewById(ResourceUtil.getViewId(context, "header_view_two"));
        bottomHeaderLayout = (LinearLayout)findViewById(ResourceUtil.getViewId(context, "header_view_bottom"));

        // 페이지마다 다시 불리므로 헤더 뷰는 한 번만 붙인다
        if (headerLine == null) {
            headerLine = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "view_internal_web_browser_header"), null);
            headerLayout.addView(headerLine);
        }

        closeButton = (LinearLayout) findViewById(ResourceUtil.getViewId(context, "close_button"));
        closeButton.setOnClickListener(this);
        TextView headerTitle = (TextView) findViewById(ResourceUtil.getViewId(context, "title"));
        // The colour strings get a '#' prefix, so they must be six or eight hex digits; anything
        // else makes Color.parseColor throw IllegalArgumentException.
        headerTitle.setTextColor(Color.parseColor("#" + textColor));
        headerTitle.setText(title);

        headerLayout.setBackgroundColor(Color.parseColor("#" + backgroundColor));
    }
    /* 헤더 표시되는 로직 끝 */

    @Override
    public void onBackPressed() {
        // Back handling order: closeOnBack finishes with "close", jsBackHandler hands the key to
        // the page, and otherwise WebView history is used until it runs out.
        if (closeOnBack) {
            Intent intent = new Intent();
            intent.putExtra("type", "close");
            setResult(resultCode, intent);
            finish();
        } else if(jsBackHandler) {
            // The current page must define onBackKeyPressed; the call's result is not checked.
            webView.loadUrl("javascript:onBackKeyPressed();");
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Intent intent = new Intent();
                intent.putExtra("type", "close");
                setResult(resultCode, intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed so its window does not outlive the activity, then the field is
        // cleared.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog.cancel();
            errorDialog = null;
        }

        // Mirrors registerNetworkReceiver by sending type "unregist" to the same plugin.
        unregisterNetworkReceiver();
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }

        finish();
    }

    private void unregisterNetworkReceiver() {
        // Any failure while building or sending the unregister request is only printed, so
        // onDestroy always carries on.
        final BMCManager bmcManager = BMCManager.getInstance();

        try {

            // 음영 지역 체크, CHECK_NETWORK_STATE Receiver 해제
            AppLogger.debug(logTag, "음영 지역 체크, CHECK_NETWORK_STATE Receiver 해제");
            String pluginName = "CHECK_NETWORK_STATE";
            JSONObject checkNetworkParam = new JSONObject();
            JSONObject uriParam = new JSONObject();
            uriParam.put("type", "unregist");
            checkNetworkParam.put("param", uriParam);

            bmcManager.callPlugin(pluginName, checkNetworkParam, new ResultCallback() {
                @Override
                public void deliver(String requestKey, String responseKey, JSONObject result) {
                    AppLogger.debug(logTag, "[RESPONSE] CheckNetworkStatePlugin, resultCallback() , result = " + result.toString());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    @Override
    public void onClick(View v) {
        // The header close button and the bottom title share this listener and are told apart by
        // resolving their view IDs by name.
        AppLogger.error("v.getId()====>", String.valueOf(v.getId()));

        if (v.getId() == ResourceUtil.getViewId(context, "close_button")) {
            AppLogger.error("v.getId()====>", String.valueOf(v.getId()));
            // The close button ignores history when the page set closeOnBack or the caller passed
            // isExitBtn; otherwise it steps back through history and only finishes once none
            // remains.
            if(closeOnBack || isExitBtn) {
                AppLogger.error("isExitBtn close===>", String.valueOf(isExitBtn));

                Intent intent = new Intent();
                intent.putExtra("type", "close");
                setResult(resultCode, intent);
                finish();
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("type", "close");
                    setResult(resultCode, intent);
                    finish();
                }
            }

        } else if(v.getId() == ResourceUtil.getViewId(context, "bottom_title")) {
            // The bottom title finishes straight away with closeType, whatever the page's back
            // settings are.
            finishWithType(closeType);
        }

    }
}
