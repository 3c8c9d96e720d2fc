package com.lanmeren.jcs.server.dispatcher;

/**
 * Letters repeat across status groups, such as "S", so compare codes only within one group.
 */
public class StatusCode$JobStatus {

    public static final String RUNNING = "R";
    public static final String SUCCESS = "S";
    public static final String ERROR = "E";
    public static final String WAITING = "W";
    public static final String TERMINATED = "T";
    final StatusCode statusCode;

    private StatusCode$JobStatus(StatusCode statusFlag) {
        statusCode = statusFlag;
    }

}
