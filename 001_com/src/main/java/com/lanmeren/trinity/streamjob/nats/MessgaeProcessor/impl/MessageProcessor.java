/*
 * Callback contract: handle one NATS message passed in by the caller.
 */
package com.lanmeren.trinity.streamjob.nats.MessgaeProcessor.impl;

public interface MessageProcessor {
    public void processMessage(io.nats.client.Message msg);
}
