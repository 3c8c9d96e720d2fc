/*
 * Static logging calls that go to a single slf4j logger named after this class unless a class is
 * passed. When a class is passed, that class's logger is looked up on each call.
 */
package com.lanmeren.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static logging on slf4j: under the caller's class when it is given, else under this class.
 */
public class Log {

	private static final Logger LOG = LoggerFactory.getLogger(Log.class);

	private Log() {
	}

	public static void trace(String message) {
		LOG.trace(message);
	}

	public static void trace(String message, Throwable e) {
		LOG.trace(message, e);
	}

	public static void trace(Class<?> c, String message) {
		// The factory is asked on every call, so callers need not keep a logger of their own.
		LoggerFactory.getLogger(c).trace(message);
	}

	public static void debug(Class<?> c, String message) {
		LoggerFactory.getLogger(c).debug(message);
	}

	public static void debug(Class<?> c, String message, Throwable e) {
		LoggerFactory.getLogger(c).debug(message, e);
	}

	public static void warn(String message, Throwable e) {
		LOG.warn(message, e);
	}

	public static void error(String message, Throwable e) {
		LOG.error(message, e);
	}
}
