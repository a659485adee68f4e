// Stand-in for a classic Bluetooth serial device. See the class comment.
package com.coway.iocare.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a classic Bluetooth (RFCOMM / serial port) device: it accepts a connection and answers each
 * message written to it with "ACK:" and the message. The start command's Bt area connects it to the phone's
 * socket on Robolectric's Bluetooth shadows.
 */
public class ClassicDevice {
	public final String name;
	public final String address;

	public ClassicDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String answer(String message) {
		return "ACK:" + message;
	}

	/**
	 * Serves one accepted link on its own thread while the phone keeps the socket open, announcing the link
	 * like the system does (ACL connected / disconnected). The thread's end is the link's end for the phone.
	 */
	public Thread serve(final Context context, final BluetoothDevice self, final BluetoothSocket link,
			final InputStream fromPhone, final OutputStream toPhone) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The connected broadcast is sent from this thread, so it can arrive after serve()
				// has returned and the phone already holds the link.
				announce(context, BluetoothDevice.ACTION_ACL_CONNECTED, self);
				byte[] buffer = new byte[1024];
				try {
					while (link.isConnected()) {
						if (fromPhone.available() > 0) {
							// Each read is answered on its own, so one message split over two
							// reads gets two ACK replies.
							int count = fromPhone.read(buffer);
							toPhone.write(answer(new String(buffer, 0, count)).getBytes());
							toPhone.flush();
						} else {
							Thread.sleep(20);
						}
					}
				} catch (IOException e) {
				} catch (InterruptedException e) {
				}
				announce(context, BluetoothDevice.ACTION_ACL_DISCONNECTED, self);
			}
		}, "classic-device-" + name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static void announce(Context context, String action, BluetoothDevice device) {
		context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}
}
