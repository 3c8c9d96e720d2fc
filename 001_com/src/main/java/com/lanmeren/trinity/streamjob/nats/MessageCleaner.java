/*
 * Runs as a background loop that, once an hour, removes message-ID entries older than one hour
 * from the ID maps of a JetstreamMonitor and a NatsCoreMonitor; either monitor may be null and is
 * then skipped. Each pass first computes the cutoff into expireDateTime, then cleanExpireMsg scans
 * both maps and isExpired compares each stored time against that cutoff. The loop ends only after
 * stopCleaner(true) has set the shared flag and the thread checks it again.
 */
package com.lanmeren.trinity.streamjob.nats;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageCleaner implements Runnable{
	
	/**
	 * Atomic so that a stop request made on another thread is seen by the loop in run.
	 */
	protected AtomicBoolean bStop = new AtomicBoolean(false);
    protected static boolean bDebug = false;
    protected JetstreamMonitor jetstreamMonitor = null;
    protected NatsCoreMonitor natscormonitor = null;
    
    protected LocalDateTime expireDateTime = null;

    
    public void stopCleaner(boolean stop) {
    	bStop.set(stop);
    }

    public MessageCleaner(JetstreamMonitor jetstreamMonitor, NatsCoreMonitor natscormonitor) {
        this.jetstreamMonitor = jetstreamMonitor;
        this.natscormonitor = natscormonitor;
    }
    
    public static void setbDebug(boolean Debug) {
    	MessageCleaner.bDebug = Debug;
    }
    
    @Override
	public void run() {
        while (!bStop.get()) {
        	// An interrupt during the sleep lands in the empty catch, so the loop re-checks bStop
        	// at once; an interrupt together with stopCleaner(true) therefore ends the thread
        	// without waiting out the hour.
        	try {
	            // Clean up messages older than one hour
	            expireDateTime = LocalDateTime.now().minusHours(1);
	            cleanExpireMsg();
	            // Sleep for a while
	            Thread.sleep(3_600_000); // 60 minutes interval
        	} catch (Exception e) {}
        }
    }
    
    private void cleanExpireMsg() {
    	AtomicInteger removedjetstreamCount = new AtomicInteger(0);
    	if(jetstreamMonitor != null) {
    		// removeIf removes from the map that getMsgID returns; the count is an AtomicInteger
    		// because the lambda cannot assign a local int.
    		jetstreamMonitor.getMsgID().entrySet().removeIf(entry -> {
	            if (isExpired(entry.getValue())) {
	            	removedjetstreamCount.incrementAndGet();
	                return true;
	            }
	            return false;
	       	});
	    	if(bDebug) {
				System.out.println("Clean up "+removedjetstreamCount.get() + " expired messages!");
			}
    	}
    	AtomicInteger removedCoreCount = new AtomicInteger(0);
    	if(natscormonitor != null) {
    		natscormonitor.getMsgID().entrySet().removeIf(entry -> {
	            if (isExpired(entry.getValue())) {
	            	removedCoreCount.incrementAndGet();
	                return true;
	            }
	            return false;
	       	});
	    	if(bDebug) {
				System.out.println("Clean up "+removedCoreCount.get() + " expired messages!");
			}
    	}
    }
    
    /**
     * The comparison is strict, so an entry stamped exactly at the cutoff is kept. Example: a pass
     * at 10:00 sets the cutoff to 09:00, so an 08:59 entry is removed and a 09:00 entry stays.
     */
    private boolean isExpired(LocalDateTime value) {
        return value.isBefore(expireDateTime);
    }
}
