package com.lanmeren.jcs.server.pim;

import com.lanmeren.jcs.server.utility.LoggedStateService;

/**
 * The PIM service, started when PIM_SERVICE is true. Its callers (JCSServerService, JCSServerTakeOver) only create, start
 * and stop it; they hand it no work, so it holds the service's running state and logs its changes.
 */
public class PimService extends LoggedStateService {

	public PimService() {
		super("PIM");
	}
}
