/*
 * Loops until interrupted: when SystemContext.monitorFlag is set it calls
 * ProcessUtil.monitorProcess, then sleeps JCS_AGENT_MONITOR_ITSELF_TIME seconds, using 5 when the
 * property is empty and keeping the previous value when reading or parsing fails; an interrupt
 * during the sleep ends the loop.
 */
package com.lanmeren.jcs.agent;

import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.jcs.agent.utility.SystemContext;

import resource.monitor.oshi.ProcessUtil;

public class AgentProcessMonitorService implements Runnable{
	private ProcessUtil pt = new ProcessUtil();
	private int monitorTime = 5;
	@Override
	public void run() {
		while(true){
			if(SystemContext.monitorFlag){
				pt.monitorProcess();
			}
			try{
				monitorTime = Integer.parseInt(PropertyReader.getProperty("JCS_AGENT_MONITOR_ITSELF_TIME").equals("")?"5":PropertyReader.getProperty("JCS_AGENT_MONITOR_ITSELF_TIME"));
			}catch(Exception e){}
			try {
				Thread.sleep(monitorTime*1000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

}
