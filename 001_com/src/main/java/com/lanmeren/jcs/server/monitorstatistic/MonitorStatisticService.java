package com.lanmeren.jcs.server.monitorstatistic;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

/**
 * The monitor statistic service of a primary or standalone node. Its callers (JCSServerService, JCSServerTakeOver, ChangeServerModeUtil) only create, start
 * and stop it; they hand it no work, so it holds the service's running state and logs its changes.
 */
public class MonitorStatisticService implements JCSThreadInterface {

	private volatile boolean running = false;

	public void start() {
		running = true;
		JCSLog.info(MonitorStatisticService.class, "JCSServer Monitor Statistic service started.");
	}

	public void stop() {
		running = false;
		JCSLog.info(MonitorStatisticService.class, "JCSServer Monitor Statistic service stopped.");
	}

	public boolean isRunning() {
		return running;
	}
}
