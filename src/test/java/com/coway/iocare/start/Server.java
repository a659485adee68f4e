/*
 * Drives AppServer from script lines and points the app at it. start gets the server from
 * AppServer.start, loads its data, then calls point. point writes host, port, context and
 * ssl=false for the server, update and contents endpoints into the app's AppConfig store and saves
 * it. It also sets the static URLs that Init, RetroClient and CrashHandler read. data and requests
 * also call AppServer.start and act on the server it returns. crash lets the process's
 * uncaught-exception handling run before the next line is read.
 */
package com.coway.iocare.start;

import com.coway.iocare.standin.AppServer;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.view.crash.CrashHandler;
import com.galvetia.bizmob.coway.iocare.base.Init;
import com.galvetia.bizmob.coway.iocare.base.retrofit.RetroClient;

import org.json.JSONObject;

/**
 * Start-command area "Server": the stand-in app server (stubs/com/coway/iocare/standin/AppServer).
 * {"do":"Server.start","data":FILE or {...}}  starts it (once), gives it its data, and points the app's
 *                                            settings (server/update/contents host, port, context, SSL; the
 *                                            notice URL; the crash report URL) at it
 * {"do":"Server.data","data":FILE or {...}}   gives it new data
 * {"do":"Server.requests"}                    prints what it has received
 * {"do":"Server.crash","message":".."}        an uncaught exception on a new thread (the crash handler posts it)
 */
public class Server {

	public static final String SERVER_CONTEXT = "iocare";
	public static final String UPDATE_CONTEXT = "update";
	public static final String CONTENTS_CONTEXT = "contents";

	public static void start(JSONObject line) throws Exception {
		AppServer server = AppServer.start();
		data(line);
		point(server);
		System.out.println("[Server] stand-in server on " + server.host() + ":" + server.port());
	}

	public static void data(JSONObject line) throws Exception {
		// A JSONObject is handed over as data; any other value goes to loadData as text (a file
		// name, per the area's usage). A line without data changes nothing.
		if (line != null && line.has("data")) {
			Object data = line.get("data");
			if (data instanceof JSONObject) {
				AppServer.start().setData((JSONObject) data);
			} else {
				AppServer.start().loadData(String.valueOf(data));
			}
		}
	}

	public static void requests(JSONObject line) throws Exception {
		for (JSONObject request : AppServer.start().requests()) {
			System.out.println("[Server] " + request);
		}
	}

	public static void crash(final JSONObject line) throws Exception {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new RuntimeException(line.optString("message", "crash"));
			}
		});
		thread.start();
		// The join makes the thread's uncaught exception, and the crash handler's work on it,
		// finish before the script goes on.
		thread.join();
	}

	/** Points the app's own settings at the stand-in server. */
	public static void point(AppServer server) {
		// The same host and port serve all three endpoints; only the contexts differ.
		String port = String.valueOf(server.port());
		AppConfig store = BMCManager.getInstance().getDataStore();
		store.setServerIp(server.host());
		store.setServerPort(port);
		store.setServerContext(SERVER_CONTEXT);
		store.setServerSsl(false);
		store.setUpdateIp(server.host());
		store.setUpdatePort(port);
		store.setUpdateContext(UPDATE_CONTEXT);
		store.setUpdateSsl(false);
		store.setContentsIp(server.host());
		store.setContentsPort(port);
		store.setContentsContext(CONTENTS_CONTEXT);
		store.setContentsSsl(false);
		// save runs after every setter, so all nine settings are stored together.
		store.save();

		String base = "http://" + server.host() + ":" + port + "/";
		Init.serverUrl = base + SERVER_CONTEXT + "/";
		RetroClient.baseUrl = Init.serverUrl;
		CrashHandler.reportUrl = base + "crash/add";
	}
}
