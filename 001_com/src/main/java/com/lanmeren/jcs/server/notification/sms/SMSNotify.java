/*
 * Sends an SMS to each phone number by launching an external script set in configuration, with the
 * sanitized number and message passed as arguments. For each number, the method copies a shared
 * command prefix and starts the process with stderr merged into stdout. It then polls the process
 * once a second for up to thirty seconds. A script that has not exited by then is destroyed. A
 * non-zero or missing exit code marks the whole call as failed, but the remaining numbers are
 * still tried.
 */
package com.lanmeren.jcs.server.notification.sms;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.FortifyUtil;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SMSNotify
{

  public boolean sendSms(String[] phones, String msg)
  {
	String script = PropertyReader.getProperty("JCSSERVER_NOTIFICATION_SMS_SCRIPT");
    
    // If no script is configured, nothing is launched and the call reports failure.
    if(script == null || script.trim().length() <= 0)
    {
    	return false;
    }

    List<String> raw = new LinkedList<String>();

    // On Windows the script runs through cmd.exe /c. On other systems it is executed directly.
    boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
    FortifyUtil fu = new FortifyUtil();

    if(isWindows)
    {
      raw.add("cmd.exe");
      raw.add("/c");
    }

    raw.add(script);

    boolean sent = true;
    for(String phone : phones)
    {
      // Numbers that are null or shorter than five characters are skipped and do not affect the
      // result.
      if(phone == null || phone.length() < 5) continue;
      // Copies the shared prefix so that each number gets its own argument list.
      List<String> cmd = new ArrayList<String>(raw);
      cmd.add(fu.sanitize(phone));
      cmd.add(fu.sanitize(msg));
      
      // The joined text is only used for the debug log; the process gets the separate arguments.
      StringBuffer sb = new StringBuffer();
      for(int i=0; i<cmd.size(); i++)
      {
        if(i > 0) sb.append(" ");
        sb.append(cmd.get(i));
      }

      JCSLog.debug(this.getClass(), "Run send sms command '" + sb.toString() + "'");
      StringBuffer sb1 = new StringBuffer();

      ProcessBuilder processBuilder = new ProcessBuilder(fu.sanitizeCommand(cmd));
      processBuilder.redirectErrorStream(true);

      // -100 means no exit code has been seen yet, and it later decides whether the process is
      // destroyed.
      int exitCode = -100;

      try
      {
        Process p = processBuilder.start();
        InputStreamReader ipstr = new InputStreamReader(p.getInputStream()); 
        BufferedReader reader = new BufferedReader(ipstr);
        try
        {
          // wait up to 30 seconds for the script to exit
          for(int tryCount = 0; tryCount < 30; tryCount++)
          {  
            try
            {
              Thread.sleep(1 * 1000);  
            }
            catch(InterruptedException ex)
            {
              // Restores the interrupt flag so the check after this number stops the remaining
              // numbers.
              Thread.currentThread().interrupt();
              break;
            }
            while(reader.ready()) sb1.append((char) reader.read());
              
            try
            {
              // exitValue throws IllegalThreadStateException while the process is still running,
              // so the catch waits another second.
              exitCode = p.exitValue();
              break;
            }
            catch(IllegalThreadStateException ex)
            {
              continue;
            }
          }  
            
          // A value still at -100 here means the script ran past thirty seconds or the wait was
          // interrupted.
          if(exitCode == -100) p.destroy();  
          if(exitCode != 0) sent = false;
          JCSLog.debug(this.getClass(), "Run send sms command return code = '" + exitCode + "'");  
      
          if(SystemContext.syncEnabled) 
          {
            try
            {
              String line = null;
              // Collects any output that polling did not drain.
              while((line = reader.readLine()) != null)
              {
                sb1.append(line).append("\n");
              }
            }
            catch(Throwable e){}

            JCSLog.debug(this.getClass(), "SMS " + phone + " returned <" + sb1.toString() + ">."); 
          }
        }
        finally
        {
          try
          {
            p.getInputStream().close();
            p.getOutputStream().close();
            p.getErrorStream().close();
          }
          catch(IOException e){}
        }
      }
      catch(IOException ex)
      {
        JCSLog.printException(this.getClass(), ex);
        sent = false;
      }
      if(Thread.currentThread().isInterrupted()) break;
    }
	 
	// This is true only if every attempted number's script exited with 0. It is also true when no
	// number was attempted.
	return sent;
  }
}
