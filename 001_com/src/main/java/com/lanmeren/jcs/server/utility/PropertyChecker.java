package com.lanmeren.jcs.server.utility;

/**
 * Checks the configuration path and keeps the last error message
 */
public class PropertyChecker {
	/**
	 * Static, so it holds the message of the latest check by any caller. It is reset to "" on each
	 * check.
	 */
	private static String errorMessage;
	
	public static boolean checkConfig(String path) {
		errorMessage ="";
		if(PropertyReader.initBinPath(path)) {
			return true;
		}
		else {
			errorMessage +="Error - The config is not specified correctly";
		}
		return false;
	}

	public static String getErrorMessage() {
		return errorMessage;
	}
	
}
