/*
 * Turns stored notification definitions into message files that other server parts pick up, and
 * sends watchdog emails directly. createAndLoad builds a manager from the configured email
 * subject, content and sender, then calls loadNotifications. That call fills notificationMap with
 * one definition per notification uid and type, and recipientMap with each definition's
 * destination lists. Every notify method ends in sendTaskNoticeWithExtras, which walks
 * notificationMap in insertion order, checks each timing against a status, resolves users to
 * addresses and mobiles, merges task details into template variables and writes an email, SMS,
 * HTTP or command file under msgPath. sendDeviceAlerts and sendWatchdogEmail need no loaded
 * notifications.
 */
package com.lanmeren.jcs.server.notification;

import com.lanmeren.jcs.resource.monitor.AlertModel;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.email.AuthenticationEmail;
import com.lanmeren.jcs.server.notification.email.EmailHandler;
import com.lanmeren.jcs.server.notification.email.NormalEmail;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobDAG;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import com.lanmeren.jcs.server.repository.VONotification;
import com.lanmeren.jcs.server.repository.VONotificationList;
import com.lanmeren.jcs.server.repository.VOUser;
import com.lanmeren.jcs.server.utility.FortifyUtil;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.worker.JCSAgentInfo;
import com.lanmeren.jcs.server.worker.JCSAgentManager;
import com.lanmeren.jcs.server.worker.JCSWorkerManager;
import com.lanmeren.license.licensing.LicenseManager;

import java.io.File;
import java.io.FilePermission;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each instance carries the maps from its own loadNotifications calls; a second call adds to the
 * same maps rather than replacing them, since neither map is cleared anywhere in this class.
 */
public class NoticeManager
{
   /**
    * Fallback subject template, read from JCSSERVER_NOTIFICATION_EMAIL_SUBJECT. sendEmailNotice
    * and sendSmsNotice use it when the notification's XML parameters have no non-empty subject.
    */
   private String subjectTemplate;
   
   /**
    * Fallback content template, used when the notification's XML parameters carry no non-empty
    * content element.
    */
   private String contentTemplate;
   
   /**
    * Written as the sender element of every task email file and resource alert email file; SMS,
    * HTTP and command files do not include it.
    */
   private String sender;
   
   /**
    * Directory for message files. When the property is missing or empty, the first write method
    * that runs replaces it with JCS_SERVER_SYSTEM_PATH plus the platform separator and msg. That
    * value stays in the field for later writes by this instance.
    */
   private String msgPath = PropertyReader.getProperty("JCS_SERVER_MSG_PATH"); 
   
   /**
    * Set by loadNotifications and passed to the send*Notice methods as their status argument,
    * where it only appears in log text as the Category.
    */
   private String userUid;
   
   /**
    * Set by loadNotifications. The send*Notice methods use this value for file names and the
    * targetuid element, not the targetUid argument of sendTaskNoticeWithExtras.
    */
   private String targetUid;
   
   /**
    * Maps notification uid concatenated with notification type to a VONotification. Insertion
    * order is the order in which sendTaskNoticeWithExtras evaluates notifications, and so decides
    * where that loop stops.
    */
   private Map notificationMap = new LinkedHashMap(); //declare a LinkedHashMap to maintain the insertion order
   
   /**
    * Maps the same uid-plus-type key to the list of VONotificationList destinations read for it;
    * only keys whose type is not H or X get an entry here.
    */
   private Map recipientMap = new LinkedHashMap(); //declare a LinkedHashMap to maintain the insertion order
   
   /**
    * Reached only through the static factories. Both maps start empty, so a manager built here
    * sends no task notices until loadNotifications runs.
    */
   private NoticeManager(String subjectTemplate, String contentTemplate,
         String sender)
   {
      this.subjectTemplate = subjectTemplate;
      this.contentTemplate = contentTemplate;
      this.sender = sender;
   }
   
   /**
    * Builds a manager without loading notifications, which is enough for sendDeviceAlerts and the
    * watchdog methods; sendTaskNoticeWithExtras on such an instance returns at once because
    * notificationMap is empty.
    */
   public static NoticeManager createFromConfig()
   {
      String lsSubject = PropertyReader.getProperty("JCSSERVER_NOTIFICATION_EMAIL_SUBJECT");
      String lsContent = PropertyReader.getProperty("JCSSERVER_NOTIFICATION_EMAIL_CONTENT");
      String lsSender = PropertyReader.getProperty("JCSSERVER_NOTIFICATION_EMAIL_SENDER");
      return new NoticeManager(lsSubject, lsContent, lsSender);
   }
   
   /**
    * Reads the same three properties as createFromConfig, then runs one loadNotifications call for
    * the given uids before returning the manager.
    */
   public static NoticeManager createAndLoad(String pluginAndJobUid, String userUid, String targetUid)
   {
      String lsSubject = PropertyReader.getProperty("JCSSERVER_NOTIFICATION_EMAIL_SUBJECT");
      String lsContent = PropertyReader.getProperty("JCSSERVER_NOTIFICATION_EMAIL_CONTENT");
      String lsSender = PropertyReader.getProperty("JCSSERVER_NOTIFICATION_EMAIL_SENDER");
      NoticeManager mgr = new NoticeManager(lsSubject, lsContent, lsSender);
      mgr.loadNotifications(pluginAndJobUid, userUid, targetUid);
      return mgr;
   }
   
   public void loadNotifications(String pluginAndJobUid, String paramUserUid, String paramTargetUid)
   {
	   // The raw ids are stored before escaping, because these fields later go into file names,
	   // log text and message XML, not into SQL.
	   this.userUid = paramUserUid;
	   this.targetUid = paramTargetUid;
	   // Each id has its single quotes doubled so it stays inside the quoted literals of the IN
	   // lists below; a null id becomes the text null inside the quotes.
	   pluginAndJobUid = sqlLiteral(pluginAndJobUid);
	   paramUserUid = sqlLiteral(paramUserUid);
	   paramTargetUid = sqlLiteral(paramTargetUid);
	   
	   String lsQuery = "";
      ResultSet rs = null;
      // Blocks until the pool hands out a connected access. The outer finally always gives it
      // back, including on the early return after an SQLException.
      JDBCAccess dbAccess = acquireConnection();
      try
      {
    	  // With SystemContext.initialized set, the left-join form keeps Notification rows that
    	  // have no active NotificationList row, with null list columns; readNotifications stores
    	  // such rows for types H and X without destinations. The other branch is an inner join,
    	  // so those rows never appear there.
    	  if(SystemContext.initialized){
    		 lsQuery = "select * " +
    		 		   "from Notification n left join " +
    		 		   "(select * from NotificationList t where t.Activate = '1' ) nl " +
    		 		   "on n.notificationtype = nl.notificationtype and n.notificationuid = nl.notificationuid " + 
    		 		   "where n.TargetUID IN ('" + paramTargetUid + "', '" + paramUserUid + "', '" + pluginAndJobUid  + "') " +
    		 		   "AND TargetType IN ('J', 'F', 'D') ";
    	  }else{
    	  	lsQuery = "SELECT * " +
    	         "FROM Notification n, NotificationList nl " +
    	         "WHERE n.NotificationUID = nl.NotificationUID " +
    	         "AND n.TargetUID IN ('" +
    	         paramTargetUid + "', '" + paramUserUid + "', '" + pluginAndJobUid +"') " +
    	         "AND nl.Activate = '1' " + "AND TargetType IN ('J', 'F', 'D')";
    	  }
    	 
         // The first pass reads targets of types J, F and D, so their keys enter both maps before
         // the E and G entries of the second pass.
         rs = dbAccess.executeQuery(lsQuery);
         try
         {
            readNotifications(rs);
         }
         finally
         {
            rs.close();
         }
         
         // The second pass covers types E and G ordered by TargetType descending, so G rows are
         // read before E rows. A key already loaded in the first pass only gains extra
         // destinations here.
         if(SystemContext.initialized){
        	 lsQuery = "select * " +
        		   "from Notification n left join " +
        		   "(select * from NotificationList t where t.Activate = '1' ) nl " +
        		   "on n.notificationtype = nl.notificationtype and n.notificationuid = nl.notificationuid " + 
        		   "where n.TargetUID IN ('" + paramTargetUid + "', '" + paramUserUid + "', '" + pluginAndJobUid  + "') " +
        		   "AND TargetType IN ('E', 'G') " +
        		   "ORDER BY TargetType DESC";
      	  }else{
        	  	lsQuery = "SELECT * " +
        	         "FROM Notification n, NotificationList nl " +
        	         "WHERE n.NotificationUID = nl.NotificationUID " +
        	         "AND n.TargetUID IN ('" + paramTargetUid + "', '" + paramUserUid + "', '" + pluginAndJobUid +"') " +
        	         "AND nl.Activate = '1' " + 
        	         "AND TargetType IN ('E', 'G') " +
        	         "ORDER BY TargetType DESC";
        	  }
         
         rs = dbAccess.executeQuery(lsQuery);
         try
         {
            readNotifications(rs);
         }
         finally
         {
            rs.close();
         }
      }
      catch (SQLException e)
      {
         // On a query failure the maps keep whatever rows were read before the error, and later
         // sends work with that partial set.
         JCSLog.log(getClass(), e);
         return;
      }
      finally
      {
         try
         {
            if (rs != null)
               rs.close();
         }
         catch (SQLException e)
         {
         }
         ConnectionPool.getInstance().release(getClass(), dbAccess);
      }
   }
   
   /**
    * Returns every trinityuser row joined to a groupmember row of the group, through queryUsers;
    * an unknown group gives an empty list.
    */
   private List queryGroupUsers(String groupUid)
   {
      String lsQuery = "SELECT * " + "FROM trinityuser u, groupmember gm "
            + "WHERE u.UserUID = gm.UserUID " + "AND gm.GroupUID='" + sqlLiteral(groupUid)
            + "'";
      return queryUsers(lsQuery);
   }
   
   /**
    * Returns the user only when exactly one row matches; no row or several rows give null, which
    * both resolve methods skip.
    */
   private VOUser queryUser(String userUid)
   {
      String lsQuery = "SELECT * " + "FROM trinityuser " + "WHERE UserUID='"
            + sqlLiteral(userUid) + "'";
      List users = queryUsers(lsQuery);
      if (users.size() == 1)
         return (VOUser) users.get(0);
      return null;
   }
   
   /**
    * Runs the query and maps each row to a VOUser, with setters paired to columns exactly as
    * written. Description goes to email, Mobile goes to status (read later as the mobile number),
    * and the Email column becomes the first entry of the groups list, which the sending code reads
    * as the address list. An SQLException stops reading and returns the users built so far.
    */
   private List queryUsers(String lsQuery)
   {
      ResultSet rs = null;
      List users = new ArrayList();
      JDBCAccess dbAccess = acquireConnection();
      try
      {
         rs = dbAccess.executeQuery(lsQuery);
         try
         {
            while (rs.next())
            {
               VOUser user = new VOUser();
               user.setUserUid(rs.getString("UserUID"));
               user.setLoginName(rs.getString("UserID"));
               user.setDisplayName(rs.getString("UserName"));
               user.setEmail(rs.getString("Description"));
               user.setPhone(rs.getString("UserType"));
               user.setDepartment(rs.getString("Password"));
               user.setPasswordHash(rs.getString("Activate"));
               user.setStatus(rs.getString("Mobile"));
               user.setLastLogin(rs.getString("CreatedUserUID"));
               // This same list object is stored on the user, so addresses appended below still
               // reach the user.
               List groups = new ArrayList();
               groups.add(rs.getString("Email"));
               user.setGroups(groups);
              
              // While an export is running, addresses parsed from the XMLData column are appended
              // after the Email column value.
              if (SystemContext.exportInProgress) {
				 String exportData = rs.getString("XMLData");
				 XMLDataUtility xmlu = new XMLDataUtility();
				 groups.addAll(xmlu.parseEmails(exportData));
			  }
            
               users.add(user);
            }
         }
         catch (SQLException e)
         {
            JCSLog.log(getClass(), e);
         }
         finally
         {
            try
            {
               if (rs != null)
                  rs.close();
            }
            catch (SQLException e)
            {
            }
         }
      }
      finally
      {
         ConnectionPool.getInstance().release(getClass(), dbAccess);
      }
      return users;
   }
   
   /**
    * Loads every active notification list whose notificationuid equals a notification's targetuid,
    * for sendDeviceAlerts. Each VONotificationList holds destinationuid as owner, DestinationType
    * as list name and the notification type in content; isEmailType and isSmsType later read that
    * content. On an SQLException the lists read so far are returned.
    */
   private List queryNotificationLists()
   {
      ResultSet rs = null;
      List usernotificationlist = new ArrayList(); // contains all
                                                        // notification lists
      JDBCAccess dbAccess = acquireConnection();
      try
      {
         String query = "select nl.notificationuid,nl.destinationuid,nl.destinationtype,nl.activate,n.notificationtype from notification n,notificationlist nl where n.targetuid = nl.notificationuid and nl.activate='1'";
         rs = dbAccess.executeQuery(query);
         while (rs.next())
         {
            VONotificationList notifylist = new VONotificationList();
            notifylist.setOwnerUid(rs.getString("destinationuid"));
            notifylist.setListUid(rs.getString("notificationuid"));
            notifylist.setListName(rs.getString("DestinationType"));
            notifylist.setContent(rs.getString("notificationtype"));
            notifylist.setMediaType(rs.getString("activate"));
            usernotificationlist.add(notifylist);
         }
      }
      catch (SQLException e)
      {
         JCSLog.log(getClass(), e);
      }
      finally
      {
         try
         {
            if (rs != null)
               rs.close();
         }
         catch (SQLException e)
         {
         }
         ConnectionPool.getInstance().release(getClass(), dbAccess);
      }
      return usernotificationlist;
   }
   
   /**
    * Expands one list without removing duplicates. A group destination adds each member, a user
    * destination adds that user when found, and any other DestinationType adds nothing; the type
    * comparison ignores case.
    */
   private List resolveRecipients(VONotificationList notificationList)
   {
      List recipients = new ArrayList();
      if (notificationList.getListName().equalsIgnoreCase(
            DestinationType.groupType))
      {
         List users = queryGroupUsers(notificationList.getOwnerUid());
         recipients.addAll(users);
      }
      else if (notificationList.getListName().equalsIgnoreCase(
            DestinationType.userType))
      {
         VOUser user = queryUser(notificationList.getOwnerUid());
         if (user != null)
            recipients.add(user);
      }
      return recipients;
   }
   
   /**
    * Same expansion as resolveRecipients, but across several lists. A user reached through more
    * than one list or group is kept once, in the order first met.
    */
   private List resolveAllRecipients(List notificationLists)
   {
      List recipients = new ArrayList();
      List uidList = new ArrayList();
      Iterator iter = notificationLists.iterator();
      while (iter.hasNext())
      {
         VONotificationList notificationList = (VONotificationList) iter
               .next();
         if (notificationList.getListName().equalsIgnoreCase(
               DestinationType.groupType))
         {
            List users = queryGroupUsers(notificationList.getOwnerUid());
            Iterator user = users.iterator();
            while (user.hasNext())
            {
               VOUser userVO = (VOUser) user.next();
               addUniqueRecipient(userVO, recipients, uidList);
            }
         }
         else if (notificationList.getListName().equalsIgnoreCase(
               DestinationType.userType))
         {
            VOUser user = queryUser(notificationList.getOwnerUid());
            if (user != null)
               addUniqueRecipient(user, recipients, uidList);
         }
      }
      return recipients;
   }
   
   /**
    * uidList runs parallel to recipients and holds the uids already added. A null uid also counts,
    * so only the first user with a null uid is kept.
    */
   private void addUniqueRecipient(VOUser user, List recipients, List uidList)
   {
      String userUid = user.getUserUid();
      if (!uidList.contains(userUid)) // prevent duplicate users to send out
                                      // emails
      {
         recipients.add(user);
         uidList.add(userUid);
      }
   }
   
   /**
    * Fires status B notices for a job. The status argument lands in the taskUid parameter of
    * sendTaskNotice, so it becomes the task uid for the task-details lookup and the
    * working-calendar check.
    */
   public void notifyJobEvent(VOJob job, String status, Map variableMap)
   {
      sendTaskNotice(job.getJobUid(), "B", status, 0, variableMap);
   }
   
   /**
    * status is the code matched against each notification timing, and status2 is passed on as the
    * task uid; runningCount is fixed at 0.
    */
   public void notifyJob(VOJob job, String status, String status2, Map variableMap)
   {
      sendTaskNotice(job.getJobUid(), status, status2, 0, variableMap);
   }
   
   /**
    * Same as notifyJob, except that runningCount is carried through to the runningcount element of
    * the email file.
    */
   public void notifyJobWithCount(VOJob job, String status, String status2, int runningCount, Map variableMap)
   {
      sendTaskNotice(job.getJobUid(), status, status2, runningCount, variableMap);
   }
   
   /**
    * Same call shape as notifyJobWithCount, with the DAG uid as the target uid.
    */
   public void notifyJobDag(VOJobDAG jobDag, String status, String status2, int runningCount, Map variableMap)
   {
      sendTaskNotice(jobDag.getDagUid(), status, status2, runningCount, variableMap);
   }
   
   /**
    * Same call shape as notifyJobWithCount, with the flow uid as the target uid.
    */
   public void notifyJobFlow(VOJobFlow jobFlow, String status, String status2, int runningCount, Map variableMap)
   {
      sendTaskNotice(jobFlow.getFlowUid(), status, status2, runningCount, variableMap);
   }
   
   /**
    * Status B notice for a DAG; jobStatus is passed as the task uid, as in notifyJobEvent.
    */
   public void notifyJobDagEvent(VOJobDAG jobDag, String jobStatus, Map variableMap)
   {
      sendTaskNotice(jobDag.getDagUid(), "B",
            jobStatus, 0, variableMap);
   }
   
   /**
    * Status B notice for a flow; jobStatus is passed as the task uid.
    */
   public void notifyJobFlowEvent(VOJobFlow jobFlow, String jobStatus, Map variableMap)
   { 
      sendTaskNotice(jobFlow.getFlowUid(), "B",
            jobStatus, 0, variableMap);
   }
   
   /**
    * Uses status W with the given task uid, so only notifications whose timing matches the W code
    * fire.
    */
   public void notifyTarget(String targetUid, String taskUid,
         Map variableMap)
   {
      sendTaskNotice(targetUid, "W",
            taskUid, 0, variableMap);
   }
   
   /**
    * Adds overtime fields to the template variables: stepuid and stepname receive the two extra
    * strings, and taskstatus becomes OverTime. Status O fires notifications whose timing equals
    * NotificationTiming.codeO. These extras are merged only when variableMap is not null, because
    * sendTaskNoticeWithExtras merges them inside that branch.
    */
   public void notifyTaskOverTime(String targetUid, String taskUid,
			Map variableMap,String checkTaskStatus,String taskStatusMinutes) {
		Map extraVariableMap = new HashMap();
		extraVariableMap.put("stepuid", checkTaskStatus);
		extraVariableMap.put("stepname", taskStatusMinutes);
		extraVariableMap.put("taskstatus", "OverTime");
		sendTaskNoticeWithExtras(targetUid, "O", taskUid,
				0, variableMap, extraVariableMap);
	}
   
   
   /**
    * Writes one .http file describing an HTTP request. properties must hold head, body, cookie and
    * httpBody as HashMaps, and urlLine, httpMethod, contentType and encode as non-null values,
    * since each is cast or has toString called on it.
    */
   private void writeHttpMessage(String targetUid, String taskuid, Map properties)
   {
	  JCSLog.info(getClass(),"http taskuid:" + taskuid + " Start generate HttpMessage");
	   
	  // msgPath is defaulted here and the result is kept in the field, so later writes of any kind
	  // reuse it.
	  if (msgPath == null || msgPath.length() == 0) {
			msgPath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg"; 
		}
		
		File f = new File(msgPath); 
		
		// If the directory still does not exist after mkdirs, nothing is written and only the
		// start and end log lines appear.
		if (!f.exists())
			f.mkdirs();
		
		if (f.exists()) {
			
			String folderPath = msgPath;
			
			// A separator is added only when the path does not already end in a forward or back
			// slash.
			if (!(msgPath.endsWith("/") || msgPath.endsWith("\\")))
				folderPath = msgPath + System.getProperty("file.separator");
			
			// The file name is a 15-digit local timestamp from yyMMddHHmmssSSS, then the target
			// uid, then .http.
			File msgFile = new File(folderPath + new SimpleDateFormat("yyMMddHHmmssSSS").format(Calendar.getInstance().getTime()) + targetUid + ".http");
			XMLDataUtility xmlU = new XMLDataUtility();
			HashMap msgMap = new HashMap();
			
			Map requestMap		= (HashMap)properties.get("head");
			
			String contentType = properties.get("contentType").toString();
			String encode = properties.get("encode").toString();
			
			// When contentType is not blank, a Content-Type header of the form
			// contentType;charset=encode goes into the caller's head map; text/xml with UTF-8
			// gives text/xml;charset=UTF-8. This changes the map that was passed in.
			if(StringUtils.isNotBlank(contentType))
			{				
				requestMap.put("Content-Type", contentType + ";charset=" +encode);
			}
					
			msgMap.put("urlLine", properties.get("urlLine").toString());			
			msgMap.put("httpMethod", properties.get("httpMethod").toString());
			msgMap.put("encode", encode);
			// body, head, cookie and httpBody are each serialized to XML on their own, then stored
			// as strings in the outer map, which is serialized again below.
			msgMap.put("body", xmlU.toXml(true, (HashMap)properties.get("body")));
			msgMap.put("head", xmlU.toXml(true, (HashMap)requestMap));			
			msgMap.put("cookie", xmlU.toXml(true, (HashMap)properties.get("cookie")));
			msgMap.put("httpBody",  xmlU.toXml(true, (HashMap)properties.get("httpBody")));
			msgMap.put("taskuid",  taskuid);
			
			FileWriter  writeIO = null;
			try {
				writeIO = new FileWriter(msgFile);
				writeIO.write(xmlU.toXml(true, msgMap));
				writeIO.flush();
				
				String absoluteFilePath = msgFile.getCanonicalPath();
	            new FilePermission(absoluteFilePath, "delete").getActions();	            
	            
	            // The 100 ms pause follows every successful write, so each message file written by
	            // this thread takes at least that long.
	            Thread.sleep(100);
			}
			catch (IOException ioe) {
				// I/O and interrupt failures are only logged; the caller is not told whether a
				// file was written.
				JCSLog.log(getClass(), ioe);
			}	
			catch (InterruptedException e) {
				JCSLog.log(getClass(), e);
			}
			finally {
				try {
					if (writeIO != null)
						writeIO.close();
				}
				catch(IOException ioe) {
					
				}
			}
		}
		
		JCSLog.info(getClass(),"http taskuid:" + taskuid + " generate HttpMessage end");
   }
   
   /**
    * Writes a .exc file whose XML holds only the command line and the task uid, using the same
    * folder and naming rules as writeHttpMessage.
    */
   private void writeExCommandMessage(String targetUid, String taskuid, String cmdLine){
	   JCSLog.info(getClass(),"ExCommand taskuid:" + taskuid + " Start generate HttpMessage");
	   
	   if (msgPath == null || msgPath.length() == 0) {
			msgPath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg"; 
		}
	   	File f = new File(msgPath); 		
		if (!f.exists())
			f.mkdirs();		
		if (f.exists()) {			
			String folderPath = msgPath;			
			if (!(msgPath.endsWith("/") || msgPath.endsWith("\\")))
				folderPath = msgPath + System.getProperty("file.separator");			
			File msgFile = new File(folderPath + new SimpleDateFormat("yyMMddHHmmssSSS").format(Calendar.getInstance().getTime()) + targetUid + ".exc");
			XMLDataUtility xmlU = new XMLDataUtility();			
			HashMap msgMap = new HashMap();			
			msgMap.put("cmdLine", cmdLine);
			msgMap.put("taskuid",  taskuid);			
			FileWriter  writeIO = null;
			try {
				writeIO = new FileWriter(msgFile);
				writeIO.write(xmlU.toXml(true, msgMap));
				writeIO.flush();				
				String absoluteFilePath = msgFile.getCanonicalPath();
	            new FilePermission(absoluteFilePath, "delete").getActions();	            
	            
	            Thread.sleep(100);
			}
			catch (IOException ioe) {
				JCSLog.log(getClass(), ioe);
			}	
			catch (InterruptedException e) {
				JCSLog.log(getClass(), e);
			}
			finally {
				try {
					if (writeIO != null)
						writeIO.close();
				}
				catch(IOException ioe) {
					
				}
			}
		}
		
		JCSLog.info(getClass(),"ExCommand taskuid:" + taskuid + " generate HttpMessage end");
   }
   
   /**
    * Writes a .sms file with the comma-joined mobiles string, the filled content and the task uid;
    * the subject is not part of it.
    */
   private void writeSmsMessage(String targetUid, String taskuid, String mobile, String content)
   {
		if (msgPath == null || msgPath.length() == 0) {
			msgPath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg"; 
		}
		
		File f = new File(msgPath); 
		
		if (!f.exists())
			f.mkdirs();
		
		if (f.exists()) {
			
			String folderPath = msgPath;
			
			if (!(msgPath.endsWith("/") || msgPath.endsWith("\\")))
				folderPath = msgPath + System.getProperty("file.separator");
			
			File msgFile = new File(folderPath + new SimpleDateFormat("yyMMddHHmmssSSS").format(Calendar.getInstance().getTime()) + targetUid + ".sms");
			XMLDataUtility xmlU = new XMLDataUtility();
			HashMap msgMap = new HashMap();
			
			msgMap.put("mobiles", mobile);
			msgMap.put("message", content);
			msgMap.put("taskuid",  taskuid);
			FileWriter  writeIO = null;
			try {
				writeIO = new FileWriter(msgFile);
				writeIO.write(xmlU.toXml(true, msgMap));
				writeIO.flush();
	            // The writer is closed here and again in finally; closing an already closed
	            // FileWriter has no further effect.
	            writeIO.close();
	            
	            String absoluteFilePath = msgFile.getCanonicalPath();
	            new FilePermission(absoluteFilePath, "delete").getActions();	            
	            
	            Thread.sleep(100);
			}
			catch (IOException ioe) {
				JCSLog.log(getClass(), ioe);
			}	
			catch (InterruptedException e) {
				JCSLog.log(getClass(), e);
			}
			finally {
				try {
					if (writeIO != null)
						writeIO.close();
				}
				catch(IOException ioe) {
					
				}
			}
		}
   }
   
   /**
    * Writes a .msg file for a task email. Recipients are joined with commas in the set's iteration
    * order, which a HashSet leaves unspecified. status goes into the timing element, and
    * runningCount is written as its decimal string.
    */
   private void writeEmailMessage(String targetUid, Set recipients, String subject,
         String message, String status, String taskUid, String taskType, int runningCount, String attachLog, String domain,  String mechanisms)
   {
	   if (msgPath == null || msgPath.length() == 0) {
			msgPath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg"; 
		}
		
		File f = new File(msgPath); 
		
		if (!f.exists())
			f.mkdirs();
		
		if (f.exists()) {
			
			String folderPath = msgPath;
			
			if (!(msgPath.endsWith("/") || msgPath.endsWith("\\")))
				folderPath = msgPath + System.getProperty("file.separator");
			
			File msgFile = new File(folderPath + new SimpleDateFormat("yyMMddHHmmssSSS").format(Calendar.getInstance().getTime()) + targetUid + ".msg");
			
			String sendTo = "";
			
			Iterator iter = recipients.iterator();
			
			while (iter.hasNext()){
				// A set holding A and B gives A,B or B,A; an empty set would give an empty
				// recipient element, but sendEmailNotice only calls this with a non-empty set.
				sendTo += ((sendTo.length() == 0) ? "" : ",") + (String) iter.next();
			}
			XMLDataUtility xmlU = new XMLDataUtility();
			HashMap msgMap = new HashMap();
			
			msgMap.put("recipient", sendTo);
			msgMap.put("subject", subject);
			msgMap.put("message", message);
			msgMap.put("timing", status);
			msgMap.put("sender", sender);
			msgMap.put("taskuid", taskUid);
			msgMap.put("tasktype", taskType);
			msgMap.put("targetuid", targetUid);
			msgMap.put("attachlog", attachLog);
			msgMap.put("runningcount", runningCount+"");
			msgMap.put("mechanisms", mechanisms);
			msgMap.put("domain", domain);
			
			FileWriter  writeIO = null;
			try {
				writeIO = new FileWriter(msgFile);
				writeIO.write(xmlU.toXml(true, msgMap));
				writeIO.flush();
	            writeIO.close();
	            
	            String absoluteFilePath = msgFile.getCanonicalPath();
	            new FilePermission(absoluteFilePath, "delete").getActions();	            
	            
	            Thread.sleep(100);
			}
			catch (IOException ioe) {
				JCSLog.log(getClass(), ioe);
			}	
			catch (InterruptedException e) {
				JCSLog.log(getClass(), e);
			}
			finally {
				try {
					if (writeIO != null)
						writeIO.close();
				}
				catch(IOException ioe) {
					
				}
			}
		}
   }
   
   /**
    * Resource alert SMS file. Its name carries only the timestamp and resource-alert.sms, with no
    * target uid, and its message is the subject, a spaced colon, then the body.
    */
   private void writeResourceAlertSms(String subject, String message, String numbers)
   {
	   	if (msgPath == null || msgPath.length() == 0) 
	   	{
			msgPath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg"; 
		}
		
		File f = new File(msgPath); 
		
		if (!f.exists())
			f.mkdirs();
		
		if (f.exists()) 
		{
			String folderPath = msgPath;
			
			if (!(msgPath.endsWith("/") || msgPath.endsWith("\\")))
				folderPath = msgPath + System.getProperty("file.separator");
			
			File msgFile = new File(folderPath + new SimpleDateFormat("yyMMddHHmmssSSS").format(Calendar.getInstance().getTime()) + "resource-alert.sms");
			XMLDataUtility xmlU = new XMLDataUtility();
			HashMap msgMap = new HashMap();
			
			msgMap.put("mobiles", numbers);
			msgMap.put("message", subject + " : " + message);
			FileWriter  writeIO = null;
			try 
			{
				writeIO = new FileWriter(msgFile);
				writeIO.write(xmlU.toXml(true, msgMap));
				writeIO.flush();
	            writeIO.close();
	            
	            String absoluteFilePath = msgFile.getCanonicalPath();
	            new FilePermission(absoluteFilePath, "delete").getActions();	            
	            
	            Thread.sleep(100);
			}
			catch (IOException ioe) 
			{
				JCSLog.log(getClass(), ioe);
			}	
			catch (InterruptedException e) 
			{
				JCSLog.log(getClass(), e);
			}
			finally 
			{
				try 
				{
					if (writeIO != null)	{writeIO.close();}
				}
				catch(IOException ioe) 
				{
					
				}
			}
		}
   }
   
   /**
    * Resource alert email file. emailFileName supplies the whole suffix after the timestamp, and
    * sendDeviceAlerts sets it to resource-alert.msg. recipients is a list of address strings
    * joined with commas.
    */
   private void writeAlertEmail(String subject, String message, List recipients, String emailFileName)
   {
	   	if (msgPath == null || msgPath.length() == 0) 
	   	{
			msgPath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg"; 
		}
		
		File f = new File(msgPath); 
		
		if (!f.exists())
			f.mkdirs();
		
		if (f.exists()) 
		{	
			String folderPath = msgPath;
			
			if (!(msgPath.endsWith("/") || msgPath.endsWith("\\")))
				folderPath = msgPath + System.getProperty("file.separator");
			
			File msgFile = new File(folderPath + new SimpleDateFormat("yyMMddHHmmssSSS").format(Calendar.getInstance().getTime()) + emailFileName);
			
			String sendTo = "";
			
			Iterator iter = recipients.iterator();
			
			while (iter.hasNext()){
				sendTo += ((sendTo.length() == 0) ? "" : ",") + (String) iter.next();
			}
			XMLDataUtility xmlU = new XMLDataUtility();
			HashMap msgMap = new HashMap();
			
			msgMap.put("recipient", sendTo);
			msgMap.put("subject", subject);
			msgMap.put("message", message);
			msgMap.put("sender", sender);
			
			FileWriter  writeIO = null;
			try 
			{
				writeIO = new FileWriter(msgFile);
				writeIO.write(xmlU.toXml(true, msgMap));
				writeIO.flush();
	            writeIO.close();
	            
	            String absoluteFilePath = msgFile.getCanonicalPath();
	            new FilePermission(absoluteFilePath, "delete").getActions();	            
	            
	            Thread.sleep(100);
			}
			catch (IOException ioe) 
			{
				JCSLog.log(getClass(), ioe);
			}	
			catch (InterruptedException e) 
			{
				JCSLog.log(getClass(), e);
			}
			finally {
				try 
				{
					if (writeIO != null)	{ writeIO.close();}
				}
				catch(IOException ioe) 
				{
					
				}
			}
		}
   }
   
   /**
    * Loads one task row, with its job or flow description and business-entity and category names,
    * and turns it into template variables. A missing row leaves the map empty. Any exception
    * leaves it empty or partly filled, since errors are only logged.
    */
   private Map queryTaskDetails(String targetUid, String taskUid)
   { 
      Map taskDetails = new HashMap();
      JDBCAccess dbAccess = acquireConnection();
      ResultSet rs = null;
      try
      {
         // The description column joins the job and flow descriptions: it takes whichever is not
         // null, or both concatenated. The ::text casts are PostgreSQL syntax. Both left joins use
         // jobandflowuid, so a task may match a job, a flow, or neither.
         rs = dbAccess.executeQuery("select t.*, d.busentityname, d.categoryname, ( SELECT CASE WHEN b.description IS NULL THEN f.description::text WHEN f.description IS NULL THEN b.description::text ELSE b.description::text || f.description::text END AS \"case\") AS description from task t LEFT JOIN job b ON t.jobandflowuid = b.jobuid LEFT JOIN jobflow f ON t.jobandflowuid = f.jobflowuid LEFT JOIN jobcategory c ON (b.categoryuid = c.categoryuid OR f.categoryuid = c.categoryuid) LEFT JOIN view_busentitycategory d ON c.categoryuid = d.categoryuid where t.taskuid = '" + sqlLiteral(taskUid) + "'");
		 if (rs.next())
         {
            int runningCount = rs.getInt("runningcount");
            String taskType = rs.getString("tasktype");
            String jobAndFlowUid = rs.getString("jobandflowuid");
            String frequencyUid = rs.getString("frequencyuid");
            // Date and time columns are integers turned into strings, so a null or zero value
            // becomes the string 0, which the checks below treat as not set.
            String sTaskDate = rs.getInt("taskdate") + "";
            String sTaskTime = rs.getInt("tasktime") + "";
            String jcsStatus = rs.getString("jcsstatus");
            String statusCode = rs.getString("taskstatus");
            String sStartDate = rs.getInt("startdate") + "";
            String sStartTime = rs.getInt("starttime") + "";
            String sEndDate = rs.getInt("enddate") + "";
            String sEndTime = rs.getInt("endtime") + "";
            String bypassError = rs.getString("bypasserror");
            int rerunStep = rs.getInt("rerunstep");
            String txDate = rs.getString("txdate");
            String reason = rs.getString("reason");
            String downStream = rs.getString("downstream");
            String flowTaskUid = rs.getString("flowtaskuid");
            String busentityname = rs.getString("busentityname");
            String categoryname = rs.getString("categoryname");
            String description = rs.getString("description");
            
            // Single-letter status codes become words in either case, so R or r becomes running;
            // any other code is kept as read. A null taskstatus throws here and is caught below,
            // leaving the map empty.
            if (statusCode.equalsIgnoreCase("r"))
               statusCode = "running";
            else if (statusCode.equalsIgnoreCase("s"))
               statusCode = "success";
            else if (statusCode.equalsIgnoreCase("w"))
               statusCode = "waiting";
            else if (statusCode.equalsIgnoreCase("e"))
               statusCode = "error";
            else if (statusCode.equalsIgnoreCase("t"))
               statusCode = "timeout";
            else if (statusCode.equalsIgnoreCase("p"))
               statusCode = "pending";
            
            // Only when both date and time are non-zero are they reformatted through
            // SystemDataGenerator.parseDateTime to yyyy-MM-dd and HH:mm:ss; taskdate1 keeps the
            // raw integer date.
            if(!(sTaskDate.equalsIgnoreCase("0") || sTaskTime.equalsIgnoreCase("0")))
            {
				taskDetails.put("taskdate1", sTaskDate);
				int iTaskTime = Integer.parseInt(sTaskTime);
				Calendar cal = SystemDataGenerator.parseDateTime(sTaskDate, sTaskTime);
				sTaskDate = (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
				sTaskTime = (new SimpleDateFormat("HH:mm:ss")).format(cal.getTime());
				
				// tasktime1 is the raw time zero-padded to six digits. 93005 gives hour 9, minute
				// 30, second 5 and so 093005, while 153000 stays 153000.
				int hour = iTaskTime / 10000; 
				int minute = (iTaskTime % 10000) / 100; 
				int second = (iTaskTime % 100);
				
				StringBuffer buf = new StringBuffer();
				
				if (hour < 10) buf.append("0");
				buf.append(hour);
				if (minute < 10) buf.append("0");
				buf.append(minute);
				if (second < 10) buf.append("0");
				buf.append(second);
				taskDetails.put("tasktime1", buf.toString());
			}
			
			// Start date and time are reformatted the same way whenever the start date is
			// non-zero.
			if(!(sStartDate.equalsIgnoreCase("0") || sStartDate.equalsIgnoreCase("0")))
            {
				Calendar cal = SystemDataGenerator.parseDateTime(sStartDate, sStartTime);
				sStartDate = (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
				sStartTime = (new SimpleDateFormat("HH:mm:ss")).format(cal.getTime());
			}
			
			if(!(sEndDate.equalsIgnoreCase("0") || sEndDate.equalsIgnoreCase("0")))
            {
				Calendar cal = SystemDataGenerator.parseDateTime(sEndDate, sEndTime);
				sEndDate = (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
				sEndTime = (new SimpleDateFormat("HH:mm:ss")).format(cal.getTime());
			}
			
            // Keys are lower case because fillTemplate looks variables up by the lower-cased
            // placeholder name. taskname and task.name both carry the targetUid argument, and
            // status repeats taskstatus.
            taskDetails.put("taskuid", taskUid);
            taskDetails.put("runningcount", runningCount+"");
            taskDetails.put("tasktype", taskType);
            taskDetails.put("jobandflowuid", jobAndFlowUid);
            taskDetails.put("frequencyuid", frequencyUid);
            taskDetails.put("taskdate", sTaskDate + "");
            taskDetails.put("tasktime", sTaskTime + "");
            taskDetails.put("jcsstatus", jcsStatus);
            taskDetails.put("taskstatus", statusCode);
            taskDetails.put("status", statusCode);
            taskDetails.put("startdate", sStartDate + "");
            taskDetails.put("starttime", sStartTime + "");
            taskDetails.put("enddate", sEndDate + "");
            taskDetails.put("endtime", sEndTime + "");
            taskDetails.put("bypasserror", bypassError);
            taskDetails.put("rerunstep", rerunStep+"");
            taskDetails.put("txdate", txDate);
            taskDetails.put("reason", reason);
            taskDetails.put("downstream", downStream);
            taskDetails.put("taskname", targetUid);
            taskDetails.put("task.name", targetUid);
            taskDetails.put("flowtaskuid", flowTaskUid);
            taskDetails.put("entityname", busentityname);
            taskDetails.put("categoryname", categoryname);
            taskDetails.put("description", description);
         }
      }
      catch (Exception e)
      {
    	 e.printStackTrace();
    	 JCSLog.log(getClass(), e);
      }
      finally
      {
         try
         {
            if (rs != null)
               rs.close();
         }
         catch (SQLException e)
         {
         }
         ConnectionPool.getInstance().release(getClass(), dbAccess);
      }
      return taskDetails;
   }
   
   /**
    * Replaces each ${name} placeholder in the sanitized template with the variableMap value for
    * the lower-cased name. Example: Job ${TaskName} is ${status} splits on ${ into Job, TaskName}
    * is, and status}, which yields ${TaskName} and ${status}. With taskname=J1 and status=error
    * the result is Job J1 is error. Placeholders without a value stay as written, except ${...},
    * which is removed.
    */
   public  String fillTemplate(String template, Map variableMap)
   {
	   FortifyUtil aFortifyUtil = new FortifyUtil();
	   template = aFortifyUtil.sanitize(template);
	   
	   // Pieces with no closing brace are ignored, so an unclosed ${ is left in the text
	   // unchanged.
	   String[] lsVariable = template.split("\\$\\{");
		String lsVar = ""; 
		String lsTemplate = template; 
		
		HashMap lvars = new HashMap();
		
		for(int i = 0; i < lsVariable.length; i++)
		{
			if(lsVariable[i].indexOf("}") > -1)
			{
				lsVar = "${" + lsVariable[i].substring(0, lsVariable[i].indexOf("}") + 1);
				// The HashMap only removes repeated names, so each distinct name is replaced once
				// across the whole template by replaceAll.
				lvars.put(lsVar, lsVar);
			}
		}
		
		Iterator iter = lvars.keySet().iterator();
		
		while(iter.hasNext())
		{
			String key = ((String) iter.next()).trim();
			
			int var_len = key.length();
			// Strips the ${ and } around the name. The name is then used as a regular expression,
			// which is why ... is escaped below.
			String name = key.substring(2, var_len - 1);
			
			String replacement = (String) variableMap.get(name.toLowerCase());
			
			if(replacement != null)
			{
				if("...".equals(name))name = "\\.\\.\\.";
				// quoteReplacement makes $ and \ in the value literal text rather than group
				// references.
				lsTemplate = lsTemplate.replaceAll("\\$\\{" + name + "\\}", Matcher.quoteReplacement(replacement));
			}
			else
			{
				if("...".equals(name))lsTemplate = lsTemplate.replaceAll("\\$\\{" + "\\.\\.\\." + "\\}", "");				
			}	
		}
		
		return lsTemplate;
   }
   
   /**
    * Task notice without extra variables.
    */
   private void sendTaskNotice(String targetUid, String status, String taskUid, int runningCount, Map ext)
   {
	   sendTaskNoticeWithExtras(targetUid, status, taskUid, runningCount, ext, null);
   }
   
   /**
    * Main dispatch. For each loaded notification in insertion order, it checks the timing against
    * status, gathers recipients for email and SMS types, builds the variable map and writes the
    * matching message file. Any exception ends the whole run and is only logged.
    */
   private void sendTaskNoticeWithExtras(String targetUid, String status, String taskUid, int runningCount, Map ext, Map extraVarmap)
   {
	   JCSLog.info(getClass(),"sendTaskNotice start");
	   try
	   {
		   // A manager with nothing loaded, such as one from createFromConfig, sends nothing.
		   if(notificationMap.isEmpty())return;
		   // Boolean.valueOf is true only for the text true, in any case; a missing property gives
		   // false.
		   Boolean isSendSMSWithEmail = Boolean.valueOf(PropertyReader.getProperty("JCSSERVER_NOTIFICATION_SMS_WITH_EMAIL"));
		   
		   String targetType = null;
		   String notificationName = "";
		   String sContent = "0";
		   Set recipients = new HashSet();
		   Set smsRecipients = new HashSet();
		   
		   
		   
		   // bPass holds whether the previous entry was due, and lsPrevSender holds that entry's
		   // target type, read through getSender.
		   boolean bPass = false;
		   String lsPrevSender = "";
		   String lsFilterTiming = "";
		   
		   Iterator it = notificationMap.entrySet().iterator(); 
		   
		   //Key:notification_uid  + notification_type
		   //Value:VONotification
		   while(it.hasNext())
		   { 
			    Map.Entry entry = (Map.Entry)it.next(); 
			    String key=(String) entry.getKey(); 
			    VONotification notification =(VONotification)notificationMap.get(key); 
			    // These getters return the fields as readNotifications filled them: status holds
			    // NotificationTiming, channel NotificationType, priority AttachLog, sender
			    // TargetType and createdAt the XMLData parameters.
			    String notificationTiming = notification.getStatus();
			    String notificationType = notification.getChannel();
			    String sAttachLog = notification.getPriority();
			    
			    // Stops the run when the previous entry was due and this entry has a different
			    // target type. With entries J (due), J (not due), E, the loop reaches E with bPass
			    // false and goes on; with J (due) then E, it returns before E.
			    if(bPass && !notification.getSender().equals(lsPrevSender))return;
			    
			    lsPrevSender = notification.getSender(); 
			    
				bPass = isTimingDue(notificationTiming, status, taskUid);
				
				if(!bPass)continue;
				
				// isTimingMatch returns true whenever the filter text is empty.
				if(!isTimingMatch(lsFilterTiming, lsPrevSender))return;//stop on first not match item
				
				// B counts as both email and SMS. H and X have no recipient lists and go straight
				// to building variables.
				boolean isEmailType = isEmailType(notificationType);
				boolean isSmsType = isSmsType(notificationType);
				boolean isHTTPType = isHTTPType(notificationType);
				boolean isExCommandType = isExCommandType(notificationType);
				
					if(isEmailType || isSmsType){
						// An empty recipientMap ends the whole run, not just this entry; an entry
						// whose own list is missing or empty is skipped instead.
						if(recipientMap.isEmpty())return;
						
						List vonotifylist = (List) recipientMap.get(key);
						
						if(vonotifylist == null || vonotifylist.isEmpty())continue;

						// Users reached through several lists of this notification are kept only
						// once.
						List recipientVOUserItems = resolveAllRecipients(vonotifylist);
						Iterator vonottify = recipientVOUserItems.iterator();
						while (vonottify.hasNext())
						{
						   VOUser user = (VOUser) vonottify.next();
						   String mobile = user.getStatus();
						   List emails = user.getGroups();
						   // Each non-blank address in the user's groups list becomes an email
						   // recipient, and the set merges equal addresses coming from different
						   // users.
						   if(emails != null && emails.size() > 0)
						   {
							    Iterator it2 = emails.iterator();
							    while (it2.hasNext())
						        {
							    	String email = (String) it2.next();
							    	if(email != null && email.trim().isEmpty() == false){
							    		recipients.add(email);
							    	}
						        }
						   }
						   // A mobile counts only if it has at least two characters after
						   // trimming.
						   if(mobile != null && mobile.trim().length() > 1)
						   {
							   mobile = mobile.trim();
							   // With SMS-with-email enabled, each entry pairs the mobile with an
							   // address: mobile 0912 with addresses E1 and E2 gives 0912+E1 and
							   // 0912+E2, and a user with an empty address list gives 0912+. A
							   // user whose list holds only blank addresses gets no SMS entry.
							   // Without the setting, the entry is the bare mobile.
							   if(isSendSMSWithEmail)
							   {
								   if(emails != null && emails.size() > 0)
								   {
									    Iterator it2 = emails.iterator();
									    while (it2.hasNext())
								        {
									    	String email = (String) it2.next();
									    	if(email != null && email.trim().isEmpty() == false){
									    		smsRecipients.add(mobile + "+" + email);
									    	}
								        }
								   }
								   else
								   {
									   smsRecipients.add(mobile + "+");
								   }
							   }
							   else
							   {
								   smsRecipients.add(mobile);
							   }
							   
						   }
						}
					}
		
					// Task details are read again for every due entry; the targetUid argument only
					// becomes taskname and task.name there.
					Map queryVarMap = queryTaskDetails(targetUid, taskUid);
					
					// Caller variables are copied with lower-cased keys, then task details
					// overwrite any same key, then extraVarmap overwrites both. When ext is null,
					// only the task details are used.
					if(ext != null)
					{
						Map cloneVarMap = new HashMap();
						Iterator it2 = ext.entrySet().iterator();
						while (it2.hasNext())
				        {
							Map.Entry entry2 = (Map.Entry)it2.next(); 
							String key2=(String) entry2.getKey(); 
							cloneVarMap.put(key2.toLowerCase(), (String) entry2.getValue());
				        }
						cloneVarMap.putAll(queryVarMap);
						queryVarMap = cloneVarMap;
						if(extraVarmap != null)
						{
							queryVarMap.putAll(extraVarmap);
						}
					}
					
					String tasktype = (String) queryVarMap.get("tasktype");
					
					String noticeTaskUid = taskUid;
					// For task type X, the flowtaskuid column replaces taskUid in the written
					// files; the SQL lookups above still used taskUid.
					if("X".equals(tasktype))
					{
						noticeTaskUid = (String) queryVarMap.get("flowtaskuid");
					}
					
					if(isEmailType)
					{
						// The manager's own targetUid and userUid fields are passed here, not this
						// method's targetUid argument.
						sendEmailNotice(this.targetUid, this.userUid, recipients, notificationTiming, noticeTaskUid, tasktype, runningCount, sAttachLog, queryVarMap, notification.getCreatedAt());
					}
					
					if(isSmsType)
					{
						sendSmsNotice(this.targetUid, this.userUid, smsRecipients, notificationTiming, noticeTaskUid, queryVarMap, notification.getCreatedAt());
					}
					
					if(isHTTPType)
					{
						sendHttpNotice(this.targetUid, this.userUid, notificationTiming, noticeTaskUid, tasktype, queryVarMap, notification.getCreatedAt());
					}
					
					if(isExCommandType)
					{
						sendExCommandNotice(this.targetUid, this.userUid, notificationTiming, noticeTaskUid, tasktype, queryVarMap, notification.getCreatedAt());
					}
					
					// Cleared so that recipients gathered for one entry never carry over to the
					// next.
					recipients.clear();
					smsRecipients.clear();
		   
		   }
	   }
	   catch (Exception e) {
         JCSLog.log(getClass(), e);
	   }
   }
   
   /**
    * An empty filter accepts any target type; otherwise the filter must equal it exactly.
    */
   private boolean isTimingMatch(String lsFilterTiming, String lsPrevSender)
   {
	    if("".equals(lsFilterTiming))return true;
	    
	   	return lsFilterTiming.equals(lsPrevSender);
   }
   
   /**
    * Builds one combined resource alert from three SystemContext alert maps and switches workers
    * between suspended and running depending on the server alert. It then writes an email file, an
    * SMS file, or both, per active notification list. Alerts already reported carry priority 2 and
    * add no text, so each alert is reported once.
    */
   public void sendDeviceAlerts(boolean stopAllJCSWoker)
   {     
      try
      {
         List usernotificationlist = queryNotificationLists(); // gets all notification list
         // With no active notification list, the method returns before the suspend or resume step.
         if(usernotificationlist == null || usernotificationlist.size() == 0)return;
         boolean needSuspendAll = false;
         StringBuffer sbServer = new StringBuffer();
         StringBuffer sbAgent = new StringBuffer();
         Iterator it = SystemContext.jobMap.entrySet().iterator();
         while(it.hasNext())
         {
            Entry entry = (Entry) it.next();
            AlertModel alert = (AlertModel)entry.getValue();
            
            // Any priority other than 2 marks an alert not yet reported; setting it to 2 below
            // keeps it out of later messages while it stays in the map.
            if(alert.getPriority() != 2)
            {
               // Server alerts use the name JCSServer. Other names are looked up as agents, and an
               // alert for an unknown agent is marked reported without adding text.
               if(alert.getName().equals("JCSServer"))
                  sbServer.append(" JCSServer "+alert.getMessage()+" usage is "+alert.getThreshold()+"MB, It has been less than "+alert.getLevel()+"MB at "+alert.getTarget()+" .   \r\n");
               else
               {
                  JCSAgentInfo agentInfo = JCSAgentManager.getInstance().getAgentInfo(alert.getName());
                  if(agentInfo != null)
                     sbAgent.append(" Agent("+agentInfo.getAgentName()+") "+alert.getMessage()+" usage is "+alert.getThreshold()+"MB, It has been less than "+alert.getLevel()+"MB at "+alert.getTarget()+" .   \r\n");
               }
               alert.setPriority(2);
            }

            // An enabled server alert in any of the three maps asks for all workers to be
            // suspended, whether or not it was reported before.
            if(alert.getName().equals("JCSServer") && alert.isEnabled() == true)
            {
               needSuspendAll = true;
            }
         }
         
         it = SystemContext.sessionMap.entrySet().iterator();
         while(it.hasNext())
         {
            Entry entry = (Entry) it.next();
            AlertModel alert = (AlertModel)entry.getValue();
            if(alert.getPriority() != 2)
            {
               if(alert.getName().equals("JCSServer"))
                  sbServer.append(" JCSServer CPU usage is "+alert.getStatus()+"%, It has been overed "+alert.getLevel()+"% at "+alert.getTarget()+" .   \r\n");
               else
               {
                  JCSAgentInfo agentInfo = JCSAgentManager.getInstance().getAgentInfo(alert.getName());
                  if(agentInfo != null)
                     sbAgent.append(" Agent("+agentInfo.getAgentName()+") CPU usage is "+alert.getStatus()+"%, It has been overed "+alert.getLevel()+"% at "+alert.getTarget()+" .   \r\n");
               }
               alert.setPriority(2);
            }
            if(alert.getName().equals("JCSServer") && alert.isEnabled() == true)
            {
               needSuspendAll = true;
            }
         }
         
         it = SystemContext.connectionMap.entrySet().iterator();
         while(it.hasNext())
         {
            Entry entry = (Entry) it.next();
            AlertModel alert = (AlertModel)entry.getValue();
            if(alert.getPriority() != 2)
            {
               if(alert.getName().equals("JCSServer"))
                  sbServer.append(" JCSServer Memory usage is "+alert.getStatus()+"%, It has been overed "+alert.getLevel()+"% at "+alert.getTarget()+" .   \r\n");
               else
               {
                  JCSAgentInfo agentInfo = JCSAgentManager.getInstance().getAgentInfo(alert.getName());
                  if(agentInfo != null)
                     sbAgent.append(" Agent("+agentInfo.getAgentName()+") Memory usage is "+alert.getStatus()+"%, It has been overed "+alert.getLevel()+"% at "+alert.getTarget()+" .   \r\n");
               }
               alert.setPriority(2);
            }
            if(alert.getName().equals("JCSServer") && alert.isEnabled() == true)
            {
               needSuspendAll = true;
            }
         }
         
         // Worker state changes only when licensed. Suspension needs both the caller's flag and an
         // enabled server alert; in every other case, suspended workers are resumed.
         if(LicenseManager.licensed)
         {
        	 if(stopAllJCSWoker && needSuspendAll)
         	{
        		if(! JCSWorkerManager.getInstance().isAllSuspended())
		      	{
		      		JCSWorkerManager.getInstance().suspendAll();
		      	}
         	}
         	else
         	{
         		if(JCSWorkerManager.getInstance().isAllSuspended())
		      	{
		      		JCSWorkerManager.getInstance().resumeAll();
		      	}
         	}
         }
	      
         // With nothing new to report, no files are written, even though the worker state above
         // may have changed.
         if(sbServer.toString().equals("") && sbAgent.toString().equals(""))return;
             
         String sSubject = "Server & Agent Device-Alert From Trinity";
         String sMessage = sbServer.toString() + sbAgent.toString();
         List recipients = new ArrayList();
         List smsRecipients = new ArrayList();
         it = usernotificationlist.iterator();
         
         while(it.hasNext())
		 { 
			VONotificationList notificationlist = (VONotificationList)it.next();

			// Both lists are cleared per notification list, so each list produces its own files
			// with its own recipients, and the same alert text may be written once per list.
			List recipientVOUserItems = resolveRecipients(notificationlist);
            Iterator vonottify = recipientVOUserItems.iterator();
            recipients.clear();
            smsRecipients.clear();
            while (vonottify.hasNext())
            {
               VOUser user = (VOUser) vonottify.next();
               
               List emails = user.getGroups();
               if(emails != null && emails.size() > 0)
               {
                Iterator emailIt = user.getGroups().iterator();
            	while (emailIt.hasNext())
                 {
                  	String email = (String) emailIt.next();
                  	if(email != null && email.trim().length() != 0)
                  	{
                    	 // Lists are used here, so contains keeps addresses unique within one
                    	 // notification list while preserving first-seen order.
                    	 if(!recipients.contains(email))
                    	 {
                    		 recipients.add(email);
                    	 }
                  	}
                 }
               }
               // The mobile comes from getStatus as filled by queryUsers. It must be longer than
               // one character after trimming, but it is stored untrimmed.
               if(user.getStatus() != null && user.getStatus().trim().length() > 1)
               {
            	   if(!smsRecipients.contains(user.getStatus()))
	          		{
	          			 smsRecipients.add(user.getStatus());
	          		}
               }
            }
            
            // content holds the notification type, so B lists get both email and SMS, M lists get
            // email only and S lists get SMS only.
            boolean isEmailType = isEmailType(notificationlist.getContent());
    		boolean isSmsType = isSmsType(notificationlist.getContent());
    		
    		if(isEmailType)
    		{
	            if(recipients.size() > 0)
	            {
	            	
	            	  String sendTo = "";
	            	  
	            	  Iterator itt = recipients.iterator();
			            
			          while (itt.hasNext()){
			              // The log shows recipients separated by spaces; writeAlertEmail joins
			              // them with commas in the file.
			              sendTo += ((sendTo.length() == 0) ? "" : " ") + (String) itt.next();
			          }
	                  
	            	  JCSLog.log(2, this.getClass(), "Resource-Alert returned email recipient[" + sendTo + "].");	            	  
		              
	                  writeAlertEmail(sSubject, sMessage, recipients, "resource-alert.msg");
	            }
	            else
	            {
	                  JCSLog.log(2, this.getClass(), "Resource-Alert returned no notification email recipient.");
	            }
            }
    		
    		if(isSmsType)
    		{
	            if(smsRecipients.size() > 0)
	            {
	            	  String sendTo = "";
	            	  
	            	  Iterator itt = smsRecipients.iterator();
			            
			          while (itt.hasNext()){
			              // Every mobile gets a leading comma and the first comma is stripped
			              // below, so 111 and 222 give ,111,222 and then 111,222.
			              sendTo += "," + (String) itt.next();
			          }
			          if(sendTo.startsWith(",")){sendTo = sendTo.substring(1, sendTo.length());}
	            	  JCSLog.log(2, this.getClass(), "Resource-Alert returned sms recipient[" + sendTo + "].");	            	  
		              
	            	  writeResourceAlertSms( sSubject, sMessage, sendTo );
	            }
	            else
	            {
	                  JCSLog.log(2, this.getClass(), "Resource-Alert returned no notification sms recipient.");
	            }
    		}
		}	 
      }
	  catch (Exception e) 
	  {
	      JCSLog.log(getClass(), e);
	  }
   }
   
   /**
    * Watchdog alert with the default subject and body filled in by sendWatchdogEmail.
    */
   public void sendWatchdogAlert(String target) {
		sendWatchdogEmail(target, null, null);
   }
   
   /**
    * Sends an email at once through EmailHandler instead of writing a message file. Settings come
    * from the WATCHDOG_* properties and ADMIN_NOTIFICATION_LIST, and the outcome is only logged.
    */
   public void sendWatchdogEmail(String target, String subject, String content) {
		
		String smtpServer = PropertyReader.getProperty("WATCHDOG_SMTP_SERVER");
		String authUser   = PropertyReader.getProperty("WATCHDOG_SMTP_USER");
		String authPasswd = PropertyReader.getProperty("WATCHDOG_SMTP_PASSWORD");
		String emailSender = PropertyReader.getProperty("WATCHDOG_EMAIL_SENDER");
		String alertList = PropertyReader.getProperty("ADMIN_NOTIFICATION_LIST");
		
		Calendar c = Calendar.getInstance();
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String date = df.format(c.getTime());
		
		// The list is split on commas and each entry trimmed. An empty string yields one blank
		// entry, so only a missing property gives zero recipients.
		String[] recipients = (alertList == null) ? new String[0] : alertList.split("\\,");
		
		for (int i = 0; i < recipients.length; i++) {
			recipients[i] = recipients[i].trim();
		}
		
		// Without an SMTP host or recipients, no email is sent and nothing is logged.
		if (smtpServer == null || smtpServer.equals("") || recipients.length == 0)
			return;
		
		if (emailSender == null || emailSender.equals("")) {
			emailSender = "watchdog@alerts.example";
		}
		
		if (subject == null || subject.equals("")) {
			subject = "Trinity Watchdog Alert - " + target + " is lost!";
		}
		
		if (content == null || content.equals("")) {
			content = target + " is lost at " + 
					  date + 
					  "\n\nThis email is auto genarated by Trinity Watchdog.\n\n" + 
					  "Please DO NOT reply this email.\n";
		}
		
		EmailHandler email = null;
		
		// A non-empty SMTP user selects authenticated sending with the configured password;
		// otherwise NormalEmail is used.
		if (authUser != null && authUser.length() != 0)
			email = new AuthenticationEmail(authUser, authPasswd);
		else
			email = new NormalEmail();
		
		email.setHost(smtpServer);
		email.setFrom(emailSender);
		email.setSubject(subject);
		email.setBody(content);
		email.setRecipients(recipients);
		if (email.send())
			JCSLog.log(getClass(), "Sent " + target + " watchdog alert.");
		else
			JCSLog.log(getClass(), "Failed to send " + target + " watchdog alert.");
   }
   
   /**
    * Adds each row to the two maps under NotificationUID plus NotificationType, so N1 and M give
    * N1M. For H and X rows, only the first row's definition is kept. Other rows need a
    * DestinationUID; the first such row for a key creates both the definition and its list, and
    * each row appends one destination.
    */
   private void readNotifications(ResultSet rs) throws SQLException
   {
	  while (rs.next())
      {
    	 VONotification notification = null;
    	 String notificationType = rs.getString("NotificationType");
         String notificationUid = rs.getString("NotificationUID");
         String key = notificationUid + notificationType;
         
         if("H".equals(notificationType) || "X".equals(notificationType))
         {     
            notification = (VONotification)notificationMap.get(key);
            
            if(notification == null)
            {
               notification = new VONotification();
               notification.setSubject(rs.getString("NotificationName"));
               notification.setStatus(rs.getString("NotificationTiming"));
               notification.setChannel(rs.getString("NotificationType"));
               notification.setCreatedAt(rs.getString("XMLData"));
               notification.setPriority(rs.getString("AttachLog"));
               notification.setSender(rs.getString("TargetType"));
               notification.setNotificationUid(notificationUid);
               
               notificationMap.put(key, notification);
               
            }
         }
         else
         {  	
	                
	           String destinationUid = rs.getString("DestinationUID");
	
	           // Left-join rows with no active list have a null DestinationUID and are skipped, so
	           // notifications of types other than H and X are loaded only when they have a
	           // destination.
	           if(destinationUid == null)continue;// left join has null record with Notificationlist table
	                 
	           VONotificationList notificationlist = new VONotificationList();
	            
	           notificationlist.setOwnerUid(destinationUid);
	           notificationlist.setListUid(notificationUid);
	           notificationlist.setListName(rs.getString("DestinationType"));
	           notificationlist.setMediaType(rs.getString("Activate"));
	           
	           // A key seen earlier, even in the other query pass, only gains a destination; its
	           // definition is not replaced.
	           List list = (List)recipientMap.get(key);
	           
	           if(list == null)
	           {
	        	   	list = new ArrayList();
	        	   	
	        	    notification = new VONotification();
		            notification.setSubject(rs.getString("NotificationName"));
		            notification.setStatus(rs.getString("NotificationTiming"));
		            notification.setChannel(rs.getString("NotificationType"));
		            notification.setCreatedAt(rs.getString("XMLData"));
		            notification.setPriority(rs.getString("AttachLog"));
		            notification.setSender(rs.getString("TargetType"));
		            notification.setNotificationUid(notificationUid);
		            
		            notificationMap.put(key, notification);
		            recipientMap.put(key, list);   
	           }
	           
	           list.add(notificationlist);               	            
         }
	}
   }
   
   /**
    * M means email, and B means both email and SMS.
    */
   private boolean isEmailType(String notificationType)
   {
	   if("M".equals(notificationType) || "B".equals(notificationType))
       {
		   return true;
       }
	   return false;
   }
   
   /**
    * S means SMS; B is shared with isEmailType.
    */
   private boolean isSmsType(String notificationType)
   {
	   if("S".equals(notificationType) || "B".equals(notificationType))
       {
		   return true;
       }
	   return false;
   }
   
   private boolean isHTTPType(String notificationType)
   {
	   if("H".equals(notificationType))
       {
		   return true;
       }
	   return false;
   }
   
   private boolean isExCommandType(String notificationType)
   {
	   if("X".equals(notificationType))
       {
		   return true;
       }
	   return false;
   }
   
   /**
    * Matches a notification's timing code against the event status, ignoring case. Codes B, S, E,
    * T, W, X, V and R each fire only on the same status code. C fires on S or E, and O is compared
    * with the literal O. N fires on S, E or T, and only when hasFutureWorkingCalendar returns
    * false.
    */
   private boolean isTimingDue(String notificationTiming, String status, String taskUid)
   {
	   boolean isDue = false;
	   if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeC)
               && status.equalsIgnoreCase(NotificationTiming.codeS))
	   {
		   isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeC)
               && status.equalsIgnoreCase(NotificationTiming.codeE))
	   {
		   isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeB)
               && status.equalsIgnoreCase(NotificationTiming.codeB))
	   {
		   isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeS)
               && status.equalsIgnoreCase(NotificationTiming.codeS))
	   {
		   isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeE)
               && status.equalsIgnoreCase(NotificationTiming.codeE))
	   {
		   isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeT)
               && status.equalsIgnoreCase(NotificationTiming.codeT))
	   {
		   isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeW)
               && status.equalsIgnoreCase(NotificationTiming.codeW))
	   {
		   isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeX)
                 && status.equalsIgnoreCase(NotificationTiming.codeX))
	   {
	       isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeV)
                 && status.equalsIgnoreCase(NotificationTiming.codeV))
	   {
	       isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeR)
                 && status.equalsIgnoreCase(NotificationTiming.codeR))
	   {
	       isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeO)
                 && "O".equalsIgnoreCase(status))
	   {
		   isDue = true;
	   }
         else if (notificationTiming.equalsIgnoreCase(NotificationTiming.codeN)
        	        && (status.equalsIgnoreCase(NotificationTiming.codeS)
                    || status.equalsIgnoreCase(NotificationTiming.codeE) || status.equalsIgnoreCase(NotificationTiming.codeT)))
        {
	         if (!hasFutureWorkingCalendar(taskUid))
                isDue = true;
        }
		return isDue;
   }

   /**
    * Decides whether the task's working calendar still lists a day after today. The union finds
    * the calendar through the job's or flow's frequency, or through jobexecution when the
    * frequency uid is blank. With no calendar rows at all, including after a query error, it
    * returns true, which keeps timing N from firing.
    */
   private boolean hasFutureWorkingCalendar(String taskUid)
   {
      taskUid = sqlLiteral(taskUid);
      boolean hasWC = false;
      boolean result = false;
      ResultSet rs = null;
      JDBCAccess dbAccess = acquireConnection();
      Calendar now = Calendar.getInstance();
      try
      {
         String lsQuery = 
				"SELECT wcl.* FROM ("
				+ " SELECT wc.* FROM task t "
				+ " INNER JOIN job j ON (j.jobuid = t.jobandflowuid AND t.taskuid = '"
				+ taskUid
				+ "')"
				+ " INNER JOIN frequency f ON f.frequencyuid = j.frequencyuid "
				+ " INNER JOIN workingcalendar wc ON wc.wcalendaruid = f.wcalendaruid "
				+ " UNION"
				+ " SELECT wc.* FROM task t "
				+ " INNER JOIN job j ON (j.jobuid = t.jobandflowuid AND TRIM(j.frequencyuid) = '' AND t.taskuid = '"
				+ taskUid + "')"
				+ " INNER JOIN jobexecution je ON je.jobuid = j.jobuid "
				+ " INNER JOIN workingcalendar wc ON wc.wcalendaruid = je.wcalendaruid "
				+ " UNION"
				+ " SELECT wc.* FROM task t "
				+ " INNER JOIN jobflow jf ON (jf.jobflowuid = t.jobandflowuid AND t.taskuid = '"
				+ taskUid + "')"
				+ " INNER JOIN frequency f ON f.frequencyuid = jf.frequencyuid "
				+ " INNER JOIN workingcalendar wc ON wc.wcalendaruid = f.wcalendaruid "
				+ " UNION"
				+ " SELECT wc.* from task t " 
				+ " INNER JOIN jobflow jf ON (jf.jobflowuid = t.jobandflowuid AND trim(jf.frequencyuid) = '' AND t.taskuid = '"
				+ taskUid
				+ "')"
				+ " INNER JOIN jobexecution je ON je.jobuid = jf.jobflowuid "
				+ " INNER JOIN workingcalendar wc ON wc.wcalendaruid = je.wcalendaruid) AS twc "
				+ " LEFT JOIN workingcalendarlist wcl ON wcl.wcalendaruid = twc.wcalendaruid";
         rs = dbAccess.executeQuery(lsQuery);
         while (rs.next())
         {
            hasWC = true;
            int yearnum = rs.getInt("yearnum");
            int monthnum = rs.getInt("monthnum");
            int daynum = rs.getInt("daynum");
            // Calendar.MONTH is zero-based, hence the +1. Only days strictly after today count: in
            // the current year, month 6 day 3 counts when today is month 6 day 2, but today itself
            // does not. Calendar rows with no list entry read yearnum as 0 and never count.
            if (yearnum > now.get(Calendar.YEAR)
                  || (yearnum == now.get(Calendar.YEAR) && monthnum > now.get(Calendar.MONTH) + 1)
                  || (yearnum == now.get(Calendar.YEAR)
                        && monthnum == now.get(Calendar.MONTH) + 1 && daynum > now.get(Calendar.DAY_OF_MONTH)))
            {
               result = true;
               break;
            }
         }
      }
      catch (SQLException e)
      {
         JCSLog.log(getClass(), e);
      }
      finally
      {
         try
         {
            if (rs != null)
               rs.close();
         }
         catch (SQLException e)
         {
         }
         ConnectionPool.getInstance().release(getClass(), dbAccess);
      }
      if (hasWC)
      {
         return result;
      }
      else
      {
         return true;
      }
   }
   
	/**
	 * Fills subject and content from the notification's XML parameters, or from the configured
	 * templates when those are missing or empty, then writes a .msg file. An empty recipient set
	 * only logs. status receives userUid and appears only in the log; status2 is the timing code
	 * and goes into the timing element.
	 */
	private void sendEmailNotice(String targetUid, String status, Set recipients,
			String status2, String taskUid, String taskType, int runningCount, String attachLog, Map variableMap, String parameters) 
	{
		XMLDataUtility xmlu = new XMLDataUtility();
		// parameters is the XMLData text stored on the notification as createdAt; subject,
		// content, domain and mechanisms are read from it.
		Map parameterMap = xmlu.toMap(parameters);
		
		String subject = (String) parameterMap.get("subject");
		subject = fillTemplate(((subject !=null && !subject.isEmpty())? subject : subjectTemplate), variableMap);

		String content = (String) parameterMap.get("content");
		content = fillTemplate(
				((content != null && !content.isEmpty() ) ? content : contentTemplate),
				variableMap);
		
		String domain = (String) parameterMap.get("domain");
		String mechanisms = (String) parameterMap.get("mechanisms");

		if (!recipients.isEmpty()) 
		{
    	    String sendTo = "";
    	  
    	    Iterator it = recipients.iterator();
            
            while (it.hasNext())
            {
                sendTo += ((sendTo.length() == 0) ? "" : " ") + (String) it.next();
            }
            
            JCSLog.log(4, this.getClass(), "Category[" + status + "] and TargetUID[" + targetUid + "] returned email recipient[" + sendTo + 
           		 "] at " + status2 + ".");
			writeEmailMessage(targetUid, recipients, subject, content, status2, taskUid, taskType, runningCount, attachLog, domain, mechanisms);
		} 
		else 
		{
			JCSLog.log(4, this.getClass(), "Category[" + status + "] and TargetUID[" + targetUid + "] returned no notification email recipient at " + status2 + ".");
		}
	}
	
	/**
	 * Uses the same template choice as sendEmailNotice. The mobiles are comma-joined, and only the
	 * filled content reaches the .sms file; the subject is computed but not written.
	 */
	private void sendSmsNotice(String targetUid, String status, Set recipients,
			String status2, String taskUid, Map variableMap, String parameters) 
	{
		XMLDataUtility xmlu = new XMLDataUtility();
		Map parameterMap = xmlu.toMap(parameters);
		
		String subject = (String) parameterMap.get("subject");
		subject = fillTemplate(((subject !=null && !subject.isEmpty())? subject : subjectTemplate), variableMap);

		String content = (String) parameterMap.get("content");
		content = fillTemplate(
				((content != null && !content.isEmpty() ) ? content : contentTemplate),
				variableMap);

		if (recipients.size() > 0) 
		{
    	    String sendTo = "";
            
            Iterator it = recipients.iterator();
            
            while (it.hasNext())
            { 
                sendTo += "," + (String) it.next();
            }
            if(sendTo.startsWith(",")){sendTo = sendTo.substring(1, sendTo.length());}
            JCSLog.log(4, this.getClass(), "Category[" + status + "] and TargetUID[" + targetUid + "] returned sms recipient[" + sendTo + 
           		  "] at " + status2 + ".");
			writeSmsMessage(targetUid, taskUid, sendTo, content);
		} 
		else 
		{
			JCSLog.log(4, this.getClass(), "Category[" + status + "] and TargetUID[" + targetUid + "] returned no notification sms recipient at " + status2 + ".");
		}
	}
	
	/**
	 * Builds the HTTP request description from the XML parameters. A blank urlLine means no file.
	 * Otherwise the URL, every head, cookie and body value, and the httpBody text are
	 * template-filled, while encode, httpMethod and contentType are copied as given.
	 */
	private void sendHttpNotice(String targetUid, String status, String statusCode,
			String taskUid, String taskType, Map variableMap, String parameters) 
	{
		XMLDataUtility xmlu = new XMLDataUtility();
		Map parameterMap = xmlu.toMap(parameters);
		
		Map msgMap = new HashMap();
		
		String requestURL = ((String) parameterMap.get("urlLine")) ;
		String head = "";
		String body = "";
		String cookie = "";
		
		if(StringUtils.isNotBlank(requestURL))
		{
			Map msgHttpContent = new HashMap();
			Map msgCookie = new HashMap();
			Map msgHead   = new HashMap();
			Map msgBody   = new HashMap();
					
			
			msgMap.put("urlLine", fillTemplate(requestURL, variableMap));
			
			msgMap.put("encode", parameterMap.get("encode"));
			msgMap.put("httpMethod", parameterMap.get("httpMethod"));
			msgMap.put("contentType", parameterMap.get("contentType"));
			msgMap.put("timeOut", "3000");
			
			Map nullMap = new HashMap();
			msgMap.put("proxy", nullMap);
			
			head = (String) parameterMap.get("head");
			cookie = (String) parameterMap.get("cookie");
			body   = (String) parameterMap.get("body");
			
			XMLDataUtility xmlHead 		  = new XMLDataUtility();
			// head, cookie and body are themselves XML strings parsed into maps; keys stay as
			// written and only values are filled.
			Map headmap 		  =(Map)xmlHead.toMap(head);
			
			if(MapUtils.isNotEmpty(headmap))
			{	
				Iterator headit = headmap.entrySet().iterator();
				while (headit.hasNext()) 
				{
					Map.Entry entry = (Map.Entry) headit.next();
					String headvalue=(String)entry.getValue();
					
					headvalue=fillTemplate(headvalue, variableMap);
					
					msgHead.put(entry.getKey(), headvalue);
				}	
			}	
			
			msgMap.put("head", msgHead);
			
			XMLDataUtility xmlCookie 		  = new XMLDataUtility();
			Map cookiemap 		  =(Map)xmlCookie.toMap(cookie);
			
			if(MapUtils.isNotEmpty(cookiemap))
			{	
				Iterator cookit = cookiemap.entrySet().iterator();
				while (cookit.hasNext()) 
				{
					Map.Entry entry = (Map.Entry) cookit.next();
					String cookvale=(String)entry.getValue();
					
					cookvale=fillTemplate(cookvale, variableMap);
					
					msgCookie.put(entry.getKey(), cookvale);
				}	
			}
			
			msgMap.put("cookie", msgCookie);
				
			
			XMLDataUtility xmlBody 		  = new XMLDataUtility();
			Map bodymap 		  =(Map)xmlBody.toMap(body);
			
			if(MapUtils.isNotEmpty(bodymap))
			{	
				Iterator bodit = bodymap.entrySet().iterator();
				while (bodit.hasNext()) 
				{
					Map.Entry entry = (Map.Entry) bodit.next();
					String bodvale=(String)entry.getValue();
					
					bodvale=fillTemplate(bodvale, variableMap);
					
					msgBody.put(entry.getKey(), bodvale);
				}
			}
			
			msgMap.put("body", msgBody);
			
			// httpBody is wrapped in a one-entry map so that writeHttpMessage can serialize it the
			// same way as the other sections.
			msgHttpContent.put("httpBody", fillTemplate((String) parameterMap.get("httpBody"), variableMap));
			msgMap.put("httpBody", msgHttpContent);
			
			JCSLog.log(4, this.getClass(), "Category[" + status + "] and TargetUID[" + targetUid + "] returned HTTP "
				 + " at " + statusCode + ".");
			
			writeHttpMessage(targetUid, taskUid, msgMap);
		} 
		else 
		{
			JCSLog.log(4, this.getClass(), "Category[" + status + "] and TargetUID[" + targetUid + "] returned no notification HTTP recipient at " + statusCode + ".");
		}
	}
	
	/**
	 * The command line from the XML parameters is filled first and is written only when the filled
	 * text is not blank.
	 */
	private void sendExCommandNotice(String targetUid, String status, String statusCode,
			String taskUid, String taskType, Map variableMap, String parameters) {
		XMLDataUtility xmlu = new XMLDataUtility();
		Map parameterMap = xmlu.toMap(parameters);
		
		String cmdline = fillTemplate(
				((String) parameterMap.get("cmdLine")),
				variableMap);
		
		if(StringUtils.isNotBlank(cmdline))
		{
			JCSLog.log(4, this.getClass(), "Category[" + status + "] and TargetUID[" + targetUid + "] returned ExCommand "
				 + " at " + statusCode + ".");
			
			writeExCommandMessage(targetUid, taskUid, cmdline);
		} 
		else 
		{
			JCSLog.log(4, this.getClass(), "Category[" + status + "] and TargetUID[" + targetUid + "] returned no notification ExCommand recipient at " + statusCode + ".");
		}
	}
   
   /**
    * Doubles each single quote, so it's becomes it''s inside a quoted SQL literal; null stays
    * null.
    */
   private static String sqlLiteral(String value)
   {
      return (value == null) ? null : value.replace("'", "''");
   }
   
   /**
    * Retries without limit. An unconnected access goes back to the pool and the thread waits 2
    * seconds before asking again, so the caller blocks until a connected access is available. An
    * interrupt is logged and the loop continues.
    */
   private JDBCAccess acquireConnection()
   {
      JDBCAccess dbAccess = null;
      while (true)
      {
         dbAccess = ConnectionPool.getInstance().getConnection(getClass());
         if (dbAccess.isConnected())
         {
            break;
         }
         ConnectionPool.getInstance().release(getClass(), dbAccess);
         try
         {
            Thread.sleep(2000);
         }
         catch (InterruptedException e)
         {
            JCSLog.log(2, getClass(), "Interrupted.");
         }
      }
      return dbAccess;
   }

   // The names the job and flow workers use.
   public static NoticeManager getManager(String pluginAndJobUid, String userUid, String targetUid)
   {
      // Same as createAndLoad; forJob below does the same.
      return createAndLoad(pluginAndJobUid, userUid, targetUid);
   }

   public static NoticeManager forJob(String pluginAndJobUid, String userUid, String targetUid)
   {
      return createAndLoad(pluginAndJobUid, userUid, targetUid);
   }

   /**
    * Start notice for a flow, sent with status B as notifyJobFlowEvent does.
    */
   public void notifyStart(VOJobFlow jobFlow, String jobStatus, Map variableMap)
   {
      notifyJobFlowEvent(jobFlow, jobStatus, variableMap);
   }

   /**
    * End notice for a flow; status is matched against timings and status2 is used as the task uid.
    */
   public void notifyEnd(VOJobFlow jobFlow, String status, String status2, int runningCount, Map variableMap)
   {
      notifyJobFlow(jobFlow, status, status2, runningCount, variableMap);
   }

   /**
    * Passes all arguments on to notifyTaskOverTime unchanged.
    */
   public void sendOvertimeNotice(String targetUid, String taskUid, Map variableMap, String checkTaskStatus, String taskStatusMinutes)
   {
      notifyTaskOverTime(targetUid, taskUid, variableMap, checkTaskStatus, taskStatusMinutes);
   }
}
