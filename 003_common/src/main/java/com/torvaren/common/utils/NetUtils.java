package com.torvaren.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {
	private NetUtils() { }

	/**
	 * The local host name, or "localhost" when it cannot be resolved.
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
