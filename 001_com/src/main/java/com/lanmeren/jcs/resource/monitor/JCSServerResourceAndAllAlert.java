/*
 * Runs a monitoring loop for the server itself under the key "JCSServer". Each pass reads the
 * interval and takes this server's settings from SystemContext.lockMap. It then collects disk, CPU
 * and memory text from the probes, publishes the joined result in SystemContext.threadMap, and
 * passes each piece with its bound to the inherited process*Stats methods. After that it sends
 * device alerts and sleeps. A probing failure is logged and does not skip the alert step, while an
 * interrupt clears the fields and ends the loop.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.util.HashMap;

import resource.monitor.oshi.CpuInfo;
import resource.monitor.oshi.Df;
import resource.monitor.oshi.Free;

public class JCSServerResourceAndAllAlert extends MonitorFunction implements  Runnable{

	private NoticeManager noticeManager = NoticeManager.createFromConfig();
	private long monitorInterval;
	private Df diskProbe = new Df();
	private CpuInfo cpuProbe = new CpuInfo();
	private Free memProbe = new Free();
	private String serverKey = "JCSServer";
	
	@Override
	public void run() {
		while(SystemContext.loggingEnabled) {
			try {
				
		        try {
		        	// JCS_SERVER_MONITOR_TIME is in seconds. An empty value gives 5, so 5000 ms,
		        	// and any parse failure gives the same 5000 ms.
		        	monitorInterval = Long.parseLong(PropertyReader.getProperty("JCS_SERVER_MONITOR_TIME").equals("") ? "5" : PropertyReader.getProperty("JCS_SERVER_MONITOR_TIME"))*1000;
				} catch (Exception e) {
					monitorInterval = 5 * 1000;
				}
		        
		        ResourceMonitorConfigModel serverModel = (ResourceMonitorConfigModel)SystemContext.lockMap.get(serverKey);
		        HashMap config = serverModel.getSettings();
		        
		        try {
			        String diskDetails = diskProbe.getDisk((String) config.get("paths"));
			        String cpuDetails = cpuProbe.getCpu();
			        String memDetails = memProbe.getMem();

			        // Stores the three texts in disk, CPU, memory order, separated by
			        // "=Agent_Resource=", replacing the previous entry for this key.
			        SystemContext.threadMap.put(serverKey, diskDetails + "=Agent_Resource=" + cpuDetails + "=Agent_Resource=" + memDetails);
			        // Process the resource updates
			        this.processDiskStats(diskDetails, serverKey, config);
			        this.processCpuStats(cpuDetails, serverKey, (String) config.get("cpubound"));
			        this.processMemStats(memDetails, serverKey, (String) config.get("membound"));
			        
				} catch (Exception e) {
					JCSLog.error(JCSServerResourceAndAllAlert.class, e);
		        }
		        
				// Boolean.valueOf yields true only for "true" in any letter case; a missing or
				// other value gives false.
				boolean suspendAll = Boolean.valueOf((String) config.get("SuspendJob")).booleanValue();
                noticeManager.sendDeviceAlerts(suspendAll);

                Thread.sleep(monitorInterval);
			} catch (InterruptedException e) {
				noticeManager = null;
	        	diskProbe = null;
	        	cpuProbe = null;
	        	memProbe = null;
	        	// dbOperation, dateFormat, calendar and saveTimeMillis are not declared in this
	        	// class, so they come from MonitorFunction; they are all cleared before the loop
	        	// exits.
	        	dbOperation = null;
	        	dateFormat = null;
	        	calendar = null;
	        	saveTimeMillis = null;
	            break;
			} catch (Exception e) {
				JCSLog.error(JCSServerResourceAndAllAlert.class, e);
			}
			
		}
	}
}
