/*
 * Reads messages from a JetStream stream through a durable consumer, either with an endless pull
 * loop or with a push subscription on a dispatcher. Both paths pass each payload to
 * processMessgae, which subclasses override, and ack the message explicitly afterwards. The pull
 * loop counts messages in readCount and uses pullSize and durationMill for the batch size and the
 * per-message wait. A connect method from NatsBase must run before either subscribe method,
 * because both use natsCon directly.
 */
package com.lanmeren.trinity.nats;

import io.nats.client.Dispatcher;
import io.nats.client.JetStream;
import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.MessageHandler;
import io.nats.client.PullSubscribeOptions;
import io.nats.client.PushSubscribeOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class consumes messages from a NATS JetStream stream by pull or push subscription.
 *
 */
public class NatsConsumer extends NatsJsBase {
	protected Dispatcher d = null;
	/**
	 * Incremented only by the pull loop, before processMessgae runs; the push handler keeps its
	 * own local counter instead.
	 */
	protected long readCount = 0;
	
	/**
	 * Milliseconds that nextMessage waits for one message; if nothing arrives in that time the
	 * drain loop ends and a new batch is requested.
	 */
	protected int durationMill = 1000;
	/**
	 * Upper bound on the number of messages asked for in each pull request.
	 */
	protected int pullSize = 100;
	
	public int getDurationMill() {
		return this.durationMill;
	}

	public void setDurationMill(int mill) {
		this.durationMill = mill;
	}
	
	public int getPullSize() {
		return this.pullSize;
	}
	
	public void setPullSize(int size) {
		this.pullSize = size;
	}

	public long getReadCount() {
		return this.readCount;
	}
	
	public void pullSubscribe(String stream, String durable, String subject) throws IOException, JetStreamApiException, InterruptedException, TimeoutException {
	    PullSubscribeOptions pullOptions = PullSubscribeOptions.builder()
	            .stream(stream)
	            .durable(durable)
	            .build();
	    
	    JetStream js = this.natsCon.jetStream();

	    JetStreamSubscription sub = js.subscribe(subject, pullOptions);

        // The flush round trip, capped at one second, makes sure the subscription has reached the
        // server before consumer info is fetched and the first pull is sent.
        natsCon.flush(Duration.ofSeconds(1));
        sub.getConsumerInfo();

        // Pull batches forever; every JetStream message is processed and acked
        while (true) {
	        // Example with the defaults: up to 100 messages are requested, each nextMessage waits
	        // up to 1000 ms, and after a one-second gap with no message the inner loop ends and
	        // the next pull is issued.
	        sub.pull(pullSize);
	        Message m = sub.nextMessage(Duration.ofMillis(durationMill));
	        while (m != null) {
	        	// Server status messages are not JetStream messages, so they are skipped without
	        	// being counted or acked.
	        	if (m.isJetStream()) {
		        	this.readCount += 1;
		            processMessgae(m.getData());
		            // The ack comes after processing, so if processMessgae throws, the loop exits
		            // with this message unacked and the durable can receive it again.
		            m.ack();
	        	}
	            m = sub.nextMessage(Duration.ofMillis(durationMill));
	        }
        }
	}
	
	/**
	 * Decodes the bytes with the platform charset and prints them next to the current readCount.
	 */
	public void processMessgae(byte[] data) {
        String message = new String(data);
        System.out.println("" + this.readCount + ". " + message);
	}
	
	public void pushSubscribe(String streamName, String durable, String subject) throws IOException, JetStreamApiException, InterruptedException, TimeoutException {
    	final PushSubscribeOptions so = PushSubscribeOptions.builder()
  	            .stream(streamName)
  	            .durable(durable)
  	            .build();

  	    JetStream js = this.natsCon.jetStream();

        // The handler runs on this dispatcher's thread, so pushSubscribe returns as soon as the
        // subscription is made.
        Dispatcher dispatcher = this.natsCon.createDispatcher();

        // create a message handler
        AtomicInteger received = new AtomicInteger();
        // For each delivered message, prints any headers, the subject and the UTF-8 data, hands
        // the bytes to processMessgae, and then acks.
        MessageHandler handler = (msg) -> {
            received.incrementAndGet();

            // as an example, print
            System.out.println("\nMessage Received:");
            if (msg.hasHeaders()) {
                System.out.println("  Headers:");
                for (String key : msg.getHeaders().keySet()) {
                    for (String value : msg.getHeaders().get(key)) {
                        System.out.printf("    %s: %s\n", key, value);
                    }
                }
            }

            System.out.printf("  Subject: %s\n  Data: %s\n",
                msg.getSubject(), new String(msg.getData(), StandardCharsets.UTF_8));

            processMessgae(msg.getData());
            
            // Process message according to your needs... note how auto ack is false below
            msg.ack();
        };

        // Subscribe!
        js.subscribe(subject, dispatcher, handler, false, so);
	}
	
	/**
	 * Connects with listeners to the default local server and pulls from stream and durable
	 * sdm_local on sdm.test1; pullSubscribe never returns normally, so close runs only after it
	 * throws.
	 */
	public static void main(String[] args) {
		NatsConsumer thisObj = new NatsConsumer();
		
		// Connect to NATS
		try {
			thisObj.setConnectionName("Consumer Test");
			thisObj.connectWithListener(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		String subject = "sdm.test1";
		System.out.println("Subscribe subject: "  + subject);

		try {
			thisObj.pullSubscribe("sdm_local", "sdm_local",
					subject);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
				
		
		try {
			thisObj.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
