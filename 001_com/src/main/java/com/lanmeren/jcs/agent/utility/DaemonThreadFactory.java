/*
 * Gives each thread a numbered name and makes it a daemon, so threads from this factory do not
 * keep the JVM from exiting.
 */
package com.lanmeren.jcs.agent.utility;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes named daemon threads: name-1, name-2, ...
 */
public class DaemonThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public DaemonThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// Numbering starts at 1.
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
