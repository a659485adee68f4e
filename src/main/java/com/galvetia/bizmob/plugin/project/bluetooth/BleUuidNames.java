/*
 * Maps GATT UUID strings to display names. The static block fills the map from the four public
 * UUID fields once, at class load. lookupName lowercases its argument before the lookup and falls
 * back to defaultName for an unknown UUID.
 */
package com.galvetia.bizmob.plugin.project.bluetooth;

import java.util.HashMap;

/**
 * GATT UUIDs of the device and their display names. The device's own UUIDs are not known: the values
 * below are the ones chosen for the stand-in BLE device (stubs/), and they are kept only here.
 */
public class BleUuidNames {
	private static HashMap<String, String> names = new HashMap<String, String>();

	public static String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static String notifyUuid = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static String writeUuid = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

	static {
		names.put(serviceUuid, "Device Service");
		names.put(notifyUuid, "Device Notify");
		names.put(writeUuid, "Device Write");
		names.put(clientConfigUuid, "Client Characteristic Configuration");
	}

	/**
	 * Keys are stored lowercase, so an uppercase form of a stored UUID finds the same name; a null
	 * uuid throws. Reassigning a UUID field later does not change the map.
	 */
	public static String lookupName(String uuid, String defaultName) {
		String name = names.get(uuid.toLowerCase());
		return name == null ? defaultName : name;
	}
}
