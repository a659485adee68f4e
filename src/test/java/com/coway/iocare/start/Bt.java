package com.coway.iocare.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.coway.iocare.standin.BlePeripheral;
import com.coway.iocare.standin.ClassicDevice;
import com.galvetia.bizmob.plugin.project.bluetooth.BluetoothLeService;
import com.galvetia.bizmob.plugin.project.bluetooth.ConnectBluetoothPlugin;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start-command area "Bt": stand-in Bluetooth devices (stubs/ ClassicDevice, BlePeripheral) on Robolectric's
 * Bluetooth shadows.
 * {"do":"Bt.inRange","kind":"classic"|"ble","name":"..","address":"AA:BB:CC:DD:EE:FF","paired":true}
 * turns Bluetooth on, grants the location permission the plugins ask for, and puts the device in range
 * (a classic device is paired unless "paired":false; an unpaired one is found by discovery).
 * {"do":"Bt.off"} turns Bluetooth off.
 */
public class Bt {
	/**
	 * Classic devices in range by address; concurrent because the air thread reads it while
	 * inRange writes it.
	 */
	private static final Map<String, ClassicDevice> classic = new ConcurrentHashMap<String, ClassicDevice>();
	/**
	 * Unpaired classic devices, reported as found on every discovery.
	 */
	private static final Set<BluetoothDevice> unpaired = ConcurrentHashMap.newKeySet();
	/**
	 * The running air thread and the application it serves; the thread loops only while airContext
	 * is still its own context.
	 */
	private static Thread air;
	private static Context airContext;

	public static void inRange(JSONObject line) {
		Context context = RuntimeEnvironment.getApplication();
		// A different application means a new test, so devices left from the previous one are
		// dropped.
		if (airContext != context) {
			classic.clear();
			unpaired.clear();
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		String name = line.optString("name");
		String address = line.optString("address");
		// The shadow device for this address gets the given name, so scans and bonded lists show
		// it.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		if ("ble".equals(line.optString("kind"))) {
			// the system's part of binding the app's BLE service
			BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(context, BluetoothLeService.class), service.onBind(null));
			final BlePeripheral peripheral = new BlePeripheral(name, address);
			shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
			// Adds the peripheral's advertisement to the LE scanner, so an LE scan finds it.
			shadowOf(adapter.getBluetoothLeScanner()).addScanResult(peripheral.advertisement(device));
			// Runs when the app connects GATT to this device: it adds the peripheral's service,
			// allows its notify characteristic, links the peripheral to the app's callback and
			// reports the connection.
			shadowOf(device).setGattConnectionInterceptor(gatt -> {
				ShadowBluetoothGatt air = shadowOf(gatt);
				air.addDiscoverableService(peripheral.service);
				air.allowCharacteristicNotification(peripheral.notifyCharacteristic);
				air.setGattCallback(peripheral.link(air.getGattCallback()));
				air.notifyConnection(peripheral.address);
			});
		} else {
			classic.put(address, new ClassicDevice(name, address));
			shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
			// Paired unless "paired" is false; the device is added to the adapter's existing
			// bonded set, so devices paired earlier stay bonded.
			if (line.optBoolean("paired", true)) {
				shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
				Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
				bonded.add(device);
				shadowOf(adapter).setBondedDevices(bonded);
			} else {
				shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
				unpaired.add(device);
			}
			// Only classic devices need the air thread; BLE traffic runs through the GATT
			// interceptor.
			startAir(context, adapter);
		}
	}

	/**
	 * Only switches the adapter off; devices in range and the air thread stay as they are.
	 */
	public static void off(JSONObject line) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
	}

	/**
	 * The system's part for classic devices: a discovery reports the unpaired devices in range and ends; a
	 * socket the app connects to a device in range is accepted by that device.
	 */
	private static synchronized void startAir(final Context context, final BluetoothAdapter adapter) {
		// One thread per application: later inRange calls in the same test reuse it, and
		// synchronized keeps two calls from starting two.
		if (air != null && airContext == context)
			return;
		airContext = context;
		air = new Thread(() -> {
			BluetoothSocket served = null;
			while (airContext == context) {
				// Each pass during a discovery reports every unpaired device, announces the end
				// and cancels, so the next pass does not report them again.
				if (adapter.isDiscovering()) {
					for (BluetoothDevice device : unpaired)
						context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
					context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
					adapter.cancelDiscovery();
				}
				BluetoothSocket socket = ConnectBluetoothPlugin.connectedSocket;
				// served remembers the last socket handed over, so each connected socket is served
				// once, not on every 20 ms pass.
				if (socket != null && socket != served && socket.isConnected()) {
					served = socket;
					// the shadow's socket may not know its device: then it is the one classic device in range
					BluetoothDevice remote = socket.getRemoteDevice();
					// With no matching classic device nothing serves the socket.
					ClassicDevice device = remote != null ? classic.get(remote.getAddress())
							: classic.size() == 1 ? classic.values().iterator().next() : null;
					if (device != null)
						device.serve(context, adapter.getRemoteDevice(device.address), socket,
								shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
				}
				// Polls every 20 ms; an interrupt ends the thread.
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "bluetooth-air");
		// Daemon, so a leftover thread does not keep the test JVM alive.
		air.setDaemon(true);
		air.start();
	}
}
