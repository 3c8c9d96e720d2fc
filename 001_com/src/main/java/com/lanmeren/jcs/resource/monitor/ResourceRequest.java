/*
 * Runs ResourceRequestService on a daemon thread named "Resource Updater" in the system thread
 * group; stop only interrupts that thread, which makes the service stop its own threads and exit.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

public class ResourceRequest implements JCSThreadInterface{

    private Thread thread;
    private ResourceRequestService service;
    @Override
    public void start(){
        service = new ResourceRequestService();
	thread = new Thread(ThreadHouse.systemThreadGroup,service);
        thread.setDaemon(true);
        thread.setName("Resource Updater");
	thread.start();
	JCSLog.info(this.getClass(),"Resource Updater service started.");
    }

    @Override
    public void stop(){
	if(thread!=null)
	   thread.interrupt();
	JCSLog.info(this.getClass(),"Resource Updater service stopped.");
    }

    @Override
    public boolean isRunning(){
	if(thread==null)
	   return false;
       	// False before start and once the service thread has ended.
       	return thread.isAlive();
    }
}
