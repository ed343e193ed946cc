/*
 * Formats a byte count in the largest binary unit, in 1024 steps up to TB, whose value exceeds 1,
 * with two decimals.
 */
package com.torvaren.common.utils;

public class Converter {
	private Converter() { } 
	
	public static String getSize(double bytes) {
        long kilo = (1 << 10);  

        double kb = bytes / kilo;
        double mb = kb / kilo;
        double gb = mb / kilo;
        double tb = gb / kilo;

        // The thresholds are strict, so exactly 1024 bytes gives kb = 1 and prints "1024.00
        // Bytes".
        if(tb > 1) {
            return String.format("%.2f TB", tb);
        } else if(gb > 1) {
            return String.format("%.2f GB", gb);
        } else if(mb > 1) {
            return String.format("%.2f MB", mb);
        } else if(kb > 1) {
            return String.format("%.2f KB", kb);
        } else {
            return String.format("%.2f Bytes", bytes);
        }
    }
}
