package com.lanmeren.trinity.streamjob.nats.MessgaeProcessor;

/**
 * The processor NatsCoreMonitor uses until another is set (core NATS subscriptions, no
 * JetStream): it logs each message's subject and data.
 */
public class DefaultMessgaeProcessorNatsCore extends DefaultMessgaeProcessor {
}
