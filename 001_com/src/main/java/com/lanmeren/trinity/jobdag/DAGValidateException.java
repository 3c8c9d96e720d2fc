package com.lanmeren.trinity.jobdag;

/**
 * Thrown when a DAG is not acyclic; carries the uid of a job that the cycle leaves unsorted.
 */
public class DAGValidateException extends Exception {

    private final String uuid;

    public DAGValidateException(String message, String uuid) {
        super(message);
        this.uuid = uuid;
    }

    public String getUUID() {
        return uuid;
    }
}
