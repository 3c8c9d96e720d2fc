/*
 * Once a minute, compares the local HH:mm time with the configured clean time and, on a match,
 * deletes the .dll files in the JNA folder under the JVM temp directory. Both settings are read
 * once, when the object is created. A missing folder name or a malformed time ends the loop on its
 * first pass. An interrupt, as sent by JNATmpCleaner.halt, also ends it.
 */
package com.lanmeren.jcs.agent.jna;

import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class JNATmpCleanerThread extends Thread{
    private String jnaTmpDir = PropertyReader.getProperty("JNA_TMP_DIR");
    /**
     * An unset clean time defaults to midnight.
     */
    private String cleanTime = (PropertyReader.getProperty("JNA_TMP_CLEAN_TIME")==null)? "00:00":PropertyReader.getProperty("JNA_TMP_CLEAN_TIME");
    private int sleepTime = 1;
    
	public void run(){

		JNAManager.config();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			
		while(true){
		    if(jnaTmpDir == null)    {                    
	            JCSLog.log(this.getClass(), "Has no JNA_TMP_DIR");
		        break;
		    }
			
		    // clean time must be HH:mm on a 24-hour clock
		    if(!Pattern.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]", cleanTime)) {
                JCSLog.log(this.getClass(), "Invalid JNA_TMP_CLEAN_TIME");
		        break;
		    }
		    else{
		        String now = sdf.format(new Date());
		        // The pattern accepts a single-digit hour, but the formatter always pads the hour,
		        // so "7:05" is matched as "07:05".
		        if(cleanTime.equals(now) || ("0" + cleanTime).equals(now)) {
		            String tmpDir = SystemUtility.putSeperator(System.getProperty("java.io.tmpdir")) + jnaTmpDir;
		            FortifyUtil util = new FortifyUtil();
		            tmpDir = util.doSkipFortifyCheck(tmpDir);
		            File file = new File(tmpDir);
		            // listFiles returns null when the folder is missing; a DLL that cannot be
		            // deleted stays until the next day's pass.
		            File[] dllList = file.listFiles(new FileTitleFilter("*.dll"));		                
		            if(dllList != null && dllList.length > 0) {
		                for(int i=0; i<dllList.length; i++) {
		                    File dll = dllList[i];
		                    dll.delete();
		                }
		            }		            
		        }
		        // Example: at 12:00:45.200 the remainder is 45,200 ms, so the sleep is 14,800 ms
		        // and the next check runs at 12:01:00.
		        try {
                    // Sleeps until the start of the next minute, so no minute is skipped.
                    Thread.sleep(sleepTime * 60 * 1000 - System.currentTimeMillis() % (60 * 1000));
                } catch (InterruptedException e) {
                    // Setting the interrupt flag again keeps the stop request visible after the
                    // loop is left.
                    JCSLog.error(this.getClass(), e);
                    Thread.currentThread().interrupt();
                    break;
                }
		    }
		}			
		JCSLog.status(this.getClass(), "JCSAgent JNA Temp Cleaner service stopped."); 
	}	
}
