/*
 * Polls the message directory once a minute while SystemContext.loggingEnabled is true and runs
 * the command line stored in each file ending in exc. Each file is read as one joined line, parsed
 * from XML, and its cmdLine and taskuid are passed to ExCommandNotify. On success the file is
 * deleted, or renamed with .del if deletion fails. Blank files and failed commands stay in place
 * and are tried again on each pass, with no expiry, and every outcome is logged at error level.
 */
package com.lanmeren.jcs.server.notification;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.excommand.ExCommandNotify;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ExCommandNotificationService implements Runnable {	
	private String messagePath = PropertyReader.getProperty("JCS_SERVER_MSG_PATH");
	@Override
	public void run() {

		// ensure message path is set
		if (messagePath == null || messagePath.length() == 0) {
			messagePath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg";
		}
		JCSLog.logError(ExCommandNotificationService.class, "ExternalCommand Notification service started.", null);
		while(SystemContext.loggingEnabled) {
			File[] msgFiles = null;
			try {
				File msgDir = new File(messagePath);
				msgFiles = msgDir.listFiles();
				// A missing or unreadable directory gives null, which skips the pass instead of
				// throwing.
				if (msgFiles != null) {
					for (int i = 0; i < msgFiles.length; i++) {
						try {
							if (!msgFiles[i].getName().endsWith("exc")) {
								continue;
							}
							String msgContent = "";
							FileReader msgFileReader = null;
							BufferedReader msgFileReaderbuffer = null;
							try {
								msgFileReader = new FileReader(msgFiles[i]);
								msgFileReaderbuffer = new BufferedReader(msgFileReader);
								String line;
								while ((line = msgFileReaderbuffer.readLine()) != null) {
									msgContent += line;
								}
							} finally {
								if (msgFileReaderbuffer != null) {
									msgFileReaderbuffer.close();
								}
								if (msgFileReader != null) {
									msgFileReader.close();
								}
							}
							// An empty file is left in place and read again on every pass.
							if (StringUtils.isBlank(msgContent)) {
								continue;
							}
							HashMap msg = new XMLDataUtility().toMap(msgContent);
							String cmdLine = (String) msg.get("cmdLine");
							String taskUID = (String) msg.get("taskuid");
							// A file without cmdLine is kept and logged again on every pass.
							if (StringUtils.isBlank(cmdLine)) {
								JCSLog.logError(getClass(), "Could not find mobiles for task[" + taskUID + "].", null);
								continue;
							}
							ExCommandNotify cmdHanlder = new ExCommandNotify();
							if (cmdHanlder.runCommand(cmdLine, taskUID)) {
								if (msgFiles[i].delete()) {
									JCSLog.logError(getClass(), "ExternalCommand  sucess "+" task[" + taskUID + "].", null);
								} else {
									JCSLog.logError(getClass(), "ExternalCommand  sucess"  +", task[" + taskUID + "]. But failed to delete file.", null);
									msgFiles[i].renameTo(new File(msgFiles[i].getCanonicalPath() + ".del")); 
								}
							} else {
								JCSLog.logError(getClass(), "ExternalCommand  failed "+", task[" + taskUID + "]", null);
							}
						} catch (FileNotFoundException e) {
							JCSLog.logError(getClass(), "", e);
							// A read or IO failure on one file ends this pass, so later files wait
							// for the next minute; other exceptions only skip that file.
							break;
						} catch (IOException e) {
							JCSLog.logError(getClass(), "", e);							
							break;
						} catch (Exception e) {
							JCSLog.logError(getClass(), "", e);
							continue;
						}
					}
				}
			}catch(Exception e){
				JCSLog.logError(getClass(), "", e);
			}
			try {
				// An interrupt ends this sleep early; it is logged and the service stops.
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
				JCSLog.logError(getClass(), "", e);
				// Restores the interrupt flag before the thread returns.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
	
}
