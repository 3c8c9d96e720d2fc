package com.lanmeren.trinity.lib.api.streamjob;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats exceptions for the stream-job error messages.
 */
public class LogHelper {

    private static final LogHelper INSTANCE = new LogHelper();

    private LogHelper() {
    }

    public static LogHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The stack trace of t as text, or an empty string for null.
     */
    public String getStackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
