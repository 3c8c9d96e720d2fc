/*
 * Gives the updater screens database access by opening a connection from ConnectionUtil for each
 * call, handing it to a per-table helper (DBUpdater, DBUpdaterTask, DBPatch, DBUpdateApp, the
 * group, app-list, info and log helpers, DBDisConfig), then closing it. Read methods create an
 * empty Vector or HashMap, let the helper fill it in place, and return that same object. Write
 * methods return the helper's int result unchanged. Three batch methods (publishAgentPatch,
 * updateAgentPatch, forceAgentTaskToError) work through a task row per key. They copy the current
 * row into the task history table, delete it, and for publish and update insert a fresh WAIT task.
 * For each key they write a log row and return one readable status line. The class holds no
 * fields, so calls share no state and need no set order.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IUpdaterDAO;
import com.lanmeren.trinity.db.dis.IDBDisConfig;
import com.lanmeren.trinity.db.dis.impl.DBDisConfig;
import com.lanmeren.trinity.db.updater.IDBPatch;
import com.lanmeren.trinity.db.updater.IDBUpdateApp;
import com.lanmeren.trinity.db.updater.IDBUpdater;
import com.lanmeren.trinity.db.updater.IDBUpdaterAppList;
import com.lanmeren.trinity.db.updater.IDBUpdaterGroup;
import com.lanmeren.trinity.db.updater.IDBUpdaterGroupList;
import com.lanmeren.trinity.db.updater.IDBUpdaterInfo;
import com.lanmeren.trinity.db.updater.IDBUpdaterInfoHis;
import com.lanmeren.trinity.db.updater.IDBUpdaterLog;
import com.lanmeren.trinity.db.updater.IDBUpdaterTask;
import com.lanmeren.trinity.db.updater.IDBUpdaterTaskHistory;
import com.lanmeren.trinity.db.updater.impl.DBPatch;
import com.lanmeren.trinity.db.updater.impl.DBUpdateApp;
import com.lanmeren.trinity.db.updater.impl.DBUpdater;
import com.lanmeren.trinity.db.updater.impl.DBUpdaterAppList;
import com.lanmeren.trinity.db.updater.impl.DBUpdaterGroup;
import com.lanmeren.trinity.db.updater.impl.DBUpdaterGroupList;
import com.lanmeren.trinity.db.updater.impl.DBUpdaterInfo;
import com.lanmeren.trinity.db.updater.impl.DBUpdaterInfoHis;
import com.lanmeren.trinity.db.updater.impl.DBUpdaterLog;
import com.lanmeren.trinity.db.updater.impl.DBUpdaterTask;
import com.lanmeren.trinity.db.updater.impl.DBUpdaterTaskHistory;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Stateless implementation of IUpdaterDAO: each method builds its own helper objects and its own
 * connection, so instances can be created freely and nothing carries over between calls.
 */
public class UpdaterDAOImpl implements IUpdaterDAO {

	/**
	 * Passes the search field and text straight to DBUpdater, which adds matching rows to the
	 * vector created here; the vector returned is never null and stays empty if the helper adds
	 * nothing.
	 */
	@Override
	public Vector<Map<String, Object>> getJCSAgentInfo(String field, String text) throws Exception {
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();

		IDBUpdater db = new DBUpdater();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			db.getJCSAgentInfo(conn, field, text, records);
		}
		finally
		{
			// Closing in finally releases the connection even when the query throws; the exception
			// still propagates to the caller after the close.
			conn.close();
		}
		return records;
	}
	
	@Override
	public Map<String, Object> getJCSAgentInfoByUid(String agentuid) throws Exception {
		// The map is created before the lookup and returned as the same instance, so an agent uid
		// that the helper does not fill comes back as an empty map, not null.
		Map<String,Object> record = new HashMap<String, Object>();
		
		IDBUpdater db = new DBUpdater();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			db.getJCSAgentInfoByUid(conn, agentuid, record);
		}
		finally
		{
			conn.close();
		}
		
		return record;
	}

	/**
	 * Same fill-in-place pattern as getJCSAgentInfo, but delegates to the updater-info query of
	 * DBUpdater with the caller's field and text.
	 */
	@Override
	public Vector<Map<String, Object>> getUpdaterInfo(String field, String text) throws Exception 
	{
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();

		IDBUpdater db = new DBUpdater();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			db.getUpdaterInfo(conn, field, text, records);
		}
		finally
		{
			conn.close();
		}
		return records;
	}
	
	/**
	 * Looks up a single updater by uid; the returned map is whatever DBUpdater put into the fresh
	 * HashMap, empty if it put nothing.
	 */
	@Override
	public Map<String, Object> getUpdaterInfoByUid(String updateruid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();

		IDBUpdater db = new DBUpdater();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			db.getUpdaterInfoByUid(conn, updateruid, record);
		}
		finally
		{
			conn.close();
		}
		return record;
	}

	/**
	 * Uses the task helper rather than DBUpdater; the field and text filter is passed through
	 * untouched and the rows are appended to the new vector.
	 */
	@Override
	public Vector<Map<String, Object>> getUpdaterAgentInfoRecords(String field, String text) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		
		IDBUpdaterTask task = new DBUpdaterTask();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			task.getAllUpdaterAgentInfo(conn, field, text, records);
		}
		finally
		{
			conn.close();
		}
		
		return records;
	}

	/**
	 * Single-row variant keyed by agent uid, filled by the task helper into a new map that is
	 * returned even if left empty.
	 */
	@Override
	public Map<String, Object> getUpdaterAgentInfoRecordByAgentUid(String agentuid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		
		IDBUpdaterTask task = new DBUpdaterTask();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			task.getUpdaterAgentInfoByAgentUid(conn, agentuid, record);
		}
		finally
		{
			conn.close();
		}
		
		return record;
	}

	/**
	 * Lists task information through DBUpdaterTask, filtered by the given field and text.
	 */
	@Override
	public Vector<Map<String, Object>> getUpdaterTaskInfo(String field, String text) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		
		IDBUpdaterTask task = new DBUpdaterTask();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			task.getUpdaterTaskInfo(conn, field, text, records);
		}
		finally
		{
			conn.close();
		}
		
		return records;
	}

	/**
	 * Fetches the task information of one updater uid into a fresh map returned to the caller.
	 */
	@Override
	public Map<String, Object> getUpdaterTaskInfoByUpdaterUid(String updateruid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		
		IDBUpdaterTask task = new DBUpdaterTask();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			task.getUpdaterTaskInfoByUpdaterUid(conn, updateruid, record);
		}
		finally
		{
			conn.close();
		}
		
		return record;
	}

	/**
	 * Takes no filter: the patch helper alone decides which rows getRecordsInActivate returns, and
	 * they are collected into a new vector.
	 */
	@Override
	public Vector<Map<String, Object>> getDBPatchRecordsInActivate() throws Exception
	{
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBPatch dbPatch = new DBPatch();
		try
		{
			dbPatch.getRecordsInActivate(con, records);
		}
		finally
		{
			con.close();
		}
		return records;
	}
	
	/**
	 * Queues a PUBLISH task of one patch for each updater uid in the map keys; the map values are
	 * display names used only in messages. An updater with no task row gets a new WAIT task. One
	 * whose current task has a null, empty, SUCCESS or ERROR status has it moved to history and
	 * replaced. Any other status is refused. Each key yields one line in the returned list and one
	 * log row.
	 */
	@Override
	public List<String> publishAgentPatch(Map<String, String > agentUids, String patchuid) throws Exception
	{
		IDBUpdaterTask task = new DBUpdaterTask();
		IDBUpdaterTaskHistory taskhistory = new DBUpdaterTaskHistory();
		IDBUpdaterLog log = new DBUpdaterLog();
		
		Connection conn = ConnectionUtil.getConnection();
		List<String> returnList = new ArrayList<String>();
		
		try
		{
			// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from
			// being shared between concurrent calls.
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// These three maps are reused across iterations. Only record is cleared. new_record
			// and log_record stay correct because every branch overwrites the same full key set,
			// so a key added in one branch only would leak into later agents.
			Map<String, Object> record = new HashMap<String, Object>();
			Map<String, Object> new_record = new HashMap<String, Object>();
			Map<String, Object> log_record = new HashMap<String, Object>();
			for(String agentuid: agentUids.keySet())
			{
				// Clearing is required because the helper fills record in place; without it a
				// missing row for this agent would keep the previous agent's columns and size()
				// would wrongly be above zero.
				record.clear();
				task.getRecordByUpdaterUid(conn, agentuid, record);
				// Null when no task row exists or the row has no TaskStatus entry; the null case
				// matters for the status test further down.
				String taskstatus = (String)record.get("TaskStatus");
				
				// One instant per agent: the same millisecond value goes into TaskDate, LogDate
				// and LogSrcDate, and its formatted form prefixes the status line.
				Date date = Calendar.getInstance().getTime();
				long date_num = date.getTime();
				String dateTime = sf.format(date);
				
				// Fresh random uids for every agent; taskuid is only stored when a new task is
				// actually inserted, and loguid is used by exactly one log row per agent.
				String taskuid = UUID.randomUUID().toString();
				String loguid = UUID.randomUUID().toString();
				
				// An empty record means the updater has no task row at all, so a new task can be
				// inserted directly with no history step.
				if(record.size()<=0)
				{
					new_record.put("TaskUID", taskuid);
					new_record.put("UpdaterUID", agentuid);
					new_record.put("UpdateAppUID", "JCSAGENT");
					new_record.put("PatchUID", patchuid);
					new_record.put("Task", "PUBLISH");
					new_record.put("TaskStatus", "WAIT");
					// The epoch milliseconds are wrapped as java.sql.Timestamp so the helper
					// receives a JDBC date-time value rather than a java.util.Date.
					new_record.put("TaskDate", new java.sql.Timestamp(date_num));
					new_record.put("TaskMsg", "");
					// An explicit null value is kept as a key in the HashMap, so the helper sees
					// UpdateDate as present but empty.
					new_record.put("UpdateDate", null);
					new_record.put("Details", "");
					
					// Any positive count from the helper counts as success; zero takes the failure
					// branch below, which still logs and reports but changes nothing else.
					int retinsert = task.insert(conn, new_record);
					if(retinsert > 0)
					{
						// Produces lines such as "[yyyy-MM-dd HH:mm:ss] <name>, add publish task."
						// using the formatted time and the display name from the map value.
						returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add publish task.");
						log_record.put("LogUID", loguid);
						log_record.put("LogDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrc", "UIAP");
						log_record.put("LoggerUID", "UIAP");
						log_record.put("LogLevel", "INFO");
						log_record.put("LogMsg", agentUids.get(agentuid) + ", add publish task.");
						log_record.put("Details", "");
						// The log insert's return value is ignored, so a log row that fails to
						// save does not alter the status line; an exception from it would end the
						// whole loop.
						log.insert(conn, log_record);
					}
					else
					{
						returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add publish task fail.(insert task to task table error)");
						log_record.put("LogUID", loguid);
						log_record.put("LogDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrc", "UIAP");
						log_record.put("LoggerUID", "UIAP");
						log_record.put("LogLevel", "WARN");
						log_record.put("LogMsg", agentUids.get(agentuid) + ", add publish task fail.");
						log_record.put("Details", "insert task to task table error!");
						log.insert(conn, log_record);
					}
				}
				//Task is exist in task table.
				else
				{
					// Allowed statuses are null, empty, SUCCESS or ERROR (case-insensitive),
					// meaning a finished or blank task. Any other value, for example WAIT, is
					// refused so that a pending task is not overwritten. "success" passes, and so
					// does a row whose TaskStatus is missing.
					if(null!=taskstatus && !taskstatus.equals("") && 
						!taskstatus.equalsIgnoreCase("SUCCESS") && !taskstatus.equalsIgnoreCase("ERROR"))
					{
						returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add publish task fail.(illegal task status -" + taskstatus +")");
						log_record.put("LogUID", loguid);
						log_record.put("LogDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrc", "UIAP");
						log_record.put("LoggerUID", "UIAP");
						log_record.put("LogLevel", "WARN");
						log_record.put("LogMsg", agentUids.get(agentuid) + ", add publish task fail.");
						log_record.put("Details", "illegal task status -" + taskstatus +"!");
						log.insert(conn, log_record);
					}
					else
					{
						// The whole existing row is copied into task history unchanged before
						// anything is deleted, so the old task survives even if a later step
						// fails.
						int rethistory = taskhistory.insert(conn, record);
						if(rethistory > 0)
						{
							// The old row is deleted only after history confirms at least one
							// inserted row; the new task is inserted only after the delete reports
							// at least one row removed.
							int retdelete = task.deleteByUpdaterUid(conn, agentuid);
							if(retdelete > 0)
							{
								new_record.put("TaskUID", taskuid);
								new_record.put("UpdaterUID", agentuid);
								new_record.put("UpdateAppUID", "JCSAGENT");
								new_record.put("PatchUID", patchuid);
								new_record.put("Task", "PUBLISH");
								new_record.put("TaskStatus", "WAIT");
								new_record.put("TaskDate", new java.sql.Timestamp(date_num));
								new_record.put("TaskMsg", "");
								new_record.put("UpdateDate", null);
								new_record.put("Details", "");
								
								// Same ten columns as the no-row branch, so a republished updater
								// ends in the same WAIT state as a first-time one.
								int retinsert = task.insert(conn, new_record);
								if(retinsert > 0)
								{
									returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add publish task.");
									log_record.put("LogUID", loguid);
									log_record.put("LogDate", new java.sql.Timestamp(date_num));
									log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
									log_record.put("LogSrc", "UIAP");
									log_record.put("LoggerUID", "UIAP");
									log_record.put("LogLevel", "INFO");
									log_record.put("LogMsg", agentUids.get(agentuid) + ", add publish task.");
									log_record.put("Details", "");
									log.insert(conn, log_record);
								}
								else
								{
									returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add publish task fail.(insert task to task table error)");
									log_record.put("LogUID", loguid);
									log_record.put("LogDate", new java.sql.Timestamp(date_num));
									log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
									log_record.put("LogSrc", "UIAP");
									log_record.put("LoggerUID", "UIAP");
									log_record.put("LogLevel", "WARN");
									log_record.put("LogMsg", agentUids.get(agentuid) + ", add publish task fail.");
									log_record.put("Details", "insert task to task table error!");
									log.insert(conn, log_record);
								}
							}
							else
							{
								// Reached when history already holds the copy but the delete
								// removed nothing; the old task row stays and no new task is
								// inserted.
								returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add publish task fail.(delete task from task table error)");
								log_record.put("LogUID", loguid);
								log_record.put("LogDate", new java.sql.Timestamp(date_num));
								log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
								log_record.put("LogSrc", "UIAP");
								log_record.put("LoggerUID", "UIAP");
								log_record.put("LogLevel", "WARN");
								log_record.put("LogMsg", agentUids.get(agentuid) + ", add publish task fail.");
								log_record.put("Details", "delete task from task table error!");
								log.insert(conn, log_record);
							}
						}
						else
						{
							// The history insert reported zero rows, so neither the delete nor the
							// new insert ran and the task table is unchanged for this agent.
							returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add publish task fail.(insert task to task history table error)");
							log_record.put("LogUID", loguid);
							log_record.put("LogDate", new java.sql.Timestamp(date_num));
							log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
							log_record.put("LogSrc", "UIAP");
							log_record.put("LoggerUID", "UIAP");
							log_record.put("LogLevel", "WARN");
							log_record.put("LogMsg", agentUids.get(agentuid) + ", add publish task fail.");
							log_record.put("Details", "insert task to task history table error!");
							log.insert(conn, log_record);
						}
					}
				}
				
			}
		}
		finally
		{
			conn.close();
		}
		
		// One status line per key, in the iteration order of agentUids.keySet(), whatever the
		// outcome of each agent.
		return returnList;
	}

	/**
	 * Turns a finished task into an UPDATE task for the same patch. It needs an existing task row
	 * whose status is SUCCESS or ERROR. That row is moved to history and a WAIT task of type
	 * UPDATE is inserted with the old PatchUID. A missing row or any other status only produces a
	 * WARN log and a status line.
	 */
	@Override
	public List<String> updateAgentPatch(Map<String, String> agentUids) throws Exception
	{
		IDBUpdaterTask task = new DBUpdaterTask();
		IDBUpdaterTaskHistory taskhistory = new DBUpdaterTaskHistory();
		IDBUpdaterLog log = new DBUpdaterLog();
		
		Connection conn = ConnectionUtil.getConnection();
		
		List<String> returnList = new ArrayList<String>();
		try
		{
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			Map<String, Object> record = new HashMap<String, Object>();
			Map<String, Object> new_record = new HashMap<String, Object>();
			Map<String, Object> log_record = new HashMap<String, Object>();
			for(String agentuid: agentUids.keySet())
			{
				record.clear();
				task.getRecordByUpdaterUid(conn, agentuid, record);
				String taskstatus = (String)record.get("TaskStatus");
				// The patch to update comes from the existing task row, not from the caller, which
				// is why this method takes no patch uid.
				String patchuid = (String)record.get("PatchUID");
				
				Date date = Calendar.getInstance().getTime();
				long date_num = date.getTime();
				String dateTime = sf.format(date);
				
				String taskuid = UUID.randomUUID().toString();
				String loguid = UUID.randomUUID().toString();
				
				// Without a task row there is no patch to carry over, so this case is refused
				// rather than creating a task.
				if(record.size()<=0)
				{
					returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add publish task fail.(this task record does not exist)");
					log_record.put("LogUID", loguid);
					log_record.put("LogDate", new java.sql.Timestamp(date_num));
					log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
					log_record.put("LogSrc", "UIAP");
					log_record.put("LoggerUID", "UIAP");
					log_record.put("LogLevel", "WARN");
					log_record.put("LogMsg", agentUids.get(agentuid) + ", add publish task fail.");
					log_record.put("Details", "this task record does not exist!");
					log.insert(conn, log_record);
				}
				//Task is exist in task table.
				else
				{
					// Putting the constant first keeps a null status from throwing; unlike
					// publishAgentPatch, a null or empty status here is refused and falls to the
					// illegal-status branch.
					if("SUCCESS".equalsIgnoreCase(taskstatus) || "ERROR".equalsIgnoreCase(taskstatus))
					{					
						int rethistory = taskhistory.insert(conn, record);
						if(rethistory > 0)
						{
							int retdelete = task.deleteByUpdaterUid(conn, agentuid);
							if(retdelete > 0)
							{
								new_record.put("TaskUID", taskuid);
								new_record.put("UpdaterUID", agentuid);
								new_record.put("UpdateAppUID", "JCSAGENT");
								// May be null if the old row had no PatchUID entry; it is passed
								// on as-is to the new task.
								new_record.put("PatchUID", patchuid);
								// Only the Task value differs from the publish flow; status, dates
								// and the history-then-delete order are the same.
								new_record.put("Task", "UPDATE");
								new_record.put("TaskStatus", "WAIT");
								new_record.put("TaskDate", new java.sql.Timestamp(date_num));
								new_record.put("TaskMsg", "");
								new_record.put("UpdateDate", null);
								new_record.put("Details", "");
								
								int retinsert = task.insert(conn, new_record);
								if(retinsert > 0)
								{
									returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add update task.");
									log_record.put("LogUID", loguid);
									log_record.put("LogDate", new java.sql.Timestamp(date_num));
									log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
									log_record.put("LogSrc", "UIAP");
									log_record.put("LoggerUID", "UIAP");
									log_record.put("LogLevel", "INFO");
									log_record.put("LogMsg", agentUids.get(agentuid) + ", add update task.");
									log_record.put("Details", "");
									log.insert(conn, log_record);
								}
								else
								{
									returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add update task fail.(insert task to task table error)");
									log_record.put("LogUID", loguid);
									log_record.put("LogDate", new java.sql.Timestamp(date_num));
									log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
									log_record.put("LogSrc", "UIAP");
									log_record.put("LoggerUID", "UIAP");
									log_record.put("LogLevel", "WARN");
									log_record.put("LogMsg", agentUids.get(agentuid) + ", add update task fail.");
									log_record.put("Details", "insert task to task table error!");
									log.insert(conn, log_record);
								}
							}
							else
							{
								// History already has the copy but the delete removed nothing, so
								// the old row stays and no UPDATE task is added.
								returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add update task fail.(delete task from task table error)");
								log_record.put("LogUID", loguid);
								log_record.put("LogDate", new java.sql.Timestamp(date_num));
								log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
								log_record.put("LogSrc", "UIAP");
								log_record.put("LoggerUID", "UIAP");
								log_record.put("LogLevel", "WARN");
								log_record.put("LogMsg", agentUids.get(agentuid) + ", add update task fail.");
								log_record.put("Details", "delete task from task table error!");
								log.insert(conn, log_record);
							}
						}
						else
						{
							returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add update task fail.(insert task to task history table error)");
							log_record.put("LogUID", loguid);
							log_record.put("LogDate", new java.sql.Timestamp(date_num));
							log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
							log_record.put("LogSrc", "UIAP");
							log_record.put("LoggerUID", "UIAP");
							log_record.put("LogLevel", "WARN");
							log_record.put("LogMsg", agentUids.get(agentuid) + ", add update task fail.");
							log_record.put("Details", "insert task to task history table error!");
							log.insert(conn, log_record);
						}
					}
					else
					{
						// Covers every status other than SUCCESS and ERROR, including null; the
						// status is shown in the message, for example "(illegal task status
						// -WAIT)".
						returnList.add("[" + dateTime + "] " + agentUids.get(agentuid) + ", add update task fail.(illegal task status -" + taskstatus +")");
						log_record.put("LogUID", loguid);
						log_record.put("LogDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrc", "UIAP");
						log_record.put("LoggerUID", "UIAP");
						log_record.put("LogLevel", "WARN");
						log_record.put("LogMsg", agentUids.get(agentuid) + ", add update task fail.");
						log_record.put("Details", "illegal task status -" + taskstatus +"!");
						log.insert(conn, log_record);
					}
				}
			}
		}
		finally
		{
			conn.close();
		}
		return returnList;
	}
	
	/**
	 * Marks in-progress tasks as failed, keyed by task uid with display names as map values. A
	 * task whose status is WAIT, SUCCESS or ERROR is refused. Any other status, including null,
	 * has its row written to history with TaskStatus set to ERROR and is then deleted from the
	 * task table. No replacement task is created.
	 */
	@Override
	public List<String> forceAgentTaskToError(Map<String, String> taskuids) throws Exception
	{
		IDBUpdaterTask task = new DBUpdaterTask();
		IDBUpdaterTaskHistory taskhistory = new DBUpdaterTaskHistory();
		IDBUpdaterLog log = new DBUpdaterLog();
		
		Connection conn = ConnectionUtil.getConnection();
		List<String> returnList = new ArrayList<String>();
		try
		{
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// Only record is cleared per iteration; log_record stays correct because each branch
			// sets all eight log keys.
			Map<String, Object> record = new HashMap<String, Object>();
			Map<String, Object> log_record = new HashMap<String, Object>();
			
			for(String taskuid: taskuids.keySet())
			{
				record.clear();
				// Unlike the two methods above, the lookup is by task uid, so the keys of taskuids
				// must be task uids rather than updater uids.
				task.getRecordByTaskUid(conn, taskuid, record);
				String taskstatus = (String) record.get("TaskStatus");
				
				Date date = Calendar.getInstance().getTime();
				long date_num = date.getTime();
				String dateTime = sf.format(date);
				
				String loguid = UUID.randomUUID().toString();
				
				// No row for this task uid: a WARN log is written and continue moves to the next
				// key without touching either table.
				if(record.size()<=0)
				{
					returnList.add("[" + dateTime + "] " + taskuids.get(taskuid) + ", force error task fail (this task record is not exist)");
					log_record.put("LogUID", loguid);
					log_record.put("LogDate", new java.sql.Timestamp(date_num));
					log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
					log_record.put("LogSrc", "UIAP");
					log_record.put("LoggerUID", "UIAP");
					log_record.put("LogLevel", "WARN");
					log_record.put("LogMsg", taskuids.get(taskuid) + ", force error task fail");
					log_record.put("Details", "this task record is not exist");
					log.insert(conn, log_record);
					
					continue;
				}
				
				// WAIT is refused as well as the two finished states, so only a status outside
				// these three can be forced; the comparison is case-insensitive and null passes
				// through.
				if("WAIT".equalsIgnoreCase(taskstatus) || "SUCCESS".equalsIgnoreCase(taskstatus)
					|| "ERROR".equalsIgnoreCase(taskstatus))
				{
					returnList.add("[" + dateTime + "] " + taskuids.get(taskuid) + ", force error task failed, illegal task status ["+taskstatus+"]");
					log_record.put("LogUID", loguid);
					log_record.put("LogDate", new java.sql.Timestamp(date_num));
					log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
					log_record.put("LogSrc", "UIAP");
					log_record.put("LoggerUID", "UIAP");
					log_record.put("LogLevel", "WARN");
					log_record.put("LogMsg", taskuids.get(taskuid) + ", force error task failed");
					log_record.put("Details", "illegal task status ["+taskstatus+"]");
					log.insert(conn, log_record);
					
					continue;
				}
				
				// The status is changed in the in-memory copy before archiving, so the history row
				// records ERROR while the task row, deleted next, is never updated itself.
				record.put("TaskStatus", "ERROR");
				int retHis = taskhistory.insert(conn, record);
				if(retHis > 0)
				{
					// Deleting by task uid removes only this task; if it removes nothing, the
					// history copy with ERROR remains while the original row is kept.
					int retDel = task.deleteByTaskUid(conn, taskuid);
					if(retDel > 0)
					{
						returnList.add("[" + dateTime + "] " + taskuids.get(taskuid) + ", force task to ERROR status");
						log_record.put("LogUID", loguid);
						log_record.put("LogDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrc", "UIAP");
						log_record.put("LoggerUID", "UIAP");
						log_record.put("LogLevel", "INFO");
						log_record.put("LogMsg", taskuids.get(taskuid) + ", force task to ERROR status");
						log_record.put("Details", "");
						log.insert(conn, log_record);
					}
					else
					{
						returnList.add("[" + dateTime + "] " + taskuids.get(taskuid) + ", force error task failed");
						log_record.put("LogUID", loguid);
						log_record.put("LogDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
						log_record.put("LogSrc", "UIAP");
						log_record.put("LoggerUID", "UIAP");
						log_record.put("LogLevel", "WARN");
						log_record.put("LogMsg", taskuids.get(taskuid) + ", force error task failed");
						log_record.put("Details", "");
						log.insert(conn, log_record);
					}
				}
				else
				{
					// The history insert returned zero, so the task row was not deleted and keeps
					// its original status.
					returnList.add("[" + dateTime + "] " + taskuids.get(taskuid) + ", force error task failed due to move task to history failed");
					log_record.put("LogUID", loguid);
					log_record.put("LogDate", new java.sql.Timestamp(date_num));
					log_record.put("LogSrcDate", new java.sql.Timestamp(date_num));
					log_record.put("LogSrc", "UIAP");
					log_record.put("LoggerUID", "UIAP");
					log_record.put("LogLevel", "WARN");
					log_record.put("LogMsg", taskuids.get(taskuid) + ", force error task failed due to move task to history failed");
					log_record.put("Details", "insert task history table error");
					log.insert(conn, log_record);
				}
			}
		}
		finally
		{
			conn.close();
		}
		
		// One line per task uid, in the iteration order of taskuids.keySet().
		return returnList;	
	}

	/**
	 * Writes one caller-built log row and returns the helper's insert count; ret starts at 0 but
	 * is always replaced unless the insert throws, in which case nothing is returned.
	 */
	@Override
	public int insertDBLog(Map<String,Object> record) throws Exception
	{
		IDBUpdaterLog log = new DBUpdaterLog();
		Connection conn = ConnectionUtil.getConnection();
		
		int ret = 0;
		try
		{
			ret = log.insert(conn, record);
		}
		finally
		{
			conn.close();
		}
		
		return ret;
	}

	/**
	 * Filtered log query: the field and text are handed to the log helper, which appends matching
	 * rows to the new vector.
	 */
	@Override
	public Vector<Map<String,Object>> getDBLogs(String field, String text) throws Exception 
	{
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterLog dbLog = new DBUpdaterLog();
		try
		{
			dbLog.getRecords(con, field, text, records);
		}
		finally
		{
			con.close();
		}
		return records;
	}

	/**
	 * Lists patches through getRecordsWithOutDelete; which rows are left out is decided by the
	 * patch helper, not here.
	 */
	@Override
	public Vector<Map<String, Object>> getDBPatchRecords() throws Exception {
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBPatch dbPatch = new DBPatch();
		try
		{
			dbPatch.getRecordsWithOutDelete(con, records);
		}
		finally
		{
			con.close();
		}
		return records;
	}
	
	/**
	 * Returns every row the update-app helper supplies, with no filter applied in this method.
	 */
	@Override
	public Vector<Map<String, Object>> getDBUpdateAppRecords() throws Exception {
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdateApp dbUpdateApp = new DBUpdateApp();
		try
		{
			dbUpdateApp.getRecords(con, records);
		}
		finally
		{
			con.close();
		}
		return records;
	}

	/**
	 * Returning from inside try still runs the finally block, so the connection is closed after
	 * the insert count has been computed and before the caller receives it.
	 */
	@Override
	public int insertDBPatch(Map<String, Object> record) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		try
		{
			IDBPatch dbPatch = new DBPatch();
			return dbPatch.insert(con, record);
		}
		finally
		{
			con.close();
		}
	}

	@Override
	public int updateDBPatch(Map<String, Object> record) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		try
		{
			IDBPatch dbPatch = new DBPatch();
			return dbPatch.update(con, record);
		}
		finally
		{
			con.close();
		}
	}

	/**
	 * Passes the uid and activate value to the patch helper's updateActivate and returns its row
	 * count.
	 */
	@Override
	public int updateDBPatchActivate(String uid, String activate) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		try
		{
			IDBPatch dbPatch = new DBPatch();
			return dbPatch.updateActivate(con, uid, activate);
		}
		finally
		{
			con.close();
		}
	}

	/**
	 * Inserts a caller-built update-app row and returns the helper's count; the connection is
	 * closed in finally after the value is computed.
	 */
	@Override
	public int insertDBUpdateApp(Map<String, Object> record) throws Exception {
		
		Connection con = ConnectionUtil.getConnection();
		try
		{
			IDBUpdateApp dbUpdateApp = new DBUpdateApp();
			return dbUpdateApp.insert(con, record);
		}
		finally
		{
			con.close();
		}
	}

	@Override
	public int updateDBUpdateApp(Map<String, Object> record) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		try
		{
			IDBUpdateApp dbUpdateApp = new DBUpdateApp();
			return dbUpdateApp.update(con, record);
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * Fetches one updater row by uid into a new map that is returned even if the helper leaves it
	 * empty.
	 */
	@Override
	public Map<String, Object> getDBUpdaterRecord(String uid) throws Exception
	{
		Map<String, Object> record = new HashMap<String, Object>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdater dbUpdater = new DBUpdater();
		try
		{
			dbUpdater.getRecord(con, uid, record);
		}
		finally
		{
			con.close();
		}
		return record;
	}

	/**
	 * Unfiltered list of updater rows collected by DBUpdater into a new vector.
	 */
	@Override
	public Vector<Map<String, Object>> getDBUpdaterRecords() throws Exception 
	{
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdater dbUpdater = new DBUpdater();
		try
		{
			dbUpdater.getRecords(con, records);
		}
		finally
		{
			con.close();
		}
		return records;
	}

	@Override
	public int insertDBUpdater(Map<String, Object> record) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		try
		{
			IDBUpdater dbUpdater = new DBUpdater();
			return dbUpdater.insert(con, record);
		}
		finally
		{
			con.close();
		}
	}

	/**
	 * Unlike insertDBUpdater, the helper is created before try and the result is held in ret, but
	 * the outcome is the same: the row count or an exception, with the connection closed either
	 * way.
	 */
	@Override
	public int updateDBUpdater(Map<String, Object> record) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		IDBUpdater dbUpdater = new DBUpdater();
		int ret = 0;
		try
		{
			ret = dbUpdater.update(con, record);
		}
		finally
		{
			con.close();
		}
		
		return ret;
	}

	/**
	 * Single update-app row by uid, filled in place and returned as the same map.
	 */
	@Override
	public Map<String, Object> getDBUpdateAppRecord(String uid) throws Exception 
	{
		Map<String, Object> record = new HashMap<String, Object>();
		
		Connection con = ConnectionUtil.getConnection();
		try
		{
			IDBUpdateApp dbUpdateApp = new DBUpdateApp();
			dbUpdateApp.getRecord(con, uid, record);
		}
		finally
		{
			con.close();
		}
		
		return record;
	}

	/**
	 * Collects every updater-to-app link row into a new vector; this method closes the connection
	 * directly after the helper call rather than in a finally block.
	 */
	@Override
	public Vector<Map<String, Object>> getDBUpdaterAppListRecords() throws Exception
	{
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterAppList dbUpdaterAppList = new DBUpdaterAppList();
		dbUpdaterAppList.getRecords(con, records);
		
		con.close();
		return records;
	}

	/**
	 * Returns the app-list rows for one update-app uid, filled in place by the helper.
	 */
	@Override
	public Vector<Map<String, Object>> getDBUpdaterAppListRecordsByUpdateAppUid(String uid) throws Exception 
	{
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		Connection con = ConnectionUtil.getConnection();
		try
		{
			IDBUpdaterAppList dbUpdaterAppList = new DBUpdaterAppList();
			dbUpdaterAppList.getRecordsByUpdateAppUid(con, uid, records);
		}
		finally
		{
			con.close();
		}
		
		return records;
	}
	
	/**
	 * The varargs updater uids arrive as a String array, possibly of length zero, and are handed
	 * to the helper unchanged; how an empty array is treated is decided there.
	 */
	@Override
	public int deleteDBUpdateAppListByUpdateAppUid(String updateappuid, String... updateruid) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		
		int ret = 0;
		try
		{
			IDBUpdaterAppList dbUpdaterAppList = new DBUpdaterAppList();
			ret = dbUpdaterAppList.deleteByUpdateAppUid(con, updateappuid, updateruid);
		} finally {
			con.close();
		}
		
		return ret;
	}

	/**
	 * Mirror of the method above with roles swapped: the first argument is the updater uid and the
	 * varargs are update-app uids.
	 */
	@Override
	public int deleteDBUpdateAppListByUpdaterUid(String updateruid, String... updateappuid) throws Exception 
	{
		Connection con = ConnectionUtil.getConnection();
		
		int ret = 0;
		try
		{
			IDBUpdaterAppList dbUpdaterAppList = new DBUpdaterAppList();
			ret = dbUpdaterAppList.deleteByUpdaterUid(con, updateruid, updateappuid);
		} finally {
			con.close();
		}
		
		return ret;
	}

	/**
	 * Links one updater uid to each update-app uid in the varargs array through the app-list
	 * helper and returns its count.
	 */
	@Override
	public int insertDBUpdateAppListByUpdaterUid(String updateruid, String... updateappuid) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		
		int ret = 0;
		try
		{
			IDBUpdaterAppList dbUpdaterAppList = new DBUpdaterAppList();
			ret = dbUpdaterAppList.insertByUpdaterUid(con, updateruid, updateappuid);
		} finally {
			con.close();
		}
		
		return ret;
	}

	/**
	 * Links one update-app uid to each given updater uid; the array is passed through as received.
	 */
	@Override
	public int insertDBUpdateAppListByUpdateAppUid(String updateappuid, String... updateruid) throws Exception 
	{
		Connection con = ConnectionUtil.getConnection();
		
		int ret = 0;
		try
		{
			IDBUpdaterAppList dbUpdaterAppList = new DBUpdaterAppList();
			ret = dbUpdaterAppList.insertByUpdateAppUid(con, updateappuid, updateruid);
		} finally {
			con.close();
		}
		
		return ret;
	}
	
	/**
	 * Deletes one group by uid. Rows in the group list are not touched here;
	 * deleteDBUpdaterGroupListByGroupUid is a separate call.
	 */
	@Override
	public int deleteDBUpdaterGroup(String groupUid) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		IDBUpdaterGroup dbUpdaterGroup = new DBUpdaterGroup();
		int ret = 0;
		try
		{
			ret = dbUpdaterGroup.delete(con, groupUid);
		}
		finally
		{
			con.close();
		}
		return ret;
	}
	
	/**
	 * Single group row by uid; the map starts empty and is returned as filled by the group helper.
	 */
	@Override
	public Map<String, Object> getDBUpdaterGroupRecord(String uid) throws Exception 
	{
		Map<String, Object> record = new HashMap<String, Object>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterGroup dbUpdaterGroup = new DBUpdaterGroup();
		dbUpdaterGroup.getRecord(con, uid, record);
		
		con.close();
		return record;
	}

	/**
	 * Unfiltered list of group rows collected into a new vector.
	 */
	@Override
	public Vector<Map<String, Object>> getDBUpdaterGroupRecords() throws Exception
	{
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterGroup dbUpdaterGroup = new DBUpdaterGroup();
		dbUpdaterGroup.getRecords(con, records);
		
		con.close();
		return records;
	}

	/**
	 * Inserts a caller-built group row; ret stays 0 only if the insert throws, in which case the
	 * exception propagates instead.
	 */
	@Override
	public int insertDBUpdaterGroup(Map<String, Object> record) throws Exception 
	{
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterGroup dbUpdaterGroup = new DBUpdaterGroup();
		int ret = 0;
		try
		{
			ret = dbUpdaterGroup.insert(con, record);
		}
		finally
		{
			con.close();
		}
		return ret;
	}

	/**
	 * Passes the caller's map to the group helper's update and returns its row count.
	 */
	@Override
	public int updateDBUpdaterGroup(Map<String, Object> record) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterGroup dbUpdaterGroup = new DBUpdaterGroup();
		int ret = dbUpdaterGroup.update(con, record);
		
		con.close();
		return ret;
	}
	
	/**
	 * Removes the link between one group and one updater, identified by both uids together.
	 */
	@Override
	public int deleteDBUpdaterGroupList(String groupUid, String updaterUid) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterGroupList dbUpdaterGroupList = new DBUpdaterGroupList();
		int ret = dbUpdaterGroupList.delete(con, groupUid, updaterUid);
		
		con.close();
		return ret;
	}

	/**
	 * Removes every updater link of a group in one call, keyed by group uid only.
	 */
	@Override
	public int deleteDBUpdaterGroupListByGroupUid(String groupUid) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterGroupList dbUpdaterGroupList = new DBUpdaterGroupList();
		int ret = dbUpdaterGroupList.deleteByGroupUid(con, groupUid);
		
		con.close();
		return ret;
	}

	/**
	 * Lists the updater links of one group, appended by the group-list helper into a new vector.
	 */
	@Override
	public Vector<Map<String, Object>> getDBUpdaterGroupListRecordsByGroupUid(String uid) throws Exception 
	{
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterGroupList dbUpdaterGroupList = new DBUpdaterGroupList();
		dbUpdaterGroupList.getRecordsByGroupUid(con, uid, records);
		
		con.close();
		return records;
	}

	/**
	 * Inserts one group-list row built by the caller and returns the helper's count.
	 */
	@Override
	public int insertDBUpdaterGroupList(Map<String, Object> record) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterGroupList dbUpdaterGroupList = new DBUpdaterGroupList();
		int ret = dbUpdaterGroupList.insert(con, record);
		
		con.close();
		return ret;
	}

	/**
	 * Updates one group-list row from the caller's map; the key columns the helper matches on come
	 * from that map.
	 */
	@Override
	public int updateDBUpdaterGroupList(Map<String, Object> record) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterGroupList dbUpdaterGroupList = new DBUpdaterGroupList();
		int ret = dbUpdaterGroupList.update(con, record);
		
		con.close();
		return ret;
	}
	
	/**
	 * Deletes the updater-info row for the given uid and returns the helper's count.
	 */
	@Override
	public int deleteDBUpdaterInfo(String uid) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterInfo dbUpdaterInfo = new DBUpdaterInfo();
		int ret = dbUpdaterInfo.delete(con, uid);
		con.close();
		
		return ret;
	}

	/**
	 * Fetches one updater-info row by uid into a fresh map returned to the caller.
	 */
	@Override
	public Map<String, Object> getDBUpdaterInfoRecord(String uid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterInfo dbUpdaterInfo = new DBUpdaterInfo();
		dbUpdaterInfo.getRecord(con, uid, record);
		
		con.close();
		return record;
	}

	/**
	 * Inserts an updater-info row from the caller's map and returns the helper's count.
	 */
	@Override
	public int insertDBUpdaterInfo(Map<String, Object> record) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterInfo dbUpdaterInfo = new DBUpdaterInfo();
		int ret = dbUpdaterInfo.insert(con, record);
		
		con.close();
		return ret;
	}

	/**
	 * Updates an updater-info row from the caller's map and returns the helper's count.
	 */
	@Override
	public int updateDBUpdaterInfo(Map<String, Object> record) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterInfo dbUpdaterInfo = new DBUpdaterInfo();
		int ret = dbUpdaterInfo.update(con, record);
		
		con.close();
		return ret;
	}

	/**
	 * Returns the info history rows of one updater uid, appended by the helper into a new vector.
	 */
	@Override
	public Vector<Map<String, Object>> getDBUpdaterInfoHisRecordsByUpdaterUid(String uid) throws Exception 
	{
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterInfoHis dbUpdaterInfoHis = new DBUpdaterInfoHis();
		dbUpdaterInfoHis.getRecordsByUpdaterUid(con, uid, records);
		
		con.close();
		return records;
	}

	/**
	 * Inserts one info history row built by the caller and returns the helper's count.
	 */
	@Override
	public int insertDBUpdaterInfoHis(Map<String, Object> record) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterInfoHis dbUpdaterInfoHis = new DBUpdaterInfoHis();
		int ret = dbUpdaterInfoHis.insert(con, record);
		
		con.close();
		return ret;
	}

	/**
	 * Updates an info history row from the caller's map and returns the helper's count.
	 */
	@Override
	public int updateDBUpdaterInfoHis(Map<String, Object> record) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterInfoHis dbUpdaterInfoHis = new DBUpdaterInfoHis();
		int ret = dbUpdaterInfoHis.update(con, record);
		
		con.close();
		return ret;
	}

	/**
	 * Deletes the task row of an updater directly, without copying it to history as the batch
	 * methods above do first.
	 */
	@Override
	public int deleteDBUpdaterTaskByUpdaterUid(String uid) throws Exception 
	{
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterTask dbUpdaterTask = new DBUpdaterTask();
		int ret = dbUpdaterTask.deleteByUpdaterUid(con, uid);
		con.close();
		
		return ret;
	}

	/**
	 * Same lookup the batch methods use to test whether an updater has a task; an empty map here
	 * means no task row for that uid.
	 */
	@Override
	public Map<String, Object> getDBUpdaterTaskRecordByUpdaterUid(String uid) throws Exception 
	{
		Map<String, Object> record = new HashMap<String, Object>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterTask dbUpdaterTask = new DBUpdaterTask();
		dbUpdaterTask.getRecordByUpdaterUid(con, uid, record);
		
		con.close();
		return record;
	}

	/**
	 * Inserts a task row as given, with none of the status checks that publishAgentPatch and
	 * updateAgentPatch apply.
	 */
	@Override
	public int insertDBUpdaterTask(Map<String, Object> record) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterTask dbUpdaterTask = new DBUpdaterTask();
		int ret = dbUpdaterTask.insert(con, record);
		con.close();
		
		return ret;
	}

	/**
	 * Updates a task row from the caller's map and returns the helper's count.
	 */
	@Override
	public int updateDBUpdaterTask(Map<String, Object> record) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterTask dbUpdaterTask = new DBUpdaterTask();
		int ret = dbUpdaterTask.update(con, record);
		con.close();
		
		return ret;
	}

	/**
	 * Writes a history row directly; the task table is left unchanged, unlike the
	 * history-then-delete sequence in the batch methods.
	 */
	@Override
	public int insertDBUpdaterTaskHistory(Map<String, Object> record) throws Exception
	{
		Connection con = ConnectionUtil.getConnection();
		
		IDBUpdaterTaskHistory dbUpdaterTaskHistory = new DBUpdaterTaskHistory();
		int ret = dbUpdaterTaskHistory.insert(con, record);
		con.close();
		
		return ret;
	}
	
	/**
	 * Looks up one config row by a two-part key and returns only its Value column.
	 */
	@Override
	public String getDisconfigByPK(String pk1, String pk2)throws Exception
	{
		Map<String, Object> record = new HashMap<String, Object>();
		
		Connection con = ConnectionUtil.getConnection();
		
		IDBDisConfig disConfig = new DBDisConfig();
		try
		{
			disConfig.getRecordsByPK(con, pk1, pk2, record);
		}
		finally
		{
			con.close();
		}
		
		// HashMap.get gives null when the helper put no Value entry, so a missing row yields null
		// rather than an exception; a non-String Value would fail this cast.
		String value = (String)record.get("Value");
		return value;
	}

}
