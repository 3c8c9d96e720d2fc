package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.log.JCSLog;

/**
 * A server service that its callers only create, start and stop, handing it no work: it holds the
 * service's running state and logs "JCSServer NAME service started." and "... stopped." under the
 * class of the service.
 */
public abstract class LoggedStateService implements JCSThreadInterface {

	private final String name;
	private volatile boolean running = false;

	protected LoggedStateService(String name) {
		this.name = name;
	}

	public void start() {
		running = true;
		JCSLog.info(getClass(), "JCSServer " + name + " service started.");
	}

	public void stop() {
		running = false;
		JCSLog.info(getClass(), "JCSServer " + name + " service stopped.");
	}

	public boolean isRunning() {
		return running;
	}
}
