/*
 * Holds one global release flag, false until something sets it.
 */
package com.galvetia.bizmob.core.env;

/**
 * Build environment flags set by the Application class at start.
 */
public class EnvConfig {

	public static boolean releaseMode = false;
}
