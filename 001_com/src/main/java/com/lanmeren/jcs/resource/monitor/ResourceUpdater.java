/*
 * Polls one agent until SystemContext.loggingEnabled turns false or the thread is interrupted,
 * sleeping agent.getDiskSpace() milliseconds between polls. Each raw reply goes into
 * SystemContext.threadMap under the host name, and a reply other than "none" is split on
 * "=Agent_Resource=" into disk, CPU and memory parts for the inherited process methods, with the
 * "cpubound" and "membound" settings.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.VOJCSAgent;
import com.lanmeren.jcs.server.utility.SystemContext;


/**
 * The resource updater is a Runnable started by ResourceRequestService
 * for each monitored agent. It periodically fetches the agent's resource
 * data and processes its disk, CPU and memory parts.
 */
public class ResourceUpdater extends MonitorFunction implements Runnable {
    private VOJCSAgent agent;
    private ResourceMonitorConfigModel config;

    /**
     * Resource updater constructor
     * @param ag the jcs agent configration object
     * @param modle the resource monitor configration object
     */
    public ResourceUpdater(VOJCSAgent ag, ResourceMonitorConfigModel modle) {
        super();
        this.agent = ag;
        this.config=modle;
    }

public void run(){
    String result = "";
    
    String osName = agent.getHostName();
    while (SystemContext.loggingEnabled) {
        try {
            try {
            result = this.fetchResource(this.agent, (String)this.config.getSettings().get("paths"));
            // An interrupt seen after the fetch leaves the loop before the reply is stored.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            SystemContext.threadMap.put(osName, result);
            if (!result.equals("none"))
            {
                // Parts are processed in order, so a reply with only one part still updates disk
                // stats before the missing CPU part throws and is logged.
                String[] finalResult = result.split("=Agent_Resource=");
                try
                {
                    processDiskStats(finalResult[0],osName,config.getSettings());
                    processCpuStats(finalResult[1],osName,(String)config.getSettings().get("cpubound"));
                    processMemStats(finalResult[2],osName,(String)config.getSettings().get("membound"));

                }
                catch (Exception e)
                {
                    JCSLog.error(ResourceUpdater.class,e);
                }
                finally
                {                    
                    finalResult=null;
                }
            }
            } catch (Exception e) {
                // Caught inside so the sleep below still runs after a failed poll.
                JCSLog.error(ResourceUpdater.class, e);
            }
            Thread.sleep((agent.getDiskSpace()));
        }
        catch (InterruptedException e)
        {
            // Interrupted during sleep: references are released and the loop ends.
            this.agent=null;
            this.config = null;
            this.dbOperation=null;this.dateFormat=null;
            this.calendar=null;this.saveTimeMillis=null;
            break;
        }
        catch (Exception ignored)
        {
            JCSLog.error(ResourceUpdater.class,ignored);
        }
    }
}

}
