/*
 * Sends a JSON message made of header and body as an HTTP request and hands the response to a
 * ResponseHandler, with an option to check the session first.
 */
package com.galvetia.bizmob.core.download;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.json.JSONObject;

public interface HttpRequestExecutor {
	/**
	 * HttpRequest 수행하고 HttpResponse 결과를 반환
	 * @param message header, body 정보
	 * @param callBack HttpResponse handler
	 * @param isCheckSession 세션확인 여부
	 * @return HttpResponse 결과
	 */
	HttpResponse execute(JSONObject message, ResponseHandler callBack, boolean isCheckSession) throws Exception;
}
