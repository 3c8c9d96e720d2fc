/*
 * Holds one SLF4J logger named com.lanmeren.ac inside a single shared instance, which getLogger
 * returns, so every caller writes under that one category.
 */
package com.lanmeren.ac.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger of the access control classes, over SLF4J.
 */
public final class Log {

    private static final Log LOG = new Log(LoggerFactory.getLogger("com.lanmeren.ac"));

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLogger() {
        return LOG;
    }

    public void error(Throwable error) {
        // With only a throwable, its toString becomes the message; String.valueOf turns a null
        // error into the text "null" instead of throwing.
        logger.error(String.valueOf(error), error);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable error) {
        logger.error(message, error);
    }

    public void warn(String message, Throwable error) {
        logger.warn(message, error);
    }

    public void debug(Throwable error) {
        logger.debug(String.valueOf(error), error);
    }
}
