package com.lanmeren.jcs.server.dispatcher;

/**
 * CANCELLED makes JobDispatcherServiceMessage.setStatus drop the key instead of storing it.
 */
public class StatusCode$JCSStatus {

    public static final String WAITING = "W";
    public static final String QUEUED = "Q";
    public static final String NEW = "N";
    public static final String SKIPPED = "S";
    public static final String CANCELLED = "C";
    public static final String EXPIRED = "X";
    public static final String LOCKED = "L";
    final StatusCode statusCode;

    private StatusCode$JCSStatus(StatusCode statusFlag) {
        statusCode = statusFlag;
    }

}
