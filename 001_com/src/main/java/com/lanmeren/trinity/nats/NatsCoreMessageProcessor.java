package com.lanmeren.trinity.nats;

import com.lanmeren.trinity.streamjob.nats.MessgaeProcessor.DefaultMessgaeProcessorNatsCore;

import org.springframework.stereotype.Component;

/**
 * @see DefaultMessgaeProcessorNatsCore
 */
@Component
public class NatsCoreMessageProcessor extends DefaultMessgaeProcessorNatsCore {


}
