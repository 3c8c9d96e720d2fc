/*
 * Subscribes on core NATS through a dispatcher and prints every message on the subject as UTF-8
 * text. main connects with listeners to the default server, subscribes to my_js and returns, and
 * the dispatcher's thread handles incoming messages.
 */
package com.lanmeren.trinity.nats;

import io.nats.client.Dispatcher;

import java.nio.charset.StandardCharsets;

/**
 * This class is demo NATS client which receives the subscribed messages.
 *
 */
public class NatsReceiver extends NatsBase {
	protected Dispatcher d = null;

	/**
	 * A connect method must have set natsCon first.
	 */
	public void subscribe(String subject) {
		d = natsCon.createDispatcher((msg) -> {
			String response = new String(msg.getData(), StandardCharsets.UTF_8);
			System.out.println("Received Subscribe Message: [" + response + "]");

		});

		d.subscribe(subject);
	}
	
	public static void main(String[] args) {
		NatsReceiver thisObj = new NatsReceiver();
		
		// Connect to NATS
		try {
			thisObj.setConnectionName("Receiver");
			
			thisObj.connectWithListener(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		String subject = "my_js";
		System.out.println("Subscribe subject: "  + subject);
		thisObj.subscribe(subject);
	}

}
