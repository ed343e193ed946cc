/*
 * Prints a fixed marker string to standard output when run as a program.
 */
package com.torvaren.common;

public class UtilsMain {
    public static void main(String[] args) {
        System.out.printf("com.torvaren.common.utils!");
    }
}
