package com.galvetia.bizmob.core.util.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

/**
 * 플러그인들이 함께 쓰는 HttpClient 보관 클래스
 */
public class HttpClientHolder {

	private static DefaultHttpClient client;

	/**
	 * 소켓 읽기 제한 시간(ms)을 설정한다. 0 이면 제한 없음.
	 */
	public static synchronized void setReadTimeout(int readTimeout) {
		HttpConnectionParams.setSoTimeout(getClient().getParams(), readTimeout);
	}

	/**
	 * 공유 HttpClient 를 반환한다. 여러 플러그인이 동시에 요청하므로 연결 풀을 사용한다.
	 */
	public static synchronized HttpClient getClient() {
		if (client == null) {
			client = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return client;
	}
}
