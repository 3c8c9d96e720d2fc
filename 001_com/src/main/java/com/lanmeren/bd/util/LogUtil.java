package com.lanmeren.bd.util;

import java.util.logging.Logger;

/**
 * The loggers of the big-data handler classes (java.util.logging).
 */
public class LogUtil {

	private static final Logger LOGGER = Logger.getLogger("com.lanmeren.bd");

	private LogUtil() {
	}

	public static Logger getLogger() {
		return LOGGER;
	}

	public static Logger getLogger(Class<?> c) {
		return Logger.getLogger(c.getName());
	}
}
