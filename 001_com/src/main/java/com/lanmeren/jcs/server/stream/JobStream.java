/*
 * Creates queued downstream task rows for the jobs, flows and DAGs that the JobStream table links
 * to one upstream job, and checks whether the synchronized tasks below a given task have all
 * succeeded. Each create method reads the active stream rows for the jobUid field and resolves the
 * targets through DataStoreSingleton. When SystemContext.restartPending is set, the targets are
 * first filtered through isInWorkingCalendar, and each remaining target goes to the matching
 * insert method. Every database step takes its own JDBCAccess from ConnectionPool, retries every
 * two seconds until a connected one is returned, and releases it in a finally block. The txDate,
 * sysDate, xmlData and externalId values given to the constructor are shared by every task that
 * one instance inserts.
 */
package com.lanmeren.jcs.server.stream;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobDAG;
import com.lanmeren.jcs.server.repository.VOJobExecution;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.DateRuleHandler;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JobStream {
	/**
	 * Upstream job whose JobStream rows all three create methods read; nothing in the class
	 * changes it after construction.
	 */
	private String jobUid; // Job which any tasks were created.
	/**
	 * Transaction date copied into each inserted task, unless the stream row's mode asks for a
	 * date rule; in that case a per-task value replaces it only inside the insert method.
	 */
	private String txDate; // TxDate which created from Streaming Job.
	/**
	 * Decimal string of the constructor's int. The insert methods parse it as the current date for
	 * date rules when the XML stream section has no virtualsysdate entry.
	 */
	private String sysDate; // SysDate which created from Streaming Job.
	private String mode; // Mode.
	/**
	 * The insert methods parse its stream section for virtualsysdate and, with
	 * SystemContext.cacheEnabled, escape it into each task's XMLData column. The six-argument
	 * constructor may replace the empty default with null.
	 */
	private String xmlData = ""; // xml data which from Streaming Job.
	/**
	 * Bound as the externalid column of every inserted task.
	 */
	private String externalId; // ExternalId which from Streaming Job.
	
	/**
	 * Construction JobStream Class.
	 * 
	 */
	public JobStream() {
	}
	
	/**
	 * Construction JobStream Class.
	 * 
	 * @param jobUid The job which add tasks under downstream.
	 * 
	 */
	public JobStream(String jobUid, String txDate, int sysDate, int mode, String xmlData, String externalId) {
		this.jobUid = jobUid;
		this.txDate = txDate;
		// Stored as text so it can go straight to SystemDataGenerator.parseDateString in the
		// insert methods.
		this.sysDate = Integer.toString(sysDate);
		this.mode = Integer.toString(mode);
		this.xmlData = xmlData;
		this.externalId = externalId;
		// A null externalId becomes an empty string here, so the externalid value bound in each
		// insert is this instance's string and not the caller's null.
		if (this.externalId == null) {
			this.externalId = "";
		}
	}
	
	/**
	 * Check upstream status for downstream tasks.
	 * 
	 * @param uid The identity of task which request downstream.
	 * 
	 * @return true when upstream status warn or success.
	 * 
	 */
	public boolean checkUpstreamTasks(String uid) {
		JDBCAccess DBA = null;
		boolean return_code = true;
		// Retries until the pool hands out a connected access. An unconnected one is released
		// before the two-second sleep so it is not held across the wait. An interrupt only logs
		// and loops again, so the call blocks until the database is reachable.
		while(true) {
			DBA = ConnectionPool.getInstance().acquire(this.getClass());
			if(DBA.isConnected()) {
				try {
					// The break runs only after checkUpstreamStatus returns. The finally releases
					// the access both then and when an unchecked exception leaves the block.
					return_code = checkUpstreamStatus(DBA.getConnection(), uid);
					break;
				} finally {
					ConnectionPool.getInstance().release(this.getClass(), DBA);
				}
			} else { 
				ConnectionPool.getInstance().release(this.getClass(), DBA);
				// When sleep interrupted will catch it and continue.
				try{
					Thread.sleep(2 * 1000);
				} catch (InterruptedException x){
					JCSLog.log(2, this.getClass(), "Interrupted.");
				}
			}
		}
				
		return return_code;
	}
	
	/**
	 * Recursion check all upstream task status.
	 * 
	 * @param con The connection which used to update Task status.
	 * @param uid The identity of task which request downstream.
	 * 
	 * @return true when upstream status warn or success.
	 * 
	 */
	public boolean checkUpstreamStatus(Connection con, String uid) {
		// Selects the direct children of uid, that is the tasks whose UpstreamUID column holds it.
		// The insert methods write that column when SystemContext.throttleEnabled is on.
		String sql = "SELECT TaskUID, TaskStatus, UpstreamSync FROM task " + 
				"WHERE UpstreamUID = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = con.prepareStatement(sql);
			ps.setString(1, uid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String _uid = rs.getString("TaskUID");
				String _taskStatus = rs.getString("TaskStatus");
				String _upstreamSync = rs.getString("UpstreamSync");
	
				// Only children with UpstreamSync "1" are checked; null or any other value is
				// skipped. A synchronized child must have status "S", and its own synchronized
				// children must pass in turn, so the check walks the synchronized subtree
				// depth-first and stops at the first failure. Example: child A is synchronized
				// with status "S", and A's synchronized child B has status "W"; the recursive call
				// on A returns false, so the whole result is false.
				if (_upstreamSync != null) {
					if ("1".equals(_upstreamSync)) {
						if ("S".equals(_taskStatus)) {
							if (!checkUpstreamStatus(con, _uid)) {
								return false;
							}
						} else {
							return false;
						}
					}
				}
			}
			
			// Reached when no synchronized child failed, which includes a uid with no children at
			// all.
			return true;
		} catch (SQLException e) {
			// A SQL error is logged and control falls through to the final return true, the same
			// result as a passing check.
			JCSLog.logException(this.getClass(), e);
		} finally {
			// Only the statement is closed here; a close error is ignored.
			try {
				if(ps != null) {
					ps.close();
				}
			} catch(SQLException e) {
				// Ignore
			}
		}
		
		return true;
	}
	
	/**
	 * Create downstream tasks of Job.
	 * 
	 * @param uid The identity of task which request downstream.
	 * 
	 */
	public void createJobTasks(String uid) {
		// Resolved downstream jobs mapped to their mode digit, iterated in the order the query
		// returned them.
		Map<VOJob, Integer> queueJobMap = new LinkedHashMap<VOJob, Integer>();
		JDBCAccess DBA = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		while(true) {
			DBA = ConnectionPool.getInstance().acquire(this.getClass());
			if(DBA.isConnected()) {
				// Maps each stream target uid to its mode digit. A uid that appears twice keeps
				// its first position but takes the later row's value.
				Map<String, Integer> tmpMap = new LinkedHashMap<String, Integer>();
				try {
					ps = prepare(DBA,
							"SELECT A.StreamJobUID, A.Activate AS Activate, A.Synchronized, B.Activate AS JobActivate FROM JobStream A " + 
							"RIGHT JOIN Job B ON B.JobUID = A.StreamJobUID " +
							"WHERE A.JobUID = ?", jobUid);
					rs = ps.executeQuery();
					while (rs.next()) {
						// Load data from DB and save into container.
						// For create Task into task queue.
						String jobUid = rs.getString("StreamJobUID");
						String tmpActivate = rs.getString("Activate");
						String jobActivate = rs.getString("JobActivate");
						String sync = rs.getString("Synchronized");
						// The mode is the first character of Synchronized read as a digit: bit
						// 0x02 asks the insert to apply the date rule and bit 0x01 marks the task
						// synchronized. For example "3" gives 3 and sets both flags, "1" marks
						// only synchronized, and a null or a non-digit first character leaves 0.
						int intSync = 0;
						if (sync == null) {
							sync = "0";
						} else {
							char[] charArray = sync.toCharArray();
							if(charArray[0] >= '0' && charArray[0] <= '9') {
								intSync = charArray[0] - '0';
							}
						}
						
						// A row is kept only when both the stream link and the target job have
						// Activate "1", compared case-insensitively.
						if (tmpActivate.equalsIgnoreCase("1") && jobActivate.equalsIgnoreCase("1")) {
							tmpMap.put(jobUid, intSync);
						}
					}
				} catch (SQLException e) {
					// A SQL error is logged; the rows read before it are still processed below,
					// and the loop then ends.
					JCSLog.logException(this.getClass(), e);
				} finally {
					closeStatement(ps);
					// The access goes back to the pool before the lookups and inserts below, each
					// of which acquires its own, so this method never holds two at once.
					ConnectionPool.getInstance().release(this.getClass(), DBA);
				}
				DataStoreSingleton DS = DataStoreSingleton.getInstance();
				for (String key: tmpMap.keySet()) {
					// A target that DataStoreSingleton does not know returns null and is skipped
					// without a log entry.
					VOJob _voJob = DS.getJob(key);
					// also need to check if restart enabled and job is in working calendar
					if(_voJob != null) {
						// While SystemContext.restartPending is false, every known target is
						// queued. While it is true, only targets whose working calendar yields an
						// occurrence today are queued, and the others are logged.
						if(!(SystemContext.restartPending) || isInWorkingCalendar(_voJob, null, null)) {
							queueJobMap.put(_voJob, tmpMap.get(key));
						} else {
							JCSLog.log(1, this.getClass(),"Used downstream apply date rule and this job was not in working calendar JobUID ["+_voJob.getJobUid()+"].");
						}
					}
				}
				
				// Each queued job gets its own insert with the shared txDate. The boolean from
				// insertJobTask is not checked, so one failed insert does not stop the rest.
				for (VOJob _voJob: queueJobMap.keySet()) {
					insertJobTask(uid, _voJob, queueJobMap.get(_voJob), txDate);
				}
				
				// Leaves the retry loop after one pass, even when the query failed.
				break;
			} else {
				ConnectionPool.getInstance().release(this.getClass(), DBA);
				// When sleep interrupted will catch it and continue.
				try{
					Thread.sleep(2 * 1000);
				} catch (InterruptedException x){
					JCSLog.log(2, this.getClass(), "Interrupted.");
				}
			}
		}
	}
	
	/**
	 * Create downstream tasks of Job Flow.
	 * 
	 * @param uid The identity of task which request downstream.
	 * 
	 */
	public void createFlowTasks(String uid) {
		// Follows the same sequence as createJobTasks, but the stream targets are joined against
		// jobflow and resolved through getJobFlow.
		Map<VOJobFlow, Integer> queueFlowMap = new LinkedHashMap<VOJobFlow, Integer>();
		JDBCAccess DBA = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		while(true) {
			DBA = ConnectionPool.getInstance().acquire(this.getClass());
			if(DBA.isConnected()) {
				Map<String, Integer> tmpMap = new LinkedHashMap<String, Integer>();
				try {
					ps = prepare(DBA,
							"SELECT a.streamjobuid, a.activate as activate, a.synchronized, b.activate AS flowactivate FROM jobstream a " + 
							"RIGHT JOIN jobflow b " + 
							"ON b.jobflowuid = a.streamjobuid " +
							"WHERE a.jobuid = ?", jobUid);
					rs = ps.executeQuery();
					while (rs.next()) {
						// Load data from DB and save into container.
						// For create Task into task queue.
						String flowUid = rs.getString("streamjobuid");
						String tmpActivate = rs.getString("activate");
						String flowActivate = rs.getString("flowactivate");
						String sync = rs.getString("synchronized");
						int intSync = 0;
						if (sync == null) {
							sync = "0";
						} else {
							char[] charArray = sync.toCharArray();
							// The mode digit is derived as for jobs: a first character "2" sets
							// only the date-rule bit, so the flow task gets a recalculated TXDate
							// and UpstreamSync '0'.
							if(charArray[0] >= '0' && charArray[0] <= '9') {
								intSync = charArray[0] - '0';
							}
						}
						
						// Both the stream row and the flow itself must have activate "1".
						if (tmpActivate.equalsIgnoreCase("1") && flowActivate.equalsIgnoreCase("1")) {
							tmpMap.put(flowUid, intSync);
						}
					}
				} catch (SQLException e) {
					JCSLog.logException(this.getClass(), e);
				} finally {
					closeStatement(ps);
					ConnectionPool.getInstance().release(this.getClass(), DBA);
				}
				
				DataStoreSingleton DS = DataStoreSingleton.getInstance();
				for (String key: tmpMap.keySet()) {
					VOJobFlow _voJobFlow = DS.getJobFlow(key);
					if(_voJobFlow != null) {
						// isInWorkingCalendar receives only the flow, so it uses the flow's source
						// uid and its occurrence dates.
						if(!(SystemContext.restartPending) || isInWorkingCalendar(null, _voJobFlow, null)) {
							queueFlowMap.put(_voJobFlow, tmpMap.get(key));
						} else {
							JCSLog.log(1, this.getClass(),"Used downstream apply date rule and this flow was not in working calendar JobFlowUID ["+_voJobFlow.getSourceUid()+"].");
						}
					}
				}
				
				// Insert results are not checked here either.
				for (VOJobFlow _voJobFlow: queueFlowMap.keySet()) {
					insertFlowTask(uid, _voJobFlow, queueFlowMap.get(_voJobFlow), txDate);
				}
				
				break;
			} else {
				ConnectionPool.getInstance().release(this.getClass(), DBA);
				// When sleep interrupted will catch it and continue.
				try{
					Thread.sleep(2 * 1000);
				} catch (InterruptedException x){
					JCSLog.log(2, this.getClass(), "Interrupted.");
				}
			}
		}
	}
	
	/**
	 * Create downstream tasks of Job DAG.
	 * 
	 * @param uid The identity of task which request downstream.
	 * 
	 */
	public void createDagTasks(String uid) {
		
		// Follows the same sequence again, against the jobdag table and getJobDag.
		Map<VOJobDAG, Integer> queueDagMap = new LinkedHashMap<VOJobDAG, Integer>();
		JDBCAccess DBA = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		while(true) {
			DBA = ConnectionPool.getInstance().acquire(this.getClass());
			if(DBA.isConnected()) {
				Map<String, Integer> tmpMap = new LinkedHashMap<String, Integer>();
				try {
					ps = prepare(DBA,
							"SELECT a.streamjobuid, a.activate as activate, a.synchronized, b.activate AS dagactivate FROM jobstream a " + 
							"RIGHT JOIN jobdag b " + 
							"ON b.jobdaguid = a.streamjobuid " +
							"WHERE a.jobuid = ?", jobUid);
					rs = ps.executeQuery();
					while (rs.next()) {
						String dagUid = rs.getString("streamjobuid");
						String tmpActivate = rs.getString("activate");
						String dagActivate = rs.getString("dagactivate");
						String sync = rs.getString("synchronized");
						int intSync = 0;
						if (sync == null) {
							sync = "0";
						} else {
							char[] charArray = sync.toCharArray();
							if(charArray[0] >= '0' && charArray[0] <= '9') {
								intSync = charArray[0] - '0';
							}
						}
						
						if (tmpActivate.equalsIgnoreCase("1") && dagActivate.equalsIgnoreCase("1")) {
							tmpMap.put(dagUid, intSync);
						}
					}
				} catch (SQLException e) {
					JCSLog.logException(this.getClass(), e);
				} finally {
					closeStatement(ps);
					ConnectionPool.getInstance().release(this.getClass(), DBA);
				}
				
				DataStoreSingleton DS = DataStoreSingleton.getInstance();
				for (String key: tmpMap.keySet()) {
					VOJobDAG _voJobDag = DS.getJobDag(key);
					if(_voJobDag != null) {
						// Only the DAG argument is passed, so the calendar check uses the DAG uid
						// and the DAG's occurrence dates.
						if(!(SystemContext.restartPending) || isInWorkingCalendar(null, null, _voJobDag)) {
							queueDagMap.put(_voJobDag, tmpMap.get(key));
						} else {
							JCSLog.log(1, this.getClass(),"Used downstream apply date rule and this dag was not in working calendar JobDAGUID ["+_voJobDag.getDagUid()+"].");
						}
					}
				}
		
				// Each queued DAG is inserted with the shared txDate, and the result is ignored.
				for (VOJobDAG _voJobDag: queueDagMap.keySet()) {
					insertDagTask(uid, _voJobDag, queueDagMap.get(_voJobDag), txDate);
				}
				
				break;
			} else {
				ConnectionPool.getInstance().release(this.getClass(), DBA);
				// When sleep interrupted will catch it and continue.
				try{
					Thread.sleep(2 * 1000);
				} catch (InterruptedException x){
					JCSLog.log(2, this.getClass(), "Interrupted.");
				}
			}
		}
	}
	
	/**
	 * Insert downstream task of Job.
	 * 
	 * @param upstreamUid The identity of Task which request downstream task. This might be Job Flow task.
	 * @param jobBeanObject The downstream Job.
	 * @param mode Apply data rule and synchronized.
	 * @param txDate The same txDate with the upstream task.
	 * 
	 * @return true when insert successful.
	 * 
	 */
	private boolean insertJobTask(String upstreamUid, VOJob jobBeanObject, int mode, String txDate) {
		JDBCAccess DBA = null;
		boolean return_code = false;
		
		while(true) {
			DBA = ConnectionPool.getInstance().acquire(this.getClass());
			if(DBA.isConnected()) {											
				try {
					// A fresh random UUID names each task, so repeated calls for the same job
					// create separate rows.
					String taskUid = UUID.randomUUID().toString();					
					// RerunMode "0", "1" and "2" map to RerunStep 0, -1 and -2; any other value
					// keeps the initial -1.
					int rerunStep = -1;
					
					// When RerunMode as 0 we should set the RerunStep as 0.
					if (jobBeanObject.getRerunMode().equalsIgnoreCase("0")) {
						rerunStep = 0;
					} else if (jobBeanObject.getRerunMode().equalsIgnoreCase("1")) {
						rerunStep = -1;
					} else if (jobBeanObject.getRerunMode().equalsIgnoreCase("2")) {
						rerunStep = -2;
					}
					
					// Apply Date Rule.
					boolean applyDateFlag = (mode & 0x02) == 0x02;
					// Synchronized.
					boolean synchronizedFlag = (mode & 0x01) == 0x01;
					
					// Current time, written as the TaskDate and TaskTime columns of the new row.
					Calendar gcal = Calendar.getInstance();	

					
					// When using apply rules, recalculate TxDate.
					if (applyDateFlag) {
						// Get TxDate from job data table.
						Calendar txDateCal = this.getTxDate(DBA, jobBeanObject.getJobUid(), "J");
						
						// The current date for the rule comes from the virtualsysdate entry of the
						// XML stream section when present, and otherwise from the sysDate field.
						HashMap<String, String> hmap = new XMLDataUtility().parseSection(this.xmlData, "stream");
						Calendar currentDateCal;
						if (hmap.get("virtualsysdate") != null) {			
							currentDateCal = SystemDataGenerator.parseDateString(hmap.get("virtualsysdate"));
						} else {
							currentDateCal = SystemDataGenerator.parseDateString(this.sysDate);
						}
						
						// resolveDateRule replaces the txDate parameter for this task only. The
						// field keeps the upstream value for the next target.
						txDate = SystemDataGenerator.resolveDateRule(currentDateCal, txDateCal, jobBeanObject.getDateRuleType(), jobBeanObject.getDateRuleValue(), jobBeanObject.getJobUid(), DBA);
					}
					
					// The column list and the values list are built under the same SystemContext
					// flags, in the same order. A column added in one of these branches needs a
					// value in the matching branch below, or the counts no longer agree.
					StringBuffer insertTaskSql = new StringBuffer();
					insertTaskSql.append("INSERT INTO Task (");
					insertTaskSql.append("TaskUID, RunningCount, TaskType, RerunStep, JobAndFlowUID,");
					insertTaskSql.append("FrequencyUID, TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream, externalid");
					
					if (SystemContext.cacheEnabled)
						insertTaskSql.append(", XMLData");

					if (SystemContext.throttleEnabled)
						insertTaskSql.append(", UpstreamUID, UpstreamStatus");

					if (SystemContext.monitorEnabled)
						insertTaskSql.append(", Priority, TimeWindowBegin, TimeWindowEnd");

					if (SystemContext.alertEnabled)
						insertTaskSql.append(", UpstreamSync");
					
					List<String> params = new ArrayList<String>();
					// Fixed values are RunningCount 0, TaskType 'J', FrequencyUID '*JobStream*',
					// JCSStatus 'Q', TaskStatus 'W' and DownStream '1'. RerunStep, TaskDate and
					// TaskTime are concatenated as literals, and the five placeholders take the
					// params below in order.
					insertTaskSql.append(") values (?, 0,'J', "+rerunStep+", ?, '*JobStream*', "+
							SystemDataGenerator.calendarToDateNumberAlt(gcal)+", " + 
							SystemDataGenerator.calendarToTimeNumberAlt(gcal)+", 'Q', 'W', ?, ?, '1', ?");
					// The order must match the placeholders: TaskUID, JobAndFlowUID, TXDate,
					// ByPassError and externalid.
					params.add(taskUid);
					params.add(jobBeanObject.getJobUid());
					params.add(txDate);
					params.add(String.valueOf(jobBeanObject.getByPassError()));
					params.add(externalId);
					
					// XMLData is stored escaped, and a null xmlData binds null.
					if (SystemContext.cacheEnabled) {
						insertTaskSql.append(", ?");
						params.add(xmlData == null ? null : new XMLDataUtility().escape(xmlData));
					}

					if (SystemContext.throttleEnabled) {
						// UpstreamStatus is written as the literal '1' next to the bound upstream
						// task uid. That uid is what checkUpstreamStatus later matches in its
						// UpstreamUID query.
						insertTaskSql.append(", ?, '1'");
						params.add(upstreamUid);
					}

					if (SystemContext.monitorEnabled) {
						// Priority and the time window are concatenated into the SQL text, not
						// bound as parameters.
						insertTaskSql.append(", " +jobBeanObject.getPriority());
						insertTaskSql.append(", " +jobBeanObject.getTimeWindowBegin());
						insertTaskSql.append(", " +jobBeanObject.getTimeWindowEnd());
					}

					if (SystemContext.alertEnabled) {
						// UpstreamSync gets '1' when bit 0x01 of mode is set; checkUpstreamStatus
						// reads this to decide whether the task counts. For example, mode 3 writes
						// '1' and mode 2 writes '0'.
						insertTaskSql.append(", '"+ (synchronizedFlag ? 1 : 0) +"'");
					}

					insertTaskSql.append(")");
					
					// True when the insert raised no SQL error.
					return_code = executeUpdate(DBA, insertTaskSql.toString(), params);
					
					// Dependency rules are copied only after the task row exists. Every active
					// JobDependencyRule of the job becomes a TaskDependencyRule row under the new
					// task uid, and the result of that copy is not checked.
					if (return_code) {
						// Generate task dependency table.
						List<String> depParams = new ArrayList<String>();
						depParams.add(taskUid);
						depParams.add(jobBeanObject.getJobUid());
						executeUpdate(DBA,
								"INSERT INTO TaskDependencyRule (TaskUID, DepJobUID, Activate, Rule, Synchronized, Major) " + 
								"SELECT ?, DepJobUID, Activate, Rule, Synchronized, Major FROM JobDependencyRule " + 
								"WHERE JobUID=? AND Activate='1'", depParams);
					}					

					// Logged after the attempt, whether or not the insert succeeded.
					JCSLog.log(1, JobStream.class, "Create task["+ taskUid +"] as required by task["+upstreamUid+"] downstream.");
					// Only one insert attempt is made once a connected access is obtained.
					break;
				} finally {		
					ConnectionPool.getInstance().release(this.getClass(), DBA);					
				}
			}else {
				ConnectionPool.getInstance().release(this.getClass(), DBA);
				// When sleep interrupted will catch it and continue.
				try{
					Thread.sleep(2 * 1000);
				} catch (InterruptedException x){
					JCSLog.log(2, this.getClass(), "Interrupted.");
				}
			}
		}
		
		return return_code;
	}
	
	/**
	 * Insert downstream task of Job Flow.
	 * 
	 * @param upstreamUid The identity of Task which request downstream task. This might be Job Flow task.
	 * @param jobFlowBeanObject The downstream Job Flow.
	 * @param mode Apply data rule and synchronized.
	 * @param txDate The same txDate with the upstream task.
	 * 
	 * @return true when insert successful.
	 * 
	 */
	private boolean insertFlowTask(String upstreamUid, VOJobFlow jobFlowBeanObject, int mode, String txDate) {
		JDBCAccess DBA = null;
		boolean return_code = false;
		
		while(true) {
			DBA = ConnectionPool.getInstance().acquire(this.getClass());
			if(DBA.isConnected()) {			
				try {
					// Each flow task gets its own random UUID.
					String taskUid = UUID.randomUUID().toString();					

					// Apply Date Rule.
					boolean applyDateFlag = (mode & 0x02) == 0x02;
					// Synchronized.
					boolean synchronizedFlag = (mode & 0x01) == 0x01;
					
					// Current time, written as TaskDate and TaskTime.
					Calendar gcal = Calendar.getInstance();	

					
					// When using apply rules, recalculate TxDate.
					if (applyDateFlag) {
						// Get TxDate of the downstream object.
						Calendar txDateCal = this.getTxDate(DBA, jobFlowBeanObject.getSourceUid(), "F");
						
						// The current date comes from virtualsysdate in the stream section, or
						// else from sysDate, as in insertJobTask.
						HashMap<String, String> hmap = new XMLDataUtility().parseSection(this.xmlData, "stream");
						Calendar currentDateCal;
						if (hmap.get("virtualsysdate") != null) {			
							currentDateCal = SystemDataGenerator.parseDateString(hmap.get("virtualsysdate"));
						} else {
							currentDateCal = SystemDataGenerator.parseDateString(this.sysDate);
						}
						
						// For flows, the rule type and value arguments come from getOwner() and
						// getRetryLimit() of the flow object. Only the local txDate changes.
						txDate = SystemDataGenerator.resolveDateRule(currentDateCal, txDateCal, jobFlowBeanObject.getOwner(), jobFlowBeanObject.getRetryLimit(), jobFlowBeanObject.getSourceUid(), DBA);
					}
					
					StringBuffer insertTaskSql = new StringBuffer();
					insertTaskSql.append("INSERT INTO Task (");
					insertTaskSql.append("TaskUID, RunningCount, TaskType, RerunStep, JobAndFlowUID,");
					insertTaskSql.append("FrequencyUID, TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream, externalid");
					
					if (SystemContext.cacheEnabled)
						insertTaskSql.append(", XMLData");

					if (SystemContext.throttleEnabled)
						insertTaskSql.append(", UpstreamUID, UpstreamStatus");

					if (SystemContext.alertEnabled)
						insertTaskSql.append(", UpstreamSync");
					
					List<String> params = new ArrayList<String>();
					// Flow tasks use TaskType 'F' and RerunStep 0, and no Priority or time-window
					// columns are added. The column and value branches must still stay in step.
					insertTaskSql.append(") values (?, 0, 'F', 0, ?, '*JobStream*', "+
							SystemDataGenerator.calendarToDateNumberAlt(gcal)+", " + 
							SystemDataGenerator.calendarToTimeNumberAlt(gcal)+", 'Q', 'W', ?, ?, '1', ?");
					params.add(taskUid);
					params.add(jobFlowBeanObject.getSourceUid());
					params.add(txDate);
					// The ByPassError slot is bound from getFlowKey().
					params.add(String.valueOf(jobFlowBeanObject.getFlowKey()));
					params.add(externalId);
					
					if (SystemContext.cacheEnabled) {
						insertTaskSql.append(", ?");
						params.add(xmlData == null ? null : new XMLDataUtility().escape(xmlData));
					}

					if (SystemContext.throttleEnabled) {
						insertTaskSql.append(", ?, '1'");
						params.add(upstreamUid);
					}

					if (SystemContext.alertEnabled) {
						insertTaskSql.append(", '"+ (synchronizedFlag ? 1 : 0) +"'");
					}

					insertTaskSql.append(")");
					
					// Unlike job tasks, no dependency rows are copied after a flow task is
					// inserted.
					return_code = executeUpdate(DBA, insertTaskSql.toString(), params);

					// Logged even when the insert failed.
					JCSLog.log(1, JobStream.class, "Create task["+ taskUid +"] as required by task["+upstreamUid+"] downstream.");
					break;
				} finally {		
					ConnectionPool.getInstance().release(this.getClass(), DBA);
				}
			}else {
				ConnectionPool.getInstance().release(this.getClass(), DBA);
				// When sleep interrupted will catch it and continue.
				try{
					Thread.sleep(2 * 1000);
				} catch (InterruptedException x){
					JCSLog.log(2, this.getClass(), "Interrupted.");
				}
			}
		}
		
		return return_code;
	}
	
	/**
	 * Insert downstream task of Job DAG.
	 * 
	 * @param upstreamUid The identity of Task which request downstream task. This might be Job Flow task.
	 * @param jobDagBeanObject The downstream Job DAG.
	 * @param mode Apply data rule and synchronized.
	 * @param txDate The same txDate with the upstream task.
	 * 
	 * @return true when insert successful.
	 * 
	 */
	private boolean insertDagTask(String upstreamUid, VOJobDAG jobDagBeanObject, int mode, String txDate) {
		JDBCAccess DBA = null;
		boolean return_code = false;
		
		while(true) {
			DBA = ConnectionPool.getInstance().acquire(this.getClass());
			if(DBA.isConnected()) {			
				try {
					// Each DAG task gets its own random UUID.
					String taskUid = UUID.randomUUID().toString();					
					
					// Apply Date Rule.
					boolean applyDateFlag = (mode & 0x02) == 0x02;
					// Synchronized.
					boolean synchronizedFlag = (mode & 0x01) == 0x01;
					
					Calendar gcal = Calendar.getInstance();	

					
					// When using apply rules, recalculate TxDate.
					if (applyDateFlag) {
						// Get TxDate of the downstream object.
						Calendar txDateCal = this.getTxDate(DBA, jobDagBeanObject.getDagUid(), "D");
						
						// The current date comes from virtualsysdate when present, otherwise from
						// sysDate.
						HashMap<String, String> hmap = new XMLDataUtility().parseSection(this.xmlData, "stream");
						Calendar currentDateCal;
						if (hmap.get("virtualsysdate") != null) {			
							currentDateCal = SystemDataGenerator.parseDateString(hmap.get("virtualsysdate"));
						} else {
							currentDateCal = SystemDataGenerator.parseDateString(this.sysDate);
						}
						
						// The DAG's own date rule type and value give this task's TXDate.
						txDate = SystemDataGenerator.resolveDateRule(currentDateCal, txDateCal, jobDagBeanObject.getDateRuleType(), jobDagBeanObject.getDateRuleValue(), jobDagBeanObject.getDagUid(), DBA);
					}
					
					StringBuffer insertTaskSql = new StringBuffer();
					insertTaskSql.append("INSERT INTO Task (");
					insertTaskSql.append("TaskUID, RunningCount, TaskType, RerunStep, JobAndFlowUID,");
					insertTaskSql.append("FrequencyUID, TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream, externalid");
					
					if (SystemContext.cacheEnabled)
						insertTaskSql.append(", XMLData");

					if (SystemContext.throttleEnabled)
						insertTaskSql.append(", UpstreamUID, UpstreamStatus");

					if (SystemContext.alertEnabled)
						insertTaskSql.append(", UpstreamSync");
					
					List<String> params = new ArrayList<String>();
					// DAG tasks use TaskType 'D' and RerunStep 0, with the same optional columns
					// as flow tasks.
					insertTaskSql.append(") values (?, 0, 'D', 0, ?, '*JobStream*', "+
							SystemDataGenerator.calendarToDateNumberAlt(gcal)+", " + 
							SystemDataGenerator.calendarToTimeNumberAlt(gcal)+", 'Q', 'W', ?, ?, '1', ?");
					params.add(taskUid);
					params.add(jobDagBeanObject.getDagUid());
					params.add(txDate);
					// ByPassError is bound from the DAG object.
					params.add(String.valueOf(jobDagBeanObject.getByPassError()));
					params.add(externalId);
					
					if (SystemContext.cacheEnabled) {
						insertTaskSql.append(", ?");
						params.add(xmlData == null ? null : new XMLDataUtility().escape(xmlData));
					}

					if (SystemContext.throttleEnabled) {
						insertTaskSql.append(", ?, '1'");
						params.add(upstreamUid);
					}

					if (SystemContext.alertEnabled) {
						insertTaskSql.append(", '"+ (synchronizedFlag ? 1 : 0) +"'");
					}

					insertTaskSql.append(")");
					
					// No dependency rows are copied for DAG tasks.
					return_code = executeUpdate(DBA, insertTaskSql.toString(), params);

					JCSLog.log(1, JobStream.class, "Create task["+ taskUid +"] as required by task["+upstreamUid+"] downstream.");
					
					break;
				} finally {		
					ConnectionPool.getInstance().release(this.getClass(), DBA);
				}
			}else {
				ConnectionPool.getInstance().release(this.getClass(), DBA);
				// When sleep interrupted will catch it and continue.
				try{
					Thread.sleep(2 * 1000);
				} catch (InterruptedException x){
					JCSLog.log(2, this.getClass(), "Interrupted.");
				}
			}
		}
		return return_code;
	}	
	
	/**
	 * Get downstream object TxDate.
	 * 
	 * @param DBA The open connection.
	 * @param uid The identity of the downstream object.
	 * @param Owner The owner of downstream object which TxDate from. "J": job; "F": Flow; "D": DAG.
	 * 
	 * @return TxDate.
	 * 
	 */
	private Calendar getTxDate(JDBCAccess DBA, String uid, String Owner) {
		ResultSet rs = null;
		String txDate = "";
		// Only the "J" owner queries JobTxDate. For "F" and "D" no query runs, and the initial
		// string goes to parseDateString.
		if(Owner.equalsIgnoreCase("J")) {
			PreparedStatement ps = null;
			try {
				ps = prepare(DBA, "SELECT TXDate FROM JobTxDate WHERE JobUID=?", uid);
				rs = ps.executeQuery();
				// Only the first matching row is read.
				if (rs.next()) {
					txDate = rs.getString("TXDate");
				}
			} catch (SQLException e) {
				// A SQL error is logged, and txDate keeps the value it held before the query.
				JCSLog.logException(this.getClass(), e);
			} finally {
				closeStatement(ps);
			}
		}
		return SystemDataGenerator.parseDateString(txDate);
	}

	/**
	 * Decides whether a downstream job, flow or DAG has a date-rule occurrence today. The first
	 * non-null argument, in the order job, flow, DAG, supplies the uid and the occurrence window.
	 * The result is true when no execution row exists, when the rule XML has no elements, or on a
	 * SQL error, and false when the working calendar is inactive or missing.
	 */
	private boolean isInWorkingCalendar(VOJob job, VOJobFlow jobFlow, VOJobDAG jobDag) {
		JDBCAccess DBA = null;
		boolean returnVal = true;
		while (true) {
			DBA = ConnectionPool.getInstance().acquire(this.getClass());
			if (DBA.isConnected()) {
				String errorMessage = "";
				// Created fresh on each call, so it only saves a query when the holiday id and the
				// working calendar id are the same.
				Map<String, List<String>> cache = new HashMap<String, List<String>>();
				List<String> mergedList = null;
				ResultSet rs = null;
				PreparedStatement ps = null;
				DateRuleHandler dateRuleHandler = null;

				XMLDataUtility xmlDataUtil = new XMLDataUtility();

				try {
					String jobUid = null;
					if (job != null) {
						jobUid = job.getJobUid();
					} else if (jobFlow != null) {
						jobUid = jobFlow.getSourceUid();
					} else if (jobDag != null) {
						jobUid = jobDag.getDagUid();
					}
					// loadJobExecution stores JobUID via setExecutionUid, WCalendarUID via
					// setJobUid, the calendar's activate via setStatus, ApplyDateRule XML via
					// setStartTime, HolidayUID via setRemark and ConflictRule via setRetryCount.
					// The getters below read them back in that sense.
					VOJobExecution jobExceptionExecution = loadJobExecution(DBA, jobUid);
					if (jobExceptionExecution == null) {
						// Returning inside the try still runs the finally, so the access is
						// released.
						return true;
					}
					String jobExceptionXml = jobExceptionExecution.getStartTime();
					// empty date rule, don't filter it for calendar
					if (xmlDataUtil.parseElements(jobExceptionXml).size() == 0) {
						return true;
					} else if ("0".equals(jobExceptionExecution.getStatus())) {
						// inactive working calendar
						return false;
					}
					String wcalendarId = jobExceptionExecution.getJobUid();
					// The applydaterule attribute decides below whether the calendar list is used
					// as it stands ("1") or inverted.
					String applyDateRule = xmlDataUtil.parseAttributes(jobExceptionXml).get("applydaterule");

					Calendar currentCal = Calendar.getInstance();
					// The date two days before now, passed to DateRuleHandler together with the
					// current time.
					Calendar previousCal = (Calendar) currentCal.clone();
					previousCal.add(Calendar.DAY_OF_MONTH, -2);

					// With no calendar id, the type-specific message is logged and the target is
					// rejected.
					if ((wcalendarId == null) || (wcalendarId.trim().equals(""))) {
						if (job != null) {
							errorMessage = "DownStream Job JobExecution has no working calendar, JobUID=" + jobExceptionExecution.getExecutionUid();
						} else if (jobFlow != null) {
							errorMessage = "DownStream Flow JobExecution has no working calendar, FlowUID=" + jobExceptionExecution.getExecutionUid();
						} else if (jobDag != null) {
							errorMessage = "DownStream DAG JobExecution has no working calendar, DAGUID=" + jobExceptionExecution.getExecutionUid();
						}
						JCSLog.logError(this.getClass(), errorMessage);
						return false;
					}

					String holidayId = jobExceptionExecution.getRemark();
					int maxOccurrences = 0;
					try {
						// ConflictRule is parsed as an int; a value that does not parse, including
						// null, leaves 0.
						maxOccurrences = Integer.valueOf(jobExceptionExecution.getRetryCount());
					} catch (NumberFormatException e) {
					}
					
					List<String> holidayList = null;
					// Holiday dates are loaded only when an id is set. They are kept as yyyyMMdd
					// strings in the query's year, month, day order.
					if ((holidayId != null) && (!holidayId.trim().isEmpty())) {
						if (!cache.containsKey(holidayId)) {
							holidayList = new ArrayList<String>();
							ps = prepare(DBA, "SELECT * FROM workingcalendarlist " + " WHERE wcalendaruid = ?" + " ORDER BY yearnum, monthnum, daynum", holidayId);
							rs = ps.executeQuery();

							while (rs.next()) {
								String year = rs.getInt("YearNum")+"";
								String month = rs.getInt("MonthNum")+"";
								String day = rs.getInt("DayNum")+"";
								// Month and day are zero-padded, so month 3 and day 7 become "03"
								// and "07".
								if (month.length() == 1) {
									month = "0" + month;
								}
								if (day.length() == 1) {
									day = "0" + day;
								}
								holidayList.add(year + month + day);
							}
							// Closed here before ps is reused for the working calendar query; the
							// finally only releases the access.
							closeStatement(ps);
							cache.put(holidayId, holidayList);
						} else {
							holidayList = cache.get(holidayId);
						}
					}

					List<String> wcalList = null;
					// The calendar id "SYSTEMDAY" skips loading a list. The flag goes to
					// DateRuleHandler and mergedList stays null.
					boolean usesSystemDayRule = "SYSTEMDAY".equals(wcalendarId.trim());
					
					if (wcalendarId != null && !usesSystemDayRule && DBA != null) {
						boolean isCurrentYearLoaded = false;
						if (!cache.containsKey(wcalendarId)) {
							wcalList = new ArrayList<String>();
							ps = prepare(DBA, "SELECT * FROM workingcalendarlist " + " WHERE wcalendaruid = ?" + " ORDER BY yearnum, monthnum, daynum", wcalendarId);
							rs = ps.executeQuery();

							while (rs.next()) {
								String year = rs.getInt("YearNum")+"";
								String month = rs.getInt("MonthNum")+"";
								String day = rs.getInt("DayNum")+"";
								// Records whether any row falls in the current year, because only
								// then can the inversion below run.
								if (!isCurrentYearLoaded && (year.equals(currentCal.get(Calendar.YEAR)+""))) {
									isCurrentYearLoaded = true;
								}
								if (month.length() == 1) {
									month = "0" + month;
								}
								if (day.length() == 1) {
									day = "0" + day;
								}
								wcalList.add(year + month + day);
							}
							closeStatement(ps);
							cache.put(wcalendarId, wcalList);
						} else {
							wcalList = cache.get(wcalendarId);
						}
						
						// When applydaterule is not "1" and the list holds current-year rows, the
						// list is replaced by the other days of the current year. Each day from
						// January 1 to December 31 is generated and the listed days are removed.
						// Example: 10 listed current-year days leave 355 days in a 365-day year,
						// and listed days from other years change nothing.
						if (!"1".equals(applyDateRule) && isCurrentYearLoaded) {
							// Invert the calendar: every day of the year that is not in the calendar list.
							Calendar yearStartCal = (Calendar)currentCal.clone();
							yearStartCal.set(Calendar.MONTH, 0);
							yearStartCal.set(Calendar.DAY_OF_MONTH, 1);
							Calendar yearEndCal = (Calendar) yearStartCal.clone();
							yearEndCal.set(Calendar.MONTH, 11);
							yearEndCal.set(Calendar.DAY_OF_MONTH, 31);

							List<String> allDaysList = new ArrayList<String>();
							GregorianCalendar cal = new GregorianCalendar();

							cal.setTime(yearStartCal.getTime());
							while (!cal.after(yearEndCal)) {
								// cal.get(1), get(2) and get(5) are Calendar.YEAR, MONTH and
								// DAY_OF_MONTH; MONTH is zero-based, hence the +1. add(6, 1)
								// advances one DAY_OF_YEAR.
								String year = cal.get(1) + "";
								String month = (cal.get(2) + 1) + "";
								String day = cal.get(5) + "";
								if (month.length() == 1) {
									month = "0" + month;
								}
								if (day.length() == 1) {
									day = "0" + day;
								}
								allDaysList.add(year + month + day);
								cal.add(6, 1);
							}
							
							allDaysList.removeAll(wcalList);
							wcalList = allDaysList;
						}
					}

					// mergedList is the working-day list, possibly inverted, or null for
					// SYSTEMDAY. Holidays are passed to DateRuleHandler separately.
					mergedList = wcalList;

					Calendar defaultOccurStartDateCal = null;
					Calendar defaultOccurEndDateCal = null;
						
					Date occurStartDate = null;
					Date occurEndDate = null;
					
					String jobExcpWholeOccurStartDate = null;
					String jobExcpWholeOccurEndDate = null;
						
					// The occurrence window strings come from the downstream object itself, not
					// from the execution row.
					if (job != null) {
						jobExcpWholeOccurStartDate = job.getOccurStartDate();
						jobExcpWholeOccurEndDate = job.getOccurEndDate();
					} else if (jobFlow != null) {
						jobExcpWholeOccurStartDate = jobFlow.getOccurStartDate();
						jobExcpWholeOccurEndDate = jobFlow.getOccurEndDate();
					} else if (jobDag != null) {
						jobExcpWholeOccurStartDate = jobDag.getOccurStartDate();
						jobExcpWholeOccurEndDate = jobDag.getOccurEndDate();
					}

					if ((jobExcpWholeOccurStartDate != null) && (jobExcpWholeOccurStartDate.length() != 0)) {
						// Parsed with the pattern "yyyy-MM-dd hh:mm".
						occurStartDate = SystemDataGenerator.parseDateWithFormat(jobExcpWholeOccurStartDate, "yyyy-MM-dd hh:mm").getTime();
					} else {
						// The default start is January 1 of the current year. While the current
						// month is January it moves back a month, to December 1 of the previous
						// year.
						defaultOccurStartDateCal = (Calendar) currentCal.clone();
						defaultOccurStartDateCal.set(Calendar.MONTH, 0);
						defaultOccurStartDateCal.set(Calendar.DAY_OF_MONTH, 1);
						if (currentCal.get(Calendar.MONTH) == 0) {
							defaultOccurStartDateCal.add(Calendar.MONTH, -1);
						}
						occurStartDate = defaultOccurStartDateCal.getTime();
					}

					if ((jobExcpWholeOccurEndDate != null) && (jobExcpWholeOccurEndDate.length() != 0)) {
						occurEndDate = SystemDataGenerator.parseDateWithFormat(jobExcpWholeOccurEndDate, "yyyy-MM-dd hh:mm").getTime();
					} else {
						// The default end is December 31 of the current year. While the current
						// month is December it is pushed 31 days, to January 31 of the next year.
						defaultOccurEndDateCal = (Calendar) currentCal.clone();
						defaultOccurEndDateCal.set(Calendar.MONTH, 11);
						defaultOccurEndDateCal.set(Calendar.DAY_OF_MONTH, 31);
						if (Calendar.getInstance().get(Calendar.MONTH) == 11) {
							defaultOccurEndDateCal.add(Calendar.DAY_OF_YEAR, 31);
						}
						occurEndDate = defaultOccurEndDateCal.getTime();
					}
					
					// DateRuleHandler computes the occurrence set from the rule XML, both lists,
					// the maximum count, the window and the two reference dates.
					dateRuleHandler = new DateRuleHandler(usesSystemDayRule, mergedList, holidayList, maxOccurrences, occurStartDate, occurEndDate, previousCal, currentCal, jobExceptionXml);

					Set<Date> occurrences = dateRuleHandler.getOccurrences();
					
					// Only the calendar day of each occurrence matters, not its time.
					boolean hasOccurrenceToday = containsToday(occurrences);

					returnVal = hasOccurrenceToday;
					break;
				} catch (SQLException e) {
					closeStatement(ps);
					JCSLog.logException(this.getClass(),e);
					// On a SQL error the statement is closed, the error logged, and true returned,
					// so a failed calendar lookup still lets the target be queued.
					return true;
				} finally {		
					ConnectionPool.getInstance().release(this.getClass(), DBA);
				}
			} else {
				ConnectionPool.getInstance().release(this.getClass(), DBA);
				// When sleep interrupted will catch it and continue.
				try{
					Thread.sleep(2 * 1000);
				} catch (InterruptedException x){
					JCSLog.log(2, this.getClass(), "Interrupted.");
				}
			}
		}
		return returnVal;
	}
	
	/**
	 * Reads the execution settings for one uid. It returns a VOJobExecution for the first matching
	 * row, or null when no row matches or a SQL error occurs.
	 */
	private VOJobExecution loadJobExecution(JDBCAccess DBA, String jobExecutionUid) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			VOJobExecution jobExecution = null;			
			
			// With SystemContext.autoStart, LastCheckDateTime comes from jobexecutionschedule.
			// SystemContext.startupComplete also adds HolidayUID and ConflictRule, which are read
			// below under the same flag, so the two checks must stay in step.
			if (SystemContext.autoStart) {
				String str = "SELECT je.JobUID, je.WCalendarUID, je.Activate, je.ApplyDateRule, je.ExecutionType, je.ApplyTimeRule, js.LastCheckDateTime, je.LastDoneDateTime, w.activate as WActivate";
				if (SystemContext.startupComplete) {
					str += ", je.HolidayUID, je.ConflictRule";
				}

				// The CASE yields the job's frequencyuid, else the flow's, else ''. A row passes
				// only when the result is '', meaning neither the job nor the flow has a non-blank
				// frequency. The ::text casts are PostgreSQL syntax.
				ps = prepare(DBA, str + " FROM jobexecution je LEFT JOIN job j ON j.jobuid = je.jobuid LEFT JOIN jobexecutionschedule js ON je.jobuid = js.jobuid LEFT JOIN jobflow jf ON jf.jobflowuid = je.jobuid LEFT JOIN workingcalendar w ON je.wcalendaruid = w.wcalendaruid WHERE (SELECT CASE WHEN LENGTH(TRIM(j.frequencyuid)) > 0 THEN j.frequencyuid::text WHEN LENGTH(TRIM(jf.frequencyuid)) > 0 THEN jf.frequencyuid::text ELSE ''::text END AS \"case\") = '' AND je.JobUID = ?", jobExecutionUid);
				rs = ps.executeQuery();
			} else {
				ps = prepare(DBA, "SELECT je.JobUID, je.WCalendarUID, je.Activate, je.ApplyDateRule, je.ExecutionType, je.ApplyTimeRule, je.LastCheckDateTime, je.LastDoneDateTime, w.activate as WActivate FROM jobexecution je LEFT JOIN job j ON j.jobuid = je.jobuid LEFT JOIN jobflow jf ON jf.jobflowuid = je.jobuid LEFT JOIN workingcalendar w ON je.wcalendaruid = w.wcalendaruid WHERE (SELECT CASE WHEN LENGTH(TRIM(j.frequencyuid)) > 0 THEN j.frequencyuid::text WHEN LENGTH(TRIM(jf.frequencyuid)) > 0 THEN jf.frequencyuid::text ELSE ''::text END AS \"case\") = '' AND je.JobUID = ?", jobExecutionUid);
				rs = ps.executeQuery();
			}
			
			if (rs != null) {
				if (rs.next()) {
					// Columns go into VOJobExecution fields whose names do not match;
					// isInWorkingCalendar depends on this exact mapping.
					jobExecution = new VOJobExecution();
					jobExecution.setExecutionUid(rs.getString("JobUID"));
					jobExecution.setJobUid(rs.getString("WCalendarUID"));
					jobExecution.setAgentUid(rs.getString("Activate"));
					jobExecution.setStatus(rs.getString("WActivate"));
					jobExecution.setStartTime(rs.getString("ApplyDateRule"));
					jobExecution.setEndTime(rs.getString("ExecutionType"));
					jobExecution.setExitCode(rs.getString("ApplyTimeRule"));
					jobExecution.setLogPath(rs.getString("LastCheckDateTime"));
					jobExecution.setErrorMessage(rs.getString("LastDoneDateTime"));
					if (SystemContext.startupComplete) {
						jobExecution.setRemark(rs.getString("HolidayUID"));
						jobExecution.setRetryCount(rs.getString("ConflictRule"));
					}
					// Returns after the first row; the finally still closes the result set and the
					// statement.
					return jobExecution;
				}
			}
		} catch (SQLException e) {
			JCSLog.logException(this.getClass(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				// Ignore	
			}
		}
		return null;
	}

	
	/**
	 * Compares each occurrence with the current date as yyyyMMdd strings, so the time of day is
	 * ignored. An empty set gives false.
	 */
	private boolean containsToday(Set<Date> occurrences) {
		SimpleDateFormat hourFormatter = new SimpleDateFormat("yyyyMMdd");
		String currentDate = hourFormatter.format(new Date());
		
		for (Date date : occurrences) {
			String dateStr = hourFormatter.format(date);
			
			if (currentDate.equals(dateStr)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Binds each param as a string at positions 1 to n in the given order. The caller owns the
	 * returned statement and must close it.
	 */
	private PreparedStatement prepare(JDBCAccess DBA, String sql, String... params) throws SQLException {
		PreparedStatement ps = DBA.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setString(i + 1, params[i]);
		}
		return ps;
	}

	/**
	 * True means no SQLException was raised, even if no row was affected. The statement is closed
	 * in every case.
	 */
	private boolean executeUpdate(JDBCAccess DBA, String sql, List<String> params) {
		PreparedStatement ps = null;
		try {
			ps = prepare(DBA, sql, params.toArray(new String[params.size()]));
			ps.executeUpdate();
			return true;
		} catch (SQLException e) {
			JCSLog.logException(this.getClass(), e);
			return false;
		} finally {
			closeStatement(ps);
		}
	}

	/**
	 * Does nothing for null, and close errors are ignored.
	 */
	private void closeStatement(PreparedStatement ps) {
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			// Ignore
		}
	}

	// The names the flow and DAG workers use: the downstream tasks of jobs, flows and DAGs that
	// follow the finished task, and whether its upstream tasks have ended well.
	public void writeTaskStream(String uid) {
		// writeTaskStream creates the downstream job tasks for this stream.
		createJobTasks(uid);
	}

	public void writeJobStream(String uid) {
		// writeJobStream creates the downstream flow tasks.
		createFlowTasks(uid);
	}

	public void writeFlowStream(String uid) {
		// writeFlowStream creates the downstream DAG tasks.
		createDagTasks(uid);
	}

	public boolean isDownstreamSynchronized(String uid) {
		// True when every synchronized task below uid has status "S", checked recursively through
		// checkUpstreamTasks.
		return checkUpstreamTasks(uid);
	}
}
