package com.lanmeren.jcs.agent.file;

import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.utility.PropertyReader;

/**
 * Waits for a file that is still growing to settle: it polls the SuperFile size every
 * filechecktime seconds and, once two readings in a row match, marks the file ready and ends. The
 * interval is FILERECEIVE_FILECHECKTIME, or 3 when that property is missing or not an integer,
 * since parseInt throws NumberFormatException then.
 */
public class FileStabilizer implements Runnable {
        private Boolean keepGoing;
        private SuperFile sfile;
		private int filechecktime = 3;
        public FileStabilizer(SuperFile file) {
                  sfile = file;
                  keepGoing = true;
                 String checkTime = PropertyReader.getProperty("FILERECEIVE_FILECHECKTIME");
                 try
       			 {
        			filechecktime = Integer.parseInt(checkTime);
        		} catch (NumberFormatException e)
        		{
        		}
        }
 
        public void run() {
                        long fileSize = sfile.getFileSize();
                        while (keepGoing) {
                                    try {
                                                // An interrupt only cuts one wait short; it is
                                                // logged and the size check still runs.
                                                Thread.sleep(filechecktime * 1000 );
                                    } catch (InterruptedException e) {
                                    		JCSLog.error(FileStabilizer.class, e);
                                    }
 
                                    long currentFileSize = sfile.getFileSize();
                                    JCSLog.log(3, FileStabilizer.this.getClass(), "File["+ sfile.getFileName() + "] grews from "+fileSize + " to " + currentFileSize + ".");
                                    // With the default interval and sizes 100, 250 and 250, the
                                    // file is marked ready after two waits, about 6 seconds.
                                    if (fileSize == currentFileSize) {
                                    			sfile.setIsReady(true);
                                    			keepGoing = false;                                           
                                    } else {
                                    			fileSize = currentFileSize;
                                    }
                        }
            }
        
}
