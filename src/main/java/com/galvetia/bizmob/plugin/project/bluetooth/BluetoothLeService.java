/*
 * Keeps one GATT connection to a BLE device for the activities bound to it and turns the
 * connection's callbacks into broadcasts. A client binds, takes the instance from LocalBinder,
 * calls initialize to fetch the adapter, then connect. gattCallback answers a connection by
 * broadcasting ACTION_GATT_CONNECTED and starting service discovery. Only after
 * ACTION_GATT_SERVICES_DISCOVERED do getSupportedGattServices and enableNotifications see the
 * device's services. Values read or notified arrive as ACTION_DATA_AVAILABLE with EXTRA_DATA.
 * bluetoothGatt and bluetoothDeviceAddress are shared by every method, and close, which also runs
 * when the clients unbind, clears both.
 */
package com.galvetia.bizmob.plugin.project.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galvetia.bizmob.core.util.log.AppLogger;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to one BLE device and reports its events as broadcasts
 * (SlideFragmentActivity.bleReceiver listens to them).
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";

	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Address of the device bluetoothGatt belongs to; connect compares it to decide whether to
	 * reuse the connection, and close resets it to null.
	 */
	private String bluetoothDeviceAddress;
	/**
	 * Null until connect succeeds and again after close; disconnect keeps it, so a later connect
	 * to the same address reconnects through it.
	 */
	private BluetoothGatt bluetoothGatt;

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The status is not checked, so any change to connected or disconnected is broadcast.
			// discoverServices must follow a connection because the services, and so the notify
			// characteristic, are unknown until onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// 연결 후 서비스 검색
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery is only logged, so clients waiting for
			// ACTION_GATT_SERVICES_DISCOVERED hear nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				AppLogger.error(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications carry no status, so every change is broadcast.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
	};

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	/**
	 * EXTRA_DATA is the value as text, a line break, then the value as hex ("41 42 ").
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		final byte[] data = characteristic.getValue();
		// A null or empty value sends the intent without EXTRA_DATA. For {0x41, 0x42}, EXTRA_DATA
		// is "AB", a line break, then "41 42 "; the text part decodes the bytes with the
		// platform's default charset.
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
		}
		sendBroadcast(intent);
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The last client unbinding releases the GATT connection, so a client that binds again
		// must call connect anew.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must run before connect, disconnect and the write and notification methods, which return
	 * false or do nothing while bluetoothAdapter is null. The manager is fetched once and cached,
	 * the adapter is read again on every call, and false means no adapter could be obtained.
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter != null;
	}

	/**
	 * The result of the connection comes later through ACTION_GATT_CONNECTED / DISCONNECTED.
	 */
	public boolean connect(final String address) {
		if (bluetoothAdapter == null || address == null) {
			return false;
		}
		// 이전에 연결했던 기기면 재연결
		if (address.equals(bluetoothDeviceAddress) && bluetoothGatt != null) {
			return bluetoothGatt.connect();
		}
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		// autoConnect false asks for a direct connection; true here only means the attempt
		// started, and the outcome arrives through gattCallback.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		bluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Only drops the link: bluetoothGatt and the address stay, so connect can reuse them, and
	 * ACTION_GATT_DISCONNECTED follows through the callback.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.disconnect();
	}

	public void close() {
		if (bluetoothGatt == null) {
			return;
		}
		// A closed BluetoothGatt can't be reused, so both fields are cleared and the next connect
		// builds a new connection.
		bluetoothGatt.close();
		bluetoothGatt = null;
		bluetoothDeviceAddress = null;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null, not an empty list, when there is no connection, so callers must check for null.
		if (bluetoothGatt == null) {
			return null;
		}
		return bluetoothGatt.getServices();
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		// This only lets onCharacteristicChanged receive changes on the phone's side; the device
		// starts sending once its client configuration descriptor is written, which
		// enableNotifications does.
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * Writes the client configuration descriptor of the notify characteristic, so the device starts
	 * sending notifications.
	 */
	public void enableNotifications() {
		if (bluetoothGatt == null) {
			return;
		}
		// Every service holding the notify characteristic gets its descriptor written. Before
		// service discovery getServices offers nothing, and the loop does nothing.
		for (BluetoothGattService service : bluetoothGatt.getServices()) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BleUuidNames.notifyUuid));
			if (characteristic != null) {
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuidNames.clientConfigUuid));
				if (descriptor != null) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					bluetoothGatt.writeDescriptor(descriptor);
				}
			}
		}
	}

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		// The value must already be set on the characteristic; the outcome of the write is not
		// broadcast.
		bluetoothGatt.writeCharacteristic(characteristic);
	}
}
