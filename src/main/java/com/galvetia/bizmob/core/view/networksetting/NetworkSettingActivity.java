/*
 * Shows and edits the app's connection, logging and content settings held by the BMCManager data
 * store, and writes them back when the user saves. Beside that live copy, it keeps a one-time
 * snapshot of the first values shown in the "NetworkPref" SharedPreferences, along with up to
 * three named presets stored as JSON strings. It rebuilds a row of preset buttons from those
 * presets. Picking a preset copies its JSON into the widgets only, never into the data store.
 * Saving pushes the widgets into the data store, overwrites the checked preset, then asks how to
 * continue and returns the choice to the caller as the "type" extra. Two other radio groups start
 * or stop screen recording and a web log server through plugin calls the moment they change.
 */
package com.galvetia.bizmob.core.view.networksetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.view.activity.BMCActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkSettingActivity extends BMCActivity {

	/**
	 * This activity, kept so anonymous listeners and dialogs can pass it to ResourceUtil lookups
	 * and dialog builders.
	 */
	private Context context;

	/**
	 * Always filled, collected and saved, even when its row stays hidden outside dev packages.
	 */
	private EditText appKeyText;

	private EditText serverIpText;
	private EditText serverPortText;
	private EditText serverContextText;
	private RadioButton serverSslTrueButton;
	private RadioButton serverSslFalseButton;

	private EditText updateIpText;
	private EditText updatePortText;
	private EditText updateContextText;
	private RadioButton updateSslTrueButton;
	private RadioButton updateSslFalseButton;

	private Spinner logLevelSpinner;
	/**
	 * Besides feeding the spinner, the adapter turns stored level text back into a position
	 * through getPosition.
	 */
	private ArrayAdapter<CharSequence> logLevelAdapter;
	private ToggleButton logToggle;
	private ToggleButton debugToggle;
	private ToggleButton warnToggle;
	private ToggleButton errorToggle;

	private Spinner resourceSpinner;
	/**
	 * Its items are looked up by text in showConfig and applySettings, while saveConfig stores the
	 * selected position plus one.
	 */
	private ArrayAdapter<CharSequence> resourceModeAdapter;

	private EditText contentsIpText;
	private EditText contentsPortText;
	private EditText contentsContextText;
	private RadioButton contentsSslTrueButton;
	private RadioButton contentsSslFalseButton;

	private EditText externalContentsContextText;

	private EditText absoluteUrlText;

	private RadioButton deviceRegTrueButton;
	private RadioButton deviceRegFalseButton;

	private RadioButton logViewerTrueButton;
	private RadioButton logViewerFalseButton;

	/**
	 * Holds "default", "save1" to "save3" and "checkedButtonName"; every value except the last is
	 * a JSON string built by collectSettings.
	 */
	SharedPreferences prefs;
	/**
	 * One editor is reused for every write, and each change is committed synchronously with
	 * commit().
	 */
	SharedPreferences.Editor prefsEditor;

	private Button saveButton;
	private Button addButton;
	private Button defaultButton;

	private Button crashLogViewerButton;

	/**
	 * Children alternate between a preset RadioButton and a 5dp spacer layout, and empty slots get
	 * no button, so child positions do not match preset indexes; each button's tag carries its
	 * index instead.
	 */
	private RadioGroup settingsRadioGroup;

	/**
	 * After a successful reloadSettingButtons it has exactly three entries, entry i standing for
	 * prefs key "save(i+1)"; an empty JSONObject marks a free slot, which has no "name" and so
	 * gets no button.
	 */
	ArrayList<JSONObject> savedSettings = new ArrayList<JSONObject>();
	/**
	 * Parsed from the "default" snapshot; applySettings(-1) copies it into the widgets.
	 */
	JSONObject defaultSettings = new JSONObject();

	/**
	 * These screen recorder views are looked up only on API 21 and later, so below that they stay
	 * null.
	 */
	private RadioButton screenRecorderTrueButton;
	public RadioButton screenRecorderFalseButton;
	private RadioGroup screenRecorderRadioGroup;

	private RadioButton webBrowserTrueButton;
	private RadioButton webBrowserFalseButton;
	/**
	 * Shows the host and port of the web log server while it runs.
	 */
	private TextView webSocketIpText;
	private RadioGroup webBrowserRadioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 없애기
		super.onCreate(savedInstanceState);

		this.setContentView(ResourceUtil.getLayoutId(context, "activity_network_setting"));

		// Private to this app; all preset bookkeeping below goes through this file.
		prefs = getSharedPreferences("NetworkPref", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		appKeyText = (EditText)findViewById(ResourceUtil.getViewId(context, "et_configuration_license_key"));

		// developer 버전에서만 App Key를 설정할 수 있도록 한다.
		if(getPackageName().contains("com.galvetia.bizmob.base.dev")) {
			LinearLayout llLicenseKey = (LinearLayout)findViewById(ResourceUtil.getViewId(context, "ll_configuration_license_key"));
			llLicenseKey.setVisibility(View.VISIBLE);
		}

		serverIpText = (EditText)findViewById(ResourceUtil.getViewId(context, "id_configuration_Network_AccessIPEditText"));
		serverPortText = (EditText)findViewById(ResourceUtil.getViewId(context, "id_configuration_Network_AccessPortEditText"));
		serverContextText = (EditText)findViewById(ResourceUtil.getViewId(context, "id_configuration_contextRootEditText"));
		serverSslTrueButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "radioServerSSLTrue"));
		serverSslFalseButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "radioServerSSLFalse"));

		updateIpText = (EditText)findViewById(ResourceUtil.getViewId(context, "id_configuration_Network_downloadURLEditText"));
		updatePortText = (EditText)findViewById(ResourceUtil.getViewId(context, "id_configuration_Network_downloadPortEditText"));
		updateContextText = (EditText)findViewById(ResourceUtil.getViewId(context, "id_configuration_Network_downloadContextEditText"));
		updateSslTrueButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "radioUpdateSSLTrue"));
		updateSslFalseButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "radioUpdateSSLFalse"));

		contentsIpText = (EditText)findViewById(ResourceUtil.getViewId(context, "id_configuration_Contents_IPEditText"));
		contentsPortText = (EditText)findViewById(ResourceUtil.getViewId(context, "id_configuration_Contents_PortEditText"));
		contentsContextText = (EditText)findViewById(ResourceUtil.getViewId(context, "id_configuration_Contents_contextRootEditText"));
		contentsSslTrueButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "radioContentsSSLTrue"));
		contentsSslFalseButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "radioContentsSSLFalse"));

		externalContentsContextText = (EditText)findViewById(ResourceUtil.getViewId(context, "id_configuration_Network_externalResourceUrlEditText"));

		absoluteUrlText = (EditText)findViewById(ResourceUtil.getViewId(context, "et_absolute_url"));

		deviceRegTrueButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "radioDeviceRegTrue"));
		deviceRegFalseButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "radioDeviceRegFalse"));
		// The log viewer choice is not part of any preset: it is read from the data store here and
		// in showConfig, and written back only in saveConfig.
		logViewerTrueButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "rb_log_viewer_true"));
		logViewerFalseButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "rb_log_viewer_false"));

		if(BMCManager.getInstance().getDataStore().isLogViewerEnabled()) {
			logViewerTrueButton.setChecked(true);
			logViewerFalseButton.setChecked(false);
		} else {
			logViewerFalseButton.setChecked(true);
			logViewerTrueButton.setChecked(false);
		}

		// 앱로그 레벨
		logLevelSpinner = (Spinner)findViewById(ResourceUtil.getViewId(context, "loglevel_spinner"));
		// The listener below does nothing; the chosen level is read only when collectSettings or
		// saveConfig runs.
		logLevelSpinner.setPrompt("");
		logLevelAdapter = ArrayAdapter.createFromResource(context, ResourceUtil.getResourceId(context, "array", "log_level"), android.R.layout.simple_spinner_item);
		logLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		logLevelSpinner.setAdapter(logLevelAdapter);
		logLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Web 로그 설정
		logToggle = (ToggleButton)findViewById(ResourceUtil.getViewId(context, "log_toggleButton"));
		debugToggle = (ToggleButton)findViewById(ResourceUtil.getViewId(context, "debug_toggleButton"));
		warnToggle = (ToggleButton)findViewById(ResourceUtil.getViewId(context, "warn_toggleButton"));
		errorToggle = (ToggleButton)findViewById(ResourceUtil.getViewId(context, "error_toggleButton"));

		// App Contents
		resourceSpinner = (Spinner)findViewById(ResourceUtil.getViewId(context, "resource_spinner"));
		// As with the log level, a new selection takes effect only when the spinner is read on
		// collect or save.
		resourceSpinner.setPrompt("");
		resourceModeAdapter = ArrayAdapter.createFromResource(context, ResourceUtil.getResourceId(context, "array", "resource_mode"), android.R.layout.simple_spinner_item);
		resourceModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resourceSpinner.setAdapter(resourceModeAdapter);
		resourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		settingsRadioGroup = (RadioGroup)findViewById(ResourceUtil.getViewId(this, "rg_settings"));
		// Fires both on user taps and on the check() made in reloadSettingButtons. The checked
		// button's settings_tag1 tag is its index in savedSettings, so applySettings copies that
		// preset into the widgets; a JSON error, such as a missing key, is printed and leaves the
		// widgets after it unchanged.
		settingsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton checkedRadioButton = (RadioButton)findViewById(group.getCheckedRadioButtonId());
				int checkedNum = (int)checkedRadioButton.getTag(ResourceUtil.getViewId(context, "settings_tag1"));
				try {
					applySettings(checkedNum);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// W 로그 보기
		LinearLayout ll_use_web_log_browser = (LinearLayout)findViewById(ResourceUtil.getViewId(context, "ll_use_web_log_browser"));
		// The web log browser row is made visible on every API level, unlike the screen recorder
		// row below.
		ll_use_web_log_browser.setVisibility(View.VISIBLE);

		// 화면 녹화 설정
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			LinearLayout screenRecorderLayout = (LinearLayout)findViewById(ResourceUtil.getViewId(context, "screen_recorder_layout"));
			screenRecorderTrueButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "screen_recorder_radio_true"));
			screenRecorderFalseButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "screen_recorder_radio_false"));
			screenRecorderRadioGroup = (RadioGroup)findViewById(ResourceUtil.getViewId(context, "screen_recorder_radio_group"));

			// The initial check is made before the listener is attached, so opening the screen
			// never starts or stops recording.
			if (AppConfig.screenRecorderEnabled)
				screenRecorderTrueButton.setChecked(true);
			else
				screenRecorderFalseButton.setChecked(true);

			screenRecorderLayout.setVisibility(View.VISIBLE);

			// Each change stores the choice in the static AppConfig.screenRecorderEnabled first,
			// then sends the matching start or end plugin call.
			screenRecorderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(checkedId == ResourceUtil.getViewId(context, "screen_recorder_radio_true")) {
						AppConfig.screenRecorderEnabled = true;
					} else
						AppConfig.screenRecorderEnabled = false;
					setScreenRecorder(AppConfig.screenRecorderEnabled);
				}
			});
		}

		// Web Browser
		webBrowserTrueButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "web_browser_radio_true"));
		webBrowserFalseButton = (RadioButton)findViewById(ResourceUtil.getViewId(context, "web_browser_radio_false"));
		webSocketIpText = (TextView)findViewById(ResourceUtil.getViewId(context, "tv_web_socket_server_ip"));
		webBrowserRadioGroup = (RadioGroup)findViewById(ResourceUtil.getViewId(context, "web_browser_radio_group"));

		// As with the recorder, the initial state comes from the static flag and is set before the
		// listener exists, so no plugin call is made on open.
		if (AppConfig.webLogServerEnabled) {
			webBrowserTrueButton.setChecked(true);
			// At open the address is this device's IP with a fixed port 8080; once the server is
			// started from this screen, setWebLogServer replaces it with the ip and port the
			// plugin returns.
			webSocketIpText.setText(AppUtils.getIpAddress(this) + ":8080");
			webSocketIpText.setVisibility(View.VISIBLE);
		} else
			webBrowserFalseButton.setChecked(true);

		webBrowserRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only a real change of state triggers a call: choosing true while the flag is
				// already true, or false while it is false, does nothing. The flag itself is
				// updated later, in the plugin callback.
				if (webBrowserTrueButton.isChecked() && !AppConfig.webLogServerEnabled)
					setWebLogServer(true);
				else if (webBrowserFalseButton.isChecked() && AppConfig.webLogServerEnabled) {
					setWebLogServer(false);
				}
			}
		});


		// 저장버튼
		saveButton = (Button)findViewById(ResourceUtil.getViewId(context, "saveButton"));
		// Writes the data store and may end the activity through the action dialog that saveConfig
		// shows.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveConfig();
			}
		});

		// 네트워크설정 추가
		addButton = (Button)findViewById(ResourceUtil.getViewId(context, "addButton"));
		// Asks for a preset name, then stores the current widget values in the first free slot.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddSettingDialog();
			}
		});

		// 기본버튼
		defaultButton = (Button)findViewById(ResourceUtil.getViewId(context, "defButton"));
		defaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// A negative index selects defaultSettings, restoring the widgets to the
					// snapshot taken on the first opening; the data store is unchanged until Save.
					applySettings(-1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 크래시로그 확인 팝업
		crashLogViewerButton = (Button)findViewById(ResourceUtil.getViewId(context, "bt_crash_log_viewer"));
		crashLogViewerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					// Opens the crash log viewer through a plugin call with an empty parameter
					// object; the result is ignored.
					BMCManager.getInstance().callPlugin("GET_CRASH_LOG_VIEWER",  new JSONObject(), new ResultCallback() {
						@Override
						public void deliver(String serviceName, String status, JSONObject resultInfo) {
							return;
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// showConfig must run before reloadSettingButtons. The reload re-checks the remembered
		// preset, and that check fires the group listener, which overwrites these AppConfig values
		// with the preset's values. Swapping the two calls would let AppConfig win instead.
		showConfig();
		try {
			// 처음 열릴 때의 설정을 "default"로 저장 (기본버튼이 되돌리는 값)
			if(!prefs.contains("default")) {
				prefsEditor.putString("default", collectSettings("default").toString());
				prefsEditor.commit();
			}
			// Must follow the snapshot write, since reloadSettingButtons parses "default" on every
			// call.
			reloadSettingButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	@Override
	protected void onResume() {
		super.onResume();

		// While this screen is in front, the manager points at this activity and holds no web
		// view, side web view or fragment.
		BMCManager.getInstance().setActivity(this);
		BMCManager.getInstance().setSideWebView(null);
		BMCManager.getInstance().setFragment(null);
		BMCManager.getInstance().setWebView(null);
	}

	/**
	 * The three base class hooks below are left empty; this screen does its setup in onCreate.
	 */
	@Override
	public void onInitialize(Bundle savedInstanceState) {}

	@Override
	public void onServiceEvent(String serviceName, String status, String resultInfo) {}

	@Override
	public void onJsonMessage(JSONObject jsonObject) {}

	/**
	 * Rebuilds the preset buttons from scratch after any change to the prefs. It reloads the
	 * snapshot and the three slots, then adds a button and spacer for each named slot in slot
	 * order. It re-checks the button whose name equals checkedButtonName; that check fires the
	 * group listener and so applies the preset to the widgets. JSON parse errors propagate to the
	 * caller, which prints them.
	 */
	private void reloadSettingButtons() throws Exception {

		// Drops the old buttons and spacers so repeated calls do not stack duplicates.
		settingsRadioGroup.removeAllViews();

		JSONObject settingsObject = null;
		// Rebuilt each time so its three entries match the prefs as just committed.
		savedSettings = new ArrayList<JSONObject>();

		// "default" holds the settings the screen first opened with (written in onCreate).
		defaultSettings =  new JSONObject(prefs.getString("default", ""));

		// Each slot is added whether filled or not, keeping index i tied to key "save(i+1)"; for
		// example, a lone preset in save3 sits at index 2, with indexes 0 and 1 empty.
		if(prefs.contains("save1")) {
			settingsObject = new JSONObject(prefs.getString("save1", ""));
			savedSettings.add(settingsObject);
		} else {
			savedSettings.add(new JSONObject());
		}
		if(prefs.contains("save2")) {
			settingsObject = new JSONObject(prefs.getString("save2", ""));
			savedSettings.add(settingsObject);
		} else {
			savedSettings.add(new JSONObject());
		}
		if(prefs.contains("save3")) {
			settingsObject = new JSONObject(prefs.getString("save3", ""));
			savedSettings.add(settingsObject);
		} else {
			savedSettings.add(new JSONObject());
		}

		// Name of the preset last added or saved; it is matched by name, not by slot.
		String checkedButtonName = prefs.getString("checkedButtonName", "");

		for (int i=0; i<savedSettings.size(); i++) {
			JSONObject settingOne = savedSettings.get(i);
			if(settingOne.has("name")) {
				RadioButton settingOneButton = new RadioButton(this);
				settingOneButton.setText(savedSettings.get(i).getString("name"));
				// Two tags per button: settings_tag1 is the list index used by applySettings, and
				// settings_tag2 is the prefs key used for overwrite and delete.
				settingOneButton.setTag(ResourceUtil.getViewId(context, "settings_tag1"), i);
				settingOneButton.setTag(ResourceUtil.getViewId(context, "settings_tag2"), ("save" + (i+1)));

				// 설정저장 버튼 사이즈 설정
				int sizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, this.getResources().getDisplayMetrics());
				settingOneButton.setMinWidth(sizeInPixels);
				settingOneButton.setHeight(sizeInPixels);
				int paddingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
				int marginInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
				settingOneButton.setPadding(paddingInPixels, 0, paddingInPixels, 0);

				// Empty layout used only as a horizontal gap between preset buttons.
				LinearLayout blankSpace = new LinearLayout(this);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(marginInPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
				blankSpace.setLayoutParams(lp);

				settingOneButton.setBackground(this.getResources().getDrawable(ResourceUtil.getDrawableId(this, "btn_add_settings")));
				settingOneButton.setButtonDrawable(this.getResources().getColor(android.R.color.transparent));

				// Applies the preset on every tap, including a tap on the already-checked button,
				// which causes no check change and so would not reach the group listener.
				settingOneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int checkedNum = (int)view.getTag(ResourceUtil.getViewId(context, "settings_tag1"));
						try {
							applySettings(checkedNum);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// A long press asks for confirmation, then removes this button's prefs key and
				// rebuilds the row; the other slots keep their keys, and the freed slot becomes
				// available to saveNewSetting again.
				settingOneButton.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						final String tempPrefsKey = (String)view.getTag(ResourceUtil.getViewId(context, "settings_tag2"));
						AlertDialog.Builder confirmDeleteDialogBuilder = new AlertDialog.Builder(context);
						confirmDeleteDialogBuilder.setTitle("삭제");
						confirmDeleteDialogBuilder.setMessage("삭제하시겠습니까?");
						confirmDeleteDialogBuilder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton)
									{
										prefsEditor.remove(tempPrefsKey);
										prefsEditor.commit();
										try {
											reloadSettingButtons();
										} catch (Exception e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}
								}
								);
						confirmDeleteDialogBuilder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton)
									{
										dialog.dismiss();
									}
								}
								);
						confirmDeleteDialogBuilder.show();
						return true;
					}
				});

				// The button is added before check() is called, since RadioGroup assigns an id to
				// an id-less child when it is added, and check() needs that id.
				settingsRadioGroup.addView(settingOneButton);
				settingsRadioGroup.addView(blankSpace);
				// Matching is by name, so if two presets share a name, each match is checked in
				// turn and the later slot stays checked.
				if(checkedButtonName.equals(savedSettings.get(i).getString("name"))) {
					settingsRadioGroup.check(settingOneButton.getId());
				}
			}
		}
	}

	/**
	 * Copies a preset into the widgets only; the data store changes only when Save is pressed. A
	 * negative index means the snapshot, and any other index means the savedSettings entry at that
	 * index. Each key read here is one collectSettings writes; getString or getBoolean throws
	 * JSONException when a key is absent, which stops the copy part way through.
	 */
	private void applySettings(int presetIndex) throws Exception {
		JSONObject settingsObject;
		if(presetIndex < 0) {
			settingsObject = defaultSettings;
		} else {
			settingsObject = savedSettings.get(presetIndex);
		}

		appKeyText.setText(settingsObject.getString("app_key"));

		serverIpText.setText(settingsObject.getString("server_ip"));
		serverPortText.setText(settingsObject.getString("server_port"));
		serverContextText.setText(settingsObject.getString("server_context"));
		if(settingsObject.getBoolean("server_ssl")) {
			serverSslTrueButton.setChecked(true);
			serverSslFalseButton.setChecked(false);
		} else {
			serverSslFalseButton.setChecked(true);
			serverSslTrueButton.setChecked(false);
		}

		updateIpText.setText(settingsObject.getString("update_ip"));
		updatePortText.setText(settingsObject.getString("update_port"));
		updateContextText.setText(settingsObject.getString("update_context"));
		if(settingsObject.getBoolean("update_ssl")) {
			updateSslTrueButton.setChecked(true);
			updateSslFalseButton.setChecked(false);
		} else {
			updateSslFalseButton.setChecked(true);
			updateSslTrueButton.setChecked(false);
		}

		// The stored level text is turned back into a spinner position via the adapter.
		logLevelSpinner.setSelection(logLevelAdapter.getPosition(settingsObject.getString("log_level")));

		// Each toggle is on only when its value equals its own bit value: 1 log, 2 debug, 4 warn,
		// 8 error; a stored "0" leaves it off.
		logToggle.setChecked(settingsObject.getString("web_log_level_log").equals("1"));
		debugToggle.setChecked(settingsObject.getString("web_log_level_debug").equals("2"));
		warnToggle.setChecked(settingsObject.getString("web_log_level_warn").equals("4"));
		errorToggle.setChecked(settingsObject.getString("web_log_level_error").equals("8"));

		// contents_mode holds the item text, such as "web", which is looked up in the
		// resource_mode adapter.
		resourceSpinner.setSelection(resourceModeAdapter.getPosition(settingsObject.getString("contents_mode")));
		contentsIpText.setText(settingsObject.getString("contents_ip"));
		contentsPortText.setText(settingsObject.getString("contents_port"));
		contentsContextText.setText(settingsObject.getString("contents_context"));
		if(settingsObject.getBoolean("contents_ssl")) {
			contentsSslTrueButton.setChecked(true);
			contentsSslFalseButton.setChecked(false);
		} else {
			contentsSslFalseButton.setChecked(true);
			contentsSslTrueButton.setChecked(false);
		}

		externalContentsContextText.setText(settingsObject.getString("external_contents_context"));

		absoluteUrlText.setText(settingsObject.getString("absolute_url"));
		if(settingsObject.getBoolean("device_regist_mode")) {
			deviceRegTrueButton.setChecked(true);
			deviceRegFalseButton.setChecked(false);
		} else {
			deviceRegFalseButton.setChecked(true);
			deviceRegTrueButton.setChecked(false);
		}
	}

	/**
	 * Snapshots every widget that presets cover into a flat JSON object named by the argument. It
	 * feeds the "default" snapshot, new presets and overwritten presets. The log viewer, screen
	 * recorder and web log server choices are left out.
	 */
	private JSONObject collectSettings(String settingsName) throws JSONException {

		JSONObject settingsObject = new JSONObject();
		settingsObject.put("name", settingsName);
		// The app key is stored as typed, while every other text field is trimmed.
		settingsObject.put("app_key", appKeyText.getText().toString());
		settingsObject.put("server_ip", serverIpText.getText().toString().trim());
		settingsObject.put("server_port", serverPortText.getText().toString().trim());
		settingsObject.put("server_context", serverContextText.getText().toString().trim());
		settingsObject.put("server_ssl", serverSslTrueButton.isChecked());
		settingsObject.put("update_ip", updateIpText.getText().toString().trim());
		settingsObject.put("update_port", updatePortText.getText().toString().trim());
		settingsObject.put("update_context", updateContextText.getText().toString().trim());
		settingsObject.put("update_ssl", updateSslTrueButton.isChecked());
		// Spinners are stored by item text rather than position, matching how applySettings looks
		// them up.
		settingsObject.put("log_level", logLevelSpinner.getSelectedItem().toString());

		// Each web log toggle is stored as its bit value when on and "0" when off; for example,
		// with debug and error on, the four keys hold "0", "2", "0" and "8".
		if (logToggle.isChecked())
			settingsObject.put("web_log_level_log", "1");
		else
			settingsObject.put("web_log_level_log", "0");

		if (debugToggle.isChecked())
			settingsObject.put("web_log_level_debug", "2");
		else
			settingsObject.put("web_log_level_debug", "0");

		if (warnToggle.isChecked())
			settingsObject.put("web_log_level_warn", "4");
		else
			settingsObject.put("web_log_level_warn", "0");

		if (errorToggle.isChecked())
			settingsObject.put("web_log_level_error", "8");
		else
			settingsObject.put("web_log_level_error", "0");

		settingsObject.put("contents_mode", resourceSpinner.getSelectedItem().toString());
		settingsObject.put("contents_ip", contentsIpText.getText().toString().trim());
		settingsObject.put("contents_port", contentsPortText.getText().toString().trim());
		settingsObject.put("contents_context", contentsContextText.getText().toString().trim());
		settingsObject.put("contents_ssl", contentsSslTrueButton.isChecked());
		settingsObject.put("absolute_url", absoluteUrlText.getText().toString().trim());
		settingsObject.put("external_contents_context", externalContentsContextText.getText().toString().trim());
		settingsObject.put("device_regist_mode", deviceRegTrueButton.isChecked());

		return settingsObject;
	}

	/**
	 * Adds the current widgets as a new preset, marks it as the one to re-check, then rebuilds the
	 * buttons.
	 */
	private void saveNewSetting(String settingsName) throws JSONException {
		JSONObject settingsObject = collectSettings(settingsName);

		// The first missing key among save1, save2 and save3 is used. When all three exist,
		// nothing is stored for this preset, yet checkedButtonName still takes the new name.
		if(!prefs.contains("save1")) {
			prefsEditor.putString("save1", settingsObject.toString());
		} else
		if(!prefs.contains("save2")) {
			prefsEditor.putString("save2", settingsObject.toString());
		} else
		if(!prefs.contains("save3")) {
			prefsEditor.putString("save3", settingsObject.toString());
		}

		prefsEditor.putString("checkedButtonName", settingsName);
		prefsEditor.commit();

		try {
			reloadSettingButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites an existing slot, given by its prefs key, with the current widgets and makes its
	 * name the remembered one. The rebuild re-checks it, which re-applies the values just stored.
	 */
	private void saveSetting(String settingsName, String prefsKey) throws JSONException {
		JSONObject settingsObject = collectSettings(settingsName);

		prefsEditor.putString(prefsKey, settingsObject.toString());
		prefsEditor.putString("checkedButtonName", settingsName);
		prefsEditor.commit();

		try {
			reloadSettingButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 설정 화면 UI 초기화
	 */
	public void showConfig() {
		// Loads every field from the shared data store, the same object saveConfig writes back to;
		// presets play no part here.
		AppConfig dataStore = BMCManager.getInstance().getDataStore();

		this.appKeyText.setText(dataStore.getAppKey());
		this.serverIpText.setText(dataStore.getServerIp());
		this.serverPortText.setText(dataStore.getServerPort());
		this.serverContextText.setText(dataStore.getServerContext());
		if(dataStore.isServerSsl()) {
			this.serverSslTrueButton.setChecked(true);
			this.serverSslFalseButton.setChecked(false);
		} else {
			this.serverSslFalseButton.setChecked(true);
			this.serverSslTrueButton.setChecked(false);
		}

		this.updateIpText.setText(dataStore.getUpdateIp());
		this.updatePortText.setText(dataStore.getUpdatePort());
		this.updateContextText.setText(dataStore.getUpdateContext());
		if(dataStore.isUpdateSsl()) {
			this.updateSslTrueButton.setChecked(true);
			this.updateSslFalseButton.setChecked(false);
		} else {
			this.updateSslFalseButton.setChecked(true);
			this.updateSslTrueButton.setChecked(false);
		}

		this.logLevelSpinner.setSelection(this.logLevelAdapter.getPosition(dataStore.getLogLevel()));

		this.logToggle.setChecked(dataStore.getWebLogLevelLog().equals("1"));
		this.debugToggle.setChecked(dataStore.getWebLogLevelDebug().equals("2"));
		this.warnToggle.setChecked(dataStore.getWebLogLevelWarn().equals("4"));
		this.errorToggle.setChecked(dataStore.getWebLogLevelError().equals("8"));

		// Maps the stored resource type to the spinner text: "1" is local, "2" assets, "3" web and
		// "5" absolute, and anything else, including "4", is external.
		String resourceMode = String.valueOf(1).equals(dataStore.getResourceType())
								? "local"
								: String.valueOf(2).equals(dataStore.getResourceType())
									? "assets"
									: String.valueOf(3).equals(dataStore.getResourceType())
										? "web"
										: String.valueOf(5).equals(dataStore.getResourceType())
											? "absolute"
											: "external";
		// In the resource_mode order, "5" becomes "absolute" at position 4, which saveConfig
		// stores back as 4 + 1 = "5".
		this.resourceSpinner.setSelection(this.resourceModeAdapter.getPosition(resourceMode));

		this.contentsIpText.setText(dataStore.getContentsIp());
		this.contentsPortText.setText(dataStore.getContentsPort());
		this.contentsContextText.setText(dataStore.getContentsContext());
		if(dataStore.isContentsSsl()) {
			this.contentsSslTrueButton.setChecked(true);
			this.contentsSslFalseButton.setChecked(false);
		} else {
			this.contentsSslFalseButton.setChecked(true);
			this.contentsSslTrueButton.setChecked(false);
		}

		this.externalContentsContextText.setText(dataStore.getExternalContentsContext());

		this.absoluteUrlText.setText(dataStore.getAbsoluteUrl());

		if(dataStore.isDeviceRegistMode()) {
			this.deviceRegTrueButton.setChecked(true);
			this.deviceRegFalseButton.setChecked(false);
		} else {
			this.deviceRegFalseButton.setChecked(true);
			this.deviceRegTrueButton.setChecked(false);
		}

		if(dataStore.isLogViewerEnabled()) {
			this.logViewerTrueButton.setChecked(true);
			this.logViewerFalseButton.setChecked(false);
		} else {
			this.logViewerFalseButton.setChecked(true);
			this.logViewerTrueButton.setChecked(false);
		}

	}

	/**
	 * Commits the widgets to the data store, refreshes the checked preset from them, and then
	 * offers to close, restart or refresh. The data store is written before the dialog appears, so
	 * dismissing the dialog keeps the saved values and leaves the screen open.
	 */
	public void saveConfig() {

		BMCManager manager = BMCManager.getInstance();

		AppConfig dataStore = manager.getDataStore();
		// Every field the screen shows is copied in, including the log viewer choice that presets
		// leave out, and the text fields are trimmed.
		dataStore.setAppKey(this.appKeyText.getText().toString().trim());
		dataStore.setServerIp(this.serverIpText.getText().toString().trim());
		dataStore.setServerPort(this.serverPortText.getText().toString().trim());
		dataStore.setServerContext(this.serverContextText.getText().toString().trim());
		dataStore.setServerSsl(this.serverSslTrueButton.isChecked());

		dataStore.setUpdateIp(this.updateIpText.getText().toString().trim());
		dataStore.setUpdatePort(this.updatePortText.getText().toString().trim());
		dataStore.setUpdateContext(this.updateContextText.getText().toString().trim());
		dataStore.setUpdateSsl(this.updateSslTrueButton.isChecked());

		dataStore.setLogViewerEnabled(this.logViewerTrueButton.isChecked());

		// AppLogger Log Level Setting
		dataStore.setLogLevel(this.logLevelSpinner.getSelectedItem().toString());

		// Web Log Level Setting
		if (this.logToggle.isChecked())
			dataStore.setWebLogLevelLog("1");
		else
			dataStore.setWebLogLevelLog("0");
		if (this.debugToggle.isChecked())
			dataStore.setWebLogLevelDebug("2");
		else
			dataStore.setWebLogLevelDebug("0");
		if (this.warnToggle.isChecked())
			dataStore.setWebLogLevelWarn("4");
		else
			dataStore.setWebLogLevelWarn("0");
		if (this.errorToggle.isChecked())
			dataStore.setWebLogLevelError("8");
		else
			dataStore.setWebLogLevelError("0");

		// resource_mode lists local, assets, web, external, absolute: positions 0..4 are the resource types 1..5.
		dataStore.setResourceType(String.valueOf(this.resourceSpinner.getSelectedItemPosition() + 1));
		dataStore.setContentsIp(this.contentsIpText.getText().toString().trim());
		dataStore.setContentsPort(this.contentsPortText.getText().toString().trim());
		dataStore.setContentsContext(this.contentsContextText.getText().toString().trim());
		dataStore.setContentsSsl(this.contentsSslTrueButton.isChecked());
		dataStore.setExternalContentsContext(this.externalContentsContextText.getText().toString().trim());
		dataStore.setDeviceRegistMode(this.deviceRegTrueButton.isChecked());
		dataStore.setAbsoluteUrl(this.absoluteUrlText.getText().toString().trim());

		// Writes the collected values through update and then persists them with save.
		manager.getDataStore().update(dataStore);
		manager.getDataStore().save();

		// Setting save
		if(findViewById(settingsRadioGroup.getCheckedRadioButtonId()) != null) {
			String checkedName = ((RadioButton)findViewById(settingsRadioGroup.getCheckedRadioButtonId())).getText().toString();
			prefsEditor.putString("checkedButtonName", checkedName);
			prefsEditor.commit();

			String checkedTag2 = (String) findViewById(settingsRadioGroup.getCheckedRadioButtonId()).getTag(ResourceUtil.getViewId(context, "settings_tag2"));
			try {
				saveSetting(checkedName, checkedTag2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Each item pairs a label with a callback word; showActionDialog hands the chosen word
		// back to the caller.
		JSONArray actionItems = new JSONArray();
		try {
			JSONObject actionItem = new JSONObject();
			actionItem.put("text", "저장 후 종료");
			actionItem.put("callback", "kill");
			actionItems.put(actionItem);

			actionItem = new JSONObject();
			actionItem.put("text", "저장 후 재시작");
			actionItem.put("callback", "restart");
			actionItems.put(actionItem);

			actionItem = new JSONObject();
			actionItem.put("text", "저장 후 새로고침");
			actionItem.put("callback", "refresh");
			actionItems.put(actionItem);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The dialog title comes from the txt_save string resource.
		this.showActionDialog(this, this.getString(ResourceUtil.getStringId(this, "txt_save")), actionItems);
	}

	/**
	 * Back marks the result RESULT_CANCELED with an Intent that has no "type" extra, unlike the
	 * action dialog's RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Intent data = new Intent();

		this.setResult(RESULT_CANCELED, data);
		this.finish();

	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

	// 새 설정 이름 입력 다이얼로그
	private void showAddSettingDialog() {
		// Builds a dialog with a single-line text field that accepts at most three characters.
		AlertDialog.Builder addSettingDialogBuilder = new AlertDialog.Builder(this);
		// The title comes from the txt_ok string resource.
		addSettingDialogBuilder.setTitle(this.getString(ResourceUtil.getStringId(this, "txt_ok")));
		addSettingDialogBuilder.setMessage("제목을 입력하세요. ( 3글자 이하 )");
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		addSettingDialogBuilder.setView(input);
		addSettingDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The text is passed as typed, with no trimming and no check for empty or
						// duplicate names; an empty name still gets a button, just one with no
						// label.
						String name = input.getText().toString();
						try {
							saveNewSetting(name);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				}
		);
		addSettingDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				}
		);
		addSettingDialogBuilder.show();
	}

	/**
	 * Turns a JSON array of text and callback items into a list dialog. Tapping an item logs its
	 * callback word, closes the dialog and finishes the activity with RESULT_OK, passing that word
	 * as the "type" extra. A JSON error while reading the items is printed, and no dialog appears.
	 */
	private void showActionDialog(Activity activity, final String title, JSONArray items) {

		try {
			int size = items.length();
			final String[] btnText = new String[size];
			final String[] btnCallback = new String[size];
			// Two parallel arrays keep each label and its callback at the same index, so the
			// tapped position picks its callback directly.
			for (int i = 0; i < size; i++) {
				JSONObject item = items.getJSONObject(i);
				btnText[i] = item.getString("text");
				btnCallback[i] = item.getString("callback");
			}

			// Overrides getView only to style each row with 18sp black text.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, btnText) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView textView = (TextView) view.findViewById(android.R.id.text1);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					textView.setTextColor(Color.BLACK);
					return view;
				}
			};
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(activity);
			// Cancelable, so closing the dialog without a choice leaves the activity open and sets
			// no result here.
			builder.setTitle(title)
					.setCancelable(true)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String callback = btnCallback[which];


					AppLogger.info("", callback);
					dialog.dismiss();

					Intent data = new Intent();
					data.putExtra("type", callback);

					setResult(RESULT_OK, data);
					finish();

				}
			});
			builder.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 화면 녹화 시작/종료 플러그인 호출
	 */
	public void setScreenRecorder(boolean enabled) {
		// Sends a start or end request to the screen recorder plugin; both callbacks ignore the
		// result.
		BMCManager manager = BMCManager.getInstance();
		JSONObject sendData = new JSONObject();
		JSONObject item = new JSONObject();

		if (enabled) {
			try {
				sendData.put("id", "SCREEN_RECORDER_START");
				item.put("callback", "callback");
				// The start request asks for recordings under "bizmob_videos" with an external
				// path type.
				item.put("target_path", "bizmob_videos");
				item.put("target_path_type", "external");
				sendData.put("param", item);

				manager.callPlugin("SCREEN_RECORDER_START", sendData, new ResultCallback() {
					@Override
					public void deliver(String serviceName, String status, JSONObject resultInfo) {
						return;
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// The end request carries only the callback field.
				sendData.put("id", "SCREEN_RECORDER_END");
				item.put("callback", "callback");
				sendData.put("param", item);
				manager.callPlugin("SCREEN_RECORDER_END", sendData, new ResultCallback() {
					@Override
					public void deliver(String serviceName, String status, JSONObject resultInfo) {
						return;
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 웹 로그 서버 시작/종료 함수
	 */
	public void setWebLogServer(boolean enabled) {

		// Starts or stops the web log server with one plugin id, GET_WEB_LOG_SERVER, and a "type"
		// of "start" or "stop". The static AppConfig.webLogServerEnabled flag and the address
		// label change only inside the callbacks, whatever status they deliver.
		BMCManager manager = BMCManager.getInstance();
		JSONObject sendData = new JSONObject();
		JSONObject item = new JSONObject();

		if (enabled) {
			try {
				sendData.put("id", "GET_WEB_LOG_SERVER");
				item.put("type", "start");
				sendData.put("param", item);
				manager.callPlugin("GET_WEB_LOG_SERVER", sendData, new ResultCallback() {

					@Override
					public void deliver(String serviceName, String status, final JSONObject result) {
						// The flag and view updates are posted with runOnUiThread, so they run on
						// the main thread whichever thread delivers the callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppConfig.webLogServerEnabled = true;

								String ip="";
								String port="";
								try {
									// Expects param.ip and param.port in the result; if either is
									// missing, the label shows whatever was read before the
									// failure, joined by the colon.
									ip = result.getJSONObject("param").getString("ip");
									port = result.getJSONObject("param").getString("port");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								webSocketIpText.setText(ip + ":" + port);
								webSocketIpText.setVisibility(View.VISIBLE);
							}
						});
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				sendData.put("id", "GET_WEB_LOG_SERVER");
				item.put("type", "stop");
				sendData.put("param", item);
				manager.callPlugin("GET_WEB_LOG_SERVER", sendData, new ResultCallback() {

					@Override
					public void deliver(String serviceName, String status, JSONObject result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Stopping hides the address label and clears the flag, so
								// choosing true again sends a new start request.
								AppConfig.webLogServerEnabled = false;
								webSocketIpText.setVisibility(View.GONE);
							}
						});
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
