/*
 * Hosts a login and sign-up web flow in a WebView and reports its outcome to the calling activity
 * through setResult. onCreate reads the launch extras, registers a network-state plugin, builds
 * the header and configures the WebView, then loads the start URL by GET or by form POST. The
 * WebViewClient drives the rest: it hands mcnc URLs to dispatchMcncUrl, finishes with a "login"
 * result when a URL starts with catchUrl, and after each page picks which header is shown and sets
 * exitOnBack. onBackPressed and onClick read exitOnBack to choose between going back in history
 * and closing, and onDestroy undoes the plugin registration and any open dialog.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.coway.iocare.R;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.plugin.project.dialog.TwoButtonDialog;
import com.galvetia.bizmob.core.util.ConnectivityReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CowayNewLoginWebviewActivityPre extends AppCompatActivity implements View.OnClickListener{
    Activity activity;
    private String targetUrl;
    private WebView webView;
    private String useHeader = "false";
    private View headerView;
    private View headerLine;
    private LinearLayout headerViewTwo;
    private String title = "";
    private String pendingValue = "";
    /**
     * Every result this screen returns uses this one code; the caller tells outcomes apart by the
     * "type" extra, which is "login" or "close".
     */
    private int resultCode = 22334;
    private String reLoginFlag = "";
    private Context context = this;
    private String textColor = "000000";
    private String backgroundColor = "00ff0000";
    private LinearLayout closeButton;
    /**
     * Rewritten after each page load in onPageFinished, and cleared in onPageStarted for the help
     * pages; when true, both the back key and the close button finish the screen instead of
     * stepping back through WebView history.
     */
    private Boolean exitOnBack = false; //뒤로 가기시 exit 여부 처리

    /**
     * A navigation whose URL starts with this prefix is caught in shouldOverrideUrlLoading, so its
     * query parameters become the login result.
     */
    private String catchUrl = ""; //redirect url, 로그인 후 받는 리턴값
    public String logTag = "CowayNewLoginWebviewActivity";
    private ConnectivityReceiver networkReceiver; // 네트워크 수신 클래스
    private String decodedUrl  = "";
    /**
     * Set to the last finished URL and handed to each error dialog along with targetUrl.
     */
    private String currentUrl;
    private String urlType = ""; // request type
    private Uri catchUri;

    private TwoButtonDialog errorDialog;

    private Animation rotationAnimation;
    private LinearLayout progressLayout;
    private ImageView progressImage;

    private String apiIdpUrl; // idp url
    private String apiMemberUrl;
    /**
     * When true, the close button always finishes the screen, even on pages where exitOnBack is
     * false.
     */
    private Boolean isExitBtn = false;

    private String userAgent = "";
    private  Boolean cookieAccept = false; //회원가입 쿠키 승인 여부

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_custom_webview2);

        // Kept as a field so the anonymous WebViewClient, the dialog runnables and the plugin
        // callbacks can reach the activity.
        activity = this;
        //네트워크 상태 체크(리시버 등록)
        registerNetworkReceiver();

        // The launch extras are read before any view work, because setupHeader and the WebView
        // setup below use title, colors, catchUrl and the API URLs.
        Intent intent = getIntent();
        targetUrl = intent.getStringExtra("url");
        useHeader = intent.getStringExtra("use_header");
        title = intent.getStringExtra("title");
        textColor = intent.getStringExtra("text_color");
        backgroundColor = intent.getStringExtra("background_color");
        isExitBtn = intent.getBooleanExtra("isExitBtn",false);

        catchUrl = intent.getStringExtra("catch_Url");
        if(catchUrl.equalsIgnoreCase("")){   //catch url 값이 없을 경우 호스트 정보 set
            catchUrl = BMCManager.getInstance().getDataStore().getServerIp();
            if(BMCManager.getInstance().getDataStore().isServerSsl()){
                catchUrl = "https://"+catchUrl;
            }else{
                catchUrl = "http://"+catchUrl;
            }
            AppLogger.debug("newLoginCatchUrl====",catchUrl);
        }
        userAgent = intent.getStringExtra("userAgent");
        AppLogger.debug("useUserAgent", String.valueOf(userAgent));

        apiIdpUrl = intent.getStringExtra("apiIdpUrl");
        apiMemberUrl = intent.getStringExtra("apiMemberUrl");

        AppLogger.debug("loadingURL",targetUrl);
        AppLogger.debug("useHeader",String.valueOf(useHeader));

        // bindViews has to run first: initProgressAnimation attaches the animation to
        // progressImage, and onPageFinished later hides progressLayout.
        bindViews();
        setupHeader(title,textColor,backgroundColor);
        initProgressAnimation();

        webView = (WebView)findViewById(R.id.activity_main_webview);
        WebSettings setting = webView.getSettings();
        webView.setWebChromeClient(new WebChromeClient());
        // JavaScript is needed so the loaded pages can navigate to mcnc URLs and to the catch URL
        // that the client below intercepts.
        setting.setJavaScriptEnabled(true); //웹뷰에서 자바스크립트 실행가능

        // userAgent===> Chrome/56.0.0.0 Mobile
        if (userAgent.equalsIgnoreCase("") && userAgent.length() == 0) {
            // Three user-agent cases: an empty extra sets the fixed Chrome string, the value
            // "default" keeps the WebView's own agent, and any other value replaces the agent as
            // given.
            setting.setUserAgentString("Chrome/56.0.0.0 Mobile");
        } else {
            if(!userAgent.equalsIgnoreCase("default")) {
                setting.setUserAgentString(userAgent);
            }
        }

        cookieAccept = intent.getBooleanExtra("cookieAccept",false);
        AppLogger.debug("cookieAccept",String.valueOf(cookieAccept));
        //회원가입 정보 연동 쿠키 작업
        if(cookieAccept){
            // On Lollipop and later, cookie sharing for sign-up also allows mixed content and
            // third-party cookies for this WebView; on older versions the flag changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }

        // On KitKat and older the WebView is drawn with a software layer rather than a hardware
        // one.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        urlType = intent.getStringExtra("urlType");
        AppLogger.debug("urlType ==>",urlType);
        AppLogger.debug("loadingUrl ==>",targetUrl);

        // POST 요청: json 데이터를 form 형식으로 변환하여 전송
        if(urlType.equalsIgnoreCase("post")){
            // Each key of the JSON object becomes a URL-encoded form field, joined with "&" in the
            // order jObj.keys() gives; for example {"a":"1 2","b":"x"} becomes a=1+2&b=x. If the
            // JSON fails to parse, only the stack trace is printed and no page is loaded.
            String requestDataJson = intent.getStringExtra("requestUrldatajson");
            String postData = "";

            try{
                JSONObject jObj = new JSONObject(requestDataJson);
                Iterator<?> keys = jObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString(); //object key
                    if(postData.length() > 0)
                        postData += "&";
                    postData += key +"="+ URLEncoder.encode(jObj.getString(key), "UTF-8"); //object value
                }
                webView.postUrl(targetUrl,postData.getBytes());
            }catch (JSONException je){
                je.printStackTrace();
            }catch (UnsupportedEncodingException ue){
                ue.printStackTrace();
            }
        }else{
            // Any urlType other than "post", compared without case, loads targetUrl with a plain
            // GET.
            webView.loadUrl(targetUrl);
        }

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppLogger.debug("onPageStarted url===>",url);
                // Help pages get neither header at this point, and their back handling returns to
                // WebView history; onPageFinished sets both again once the page has loaded.
                if(url.startsWith("https://help.service.example")){
                    headerView.setVisibility(View.GONE);
                    headerViewTwo.setVisibility(View.VISIBLE);
                    exitOnBack = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                AppLogger.debug("errorCode===>",String.valueOf(errorCode));
                // Each listed error replaces the page with about:blank and shows the OK/retry
                // dialog, built on the UI thread. ERROR_UNSUPPORTED_SCHEME is only logged, and any
                // code not listed is ignored.
                switch (errorCode) {
                    case WebViewClient.ERROR_AUTHENTICATION:                // 서버에서 사용자 인증 실패
                    case WebViewClient.ERROR_BAD_URL:                           // 잘못된 URL
                    case WebViewClient.ERROR_CONNECT:                          // 서버로 연결 실패
                    case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:        //SSL 연결 실패
                    case WebViewClient.ERROR_HOST_LOOKUP:                    // 서버 또는 프록시 호스트 이름 조회 실패
                    case WebViewClient.ERROR_IO:                                // 서버에서 읽거나 서버로 쓰기 실패
                    case WebViewClient.ERROR_PROXY_AUTHENTICATION:        // 프록시에서 사용자 인증 실패
                    case WebViewClient.ERROR_TIMEOUT:                        // 연결 시간 초과
                    case WebViewClient.ERROR_TOO_MANY_REQUESTS:        // 페이지 로드 중 너무 많은 요청 발생
                    case WebViewClient.ERROR_UNKNOWN:                        // 일반 오류
                    case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:   // 지원되지 않는 인증 체계
                    case WebViewClient.ERROR_FILE:                              // 파일 오류
                    case WebViewClient.ERROR_FILE_NOT_FOUND:                    // 파일을 찾을 수 없음
                        // The blank page is loaded before the dialog is built, so the failed page
                        // is no longer shown behind it.
                        webView.loadUrl("about:blank");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorDialog = new TwoButtonDialog(activity,webView,targetUrl,currentUrl,"", activity.getString(ResourceUtil.getStringId(activity, "connect_webview_error")), activity.getString(ResourceUtil.getStringId(activity, "txt_ok")), activity.getString(ResourceUtil.getStringId(activity, "txt_retry")),"webview_error");
                                if(!errorDialog.isShowing()) {
                                    errorDialog.show();
                                }
                            }
                        });
                        break;
                    case WebViewClient.ERROR_UNSUPPORTED_SCHEME:        // URI가 지원되지 않는 방식
                        AppLogger.debug("로딩 금지", "로딩 금지");
                        break;
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLogger.debug("shouldOverrideUrlLoading url===>",url);
                // An mcnc URL is URL-decoded and passed on only when the page currently shown
                // passes isTrustedPage; the check uses view.getUrl(), the page making the request,
                // not the mcnc URL itself.
                if (isMcncUrl(url)) {
                    try {
                        decodedUrl = URLDecoder.decode(url, "utf-8");
                        if (decodedUrl != null && isTrustedPage(view.getUrl())) {
                            dispatchMcncUrl(decodedUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Every mcnc URL is consumed whether it was dispatched, refused or failed to
                    // decode, so the WebView never tries to load it.
                    return true;
                //로그인일 경우 catchUrl 에서 code 확인
                } else if (url.startsWith(catchUrl)) { // catch url 확인
                    // Reaching the catch URL ends the flow: the query parameters, with code among
                    // them, are copied into the result intent; a parameter that is absent is put
                    // as null.
                    catchUri  = Uri.parse(url);
                    //catch url 에서 파라미터 받기
                    String code = catchUri.getQueryParameter("code");
                    String response_type = catchUri.getQueryParameter("response_type");
                    String client_id = catchUri.getQueryParameter("client_id");
                    String scope = catchUri.getQueryParameter("scope");
                    String view_type = catchUri.getQueryParameter("view_type");
                    String lang = catchUri.getQueryParameter("lang");
                    String redirect_url = catchUri.getQueryParameter("redirect_url");
                    String auth_type = catchUri.getQueryParameter("auth_type");

                    //공유저장소 relogin 값 저장
                    SharedPreferences settings = getSharedPreferences("coway_setting", MODE_PRIVATE);
                    // The stored "relogin" flag stays "N" once set to "N". Any other stored value,
                    // including none, is overwritten with "Y" and reported as "Y", so the first
                    // login reports "Y".
                    String relogin_flag = settings.getString("relogin", "");
                    if(relogin_flag.equalsIgnoreCase("N")) {
                        reLoginFlag = "N";
                    }else{
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("relogin", "Y");
                        // commit writes the preference synchronously, before finish ends the
                        // activity.
                        editor.commit();
                        reLoginFlag = "Y";
                    }

                    Intent intent = new Intent();
                    intent.putExtra("code",code);
                    intent.putExtra("response_type",response_type);
                    intent.putExtra("client_id",client_id);
                    intent.putExtra("scope",scope);
                    intent.putExtra("view_type",view_type);
                    intent.putExtra("lang",lang);
                    intent.putExtra("redirect_url",redirect_url);
                    intent.putExtra("auth_type",auth_type);
                    intent.putExtra("type","login");
                    intent.putExtra("reLoginFlag",reLoginFlag);
                    // The result carries type "login" and the relogin flag; returning true stops
                    // the WebView from loading the catch URL.
                    setResult(resultCode, intent);
                    finish();
                    return true;
                }
                // All other URLs go to the default handling, which leaves loading to the WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url){
                // setupHeader runs again on every finished page; its headerLine guard keeps the
                // header row from being inflated more than once.
                setupHeader(title,textColor,backgroundColor);
                AppLogger.debug("onPageFinished url======",url);
                // Recorded before the header choice below, so any later error dialog gets the page
                // that just loaded.
                currentUrl = url;
                // 비밀번호 변경 페이지: 헤더 숨김
                if (url.equalsIgnoreCase("https://help.service.example/member/miocare/member/pop_pwd_change2.aspx") ||
                        url.equalsIgnoreCase("https://help.service.example/member/miocare/member/pop_pwd_change2_result.aspx")
                        ) {
                    // The password-change pages and their result page show no header, and back
                    // steps through history.
                    headerViewTwo.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    exitOnBack = false;
                } else if(url.startsWith(apiIdpUrl + "/front/cert_step2") || url.contains(apiMemberUrl + "/front/mypage/account_info")) {
                    headerViewTwo.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    exitOnBack = true;
                }
                //airmega 제휴 연동페이지
                else if(url.equalsIgnoreCase(apiIdpUrl+"/front/join_integrate_airmega") || url.contains(apiIdpUrl+"/front/join_finish_airmega?airmega_login_id") || url.equalsIgnoreCase(apiIdpUrl+"/front/migration/airmega/signup")
                        || url.equalsIgnoreCase(apiIdpUrl+"/front/join_finish_login_airmega") || url.equalsIgnoreCase(apiIdpUrl+"/front/integrate/join_step2")) {
                    // The partner-integration sign-up and login pages use the first header, and
                    // back closes the screen.
                    headerViewTwo.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    exitOnBack = true;
                }
                else if(url.contains("device/")) {
                    // Any URL containing "device/" takes this branch before the later "mypage"
                    // branch is tested.
                    headerViewTwo.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    exitOnBack = true;
                }
                // 신규 통합 연동페이지
                else if(url.equalsIgnoreCase(apiIdpUrl+"/front/join_finish_integrate")){
                    // The integrated join-finish page hides both headers when it matches exactly;
                    // with a login_id parameter the next branch gives the same layout.
                    headerViewTwo.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    exitOnBack = false;
                }
                else if(url.contains(apiIdpUrl+"/front/join_finish_integrate") && url.contains("login_id")){
                    headerViewTwo.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    exitOnBack = false;
                }
                else if (url.equalsIgnoreCase(apiIdpUrl+"/front/join") || url.contains(apiIdpUrl+"/front/join?state")) {
                    // The join page and its state-parameter variant show the inflated header with
                    // the close button, and back closes.
                    headerViewTwo.setVisibility(View.VISIBLE);
                    headerView.setVisibility(View.GONE);
                    exitOnBack = true;
                }
                // 회원 가입, 로그인, 로그인 선택 페이지에서 back 처리
                else if (url.equalsIgnoreCase(apiIdpUrl+"/front/login") || url.contains(apiIdpUrl+"/front/join_step2") ||  url.contains("account_step1") || url.contains("login/integrate") || url.contains("password_reset")) {
                    // Login, join step 2, account step 1, integrated login and password reset
                    // pages hide both headers, so navigation relies on back and WebView history.
                    headerViewTwo.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    exitOnBack = false;
                }
                else if(url.contains("mypage") || url.contains("device/")) {
                    // Pages containing "mypage" that no earlier branch caught show the inflated
                    // header, and back steps through history.
                    headerViewTwo.setVisibility(View.VISIBLE);
                    headerView.setVisibility(View.GONE);
                    exitOnBack = false;
                }
                else if(url.contains("login_select")) {
                    // The login selection page shows the first header, and back closes the screen.
                    headerViewTwo.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    exitOnBack = true;
                }
                else {
                    // Every page not matched above gets the inflated header with history-based
                    // back handling.
                    headerViewTwo.setVisibility(View.VISIBLE);
                    headerView.setVisibility(View.GONE);
                    exitOnBack = false;
                }

                // The spinner is hidden after the first page that finishes and is not shown again
                // by this class.
                progressLayout.setVisibility(View.GONE);
            }
        });

        startProgressAnimation();
    }

    /**
     * Takes a decoded mcnc URL whose body after the scheme is JSON with an "id" and a "param.url".
     * It calls the plugin named by id with only that url, ignoring the reply; for example
     * {"id":"P","param":{"url":"u","x":1}} calls P with {"param":{"url":"u"}}. A parse error or
     * missing key is thrown to the caller, which prints it.
     */
    private void dispatchMcncUrl(String decodedUrl) throws Exception {
        // 'mcnc:///' and 'mcnc://' 처리
        String stripped = decodedUrl.replace("mcnc:///", "");
        if (stripped.startsWith("mcnc://")) {
            stripped = decodedUrl.replace("mcnc://", "");
        }

        JSONObject json = new JSONObject(stripped);
        if (json != null) {
            String id = json.getString("id");
            JSONObject param = json.getJSONObject("param");
            final BMCManager manager = BMCManager.getInstance();
            try {
                JSONObject jsonObject = new JSONObject();
                JSONObject paramObj = new JSONObject();
                paramObj.put("url", param.getString("url"));
                jsonObject.put("param", paramObj);
                // 플러그인호출.
                manager.callPlugin(id, jsonObject, new ResultCallback() {

                    @Override
                    public void deliver(String service, String action, JSONObject params) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // mcnc 스킴 여부 확인
    private boolean isMcncUrl(String url) {
        return url.startsWith("mcnc");
    }

    // 앱이 연 페이지, catch url, idp, member 와 같은 출처(scheme, host, port)의 페이지만 플러그인을 호출할 수 있다
    private boolean isTrustedPage(String pageUrl) {
        // Returns true only when the page URL has a host, and that host (ignoring case), its
        // scheme and its port equal those of targetUrl, catchUrl, apiIdpUrl or apiMemberUrl. A
        // null entry becomes the string "null", whose host is null, so it never matches.
        Uri page = Uri.parse(String.valueOf(pageUrl));
        for (String trusted : new String[]{targetUrl, catchUrl, apiIdpUrl, apiMemberUrl}) {
            Uri origin = Uri.parse(String.valueOf(trusted));
            if (page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())
                    && String.valueOf(page.getScheme()).equalsIgnoreCase(origin.getScheme()) && page.getPort() == origin.getPort()) {
                return true;
            }
        }
        return false;
    }

    //네트워크 상태 체크:리시버 등록
    private void registerNetworkReceiver(){
        // Asks the CHECK_NETWORK_STATE plugin to start reporting; onDestroy sends the matching
        // "unregist" request. Errors while building or sending the request are only printed.
        final BMCManager manager = BMCManager.getInstance();
        try{
            AppLogger.debug(logTag, "음영 지역 체크, CHECK_NETWORK_STATE Receiver 등록");

            JSONObject jsonObject = new JSONObject();
            JSONObject typeParam = new JSONObject();
            typeParam.put("type", "regist");
            jsonObject.put("param", typeParam);
            // 플러그인호출.
            manager.callPlugin("CHECK_NETWORK_STATE", jsonObject, new ResultCallback() {

                @Override
                public void deliver(String service, String action, JSONObject params) {
                    AppLogger.debug(logTag, "[RESPONSE] CheckNetworkStatePlugin, resultCallback() , result = " + params.toString());
                    // A reply with a "type" is passed on as the "onnetworkstatechange" event; the
                    // error dialog is shown only when type is "none", compared without case.
                    if(params.has("type")) {
                        manager.sendEvent("onnetworkstatechange", "network", params);
                        try {
                            if(params.getString("type").equalsIgnoreCase("none")) {
                                showNetworkErrorDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a new OK/retry dialog on the UI thread each time it is called, replacing the
     * errorDialog field, because the plugin callback that calls it may not run on the UI thread.
     */
    private void showNetworkErrorDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    errorDialog = new TwoButtonDialog(activity,webView,targetUrl,currentUrl,"", activity.getString(ResourceUtil.getStringId(activity, "connect_webview_error")), activity.getString(ResourceUtil.getStringId(activity, "txt_ok")), activity.getString(ResourceUtil.getStringId(activity, "txt_retry")),"webview_error");
                    if(!errorDialog.isShowing() && !errorDialog.isShowing()) {
                        errorDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted to the UI thread; the animation was already attached to progressImage by
     * initProgressAnimation, which must run first.
     */
    private void startProgressAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rotationAnimation.start();
            }
        });
    }

    /**
     * These views come from activity_custom_webview2, so setContentView must have run before this.
     */
    private void bindViews() {
        headerView = findViewById(R.id.header_view);
        headerViewTwo = (LinearLayout) findViewById(R.id.header_view_two);
        progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
        progressImage = (ImageView) findViewById(R.id.img_progress);
    }

    private void initProgressAnimation(){
        // The rotation animation is loaded and attached to the spinner image here, but does not
        // begin until startProgressAnimation runs.
        rotationAnimation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        rotationAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        progressImage.setAnimation(rotationAnimation);
    }

    /**
     * Colors are hex digits without "#"; "000000" gives black, and eight digits are read as alpha
     * first, so "00ff0000" is fully transparent. The title view and close button are looked up
     * after the header row is inflated, because they come from that layout.
     */
    public void setupHeader(String title, String textColor, String backgroundColor) {
        headerViewTwo = (LinearLayout) findViewById(ResourceUtil.getViewId(context, "header_view_two"));
        // 페이지마다 다시 불리므로 헤더 뷰는 한 번만 붙인다
        if (headerLine == null) {
            headerLine = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "view_internal_web_browser_header"), null);
            headerViewTwo.addView(headerLine);
        }
        // The close button is looked up and wired again on each call, so every finished page
        // leaves onClick as its handler.
        closeButton = (LinearLayout) findViewById(ResourceUtil.getViewId(context, "close_button"));
        closeButton.setOnClickListener(this);

        TextView titleTextView = (TextView) findViewById(ResourceUtil.getViewId(context, "title"));
        titleTextView.setTextColor(Color.parseColor("#"+textColor));
        titleTextView.setText(title);

        headerViewTwo.setBackgroundColor(Color.parseColor("#"+backgroundColor));
    }

    @Override
    public void onBackPressed() {
        // With exitOnBack set, back finishes at once with type "close". Otherwise it steps back in
        // WebView history, and finishes with the same result only when there is no history left.
        if(exitOnBack) {
            Intent intent = new Intent();
            intent.putExtra("type", "close");
            setResult(resultCode, intent);
            finish();
        } else {
            if(webView.canGoBack()){
                webView.goBack();
            }else{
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
        // An open error dialog is dismissed and the field cleared, so the dialog does not outlive
        // the activity.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog.cancel();
            errorDialog = null;
        }
        // Stops the network-state reports started in onCreate; the receiver field is unregistered
        // only when it is not null.
        unregisterNetworkReceiver();
        if(networkReceiver != null){
            unregisterReceiver(networkReceiver);
        }
        finish();
    }

    //네트워크 수신 해제
    private void unregisterNetworkReceiver(){
        // Sends the "unregist" request matching registerNetworkReceiver; the reply is only logged.
        final BMCManager manager = BMCManager.getInstance();
        try{
            AppLogger.debug(logTag, "음영 지역 체크, CHECK_NETWORK_STATE Receiver 해제");

            JSONObject jsonObject = new JSONObject();
            JSONObject typeParam = new JSONObject();
            typeParam.put("type", "unregist");
            jsonObject.put("param", typeParam);
            // 플러그인호출.
            manager.callPlugin("CHECK_NETWORK_STATE", jsonObject, new ResultCallback() {

                @Override
                public void deliver(String service, String action, JSONObject params) {
                    AppLogger.debug(logTag, "[RESPONSE] CheckNetworkStatePlugin, resultCallback() , result = " + params.toString());
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtil.getViewId(context, "close_button")) {
            // Same choice as onBackPressed, except that isExitBtn set at launch also forces the
            // close button to finish with type "close".
            if(exitOnBack || isExitBtn) {
                AppLogger.error("isExitBtn close===>",String.valueOf(isExitBtn));

                Intent intent = new Intent();
                intent.putExtra("type", "close");
                setResult(resultCode, intent);
                finish();
            } else {
                if(webView.canGoBack()){
                    webView.goBack();
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("type", "close");
                    setResult(resultCode, intent);
                    finish();
                }
            }
        }
    }
}
