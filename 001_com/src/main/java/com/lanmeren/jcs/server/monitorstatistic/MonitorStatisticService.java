package com.lanmeren.jcs.server.monitorstatistic;

import com.lanmeren.jcs.server.utility.LoggedStateService;

/**
 * The monitor statistic service of a primary or standalone node. Its callers (JCSServerService, JCSServerTakeOver, ChangeServerModeUtil) only create, start
 * and stop it; they hand it no work, so it holds the service's running state and logs its changes.
 */
public class MonitorStatisticService extends LoggedStateService {

	public MonitorStatisticService() {
		super("Monitor Statistic");
	}
}
