/*
 * Runs ProcessRequestService on one daemon thread named "Process Updater" in the system thread
 * group. stop interrupts that thread, and isRunning reports whether it is alive, returning false
 * before start.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

/*****
 * request thread
 *
 */
public class ProcessRequest implements JCSThreadInterface{
	
	private Thread thread;
	private ProcessRequestService service;
	@Override
	public void start() {
		service = new ProcessRequestService();
		thread = new Thread(ThreadHouse.systemThreadGroup, service);
		thread.setDaemon(true);
		thread.setName("Process Updater");
		thread.start();
		JCSLog.e(this.getClass(), "Process Updater service started.");
		return;
	}

	@Override
	public void stop() {
		if(thread != null){
			// The service reacts at its 10-second sleep, where the interrupt makes it tear down
			// its workers and exit.
			thread.interrupt();
		}
		
		JCSLog.e(this.getClass(), "Process Updater service stopped.");
	}

	@Override
	public boolean isRunning() {
		if(thread == null){
			return false;
		}else{
			return thread.isAlive();
		}
	}

}
