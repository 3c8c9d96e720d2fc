/*
 * Once a day, at a configured HH:mm minute, deletes the .dll files in a named subfolder of the JVM
 * temp directory. The loop wakes at the start of each minute and compares the clock with the
 * configured time. It returns when the folder name is unset, the time is malformed or the thread
 * is interrupted. Both settings are read once when the object is built, so a bad value stops it on
 * the first pass.
 */
package com.lanmeren.trinity.jcs2.jcsrun.jna;

import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;
import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class JNATmpCleanerThread extends Thread {

    private String jnaTmpDir = PropertyReader.getProperty("JNA_TMP_DIR");
    /**
     * Defaults to midnight when the property is absent.
     */
    private String cleanTime = (PropertyReader.getProperty("JNA_TMP_CLEAN_TIME") == null) ? "00:00":PropertyReader.getProperty("JNA_TMP_CLEAN_TIME");
    private int sleepTime = 1;      // Check every minute
    
    @Override
    public void run() {
        JNAManager.config();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        
        while(true) {
            // No directory set, Thread no need to run
            if (this.jnaTmpDir == null) {
                JCSLog.log(getClass(), "Has no JNA_TMP_DIR");
                break;
            }
            
            // Invalid clean time
            if (!Pattern.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]", this.cleanTime)) {
                JCSLog.log(getClass(), "Invalid JNA_TMP_CLEAN_TIME");
                break;
            } else {
                String now = sdf.format(new Date());
                // The pattern allows a one-digit hour, which HH never produces; prefixing 0 lets
                // "7:05" match "07:05".
                if (this.cleanTime.equals(now) || ("0" + this.cleanTime).equals(now)) {
                    String tmpDir = (new FortifyUtil()).doSkipFortifyCheck(SystemUtility.putSeperator(System.getProperty("java.io.tmpdir")) + this.jnaTmpDir);
                    File file = new File(tmpDir);
                    File[] dllList = file.listFiles(new FileTitleFilter("*.dll"));
                    // listFiles returns null when the folder is missing or unreadable, and then
                    // nothing is deleted.
                    if (dllList != null && dllList.length > 0) {
                        for (int i=0; i<dllList.length; i++) {
                            File dll = dllList[i];
                            dll.delete();
                        }
                    }
                }
            }
            
            try {
                // Sleeps until the start of the next minute, so no minute is skipped.
                Thread.sleep( this.sleepTime * 60 * 1000 - System.currentTimeMillis() % (60 * 1000) );
            } catch (InterruptedException e) {
                JCSLog.error(getClass(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        JCSLog.status(getClass(), "JCSAgent JNA Temp Cleaner service stopped.");
    }
}
