package com.lanmeren.trinity.nats.config;

import com.lanmeren.trinity.streamjob.nats.NatsSocket;

import io.nats.client.JetStreamApiException;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 
 * Provide a establish method to caller. <br>
 *
 */
@Configuration
public class NatsConfig {

    private static final Logger log = LoggerFactory.getLogger(NatsConfig.class);

    /**
     * Static, so the last seen status is shared by all instances. It starts as natsEnable, so the
     * first check logs only a real change.
     */
    private static AtomicBoolean lastStatus = new AtomicBoolean();

    @Value("${trinity.webservice.nats-ip:127.0.0.1}")
    private String natsIp;

    @Value("${trinity.webservice.nats-port:4222}")
    private String natsPort;

    @Value("${trinity.webservice.nats-enable:false}")
    private boolean natsEnable;

    @Value("${trinity.webservice.nats-devmax:3}")
    private int devMax;

    @PostConstruct
    public void init() {
        lastStatus.set(natsEnable);
    }

    /**
     * Tests the connection to nats and logs when the connection status changes.
     * 
     * @return true if nats is enabled and reachable
     */
    public boolean isNatsConnected() {
        // When nats is disabled, no connection test is made and the result is always false.
        boolean currentStatus = (natsEnable && NatsSocket.testNatsConnection(natsIp, natsPort));
        if (lastStatus.compareAndSet(!currentStatus, currentStatus)) {
            // Only the thread that records the change logs it: false now means the connection
            // dropped, true means it came back.
            if (!currentStatus) {
                log.info("Connection to NATs service is interrupted.");
            } else {
                log.info("Reconnect to Nats service.");
            }
        }
        return currentStatus;
    }

    public boolean isDevCountCapped(int size) {
        // Capped once size reaches devMax; for example, size 3 with the default devMax of 3 is
        // capped.
        return size >= devMax;
    }

    /**
     * housekeeping of the NatsSocket instance is require.
     * 
     * @see NatsSocket#close()
     * 
     * @return the socket, or null if the nats service cannot be accessed
     */
    public NatsSocket establish() {
        try {
            // Returns null instead of throwing, so callers must check for null and close the
            // socket they get.
            return NatsSocket.builder().ip(natsIp).port(natsPort).buildNatsSocket();
        } catch (IOException | InterruptedException | JetStreamApiException | TimeoutException e) {
            log.warn("Fail on access to NATs service: ", e);
            return null;
        }
    }

}
