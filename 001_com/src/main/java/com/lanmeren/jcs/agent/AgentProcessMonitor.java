/*
 * Starts an AgentProcessMonitorService on a daemon thread named "Process Monitor" in its own
 * thread group; halt interrupts that thread, and isAlive is false until service has been called.
 */
package com.lanmeren.jcs.agent;

public class AgentProcessMonitor {
	private Thread th;
	private ThreadGroup SystemThreadGroup = new ThreadGroup("SystemThreadGroup");
	private AgentProcessMonitorService apms;
	public void service(){
		apms = new AgentProcessMonitorService(); th = new Thread(SystemThreadGroup, apms);
		  th.setDaemon(true);
		  th.setName("Process Monitor");
		  th.start();
	}
	public void halt(){
		if(th != null) th.interrupt();
	}
	
	
	public boolean isAlive(){
		if(th == null) return false;
		return th.isAlive();
	}
}
