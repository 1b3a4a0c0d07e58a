/*
 * Holds the preference key under which the watch's reported firmware version is stored.
 */
package com.solmefen.watchware.utils;

public class KreyosPrefKeys {
	public static final String FIRMWARE_VERSION = "watch.firmware_version";
}
