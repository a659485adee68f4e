/*
 * Stand-in for the appliance being set up over Wi-Fi: the access-point side of the device. It has an
 * SSID/BSSID/security/password (what its beacon shows and what it checks when the phone joins) and a
 * small TCP server on 127.0.0.1 that answers each packet the app writes with a reply computed from
 * it: the packet's first byte (the command), a status byte 0x00, the rest of the packet, and a
 * checksum byte (sum of the reply's bytes so far, modulo 256). The phone's own Wi-Fi is Robolectric's
 * WifiManager shadow; a run or a test moves the device's beacon and join answers into it.
 */
package com.coway.iocare.standin;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class WifiApDevice {

	public final String ssid;
	public final String bssid;
	public final String password;
	public final int frequency;
	private ServerSocket server;

	public WifiApDevice(String ssid, String bssid, String password, int frequency) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.password = password;
		this.frequency = frequency;
	}

	/** What the phone hears of this access point in a scan. */
	public ScanResult beacon() {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		// The beacon shows only an open or a WPA2-PSK network, while accepts() also takes a
		// matching WEP key 0.
		r.capabilities = password.isEmpty() ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
		r.frequency = frequency;
		// The signal level is fixed at -45 for every scan.
		r.level = -45;
		return r;
	}

	/** The access point's answer to a join: the network is ours and its key matches our password. */
	public boolean accepts(WifiConfiguration conf) {
		if (conf == null || !("\"" + ssid + "\"").equals(conf.SSID))
			return false;
		if (password.isEmpty())
			return true;
		return ("\"" + password + "\"").equals(conf.preSharedKey) || ("\"" + password + "\"").equals(conf.wepKeys[0]);
	}

	/** Starts the TCP server on 127.0.0.1 (port 0: any free port); returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "WifiApDevice");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		if (server != null)
			server.close();
	}

	private void serve(final Socket s) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					byte[] buf = new byte[1024];
					int n;
					while ((n = in.read(buf)) > 0) {
						// Every read is answered as one packet, so two packets that arrive
						// together over TCP get a single merged reply.
						out.write(reply(Arrays.copyOf(buf, n)));
						out.flush();
					}
				} catch (IOException e) {
					// connection closed
				} finally {
					try { s.close(); } catch (IOException e) { }
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** command, 0x00, payload..., checksum */
	public static byte[] reply(byte[] packet) {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(packet[0]);
		r.write(0x00);
		r.write(packet, 1, packet.length - 1);
		int sum = 0;
		for (byte b : r.toByteArray())
			sum += b & 0xFF;
		r.write(sum & 0xFF);
		return r.toByteArray();
	}
}
