/*
 * Shows a device registration form and sends it to the server, returning true or false to the
 * caller through the activity result. onInitialize reads the usePhone extra and then calls
 * setupView, which builds the form, may pre-fill the phone number from telephony and calls
 * initListeners. On confirm, registerDevice stores the number, asks the GET_DEVICEINFO plugin for
 * the device id, builds a ZZ0005 request and sends it through RELOAD_WEB. RegistrationCallback
 * then saves the registration data and finishes with RESULT_OK, or shows the server's error text.
 * In non-release builds a three-finger touch opens network settings, whose result can end or
 * restart the app.
 */
package com.galvetia.bizmob.core.view.deviceregist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.DeviceRegistUtil;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 디바이스 등록 화면
 */
public class DeviceRegistActivity extends BMCActivity implements OnTouchListener {

    /**
     * Inflated registration layout; it holds the form views and gets this activity as its touch
     * listener.
     */
    private View      registView;

    private EditText  authNumberInput;
    private EditText  phoneNumberInput;

    private Button    confirmButton;

    /**
     * Read from the intent in onInitialize before setupView runs, because setupView uses it to
     * decide whether the phone field is shown.
     */
    private boolean   usePhone = false;

    /**
     * Empty when usePhone is false. Otherwise it is the telephony line number, which may be null.
     * registerDevice uses it only when the phone field is disabled.
     */
    private String    phoneNumber;

    /**
     * Stops the network settings screen from opening again while the three-finger gesture goes on;
     * onActivityResult clears it.
     */
    private boolean   networkSettingOpened;

    /**
     * 화면에 들어올 때 초기화
     */
    @Override
    public void onInitialize(Bundle bundle) {
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // A missing extra counts as false, which hides the phone field.
        usePhone = intent.getBooleanExtra("usePhone", false);

        setContentView(ResourceUtil.getLayoutId(this, "activity_main"));
        BMCManager.getInstance().setActivity(this);

        LinearLayout headerView = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "header_view"));
        LinearLayout mainView = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "main_view"));
        LinearLayout bottomView = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "bottom_view"));

        // Only the main area is used; the header and bottom bars are removed from the layout.
        headerView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);

        setupView(mainView);
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it builds the dialog on the UI
     * thread, so callbacks can call it from any thread.
     */
    public void showMessage(final String message) {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceRegistActivity.this);
                builder.setMessage(message);
                builder.setPositiveButton(getString(ResourceUtil.getStringId(DeviceRegistActivity.this, "txt_ok")),
                                          new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                  dialog.dismiss();
                                              }
                                          });
                builder.create().show();
            }
        });
    }

    /**
     * Counterpart of onBackPressed: success sends result=true with RESULT_OK, and back sends
     * result=false with RESULT_CANCELED.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("result", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 화면의 뷰를 설정한다
     */
    protected void setupView(LinearLayout mainView) {
        LinearLayout contentView = new LinearLayout(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent, so the layout's root params are ignored; the MATCH_PARENT
        // params are applied when it is added below.
        registView = inflater.inflate(ResourceUtil.getLayoutId(this, "activity_device_regist"), null);

        contentView.addView(registView, layoutParams);

        mainView.addView(contentView, layoutParams);

        confirmButton = (Button) registView.findViewById(ResourceUtil.getResourceId(this, "id", "bt_confirm"));

        authNumberInput = (EditText) registView.findViewById(ResourceUtil.getResourceId(this, "id", "et_auth_number"));
        phoneNumberInput = (EditText) registView.findViewById(ResourceUtil.getResourceId(this, "id", "et_phone_number"));
        TextView tv_phone_number = (TextView) registView.findViewById(ResourceUtil.getResourceId(this, "id", "tv_phone_number"));

        // INVISIBLE keeps the space in the layout. The hidden field stays enabled, so
        // registerDevice sends its text, normally empty, and not phoneNumber.
        if (!usePhone) {
            tv_phone_number.setVisibility(View.INVISIBLE);
            phoneNumberInput.setVisibility(View.INVISIBLE);
            phoneNumber = "";
        } else {
            TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can return null or an empty string when the line number is unknown.
            phoneNumber = telMgr.getLine1Number();

            // With no known number the user types one; a known number is shown in the field and
            // locked.
            if (phoneNumber == null || "".equals(phoneNumber)) {
                phoneNumberInput.setEnabled(true);
            } else {
                if (phoneNumber.equals("")) {
                    phoneNumberInput.setEnabled(true);
                } else {
                    phoneNumberInput.setEnabled(false);
                    phoneNumberInput.setText(phoneNumber);
                }

            }

            // 에뮬레이터에서는 직접 입력하도록 한다
            if (android.os.Build.MODEL.contains("sdk")) {
                phoneNumberInput.setEnabled(true);
                phoneNumberInput.setText("");
            }
        }

        // Must come after the views are looked up, because the listeners use confirmButton and
        // registView.
        initListeners();

    }

    public void initListeners() {

        // 확인버튼
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Failures are only printed, so the screen stays as it is and no message is
                    // shown.
                    registerDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        registView.setOnTouchListener(this);

    }

    /**
     * 디바이스 등록 문서를 호출한다.
     */
    public void registerDevice() throws Exception {

        // The field is enabled when telephony gave no number or on an emulator: the number the user
        // typed there is sent. Otherwise it is the locked number read during setup.
        final String number = phoneNumberInput.isEnabled() ? phoneNumberInput.getText().toString() : phoneNumber;

        // Every branch stores the same value, so manual_phone_number is written before the
        // request, even when registration later fails.
        if (phoneNumber == null) {
            AppConfig.getInstance(BMCInit.appContext).putValue("manual_phone_number", number);
        } else {
            if (phoneNumber.equals("")) {
                AppConfig.getInstance(BMCInit.appContext).putValue("manual_phone_number", number);
            } else if (android.os.Build.MODEL.contains("sdk")) {
                AppConfig.getInstance(BMCInit.appContext).putValue("manual_phone_number", number);
            } else {
                AppConfig.getInstance(BMCInit.appContext).putValue("manual_phone_number", number);
            }
        }

        // 디바이스 정보 가져오기
        BMCManager.getInstance().callPlugin("GET_DEVICEINFO", new JSONObject(), new ResultCallback() {

            @Override
            public void deliver(String eventId, String requestCode, JSONObject message) {

                // The result nests as {"param": {"message": body, "trcode": "ZZ0005",
                // "read_timeout": 10000, "progress": true, "info": {}}}. The header object is
                // filled after it has been placed in param.
                JSONObject param = new JSONObject();
                JSONObject header = new JSONObject();
                JSONObject info = new JSONObject();

                try {
                    // 디바이스 정보 가져옴

                    String deviceReferenceID = message.getString("device_id");

                    /* 디바이스 정보 담기 */
                    JSONObject body = DeviceRegistUtil.buildDeviceRegistRequest(number,
                                                                                authNumberInput.getText().toString().trim(),
                                                                                deviceReferenceID);
                    param.put("param", header);
                    header.put("message", body);
                    header.put("trcode", "ZZ0005");
                    header.put("read_timeout", 10000);
                    header.put("progress", true);
                    header.put("info", info);

                    // The server reply comes back to RegistrationCallback.
                    BMCManager.getInstance().callPlugin("RELOAD_WEB", param, new RegistrationCallback());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 등록 요청후 결과값을 확인하는 Callback
     */
    final class RegistrationCallback implements ResultCallback {
        @Override
        public void deliver(String eventId, String requestCode, JSONObject data) {
            try {
                // Expects {"header": {"result", "error_text"}, "body": {"device_type"}}. A missing
                // key throws JSONException, which is only logged, and the screen stays open.
                JSONObject header = data.getJSONObject("header");
                if (header.getBoolean("result")) {
                    JSONObject body = data.getJSONObject("body");
                    // Takes the field text instead of the number that was sent. When the field was
                    // locked, it holds the telephony number set in setupView.
                    String phone_number = phoneNumberInput.getText().toString();

                    DeviceRegistUtil.saveDeviceRegistration("01234566789");

                    DeviceRegistUtil.saveDeviceInfo(body.getString("device_type"), phone_number);

                    // The screen closes only on a successful result.
                    finishWithResult();

                } else {
                    // On failure the form stays open so the user can correct it and confirm again.
                    showMessage(header.getString("error_text"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super; it sets the cancelled result and finishes itself.
        Intent intent = new Intent();
        intent.putExtra("result", false);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so it can reach onTouchEvent when no view
        // handles it.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The number of fingers down in this event; the check below reacts when it is exactly 3.
        int pointCount = event.getPointerCount();

        // 릴리즈가 아닌 빌드에서 세 손가락 터치 시 네트워크 설정 화면을 연다
        if (pointCount == 3 && !networkSettingOpened) {

            if (!BMCInit.buildType.equals("release")) {

                networkSettingOpened = true;

                Intent intent = new Intent(this, NetworkSettingActivity.class);
                // isDev is true only for the "dev" build type; other non-release types open the
                // screen with false.
                intent.putExtra("isDev", BMCInit.buildType.equals("dev"));
                // onActivityResult uses this request code to recognise the settings result.
                startActivityForResult(intent, 23254);

            }

        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 23254) {
            // Cleared for any result with this code, cancelled ones too, so the gesture works
            // again.
            networkSettingOpened = false;

            if (resultCode == Activity.RESULT_OK) {
                // "kill" sends kill_type kill and leaves this activity open. "restart" and
                // "refresh" both send kill_type restart and finish this activity. Any other type
                // does nothing.
                String type = data.getStringExtra("type");
                if (type.equals("kill")) {
                    // exitWebApp
                    try {
                        JSONObject jsonData = new JSONObject();
                        JSONObject jsonParam = new JSONObject();
                        jsonData.put("param", jsonParam);
                        jsonParam.put("kill_type", "kill");
                        BMCManager.getInstance().callPlugin("APPLICATION_EXIT", jsonData, new ResultCallback() {
                            public void deliver(String eventId, String requestCode, JSONObject data) {
                            }
                        });
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                    return;
                } else if (type.equals("restart") || type.equals("refresh")) {
                    // exitWebApp
                    try {
                        JSONObject jsonData = new JSONObject();
                        JSONObject jsonParam = new JSONObject();
                        jsonData.put("param", jsonParam);
                        jsonParam.put("kill_type", "restart");
                        BMCManager.getInstance().callPlugin("APPLICATION_EXIT", jsonData, new ResultCallback() {
                            public void deliver(String eventId, String requestCode, JSONObject data) {
                            }
                        });
                        // Runs after the exit request is made, and only when building the JSON did
                        // not throw.
                        finish();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                    return;
                }

            }

        }
    }

    /**
     * Service events and JSON messages are ignored on this screen.
     */
    @Override
    public void onServiceEvent(String event, String code, String message) {

    }

    @Override
    public void onJsonMessage(JSONObject message) {

    }
}
