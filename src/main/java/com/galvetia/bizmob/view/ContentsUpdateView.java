/*
 * Runs a content-update screen that downloads content through the "S3_UPDATE" plugin and shows its
 * progress, then hands a result back to the calling activity and closes. In onCreate the language
 * extra is applied first, then a network-state plugin receiver is registered and the views are
 * bound. The update starts right away when Wi-Fi is connected, or otherwise when the user taps the
 * update button. Plugin callbacks update the progress views on the UI thread and record
 * contentsCheckType, which goes out in the result Intent when a successful header arrives.
 * onDestroy dismisses the stored dialog and unregisters the network receiver.
 */
package com.galvetia.bizmob.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.coway.iocare.R;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.plugin.project.dialog.SingleButtonDialog;
import com.tsengvn.typekit.Typekit;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentsUpdateView extends Activity implements OnClickListener {

    LinearLayout updateButtonLayout;
    Button updateButton;
    LinearLayout exitButtonLayout;
    Button exitButton;

    ProgressBar progressBar;
    TextView progressNumText;
    TextView progressTitleText;
    TextView progressDescriptionText;
    LinearLayout updatePopupLayout;
    TextView updateTitleText;
    TextView updateDescriptionText;
    TextView wifiNotiText;

    private SingleButtonDialog messageDialog;

    // 팝업 결과 전달을 위한 상수
    private int resultCode = 23345;

    /**
     * Last progress value received, shared between the plugin callback and the UI-thread runnable
     * that renders it.
     */
    int progress = 0;

    /**
     * Static, so it is shared across instances; onClick sets it instead of finishing while an
     * update is running.
     */
    public static boolean exitRequested = false;
    public String logTag = "ContentsUpdateView";

    // 콘텐츠 업데이트 내용 저장
    private String updateHistory = "";

    /**
     * Set true by startContentsUpdate and not reset anywhere in this class, so once an update
     * starts the exit button only sets exitRequested.
     */
    private boolean updating = false;
    /**
     * Sent back to the caller as "contentsCheckType"; becomes "update" when progress messages
     * carry an updateType and "new" when they do not.
     */
    private String contentsCheckType = "new";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The locale is applied before setContentView so the layout's string resources are loaded
        // in that language.
        if (intent != null && intent.hasExtra("language")) {
            applyLanguage(intent);
        }

        if (intent != null && intent.hasExtra("updateHistory")) {
            updateHistory = intent.getStringExtra("updateHistory");
        }

        registerNetworkStateReceiver();


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.BLACK);  //상단 상태바 색상 변경
            }

            // Every view must be bound before startContentsUpdate runs, because that method
            // touches exitButton, progressNumText and wifiNotiText.
            setContentView(R.layout.fragment_splash);


            updateButtonLayout = (LinearLayout) findViewById(R.id.ll_btn_content_update);
            updateButton = (Button) findViewById(R.id.btn_content_update);

            exitButtonLayout = (LinearLayout) findViewById(R.id.ll_btn_exit);
            exitButton = (Button) findViewById(R.id.btn_exit);

            updateButton.setOnClickListener(this);
            exitButton.setOnClickListener(this);

            progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
            progressNumText = (TextView) findViewById(R.id.textview_progressNum);
            // The numeric "n/100" label stays hidden until an update actually starts.
            progressNumText.setVisibility(View.GONE);

            progressDescriptionText = (TextView) findViewById(R.id.tv_splash_progress_description);
            progressTitleText = (TextView) findViewById(R.id.tv_splash_progress_title);
            updatePopupLayout = (LinearLayout) findViewById(R.id.ll_update_popup);
            updateTitleText = (TextView) findViewById(R.id.tv_uppdate_title);
            updateDescriptionText = (TextView) findViewById(R.id.tv_update_description);
            updateDescriptionText.setText(updateHistory);

            wifiNotiText = (TextView) findViewById(R.id.tv_wifi_noti);

            // font setting
            try {
                // Above API 23 the font is registered with Typekit; at API 23 and below it is set
                // directly on these six views.
                if (Build.VERSION.SDK_INT > 23) {
                    Typekit.getInstance().addNormal(Typekit.createFromAsset(this, "font/SpoqaHanSansLight.ttf"));
                } else {
                    Typeface face = Typeface.createFromAsset(this.getAssets(), "font/SpoqaHanSansLight.ttf");
                    progressNumText.setTypeface(face);
                    progressDescriptionText.setTypeface(face);
                    progressTitleText.setTypeface(face);
                    updateButton.setTypeface(face);
                    updateTitleText.setTypeface(face);
                    updateDescriptionText.setTypeface(face);
                }
                // This title is set inside the same try block as the font setup, so a font failure
                // also skips it.
                updateTitleText.setText(R.string.contents_update_list);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 인터넷 연결
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // On Wi-Fi the update button is hidden and the download begins automatically; on other
            // networks the user must tap the button.
            if (mWifi.isConnected()) {
                // 자동으로 콘텐츠 업데이트 시작
                updateButtonLayout.setVisibility(View.GONE);
                startContentsUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects a value of the form language_country; for "ko_KR", lang becomes "ko" and country
     * "KR". The Locale is made the default and pushed into the base context's resources.
     */
    private void applyLanguage(Intent intent) {
        String language = intent.getStringExtra("language");

        // parsing language code
        language = language.substring(0, language.length());
        String lang = language.split("_")[0];
        AppLogger.debug("lang===>", lang);
        // Reading index 1 needs an underscore in the value; without one, split returns a single
        // element and this index throws.
        String country = language.split("_")[1];
        AppLogger.debug("country===>", country);

        // locale setting
        Locale locale = new Locale(lang, country);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Sends {"param":{"type":"regist"}} to the CHECK_NETWORK_STATE plugin. Its callback shows the
     * error dialog only when the reported type equals "none", ignoring case.
     */
    private void registerNetworkStateReceiver() {
        BMCManager bmcManager = BMCManager.getInstance();
        try {
            AppLogger.debug(logTag, "음영 지역 체크, CHECK_NETWORK_STATE Receiver 등록");
            JSONObject jsonData = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("type", "regist"); // regist, unregist
            jsonData.put("param", param);
            bmcManager.callPlugin("CHECK_NETWORK_STATE", jsonData, new ResultCallback() {

                @Override
                public void deliver(String command, String serviceId, JSONObject result) {
                    AppLogger.debug(logTag, "[RESPONSE] CheckNetworkStatePlugin, resultCallback() , result = " + result.toString());
                    if (result.has("type")) {
                        try {
                            if (result.getString("type").equalsIgnoreCase("none")) {
                                // 네트워크 관련 에러 메시지 표시
                                showUpdateErrorDialog();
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

    /**
     * Posts to the UI thread because it is called from plugin callbacks. Each call builds a new
     * dialog and keeps it in messageDialog so onDestroy can dismiss it.
     */
    private void showUpdateErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    messageDialog = new SingleButtonDialog(ContentsUpdateView.this, "", getString(ResourceUtil.getStringId(ContentsUpdateView.this, "txt_update_error_message")), getString(ResourceUtil.getStringId(ContentsUpdateView.this, "txt_ok")), "ok");
                    if (!messageDialog.isShowing()) {
                        messageDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Views are matched by reference against the two bound buttons.
     */
    public void onClick(View v) {
        if (v == updateButton) {
            progressDescriptionText.setText(R.string.doing_contents_update);
            // Disabling and graying the button keeps a second tap from starting a second S3_UPDATE
            // call.
            updateButton.setEnabled(false);
            updateButton.setTextColor(Color.GRAY);
            startContentsUpdate();
        } else if (v == exitButton) {
            if (updating) {
                exitRequested = true;
            } else {
                // 화면 종료
                finish();
            }
        }
    }

    /**
     * Left empty so the back key cannot close the screen; leaving is only possible through the
     * exit button or through completion.
     */
    public void onBackPressed() {
        // Do nothing if back button is pressed
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving its activity window.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
            messageDialog.cancel();
            messageDialog = null;
        }
        unregisterNetworkStateReceiver();
        finish();
    }

    /**
     * Mirrors the registration with type "unregist"; the callback only logs the plugin's reply.
     */
    private void unregisterNetworkStateReceiver() {
        BMCManager bmcManager = BMCManager.getInstance();
        try {
            AppLogger.debug(logTag, "음영 지역 체크, CHECK_NETWORK_STATE Receiver 해제");
            JSONObject jsonData = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("type", "unregist"); // regist, unregist
            jsonData.put("param", param);
            bmcManager.callPlugin("CHECK_NETWORK_STATE", jsonData, new ResultCallback() {

                @Override
                public void deliver(String command, String serviceId, JSONObject result) {
                    AppLogger.debug(logTag, "[RESPONSE] CheckNetworkStatePlugin, resultCallback() , result = " + result.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the screen as updating, relabels the exit button as cancel, shows the counter and
     * hides the Wi-Fi notice, then calls the plugin with an empty JSON object.
     */
    private void startContentsUpdate() {
        try {
            updating = true;
            exitButton.setText(R.string.txt_cancel);
            progressNumText.setVisibility(View.VISIBLE);
            wifiNotiText.setVisibility(View.GONE);
            JSONObject jsonData = new JSONObject();

            BMCManager.getInstance().callPlugin("S3_UPDATE", jsonData, new ResultCallback() {

                public void deliver(String command, String serviceId, final JSONObject result) {
                    try {
                        // The plugin delivers three kinds of result: progress messages, a header
                        // whose result is true, or anything else, which is handled as a stop or a
                        // failure.
                        if (result.has("progress")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progress = result.getInt("progress");

                                        // Any updateType switches the type to "update", but the
                                        // views are refreshed only for "oneContentsUpdate", which
                                        // uses a 0 to 100 bar.
                                        if (result.has("updateType")) {
                                            contentsCheckType = "update";
                                            if (result.getString("updateType").equalsIgnoreCase("oneContentsUpdate")) {
                                                progressBar.setMax(100);
                                                progressBar.setProgress(progress);
                                                progressDescriptionText.setText(R.string.doing_contents_update_only);
                                                progressNumText.setText(progress + "/" + 100);
                                            }
                                        } else {
                                            contentsCheckType = "new";
                                            if (progress < 100) {
                                                progressDescriptionText.setText(R.string.doing_contents_update_first);
                                            } else if (progress == 99) {
                                                progress = 100;
                                            } else if (progress == 100) {
                                                progressDescriptionText.setText(R.string.doing_contents_update_second);
                                            } else {
                                                progressDescriptionText.setText(R.string.doing_contents_update_second);
                                                progress = progress - 100;
                                            }
                                            progressBar.setProgress(progress);
                                            progressNumText.setText(progress + "/" + 100);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                        } else if (result.has("header") && result.getJSONObject("header").getBoolean("result")) {

                            Intent intent = new Intent();
                            intent.putExtra("type", "complete");
                            intent.putExtra("result", result.getJSONObject("header").getBoolean("result"));
                            intent.putExtra("contentsCheckType", contentsCheckType);
                            setResult(resultCode, intent);

                            finish();
                        } else {
                            // NOTE : 콘텐츠 업데이트 중지 처리 가능
                            if (result.getJSONObject("header").has("downloadStop")) {
                                // A header containing downloadStop is treated as a cancelled
                                // download and gets a cancel message rather than the error dialog.
                                showMessageDialog(getString(ResourceUtil.getStringId(ContentsUpdateView.this, "txt_contents_update_cancel")));

                            }
                            // 컨텐츠 업데이트를 실패할 경우
                            else {
                                showUpdateErrorDialog();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread. Unlike showUpdateErrorDialog, the dialog is not stored in
     * messageDialog, so onDestroy does not dismiss it.
     */
    private void showMessageDialog(String msg) {
        final String message = msg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SingleButtonDialog(ContentsUpdateView.this, "", message, getString(ResourceUtil.getStringId(ContentsUpdateView.this, "txt_ok")), "ok").show();
            }
        });


    }
}
