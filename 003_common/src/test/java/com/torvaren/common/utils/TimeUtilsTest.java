/*
 * Checks getStringTimeToSeconds against a value computed with java.time in the system time zone.
 */
package com.torvaren.common.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {

    @Test
    void readsEpochSecondsAndFallsBackOnTextThatDoesNotParse() {
        long expected = LocalDateTime.of(2026, 12, 17, 9, 5, 30).atZone(ZoneId.systemDefault()).toEpochSecond();

        // The .250 milliseconds are lost when milliseconds are divided by 1000, leaving whole
        // seconds.
        assertThat(TimeUtils.getStringTimeToSeconds("2026-12-17 09:05:30.250", "yyyy-MM-dd HH:mm:ss.SSS", -1L)).isEqualTo(expected);
        // Without milliseconds the strict pattern cannot parse the text, so the fallback -1 is
        // returned.
        assertThat(TimeUtils.getStringTimeToSeconds("2026-12-17 09:05:30", "yyyy-MM-dd HH:mm:ss.SSS", -1L)).isEqualTo(-1L);
        assertThat(TimeUtils.getStringTimeToSeconds(null, "yyyy-MM-dd HH:mm:ss.SSS", -1L)).isEqualTo(-1L);
    }
}
