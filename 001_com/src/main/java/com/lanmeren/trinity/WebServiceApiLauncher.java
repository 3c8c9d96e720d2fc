/*
 * Process entry point that prepares the JVM and then starts the application. It goes through
 * Spring Boot's PropertiesLauncher when loader.main is set, and calls the application directly
 * otherwise. A stop request under PropertiesLauncher skips the preparation. In all other cases the
 * PathHandler rewrite, UIAPHacker.hack and the config-to-system-property copy run first, in that
 * order, before Spring starts.
 */
package com.lanmeren.trinity;

import com.lanmeren.trinity.uiap.UIAPHacker;

import org.springframework.boot.loader.launch.PropertiesLauncher;

public class WebServiceApiLauncher {
	public static void main(String[] args) throws Exception {
		// A stop only has to reach the running instance's control port, so it goes straight to the
		// launcher without rewriting classes or loading settings.
		if (System.getProperty("loader.main") != null && hasStop(args)) {
			PropertiesLauncher.main(args);
			return;
		}
		// Must run before PathHandler is first loaded, which is why it comes before anything that
		// starts Spring.
		UndertowHacker.hackPathHandler();
		UIAPHacker.hack();
		InitConfigLoader.load();
		if (System.getProperty("loader.main") != null) {
			PropertiesLauncher.main(args);
		} else {
			WebServiceApiApplication.main(args);
		}
	}

	private static boolean hasStop(String[] args) {
		for (String arg : args) {
			if (arg.equalsIgnoreCase(ServiceController.STOP_CMD)) {
				return true;
			}
		}
		return false;
	}
}
