package com.lanmeren.jcs.server.backup;

import com.lanmeren.jcs.server.utility.LoggedStateService;

/**
 * The backup service of a primary or standalone node. Its callers (JCSServerService, JCSServerTakeOver, ChangeServerModeUtil) only create, start
 * and stop it; they hand it no work, so it holds the service's running state and logs its changes.
 */
public class BackupManager extends LoggedStateService {

	public BackupManager() {
		super("Backup");
	}
}
