/*
 * Reports whether the NATS client is connected and opens server-sent event streams for task
 * status. Each stream's SseEmitter is handed to NatsServiceAPI, which holds it until the stream
 * completes.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.NatsServiceAPI;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/nats-service-resource", produces = MediaType.APPLICATION_JSON_VALUE)
public class NatsServiceResource {
	@Autowired
	private NatsServiceAPI api;
	
	@GetMapping(path = "/is-nats-connected")
	public boolean isNASTConnected() {
		return this.api.isConnected();
	}
	
    @GetMapping(path = "/subscribe-task", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter subscribeTaskStatus(HttpServletResponse response) {
        // Disable proxy buffering so events reach the client immediately
        response.setHeader("X-Accel-Buffering", "no");

        // A timeout of -1 means the servlet async support applies no timeout, so the client stays
        // subscribed until the connection ends.
        var emitter = new SseEmitter(-1L);
        // The completion hook is attached before the emitter is registered, so the API drops the
        // emitter once the stream finishes.
        emitter.onCompletion(() -> this.api.removeEmitter(emitter));
        this.api.addEmitter(emitter);
        return emitter;
    }
}
