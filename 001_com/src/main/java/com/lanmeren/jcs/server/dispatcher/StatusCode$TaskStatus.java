package com.lanmeren.jcs.server.dispatcher;

/**
 * EXCLUDED uses "X", the same letter as JCSStatus.EXPIRED, so a bare code does not identify its
 * group.
 */
public class StatusCode$TaskStatus {

    public static final String WAITING = "W";
    public static final String RUNNING = "R";
    public static final String EXCLUDED = "X";
    public static final String PAUSED = "P";
    public static final String SUCCESS = "S";
    public static final String ERROR = "E";
    public static final String TERMINATED = "T";
    public static final String OPEN = "O";

    final StatusCode statusCode;

    private StatusCode$TaskStatus(StatusCode statusFlag) {
        statusCode = statusFlag;
    }

}
