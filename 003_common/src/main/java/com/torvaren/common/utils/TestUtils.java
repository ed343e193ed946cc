/*
 * Holds one static method that returns a fixed string.
 */
package com.torvaren.common.utils;

public class TestUtils {
	private TestUtils() { }
	
	public static String run() {
		return "TestUtils.run";
	}
}
