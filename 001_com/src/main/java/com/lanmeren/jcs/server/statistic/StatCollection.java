/*
 * Runs StatCollectionService on a thread named "Statistic Collection" in
 * ThreadHouse.systemThreadGroup. stop interrupts that thread, which makes the service's loop break
 * on InterruptedException. isRunning is false before start and otherwise reports whether the
 * thread is alive.
 */
package com.lanmeren.jcs.server.statistic;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

public class StatCollection implements JCSThreadInterface {
	private Thread thread;
	private StatCollectionService service;

	@Override
	public void start() {
		service = new StatCollectionService();
		thread = new Thread(ThreadHouse.systemThreadGroup, service);
		// As a daemon, this thread alone does not keep the JVM running.
		thread.setDaemon(true);
		thread.setName("Statistic Collection");
		thread.start();
		JCSLog.e(this.getClass(), "JCSServer Statistic Collection service started.");
	}

	@Override
	public void stop() {
		if (thread != null) {
			thread.interrupt();
		}
		JCSLog.e(this.getClass(), "JCSServer Statistic Collection service stopped.");
	}

	@Override
	public boolean isRunning() {
		if (thread == null) {
			return false;
		}
		return thread.isAlive();
	}

}
