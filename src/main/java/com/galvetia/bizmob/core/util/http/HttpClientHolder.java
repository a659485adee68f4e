/*
 * Shares one HttpParams object across every client it hands out. The static block fills it with
 * the library defaults, and setReadTimeout changes its socket timeout. Each getClient call wraps
 * those same params in a new DefaultHttpClient.
 */
package com.galvetia.bizmob.core.util.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 플러그인들이 함께 쓰는 HttpClient 설정 보관 클래스
 */
public class HttpClientHolder {

	private static final HttpParams params = new BasicHttpParams();

	static {
		DefaultHttpClient.setDefaultHttpParams(params);
	}

	/**
	 * 소켓 읽기 제한 시간(ms)을 설정한다. 0 이면 제한 없음.
	 */
	public static synchronized void setReadTimeout(int readTimeout) {
		HttpConnectionParams.setSoTimeout(params, readTimeout);
	}

	/**
	 * 공유 설정으로 요청 하나에 쓸 HttpClient 를 반환한다. 요청마다 자기 연결을 가지므로 여러 플러그인이
	 * 동시에 요청해도 되고, 응답을 끝까지 읽지 않은 요청이 다른 요청의 연결을 막지 않는다.
	 */
	public static synchronized HttpClient getClient() {
		return new DefaultHttpClient(params);
	}
}
