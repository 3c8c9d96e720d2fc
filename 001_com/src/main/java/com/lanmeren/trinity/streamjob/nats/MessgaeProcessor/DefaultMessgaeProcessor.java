package com.lanmeren.trinity.streamjob.nats.MessgaeProcessor;

import com.lanmeren.trinity.streamjob.nats.MessgaeProcessor.impl.MessageProcessor;

import io.nats.client.Message;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The processor JetstreamMonitor uses until another is set: it logs each message's subject and
 * data.
 */
public class DefaultMessgaeProcessor implements MessageProcessor {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void processMessage(Message msg) {
        if (msg == null) {
            return;
        }
        String data = msg.getData() == null ? "" : new String(msg.getData(), StandardCharsets.UTF_8);
        log.info("NATS message on [{}]: {}", msg.getSubject(), data);
    }
}
