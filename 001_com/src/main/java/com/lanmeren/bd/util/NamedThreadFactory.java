/*
 * Builds threads that share one name prefix and one daemon setting, numbering them in order of
 * creation.
 */
package com.lanmeren.bd.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named name-1, name-2, ..., daemon threads or not.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String name;
	private final boolean daemon;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name, boolean daemon) {
		this.name = name;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The atomic counter makes the first number 1 and keeps numbers distinct even when threads
		// are created concurrently.
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		t.setDaemon(daemon);
		return t;
	}
}
