package com.lanmeren.jcs.server.notification;

import com.lanmeren.jcs.server.JCSServerService;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.UUID;

/**
 * The SystemAlertService class checks on JCS server status and stores any abnormality in database as system alert.
 */
public class SystemAlertService implements JCSThreadInterface, Runnable
{

   /** The thread. */
   private Thread thread = null;

   /** The buffer to hold alert texts */
   private StringBuffer alertBuffer;

   /**
    * Flag that stays true until an alert has been raised for the Data Accumulator thread.
    */
   private boolean dataAccumulatorReported = true;

   /**
    * Flag that stays true until an alert has been raised for the Job Scheduler thread.
    */
   private boolean jobSchedulerReported = true;

   /**
    * Flag that stays true until an alert has been raised for the Job Dispatcher thread.
    */
   private boolean jobDispatcherReported = true;

   /**
    * Flag that stays true until an alert has been raised for the Statistic collection thread.
    */
   private boolean statisticsReported = true;

   /**
    * Not used.
    */
   private boolean spareFlag = true;

   /**
    * Flag that stays true until an alert has been raised for the Email notification thread.
    */
   private boolean emailReported = true;

   /**
    * Flag that stays true until an alert has been raised for the SMS notification thread.
    */
   private boolean smsReported = true;

   /*
    * (non-Javadoc)
    * 
    * @see com.lanmeren.jcs.server.utility.JCSThreadInterface#start()
    */
   @Override
   public void start()
   {
      // A plain daemon thread in the creating thread's group, not in ThreadHouse.systemGroup.
      thread = new Thread(this);
      thread.setDaemon(true);
      thread.setName("SystemAlert");
      thread.start();
      JCSLog.info(getClass(), "JCSServer System Alert service started.");
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.lanmeren.jcs.server.utility.JCSThreadInterface#stop()
    */
   @Override
   public void stop()
   {
      if (thread != null)
      {
         thread.interrupt();
         JCSLog.info(getClass(), "JCSServer System Alert service stopped.");
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.lanmeren.jcs.server.utility.JCSThreadInterface#isRunning()
    */
   @Override
   public boolean isRunning()
   {
      if (thread == null)
      {
         return false;
      }
      return thread.isAlive();
   }

   @Override
   public void run()
   {
      // The service sleeps first, so the first check runs one minute after start.
      while (SystemContext.loggingEnabled)
      {
         try
         {
            Thread.sleep(60000);
         }
         catch (InterruptedException e)
         {
            // An interrupt here ends the thread, so stop() really stops it.
            return;
         }

         // Checks run only while no undismissed alert exists. A pending alert suspends all checks
         // until an administrator dismisses it.
         if (hasNoActiveAlerts())
         {
            // A fresh buffer each pass, so text never carries over between alerts.
            alertBuffer = new StringBuffer();
            checkThreadStates();
            checkMemoryUsage();

            if (alertBuffer.length() > 0)
            {
               // No row is written when every check passed.
               insertAlert();
            }
         }
      }
   }

   /**
    * Checks on database to see if any active alerts exists.
    *
    * @return true, if has no active alerts
    */
   private boolean hasNoActiveAlerts()
   {
      JDBCAccess j = null;
      try
      {
         // Retries every 2 s until an available access is obtained.
         while (true)
         {
            j = ConnectionPool.getInstance().getAccess(getClass());
            if (j.isAvailable())
            {
               ResultSet rs = j.executeQuery("SELECT * FROM SystemAlert WHERE Dismiss = '0'");

               if (rs.next())
               {
                  return false;
               }
               else
               {
                  return true;
               }
            }
            // An unavailable access is released before the retry. finally releases the last one,
            // including after a return.
            ConnectionPool.getInstance().release(getClass(), j);
            try
            {
               Thread.sleep(2000);
            }
            catch (InterruptedException ie)
            {
               // An interrupt during this wait is logged and kept, so run() ends on its next sleep.
               JCSLog.event(2, getClass(), "Interrupted.");
               Thread.currentThread().interrupt();
               j = null;
               return false;
            }
         }
      }
      catch (SQLException e)
      {
         // A query error is treated as "alerts present", so nothing is checked or inserted this
         // pass.
         return false;
      }
      finally
      {
         // 释放数据库连接
         ConnectionPool.getInstance().release(getClass(), j);
      }
   }

   /**
    * Checks on runtime status of various JCS threads and appends to buffer if one or more is not running.
    */
   private void checkThreadStates()
   {
      // Each thread is reported once per object. Its flag is cleared after the first alert and set
      // back only when that alert could not be stored.
      if (jobSchedulerReported && !JCSServerService.jobSchedule.isRunning())
      {
         alertBuffer.append("Thread [Job Scheduler] interrupted.\n");
         jobSchedulerReported = false;
      }
      if (jobDispatcherReported && !JCSServerService.jobDispatcher.isRunning())
      {
         alertBuffer.append("Thread [Job Dispatcher] interrupted.\n");
         jobDispatcherReported = false;
      }
      if (dataAccumulatorReported && !JCSServerService.dataStore.isRunning())
      {
         alertBuffer.append("Thread [Data Accumulator] interrupted.\n");
         dataAccumulatorReported = false;
      }
      if (statisticsReported && !JCSServerService.statCollection.isRunning())
      {
         alertBuffer.append("Thread [Statistic Collection] interrupted.\n");
         statisticsReported = false;
      }
      if (emailReported && !JCSServerService.emailNotification.isRunning())
      {
         alertBuffer.append("Thread [Email Notification] interrupted.\n");
         emailReported = false;
      }
      if (smsReported && !JCSServerService.smsNotification.isRunning())
      {
         alertBuffer.append("Thread [SMS Notification] interrupted.\n");
         smsReported = false;
      }
   }

   /**
    * Checks on amount of memory JCS server is using and appends relevant text to buffer if it is more than 80% of max.
    */
   private void checkMemoryUsage()
   {
      // Usage is heap in use (total minus free) against the maximum heap, all in KB.
      Runtime rt = Runtime.getRuntime();
      // 最大内存单位为KB.(通过启动参数Xmx来指定)
      Long maxMem = rt.maxMemory() / 1024;

      // JVM中可使用的总内存单位为KB
      long totalMem = rt.totalMemory() / 1024;

      // 空闲的内存单位为KB
      long freeMem = rt.freeMemory() / 1024;

      // For example, max 1048576 K, total 900000 K and free 50000 K give 850000 / 1048576 ≈ 0.81.
      double d = (totalMem - freeMem) / maxMem.doubleValue();
      DecimalFormat df = new DecimalFormat("#");
      // The test is strictly greater than 0.8, so exactly 80% does not alert. Unlike thread
      // alerts, memory is reported on every pass while it stays high.
      if (d > 0.8)
      {
         // The "#" pattern keeps no decimals, so 0.8106 becomes "81" and the line reads "Memory
         // usage: 81%(850000K)".
         String percentage = df.format(d * 100);
         alertBuffer.append("Memory usage: " + percentage + "%(" + (totalMem - freeMem) + "K)") //$NON-NLS-1$ //$NON-NLS-2$
            .append("\n");//$NON-NLS-1$
      }
   }

   /**
    * Insert the contents of alertBuffer into SystemAlert table to be retrieved, and dismissed by an administrator in JCS Web UI
    */
   private void insertAlert()
   {
      // A new UUID per inserted row.
      String uuid = UUID.randomUUID().toString();
      String module = "JCS Server";//$NON-NLS-1$
      String nodeIP = PropertyReader.getProperty("JCS_SERVER_IP");//$NON-NLS-1$
      Calendar c = Calendar.getInstance();
      long currentTime = c.getTimeInMillis();
      Timestamp currentTimestamp = new Timestamp(currentTime);

      JDBCAccess j = null;
      try
      {
         while (true)
         {
            j = ConnectionPool.getInstance().getAccess(getClass());
            if (j.isAvailable())
            {
               PreparedStatement pst =
                  j.getConnection()
                     .prepareStatement(
                        "INSERT INTO SystemAlert (AlertUID, Module, IP, Content, Logtime, Dismiss) VALUES (?, ?, ?, ?, ?, ?)");
               try
               {
                  pst.setString(1, uuid);
                  pst.setString(2, module);
                  pst.setString(3, nodeIP);
                  pst.setString(4, alertBuffer.toString());
                  pst.setTimestamp(5, currentTimestamp);
                  // Dismiss "0" makes this row active, which blocks further checks until it is
                  // dismissed.
                  pst.setString(6, "0");
                  pst.executeUpdate();
               }
               finally
               {
                  pst.close();
               }
               return;
            }
            ConnectionPool.getInstance().release(getClass(), j);
            try
            {
               // Same 2 s retry as hasNoActiveAlerts. Interrupts are only logged here.
               Thread.sleep(2000);
            }
            catch (InterruptedException ie)
            {
               JCSLog.event(2, getClass(), "Interrupted.");
            }
         }
      }
      catch (SQLException e)
      {
         JCSLog.event(this.getClass(), e);
         String lost = alertBuffer.toString();
         if (lost.indexOf("[Job Scheduler]") >= 0)
         {
            jobSchedulerReported = true;
         }
         if (lost.indexOf("[Job Dispatcher]") >= 0)
         {
            jobDispatcherReported = true;
         }
         if (lost.indexOf("[Data Accumulator]") >= 0)
         {
            dataAccumulatorReported = true;
         }
         if (lost.indexOf("[Statistic Collection]") >= 0)
         {
            statisticsReported = true;
         }
         if (lost.indexOf("[Email Notification]") >= 0)
         {
            emailReported = true;
         }
         if (lost.indexOf("[SMS Notification]") >= 0)
         {
            smsReported = true;
         }
      }
      finally
      {
         // 释放数据库连接
         ConnectionPool.getInstance().release(getClass(), j);
      }
   }
}
