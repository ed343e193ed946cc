package com.torvaren.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	private TimeUtils() { }

	/**
	 * The current local time as yyyyMMddHHmmss.
	 */
	public static String getCurrentTimeString() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static void sleep(long milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The epoch seconds of text read with pattern, or fallback when text is null or does not parse.
	 */
	public static long getStringTimeToSeconds(String text, String pattern, long fallback) {
		if (text == null) {
			return fallback;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			return format.parse(text).getTime() / 1000L;
		} catch (ParseException e) {
			return fallback;
		}
	}
}
