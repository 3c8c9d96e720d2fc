/*
 * Polls a message directory once a minute for files whose names end in "http", turns each one into
 * a request map and sends it through HttpNotifyManagemen.execute. Each file's text is parsed by
 * XMLDataUtility, and its body, head, cookie and httpBody entries are parsed again into maps of
 * their own. After a 200 reply the file is deleted. After any other reply or a send error, or when
 * the delete fails, the file is renamed with a ".del" suffix so later passes skip it. Passes
 * continue while SystemContext.loggingEnabled is true and end on interrupt.
 */
package com.lanmeren.jcs.server.notification;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.http.HttpNotifyManagemen;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP Notification 服务.
 */
public class HttpNotificationService implements Runnable
{

   /**
    * Read once when the object is built; run() swaps in the fallback path when this is null or
    * empty.
    */
   private String messagePath = PropertyReader.getProperty("JCS_SERVER_MSG_PATH");

   /*
    * （非 Javadoc）
    * 
    * @see java.lang.Runnable#run()
    */
   @Override
   public void run()
   {

      if (messagePath == null || messagePath.length() == 0)
      {
         // Fallback is the system path plus the platform separator plus "msg", e.g. base
         // "/opt/jcs" on a "/" system gives "/opt/jcs/msg".
         messagePath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg";
      }
      JCSLog.notification(HttpNotificationService.class, "HTTP Notification service started.", null);
      // The flag is checked only at the top of each pass, so clearing it takes effect after the
      // current sleep ends.
      while (SystemContext.loggingEnabled)
      {
         try
         {
            // listFiles gives null when the path is missing or not a directory, and the null check
            // below turns that into an empty pass.
            File[] messages = new File(messagePath).listFiles();
            // One parser instance serves every file in the pass.
            XMLDataUtility xmlUtility = new XMLDataUtility();
            if (messages != null)
            {
               for (int p = 0; p < messages.length; p++)
               {
                  try
                  {
                     // Only the name suffix is checked, so "a.http" qualifies but a renamed
                     // "a.http.del" does not.
                     if (messages[p].getName().endsWith("http"))
                     {
                        String eMessage = "";
                        Map<String, Object> requestMap = new HashMap<String, Object>();
                        FileReader fr = null;
                        BufferedReader br = null;
                        String inputString = "";
                        try
                        {
                           fr = new FileReader(messages[p]);
                           br = new BufferedReader(fr);
                           String line;
                           while ((line = br.readLine()) != null)
                           {
                              // Lines are joined with no separator, so the parser receives the
                              // whole file as one line.
                              inputString += line;
                           }
                        }
                        finally
                        {
                           // Runs even when readLine throws; that IOException then reaches the
                           // catch below and ends this pass.
                           if (br != null)
                           {
                              br.close();
                           }
                           if (fr != null)
                           {
                              fr.close();
                           }
                        }
                        // A blank file is neither deleted nor renamed, so it is read again on
                        // every pass.
                        if (!StringUtils.isBlank(inputString))
                        {
                           HashMap resultMap = xmlUtility.parseXml(inputString);
                           // An empty parse result likewise leaves the file in place for the next
                           // pass.
                           if (resultMap.size() != 0)
                           {
                              requestMap.put("url", resultMap.get("urlLine"));
                              requestMap.put("encode", resultMap.get("encode"));
                              requestMap.put("httpMethod", resultMap.get("httpMethod"));
                              requestMap.put("contentType", resultMap.get("contentType"));
                              // The timeout value "3000" and the empty proxy map are the same for
                              // every request.
                              requestMap.put("timeOut", "3000");
                              requestMap.put("proxy", new HashMap());
                              // 设定发送Body等
                              JCSLog.notification(HttpNotificationService.class, "body [" + (String)resultMap.get("body") + "]", null);
                              // These four entries hold nested XML strings, each parsed into its
                              // own map before being handed to execute.
                              requestMap.put("body", xmlUtility.parseXml((String)resultMap.get("body")));
                              requestMap.put("head", xmlUtility.parseXml((String)resultMap.get("head")));
                              requestMap.put("cookie", xmlUtility.parseXml((String)resultMap.get("cookie")));
                              requestMap.put("httpBody", xmlUtility.parseXml((String)resultMap.get("httpBody")));

                           }
                           else
                           {
                              continue;
                           }
                        }
                        else
                        {
                           continue;
                        }
                        HttpNotifyManagemen httpConnection = new HttpNotifyManagemen();
                        // A result of "0" means a reply arrived, with httpCode and httpMes
                        // describing it; any other result carries the error in errMes.
                        Map<String, Object> responseMap = httpConnection.execute(requestMap);
                        // 返回成功
                        if ("0".equals(((String)responseMap.get("result")).toString()))
                        {
                           String httpCode = ((String)responseMap.get("httpCode")).toString();
                           // Only exactly "200" counts as success; for example, 201 or 204 takes
                           // the failure branch and the file is renamed, not sent again.
                           if ("200".equals(httpCode))
                           {
                              eMessage = "Http send success \n http response code:" + httpCode + " \n response message:"
                                 + ((String)responseMap.get("httpMes")).toString();
                              // 删掉http通知文件
                              if (!messages[p].delete())
                              {
                                 eMessage = "FileName [" + messages[p].getName() + "] Http send success \n http response code:" + httpCode
                                    + " \n response message:" + ((String)responseMap.get("httpMes")).toString()
                                    + " \n But failed to delete file.";
                                 // Renaming removes the file from the "http" filter, so a message
                                 // already sent is not sent twice.
                                 messages[p].renameTo(new File(messages[p].getCanonicalPath() + ".del"));
                              }
                           }
                           // 200以外
                           else
                           {
                              eMessage = "Http send fail \n http response code:" + httpCode;
                              messages[p].renameTo(new File(messages[p].getCanonicalPath() + ".del"));
                           }
                        }
                        else
                        {
                           eMessage = "Http send fail \n error: " + ((String)responseMap.get("errMes")).toString();
                           messages[p].renameTo(new File(messages[p].getCanonicalPath() + ".del"));
                        }
                        JCSLog.notification(this.getClass(), eMessage, null);
                     }
                  }
                  catch (FileNotFoundException e)
                  {
                     // ignore
                     JCSLog.notification(this.getClass(), "", e);
                     // An I/O exception ends the scan for this pass. Remaining files wait for the
                     // next pass.
                     break;
                  }
                  catch (IOException e)
                  {
                     // ignore
                     JCSLog.notification(this.getClass(), "", e);
                     break;
                  }
                  catch (Exception e)
                  {
                     // ignore
                     JCSLog.notification(this.getClass(), "", e);
                     // Any other exception, such as a null "result" in the response map, skips
                     // only this file; it keeps its name and is tried again next pass.
                     continue;
                  }
               }
            }
         }
         catch (Exception e)
         {
            // ignore
            JCSLog.notification(this.getClass(), "", e);
         }

         try
         {
            // One pass per minute. An interrupt ends the service.
            Thread.sleep(60000);// 1分钟
         }
         catch (InterruptedException e)
         {
            // ignore
            JCSLog.notification(this.getClass(), "", e);
            // Restores the interrupt flag before leaving so the owner of the thread can still
            // observe it.
            Thread.currentThread().interrupt();
            return;
         }

      }
   }
}
