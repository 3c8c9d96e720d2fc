/*
 * Polls the message directory once a minute while SystemContext.loggingEnabled is true and mails
 * each pending message file. Files older than the expiry period are deleted, or renamed with .del
 * if deletion fails. Other files ending in msg are read, parsed from XML into a map and passed to
 * the EmailHandler with recipients, subject, body and sender. A sent file is deleted, and an
 * unsent one stays for the next pass until it expires. Attachment files are deleted after each
 * message, and an interrupt during the wait ends the thread.
 */
package com.lanmeren.jcs.server.notification;

import com.lanmeren.jcs.server.dispatcher.StepOutputLogReader;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.email.EmailHandler;
import com.lanmeren.jcs.server.notification.email.EmailNotify;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

public class EmailNotificationService implements Runnable {	
	private String messagePath = PropertyReader.getProperty("JCS_SERVER_MSG_PATH");
	private String expireDays = PropertyReader.getProperty("JCSSERVER_NOTIFICATION_EMAIL_EXPIRE");
	private long expireMillis = 0;
	private long currentTime;
	private long lastModified;
	
	@Override
	public void run() {
		
		/*
		 * Expire days Property
		 * 1 => expire after one day
		 * 2 => expire after two days
		 * ....
		 * */
		if(expireDays == null || expireDays.equals("")) {
		   expireDays = "1";
		}
		int iDays = 1;
		try{
		  iDays = Integer.parseInt(expireDays);
		}catch(NumberFormatException e) {
		   // use default 1 if expireDays is not valid integer
		}
		// Converts days to milliseconds: 1 day gives 86,400,000 and 2 days give 172,800,000.
		expireMillis = iDays * 24 * 60 * 60 * 1000L;

		// ensure message path is set
		if (messagePath == null || messagePath.length() == 0) {
			// Falls back to the msg folder under the system path.
			messagePath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg";
		}
		
		while(SystemContext.loggingEnabled) {
			try {
				currentTime = Calendar.getInstance().getTimeInMillis();
				
				File msgDir = new File(messagePath);
				// listFiles returns null when the path is not a readable directory; the loop then
				// throws, and the outer catch logs it before the wait.
				File[] msgFiles = msgDir.listFiles();
				for (int i = 0; i < msgFiles.length; i++) {
					File[] attachedFiles = null;
					try {
						lastModified = msgFiles[i].lastModified();
						
						//if time is expired then delete it
						if ((currentTime - lastModified) > expireMillis) {
							if(!msgFiles[i].delete()) {
							   msgFiles[i].renameTo(new File(msgFiles[i].getCanonicalPath() + ".del")); 
							}
							continue;
						}
						
						//skip the files which are not message files
						if (!msgFiles[i].getName().endsWith("msg")) {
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
								// readLine drops line breaks, so the XML is parsed as one joined
								// line.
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
						
						HashMap msg = new XMLDataUtility().toMap(msgContent);
						String to = (String) msg.get("recipient");
						String subject = (String) msg.get("subject");
						String message = (String) msg.get("message");
						String sender = (String) msg.get("sender");
						String taskUID = (String) msg.get("taskuid");
						String taskType = (String) msg.get("tasktype");
						String targetUID = (String) msg.get("targetuid");
						String runningId = (String) msg.get("runningcount");
						String attachLog = (String) msg.get("attachlog");
						String domain = (String) msg.get("domain"); 
						String mechnisms = (String) msg.get("mechanisms");
						
						// A file without a recipient is skipped but kept, so it is retried on each
						// pass until it expires.
						if (to == null || to.length() == 0) {
							JCSLog.logWarn(getClass(),"Could not find recipient for task[" + taskUID + "].");
							continue;
						}
						EmailHandler emailHanlder = EmailNotify.getHandler();
						if (emailHanlder.isHostBlank()) {
							// A blank mail host ends this pass, and the remaining files wait for
							// the next minute.
							break;
						}
						// Attachments are added only when attachlog is 1 and a task UID is
						// present. Any failure here, such as a non-numeric runningcount, is
						// swallowed and the mail goes without them.
						if(attachLog!= null && attachLog.trim().equalsIgnoreCase("1") && taskUID!=null && taskUID.length()>0)
						{
							try
							{
								attachedFiles= StepOutputLogReader.getStepOutputLogFiles(taskUID, taskType, targetUID, Integer.parseInt(runningId));
								emailHanlder.setAttachments(attachedFiles);
							}catch (Exception e) {
								
							}
						}
						// Recipients are split on commas with no trimming.
						emailHanlder.setRecipients(to.split(","));
						emailHanlder.setSubject(subject);
						emailHanlder.setBody(message);
						emailHanlder.setFrom(sender);
						emailHanlder.setDomain(domain);
						emailHanlder.setAuthMechanisms(mechnisms);
						if (emailHanlder.send()) {
							if (msgFiles[i].delete()) {
								if (taskUID == null) {
									JCSLog.logWarn(getClass(),	"Sent resource alert email to " + to + ". ");
								} else {
									JCSLog.logWarn(getClass(), "Sent email to " + to + ", task[" + taskUID + "].");
								}
							} else {
								if (taskUID == null) {
									JCSLog.logWarn(getClass(),	"Sent resource alert email to " + to + ". But failed to delete file.");
								} else {
									JCSLog.logWarn(getClass(), "Sent email to " + to + ", task[" + taskUID + "]. But failed to delete file.");
								}
                          msgFiles[i].renameTo(new File(msgFiles[i].getCanonicalPath() + ".del")); 
							}
						} else {
							if (taskUID == null) {
								JCSLog.logWarn(getClass(), "Failed to send resource alert email to " + to + " .");
							} else {
								JCSLog.logWarn(getClass(), "Failed to send email to " + to + ", task[" + taskUID + "].");
							}
						}						

					} catch (FileNotFoundException e) {
						JCSLog.logError(getClass(), e);
					} catch (IOException e) {
						JCSLog.logError(getClass(), e);
					} catch (Exception e) {
						JCSLog.logError(getClass(), e);
					}
					// Attached files are deleted after every attempt, sent or not, and are fetched
					// again on a retry.
					if(attachedFiles!=null) {
					for(int j=0; j<attachedFiles.length;j++)
					{
						attachedFiles[j].delete();
					}
					}
				}
			}catch(Exception e){
				JCSLog.logError(getClass(), e);
			}
			try {
				// An interrupt ends this sleep early; it is logged and the service stops.
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
				JCSLog.logError(getClass(), e);
				// Restores the interrupt flag before returning.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
	
}
