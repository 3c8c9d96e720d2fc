package com.lanmeren.jcs.server.standby;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

/**
 * The service of a standby node; the heartbeat monitor (JCSServerHeartbeatMonitor) does the watching and the takeover. Its callers (JCSServerService, ChangeServerModeUtil) only create, start
 * and stop it; they hand it no work, so it holds the service's running state and logs its changes.
 */
public class StandbyService implements JCSThreadInterface {

	private volatile boolean running = false;

	public void start() {
		running = true;
		JCSLog.info(StandbyService.class, "JCSServer Standby service started.");
	}

	public void stop() {
		running = false;
		JCSLog.info(StandbyService.class, "JCSServer Standby service stopped.");
	}

	public boolean isRunning() {
		return running;
	}
}
