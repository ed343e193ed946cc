/*
 * Long counter kept in an AtomicLong, so each update is one atomic step; both reset methods return
 * the value held before the reset.
 */
package com.torvaren.common.utils;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {
	private AtomicLong counter = new AtomicLong(0);
	
	public Counter() { }

	public long reset() {
		return counter.getAndSet(0);
	}

	public long reset(long value) {
		return counter.getAndSet(value);
	}

	public long increment() {
		return counter.incrementAndGet();
	}

	public long add(long value) {
		return counter.addAndGet(value);
	}
	
	public long decrement() {
		return counter.decrementAndGet();
	}
	
	public long get() {
		return counter.get();
	}
	
	@Override
	public String toString() {
		// Renders the count as a byte size, e.g. 2048 prints "2.00 KB".
		return Converter.getSize(counter.doubleValue());
	}
}
