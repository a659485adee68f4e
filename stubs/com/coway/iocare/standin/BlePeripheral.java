// Stand-in for a BLE peripheral device. See the class comment.
package com.coway.iocare.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.galvetia.bizmob.plugin.project.bluetooth.BleUuidNames;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the BLE device: it advertises its name and offers one service with a write and a notify
 * characteristic (UUIDs from BleUuidNames). Once the phone has enabled notifications, it answers each write
 * with a notification "ACK <byte count> SUM <sum of the bytes, hex>". The start command's Bt area puts it on
 * the air through Robolectric's Bluetooth shadows.
 */
public class BlePeripheral {
	/**
	 * answer() keeps only a running total of byte sums and masks it to the low eight bits when it
	 * builds the reply.
	 */
	public final String name;
	public final String address;
	public final BluetoothGattService service;
	public final BluetoothGattCharacteristic writeCharacteristic;
	public final BluetoothGattCharacteristic notifyCharacteristic;
	private boolean notifying = false;

	public BlePeripheral(String name, String address) {
		this.name = name;
		this.address = address;
		service = new BluetoothGattService(UUID.fromString(BleUuidNames.serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(BleUuidNames.writeUuid),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(BleUuidNames.notifyUuid),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuidNames.clientConfigUuid),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(writeCharacteristic);
		service.addCharacteristic(notifyCharacteristic);
	}

	public byte[] answer(byte[] written) {
		int sum = 0;
		for (byte b : written) {
			sum += b & 0xFF;
		}
		return String.format("ACK %d SUM %02X", written.length, sum & 0xFF).getBytes();
	}

	/** The advertisement a scan reports: flags and the complete local name. */
	public ScanResult advertisement(BluetoothDevice self) {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.write(2);
		record.write(0x01);
		record.write(0x06);
		byte[] nameBytes = name.getBytes();
		record.write(nameBytes.length + 1);
		record.write(0x09);
		record.write(nameBytes, 0, nameBytes.length);
		// The signal strength is fixed at -50 for every scan, unlike a real radio, whose reading
		// changes from scan to scan.
		return new ScanResult(self, ScanRecord.parseFromBytes(record.toByteArray()), -50, SystemClock.elapsedRealtimeNanos());
	}

	/**
	 * The air between the phone's GATT client and this device: passes every event on to the phone's callback,
	 * and after a write to the write characteristic sends the answer as a notification.
	 */
	public BluetoothGattCallback link(final BluetoothGattCallback phone) {
		// Only connection state, service discovery, descriptor writes, characteristic writes and
		// characteristic reads are passed on. Any other event, such as onMtuChanged or
		// onReadRemoteRssi, falls to BluetoothGattCallback's empty default and never reaches the
		// phone's callback.
		return new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				phone.onConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				phone.onServicesDiscovered(gatt, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				if (descriptor.getCharacteristic() == notifyCharacteristic) {
					notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				}
				phone.onDescriptorWrite(gatt, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				phone.onCharacteristicWrite(gatt, characteristic, status);
				if (characteristic == writeCharacteristic && notifying) {
					notifyCharacteristic.setValue(answer(characteristic.getValue()));
					// The notification is delivered inline, before this write callback returns,
					// rather than arriving later as it would over the air.
					phone.onCharacteristicChanged(gatt, notifyCharacteristic);
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				phone.onCharacteristicRead(gatt, characteristic, status);
			}
		};
	}
}
