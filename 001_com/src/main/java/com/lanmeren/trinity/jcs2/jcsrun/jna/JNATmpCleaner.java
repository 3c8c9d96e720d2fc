/*
 * Starts and stops one daemon thread that runs the JNA temp-file cleaner loop. halt does nothing
 * to the thread before service has run; after it, the interrupt ends the loop at its next sleep.
 */
package com.lanmeren.trinity.jcs2.jcsrun.jna;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

public class JNATmpCleaner {

    private Thread th;
    private JNATmpCleanerThread tct;
    
    public void service() {
        tct = new JNATmpCleanerThread();
        th = new Thread(tct);
        // Daemon, so the cleaner never keeps the JVM running on its own.
        th.setDaemon(true);
        th.setName("JNA Temp Cleaner");
        
        th.start();
        JCSLog.status(JNATmpCleaner.class, "JCSAgent JNA Temp Cleaner service started.");
    }
    
    public void halt() {
        if (th != null) {
            th.interrupt();
        }
        JCSLog.status(JNATmpCleaner.class, "JCSAgent JNA Temp Cleaner service stopped.");
    }
    
    public boolean isAlive() {
        // May be invoked before thread start, in which case, return false.
        if (th == null) {
            return false;
        }
        
        return th.isAlive();
    }
}
