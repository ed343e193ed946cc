/*
 * String helpers for tokenizing, turning a boolean into "1" or "0" and testing for null, empty or
 * blank text.
 */
package com.torvaren.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtils {
	private StringUtils() { }
	
	public static String getString(boolean value) {
		return value ? "1" : "0";
	}
	
	/**
	 * separator is a set of delimiter characters, and runs of them give no empty tokens. Tokens
	 * are trimmed after the split, so a whitespace-only token comes back as "".
	 */
	public static List<String> splitEmpty(String value, String separator) {
		List<String> results = new ArrayList<String>();
		
		StringTokenizer stringTokenizer = new StringTokenizer(value, separator);
		
		while (stringTokenizer.hasMoreTokens()) {
			results.add(stringTokenizer.nextToken().trim());
		}
		
		return results;
	}

	/**
	 * separator is a regular expression; parts are trimmed and empty ones dropped, so "a, ,b" with
	 * "," gives [a, b].
	 */
	public static List<String> split(String value, String separator) {
		String[] splits = value.split(separator);
		List<String> results = new ArrayList<String>();
		
		for(int ii = 0; ii < splits.length; ii++) {
			splits[ii] = splits[ii].trim();
			
			if(!splits[ii].isEmpty()) {
				results.add(splits[ii]);
			}
		}
		
		return results;
	}
	
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
	
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
