/*
 * When the Spring context closes, tells the stream service to close all of its emitters; this runs
 * once for each context shutdown event.
 */
package com.lanmeren.trinity.listener;

import com.lanmeren.trinity.lib.api.StreamNatsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Component
public class ShutdownListener implements ApplicationListener<ContextClosedEvent> {

    @Autowired
    private StreamNatsService streamNatsService;

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        streamNatsService.closeAllEmitters();
    }
}
