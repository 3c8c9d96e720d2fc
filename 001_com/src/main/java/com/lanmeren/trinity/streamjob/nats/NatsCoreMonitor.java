/*
 * Subscribes to plain NATS subjects through one shared Dispatcher and drops repeated deliveries
 * using the MGD_ID header. subscribe creates the Dispatcher on first use and may swap the
 * MessageProcessor. subscribeSubs then registers a handler per subject and records each
 * Subscription under its trimmed subject, so that unsubscribe and unsubscribeAll can drain it
 * later. Each handler checks validateMSG, stores the message ID with its receive time in msgID and
 * passes the message on. getMsgID exposes msgID so that MessageCleaner can purge old IDs. Debug
 * output goes through println and depends on a static flag shared by all instances.
 */
package com.lanmeren.trinity.streamjob.nats;

import com.lanmeren.trinity.streamjob.nats.MessgaeProcessor.DefaultMessgaeProcessorNatsCore;
import com.lanmeren.trinity.streamjob.nats.MessgaeProcessor.impl.MessageProcessor;
import com.lanmeren.trinity.streamjob.nats.enumobj.Header;

import io.nats.client.Connection;
import io.nats.client.Dispatcher;
import io.nats.client.Message;
import io.nats.client.Subscription;
import io.nats.client.impl.Headers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

public class NatsCoreMonitor {
    /**
     * Created on the first subscribe call and reused afterwards, so all subjects of this monitor
     * are registered on the same Dispatcher.
     */
    private Dispatcher d = null;
    private Connection nc = null;
    protected static boolean bDebug = false;
    protected MessageProcessor msgprocessor = new DefaultMessgaeProcessorNatsCore();
    protected ConcurrentHashMap<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    protected final static DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME; 
    /**
     * Maps a message ID to the time it was first accepted. MessageCleaner prunes it from its own
     * thread while dispatcher handlers write to it, so it is a concurrent map.
     */
    protected ConcurrentHashMap<String, LocalDateTime> msgID = new ConcurrentHashMap<>();
    
    public NatsCoreMonitor(Connection connection) {
    	this.nc = connection;
    }
    
    /**
     * Passing null for msgprcr keeps the current processor. Any new processor is set before
     * subscribeSubs runs, because the handlers registered by that call capture the processor in
     * effect at that moment.
     */
    public void subscribe(MessageProcessor msgprcr,String... subscribes) {
    	if(d == null) {
    		this.d = nc.createDispatcher();
    	}
    	if(msgprcr != null) {
    		setMsgprocessor(msgprcr);
    	}
    	subscribeSubs(d,subscribes);
    }
    
    public ConcurrentHashMap<String, LocalDateTime>getMsgID() {
    	return this.msgID;
    }
    
    private void addMsgID(String msgId,LocalDateTime time) {
    	msgID.put(msgId, time);
    }
    
    private void subscribeSubs(Dispatcher d,String... subjects) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(" Success subscribe subject ["); 
    	// Captured once per call, so a later setMsgprocessor does not change the handlers of
    	// subjects already subscribed here.
    	final MessageProcessor processor = msgprocessor;
    	for(String subject : subjects) {
    		subject = subject.trim();
    		Subscription sub = d.subscribe(subject, (msg) -> {
    			if(validateMSG(msg)) {
        			// A message's MGD_ID, when present, is stored with the receive
        			// time before processing. A later delivery with the same ID is then dropped by
        			// validateMSG until MessageCleaner purges entries older than an hour.
        			String uid = getMsgUID(msg);
        			if(uid != null) {
        				addMsgID(uid, LocalDateTime.now());
        			}
                    processor.processMessage(msg);
    			}
            }); 
    		sb.append(" "+subject + ",");
    		// Keyed by the trimmed subject, so subscribing the same subject twice replaces the
    		// stored Subscription and unsubscribes the previous one.
    		Subscription old = subscriptions.put(subject, sub);
    		if(old != null) {
    			d.unsubscribe(old);
    		}
    	}
    	// Removes the trailing comma of the last subject. With no subjects it removes the '['
    	// instead, and the log ends in "subject ]".
    	sb.deleteCharAt(sb.length()-1);
    	sb.append("]");
    	println(sb.toString());
    }
	
    public void setMsgprocessor(MessageProcessor msgprocessor) {
    	if(msgprocessor != null) {
    		this.msgprocessor = msgprocessor;
    	}
    }
	
    public void unsubscribeAll() throws InterruptedException {
    	for(Subscription sub: subscriptions.values()) {
			try {
				// drain lets pending messages finish within a 5 s limit before the subscription
				// ends.
				sub.drain(Duration.ofMillis(5000));
				println("Unsubscribe "+new String(sub.getSubject().getBytes(), StandardCharsets.UTF_8));
			} catch (InterruptedException e) {
				// Rethrowing here stops the loop, so subscriptions later in the iteration are not
				// drained.
				throw new InterruptedException("Unsubscribe All failed "+e);
			}
    	}
    }

    public void unsubscribe(String...subnames) throws InterruptedException {
    	for(String unsub: subnames) {
    		Subscription sub =  subscriptions.remove(unsub.trim());
			try {
				sub.drain(Duration.ofMillis(5000));
				println("Unsubscribe "+unsub);
			} catch (InterruptedException e) {
				throw new InterruptedException("Unsubscribe "+unsub+" failed "+e);
			}
    	}
    }

    public static void setbDebug(boolean Debug) {
    	NatsCoreMonitor.bDebug = Debug;
    }

    public void pulish(String sub, Headers header, String msg, Connection recn) throws IOException {
    	// The passed connection replaces the stored one, so later calls on this monitor also use
    	// recn; a null recn only logs and returns.
    	this.nc = recn;
		if(nc == null) {
			println("Haven't connect to nats server, Please start Nats Server");
			return;
		}else {
			// The body is encoded with getBytes(), which uses the platform default charset.
			nc.publish(sub,header,msg.getBytes());
		}
    }
                
    /**
     * A message with no headers or no MGD_ID always passes; only IDs already present in msgID are
     * rejected, until MessageCleaner removes them.
     */
    public Boolean validateMSG(Message msg) {
    	if(msg == null) {
    		return false;
    	}
    	String uid = getMsgUID(msg);
    	return uid == null || !hasMSGProcessed(uid);
    }

    private String getMsgUID(Message msg) {
    	return (msg.getHeaders() == null) ? null : msg.getHeaders().getFirst(Header.MGD_ID.getHeadername());
    }
    
    private Boolean hasMSGProcessed(String UID) {
    	if(msgID.containsKey(UID)) {
    		return true;
    	}else {
    		return false;
    	}
    }
    

    private String currentTimeShort() {
        Calendar cal = Calendar.getInstance();
        // A new SimpleDateFormat is created on each call, so no instance is shared between
        // dispatcher threads; SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");
        return "["+sdf.format(cal.getTime())+"] ";
    }
    
    public void println(String str) {
        if (bDebug) System.out.println(currentTimeShort() + " " + str);
    }
    
}
