/*
 * Bridges NATS messaging to browser clients as Server-Sent Events, along with a JSON check of the
 * connection state. Each subscribe call creates an emitter with no timeout. If the service cannot
 * serve the request, the handler sends one message and completes the emitter at once. Otherwise it
 * registers the emitter under the request uid and attaches a completion callback that unregisters
 * it, so the service's registry is emptied when the stream ends.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.StreamNatsService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyEmitter;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/stream-nats-resource", produces = {
		MediaType.APPLICATION_JSON_VALUE
})
public class StreamNatsResource {
	@Autowired
	StreamNatsService streamNatsService;

	
	@GetMapping(path = "/is-nats-connected")
	public ResponseEntity<?> isNatsConnected() {
		return ResponseEntity.ok(streamNatsService.isNatsConnected());
	}

	@GetMapping(path = "/subscribe/{requestuid}", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
	public ResponseBodyEmitter subscribe(@PathVariable String requestuid, HttpServletResponse response) {
		// Tells an nginx-style reverse proxy not to buffer this response, so each event reaches
		// the client as soon as it is sent.
		response.setHeader("X-Accel-Buffering", "no");
		// A negative timeout is passed to the servlet async context, where zero or less means the
		// stream never times out; it stays open until completed.
		SseEmitter emitter = new SseEmitter(-1L);
		
		// On this path the emitter is never registered, so no unregister callback is attached
		// before completing.
		if(!streamNatsService.isNatsConnected()) {
			//Nats not connected
			try {
				String msg = "Connecting to nats service failed.";
				// A failed send is ignored, and the emitter is still completed below, so the
				// request always ends.
				emitter.send(streamNatsService.getMessage(msg, true, false));
			} catch (IOException e) {
				
			}
			
			emitter.complete();
			return emitter;
		}
		
		// The callback is attached before registration, so if the emitter completes, the entry for
		// requestuid is removed from the service.
		emitter.onCompletion(() -> streamNatsService.unregister(requestuid));
		streamNatsService.register(requestuid, emitter);

		return emitter;
	}
	
	@GetMapping(path = "/develop-subscribe/{requestuid}/{subjectname}", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
	public ResponseBodyEmitter developSubscribe(@PathVariable String requestuid, @PathVariable String subjectname, HttpServletResponse response) {
		response.setHeader("X-Accel-Buffering", "no");
		String msg = "";
		SseEmitter emitter = new SseEmitter(-1L);
		
		// The two checks run in order and overwrite msg, so when the cap is hit and NATS is also
		// down, the client receives the connection-failure text.
		if(streamNatsService.isDevelopCountCapped()) {
			msg = "Develop subscribe count is capped.";			
		}
		
		if(!streamNatsService.isNatsConnected()) {
			//Nats not connected
			msg = "Connecting to nats service failed.";
		}
		
		// A non-empty msg means the request is refused; when both checks pass, msg stays at length
		// 0 and the emitter is registered.
		if(msg.length() > 0) {
			try {				
				emitter.send(streamNatsService.getMessage(msg, true, false));
			} catch (IOException e) {
				
			}
			
			emitter.complete();
			return emitter;
		}	
		
		// Development subscriptions use their own register and unregister pair, keyed by
		// requestuid, and also pass the subject name from the path.
		emitter.onCompletion(() -> streamNatsService.unRegisterForDev(requestuid));
		streamNatsService.registerForDev(requestuid, subjectname, emitter);

		return emitter;
	}

}
