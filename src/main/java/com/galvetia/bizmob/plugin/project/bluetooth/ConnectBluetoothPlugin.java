/*
 * Bridges web-page requests to Android classic Bluetooth: each request's parameters are copied
 * into fields, coarse-location permission is checked, and then a main-thread Handler is built
 * before the request type is dispatched. "connect" and "list" gather bonded devices and then run
 * discovery, with results arriving through the broadcast receiver; "openServer" listens for an
 * incoming link; "sendWrite" and "close" act on the current link. Links opened by either side are
 * published through the static connectedSocket, which ConnectedThread.getInstance reads to build
 * the reader/writer whose read loop posts bytes to the Handler. Every outcome goes back through
 * callback.deliver under the last stored callbackId.
 */
package com.galvetia.bizmob.plugin.project.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps request fields, scan results and the receiver across calls, so asynchronous
 * results from threads and broadcasts use whatever callbackId and requestType the latest request
 * stored.
 */
public class ConnectBluetoothPlugin extends BMCPlugin {
	public static String TAG = "ConnectBluetoothPlugin";

	/**
	 * Used by every deliver, including ones fired later by threads and the receiver, so a newer
	 * request redirects pending results to its own callback.
	 */
	private String callbackId 		= "";	//callback ID
	private String requestType   	= "";	// connect:접속, list:전체리스트, sendWrite:데이터발송
	private String sendType 	    = "";
	private String sendMessage 		= "";
	private String connectDeviceName= "";

	/**
	 * Holds the "param" object of the latest request.
	 */
	JSONObject params = null;

	/**
	 * Default adapter read once at construction; every scan, listen and connect goes through it.
	 */
	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Device entries with BLEname, BLEaddress, BLEbondState, BLEtype and BLEuuid keys, appended by
	 * searchDevices and by the receiver's ACTION_FOUND branch; name lookups walk it in insertion
	 * order.
	 */
	ArrayList<JSONObject> scanResults = new ArrayList<JSONObject>();

	/**
	 * Static so the static ConnectedThread read loop can post to it; it is replaced each time
	 * initHandler runs.
	 */
	private static Handler handler = null;

	ConnectedThread connectedThread;
	ConnectedThread acceptedConnection;

	/**
	 * The socket ConnectedThread.getInstance builds its streams from; set by the accept thread or
	 * by a successful client connect.
	 */
	public static BluetoothSocket connectedSocket;
	static BluetoothSocket clientSocket;
	static BluetoothSocket acceptedSocket;

	/**
	 * Service UUID shared by the listening socket and the outgoing socket, so both ends of a link
	 * use the same record.
	 */
	public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static String serviceName = "iocare";


	/**
	 * Keys absent from the request leave their fields unchanged, so a "sendWrite" without a
	 * callback key still reports to the previous callbackId; a JSONException stops processing with
	 * no callback.
	 */
	@Override
	protected void executeRequest(JSONObject data) {
		try {
			params = data.getJSONObject("param");

			if (params.has("callback")) {
				callbackId = params.getString("callback");
			}
			if (params.has("type")) {
				requestType = params.getString("type");
			}
			if (params.has("sendType")) {
				sendType = params.getString("sendType");
			}
			if (params.has("connect_device_name")) {
				connectDeviceName = params.getString("connect_device_name");
			}
			if (params.has("send_message")) {
				sendMessage = params.getString("send_message");
			}

			// Every request type, including "close" and "sendWrite", first passes the permission
			// check before anything is dispatched.
			requestLocationPermission();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When checkAndRequest returns true, initHandler runs at once; otherwise the flow continues in
	 * onPermissionResult under request code 124.
	 */
	private void requestLocationPermission() {
		// 1. Gps Permission 체크
		permissionRequest = new PermissionRequest.Builder(getActivity(), permissionRequestCode, Manifest.permission.ACCESS_COARSE_LOCATION)
				.withFragment(getFragment())
				.withPlugin(this)
				.withMessage(getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_camera_permission_guide")))
				.withPositiveButton(getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_close")), new DialogInterface.OnClickListener() {
					// The dialog's only button reports a failure with result false and "permission
					// denied" to the stored callback.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						JSONObject errData = null;
						try {
							errData = new JSONObject();
							errData.put("result", false);
							errData.put("error_message", "permission denied");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callback.deliver("callback", callbackId, errData);
					}
				}).build();
		if(permissionRequest.checkAndRequest()) {
			initHandler();
		}

	}

	/**
	 * Request code compared in onActivityResult; the permission path uses permissionRequestCode
	 * instead.
	 */
	private final int gpsRequestCode = 225;
	public PermissionRequest permissionRequest;
	PermissionRequest gpsPermissionHelper;

	private final int permissionRequestCode = 124;
	/**
	 * Only the first grant result is checked, since one permission is requested; a denial re-shows
	 * the dialog, whose button delivers the error.
	 */
	@Override
	public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == permissionRequestCode) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initHandler();
			} else {
				permissionRequest.showDialog();
			}
		}
	}

	/**
	 * checkCallingOrSelfPermission compares against PERMISSION_GRANTED, so any other state counts
	 * as missing.
	 */
	private boolean hasPermission(String permission) {
		return getActivity().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The Handler is created inside runOnUiThread so handleMessage runs on the main thread and
	 * callbacks are delivered there, not on the socket threads.
	 */
	private void initHandler() {
		try {
			// 2. UI Thread 동기화
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							AppLogger.error("msg====>",String.valueOf(msg));
							AppLogger.error("msg.what)====>", String.valueOf(msg.what));
							// Only what == 2 is handled; readLoop posts every read with that code,
							// and other codes are logged and dropped.
							if (msg.what == 2) {
								AppLogger.error("데이터 받음!!!====>","받음!!!");
								AppLogger.error("msg.MESSAGE_READ)====>", String.valueOf(msg.what));
								AppLogger.error("msg.MESSAGE_READ)====>", String.valueOf(msg.arg1));
								AppLogger.error("msg.MESSAGE_READ)====>", String.valueOf(msg.arg2));
								AppLogger.error("msg.MESSAGE_READ)====>", String.valueOf(msg.obj));
								byte[] readBuf = (byte[]) msg.obj;
								// Decodes just arg1 bytes with the platform default charset, e.g.
								// a read of 5 bytes decodes buffer[0..4] even though the copy
								// holds 1024.
								String readMessage = new String(readBuf, 0, msg.arg1);
								AppLogger.error("readMessage===>",readMessage);
								JSONObject jObject = new JSONObject();
								try {
									jObject.put("result", true);
									jObject.put("response_message", readMessage);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								callback.deliver("callback", callbackId, jObject);
							}
						}
					};
				}
			});

			// 3. request API 별 실행
			dispatchRequest(requestType);
		} catch (Exception e) {
			// Any exception here, including from the dispatched request, is only printed and no
			// callback is sent.
			e.printStackTrace();
		}
	}

	/**
	 * Shared error code; startServer sends whatever value is stored, "exception" until
	 * searchDevices or the receiver assigns BLE0001 or BLE0004.
	 */
	private String errorCode = "exception";

	private void dispatchRequest(String requestType) {
		// Registers the receiver for every request type, before the type is examined; an
		// unrecognised type registers it and sends nothing.
		registerBluetoothReceiver();

		/** connect 접속*/
		if (requestType.equalsIgnoreCase("connect")) {
			// Both "connect" and "list" start with searchDevices, which branches on requestType
			// again to choose between connecting and discovery.
			searchDevices();
		}  else if (requestType.equalsIgnoreCase("list")) {
			/** list 전체리스트*/
			searchDevices();
		} else if (requestType.equalsIgnoreCase("sendWrite")) {
			// Writes through the current connection; no callback is sent for a write.
			sendData(sendMessage);
		} else if (requestType.equalsIgnoreCase("openServer")) {
			startServer();
		} else if (requestType.equalsIgnoreCase("close")) {
			closeConnection();
		}
	}

	/**
	 * Listening itself happens on the new thread; this method returns right after starting it.
	 */
	private void startServer() {
		ServerAcceptThread serverAcceptThread = new ServerAcceptThread();
		// Without a listening socket (e.g. Bluetooth off) the page gets the error instead.
		if (serverAcceptThread.serverSocket == null) {
			sendError(errorCode);
			return;
		}
		serverAcceptThread.start();
	}

	/**
	 * Accepts one incoming link, publishes it as connectedSocket and acceptedSocket, then reads on
	 * this thread until the link fails.
	 */
	private class ServerAcceptThread extends Thread {
		private final BluetoothServerSocket serverSocket;

		public ServerAcceptThread() {
			BluetoothServerSocket tmp = null;

			try {
				// An IOException here leaves serverSocket null, which startServer checks before
				// starting the thread.
				tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(serviceName, sppUuid);
				AppLogger.error("get bluetoothServerSocket===>", String.valueOf(tmp));
			} catch (IOException e) {}

			serverSocket = tmp;
		}

		public void run() {
			try {
				BluetoothSocket socket = null;

				// accept socket
				while (true) {
					// accept blocks until a client connects; the loop only repeats if it returns
					// null.
					socket = serverSocket.accept();
					acceptedSocket = socket;
					AppLogger.error("bluetoothServerSocket accept===>", "bluetoothServerSocket accept");

					if (socket != null) {
						break;
					}
				}

				// init socket
				connectedSocket = socket;

				// connect thread
				acceptedConnection = ConnectedThread.getInstance();
				// readLoop blocks until a read throws, so the listening socket stays open for the
				// whole connection and is closed only afterwards.
				acceptedConnection.readLoop();

				// close
				serverSocket.close();
				AppLogger.error("bluetoothServerSocket close===>", "bluetoothServerSocket close");

			} catch (IOException e) {e.printStackTrace();}
		}
	}

	/**
	 * selectedDev must carry a BLEaddress; an empty object from findDeviceByName throws
	 * JSONException here, which is caught and printed.
	 */
	private void connectToDevice(JSONObject selectedDev) {
		try {
			AppLogger.error("connectDeviceName===>",String.valueOf(selectedDev));

			BluetoothDevice selectedDevice = bluetoothAdapter.getRemoteDevice(selectedDev.getString("BLEaddress"));

			final ClientConnectThread clientConnectThread = new ClientConnectThread(selectedDevice);
			// connect blocks until the link ends, so it runs on its own thread and not on the
			// caller's, which is the main thread when discovery found the device.
			new Thread(new Runnable() {
				public void run() {
					clientConnectThread.connect();
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not a Thread despite its name: the socket is created in the constructor and connect runs on
	 * whichever thread calls it.
	 */
	private class ClientConnectThread {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;

		public ClientConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			AppLogger.error("clientSocket===>", "clientSocket");
			this.device = device;

			try {
				// If creation fails, socket stays null and clientSocket is set to null.
				tmp = device.createRfcommSocketToServiceRecord(sppUuid);
				AppLogger.error("get clientSocket===>", String.valueOf(tmp));
			} catch (IOException e) {e.printStackTrace();}

			socket = tmp;
			// Published so closeConnection can close this socket even if no ConnectedThread was
			// built from it.
			clientSocket = socket;
		}

		public void connect() {
			// Discovery is cancelled first because an ongoing discovery slows connection attempts.
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}

			try {
				// Blocks until the link is up or the attempt fails.
				socket.connect();
				AppLogger.error("clientSocket connect===>", "clientSocket connect");
			} catch (IOException connectException) {
				try {
					// On failure the socket is closed and the page gets result false with status
					// "disconnect"; an IOException while closing skips that callback.
					socket.close();
					AppLogger.error("clientSocket connectException close===>", "clientSocket connectException close");

					JSONObject jObject = new JSONObject();
					try {
						jObject.put("result", false);
						jObject.put("status", "disconnect");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callback.deliver("callback", callbackId, jObject);

					if(bluetoothReceiver.isOrderedBroadcast()) {
						unregisterBluetoothReceiver();
					}
				} catch (IOException closeException) {}
				return;
			}

			// Only a successful connect reaches here, so connectedSocket never points at a failed
			// client socket.
			connectedSocket = socket;

			// getInstance sees the new connectedSocket and builds fresh streams for it.
			connectedThread = ConnectedThread.getInstance();
			// Blocks this connection's thread until a read fails.
			connectedThread.readLoop();
		}
	}

	/**
	 * Reader and writer for a single socket; static so the accept thread, client thread, sendData
	 * and closeConnection share one instance.
	 */
	private static class ConnectedThread {
		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		/**
		 * Built from connectedSocket by getInstance, and built again once connectedSocket holds
		 * another socket, so each new connection gets its own streams.
		 */
		public static ConnectedThread instance;

		public static ConnectedThread getInstance() {
			if (instance == null || instance.socket != connectedSocket) {
				instance = new ConnectedThread(connectedSocket);
			}
			return instance;
		}

		/**
		 * An IOException while getting the streams leaves both of them null.
		 */
		public ConnectedThread(BluetoothSocket bsocket) {
			socket = bsocket;
			InputStream tempIn = null;
			OutputStream tempOut = null;

			try {
				tempIn = socket.getInputStream();
				tempOut = socket.getOutputStream();
			} catch (IOException e) {}

			inputStream = tempIn;
			outputStream = tempOut;
		}

		public void readLoop() {
			// 1024 bytes is the largest chunk one read can deliver to the page.
			byte[] buffer = new byte[1024];
			int bytes;

			while (true) {
				try {
					bytes = inputStream.read(buffer);
					// what=2 is the read code handleMessage checks for. arg1 carries the byte
					// count so the receiver decodes only the filled part of a copy of the buffer,
					// which the next read overwrites; arg2 is unused.
					handler.obtainMessage(2, bytes, -1, buffer.clone()).sendToTarget();
				} catch (IOException e) {
					// A failed read, such as after close shuts the socket, ends the loop and
					// returns control to the thread that called readLoop.
					break;
				}
			}
		}

		/**
		 * Write failures are swallowed, so the caller gets no signal that data was not sent.
		 */
		public void write(byte[] bytes) {
			try {
				outputStream.write(bytes);
			} catch (IOException e) {}
		}

		/**
		 * Closing the socket makes a blocked read in readLoop throw and end the loop.
		 */
		public void close() {
			try {
				socket.close();
				AppLogger.error("clientSocket ConnectedThread close===>", "clientSocket ConnectedThread close");
			} catch (IOException e) {}
		}
	}

	/**
	 * Bonded devices are added first, so a named device that is already paired connects without
	 * running discovery.
	 */
	private void searchDevices() {
		JSONObject jObject = new JSONObject();

			// With the adapter off, the page gets error BLE0001 and the receiver is unregistered.
			if (bluetoothAdapter.isEnabled()) {
				Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

				if (pairedDevices.size() > 0) {
					AppLogger.error("pairedDevices.size()===>", String.valueOf(pairedDevices.size()));
					// There are paired devices. Get the name and address of each paired device.
					for (BluetoothDevice device : pairedDevices) {
						try {
							jObject = new JSONObject();
							jObject.put("BLEname", device.getName());
							jObject.put("BLEaddress", device.getAddress());
							jObject.put("BLEbondState", device.getBondState());
							jObject.put("BLEtype", device.getType());
							jObject.put("BLEuuid", device.getUuids());

							// Bonded entries are appended without removing earlier ones, so
							// repeated requests on this instance accumulate entries.
							scanResults.add(jObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					AppLogger.error("alread paried jsonArrayList===>",String.valueOf(scanResults));
					AppLogger.error("alread paried jsonArrayList length===>", String.valueOf(scanResults.size()));
				}

				if (requestType.equalsIgnoreCase("connect")) {
					AppLogger.error("isFindSearchingDevice===>",String.valueOf(isDeviceFound()));
					AppLogger.error("deviceName===>",connectDeviceName);
					if (isDeviceFound()) {
						// Reached only when a bonded entry's name matches, so findDeviceByName
						// returns an entry with an address.
						connectToDevice(findDeviceByName(connectDeviceName));
					} else {
						// The connect attempt is deferred to the receiver's
						// ACTION_DISCOVERY_FINISHED branch.
						restartDiscovery();
					}
				} else if (requestType.equalsIgnoreCase("list")) {
					// The list is delivered from the receiver once discovery finishes, and then it
					// also holds the bonded devices added above.
					restartDiscovery();
				}

			} else {
				AppLogger.error("꺼짐","꺼짐");
				errorCode = "BLE0001";
				sendError(errorCode);
			}

	}

	/**
	 * Unregisters from the application context, the same context registerBluetoothReceiver used.
	 */
	private void unregisterBluetoothReceiver() {
		getActivity().getApplicationContext().unregisterReceiver(bluetoothReceiver);
	}

	/**
	 * Case-insensitive match on BLEname, e.g. a stored "Printer" matches a requested "printer";
	 * entries without BLEname throw JSONException, which is printed and skipped.
	 */
	private boolean isDeviceFound() {
		// deviceName 값과 멤버 변수의 값이 같으면 true return 다르면 false return
		for (int j = 0; j < scanResults.size(); j++) {
			try {
				String deviceNameFind = scanResults.get(j).getString("BLEname");
				if (deviceNameFind != null && deviceNameFind.equalsIgnoreCase(connectDeviceName)) {
					AppLogger.error("이름--->", scanResults.get(j).getString("BLEname"));

					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	// jsonArrayList jsonData compare deviceName
	public JSONObject findDeviceByName(String deviceName) {
		// Returns an empty JSONObject when nothing matches, which the receiver detects with
		// length() > 0; otherwise the first match in list order.
		JSONObject foundDevice = new JSONObject();
		for (int k = 0; k < scanResults.size(); k++) {
			try {
				if (scanResults.get(k).has("BLEname")) {
					String deviceNameFind = scanResults.get(k).getString("BLEname");
					if (deviceNameFind != null || !deviceNameFind.isEmpty()) {
						if (deviceNameFind.equalsIgnoreCase(deviceName)) {
							foundDevice = scanResults.get(k);
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return foundDevice;
	}

	/**
	 * Cancelling first restarts discovery from scratch rather than joining a run already in
	 * progress.
	 */
	private void restartDiscovery() {
		if (bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}

	/**
	 * Only gpsRequestCode is handled; without fine location the page gets error ERR0001.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == gpsRequestCode) {
			JSONObject err = new JSONObject();
			if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				if (gpsPermissionHelper.checkAndRequest()) {
					initHandler();
				}
			} else {
				try {
					err.put("result", false);
					err.put("error_code", "ERR0001");
					err.put("error_message", "Gps permission denied, cannot proceed.");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.deliver("callback", callbackId, err);
			}
		}
	}

	/**
	 * Turns discovery and link broadcasts into callbacks; most branches that report a final result
	 * unregister the receiver.
	 */
	BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			AppLogger.error("스캔 ACTION 받음 ===>", action);

			//********기기 발견(페어링 모두 하나씩)**************
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Bonded devices are skipped because searchDevices has already added them from the
				// bonded set.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				//already paired skip
				if (!(device.getBondState() == BluetoothDevice.BOND_BONDED)) {
					try {
						JSONObject jObject = new JSONObject();
						jObject.put("BLEname", device.getName());
						jObject.put("BLEaddress", device.getAddress());
						jObject.put("BLEbondState", device.getBondState());
						jObject.put("BLEtype", device.getType());
						jObject.put("BLEuuid", device.getUuids());

						scanResults.add(jObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			//**************기기 검색 종료******************
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				/** list 전체리스트*/
				if (requestType.equalsIgnoreCase("list")) {
					JSONObject jObject = new JSONObject();

					try {
						AppLogger.error("searching jsonArrayList===>",String.valueOf(scanResults));
						AppLogger.error("seraching jsonArrayList length===>", String.valueOf(scanResults.size()));

						jObject.put("result", true);
						// The whole accumulated list, bonded devices first and then discovered
						// ones, is sent as scanList.
						jObject.put("scanList", new JSONArray(scanResults));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callback.deliver("callback", callbackId, jObject);
					unregisterBluetoothReceiver();

				} else if (requestType.equalsIgnoreCase("connect")) {
					/** connect 접속*/

					AppLogger.error("seraching deviceName===>",connectDeviceName);
					AppLogger.error("스캔jsonArrayList===>",String.valueOf(scanResults));
					AppLogger.error("스캔jsonArrayList에서 찾음===>",String.valueOf(findDeviceByName(connectDeviceName)));

					// Searches the list again after discovery, so devices found during this scan
					// are included; a miss reports BLE0004.
					if(findDeviceByName(connectDeviceName).length() > 0) {
						connectToDevice(findDeviceByName(connectDeviceName));
					} else {
						errorCode = "BLE0004";
						sendError(errorCode);
					}
				}
			}

			//**************bluetooth 연결**************
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// Any link connecting reports status "connect" and unregisters the receiver, so a
				// later disconnect is not reported through it.
				JSONObject jObject = new JSONObject();
				try {
					jObject.put("result", true);
					jObject.put("status", "connect");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.deliver("callback", callbackId, jObject);
				unregisterBluetoothReceiver();
			}

			//**************bluetooth 연결 끊김**************
			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// Reports a link drop with result true and status "disconnect", then unregisters.
				JSONObject jObject = new JSONObject();
				try {
					jObject.put("result", true);
					jObject.put("status", "disconnect");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.deliver("callback", callbackId, jObject);
				unregisterBluetoothReceiver();
			}
		}
	};

	private void registerBluetoothReceiver() {
		IntentFilter filter = new IntentFilter();

		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

		// Bond-state broadcasts are received but no branch in onReceive handles them, so they are
		// only logged.
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		getActivity().getApplicationContext().registerReceiver(bluetoothReceiver, filter);
	}

	// 데이터 보내기
	public void sendData(String message) {
		// Encodes with the platform default charset, matching the decoding on the read side.
		byte[] bytes = message.getBytes();
		AppLogger.error("데이터 보내기!!!====>","데이터 보내기!!!");
		AppLogger.error("bytesss====>", String.valueOf(bytes));

		// Uses the instance for the current connectedSocket, rebuilding it if the link has
		// changed.
		connectedThread = ConnectedThread.getInstance();
		connectedThread.write(bytes);
	}

	/**
	 * Every failure path through here also unregisters the receiver.
	 */
	private void sendError(String errorCode) {
		// 비정상 callback 처리 json
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("result", false);
			jObject.put("error_code", errorCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		callback.deliver("callback", callbackId, jObject);
		unregisterBluetoothReceiver();
	}

	/**
	 * Closes the socket of the current ConnectedThread, then the client and accepted sockets if
	 * still connected, and reports status "close"; an IOException skips the callback.
	 */
	public void closeConnection() {
		AppLogger.error("연결 상태 종료===>","연결 상태 종료");

		try {
			connectedThread = ConnectedThread.getInstance();
			connectedThread.close();

			if (clientSocket != null) {
				if (clientSocket.isConnected()) {
					clientSocket.close();
				}
			}

			if (acceptedSocket != null) {
				if (acceptedSocket.isConnected()) {
					acceptedSocket.close();
				}
			}

			JSONObject jObject = new JSONObject();
			try {
				jObject.put("result", true);
				jObject.put("status", "close");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callback.deliver("callback", callbackId, jObject);
		} catch (IOException e) {e.printStackTrace();}
	}
}
