/*
 * Wraps a NATS connection behind one object that offers both JetStream and core NATS operations.
 * init connects through the inner NatsJetStream and polls isAlive until the connection listener
 * reports connected or the timeout passes. startup then builds a JetstreamMonitor, a
 * NatsCoreMonitor on the same connection and a daemon MessageCleaner thread, and only after that
 * sets bInitialized. The stream, consumer and subscribe methods delegate to those monitors.
 * publish waits for bInitialized, adds a fresh MGD_ID and a JetStream flag as headers and sends
 * through one of the two monitors. close stops the cleaner, shuts down the JetStream monitor and
 * closes the connection.
 */
package com.lanmeren.trinity.streamjob.nats;

import com.lanmeren.trinity.nats.NatsBase;
import com.lanmeren.trinity.nats.NatsJsBase;
import com.lanmeren.trinity.streamjob.nats.MessgaeProcessor.impl.MessageProcessor;
import com.lanmeren.trinity.streamjob.nats.enumobj.Header;

import io.nats.client.Connection;
import io.nats.client.ConnectionListener;
import io.nats.client.Consumer;
import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamSubscription;
import io.nats.client.api.StreamInfo;
import io.nats.client.impl.Headers;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

public class NatsSocket implements AutoCloseable {
    protected NatsJetStream natsJS = null;

    /**
     * Set only at the end of startup. publish blocks until it is true, while the create methods
     * only log when it is false.
     */
    protected boolean bInitialized = false;
    protected boolean bDebug = false;
    protected boolean bClosed = false;
    protected int subscribeOption = 3;
    protected long suspendTime = 1000;
    protected String natsUrl;
    protected String natsStreamName = "";
    protected JetStreamSubscription jsSub = null;
    
    protected MessageCleaner messageCleaner = null;
    
    private Thread th = null;
    
    protected JetstreamMonitor jetstreamMonitor = null;
    protected NatsCoreMonitor natscormonitor = null;
    
    public NatsSocket() {
    	 bInitialized = false;
	}
    
    /**
     * The Builder has already combined ip and port into natsurl, so the connection is opened here
     * and any failure surfaces from the constructor.
     */
    public NatsSocket(Builder b) throws IOException, InterruptedException, JetStreamApiException, TimeoutException {
    	this.bDebug = b.debug;
    	this.natsUrl = b.natsurl;
    	init(b.timeout);
    }
    
    /**
     * init natssocket
     * @throws TimeoutException 
     */
    public NatsSocket init(long timeout) throws IOException, InterruptedException, JetStreamApiException, TimeoutException {
    	long starttime = 0;
    	setbDebug(bDebug);
    	int retrytimes = 5;
    	// Only the empty string is rejected here; the Builder path already rejects a null or empty
    	// URL before construction.
    	if("".equals(natsUrl)) {
    		throw new RuntimeException(" Nats server IP and PORT no yet specified! ");
    	}else {
    		natsJS = new NatsJetStream();
    	 	println(" NatsService startup()");
    	 	try {
		    	if (!natsJS.bConnected && retrytimes >0) {
		    		retrytimes--;
		    		println(" Try to connect NATS - "+natsUrl);
		    		// Each call makes one connection attempt.
		    		natsJS.connectWithListener(natsUrl);
		    		 starttime = System.currentTimeMillis();
		    		 // bConnected is set asynchronously by the listener in NatsJetStream, so this
		    		 // loop polls every 100 ms. Example: with the Builder default of 2000 ms,
		    		 // about 20 polls run before giving up. A timeout of 0 (which is also what -1
		    		 // becomes) skips the loop and checks only once.
		    		 while ((System.currentTimeMillis() - starttime < timeout) && !isAlive()) {
		    	        Thread.sleep(100);
		    	     };
		    		 if (!isAlive()) {
		    	         // The connection is closed before the timeout is reported, so a failed
		    	         // init leaves no open connection behind.
		    	         natsJS.close();
		    	         throw new TimeoutException("Nats connection timeout after retry " + timeout + " ms");
		    	     }else {
		    	    	 if(!bInitialized) {
		    	    		 try {
		    	    			 // startup runs at most once; if it fails, the connection is
		    	    			 // closed and the same exception is rethrown.
		    	    			 startup();
		    	    		 } catch (Exception e) {
		    	    			 natsJS.close();
		    	    			 throw e;
		    	    		 }
		    	    	 }
		    	     }
		    	}
    	 	} catch (IOException e) {
    	 		 // The original IOException message is replaced by a fixed one.
    	 		 throw new IOException("error connect to nats socket");
			} catch (TimeoutException e) {
				 throw new TimeoutException(e.getMessage());
			}
    	return this;
    	}
    }
    
	public String getNatsUrl() {
    	return this.natsUrl;
    }
    
    /**
     * Opens a throwaway NatsBase connection and closes it again. The result is true only if both
     * steps complete without an exception; an empty ip or port returns false without trying.
     */
    public static boolean testNatsConnection(String testip, String testport) {
    	if("".equals(testip) || "".equals(testport)) { return false;}
    	String testurl = "nats://" + testip + ":" + testport;
    	NatsBase testnatsJS = new NatsBase();
    	try {
			testnatsJS.connectWithListener(testurl);
		} catch (InterruptedException | IOException e) {
			return false;
		}
    	try {
			testnatsJS.close();
	    	return true;
		} catch (IOException | InterruptedException e) {
			return false;
		}
    }
    
    public static boolean testNatsConnection(String testurl) {
    	if("".equals(testurl)) { return false;}
    	NatsBase testnatsJS = new NatsBase();
    	try {
			testnatsJS.connectWithListener(testurl);
		} catch (InterruptedException | IOException e) {
			return false;
		}
    	try {
			testnatsJS.close();
	    	return true;
		} catch (IOException | InterruptedException e) {
			return false;
		}
    }

	public void unsubscribe(Boolean unsubscribeAll,String...subnames) throws InterruptedException {
		// If asked, every core subscription is drained first, then the named ones; the names are
		// trimmed inside NatsCoreMonitor to match how subscribeSubs keyed them.
		if(unsubscribeAll) {
			natscormonitor.unsubscribeAll();
		}
		natscormonitor.unsubscribe(subnames);
	}

	/**
	 * Order matters here: MessageCleaner receives both monitor references when it is created, so
	 * both monitors must exist before StartMessageCleanerService runs.
	 */
	private void startup() throws IOException, JetStreamApiException, TimeoutException, InterruptedException {
    	println(" Streamjob Center NatsSocke start");
    	StartJetStreamService();
    	startCoreNatsService();
    	StartMessageCleanerService();
    	bInitialized = true;
    }
	
	private void StartMessageCleanerService() {
		messageCleaner = new MessageCleaner(jetstreamMonitor,natscormonitor);
		th = new Thread(messageCleaner);
		// A daemon thread, so a running cleaner does not keep the JVM alive.
		th.setDaemon(true);
		th.setName("Message Cleaner");
		th.start();
	}
	
	private void StopMessageCleanerService() {
	    if (th != null) {
	        // The flag is set before the interrupt, so that when the interrupt wakes run from its
	        // one-hour sleep the loop sees the flag and exits. join then waits at most 5 s.
	        messageCleaner.stopCleaner(true); // request the cleaner thread to stop
	        th.interrupt(); 
	        try {
	            th.join(5000); // wait for the cleaner thread to die
	        } catch (InterruptedException e) {
	            // Restores the caller's interrupt status after it was consumed by the failed join.
	            Thread.currentThread().interrupt();
	            println("Failed to stop MessageCleaner Service!");
	        }
	        th = null;
	        messageCleaner = null;
	    }
	}
	
	private void StartJetStreamService() throws IOException, JetStreamApiException, TimeoutException, InterruptedException {
		jetstreamMonitor = JetstreamMonitor.getInstance(natsJS.getJetStreamManagement(), natsUrl);
	}
	
	public List<String> getConsumerList(){
		return jetstreamMonitor.getConsumerList();
	}
	
	public List<StreamInfo> getStreamList() {
		return jetstreamMonitor.getStreamList();
	}
	
	public List<String> getStream(String streamname) {
		return jetstreamMonitor.getStreamSubjects(streamname);
	}
    
	/**
	 * Sets the processor on both monitors; core subjects already subscribed keep the processor
	 * their handlers captured.
	 */
	public void setMessagePrcesso(MessageProcessor msgpcr) {
		jetstreamMonitor.setMessagePrcessor(msgpcr);
		natscormonitor.setMsgprocessor(msgpcr);
	}
	
    public boolean deleteConsumerForStream(String streamname, String consumername) {
	   return jetstreamMonitor.deleteConsumerForStream(streamname,consumername);
    }
	
    /**
     * Builds a stream with the given name and subjects
     * @param streamname
     * @param streamSubjects
    */
	public void creatJetstream(String streamname,String... streamSubjects) {
		// An uninitialized socket only causes a log line here; the call still goes on to the
		// monitor.
		if(!bInitialized) {
			println("Nats service haven't init yet");
		}
		// natsStreamName always holds the last stream name passed to any create method.
		setNatsStreamName(streamname);
		jetstreamMonitor.builder()
		.streamname(natsStreamName)
		.streamSubjects(streamSubjects)
		.buildStream();
	}

	public void creatJetstream(String streamname, int maxSize,String... streamSubjects) {
		if(!bInitialized) {
			println("Nats service haven't init yet");
		}
		setNatsStreamName(streamname);
		jetstreamMonitor.builder()
		.streamname(natsStreamName)
		.maxMBSize(maxSize)
		.streamSubjects(streamSubjects)
		.buildStream();
	}
	
	public void addSubjectsForConsumer(String streamName,String consumername,String...subjectNames) throws JetStreamApiException, IOException, TimeoutException, InterruptedException {
		try {
			jetstreamMonitor.updateConsumerSubscribe(streamName,consumername,subjectNames);
		} catch (JetStreamApiException e) {
			String msg = " update consumer failed";
			println(msg + "  "+e.getMessage());
			throw e;
		} catch (IOException e) {
			String msg = " update consumer failed";
			println(msg + "  "+e.getMessage());
			throw e;
		}
	}
	
	public void addSubjectsForStream(String streamname,String...addSubs) throws JetStreamApiException, IOException {
		jetstreamMonitor.createorUpadeStream(streamname,0L,addSubs);
	}
	

	public void creatJetstreamConsumer(String streamname,String conumerName,MessageProcessor msgprcr,String...consumerfilterSubs) throws JetStreamApiException, IOException, TimeoutException, InterruptedException {
		if(!bInitialized) { println("Nats socket haven't init yet"); }
		setNatsStreamName(streamname);
		jetstreamMonitor.builder()
		.streamname(natsStreamName)
		.consumername(conumerName)
		.consumerfilterSubs(consumerfilterSubs)
		.messageProcessor(msgprcr)
		.buildConsumer();
	}
	
	
	/***
	 * Nats core subscribe method
	 * @param prcr
	 * @param subscribes
	 */
	public void subscribe(MessageProcessor prcr, String... subscribes) {
		natscormonitor.subscribe(prcr,subscribes);
	}

	private void setNatsStreamName(String name) {
		natsStreamName = name;
	}
	
	private void startCoreNatsService() {
		natscormonitor = new NatsCoreMonitor(natsJS.getConnection());
	}
	
	public Boolean deleteStream(String natsStreamName)throws JetStreamApiException, IOException {
		return jetstreamMonitor.deleteStream(natsStreamName);
	}

	/**
	 * Besides reporting connection state, this acts as a watchdog: if the cleaner thread has died
	 * it is restarted. th is null until startup, so no restart happens while init is polling.
	 */
	public Boolean isAlive() {
		if(th != null && !th.isAlive()) {
			println("restart MessageCleaner Service!");
			StartMessageCleanerService();
		}
		
		if(natsJS!= null && natsJS.bConnected) {
			return true;
		}else {
			return false;
		}
		
	}
	
    /**
     * These overrides keep bConnected in step with connection events, and init and isAlive read
     * that flag; volatile makes the change visible across threads.
     */
    protected class NatsJetStream extends NatsJsBase {
    	
        private volatile boolean bConnected = false;

        protected void listenerFunctionConnected(Connection conn, ConnectionListener.Events event) {
            if (!bConnected) {
                bConnected = true;
                NatsSocket.this.println(" Connected: " + event.toString());
            }
        }
        protected void listenerFunctionDisConnected(Connection conn, ConnectionListener.Events event) {
            if (bConnected) {
                bConnected = false;
                NatsSocket.this.println(" DisConnected: " + event.toString());
            }
        }
        protected void listenerFunctionReconnected(Connection conn, ConnectionListener.Events event) {
            NatsSocket.this.println(" Reconnected: " + event.toString());
            // A reconnect restores the connected state even if no Connected event arrives.
            if (!bConnected) {  bConnected = true; }
        }

        /**
         * Errors, exceptions and slow-consumer notices are logged only while the connection is
         * marked connected.
         */
        protected void errorListenerError(Connection conn, String error) {
            if (bConnected) NatsSocket.this.println(" Error Message: " + error);
        }
        protected void errorListenerException(Connection conn, Exception exp) {
            if (bConnected) NatsSocket.this.println(" Error Exception: " + exp.toString());
        }
        protected void errorListenerSlowConsumer(Connection conn, Consumer consumer)  {
            if (bConnected) NatsSocket.this.println(" Slow Consumer: " + consumer.toString());
        }

    }

   public void publish(Boolean JetStream,String sub,HashMap<String , String> headersmap,String msg) throws IOException, JetStreamApiException, InterruptedException {
    	// Blocks in 1 s steps until startup has finished. An interrupt is logged and rethrown.
    	while (!bInitialized){
            try { Thread.sleep(1_000);
            } catch (InterruptedException e) { println(e.getMessage()); throw e;}
    	}
		Headers header = null;
        if(headersmap == null) {
        	headersmap = new HashMap<String,String>();
        }
        // A non-null headersmap from the caller is changed in place, because the JetStream entry
        // is put into it.
        headersmap.put(Header.JetStream.getHeadername(),JetStream.toString());
        header = createHeaders(headersmap);
		// With JetStream true, the message goes to jetstreamMonitor together with the whole
		// natsJS. With false, it goes to natscormonitor, which also stores that connection as its
		// own.
		if(JetStream) {
			jetstreamMonitor.publish(sub,header,msg,natsJS);
		}else {
			natscormonitor.pulish(sub,header,msg,natsJS.getConnection());
		}
	}
    
    public void publish(Boolean JetStream,String sub,String msg) throws IOException, JetStreamApiException { 
    	while (!bInitialized){
            try { Thread.sleep(1_000);
            } catch (InterruptedException e) { println(e.getMessage()); Thread.currentThread().interrupt(); throw new InterruptedIOException(e.getMessage());}
    	}
		Headers header = null;
        HashMap<String , String> headersmap = new HashMap<String,String>();
		headersmap.put(Header.JetStream.getHeadername(),JetStream.toString());
		header = createHeaders(headersmap);
		if(JetStream) {
			jetstreamMonitor.publish(sub,header,msg,natsJS);
		}else {
			natscormonitor.pulish(sub,header,msg,natsJS.getConnection());
		}
    }
    
    /**
     * A null map returns empty headers with no MGD_ID.
     */
    public Headers createHeaders(HashMap<String,String> keyvalues) {
    	if(keyvalues == null) { return new Headers();}
        Map<String, List<String>> listValueMap = new HashMap<>();
        // Each call makes a new random UUID under MGD_ID, which NatsCoreMonitor uses to drop
        // repeated deliveries. A caller entry with the same key is put afterwards and overrides
        // it.
        String UID = UUID.randomUUID().toString();
        listValueMap.put(Header.MGD_ID.getHeadername(), Arrays.asList(UID)); 
        
        for (Map.Entry<String, String> entry : keyvalues.entrySet()) {
            listValueMap.put(entry.getKey(), Collections.singletonList(entry.getValue()));
        }
        
        Headers header = new Headers();
        header.put(listValueMap);
        return header;
    } 
    
    /**
     * Also sets the static debug flags of both monitor classes and the cleaner. Those flags are
     * shared by every instance, so the last socket to call this decides their output.
     */
    public void setbDebug(boolean bDebug) {
        this.bDebug = bDebug;
        NatsCoreMonitor.setbDebug(this.bDebug);
        JetstreamMonitor.setbDebug(this.bDebug);
        MessageCleaner.setbDebug(bDebug);
     }

    public boolean isbClosed() {
        return bClosed;
    }
    private static String currentTimeShort() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");
        return "["+sdf.format(cal.getTime())+"] ";
    }
    public void println(String str) {
        if (bDebug) System.out.println(currentTimeShort() + " " + str);
    }

	@Override
	public void close() throws IOException, InterruptedException, TimeoutException {
        println(" Ready to stop NatsSocket... ");
        Thread.sleep(100);
        try {
        	// The cleaner is stopped first, since it reads both monitors' maps. The finally block
        	// closes the connection even if the shutdown throws; bClosed is set only when closing
        	// the connection raised no error.
        	StopMessageCleanerService();
        	jetstreamMonitor.shutdown();
		} catch (TimeoutException e) {
			 throw new TimeoutException(e.getMessage());
		} finally {
	        if(natsJS != null) {
				try {
					natsJS.close();
				} catch (IOException e) {
					throw new IOException("Error closing NATS connection");
				} catch (InterruptedException e) {
					throw new InterruptedException("Error closing NATS connection");
				}
	         }
	        	 natsJS = null;
		         bClosed = true;
		         println("Stop NatsSocket ");
		}
	}
	
	 /**
	  * Option codes; 3 (NONE) matches the default value of subscribeOption.
	  */
	 static class SubscribeSubject {
	        public static int NatsCoreBase = 0;
	        public static int BOTH = 1;
	        public static int JetStreamBase = 2;
	        public static int NONE = 3;
	 }

	 // Builder class implements the Builder pattern for NatsSocket.
	    public static class Builder {
	        private String ip;
	        private String port;
	        private String natsurl;
	        private boolean debug=false;
	        private long timeout = 2000;   
	        
	        public Builder ip (String ip) {
	            this.ip = ip;
	            return this;
	        }
	        public Builder port (String port) {
	            this.port = port;
	            return this;
	        }
	        public Builder natsurl (String natsurl) {
	            this.natsurl = natsurl;
	            return this;
	        }
	        public Builder debug (boolean debug) {
	            this.debug = debug;
	            return this;
	        }
	        public Builder timeout (long timeout) {
	        	// -1 is mapped to 0, which makes init check the connection once without waiting.
	        	if(timeout==-1) { timeout=0; }
	            this.timeout = timeout;
	            return this;
	        }
	        public NatsSocket buildNatsSocket() throws IOException, InterruptedException, JetStreamApiException, TimeoutException {
	            if (ip != null && port != null && !"".equals(ip) && !"".equals(port)) {
	            	natsurl = "nats://"+ip + ":" + port;
	            }else if(natsurl == null || "".equals(natsurl)) {
	            	throw new IOException("NATS Connection IP and PORT no yet specified!");
	            }
	            return new NatsSocket(this);
	        }
	    }
	    
	public static Builder builder () {
	        return new Builder();
	    }

	
}
