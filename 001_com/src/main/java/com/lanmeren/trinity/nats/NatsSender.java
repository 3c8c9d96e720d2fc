package com.lanmeren.trinity.nats;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This class is demo NATS client which publishes test messages.
 *
 */
public class NatsSender extends NatsBase {

	public static void main(String[] args) {
		NatsSender thisObj = new NatsSender();
		
		// Connect to NATS
		try {
			thisObj.connect(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		System.out.println("publish message");
		for (int i=1; i<=200; i++) {
			// A core publish; a stream capturing sdm.*, such as sdm_local, still stores these
			// messages.
			thisObj.publish("sdm.test1", "Hello " + i);
		}
		
		System.out.println("close NATS connection");
		try {
			// Core publishes are buffered and never acked; close flushes them before closing.
			thisObj.close();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void publish(String subject, String msg) {
		this.natsCon.publish(subject, msg.getBytes(StandardCharsets.UTF_8));
	}
}
