/*
 * Stores one global run mode integer, 0 until setMode changes it.
 */
package com.galvetia.bizmob.core.util.mode;

/**
 * Run mode of the app, set by the Application class at start.
 */
public class ModeSetting {

	public static int mode = 0;

	public static void setMode(int mode) {
		ModeSetting.mode = mode;
	}
}
