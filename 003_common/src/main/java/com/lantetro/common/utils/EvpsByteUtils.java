package com.lantetro.common.utils;

import java.nio.charset.StandardCharsets;

public class EvpsByteUtils {
    private EvpsByteUtils() { }

    /**
     * The UTF-8 text of a fixed-width field, up to its first NUL byte.
     */
    public static String toString(byte[] data) {
        int length = 0;
        while (length < data.length && data[length] != 0) {
            length++;
        }
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }
}
