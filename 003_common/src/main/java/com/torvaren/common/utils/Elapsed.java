/*
 * Measures time since construction or the last reset with System.nanoTime and formats nanosecond
 * durations as text. sTime holds the start reading, and every query subtracts it from a fresh
 * reading, so results keep growing until reset is called. Only differences of nanoTime readings
 * carry meaning, which is why sTime is never shown on its own.
 */
package com.torvaren.common.utils;

import java.util.concurrent.TimeUnit;

public class Elapsed {
	private long sTime = 0L;
	
	public Elapsed() {
		reset();
	}

	private long getElapsed() {
		return (System.nanoTime() - sTime);
	}
	
	// Nano Seconds
	public long nanoSeconds() {
		return getElapsed();
	}

	// Milli Seconds
	public long milliSeconds() {
		// TimeUnit.convert truncates, so 1,999,999 ns reports 1 ms and 999,999 ns reports 0.
		return TimeUnit.MILLISECONDS.convert(getElapsed(), TimeUnit.NANOSECONDS);
	}

	// Seconds
	public long seconds() {
		return TimeUnit.SECONDS.convert(getElapsed(), TimeUnit.NANOSECONDS);
	}
	
	public void reset() {
		sTime = System.nanoTime();
	}
	
	public String elapsedTimeStr() {
		return elapsedTimeStr(getElapsed());
	}

    /**
     * Each unit is the remainder within the next larger one, and the format starts at the largest
     * nonzero unit. For example, 61,002,003,004 ns gives 1 min, 1 sec, 2 ms, 3 us and 4 ns, with
     * hours left out. Hours are never wrapped into days.
     */
    public static String elapsedTimeStr(long elapsed) {
		long hours = TimeUnit.HOURS.convert(elapsed, TimeUnit.NANOSECONDS);
		long minutes = TimeUnit.MINUTES.convert(elapsed, TimeUnit.NANOSECONDS) % 60L;
		long seconds = TimeUnit.SECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 60L;
		long miliSeconds = TimeUnit.MILLISECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000L;
		long microSeconds = TimeUnit.MICROSECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000L;
		long nanoSeconds = TimeUnit.NANOSECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000L;

		if (hours > 0) {
			return String.format("Elapsed: %,d hr. %2d min. %2d sec. %3d ms. %3d us. %3d ns.", hours, minutes, seconds, miliSeconds, microSeconds,
					nanoSeconds);
		} else if (minutes > 0) {
			return String.format("Elapsed: %2d min. %2d sec. %3d ms. %3d us. %3d ns.", minutes, seconds, miliSeconds, microSeconds, nanoSeconds);
		} else if (seconds > 0) {
			return String.format("Elapsed: %2d sec. %3d ms. %3d us. %3d ns.", seconds, miliSeconds, microSeconds, nanoSeconds);
		} else if (miliSeconds > 0) {
			return String.format("Elapsed: %3d ms. %3d us. %3d ns.", miliSeconds, microSeconds, nanoSeconds);
		} else if (microSeconds > 0) {
			return String.format("Elapsed: --- ms. %3d us. %3d ns.", microSeconds, nanoSeconds);
		} else {
			return String.format("Elapsed: --- ms. --- us. %3d ns.", nanoSeconds);
		}
	}
}
