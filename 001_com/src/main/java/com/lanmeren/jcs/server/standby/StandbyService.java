package com.lanmeren.jcs.server.standby;

import com.lanmeren.jcs.server.utility.LoggedStateService;

/**
 * The service of a standby node; the heartbeat monitor (JCSServerHeartbeatMonitor) does the watching and the takeover. Its callers (JCSServerService, ChangeServerModeUtil) only create, start
 * and stop it; they hand it no work, so it holds the service's running state and logs its changes.
 */
public class StandbyService extends LoggedStateService {

	public StandbyService() {
		super("Standby");
	}
}
