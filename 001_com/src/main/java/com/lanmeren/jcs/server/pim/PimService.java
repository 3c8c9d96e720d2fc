package com.lanmeren.jcs.server.pim;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

/**
 * The PIM service, started when PIM_SERVICE is true. Its callers (JCSServerService, JCSServerTakeOver) only create, start
 * and stop it; they hand it no work, so it holds the service's running state and logs its changes.
 */
public class PimService implements JCSThreadInterface {

	private volatile boolean running = false;

	public void start() {
		running = true;
		JCSLog.info(PimService.class, "JCSServer PIM service started.");
	}

	public void stop() {
		running = false;
		JCSLog.info(PimService.class, "JCSServer PIM service stopped.");
	}

	public boolean isRunning() {
		return running;
	}
}
