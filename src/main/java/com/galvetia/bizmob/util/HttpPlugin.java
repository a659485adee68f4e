/*
 * Sends one JSON request message, named by a transaction code, to a URL built from the app's base
 * address, and returns the reply to the caller's named callback. executeRequest reads its options
 * from the "param" object, may show a progress controller, sets the header's encryption flag and
 * AES-encrypts the body when that flag is on, then posts the message as a URL-encoded "message"
 * form field through the shared client. The client calls responseHandler, which parses the reply
 * and decrypts the body when the reply header says so. It then posts delivery through handler.
 * Failures on either side become a reply whose header has result false and an error code. Fields
 * such as trCode, callbackName, showProgress and requestStartTime carry the current call's state
 * from executeRequest into the handler.
 */
package com.galvetia.bizmob.util;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.plugin.ResultCallback;
import com.galvetia.bizmob.core.util.CryptoUtil;
import com.galvetia.bizmob.core.util.http.HttpClientHolder;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.style.UiDefaults;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPlugin extends BMCPlugin {
	private final String logTag = "HttpPlugin";
	/**
	 * Transaction code from "trcode". It forms the URL's last segment as host + trCode + ".json",
	 * and it picks out the two codes that are never encrypted.
	 */
	private String trCode;
	/**
	 * Stays empty when param has no "callback". It is passed as the request name to every
	 * callback.deliver call.
	 */
	private String callbackName = "";
	private int readTimeout = 0;
	private boolean showProgress = false;
	/**
	 * Cleared only in executeRequest's catch. That method's finally delivers errorResponse only
	 * when this is false.
	 */
	private boolean succeeded = true;
	private JSONObject errorResponse = new JSONObject();
	/**
	 * Set just after the progress controller is shown. Both finally blocks measure from it to hold
	 * the progress for at least 200 ms.
	 */
	long requestStartTime = 0;
	
	/**
	 * Expects param with trcode, read_timeout, progress and message.header. A missing key throws,
	 * and the throw is turned into an error reply. When "param" is absent nothing is sent and
	 * nothing is delivered. Successful and HTTP-status replies are delivered by responseHandler,
	 * not here.
	 */
	@Override
	public void executeRequest(JSONObject json) {
		try {
			JSONObject jsonArgs = null;			
			
			if (json.has("param")) {
				jsonArgs = json.getJSONObject("param");
				
				trCode = jsonArgs.getString("trcode");
				
				if (jsonArgs.has("callback")) {
					callbackName = jsonArgs.getString("callback");
				}
				
				// read_timeout and progress are required. Their absence throws a plain Exception,
				// which the catch maps to CE0001.
				if (!jsonArgs.has("read_timeout")) {
					throw new Exception("read_timeout not found");
				}
				readTimeout = jsonArgs.getInt("read_timeout");
				HttpClientHolder.setReadTimeout(readTimeout);
				
				if (!jsonArgs.has("progress")) {
					throw new Exception("progress not found");
				}
				showProgress = jsonArgs.getBoolean("progress");
				
				showProgressDialog();
				requestStartTime = System.currentTimeMillis();
				
				JSONObject message = jsonArgs.getJSONObject("message");
				JSONObject header = message.getJSONObject("header");
				boolean isEncrypted = false;
				// Every other code follows UiDefaults.useEncryptedComm. The chosen flag is written
				// to the header as "is_cryption", so the receiver can tell whether the body is
				// ciphertext.
				if (trCode.equals("ZZ0010") || trCode.equals("ZZ0008")) { // ZZ0010, ZZ0008 는 암호화 없음.
					isEncrypted = false;
				} else {
					isEncrypted = UiDefaults.useEncryptedComm;
				}
				// header is the same object held in message, so the put on the next line stores
				// the same reference again.
				header.put("is_cryption", isEncrypted);
				message.put("header", header);
				
				String host = AppConfig.buildBaseUrl();
				String requestURL = host+trCode+".json";
				
				jsonArgs.put("requestURL", requestURL);
				String messageString = message.toString();
				requestURL = jsonArgs.getString("requestURL");
				AppLogger.info(logTag, "isEncrypted : " + isEncrypted);
				AppLogger.info(logTag, "requestURL : " + requestURL);
				AppLogger.info(logTag, "before encrypt, message : " + messageString);
				// Only the body is encrypted, with BMCInit.cryptoKey. It becomes a ciphertext
				// string, while the header stays plain JSON so that "is_cryption" remains
				// readable.
				if (isEncrypted) {
					JSONObject bodyJson = message.getJSONObject("body");
					String body = bodyJson.toString();
					String encryptedBody = CryptoUtil.encryptAes(BMCInit.cryptoKey, body);
					message.put("body", encryptedBody);
					messageString = message.toString();
					AppLogger.info(logTag, "after encrypt, message : " + messageString);
				}
				HttpPost httpPost = new HttpPost(requestURL);
				
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();				
				params.add(new BasicNameValuePair("message", messageString));
				// The form is encoded as UTF-8, so non-ASCII text in the message keeps its
				// meaning.
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				// execute blocks until responseHandler returns. Connection and timeout exceptions
				// thrown from here fall into the catch below.
				HttpClientHolder.getClient().execute(httpPost, responseHandler);
			}
		} catch(Exception e) {
			e.printStackTrace();
			JSONObject errResponse = new JSONObject();
			JSONObject header = new JSONObject();
			try {
				errResponse.put("header", header);
				errResponse.put("body", new JSONObject());
				
				header.put("result", false);
				// ConnectTimeoutException, HttpHostConnectException, SocketTimeoutException and
				// HttpResponseException are all IOException subclasses, so they must be tested
				// before the IOException branch. For example, a 404 HttpResponseException becomes
				// "HE0404", and a refused host becomes NE0001.
				if (e instanceof HttpResponseException) {
		        	header.put("error_code", "HE0" + ((HttpResponseException) e).getStatusCode());
		        	header.put("error_text", e.getMessage());
		        } else if (e instanceof ConnectTimeoutException) {
		        	header.put("error_code", "NE0001");
		        	header.put("error_text", e.getMessage());
		        } else if (e instanceof HttpHostConnectException) {
		        	header.put("error_code", "NE0001");
		        	header.put("error_text", e.getMessage());
		        } else if (e instanceof SocketTimeoutException) {
		        	header.put("error_code", "NE0002");
		        	header.put("error_text", "SocketTimeoutException");
		        } else if (e instanceof IOException) {
		        	header.put("error_code", "NE0003");
		        	header.put("error_text", e.getMessage());
		        } else if (e instanceof NullPointerException) {
		        	header.put("error_code", "CE0001");
		        	header.put("error_text", "NullPointerException");
		        } else {
		        	header.put("error_code", "CE0001");
		        	header.put("error_text", e.getMessage());
		        }
				
				// Replaces whatever error_text was set above with the localized
				// "connect_network_error" string. Callers therefore tell failures apart only by
				// error_code.
				header.put("error_text", getActivity().getString(ResourceUtil.getStringId(getActivity(), "connect_network_error")));
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			succeeded = false;
			errorResponse = errResponse;
			
		} finally {
			
			long elapsedTime = System.currentTimeMillis() - requestStartTime;
			// Sleeps for the rest of 200 ms. For example, a failure after 50 ms sleeps 150 ms
			// before the progress closes. An elapsed time of 0 skips the wait.
			if (elapsedTime < 200 && elapsedTime > 0) { // 요청 시작 후 최소 200ms 를 채운 뒤 진행한다.
				try {
					Thread.sleep(200 - elapsedTime);
				} catch (InterruptedException e) {
				}
			}
			
			try {
				closeProgressDialog();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only failures are delivered here. Replies that reached responseHandler were already
			// delivered by it.
			if (!succeeded) {
				callback.deliver("callback", callbackName, errorResponse);
			}
		}
	}
	/**
	 * Runs on the thread that called execute. Deliveries are posted through handler, except in the
	 * parse-error catch, which delivers directly.
	 */
	ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
		
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			return parseResponse(response);
		}
		
		// Closes the progress before reading the reply and again in the finally. With progress on,
		// each request may therefore send several "close" requests.
		public String parseResponse(HttpResponse response) throws ClientProtocolException, IOException {
			try {
				closeProgressDialog();
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			try {
				// Only status 200 counts as success. Any other status is reported as "HE0" plus
				// the status, for example 500 becomes "HE0500".
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// The body must parse as a JSON object; otherwise the session gets an "error"
					// event and the callback gets error code CE0001.
					String jsonString = EntityUtils.toString(response.getEntity());
					final JSONObject json = new JSONObject(jsonString);
					AppLogger.debug(logTag, "HttpResponse (" + trCode + "), response obj = " + json.toString());
					
					// The JSON has already been parsed, so only decryption and delivery run in the
					// posted Runnable. A JSONException there is caught inside run, not by the
					// outer catch.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject header = null;
								boolean isEncrypted = false;
								if (json.has("header")) {
									header = json.getJSONObject("header");
									if (header.has("is_cryption")) {
										isEncrypted = header.getBoolean("is_cryption");
									}
								}
								
								// Decryption happens only when the reply header says is_cryption
								// is true and trCode is not one of the two plain codes. A reply
								// with no header, or no flag in its header, is passed on
								// unchanged.
								if (isEncrypted && !(trCode.equals("ZZ0010") || trCode.equals("ZZ0008"))) { // ZZ0010, ZZ0008 는 암호화 안함.
									if (json.has("body")) {
										String body = json.getString("body");
										// If decryption throws, this stays empty and new
										// JSONObject("") throws a JSONException, delivered as
										// error code CE0001.
										String decryptedBody = "";
										try {
											decryptedBody = CryptoUtil.decryptAes(BMCInit.cryptoKey, body);
										} catch (NoSuchAlgorithmException e) {											
											e.printStackTrace();
										} catch (NoSuchPaddingException e) {
											e.printStackTrace();
										} catch (InvalidKeyException e) {
											e.printStackTrace();
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										} catch (IllegalBlockSizeException e) {
											e.printStackTrace();
										} catch (BadPaddingException e) {
											e.printStackTrace();
										} catch (InvalidAlgorithmParameterException e) {
											e.printStackTrace();
										}
										
										// The reply is rebuilt with the original header, which
										// still says is_cryption true, and the decrypted body as a
										// JSON object.
										JSONObject decryptedJson = new JSONObject(decryptedBody);
										JSONObject responseWrapper = new JSONObject();										
										responseWrapper.put("header", header);
										responseWrapper.put("body", decryptedJson);
										
										callback.deliver("callback", callbackName, responseWrapper);										
									} else { // body 가 없는 경우
										callback.deliver("callback", callbackName, json);
									}
								} else { // 호스트의 Http 결과를 그대로 전달할 경우
									callback.deliver("callback", callbackName, json);
								}
							} catch(IllegalStateException e) {
								e.printStackTrace();
							} catch(JSONException e) {
								e.printStackTrace();
								callback.deliver("callback", callbackName, readErrorResponse());
							}
						}
					});
				} else { // HTTP 오류 메세지가 있는 경우..
					handler.post(new Runnable() {
						@Override
						public void run() {
							JSONObject errResponse = new JSONObject();
							JSONObject header = new JSONObject();
							try {
								errResponse.put("header", header);
								errResponse.put("body", new JSONObject());
								
								header.put("result", false);
								header.put("error_code", "HE0" + response.getStatusLine().getStatusCode());
								header.put("error_text", getActivity().getString(ResourceUtil.getStringId(getActivity(), "connect_network_error")));
								
								callback.deliver("callback", callbackName, errResponse);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch(ParseException e) {
				e.printStackTrace();
				// Sends an "error" event with an empty name and an empty object before the CE0001
				// reply.
				getSession().sendEvent("error", "", new JSONObject());
				callback.deliver("callback", callbackName, readErrorResponse());
			} catch(JSONException e) {
				e.printStackTrace();
				getSession().sendEvent("error", "", new JSONObject());
				callback.deliver("callback", callbackName, readErrorResponse());
			} finally {
				// This runs inside execute, so the wait in executeRequest's finally usually finds 200 ms
				// already passed and skips.
				long elapsedTime = System.currentTimeMillis() - requestStartTime;
				if (elapsedTime < 200 && elapsedTime > 0) { // 요청 시작 후 최소 200ms 를 채운 뒤 진행한다.
					try {
						Thread.sleep(200 - elapsedTime);
					} catch (InterruptedException e) {
					}
				}
				try {
					closeProgressDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The String result of execute is not used, because every reply goes out through
			// callbacks.
			return null;
		}
	};
	
	/**
	 * The reply for a response that could not be read: the error form of executeRequest, code CE0001.
	 */
	private JSONObject readErrorResponse() {
		JSONObject errResponse = new JSONObject();
		JSONObject header = new JSONObject();
		try {
			errResponse.put("header", header);
			errResponse.put("body", new JSONObject());
			header.put("result", false);
			header.put("error_code", "CE0001");
			header.put("error_text", getActivity().getString(ResourceUtil.getStringId(getActivity(), "connect_network_error")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errResponse;
	}
	
	
	 
	//DIALOG START 
	private void showProgressDialog() throws JSONException {
		// Asks the PROGRESS_CONTROLLER plugin through BMCManager to show, with param type "show".
		// Its result is only logged. With progress off, nothing is sent.
		if(showProgress) {
			try {
				BMCManager manager = BMCManager.getInstance();
		        JSONObject options = new JSONObject();
		        
		        JSONObject param = new JSONObject();
		        param.put("type", "show");
		        
		        options.put("id", "PROGRESS_CONTROLLER");
		        options.put("param", param);
		        manager.callPlugin("PROGRESS_CONTROLLER",  options, new ResultCallback() {
		        	
					@Override
					public void deliver(String inRequestId, String inRequestName, JSONObject inPluginResult) {
						AppLogger.debug(logTag, "[RESPONSE] PROGRESS_CONTROLLER, resultCallback(), result = " + inPluginResult.toString());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the same request as showProgressDialog but with type "close". Its JSONException is
	 * caught inside, so the throws clause makes each caller wrap it in its own try.
	 */
	private void closeProgressDialog() throws JSONException {
		
		if(showProgress) {
			try {
				BMCManager manager = BMCManager.getInstance();
		        JSONObject options = new JSONObject();
		        
		        JSONObject param = new JSONObject();
		        param.put("type", "close");
		        
		        options.put("id", "PROGRESS_CONTROLLER");
		        options.put("param", param);
		        manager.callPlugin("PROGRESS_CONTROLLER",  options, new ResultCallback() {
		        	
					@Override
					public void deliver(String inRequestId, String inRequestName, JSONObject inPluginResult) {
						AppLogger.debug(logTag, "[RESPONSE] PROGRESS_CONTROLLER, resultCallback(), result = " + inPluginResult.toString());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
