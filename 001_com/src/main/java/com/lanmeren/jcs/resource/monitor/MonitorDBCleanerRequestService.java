/*
 * Runs a periodic job that, while SystemContext.loggingEnabled holds, asks MonitorDBOperation to
 * compress monitor data. It passes the start of today and a retention period in seconds, then
 * waits 12 hours. An interrupt during the wait ends the loop, and any other failure also waits 12
 * hours before retrying.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MonitorDBCleanerRequestService implements Runnable  {

  private MonitorDBOperation dbOperation  = new MonitorDBOperation();
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private long keepSeconds;
  
  @Override
  public void run() {
    while(SystemContext.loggingEnabled) {
        try {
        	
      	  try {  
      		// DB_MONITOR_DETAIL_KEEP_DAY is in days. An empty value gives 5, so 5*24*60*60 =
      		// 432000 seconds, and any parse failure gives the same.
      		keepSeconds = Long.parseLong(PropertyReader.getProperty("DB_MONITOR_DETAIL_KEEP_DAY").equals("") ? "5" : PropertyReader.getProperty("DB_MONITOR_DETAIL_KEEP_DAY"))*24*60*60;
  		  } catch (Exception e) {
  			keepSeconds = 5 * 24 * 60 * 60;
  		  }
        	
        	// Midnight of the current local day, formatted as "yyyy-MM-dd 00:00:00".
        	String todayStart = dateFormat.format(Calendar.getInstance().getTime()) + " 00:00:00";
        	
        	dbOperation.compressMonitorData(todayStart, keepSeconds);
          
            // Runs every 12 hours. Other errors wait the same interval before the next pass.
            Thread.sleep(1*1000*60*60*12);
        } catch (InterruptedException e) {
        	dbOperation = null;
        	dateFormat = null;
            break;
        } catch (Exception e) {
            try {
                // An interrupt during this error wait also ends the loop, but it leaves
                // dbOperation and dateFormat set.
                Thread.sleep(1*1000*60*60*12);
            } catch (InterruptedException ie) {
                break;
            }
            continue;
        }
    }
    
  }
  
}
