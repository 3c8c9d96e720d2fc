/*
 * Marker interface adding nothing to the NATS client Message it extends.
 */
package com.lanmeren.trinity.streamjob.nats.MessgaeProcessor.impl;

public interface Message extends io.nats.client.Message {

}
