package com.lantetro.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EvpsUtils {
    private EvpsUtils() { }

    /**
     * The collection time, now, as yyyy-MM-dd HH:mm:ss.SSS.
     */
    public static String getClctDt() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * Closes the per-packet log line, so that each packet's lines stand apart.
     */
    public static String serviceEndString() {
        return "\r\n";
    }
}
