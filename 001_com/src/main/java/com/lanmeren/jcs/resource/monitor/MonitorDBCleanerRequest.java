/*
 * Starts and stops the monitor-data cleaner. start runs a new MonitorDBCleanerRequestService on a
 * daemon thread in the system thread group, stop interrupts that thread, and isRunning reports
 * whether it is alive.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

public class MonitorDBCleanerRequest implements JCSThreadInterface {

  private MonitorDBCleanerRequestService cleanerService;
  private Thread cleanerThread;

  @Override
  public void start() {
    cleanerService = new MonitorDBCleanerRequestService();
    cleanerThread = new Thread(ThreadHouse.systemThreadGroup, cleanerService);
    cleanerThread.setDaemon(true);
    cleanerThread.setName("DB Monitor Cleaner");
    cleanerThread.start();

    JCSLog.info(getClass(), "DB Monitor Cleaner service started.");
  }

  @Override
  public void stop() {

    // The interrupt makes the service's sleep throw, which ends its loop. Calling stop before
    // start only logs.
    if (cleanerThread != null) 
      cleanerThread.interrupt();

    JCSLog.info(getClass(), "DB Monitor Cleaner service stopped.");
  }

  @Override
  public boolean isRunning() {
    // Returns false until start has been called at least once.
    if (cleanerThread == null)
      return false;
    else
      return cleanerThread.isAlive();
  }

}
