/*
 * Connects the full-text scheduler to the network service lifecycle. doStart creates a
 * LuceneScheduler when none exists, re-registers its jobs and starts it. doStop shuts the
 * scheduler down and drops the reference, so the next doStart builds a fresh one. run hands the
 * action string to executeCommand on a new instance and logs any exception it throws.
 */
package com.lanmeren.dis.server;

import com.lanmeren.dis.service.LuceneScheduler;
import com.lanmeren.license.function.StartupInterface;
import com.lanmeren.netservice.INetService;
import com.lanmeren.netservice.NetServerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullTextSearchServer extends NetServerService implements StartupInterface {
	
    private static final Logger log = LoggerFactory.getLogger(FullTextSearchServer.class);

	
	/**
	 * When false, doStart returns LICENSE_DI_ERROR and schedules nothing.
	 */
	boolean licenseCheck = true;
	private LuceneScheduler lucene;
	
	
	public void run(String action) {
        try {
			FullTextSearchServer server = new FullTextSearchServer();
			server.executeCommand(action);
        } catch (Exception e) {
        	log.error("Error in FullTextSearch Server: ", e);
        }
	}
	
	
	@Override
	public void doReload() {
		// Reload acts only while a scheduler exists. Stopping first matters because a shut-down
		// Quartz scheduler cannot be started again.
		if (lucene != null) {
			doStop();
			doStart();
		}
	}

	@Override
	public void di(String conf) throws Exception {

	}
	
	
    @Override
    public INetService.ServerStatus doStart() {
    	if (licenseCheck) {
        	if (lucene == null) {
        		lucene = new LuceneScheduler();
        	}
        	// Removing the old job keys first lets the two add calls register the same names again
        	// without a duplicate-key conflict.
        	lucene.deleteJob();
        	lucene.addOneMinuteBuildJob();
        	lucene.addClearDataJob();
        	lucene.start();  
        	
        	log.info("Full Text Search Service Start.");
    		return INetService.ServerStatus.RUNNING;	
    	}
    	return INetService.ServerStatus.LICENSE_DI_ERROR;
    }
    
    @Override
    public void doStop() {
        if (lucene != null) {
        	lucene.stop();
        	lucene = null;
        }
    }
    
	
}
