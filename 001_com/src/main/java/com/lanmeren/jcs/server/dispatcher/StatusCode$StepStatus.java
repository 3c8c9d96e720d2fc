package com.lanmeren.jcs.server.dispatcher;

/**
 * "S", "E", "R" and "T" also appear in JobStatus, so the group must come from context.
 */
public class StatusCode$StepStatus {

    public static final String RUNNING = "R";
    public static final String SUCCESS = "S";
    public static final String ERROR = "E";
    public static final String TERMINATED = "T";
    public static final String HOLD = "H";
    final StatusCode statusCode;

    private StatusCode$StepStatus(StatusCode statusFlag) {
        statusCode = statusFlag;
    }

}
