/*
 * Runs a minimal HTTP responder on a background thread that answers every connection with the
 * current AppLogger.logBuffer text. start and stop share one static ServerSocket under the class
 * lock, so repeated start calls reuse the running server and return its port. Closing the socket
 * in stop makes the blocked accept throw. The loop then sees the socket closed, and the thread
 * ends.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 웹 로그 서버 (GET_WEB_LOG_SERVER). param.type "start" 는 단말의 8080 포트(사용 중이면 빈 포트)에서
 * AppLogger 의 로그 버퍼를 브라우저로 보여주는 HTTP 서버를 열고 {result, param:{ip, port}} 를 돌려준다.
 * "stop" 은 서버를 닫는다.
 */
public class WebLogServerPlugin extends BMCPlugin {

	private static final int DEFAULT_PORT = 8080;
	private static ServerSocket server;

	@Override
	protected void executeRequest(JSONObject object) {
		JSONObject result = new JSONObject();
		try {
			String type = object.getJSONObject("param").getString("type");
			if (type.equals("start")) {
				int port = start();
				JSONObject address = new JSONObject();
				address.put("ip", AppUtils.getIpAddress(getActivity()));
				address.put("port", String.valueOf(port));
				result.put("result", true);
				result.put("param", address);
			} else {
				stop();
				result.put("result", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				result.put("result", false);
				result.put("error_message", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (callback != null)
			callback.deliver("callback", "", result);
	}

	private static synchronized int start() throws IOException {
		if (server == null) {
			ServerSocket socket;
			try {
				socket = new ServerSocket(DEFAULT_PORT);
			} catch (IOException e) {
				// Port 0 asks the system for any free port; it is used when 8080 cannot be bound.
				socket = new ServerSocket(0);
			}
			server = socket;
			// The thread keeps its own reference, so a later stop and start cannot change the
			// socket it loops on.
			final ServerSocket serving = socket;
			new Thread(new Runnable() {
				@Override
				public void run() {
					serve(serving);
				}
			}, "WebLogServer").start();
		}
		return server.getLocalPort();
	}

	private static synchronized void stop() throws IOException {
		if (server != null) {
			server.close();
			server = null;
		}
	}

	private static void serve(ServerSocket serving) {
		while (!serving.isClosed()) {
			try {
				Socket client = serving.accept();
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
				String line;
				// Reading up to the blank line consumes the headers; method and path are ignored,
				// so any request gets the log.
				while ((line = request.readLine()) != null && line.length() > 0) {
					// 요청 헤더는 읽고 버린다.
				}
				byte[] body = AppLogger.logBuffer.toString().getBytes("UTF-8");
				OutputStream out = client.getOutputStream();
				// Content-Length is the UTF-8 byte count, not the character count, and Connection:
				// close ends the exchange after one reply.
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
						+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
				out.write(body);
				out.flush();
				client.close();
			} catch (IOException e) {
				AppLogger.debug("WebLogServerPlugin", "server closed::" + e.getMessage());
			}
		}
	}
}
