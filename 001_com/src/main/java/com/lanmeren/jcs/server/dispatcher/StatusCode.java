package com.lanmeren.jcs.server.dispatcher;

/**
 * Only groups the status code classes. The private constructor prevents instances.
 */
public class StatusCode {

    private StatusCode() {
    }

}
