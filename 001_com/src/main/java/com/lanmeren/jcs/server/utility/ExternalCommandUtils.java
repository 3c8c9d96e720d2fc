package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.log.JCSLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Runs the external command that a setting names (for example PRE_FAILOVER and POST_FAILOVER around a
 * take-over), waits for it and logs its output and exit code. No setting, no command.
 */
public class ExternalCommandUtils {

	public static void runExternalCommand(Class<?> caller, String description, String settingKey) {
		String command = PropertyReader.getProperty(settingKey);
		if (command.isEmpty()) {
			return;
		}
		JCSLog.info(caller, "Run " + description + " command '" + command + "'.");
		try {
			List<String> args = PropertyReader.parseCommandLine(command);
			Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = r.readLine()) != null;) {
					JCSLog.info(caller, line);
				}
			}
			JCSLog.info(caller, description + " command ended with exit code " + p.waitFor() + ".");
		} catch (Exception e) {
			JCSLog.error(caller, "Cannot run " + description + " command '" + command + "'.", e);
		}
	}
}
