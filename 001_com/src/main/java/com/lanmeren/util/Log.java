/*
 * Wraps an SLF4J logger for one class. message goes to info and warning to warn, while debug and
 * error pass straight through.
 */
package com.lanmeren.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The engine's log: message is the normal progress level.
 */
public class Log {

	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Each call builds a new wrapper around the logger LoggerFactory gives for the class.
	 */
	public static Log logFor(Class<?> clazz) {
		return new Log(LoggerFactory.getLogger(clazz));
	}

	public void message(String msg) {
		logger.info(msg);
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void warning(String msg) {
		logger.warn(msg);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(String msg, Throwable e) {
		logger.error(msg, e);
	}
}
