/*
 * Collects a snapshot of scheduler server state into one bean that Dump serializes to JSON. Server
 * status comes from asking the server itself over its command channel. A business, category and
 * job tree is built from the data store. Tasks are enriched with agent UIDs read from the
 * taskjoblog table. Most setters take live manager collections and convert them into Dump* view
 * objects or lists of task UIDs, and Jackson reads the result through the getters. Many setters
 * append to the field's list instead of replacing it, so filling the same instance twice
 * duplicates entries.
 */
package com.lanmeren.jcs.server.dump;

import com.lanmeren.jcs.server.communication.ServerCommunication;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.JDBCConnectionFactory;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobCategory;
import com.lanmeren.jcs.server.utility.AliasUtility;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.worker.JCSAgent;
import com.lanmeren.jcs.server.worker.JCSVirtualAgent;
import com.lanmeren.jcs.server.worker.TaskBaseObject;
import com.lanmeren.jcs.server.worker.mutex.MutexController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

public class DumpInfo extends ServerCommunication{
	
	/**
	 * Filled from the parsed status reply, or holds a single error entry when the server address,
	 * port or reply is unusable.
	 */
	private Map serverStatus = new HashMap();
	/**
	 * One DumpBusiness per business entity, each holding its categories and their jobs.
	 */
	private List jobRelationList = new ArrayList();
	private List waitingQueue = new ArrayList();
	private List waitingSleepList = new ArrayList();
	private List runningQueue = new ArrayList();
	private List runningSleepList = new ArrayList();
	private Set dependencyPendingTaskSet = new HashSet();
	/**
	 * One DumpTaskBaseObject per task in the task map, each carrying an agent UID looked up in the
	 * database.
	 */
	private List taskList = new ArrayList();
	private List allMutexList = new ArrayList();
	private List agentList = new ArrayList();
	private List virtualAgentList = new ArrayList();
	
	public Map getServerStatus() {
		return serverStatus;
	}
	/**
	 * Sends the serverstatus2 command through the inherited sendCommand to the configured address
	 * and TCP port. It parses the XML reply into a flat map, then rewrites raw values into
	 * readable text. The reply strings "I/O Error" and "Unknown Host" count as failures. A missing
	 * address or port, or a failed reply, leaves only an error entry.
	 */
	public void setServerStatus() {
		
		String method = "serverstatus2";
		JCSLog.log(3, getClass(), "dump server status start.");
		String jcsServer = PropertyReader.getProperty("{SERVER.IP}");
		String jcsPort = PropertyReader.getProperty("{SERVER.TCP}");
		String strXml = "";
		 
		if(jcsServer != null) {
			
			if(jcsPort != null) {
				
				// A non-numeric port property makes Integer.valueOf throw NumberFormatException
				// out of this method.
				strXml = sendCommand(jcsServer, Integer.valueOf(jcsPort), method);
				
				if(!strXml.equals("I/O Error") && !strXml.equals("Unknown Host")) {
					
					XMLDataUtility xmlUtl = new XMLDataUtility();
					serverStatus = xmlUtl.parseToMap(strXml);
					
					String tmpTime = "";
					Date convertTime = new Date();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					
					// servertime arrives as epoch milliseconds and is replaced by the matching
					// local time formatted as yyyy/MM/dd HH:mm:ss.
					if(serverStatus.containsKey("servertime")) {
						
						long longtime = Long.valueOf((String)serverStatus.get("servertime")).longValue();
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(longtime);
						if(calendar != null) {
							convertTime = calendar.getTime();
						}
						
						tmpTime = simpleDateFormat.format(convertTime);
						serverStatus.replace("servertime", tmpTime);
					}
					
					if(serverStatus.containsKey("startuptime")) {
						
						long longStartup = Long.valueOf((String)serverStatus.get("startuptime")).longValue();
						Calendar calendarStartup = new GregorianCalendar();
						calendarStartup.setTimeInMillis(longStartup);
						
						// Uptime is the current time minus startup. Days are whole blocks of
						// 86,400,000 ms, and the remainder is split into whole minutes and
						// leftover seconds, so hours are folded into minutes. For example, a diff
						// of 90,061,000 ms gives 1 day and 3,661,000 ms left, which is 61 minutes
						// and 1 second.
						long diff = Calendar.getInstance().getTimeInMillis() - calendarStartup.getTimeInMillis();
						long diffDay = diff / (86400 * 1000);
						long diffHour = (diff % (86400 * 1000)) / (60 * 1000);
						long diffMin = ((diff % (86400 * 1000)) % (60 * 1000)) / 1000;
						
						serverStatus.replace("startuptime", diffDay + " day(s) " + diffHour + " minute(s) " + diffMin + " second(s)");
					}
					
					if(serverStatus.containsKey("usedmemory")) {
						
						long lngUsedMemory = 0;
						
						try {
							lngUsedMemory = Long.parseLong((String)serverStatus.get("usedmemory"));
							// Divided by 1000 and suffixed with k, so "2048000" becomes "2048k";
							// an unparsable value becomes "0k".
							lngUsedMemory = lngUsedMemory / 1000;
						}
						catch (NumberFormatException e) {
							// keep 0
						}
						serverStatus.replace("usedmemory", lngUsedMemory +"k");
					}
					
					if(serverStatus.containsKey("freememory")) {
						
						long lngFreeMemory = 0;
						
						try {
							lngFreeMemory = Long.parseLong((String)serverStatus.get("freememory"));
							lngFreeMemory = lngFreeMemory / 1000;
						}
						catch (NumberFormatException e) {
							// keep 0
						}
						
						serverStatus.replace("freememory", lngFreeMemory + "k");
					}
					
					if(serverStatus.containsKey("standbytakeover")) {
						
						String strStandbyTakeover = (String)serverStatus.get("standbytakeover");
						// Only the value "1" maps to takeover; any other text maps to standby.
						strStandbyTakeover = strStandbyTakeover.equalsIgnoreCase("1") ? "takeover" : "standby";
						
						serverStatus.replace("standbytakeover", strStandbyTakeover);
					}
					JCSLog.log(3, getClass(), "dump server status finish.");
				}
				else {
					serverStatus.put("error", "Unable to get JCSServer status, " + strXml);
				}
			} 
			else {
				serverStatus.put("error", "Error - The server port is not specified");
			}
		} 
		else {
			serverStatus.put("error", "Error - The server ip is not specified");
		}
	}
	public List getJobRelationList() {
		return jobRelationList;
	}
	/**
	 * Builds the business, category and job tree. For each job, aliases are resolved first, then
	 * its category is looked up. From the VOJobCategory, owner is used as the business UID, remark
	 * as the business name and description as the activate text. A DumpBusiness or DumpCategory is
	 * created the first time its UID is seen.
	 */
	public void setJobRelationList() {
		
		JCSLog.log(3, getClass(), "dump JobRelation start.");
		DataStoreSingleton dataStoreSingleton = DataStoreSingleton.getInstance();
		// tObj is a separate HashMap, so removing from it leaves categoryMap intact; after the job
		// loop it holds only categories that no job referenced.
		Map tObj = new HashMap();
		tObj.putAll(dataStoreSingleton.getJobCategoryMapCopy());
		Map categoryMap = dataStoreSingleton.getJobCategoryMapCopy();
		List rs = dataStoreSingleton.getJobs();
		Map busienssCateMap = new HashMap();
		AliasUtility aliasUtility = new AliasUtility();
		VOJob voJobAliased = null;
		
		for(int i = 0; i < rs.size(); i++) {
			
			VOJob voJob = (VOJob) rs.get(i);
			voJobAliased = aliasUtility.resolveJobAliases(voJob, voJob.getAliasKey());
			String jobUid = voJobAliased.getJobUid();
			String jobName = voJobAliased.getJobName();
			String jobActivate = voJobAliased.getActivate();
			String categoryUUID = voJobAliased.getCategoryUid();
			String aliasKey = voJobAliased.getAliasKey();
			String agUid = voJobAliased.getAgentUid();
			long depTime = voJobAliased.getDepTime();
			
			String categoryName = "";
			String businessEntityUID = "";
			String businessEntityName = "";
			String categoryActivate = "";
			
			// A job whose category UID is not in the map is left out of the tree entirely.
			if(categoryMap.containsKey(categoryUUID)) {
				
				VOJobCategory voJobCategory = (VOJobCategory)categoryMap.get(categoryUUID);
				categoryName = voJobCategory.getCategoryName();
				businessEntityUID = voJobCategory.getOwner();
				businessEntityName = voJobCategory.getRemark();
				categoryActivate = voJobCategory.getDescription();
				
				// The removal happens before the owner check. A category whose jobs all lack an
				// owner is therefore also absent from the job-less pass, and never appears at all.
				if(tObj.containsKey(categoryUUID)) {
					tObj.remove(categoryUUID);
				}
				
				if(businessEntityUID != null && !businessEntityUID.isEmpty() && 
						categoryUUID != null && !categoryUUID.isEmpty()) {
					
					if (busienssCateMap.containsKey(businessEntityUID)) {
						
						DumpBusiness dumpBusiness = (DumpBusiness) busienssCateMap.get(businessEntityUID);
						Map businessCaMap = dumpBusiness.getCategoryMap();
						
						// The business's category map stops a second DumpCategory being made for
						// the same UID; later jobs of that category are appended to the first one.
						if(businessCaMap.containsKey(categoryUUID)) {
							
							DumpCategory dumpCateObj = (DumpCategory) businessCaMap.get(categoryUUID);
							DumpJob jobObj = new DumpJob();
							jobObj.setJobUID(jobUid);
							jobObj.setJobName(jobName);
							jobObj.setActivate(jobActivate);
							jobObj.setAgUid(agUid);
							jobObj.setDepTime(depTime);
							dumpCateObj.setJobList(jobObj);
						}
						else {
							
							DumpJob jobObj = new DumpJob();
							jobObj.setJobUID(jobUid);
							jobObj.setJobName(jobName);
							jobObj.setActivate(jobActivate);
							jobObj.setAgUid(agUid);
							jobObj.setDepTime(depTime);
									
							DumpCategory dumpCategory = new DumpCategory();
							dumpCategory.setCateUID(categoryUUID);
							dumpCategory.setCateName(categoryName);
							dumpCategory.setAct(categoryActivate);
							dumpCategory.setJobList(jobObj);
							
							dumpBusiness.setCateList(dumpCategory);
						}
					}
					else {
						
						DumpJob jobObj = new DumpJob();
						jobObj.setJobUID(jobUid);
						jobObj.setJobName(jobName);
						jobObj.setActivate(jobActivate);
						jobObj.setAgUid(agUid);
						jobObj.setDepTime(depTime);
								
						DumpCategory dumpCategory = new DumpCategory();
						dumpCategory.setCateUID(categoryUUID);
						dumpCategory.setCateName(categoryName);
						dumpCategory.setAct(categoryActivate);
						dumpCategory.setJobList(jobObj);
						
						DumpBusiness dumpBusiness = new DumpBusiness();
						dumpBusiness.setbEUID(businessEntityUID);
						dumpBusiness.setbEName(businessEntityName);
						dumpBusiness.setCateList(dumpCategory);
						busienssCateMap.put(businessEntityUID, dumpBusiness);
					}
				}
			}
		}
		
		// Adds the categories that have no jobs as empty DumpCategory entries, under an existing
		// business or a new one. The owner is not checked for null or empty here, so such a
		// category is grouped under whatever owner value it has, including a null key.
		for (Iterator iterator = tObj.values().iterator(); iterator.hasNext();) {
			
			VOJobCategory voJobCategory = (VOJobCategory) iterator.next();
			String voJobCategoryBusinessEntity = voJobCategory.getOwner();
			String voJobCategoryUID = voJobCategory.getCategoryUid();
			
			if(busienssCateMap.containsKey(voJobCategoryBusinessEntity)) {
				
				DumpBusiness existBusiness = (DumpBusiness) busienssCateMap.get(voJobCategoryBusinessEntity);
				DumpCategory dumpCategory = new DumpCategory();
				dumpCategory.setCateUID(voJobCategoryUID);
				dumpCategory.setCateName(voJobCategory.getCategoryName());
				dumpCategory.setAct(voJobCategory.getDescription());
				existBusiness.setCateList(dumpCategory);
			}
			else {
				
				DumpCategory dumpCategory = new DumpCategory();
				dumpCategory.setCateUID(voJobCategoryUID);
				dumpCategory.setCateName(voJobCategory.getCategoryName());
				dumpCategory.setAct(voJobCategory.getDescription());
						
				DumpBusiness dumpBusiness = new DumpBusiness();
				dumpBusiness.setbEUID(voJobCategoryBusinessEntity);
				dumpBusiness.setbEName(voJobCategory.getRemark());
				dumpBusiness.setCateList(dumpCategory);
				busienssCateMap.put(voJobCategoryBusinessEntity, dumpBusiness);
			}
		}
		
		// Business order in the list follows HashMap iteration order, not the order of jobs or
		// insertion.
		jobRelationList.addAll(busienssCateMap.values());
		JCSLog.log(3, getClass(), "dump JobRelation finish.");
		
	}
	public List getAllMutexList() {
		return allMutexList;
	}
	/**
	 * Converts each controller into a DumpMutexController and appends it. The controller's name
	 * goes to uid, type to name and description to activate. Waiting and running tasks become the
	 * wait and sleep queues as task UID lists. A controller with no current task gets an empty
	 * taken task UID.
	 */
	public void setAllMutexList(List allMutexList) {
		
		List<MutexController> mutexList = allMutexList;
		
		for(int i = 0; i < mutexList.size(); i++) {
			
			MutexController controller = mutexList.get(i);
			DumpMutexController tmpController = new DumpMutexController();
			
			tmpController.setUid(controller.getName());				
			tmpController.setName(controller.getType());				
			tmpController.setActivate(controller.getDescription());	
			tmpController.setJobSet(controller.getJobs());			
			tmpController.setWaitQueue(parseQueueToStringList(controller.getWaitingTasks()));		
			tmpController.setSleepQueue(parseQueueToStringList(controller.getRunningTasks()));	
			tmpController.setJTaken(controller.isLocked());			
			if (controller.getCurrentTask() == null) {					
				tmpController.setTakenTuid("");
			} 
			else {
				tmpController.setTakenTuid(controller.getCurrentTask().getTaskUid());
			}
			
			this.allMutexList.add(tmpController);
		}
	}
	public List getWaitingQueue() {
		return waitingQueue;
	}
	/**
	 * Replaces the list with the queue's task UIDs, in the queue iterator's order.
	 */
	public void setWaitingQueue(PriorityBlockingQueue waitingQueue) {
		this.waitingQueue = parseQueueToStringList(waitingQueue);
	}
	public List getWaitingSleepList() {
		return waitingSleepList;
	}
	public void setWaitingSleepList(List waitingSleepList) {
		// Copies the elements into the field's own list. setRunningSleepList and
		// setDependencyPendingTaskSet below instead store the collection object passed in.
		this.waitingSleepList.addAll(waitingSleepList);
	}
	public List getRunningQueue() {
		return runningQueue;
	}
	public void setRunningQueue(Queue runningQeue) {
		this.runningQueue.addAll(runningQeue);
	}
	public List getRunningSleepList() {
		return runningSleepList;
	}
	public void setRunningSleepList(List runningSleepList) {
		this.runningSleepList = runningSleepList;
	}
	public Set getDependencyPendingTaskSet() {
		return dependencyPendingTaskSet;
	}
	public void setDependencyPendingTaskSet(Set dependencyPendingTaskSet) {
		this.dependencyPendingTaskSet = dependencyPendingTaskSet;
	}
	
	public List getTaskList() {
		return taskList;
	}
	/**
	 * Opens a connection under the DumpTaskAgent data source name. For each task in the map, it
	 * copies the task's fields into a new DumpTaskBaseObject, then looks up the agent UID in
	 * taskjoblog by task UID. The connection is closed in finally, even when the loop fails.
	 */
	public void setTaskList(Map taskMap) {
		
		JDBCConnectionFactory jDBCConnectionFactory = new JDBCConnectionFactory();
		JDBCAccess jDBCAccess = jDBCConnectionFactory.getDataAccess();
		jDBCAccess.setDataSourceName("DumpTaskAgent");
		PreparedStatement ps = null;
		ResultSet rs = null;
		String aguid = "";
		
		jDBCAccess.isConnected();
		
		Connection con = jDBCAccess.getConnection();
		try {
			for(Iterator iterator = taskMap.values().iterator(); iterator.hasNext();) {
				
				TaskBaseObject taskBaseObject = (TaskBaseObject) iterator.next();
				DumpTaskBaseObject dumpTaskBaseObject = new DumpTaskBaseObject();	
				
				dumpTaskBaseObject.setTuid(taskBaseObject.getTaskUid());
				// Fields are copied one by one; which getter feeds each dump field is set by this
				// mapping, not by matching names.
				dumpTaskBaseObject.setMutUID(taskBaseObject.getEnabledFlag());
				dumpTaskBaseObject.setPriority(taskBaseObject.getPriority());
				dumpTaskBaseObject.setType(taskBaseObject.getJobType());
				dumpTaskBaseObject.setJobUid(taskBaseObject.getJobAndFlowUid());
				dumpTaskBaseObject.setMutAct(taskBaseObject.isWaiting());
				dumpTaskBaseObject.setMutJobAct(taskBaseObject.isRestartable());
				dumpTaskBaseObject.setInMutQueue(taskBaseObject.isSkipped());
				dumpTaskBaseObject.setFrequUID(taskBaseObject.getUserComment());
				dumpTaskBaseObject.setDstr(taskBaseObject.getActiveFlag());
				dumpTaskBaseObject.setUpstrUID(taskBaseObject.getMessageText());					
				dumpTaskBaseObject.setUpstrSta(taskBaseObject.getStatusCode());
				dumpTaskBaseObject.setRefJUID(taskBaseObject.getInputPath());
				dumpTaskBaseObject.setConJob(taskBaseObject.getPhaseCode());
				dumpTaskBaseObject.setfTUID(taskBaseObject.getErrorText());
				dumpTaskBaseObject.setfUID(taskBaseObject.getSummary());
				dumpTaskBaseObject.setfLevel(taskBaseObject.getQueueIndex());
				dumpTaskBaseObject.setFlowDep(taskBaseObject.isEnabledState());
				
				dumpTaskBaseObject.setjSta(taskBaseObject.getJcsStatus());
				dumpTaskBaseObject.settSta(taskBaseObject.getTaskStatus());			
				dumpTaskBaseObject.setReason(taskBaseObject.getTaskMessage());
				dumpTaskBaseObject.setUseVA(taskBaseObject.isCancelRequested());
				dumpTaskBaseObject.setVaUid(taskBaseObject.getLabel());
				dumpTaskBaseObject.setDoName(taskBaseObject.agentHost);
				dumpTaskBaseObject.setTxDate(taskBaseObject.getHostName());			
				dumpTaskBaseObject.settDate(taskBaseObject.getScheduledDate());
				dumpTaskBaseObject.settTime(taskBaseObject.getScheduledTime());
				dumpTaskBaseObject.setDepFail(taskBaseObject.expired);
				dumpTaskBaseObject.setDepTime(taskBaseObject.getQueueTime());
				dumpTaskBaseObject.setfDepJobUid(taskBaseObject.getOwnerTag());		
				dumpTaskBaseObject.setDepInSTime(taskBaseObject.getLastTouchMillis());
				
				//query agent uid from DB
				try {
					
					// Closing the previous task's result set and statement before preparing the
					// next keeps only one statement open at a time; the last pair is closed in
					// finally.
					if(rs != null) {
						rs.close();
					}
					if(ps != null) {
						ps.close();
					}
					ps = con.prepareStatement("SELECT AgentUID FROM taskjoblog WHERE TaskUID = ?");
					ps.setString(1, taskBaseObject.getTaskUid());
					rs = ps.executeQuery();
					
					// Only the first matching row is used. With no row, or on an SQL error, the
					// agent UID is set to empty and the task is still added.
					if (rs.next()) {
						
						aguid = rs.getString(1);
						dumpTaskBaseObject.setAgUid(aguid);
					}
					else {
						dumpTaskBaseObject.setAgUid("");
					}
				} 
				catch (SQLException e) {
					dumpTaskBaseObject.setAgUid("");
					JCSLog.log(getClass(), e);
				}
				
				taskList.add(dumpTaskBaseObject);
			}
		}
		finally {
			try {
				if(ps != null) {
					ps.close();
				}
				
				if(rs != null) {
					rs.close();
				}
			} 
			catch (SQLException e) {
				JCSLog.log(getClass(), e);
			}
			// Runs whatever happened in the loop; an exception other than SQLException still
			// propagates after the connection is closed.
			jDBCAccess.closeConnection();
		}
	}
	public List getAgentList() {
		return agentList;
	}
	/**
	 * Converts each JCSAgent into a DumpJCSAgent, reducing its waiting queue to task UIDs, and
	 * appends them in the map's value order.
	 */
	public void setAgentList(Map agentList) {
	
		for(Iterator iterator = agentList.values().iterator(); iterator.hasNext();) {
			
			JCSAgent jcsAgent = (JCSAgent) iterator.next();
			DumpJCSAgent dumpJCSAgent = new DumpJCSAgent();
			
			dumpJCSAgent.setUuid(jcsAgent.getAgentUid());
			dumpJCSAgent.setName(jcsAgent.getAgentName());
			dumpJCSAgent.setIp(jcsAgent.getHost());
			dumpJCSAgent.setPort(jcsAgent.getPort());
			dumpJCSAgent.setMaxJob(jcsAgent.getMaxJob());
			dumpJCSAgent.setActivate(jcsAgent.isEnabled());
			dumpJCSAgent.setAlive(jcsAgent.isAlive());
			dumpJCSAgent.setLicCap(jcsAgent.isReady());
			dumpJCSAgent.setRunTask(jcsAgent.getRunningTasks());
			dumpJCSAgent.setWaitTask(parseQueueToStringList(jcsAgent.getWaitingQueue()));
			dumpJCSAgent.setAgVer(jcsAgent.getServerVersion());
			dumpJCSAgent.setAgResponse(jcsAgent.getServerInfo());
			dumpJCSAgent.setCpu(jcsAgent.getAverageCpu());
			dumpJCSAgent.setMemory(jcsAgent.getAverageMemory());
			
			this.agentList.add(dumpJCSAgent);
		}
	}
	public List getVirtualAgentList() {
		return virtualAgentList;
	}
	/**
	 * Converts each JCSVirtualAgent into a DumpJCSVirtualAgent, carrying its child agents and
	 * jobs, and appends them in the map's value order.
	 */
	public void setVirtualAgentList(Map virtualAgentList) {
		for(Iterator iterator = virtualAgentList.values().iterator(); iterator.hasNext();) {
			
			JCSVirtualAgent jcsVirtualAgent = (JCSVirtualAgent) iterator.next();
			DumpJCSVirtualAgent dumpJCSVirtualAgent = new DumpJCSVirtualAgent();
			
			dumpJCSVirtualAgent.setUuid(jcsVirtualAgent.getUuid());
			dumpJCSVirtualAgent.setName(jcsVirtualAgent.getName());
			dumpJCSVirtualAgent.setMaxJob(jcsVirtualAgent.getMaxJobs());
			dumpJCSVirtualAgent.setActivate(jcsVirtualAgent.isEnabled());
			dumpJCSVirtualAgent.setChildAg(jcsVirtualAgent.getChildren());
			dumpJCSVirtualAgent.setRunTask(jcsVirtualAgent.getJobs());
			
			this.virtualAgentList.add(dumpJCSVirtualAgent);
		}
	}
	
	/**
	 * The iterator of a PriorityBlockingQueue does not follow priority order, so the UIDs come out
	 * in an unspecified order rather than the order in which tasks would be taken. An empty queue
	 * yields an empty list.
	 */
	public List parseQueueToStringList(PriorityBlockingQueue taskQueue) {
		
		List sUidList = new ArrayList();
		
		TaskBaseObject tBaseObj = null;
		PriorityBlockingQueue<TaskBaseObject> taskQueues = taskQueue;
		for (Iterator iterator = taskQueues.iterator(); iterator.hasNext();) {
			tBaseObj = (TaskBaseObject) iterator.next();
			sUidList.add(tBaseObj.getTaskUid());
		}
		
		return sUidList;
	}
	
}
