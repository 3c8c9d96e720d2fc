/*
 * Runs the external command notification service on a named daemon thread in the system thread
 * group. stop only interrupts that thread, and isRunning reports whether it is still alive. A
 * repeated start overwrites the worker and service fields without stopping an earlier thread.
 */
package com.lanmeren.jcs.server.notification;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

public class ExCommandNotification implements JCSThreadInterface{
	private Thread worker;
   private ExCommandNotificationService service;
	@Override
	public void start() {
		service = new ExCommandNotificationService();
		worker = new Thread(ThreadHouse.systemThreadGroup, service);
		worker.setDaemon(true);
		worker.setName("ExternalCommand Notification");
		worker.start();
		JCSLog.logInfo(getClass(), "JCSServer ExternalCommand Notification service started.");
	}
	
	@Override
	public void stop() {
		if(worker != null ) {
			// Only interrupts the worker and does not wait. The service logs the interrupt and
			// stops.
			worker.interrupt();
		}
		JCSLog.logInfo(getClass(), "JCSServer ExternalCommand Notification service stopped.");
		
	}

	@Override
	public boolean isRunning() {
        if(worker == null)
            return false;
        return worker.isAlive();
	}
	
}
