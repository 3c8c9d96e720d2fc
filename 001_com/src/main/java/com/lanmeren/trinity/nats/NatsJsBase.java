/*
 * Wraps JetStreamManagement calls that list, create, update and delete streams and consumers, and
 * publishes messages through JetStream on the connection held by NatsBase. The management methods
 * take the JetStreamManagement as a parameter, usually from getJetStreamManagement, while the
 * publish methods read natsCon themselves, so a connect method must run first in both cases. Each
 * static test method opens a connection to the default server, runs one operation against fixed
 * stream and subject names, and closes the connection. main runs only testAddStreamMemory.
 */
package com.lanmeren.trinity.nats;

import com.lanmeren.trinity.nats.util.NatsDataRecord;

import io.nats.client.JetStream;
import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamManagement;
import io.nats.client.Message;
import io.nats.client.api.AckPolicy;
import io.nats.client.api.ConsumerConfiguration;
import io.nats.client.api.ConsumerInfo;
import io.nats.client.api.DeliverPolicy;
import io.nats.client.api.PublishAck;
import io.nats.client.api.ReplayPolicy;
import io.nats.client.api.RetentionPolicy;
import io.nats.client.api.StorageType;
import io.nats.client.api.StreamConfiguration;
import io.nats.client.api.StreamInfo;
import io.nats.client.impl.Headers;
import io.nats.client.impl.NatsMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a basic NATS Jetstream management function.
 *
 */
public class NatsJsBase extends NatsBase {

	/**
	 * A direct pass-through: any JetStreamApiException the server returns for this stream reaches
	 * the caller unchanged.
	 */
	public List<String> getConsumerNameList(JetStreamManagement jsm, String streamName) throws IOException, JetStreamApiException {

	    List<String> consumerNames = jsm.getConsumerNames(streamName);

	    return consumerNames;
	}
	
	/**
	 * Returns full ConsumerInfo objects rather than names, so callers can read each consumer's
	 * configuration and delivery state.
	 */
	public List<ConsumerInfo> getConsumerInfoList(JetStreamManagement jsm, String streamName) throws IOException, JetStreamApiException {

	    List<ConsumerInfo> consumers = jsm.getConsumers(streamName);

	    return consumers;
	}

	public List<String> getStreamNameList(JetStreamManagement jsm) throws IOException, JetStreamApiException {

		List<String> streamNames = jsm.getStreamNames();

	    return streamNames;
	}
	
	/**
	 * Turns a missing stream into a null result instead of an exception: an API error with code
	 * 404 returns null and any other error is rethrown. test2 uses the null to choose between
	 * creating a stream and updating it.
	 */
	public StreamInfo getStreamInfo(JetStreamManagement jsm, String streamName) throws IOException, JetStreamApiException {
		StreamInfo streamInfo = null;
		
		try {
			streamInfo = jsm.getStreamInfo(streamName);
		}
		catch (JetStreamApiException jsae) {
			if (jsae.getErrorCode() == 404) {
				return null;
			}
			throw jsae;
		}
		
		return streamInfo;
	}

	/**
	 * Builds a stream on one subject pattern with Limits retention and the given storage type; a
	 * server rejection comes back as a JetStreamApiException.
	 */
	public StreamInfo createStream(JetStreamManagement jsm, String streamName, String subject, StorageType storageType) throws IOException, JetStreamApiException {
        // Create a stream, most of the options
        // have defaults, so only what is needed is set.
        StreamConfiguration streamConfig = StreamConfiguration.builder()
                .name(streamName)
                .subjects(subject)
                .retentionPolicy(RetentionPolicy.Limits)  // Historical, so this is the default and could be skipped
                .storageType(storageType)
                .build();

        // Create the stream
        StreamInfo streamInfo = jsm.addStream(streamConfig);
        
        return streamInfo;
	}

	/**
	 * Same as the four-argument overload, except that the caller chooses the retention policy;
	 * testAddStreamMemory passes WorkQueue here.
	 */
	public StreamInfo createStream(JetStreamManagement jsm, String streamName, String subject, StorageType storageType, RetentionPolicy rentPolicy) throws IOException, JetStreamApiException {
        // Create a stream, most of the options
        // have defaults, so only what is needed is set.
        StreamConfiguration streamConfig = StreamConfiguration.builder()
                .name(streamName)
                .subjects(subject)
                .retentionPolicy(rentPolicy)  
                .storageType(storageType)
                .build();

        // Create the stream
        StreamInfo streamInfo = jsm.addStream(streamConfig);
        
        return streamInfo;
	}

	/**
	 * Builds a memory stream with one subject and prints its info instead of returning it; because
	 * it calls addStream, it creates a new stream rather than extending an existing one.
	 */
	public void createStreamSubject(JetStreamManagement jsm, String streamName, String subjectName) throws IOException, JetStreamApiException {
        // Create a memory based stream, most of the options
        // have defaults, so only what is needed is set.
        StreamConfiguration streamConfig = StreamConfiguration.builder()
                .name(streamName)
                .subjects(subjectName)
                .storageType(StorageType.Memory)
                .build();

        // Create the stream
        StreamInfo streamInfo = jsm.addStream(streamConfig);
        
        NatsJsUtils.printStreamInfo(streamInfo);

	}
	
	/**
	 * Copies the full existing configuration, appends one subject, and sends it back through
	 * updateStream; the returned info is assigned only to the local parameter, so the caller's
	 * StreamInfo object keeps the old subject list.
	 */
	public void createStreamSubject(JetStreamManagement jsm, StreamInfo streamInfo, String subjectName) throws IOException, JetStreamApiException {
        StreamConfiguration streamConfig = StreamConfiguration.builder(streamInfo.getConfiguration())
                .addSubjects(subjectName)
                .build();

        streamInfo = jsm.updateStream(streamConfig);

	}

	/**
	 * The consumer needs an explicit ack for each message, starts at the first stored message, and
	 * replays stored messages without delay; addOrUpdateConsumer lets the same call run again on
	 * an existing consumer.
	 */
	public ConsumerInfo createAckConsumer(JetStreamManagement jsm, String streamName, String consumerName, String durable, String filterSubject) throws IOException, JetStreamApiException {

		ConsumerConfiguration cc = ConsumerConfiguration.builder()
			    .name(consumerName)
			    .filterSubject(filterSubject)
	    		.durable(durable)
			    .ackPolicy(AckPolicy.Explicit)
			    .deliverPolicy(DeliverPolicy.All)
			    .replayPolicy(ReplayPolicy.Instant)
			    .build();

		ConsumerInfo ci = jsm.addOrUpdateConsumer(streamName, cc);

	    return ci;
	}

	/**
	 * Same settings as createAckConsumer except AckPolicy.None, so the server treats a message as
	 * done once it is delivered and does not wait for acks.
	 */
	public ConsumerInfo createUnAckConsumer(JetStreamManagement jsm, String streamName, String consumerName, String durable, String filterSubject) throws IOException, JetStreamApiException {

		ConsumerConfiguration cc = ConsumerConfiguration.builder()
			    .name(consumerName)
			    .filterSubject(filterSubject)
	    		.durable(durable)
			    .ackPolicy(AckPolicy.None)
			    .deliverPolicy(DeliverPolicy.All)
			    .replayPolicy(ReplayPolicy.Instant)
			    .build();

		ConsumerInfo ci = jsm.addOrUpdateConsumer(streamName, cc);

	    return ci;
	}
	
	/**
	 * Publishes through JetStream and blocks until the PublishAck arrives, so a subject that no
	 * stream captures raises an exception instead of being silently dropped; the printed stream
	 * name and sequence number come from that ack.
	 */
	public void publishMessage(String subject, String data) throws IOException, JetStreamApiException {
		JetStream js = this.natsCon.jetStream();
		
		Headers headers = new Headers();

        Message msg = NatsMessage.builder()
                .subject(subject)
                .headers(headers)
                .data(data, StandardCharsets.UTF_8)
                .build();
        
        PublishAck pa = js.publish(msg);
		System.out.printf("Published message %s on subject %s, stream %s, seqno %d.\n",
		        data, subject, pa.getStream(), pa.getSeqno());
	}
	
	/**
	 * Byte-array variant with the same ack handling; the %s for data prints the array object's
	 * default string form, not decoded text.
	 */
	public void publishMessage(String subject, byte[] data) throws IOException, JetStreamApiException {
		JetStream js = this.natsCon.jetStream();
		
		Headers headers = new Headers();

        Message msg = NatsMessage.builder()
                .subject(subject)
                .headers(headers)
                .data(data)
                .build();
        
        PublishAck pa = js.publish(msg);
		System.out.printf("Published message %s on subject %s, stream %s, seqno %d.\n",
		        data, subject, pa.getStream(), pa.getSeqno());
	}
	
	/**
	 * Deleting a stream also removes its stored messages and its consumers on the server.
	 */
	public void deleteStream(JetStreamManagement jsm, String streamName) throws IOException, JetStreamApiException {
		jsm.deleteStream(streamName);
	}
	
	public static void main(String[] args) {
		try {
			testAddStreamMemory();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each stream name the server reports, prints its StreamInfo and then every consumer of
	 * that stream.
	 */
	public static void testListStream() throws Exception {
		NatsJsBase thisObj = new NatsJsBase();
		
		// Connect to NATS
		try {
			thisObj.connect(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		JetStreamManagement jsm = thisObj.getJetStreamManagement();
		
		List<String> nameList = thisObj.getStreamNameList(jsm);
		
		for (String name : nameList) {
			System.out.println("JetStream:" + name);
			StreamInfo sinfo = thisObj.getStreamInfo(jsm, name);
			System.out.println("StreamInfo" + sinfo.toString());
			
			List<ConsumerInfo> consumerInfos = thisObj.getConsumerInfoList(jsm, name);
			for (ConsumerInfo cinfo : consumerInfos) {
				System.out.println("  " + cinfo.toString());
			}
		}

		System.out.println("close NATS connection");
		try {
			thisObj.close();
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag that the InterruptedException cleared, so code further
			// up can still see the interruption.
			Thread.currentThread().interrupt();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the fixed stream sdm_local and then closes the connection.
	 */
	public static void testDelete() throws Exception {
		NatsJsBase thisObj = new NatsJsBase();
		
		// Connect to NATS
		try {
			thisObj.connect(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		JetStreamManagement jsm = thisObj.getJetStreamManagement();
		
		System.out.println("Delete my_js Stream");
		thisObj.deleteStream(jsm, "sdm_local");
		
		System.out.println("close NATS connection");
		try {
			thisObj.close();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (IOException e) {
			e.printStackTrace();
		}		
}

	/**
	 * The wildcard sdm.* matches exactly one token after the dot, so sdm.test1, used by the
	 * consumer and publish tests, is stored, while sdm.a.b would not be.
	 */
	public static void testAddStream() throws Exception {
		NatsJsBase thisObj = new NatsJsBase();
		
		// Connect to NATS
		try {
			thisObj.connect(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		String streamName = "sdm_local";
		JetStreamManagement jsm = thisObj.getJetStreamManagement();
		StreamInfo sinfo = null;

		{
			try {
				System.out.println("Create JetStream=" + streamName);
				sinfo = thisObj.createStream(jsm, streamName, "sdm.*", StorageType.File);
				NatsJsUtils.printStreamInfo(sinfo);

			}
			catch (Exception e) {
				System.out.println("Create Stream failed!");
				e.printStackTrace();
			}
		}
		
		System.out.println("close NATS connection");
		try {
			thisObj.close();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * WorkQueue retention removes a message from the memory stream sdm_memory once a consumer
	 * acknowledges it.
	 */
	public static void testAddStreamMemory() throws Exception {
		NatsJsBase thisObj = new NatsJsBase();
		
		// Connect to NATS
		try {
			thisObj.connect(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		String streamName = "sdm_memory";
		JetStreamManagement jsm = thisObj.getJetStreamManagement();
		StreamInfo sinfo = null;

		{
			try {
				System.out.println("Create JetStream=" + streamName);
				sinfo = thisObj.createStream(jsm, streamName, "sdm_memory.*", StorageType.Memory, RetentionPolicy.WorkQueue);
				NatsJsUtils.printStreamInfo(sinfo);

			}
			catch (Exception e) {
				System.out.println("Create Stream failed!");
				e.printStackTrace();
			}
		}
		
		System.out.println("close NATS connection");
		try {
			thisObj.close();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If stream my_js exists, adds subject xxx to it through updateStream; otherwise creates it on
	 * my_js.*. Any exception along the way is reported as the stream not existing.
	 */
	public static void test2() throws Exception {
		NatsJsBase thisObj = new NatsJsBase();
		
		// Connect to NATS
		try {
			thisObj.connect(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		JetStreamManagement jsm = thisObj.getJetStreamManagement();
		System.out.println("JetStream Management=" + jsm.toString());
		
		StreamInfo sinfo = null;
		
		try {
			sinfo = thisObj.getStreamInfo(jsm, "my_js");
			if (sinfo != null) {
				System.out.println("jetstream my_js exist!");
				NatsJsUtils.printStreamInfo(sinfo);
				thisObj.createStreamSubject(jsm, sinfo, "xxx");
			}
			else {
				System.out.println("jetstream my_js does NOT exist!");
				thisObj.createStream(jsm, "my_js", "my_js.*", StorageType.File);
			}
		}
		catch (Exception e) {
			System.out.println("jetstream my_js does NOT exist!");
			e.printStackTrace();
		}

		System.out.println("close NATS connection");
		try {
			thisObj.close();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the durable consumer fastconsumer on sdm_local, filtered to sdm.test1 and requiring
	 * no acks.
	 */
	public static void testCreateConsumer() throws Exception {
		NatsJsBase thisObj = new NatsJsBase();
		
		// Connect to NATS
		try {
			thisObj.connect(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		JetStreamManagement jsm = thisObj.getJetStreamManagement();
		
		thisObj.createUnAckConsumer(jsm, "sdm_local", "fastconsumer", "fastconsumer", "sdm.test1");

		System.out.println("close NATS connection");
		try {
			thisObj.close();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void testPublishMessage() throws Exception {
		NatsJsBase thisObj = new NatsJsBase();
		
		// Connect to NATS
		try {
			thisObj.connect(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		// Sends 10,000 numbered messages one at a time, and each waits for its PublishAck before
		// the next is sent.
		for (int i=1; i<=10000; i++) {
			thisObj.publishMessage("sdm.test1", "Hello NATS, " + i);
		}

		System.out.println("close NATS connection");
		try {
			thisObj.close();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void testPublishDataRecord() throws Exception {
		NatsJsBase thisObj = new NatsJsBase();
		
		// Connect to NATS
		try {
			thisObj.connect(null);
			System.out.println("NATS connection established.");
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		// Each record is a one-element string list turned into bytes by NatsDataRecord.listToBytes
		// and published as raw bytes on cdc.test1.
		for (int i=1; i<=10; i++) {
			NatsDataRecord ndr = new NatsDataRecord();
			List<String> testRecord = new ArrayList<String>();
			testRecord.add("test-" + i);
			
			thisObj.publishMessage("cdc.test1", ndr.listToBytes(testRecord));
		}

		System.out.println("close NATS connection");
		try {
			thisObj.close();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

}
