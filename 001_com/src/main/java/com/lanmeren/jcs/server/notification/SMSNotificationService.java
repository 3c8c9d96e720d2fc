/*
 * Polls a message directory for files ending in "sms" and sends each file's message to its listed
 * mobiles through SMSNotify. run() first sets SystemContext.syncEnabled from
 * JCSSERVER_NOTIFICATION_SMS_LOG, then waits in one-second steps until SystemContext.notifyEnabled
 * is true, and only then starts one-minute passes that repeat while SystemContext.loggingEnabled
 * holds. Each file is parsed by XMLDataUtility into mobiles, message and taskuid. A sent file is
 * deleted, or renamed with ".del" if the delete fails; a file whose send fails keeps its name and
 * is sent again next pass. A null taskuid sends the log line to JCSLog.event as a resource alert
 * instead of JCSLog.sms.
 */
package com.lanmeren.jcs.server.notification;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.sms.SMSNotify;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * SMS Notification 服务.
 */
public class SMSNotificationService implements Runnable
{

   /** 消息路径. */
   private String messagePath = PropertyReader.getProperty("JCS_SERVER_MSG_PATH");

   /*
    * （非 Javadoc）
    * 
    * @see java.lang.Runnable#run()
    */
   @Override
   public void run()
   {

      // Same fallback as the HTTP service: the system path plus separator plus "msg".
      if (messagePath == null || messagePath.length() == 0)
      {
         messagePath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg";
      }
      // SMS 日志开关
      String syncFlag = PropertyReader.getProperty("JCSSERVER_NOTIFICATION_SMS_LOG");
      // Only "true" in any letter case turns the flag on; a missing or different value turns it
      // off, overwriting any earlier setting.
      if (syncFlag != null && syncFlag.equalsIgnoreCase("true"))
      {
         SystemContext.syncEnabled = true;
      }
      else
      {
         SystemContext.syncEnabled = false;
      }
      JCSLog.sms(SMSNotificationService.class, "SMS Notification service started.");
      JCSLog.sms(SMSNotificationService.class, "Waiting for DataStore initialize ready...");
      // 等待初期化数据完了
      while (!SystemContext.notifyEnabled)
      {
         try
         {
            // Polls notifyEnabled once a second. An interrupt ends the service.
            Thread.sleep(1000);// 1秒
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
            return;
         }
      }
      JCSLog.sms(SMSNotificationService.class, "DataStore is ready.");
      while (SystemContext.loggingEnabled)
      {
         try
         {
            // A null listing, from a missing path or a non-directory, makes this pass do nothing.
            File[] messages = new File(messagePath).listFiles();
            if (messages != null)
            {
               for (int p = 0; p < messages.length; p++)
               {
                  FileReader fr = null;
                  BufferedReader br = null;
                  try
                  {
                     // Renamed ".del" files fail this suffix test, so they are never sent again.
                     if (messages[p].getName().endsWith("sms"))
                     {
                        fr = new FileReader(messages[p]);
                        br = new BufferedReader(fr);
                        String line;
                        String inputString = "";
                        while ((line = br.readLine()) != null)
                        {
                           // Lines are concatenated with no separator before parsing.
                           inputString += line;
                        }
                        // Closing here and clearing both references keeps the finally block from
                        // closing the readers a second time.
                        br.close();
                        br = null;
                        fr = null;

                        // Any key absent from the parsed XML comes back as null.
                        HashMap<String, String> map = new XMLDataUtility().parseXml(inputString);
                        String mobiles = map.get("mobiles");
                        String message = map.get("message");
                        String taskuid = map.get("taskuid");

                        // Fewer than two characters, e.g. "" or "7", counts as no mobiles; the
                        // file stays in place and is logged again on every pass.
                        if (mobiles == null || mobiles.length() < 2)
                        {
                           JCSLog.sms(getClass(), "Could not find mobiles for task[" + taskuid + "].");
                           continue;
                        }

                        JCSLog.sms(getClass(), "Started sending sms to " + mobiles + ", task[" + taskuid + "].");
                        SMSNotify smsNotifyManagement = new SMSNotify();
                        // Split on commas with no trimming, so "a, b" yields "a" and " b".
                        String[] mulMobiles = mobiles.split(",");

                        // A false result leaves the file untouched, so the same message is tried
                        // again every minute until sending succeeds.
                        if (smsNotifyManagement.sendSms(mulMobiles, message))
                        {
                           if (messages[p].delete())
                           {
                              if (taskuid == null)
                              {
                                 JCSLog.event(getClass(), "Sent resource alert sms to " + mobiles + ". ");
                              }
                              else
                              {
                                 JCSLog.sms(getClass(), "Sent sms to " + mobiles + ", task[" + taskuid + "].");
                              }
                           }
                           else
                           {
                              if (taskuid == null)
                              {
                                 JCSLog.event(getClass(), "Sent resource alert sms to " + mobiles + ". But failed to delete file.");
                              }
                              else
                              {
                                 JCSLog.sms(getClass(), "Sent sms to " + mobiles + ", task[" + taskuid + "]. But failed to delete file.");
                              }
                              // The ".del" suffix takes the file out of the "sms" filter, so it is
                              // not sent again.
                              messages[p].renameTo(new File(messages[p].getCanonicalPath() + ".del"));
                           }
                        }
                        else
                        {
                           if (taskuid == null)
                           {
                              JCSLog.event(getClass(), "Failed to send resource alert sms to " + mobiles + " .");
                           }
                           else
                           {
                              JCSLog.sms(getClass(), "Failed to send sms to " + mobiles + ", task[" + taskuid + "].");
                           }
                        }
                     }
                  }
                  catch (FileNotFoundException e)
                  {
                     // ignore
                     JCSLog.notification(getClass(), e);
                     // A read error stops the scan for this pass; other exceptions skip to the next
                     // file. The finally block below still closes both readers.
                     break;
                  }
                  catch (IOException e)
                  {
                     // ignore
                     JCSLog.notification(getClass(), e);
                     break;
                  }
                  catch (Exception e)
                  {
                     // ignore
                     JCSLog.notification(getClass(), e);
                     // Other exceptions skip only this file, which keeps its name and is read
                     // again next pass.
                     continue;
                  }
                  finally
                  {
                     // Each close has its own try, so a failure closing br still lets fr be
                     // closed.
                     try
                     {
                        if (br != null)
                        {
                           br.close();
                           br = null;
                        }
                     }
                     catch (IOException e1)
                     {
                        br = null;
                     }

                     try
                     {
                        if (fr != null)
                        {
                           fr.close();
                           fr = null;
                        }
                     }
                     catch (IOException e2)
                     {
                        fr = null;
                     }
                  }
               }
            }
         }
         catch (Exception ee)
         {
            // ignore
            JCSLog.notification(getClass(), ee);
         }
         try
         {
            // One pass per minute; an interrupt during this wait ends the service.
            Thread.sleep(60000);// 1分钟
         }
         catch (InterruptedException eee)
         {
            // ignore
            JCSLog.notification(getClass(), eee);
            // Restores the interrupt flag before returning so the thread's owner can still see it.
            Thread.currentThread().interrupt();
            return;
         }
      }
   }
}
