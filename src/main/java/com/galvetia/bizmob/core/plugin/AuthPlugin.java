/*
 * Runs the app's server login in three asynchronous steps that share the params, readTimeout,
 * progress and callbackName fields. executeRequest checks the input, sets the HTTP read timeout
 * and asks GET_DEVICEINFO for device data. LoginRequestCallback builds a LOGIN message from
 * auth_info and that data and sends it through RELOAD_WEB. ServerResponseCallback then reacts to
 * app_tester, remote_wipe and access_limit in the reply and returns only legacy_message to the
 * JavaScript callback.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.http.HttpClientHolder;
import com.galvetia.bizmob.core.util.image.ImageUtil;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * bizMOB App 실행시 서버 인증 작업 (app_tester 값 변경, remote_wipe, reload WEB,) + legacy 전문 호출
 */
public class AuthPlugin extends BMCPlugin {

	private String callbackName;
	private JSONObject params;
	private int readTimeout;
	private boolean progress;
	/**
	 * Starts true and is set false only by an exception in executeRequest; it is a field and is
	 * never reset.
	 */
	private boolean isSuccess = true;
	private String message = "";

	@Override
	public void executeRequest(JSONObject args) {
		try {
			// Without "param" nothing is sent and, since isSuccess stays true, no callback is
			// delivered either.
			if (args.has("param")) {
				// 입력 param 확인
				params = args.getJSONObject("param");
				if (params.has("callback")) { // bizMOB App 서버인증 Callback
					callbackName = params.getString("callback");
				}
				// read_timeout is checked and applied to HttpClientHolder before progress is
				// checked, so a missing progress still leaves the new timeout set.
				if (!params.has("read_timeout")) { // HTTP READ TIMEOUT
					throw new Exception("timeout not found");
				} else {
					readTimeout = params.getInt("read_timeout");
					HttpClientHolder.setReadTimeout(readTimeout);
				}
				if (!params.has("progress")) // progress bar 가 표시되야 하는지 (true/false)
					throw new Exception("progress not found");
				else
					progress = params.getBoolean("progress");
				
				// device info 를 가져온다
				JSONObject input = new JSONObject();
				// Returns at once; the login goes on in LoginRequestCallback once the device info
				// arrives.
				getSession().callPlugin("GET_DEVICEINFO", input, new LoginRequestCallback());
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
			message = e.getMessage();
		} finally {
			// return object
			JSONObject result = new JSONObject();
			try {
				result.put("result", isSuccess);
				result.put("message", message);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Fires only on failure; the result is {result:false, message:<exception text>} and
			// callbackName is null if no callback key was given.
			if (!isSuccess) {
				// 비동기 작업이 진행되지 않은 경우에만 바로 Callback 호출
				callback.deliver("callback", callbackName, result);
			}
		}
	}

	/**
	 * Receives the GET_DEVICEINFO result, which must hold device_id and mobile_number.
	 */
	final class LoginRequestCallback implements ResultCallback
	{
		@Override
		public void deliver(String type, String id, JSONObject result) {
			long startTime = System.currentTimeMillis();
			try {
				// 입력 파라메터
				JSONObject authInfo = params.getJSONObject("auth_info");
				String legacy_trcode = params.getString("legacy_trcode");
				JSONObject legacy_message = params.getJSONObject("legacy_message");
				String password = authInfo.getString("password");
				String userId = authInfo.getString("user_id");
				
				// 입력 message 형태 만들기 위한 변수
				JSONObject root, param, message, header, body;
				// Builds root.param = {trcode, read_timeout, progress, message} with message =
				// {header, body}, the shape RELOAD_WEB reads.
				root = new JSONObject();
				param = new JSONObject();
				message = new JSONObject();
				header = new JSONObject();
				body = new JSONObject();
				root.put("param", param);
				param.put("trcode", "LOGIN"); // LOGIN 인증 전문
				param.put("read_timeout", readTimeout); // HTTP READ TIMEOUT
				param.put("progress", progress); // progress bar 가 표시되야 하는지 (true/false)
				param.put("message", message);
				message.put("header", header);
				message.put("body", body);

				header.put("result", true);
				header.put("error_code", "");
				header.put("error_text", "");
				header.put("info_text", "");
				header.put("message_version", "0.9"); // 0.9버전으로 고정
				header.put("login_session_id", "");
				header.put("trcode", "LOGIN");

				body.put("password", password);
				body.put("legacy_trcode", legacy_trcode);
				body.put("legacy_message", legacy_message);
				body.put("user_id", userId);
				body.put("os_type", "Android");

				String model = Build.MODEL;
				// A model name containing "sdk" marks an emulator by default;
				// auth_info.emulator_flag, if present, overrides it.
				boolean emulatorFlag = model.contains("sdk");
				
				body.put("manual_phone_number", false);
				// DEVICEINFO result의 device_id
				body.put("device_id", result.getString("device_id"));
				if (authInfo.has("emulator_flag")) {
					emulatorFlag = authInfo.getBoolean("emulator_flag");
				}
				body.put("emulator_flag", emulatorFlag);
				body.put("app_key", BMCManager.getInstance().getDataStore().getAppKey());
				body.put("phone_number", result.getString("mobile_number"));
				getSession().callPlugin("RELOAD_WEB", root, new ServerResponseCallback());
			} catch (Exception e) {
				e.printStackTrace();
				try {
					JSONObject errorResult = AppUtils.buildErrorResponse(params, e.getMessage());
					callback.deliver("error", "", errorResult);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			finally{
				// Pads this step to at least 200 ms: if it took 50 ms it sleeps 150 ms; at 0 ms or
				// 200 ms and more it does not sleep.
				long finishTime = System.currentTimeMillis() - startTime;
				if (finishTime < 200 && finishTime > 0){
					try {
						Thread.sleep(200 - finishTime);
					} catch (InterruptedException e) {
					}
				}
			}
		
		}
	
	}

	/**
	 * Receives the RELOAD_WEB reply and always ends with a delivery to the JavaScript side, either
	 * the callback or an error.
	 */
	final class ServerResponseCallback implements ResultCallback
	{
		@Override
		public void deliver(String type, String id, JSONObject result) {
			try {
				// Local variable that shadows the field of the same name; it holds the header's
				// result only.
				boolean isSuccess = false;
				JSONObject tempResult = new JSONObject();
				JSONObject reservedAreas = new JSONObject();
				JSONObject response_body = new JSONObject();
				if (result.has("header")) {
					JSONObject response_header = result.getJSONObject("header");
					// When header.result is false none of the body checks run and the reply is
					// delivered unchanged; with no header an empty object is delivered.
					isSuccess = response_header.getBoolean("result");
					// ret
					if (isSuccess) {
						// 성공 시 app_tester 값이 변경되었는지 확인
						if(result.has("body"))
							response_body = result.getJSONObject("body");
						
						// getBoolean throws if body or app_tester is missing, which ends in the
						// error delivery.
						boolean app_tester = response_body.getBoolean("app_tester");
				
						//app_tester 값이 변경 되었을 때
				        if(app_tester != BMCManager.getInstance().getDataStore().isAppTester()) {
				        		//	컨텐츠 삭제 
				        		final String fullContentsPath = ImageUtil.dataDir + ImageUtil.contentsDir + "/";
								handler.post(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(getActivity(), getActivity().getString(ResourceUtil.getStringId(getActivity(),"l2t_txt_dataInit")), Toast.LENGTH_LONG).show();
									}
								});
				
								File contentsDir = new File(fullContentsPath);
								if (contentsDir.exists()) {
									FileUtil.deleteRecursively(contentsDir);
								}
												
								//	tester 변경
								getSession().getDataStore().setAppTester(app_tester);
				
								//	버전정보 초기화
								getSession().getDataStore().setContentMajorVersion("0");
								getSession().getDataStore().setContentMinorVersion("0");
				
								//	Store 업데이트
								getSession().getDataStore().putValue("app_tester", app_tester);
								getSession().getDataStore().putValue("contents_major_version", "0");
								getSession().getDataStore().putValue("contents_minor_version", "0");
				
								handler.post(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(
												getActivity(), 
												getActivity().getString(
														ResourceUtil.getStringId(
																getActivity(), "l2t_txt_tester")
														), Toast.LENGTH_LONG).show();
									}
								});
									// Called directly, not through handler, right after the second
									// toast is posted.
									getActivity().finish();
								}
						
						//remote_wipe 값이 변경되었을 때
				        if(response_body.getBoolean("remote_wipe")) {
				        		getSession().clearStore();
				        	
				        		final String fullContentsPath = ImageUtil.dataDir + ImageUtil.contentsDir;
								File contentsDir = new File(fullContentsPath);
								if (contentsDir.exists()) {
									FileUtil.deleteRecursively(contentsDir);
									AppLogger.debug("AuthPlugin", "contents folder has deleted.");
								} else {
									AppLogger.debug("AuthPlugin", "contents folder does not exist.");
								}
								handler.post(new Runnable(){
									@Override
									public void run() {
										AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
										alert.setTitle("ERROR")
												.setMessage(getActivity().getString(ResourceUtil.getStringId(getActivity(),"l2t_txt_remoteWipe")))
												.setPositiveButton(
														getActivity().getString(ResourceUtil.getStringId(getActivity(),"txt_ok")),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int whichButton) {
																getActivity().finish();
																dialog.dismiss();
															}
														}).setCancelable(false).create().show();
									}
								});
						}
						
						//매니저 디바이스 : 접근 허용 or 거부
						if(response_body.getBoolean("access_limit")) {
							handler.post(new Runnable(){
								@Override
								public void run() {
									AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
									alert.setTitle("ERROR")
											.setMessage(getActivity().getString(ResourceUtil.getStringId(getActivity(),"l2t_txt_accessDenial")))
											.setPositiveButton(
													getActivity().getString(ResourceUtil.getStringId(getActivity(),"txt_ok")),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int whichButton) {
															getActivity().finish();
															dialog.dismiss();
														}
													}).setCancelable(false).create().show();
								}	// run
							});
						}
						// Without legacy_message an error is delivered here, and afterwards the
						// empty tempResult is still delivered to callbackName below.
						if (response_body.has("legacy_message"))
							tempResult = response_body.getJSONObject("legacy_message");
						else{
							JSONObject errorResult = AppUtils.buildErrorResponse(params, result.toString());
							callback.deliver("error", "", errorResult);
						}
						result = tempResult;
					} // if result
				} else {
					result = tempResult;
				} // if header
				// 성공시 legacy message만 return
				callback.deliver("callback", callbackName, result);
			}  catch (JSONException e) {
				e.printStackTrace();
				try {
					// Any JSONException in this callback, including a missing body key, is
					// reported as an error built from params.
					JSONObject errorResult = AppUtils.buildErrorResponse(params, e.getMessage());
					callback.deliver("error", "", errorResult);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
