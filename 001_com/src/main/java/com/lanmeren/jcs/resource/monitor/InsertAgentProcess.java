/*
 * Runs a background loop, while SystemContext.loggingEnabled stays true, that drains
 * SystemContext.queueMap into the database. Each pass saves every queued ProcessModel under a
 * fresh random request id and removes its entry, then sleeps. An interrupt ends the loop, and any
 * other error is logged before the next pass.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

public class InsertAgentProcess implements Runnable{
    private long saveInterval;
    private MonitorDBOperation dbOperation  = new MonitorDBOperation();
    
	@Override
	public void run() {
		while(SystemContext.loggingEnabled){
			try {
				try {
					// DB_SAVE_TIME is read again on each pass and is in minutes. An empty value
					// means 5, giving 5*60*1000 = 300000 ms, and any parse failure falls to the
					// same default.
					saveInterval = Long.parseLong(PropertyReader.getProperty("DB_SAVE_TIME").equals("") ? "5" : PropertyReader.getProperty("DB_SAVE_TIME"))*60*1000;
				} catch (Exception e) {
					saveInterval = 5 * 60 * 1000;
				}
		        if(SystemContext.queueMap.size() > 0) {
		        		// Iterates over a copy of the key set, so removing entries from queueMap
		        		// inside the loop does not disturb the iteration.
		        		Iterator procToSave = new HashSet(SystemContext.queueMap.keySet()).iterator();
		        		String id = null;
		        		ProcessModel proc;
		        	while(procToSave.hasNext()) {
		        		id = (String) procToSave.next();
		        		proc = (ProcessModel) SystemContext.queueMap.get(id);
		        		String requestId = UUID.randomUUID().toString();
		        		dbOperation.saveProcess(proc, requestId);
		        		SystemContext.queueMap.remove(id);
		        	}
		        }
		        Thread.sleep(saveInterval);
			} catch (InterruptedException e) {
				dbOperation = null;
				break;
			} catch (Exception e) {
				JCSLog.error(InsertAgentProcess.class, e);
		 	}
		}
	}
	    
}
