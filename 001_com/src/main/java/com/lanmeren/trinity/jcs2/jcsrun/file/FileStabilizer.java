/*
 * Polls a SuperFile's size every filechecktime seconds, defaulting to 3 when the property is not
 * an integer, and marks the file ready once two consecutive readings match. The thread then ends.
 */
package com.lanmeren.trinity.jcs2.jcsrun.file;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;

public class FileStabilizer implements Runnable {
	
	private Boolean keepGoing;
	private SuperFile sfile;
	
	private int filechecktime = 3;
	public FileStabilizer(SuperFile file) {
		sfile = file;
		keepGoing = true;
		String checkTimeText = PropertyReader.getProperty("FILERECEIVE_FILECHECKTIME");
		try {
			filechecktime = Integer.parseInt(checkTimeText);
		}catch(NumberFormatException e) { }			
	}

	
	@Override
	public void run() {
		long fileSize = sfile.getFileSize();
		
		while (keepGoing) {
			try {
				// An interrupt is logged, and the loop still goes on to compare sizes.
				Thread.sleep(filechecktime * 1000);
			} catch (InterruptedException e) {
				JCSLog.error(FileStabilizer.class, e);				
			}
			long currentFileSize = sfile.getFileSize();
			
			
			JCSLog.log(3, getClass(), "File[" + sfile.getFileName() + "] grews from " + fileSize + " to " + currentFileSize + ".");
			
			// A missing file reads -1 both times, so it too is marked ready.
			if (fileSize == currentFileSize) {
				sfile.setIsReady(true);
				keepGoing = false;
			} else {
				fileSize = currentFileSize;
				
			}
		}
	}
	
}
