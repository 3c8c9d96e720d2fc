package com.lanmeren.jcs.agent.utility;

import com.lanmeren.jcs.agent.log.JCSLog;

/**
 * The agent's run environment: the folder holding bin/ (jcsrun.jar, jcskill.jar) and lib/, which
 * is the agent home JCS_AGENT_SYSTEM_PATH, and its version.
 */
public class EnvUtil {

	private EnvUtil() {
	}

	public static String getCurrentEnv() {
		return PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");
	}

	public static String getCurrentEnvVersion() {
		return PropertyReader.getSpecificationVersion();
	}

	public static void checkCurrentVersion() {
		JCSLog.info(EnvUtil.class, "Environment [" + getCurrentEnv() + "] version [" + getCurrentEnvVersion() + "]");
	}
}
