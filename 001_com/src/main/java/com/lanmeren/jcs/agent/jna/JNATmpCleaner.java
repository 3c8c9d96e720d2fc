/*
 * Runs the JNA temp-DLL cleanup loop on a named daemon thread, which never keeps the JVM alive,
 * and lets callers stop it or ask whether it still runs.
 */
package com.lanmeren.jcs.agent.jna;

import com.lanmeren.jcs.agent.log.JCSLog;

public class JNATmpCleaner{
	private Thread th;
	private JNATmpCleanerThread	tct;
	
	public void service(){
		tct = new JNATmpCleanerThread();
		th = new Thread(tct);
		th.setDaemon(true);
		th.setName("JNA Temp Cleaner");
		th.start();    
		JCSLog.status(JNATmpCleaner.class, "JCSAgent JNA Temp Cleaner service started.");     		  	
	}

	public void halt(){
		// Interrupting wakes the worker from its sleep, which ends its loop.
		if(th != null)
			th.interrupt();  
		JCSLog.status(JNATmpCleaner.class, "JCSAgent JNA Temp Cleaner service stopped.");     		  	
	}
	
	public boolean isAlive(){
		if(th == null)
			return false;
		else
			return th.isAlive();
	}
}
