/*
 * Groups one-letter status codes into nested constant classes for dispatcher, job, step and task
 * states. Some letters mean different things in different groups: "S" is SKIPPED in JCSStatus but
 * SUCCESS elsewhere, and "X" is EXPIRED in JCSStatus but EXCLUDED in TaskStatus. A stored code can
 * therefore only be read against the group it came from.
 */
package com.lanmeren.jcs.server.dispatcher;

public class StatusCode {

    private StatusCode() {
    }

    public static class JCSStatus {

        /**
         * "W" is the waiting code in JCSStatus, JobStatus and TaskStatus alike.
         */
        public static final String WAITING = "W";
        public static final String QUEUED = "Q";
        public static final String NEW = "N";
        public static final String SKIPPED = "S";
        /**
         * JobDispatcherServiceMessage.setStatus treats this code as a request to drop the key's
         * status rather than store it.
         */
        public static final String CANCELLED = "C";
        public static final String EXPIRED = "X";
        public static final String LOCKED = "L";
        final StatusCode statusCode;

        private JCSStatus(StatusCode statusFlag) {
            statusCode = statusFlag;
        }

    }

    public static class JobStatus {

        public static final String RUNNING = "R";
        public static final String SUCCESS = "S";
        public static final String ERROR = "E";
        public static final String WAITING = "W";
        public static final String TERMINATED = "T";
        final StatusCode statusCode;

        private JobStatus(StatusCode statusFlag) {
            statusCode = statusFlag;
        }

    }

    public static class StepStatus {

        public static final String RUNNING = "R";
        public static final String SUCCESS = "S";
        public static final String ERROR = "E";
        public static final String TERMINATED = "T";
        public static final String HOLD = "H";
        final StatusCode statusCode;

        private StepStatus(StatusCode statusFlag) {
            statusCode = statusFlag;
        }

    }

    public static class TaskStatus {

        public static final String WAITING = "W";
        public static final String RUNNING = "R";
        public static final String EXCLUDED = "X";
        public static final String PAUSED = "P";
        public static final String SUCCESS = "S";
        public static final String ERROR = "E";
        public static final String TERMINATED = "T";
        public static final String OPEN = "O";

        final StatusCode statusCode;

        private TaskStatus(StatusCode statusFlag) {
            statusCode = statusFlag;
        }

    }

}
