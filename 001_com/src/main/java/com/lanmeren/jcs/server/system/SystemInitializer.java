package com.lanmeren.jcs.server.system;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.util.Date;

/**
 * The basic initialization that a standby makes when it takes over (JCSServerTakeOver,
 * JCSServerMirroring), before any primary service runs: the settings are read again and the job
 * definitions loaded from the repository.
 */
public class SystemInitializer {

	private SystemInitializer() {
	}

	public static synchronized void initialize() {
		JCSLog.info(SystemInitializer.class, "Initializing the system for takeover.");
		PropertyReader.reloadProperties();
		DataStoreSingleton.getInstance().loadAll();
		DataStoreSingleton.getInstance().updateTimestamp();
		SystemContext.startupDate = new Date();
		SystemContext.initialized = true;
		JCSLog.info(SystemInitializer.class, "System initialized.");
	}
}
