/*
 * Starts and stops the heartbeat link between the primary and standby servers, and keeps the last
 * status the standby received. startService chooses by server mode. A primary schedules a
 * dispatcher on a timer to send its service status at a fixed pulse. A standby binds a collector
 * socket and runs it on a daemon thread. The collector writes parsed messages into the static
 * status and lastUpdate fields, which getStatus and getLastUpdate expose. stopAll undoes whichever
 * setup was started.
 */
package com.lanmeren.jcs.server.redundant;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;

public class JCSServerHeartbeat
{
  /**
   * Null until a message arrives, and reset to null when a received message is not a JSON array.
   */
  private static List status = null;
  /**
   * Set when the class loads, so getLastUpdate has a value before any heartbeat arrives.
   */
  private static long lastUpdate = Calendar.getInstance().getTimeInMillis();
  private Timer timer;
  private static JCSServerHeartbeat instance = null;
  private JCSServerHBCollector collector;
  private Thread collectorThread = null;

  public static JCSServerHeartbeat getInstance()
  {
    return instance == null ? instance = new JCSServerHeartbeat() : instance;
  }

  private JCSServerHeartbeat() {}

  public void stopAll()
  {
    if(this.timer != null)
    {
      this.timer.cancel();
      JCSLog.info(JCSServerHeartbeat.class, "TCPServer Heartbeat Dispatcher stopped.");
    }

    if(this.collector != null)
    {
      // Closing the collector's socket unblocks its receive call so that the thread can end.
      this.collector.stop();
    }

    if(this.collectorThread != null)
    {
      this.collectorThread.interrupt();
      this.collectorThread = null;
      JCSLog.info(JCSServerHeartbeat.class, "TCPServer Heartbeat Monitor stopped.");
    }
  }

  public void startService()
  {
    // Modes other than primary and standby start nothing.
    int serverMode = SystemContext.serverMode;

    // primary server: send heartbeats
    if(serverMode == SystemContext.MODE_PRIMARY)
    {
      String ip = PropertyReader.getProperty("JCSSERVER_HEARTBEAT_COLLECTOR_IP");
      int port = Integer.valueOf(PropertyReader.getProperty("JCSSERVER_HEARTBEAT_COLLECTOR_PORT")).intValue();
      double pulseInSecond = Double.valueOf(PropertyReader.getProperty("JCSSERVER_HEARTBEAT_PRIMARY_PULSE")).doubleValue();
      // For example, a pulse of 1.5 seconds becomes 1500 ms, which is used as both the first delay
      // and the period.
      long pulseInMilis = (long)(pulseInSecond * 1000.0D);

      startPrimary(ip, port, pulseInMilis);
    }

    // standby server: collect heartbeats
    if(serverMode == SystemContext.MODE_STANDBY)
    {
      String ip = PropertyReader.getProperty("JCSSERVER_HEARTBEAT_STANDBY_IP");
      int port = Integer.valueOf(PropertyReader.getProperty("JCSSERVER_HEARTBEAT_STANDBY_PORT")).intValue();
      startStandby(ip, port);
    }
  }

  private void startPrimary(String ip, int port, long pulseInMilis)
  {
    JCSLog.header(JCSServerHeartbeat.class, "Initializing HeartBeat Service - Primary");
    JCSLog.log(3, JCSServerHeartbeat.class, "HeartBeat Service STANDBY IP    : " + ip);
    JCSLog.log(3, JCSServerHeartbeat.class, "HeartBeat Service STANDBY PORT  : " + port);
    JCSLog.log(3, JCSServerHeartbeat.class, "HeartBeat Service PULSE (milis.): " + pulseInMilis);
    JCSServerHBDispatcher dispatcher = new JCSServerHBDispatcher(ip, port);
    // Timer(String) creates a non-daemon thread that runs until stopAll cancels it.
    this.timer = new Timer("JCSServerHeartbeat Timer");
    this.timer.schedule(dispatcher, pulseInMilis, pulseInMilis);
  }

  private void startStandby(String ip, int port)
  {
    JCSLog.info(JCSServerHeartbeat.class, "========================================");
    JCSLog.info(JCSServerHeartbeat.class, "Initializing HeartBeat Service - Standby");
    JCSLog.info(JCSServerHeartbeat.class, "----------------------------------------");
    JCSLog.info(JCSServerHeartbeat.class, "IP            : " + ip);
    JCSLog.info(JCSServerHeartbeat.class, "PORT          : " + port);
    JCSLog.info(JCSServerHeartbeat.class, "========================================");

    this.collector = new JCSServerHBCollector(ip, Integer.valueOf(port));
    this.collector.setHealth(JCSServerHBHealth.getInstance());
    // Binds the socket before the thread starts. run returns at once when the socket is null, so
    // reversing this order would leave nothing listening.
    this.collector.start();

    this.collectorThread = new Thread(this.collector, "JCSServerHBCollector");
    // Daemon so that the blocking receive loop does not keep the JVM alive.
    this.collectorThread.setDaemon(true);
    this.collectorThread.start();
  }

  public static List getStatus()
  {
    return status;
  }

  public static void setStatus(List status)
  {
    JCSServerHeartbeat.status = status;
    // Each call refreshes lastUpdate, including a null one after a parse failure, so it records
    // when a message arrived rather than whether its content was valid.
    JCSServerHeartbeat.lastUpdate = Calendar.getInstance().getTimeInMillis();
  }

  public static long getLastUpdate()
  {
    return JCSServerHeartbeat.lastUpdate;
  }
}
