package com.lanmeren.license.licensing;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.JDBCConnectionFactory;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.license.IJCSServerLicense;
import com.lanmeren.license.JCSServerLicenseLocate;

import java.io.File;

/**
 * The JCS server's licence state. check() at start and reload() on the "reloadlicense" command read the
 * licence from the repository through the licence library (JCSServerLicenseLocate); the server's
 * workers, data store and notifications read the result. Without a licence nothing is valid and every
 * limit is 0.
 */
public class LicenseManager {

	public static volatile boolean valid = false;
	public static volatile boolean licensed = false;
	/** -1 means no limit. */
	public static volatile int jobLimit = 0;
	/** -1 means no limit. */
	public static volatile int maxAgents = 0;
	public static volatile int agentLimit = 0;
	public static volatile int licensedAgentCount = 0;

	public void check() {
		reload();
	}

	public static synchronized void reload() {
		JDBCAccess access = new JDBCConnectionFactory().getDataAccess();
		try {
			if (!access.ensureConnection(false)) {
				throw new IllegalStateException("Cannot connect to the repository database.");
			}
			String home = PropertyReader.getProperty("JCS_SERVER_HOME");
			String libPath = PropertyReader.getProperty("JCS_SERVER_LIB_PATH");
			if (home.isEmpty()) {
				home = System.getProperty("user.dir");
			}
			if (libPath.isEmpty()) {
				libPath = new File(home, "lib").getAbsolutePath();
			}
			IJCSServerLicense license = JCSServerLicenseLocate.getInstance(access.getConnection(), libPath, home, "");
			boolean anyModule = !license.getModuleLicenses().isEmpty();
			int jobs = license.getLicenseJobCount();
			int agents = license.getLicenseAgentCount(true);
			jobLimit = jobs;
			maxAgents = agents;
			agentLimit = agents;
			licensedAgentCount = agents;
			licensed = anyModule;
			valid = licensed;
		} catch (Exception e) {
			valid = false;
			licensed = false;
			jobLimit = 0;
			maxAgents = 0;
			agentLimit = 0;
			licensedAgentCount = 0;
			JCSLog.logWarning(LicenseManager.class, "No valid licence: " + e.getMessage());
		} finally {
			access.closeConnection();
		}
	}
}
