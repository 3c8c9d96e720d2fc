/*
 * Failover implementation whose takeover runs system initialization and then sets
 * SystemContext.shutdownRequested.
 */
package com.lanmeren.jcs.server.redundant;

import com.lanmeren.jcs.server.system.SystemInitializer;
import com.lanmeren.jcs.server.utility.SystemContext;

public class JCSServerMirroring implements JCSServerFailoverInterface {

	@Override
	public void takeover() {

		activateMirroring();
	}

	private boolean activateMirroring() {

		SystemInitializer.initialize();
		SystemContext.shutdownRequested = true;
		return true;
	}

}
