/*
 * True when the os.name property starts with "windows" in any case; a missing property gives
 * false.
 */
package com.torvaren.common.utils;

public class OsPlatform {
	private OsPlatform() { }

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
