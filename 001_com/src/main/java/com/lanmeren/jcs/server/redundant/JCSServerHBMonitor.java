/*
 * Timer task that starts failover when heartbeats stop arriving. On each run, unless the long-life
 * flag is set, it compares the milliseconds since the last heartbeat with the threshold. Once the
 * threshold is passed it sends an alert, loads the configured class by name and calls takeover.
 * With auditing enabled, it then rewrites the opmode table in two databases: the default source
 * records standby/up and the PostgreSQL source records primary/down. Nothing here resets the base
 * time, so takeover repeats on every run until a heartbeat arrives.
 */
package com.lanmeren.jcs.server.redundant;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.JDBCConnectionFactory;
import com.lanmeren.jcs.server.repository.JDBCPostgreSQL;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.util.HashMap;
import java.util.TimerTask;

@Deprecated
public class JCSServerHBMonitor extends TimerTask
{
  private Long threshold;
  private String className;

  public JCSServerHBMonitor(Long threshold, String className){
    this.threshold = threshold;
    this.className = className;
  }
  
  public void run()
  {
    
    if(!JCSServerHBHealth.getInstance().isLongLife())
    {
      // With a threshold of 5000, a heartbeat last seen 6 seconds ago gives about 6000 and
      // triggers takeover.
      if(JCSServerHBHealth.getInstance().elapsed() > this.threshold)
      {
        // Without a class name, an overdue heartbeat is ignored and no alert is sent.
        if(className != null)
        {
          JCSLog.info(JCSServerHBMonitor.class, "Takeover!");
          JCSLog.warn(JCSServerHBMonitor.class, "Standby turns into takeover status.");
          System.out.println("Standby turns into takeover status.");

    	  NoticeManager notice = NoticeManager.createFromConfig();
    	  notice.sendWatchdogAlert("Primary Server");

          try
          {
            // The named class needs an accessible no-argument constructor and must implement
            // JCSServerFailoverInterface.
            Class<?> c = Class.forName(this.className);
            ((JCSServerFailoverInterface)c.newInstance()).takeover();
            if(SystemContext.auditEnabled)
            {
              resetOpMode();
              resetPrimaryMode();
            }
          }
          catch(ClassNotFoundException ex)
          {
            JCSLog.logException(JCSServerHBMonitor.class, ex);
          }
          catch(InstantiationException ex)
          {
            JCSLog.logException(JCSServerHBMonitor.class, ex);
          }
          catch(IllegalAccessException ex)
          {
            JCSLog.logException(JCSServerHBMonitor.class, ex);
          }
        }
      }
    }
  }

  private void resetOpMode()
  {
    JDBCAccess ds = new JDBCConnectionFactory().getDataAccess();
    ds.setDataSourceName("resetOPMode");
    if(ds.isConnected())
    {
      // The insert runs only when the truncate succeeds, so a failed truncate leaves the existing
      // rows in place.
      if(ds.executeUpdate("TRUNCATE TABLE opmode"))
      {	
        ds.executeUpdate("INSERT INTO opmode (lastupdatetime, opmode, status) VALUES (to_char(now(), 'YYYY-MM-DD HH24:MI:SS'), 'standby', 'up')");
      }
      ds.isValid();
    }	
  }

  private void resetPrimaryMode()
  {
	JDBCPostgreSQL ds = new JDBCPostgreSQL();
	HashMap<String, String> params = new HashMap<String, String>();
    // Connection settings come from the POSTGRESQL_SOURCE properties, not from the default
    // connection factory.
    params.put("DRIVERNAME", PropertyReader.getProperty("POSTGRESQL_SOURCE_DRIVERNAME"));
    params.put("DBURL", PropertyReader.getProperty("POSTGRESQL_SOURCE_DBURL"));
    params.put("USERNAME", PropertyReader.getProperty("POSTGRESQL_SOURCE_USERNAME"));
    params.put("PASSWORD", PropertyReader.getProperty("POSTGRESQL_SOURCE_PASSWORD"));
    ds.setConnectionParams(params);
    ds.setDataSourceName("resetPrimaryOPMode");
    if(ds.isConnected())
    {
      if(ds.executeUpdate("TRUNCATE TABLE opmode"))
      {	
        ds.executeUpdate("INSERT INTO opmode (lastupdatetime, opmode, status) VALUES (to_char(now(), 'YYYY-MM-DD HH24:MI:SS'), 'primary', 'down')");
      }
      ds.isValid();
    }	
  }
}
