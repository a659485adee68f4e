/*
 * Sends one transaction request to the server and returns the reply, or an error object, through
 * callback.deliver. executeRequest reads "param", builds a URL from the transaction code, can
 * AES-encrypt the message body, and posts the message as a form field. responseHandler then checks
 * the status, decrypts the body when the reply header asks for it, and posts delivery onto
 * handler. The fields are written by executeRequest and read by the handler. A progress dialog is
 * shown before sending and closed through the PROGRESS_CONTROLLER plugin.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.CryptoUtil;
import com.galvetia.bizmob.core.util.http.HttpClientHolder;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPlugin extends BMCPlugin {
	
	private final String tag = "HttpPlugin";
	/**
	 * Read again inside responseHandler to decide whether decryption is allowed, so it must be set
	 * before execute is called.
	 */
	private String trCode;
	private String callbackName = "";
	private int readTimeout = 0;
	private boolean showProgress = false;
	
	/**
	 * Only the catch block sets this to false; the finally block delivers errorResult when it is
	 * false.
	 */
	private boolean success = true;
	private JSONObject errorResult = new JSONObject();
	
	/**
	 * Set just before the message is built; both finally blocks use it to pad the total time to
	 * 200 ms.
	 */
	long startTime = 0;
	
	@Override
	public void executeRequest(JSONObject request) {
		try {
			// Without "param", nothing is sent, and no callback is delivered unless success was
			// already false.
			if (request.has("param")) {
				JSONObject param = request.getJSONObject("param");
				
				// If a key is missing here, getString throws and the request is reported as a
				// CE0001 error below.
				trCode = param.getString("trcode");
				
				// callbackName is set before the checks below, so their errors still reach the
				// caller's callback.
				if (param.has("callback")) {
					callbackName = param.getString("callback");
				}

				// A missing read_timeout or progress key stops the request before anything is
				// sent, with the text of this exception as error_text.
				if(!param.has("read_timeout")) {
					throw new Exception("read_timeout not found");
				}
				readTimeout = param.getInt("read_timeout");	
				HttpClientHolder.setReadTimeout(readTimeout);
				
				if(!param.has("progress")) {
					throw new Exception("progress not found");
				}
				showProgress  = param.getBoolean("progress");
				// showProgressDialog does nothing unless showProgress is true, so showProgress has
				// to be assigned first.
				showProgressDialog();
				
				startTime = System.currentTimeMillis();
			
				JSONObject message = param.getJSONObject("message");
				JSONObject headerObject = message.getJSONObject("header");
				
				boolean isCryption = false;
				
				// These two codes are always sent in plain text. Every other code follows
				// UiDefaults.useEncryptedComm.
				if (trCode.equals("ZZ0010") || trCode.equals("ZZ0008")) {
					isCryption = false;
				} else {
					isCryption = UiDefaults.useEncryptedComm;
				}
				
				// The flag goes into the outgoing header, so the server is told whether the body
				// below is encrypted.
				headerObject.put("is_cryption", isCryption);
				
				message.put("header", headerObject);
				
				// The URL is the base URL followed by the transaction code and ".json".
				request.put("requestURL", AppConfig.buildBaseUrl() + trCode +".json");
				String message_string = message.toString();
				String requestURL = request.getString("requestURL");
				
				AppLogger.info(tag, "isEncrypted : " + isCryption);
				
				AppLogger.info(tag, "requestURL : " + requestURL);
				AppLogger.info(tag, "before encrypt, message : " + message_string);
				
				// Only the body is encrypted and replaced by a string; the header stays JSON, so
				// is_cryption is still readable.
				if(isCryption) {
					JSONObject body = message.getJSONObject("body");
					String encryptedBody = CryptoUtil.encryptAes(BMCInit.cryptoKey, body.toString());
					message.put("body", encryptedBody);
					message_string = message.toString();
					
					AppLogger.info(tag, "after encrypt, message : " + message_string);
				}
				
				HttpPost httpPost = new HttpPost(requestURL);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				
				// The whole message goes as a single URL-encoded form field named "message", in
				// UTF-8.
				nvps.add(new BasicNameValuePair("message", message_string));
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				
				HttpClient httpClient = HttpClientHolder.getClient();
				
				// Apache's execute with a ResponseHandler blocks until the handler returns, so the
				// finally block below runs after the response has been handled. Network and status
				// exceptions land in the catch below.
				httpClient.execute(httpPost, responseHandler);
			} 
		} catch (Exception e) {
			e.printStackTrace();
			
			JSONObject errorObject = new JSONObject();
			JSONObject headerObject = new JSONObject();
			
			try {
				errorObject.put("header", headerObject);
				errorObject.put("body", new JSONObject());
				
				headerObject.put("result", false);
				// Order matters: the timeout and connect exceptions are also IOExceptions, so they
				// must be tested before the IOException branch. A status of 404, for example,
				// gives error_code "HE0404".
				if(e instanceof HttpResponseException) {
					headerObject.put("error_code", "HE0" + ((HttpResponseException)e).getStatusCode() );
					headerObject.put("error_text", e.getMessage() );
				} else if (e instanceof ConnectTimeoutException) {
					headerObject.put("error_code", "NE0001");
					headerObject.put("error_text", e.getMessage() );
				} else if (e instanceof HttpHostConnectException) {
					headerObject.put("error_code", "NE0001");
					headerObject.put("error_text", e.getMessage() );
				} else if (e instanceof SocketTimeoutException) {
					headerObject.put("error_code", "NE0002");
					headerObject.put("error_text", "SocketTimeoutException");
				} else if (e instanceof IOException) {
					headerObject.put("error_code", "NE0003");
					headerObject.put("error_text", e.getMessage());
				} else if (e instanceof NullPointerException){
					headerObject.put("error_code", "CE0001");
					headerObject.put("error_text", "NullPointerException");
				} else {
					headerObject.put("error_code", "CE0001");
					headerObject.put("error_text", e.getMessage());
				}						
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// Stored in the field and delivered in the finally block, so every failure path ends
			// in one callback.
			errorResult = errorObject;
			success = false;
		} finally {
			// wait until at least 200 ms have passed since the request started
			long period = System.currentTimeMillis() - startTime;
			// For example, a call that fails 50 ms after startTime sleeps 150 ms. When startTime
			// is still 0, period is very large and there is no sleep.
			if(period < 200 && period > 0) {
				try {
					Thread.sleep(200-period);
				} catch (InterruptedException e) { }
			}
			
			try {
				if(showProgress) {
					hideProgressDialog();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// Successful replies are delivered from responseHandler, not here.
			if (!success) {
				callback.deliver("callback", callbackName, errorResult);
			}
		}
	}
	
	/**
	 * Runs inside httpClient.execute and always returns null. Every outcome is handed to handler
	 * as a Runnable, not through the return value.
	 */
	ResponseHandler<String> responseHandler = new ResponseHandler() {
		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			return parseResponse(response);
		}
		
		public String parseResponse(final HttpResponse response) throws ClientProtocolException, IOException {
			
			try {
				// The dialog is closed here and again in this finally block and in
				// executeRequest's finally block; each call builds a new "close" request when
				// showProgress is true.
				hideProgressDialog();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// The entity is read as a whole string and parsed. A body that is not JSON
					// throws JSONException, which sends a session "error" event instead of a
					// callback.
					final JSONObject responseJSON = new JSONObject(EntityUtils.toString(response.getEntity()));
					AppLogger.debug(tag, "HttpResponse (" + trCode + "), response obj = " + responseJSON.toString());
					
					handler.post(new Runnable() {
						public void run() {
							JSONObject headerObject = null;
							boolean is_cryption = false;
							
							try {
								if (responseJSON.has("header")) {
									headerObject = responseJSON.getJSONObject("header");
									if (headerObject.has("is_cryption")) {
										is_cryption = headerObject.getBoolean("is_cryption");
									}
								}
								
								// Decryption happens only when the reply header sets is_cryption
								// and the code is not one of the two plain-text codes.
								if (is_cryption && !trCode.equals("ZZ0010") && !trCode.equals("ZZ0008")) {
									if (responseJSON.has("body")) {
										String result = "";							
										String body = responseJSON.getString("body");
										
										try {
											// If decryption throws, result stays empty, the parse
											// below throws JSONException, and the catch at the end
											// of run only prints it, so no callback is delivered.
											result = CryptoUtil.decryptAes(BMCInit.cryptoKey, body);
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
										
										JSONObject bodyObject = new JSONObject(result);
										
										// The reply keeps the server's header unchanged and
										// replaces the encrypted body string with the decrypted
										// object.
										JSONObject resultObject = new JSONObject();
										resultObject.put("header", headerObject);
										resultObject.put("body", bodyObject);
										
										callback.deliver("callback", callbackName, resultObject);
									} else {
										// A reply flagged as encrypted but with no body is passed
										// on unchanged.
										callback.deliver("callback", callbackName, responseJSON);
									}
								} else {
									callback.deliver("callback", callbackName, responseJSON);
								}
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					
				} else {
					handler.post(new Runnable() {
						public void run() {
							JSONObject errorObject = new JSONObject();
							JSONObject headerObject = new JSONObject();
							
							try {
								errorObject.put("header", headerObject);
								errorObject.put("body", new JSONObject());
								headerObject.put("result", false);
								// Uses the same format as executeRequest's HttpResponseException
								// branch; for example, 500 gives "HE0500".
								headerObject.put("error_code", "HE0" + response.getStatusLine().getStatusCode());
								headerObject.put("error_text", "HTTP Response Error");
								
								callback.deliver("callback", callbackName, errorObject);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch (ParseException e) {
				e.printStackTrace();
				// Parse failures go to the session as an "error" event with an empty object, and
				// callbackName gets nothing.
				getSession().sendEvent("error", "", new JSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
				getSession().sendEvent("error", "", new JSONObject());
			} finally {
				// wait until at least 200 ms have passed since the request started
				long period = System.currentTimeMillis() - startTime;
				if(period < 200 && period > 0) {
					try {
						Thread.sleep(200-period);
					} catch (InterruptedException e) { }
				}
				
				try {
					hideProgressDialog();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			return null;
		}
	};
	
	/**
	 * Builds {"id":"PROGRESS_CONTROLLER","param":{"type":"show"}} and passes it to
	 * BMCManager.callPlugin. The plugin's reply is only logged.
	 */
	private void showProgressDialog() throws JSONException {
		if(showProgress) {
			try {
				BMCManager manager = BMCManager.getInstance();
				JSONObject progressRequest = new JSONObject();
				
				JSONObject progressParam = new JSONObject();
				progressParam.put("type", "show");
				
				progressRequest.put("id", "PROGRESS_CONTROLLER");
				progressRequest.put("param", progressParam);
				
				manager.callPlugin("PROGRESS_CONTROLLER", progressRequest, new ResultCallback() {

					@Override
					public void deliver(String callbackMethodName, String callbackName, final JSONObject result) {
						AppLogger.debug(tag, "[RESPONSE] PROGRESS_CONTROLLER, resultCallback(), result = " + result.toString());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same request as showProgressDialog but with type "close". It does nothing when showProgress
	 * is false.
	 */
	private void hideProgressDialog() throws JSONException {
		if(showProgress) {
			try {
				BMCManager manager = BMCManager.getInstance();
				JSONObject progressRequest = new JSONObject();

				JSONObject progressParam = new JSONObject();
				progressParam.put("type", "close");
				
				progressRequest.put("id", "PROGRESS_CONTROLLER");
				progressRequest.put("param", progressParam);

				manager.callPlugin("PROGRESS_CONTROLLER", progressRequest, new ResultCallback() {
					@Override
					public void deliver(String callbackMethodName, String callbackName, final JSONObject result) {
						AppLogger.debug(tag, "[RESPONSE] PROGRESS_CONTROLLER, resultCallback(), result = " + result.toString());
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
