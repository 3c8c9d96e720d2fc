/*
 * Controls the SMS notification loop: start() runs a new SMSNotificationService on a named daemon
 * thread in ThreadHouse.systemThreadGroup, stop() interrupts that thread, and isRunning() reports
 * whether it is still alive.
 */
package com.lanmeren.jcs.server.notification;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

/**
 * SMS Notification服务开始停止.
 */
public class SMSNotification implements JCSThreadInterface
{

   /** 线程. */
   private Thread thread;

   /** SMSNotification服务对象. */
   private SMSNotificationService service;

   /*
    * （非 Javadoc）
    * 
    * @see com.lanmeren.jcs.server.utility.JCSThreadInterface#start()
    */
   @Override
   public void start()
   {
      service = new SMSNotificationService();
      // Each start() replaces both fields, so stop() and isRunning() act only on the most recently
      // started thread.
      thread = new Thread(ThreadHouse.systemThreadGroup, service);
      // As a daemon, this thread does not keep the JVM running on its own.
      thread.setDaemon(true);
      thread.setName("SMS Notification");
      thread.start();
      JCSLog.service(getClass(), "JCSServer SMS Notification service started.");
   }

   /*
    * （非 Javadoc）
    * 
    * @see com.lanmeren.jcs.server.utility.JCSThreadInterface#stop()
    */
   @Override
   public void stop()
   {
      if (thread != null)
      {
         // interrupt ends the service at its current or next sleep.
         thread.interrupt();
      }
      JCSLog.service(getClass(), "JCSServer SMS Notification service stopped.");
   }

   /*
    * （非 Javadoc）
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
      // False before start() and after run() has returned, for example after an interrupt during
      // one of its sleeps.
      return thread.isAlive();
   }

}
