/*
 * Copies the current records of jobs, flows, DAGs, pluginlets, SDS jobs and stream jobs into
 * version tables, and manages their check-out rows, status flags and stored versions. Both
 * snapshot entry points open one connection with auto-commit off and hand it to the
 * single-connection DAO wrappers. They then compute the next version number and create one random
 * version UID, which they pass to the history row and every child insert so all these rows share
 * it, and they commit once at the end. Check-out writes a check-out row and sets status "O" for
 * each entry, then writes one audit entry per entry. The three delete methods remove stored
 * versions uid by uid, committing each uid separately and rolling back to a savepoint when one
 * fails. No state is kept in fields; connections come from ConnectionUtil on each call.
 */
package com.lanmeren.trinity.dao.impl;

import auditing.api.AuditingFunc;
import auditing.api.AuditingModel;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.db.IDBCDSJob;
import com.lanmeren.trinity.db.IDBDAGMapVersion;
import com.lanmeren.trinity.db.IDBFlowMapVersion;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobAlertVersion;
import com.lanmeren.trinity.db.IDBJobCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobDAGCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobDAGVersion;
import com.lanmeren.trinity.db.IDBJobDAGVersionHistory;
import com.lanmeren.trinity.db.IDBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.IDBJobExecutionVersion;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobFlowCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobFlowVersion;
import com.lanmeren.trinity.db.IDBJobFlowVersionHistory;
import com.lanmeren.trinity.db.IDBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.IDBJobStepDMVersion;
import com.lanmeren.trinity.db.IDBJobStepVersion;
import com.lanmeren.trinity.db.IDBJobStreamVersion;
import com.lanmeren.trinity.db.IDBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.IDBJobVariableVersion;
import com.lanmeren.trinity.db.IDBJobVersion;
import com.lanmeren.trinity.db.IDBJobVersionHistory;
import com.lanmeren.trinity.db.IDBPluginlet;
import com.lanmeren.trinity.db.IDBPluginletCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBCDSJob;
import com.lanmeren.trinity.db.impl.DBDAGMapVersion;
import com.lanmeren.trinity.db.impl.DBFlowMapVersion;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobAlertVersion;
import com.lanmeren.trinity.db.impl.DBJobCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobDAGCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobDAGVersion;
import com.lanmeren.trinity.db.impl.DBJobDAGVersionHistory;
import com.lanmeren.trinity.db.impl.DBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.impl.DBJobExecutionVersion;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobFlowCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobFlowVersion;
import com.lanmeren.trinity.db.impl.DBJobFlowVersionHistory;
import com.lanmeren.trinity.db.impl.DBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBJobStepDMVersion;
import com.lanmeren.trinity.db.impl.DBJobStepVersion;
import com.lanmeren.trinity.db.impl.DBJobStreamVersion;
import com.lanmeren.trinity.db.impl.DBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBJobVariableVersion;
import com.lanmeren.trinity.db.impl.DBJobVersion;
import com.lanmeren.trinity.db.impl.DBJobVersionHistory;
import com.lanmeren.trinity.db.impl.DBPluginlet;
import com.lanmeren.trinity.db.impl.DBPluginletCheckOutStatus;

import java.sql.Connection;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.stereotype.Service;

/**
 * A Spring service with no fields, so it holds no state between calls; each call builds its own
 * DAO objects around its own connection.
 */
@Service
public class VersionControlImpl implements IVersionControl{

	/**
	 * The type string picks the status, check-out and version tables: "job", "flow", "DAG" in any
	 * letter case, "pluginlet", "sdsjob" or "streamjob". The returned int is the version number
	 * written. A type matching none of these writes no rows and returns 1, since the version
	 * lookup leaves its value at 0. A null type throws NullPointerException at the first type
	 * comparison.
	 */
	@Override
	public int insertVersionAboutDataForCheckIn(String type, String uid, String currentUid, String localIP
				, String formatDate, String commentText) throws Exception{
		
		// Auto-commit is turned off so every insert below lands in one transaction committed at
		// the end, since the three DAO wrappers share this connection.
		Connection conn = ConnectionUtil.getConnection();
		conn.setAutoCommit(false);
		HelpDAOSingleConn helpDAO = new HelpDAOSingleConn(conn);
		JobDAOSingleConn jobDAO = new JobDAOSingleConn(conn);
		MetadataDAOSignleConn metadataDAO = new MetadataDAOSignleConn(conn);		
		
		// Check-in order: the status is set to "C" and the check-out row is removed before the
		// snapshot is written. All of it is committed only at the end, so a failed job record
		// snapshot, which is passed on, or a failed commit leaves the object checked out. The
		// other helpers print and swallow their own errors.
		updateStatus(jobDAO, type, "C", uid);
		deleteCheckOutStatus(jobDAO, type, uid);
		int versionid;
		try{
			// detectNowMaxVersionID wraps lookup errors as RuntimeException, so catching that type
			// here lets the connection be closed before the error is passed on, with nothing
			// committed.
			versionid = detectNowMaxVersionID(type, helpDAO, uid);
		}catch(RuntimeException e){
			conn.close();
			throw e;
		}
		// Each branch writes a different set of tables; "job" writes the most, with step, step DM,
		// stream, dependency rule, target and source meta table, alert, variable and execution
		// copies.
		if (type.equals("job")){
			// One UUID per check-in ties the history row, the job version row and every child
			// version row together; deleteJobVersion later finds the children through this UID.
			String jobVersionUID = UUID.randomUUID().toString();
			// The history row is written first; if its insert fails, the error is only printed and
			// the snapshot goes on.
			insertJobVersionHistory(helpDAO, versionid, uid, jobVersionUID, currentUid, localIP, formatDate, commentText);
			try{
				// Because this helper rethrows, the connection is closed here before any step or
				// child row is written.
				insertJobVersionForCheckIn(jobDAO, helpDAO, versionid, uid, jobVersionUID);
			}catch(RuntimeException e){
				conn.close();
				throw e;
			}
			// The returned step rows each carry a fresh JobStepVersionUID and are handed to the DM
			// copy along with the job uid; if the step copy fails this is null.
			Vector<Map<String, Object>> recordsStepID = insertJobStepVersion(jobDAO, helpDAO, versionid, uid, jobVersionUID);
			insertJobStepDMVersion(jobDAO, helpDAO, versionid, uid, recordsStepID);
			insertJobStreamVersion(jobDAO, helpDAO, versionid, uid, jobVersionUID);
			insertJobDependencyRuleVersion(jobDAO, helpDAO, versionid, uid, jobVersionUID);
			insertJobTargetMetaTableVersion(metadataDAO, helpDAO, versionid, uid, jobVersionUID);
			insertJobSourceMetaTableVersion(metadataDAO, helpDAO, versionid, uid, jobVersionUID);
			// Alert, variable and execution copies are keyed only by the version UID, not by
			// versionid, and are made only on check-in; insertVersionData does not copy them for
			// jobs.
			insertJobAlertVersion(jobDAO, helpDAO, uid, jobVersionUID);
			insertJobVariableVersion(jobDAO, helpDAO, uid, jobVersionUID);
			insertJobExecutionVersion(jobDAO, helpDAO, uid, jobVersionUID);
		}else if (type.equals("flow")){
			String jobFlowVersionUID = UUID.randomUUID().toString();
			insertJobFlowVersionHistory(helpDAO, versionid, uid, jobFlowVersionUID, currentUid, localIP, formatDate, commentText);
			insertJobFlowVersionForCheckIn(jobDAO, helpDAO, versionid, uid, jobFlowVersionUID);
			insertJobFlowMapVersion(jobDAO, helpDAO, versionid, uid, jobFlowVersionUID);
			insertJobStreamVersion(jobDAO, helpDAO, versionid, uid, jobFlowVersionUID);
			insertJobExecutionVersion(jobDAO, helpDAO, uid, jobFlowVersionUID);
		}else if(type.equalsIgnoreCase("DAG")){
			String jobDAGVersionUID = UUID.randomUUID().toString();
			insertJobDAGVersionHistory(helpDAO, versionid, uid, jobDAGVersionUID, currentUid, localIP, formatDate, commentText);
			insertJobDAGVersionForCheckIn(jobDAO, helpDAO, versionid, uid, jobDAGVersionUID);
			insertJobDAGMapVersion(jobDAO, helpDAO, versionid, uid, jobDAGVersionUID);
			insertJobStreamVersion(jobDAO, helpDAO, versionid, uid, jobDAGVersionUID);
			insertJobExecutionVersion(jobDAO, helpDAO, uid, jobDAGVersionUID);
		}
		else if(type.equals("pluginlet")){
			String pluginletVersionUID = UUID.randomUUID().toString();
			insertPluginletVersionHistory(helpDAO, versionid, uid, pluginletVersionUID, currentUid, localIP, formatDate, commentText);
			insertPluginletVersionForCheckIn(jobDAO, helpDAO, versionid, uid, pluginletVersionUID);
		}else if(type.equals("sdsjob")){
			String jobVersionUID = UUID.randomUUID().toString();
			insertJobVersionHistory(helpDAO, versionid, uid, jobVersionUID, currentUid, localIP, formatDate, commentText);
			insertSDSJobVersionForCheckIn(jobDAO, helpDAO, versionid, uid, jobVersionUID);
		}else if ("streamjob".equals(type)){
			insertStreamJobVersionForCheckIn(jobDAO, helpDAO, versionid, uid, currentUid, localIP, formatDate, commentText);
		}
		// The finally closes the connection whether or not the commit succeeds, and a commit
		// failure is passed on to the caller.
		try{
			conn.commit();
		}finally{
			conn.close();
		}
		return versionid;	
		
	}
	
	/**
	 * Delegates with an empty new name, which the per-type copy helpers treat as keeping the
	 * stored name.
	 */
	@Override
	public int insertVersionData(String type, String jobuid, String currentUid, String localIP
			, String formatDate, String commentText) throws Exception{
		return insertVersionData(type, jobuid, "", currentUid, localIP, formatDate, commentText);
	}
	
	/**
	 * Copies the object's current records as a new version without touching its status or
	 * check-out row. A non-empty newname replaces the stored name only in the job, flow or DAG
	 * version row. "streamjob" and unmatched types write nothing but still return the computed
	 * number.
	 */
	@Override
	public int insertVersionData(String type, String jobuid, String newname, String currentUid, String localIP
			, String formatDate, String commentText) throws Exception{
		Connection conn = ConnectionUtil.getConnection();
		conn.setAutoCommit(false);
		HelpDAOSingleConn helpDAO = new HelpDAOSingleConn(conn);
		JobDAOSingleConn jobDAO = new JobDAOSingleConn(conn);
		MetadataDAOSignleConn metadataDAO = new MetadataDAOSignleConn(conn);		
			
		// Same lookup and close-on-error handling as check-in.
		int versionid;
		try{
			versionid = detectNowMaxVersionID(type, helpDAO, jobuid);
		}catch(RuntimeException e){
			conn.close();
			throw e;
		}
		
		if (type.equals("job")){
			String jobVersionUID = UUID.randomUUID().toString();
			// The revert history helpers store the same fields as the check-in ones; only the
			// parameter order differs, with the comment coming before the user uid.
			insertJobVersionHistoryRevert(helpDAO, versionid, jobuid, jobVersionUID, commentText, currentUid, localIP, formatDate);
			try{
				// insertJobVersion rethrows as RuntimeException, so a failure here closes the
				// connection without committing and reaches the caller.
				insertJobVersion(jobDAO, helpDAO, versionid, jobuid, jobVersionUID, newname);
			}catch(RuntimeException e){
				conn.close();
				throw e;
			}
			Vector<Map<String, Object>> recordsStepID = insertJobStepVersion(jobDAO, helpDAO, versionid, jobuid, jobVersionUID);
			insertJobStepDMVersion(jobDAO, helpDAO, versionid, jobuid, recordsStepID);
			insertJobStreamVersion(jobDAO, helpDAO, versionid, jobuid, jobVersionUID);
			insertJobDependencyRuleVersion(jobDAO, helpDAO, versionid, jobuid, jobVersionUID);
			insertJobTargetMetaTableVersion(metadataDAO, helpDAO, versionid, jobuid, jobVersionUID);
			insertJobSourceMetaTableVersion(metadataDAO, helpDAO, versionid, jobuid, jobVersionUID);
		}else if (type.equals("flow")){
			String jobFlowVersionUID = UUID.randomUUID().toString();
			insertJobFlowVersionHistoryRevert(helpDAO, versionid, jobuid, jobFlowVersionUID, commentText, currentUid, localIP, formatDate);
			// The flow, DAG and pluginlet copy helpers print and swallow their errors, so a failed
			// main-row copy still lets the history and map rows be committed.
			insertJobFlowVersion(jobDAO, helpDAO, versionid, jobuid, jobFlowVersionUID, newname);
			insertJobFlowMapVersion(jobDAO, helpDAO, versionid, jobuid, jobFlowVersionUID);
			insertJobStreamVersion(jobDAO, helpDAO, versionid, jobuid, jobFlowVersionUID);
		}else if(type.equalsIgnoreCase("DAG")){
			String jobDAGVersionUID = UUID.randomUUID().toString();
			insertJobDAGVersionHistoryRevert(helpDAO, versionid, jobuid, jobDAGVersionUID, commentText, currentUid, localIP, formatDate);
			insertJobDAGVersion(jobDAO, helpDAO, versionid, jobuid, jobDAGVersionUID, newname);
			insertJobDAGMapVersion(jobDAO, helpDAO, versionid, jobuid, jobDAGVersionUID);
			insertJobStreamVersion(jobDAO, helpDAO, versionid, jobuid, jobDAGVersionUID);
		}
		else if(type.equals("pluginlet")){
			String pluginletVersionUID = UUID.randomUUID().toString();
			insertPluginletVersionHistoryRevert(helpDAO, versionid, jobuid, pluginletVersionUID, commentText, currentUid, localIP, formatDate);
			insertPluginletVersion(jobDAO, helpDAO, versionid, jobuid, pluginletVersionUID);
		}else if(type.equals("sdsjob")){
			String jobVersionUID = UUID.randomUUID().toString();
			insertJobVersionHistoryRevert(helpDAO, versionid, jobuid, jobVersionUID, commentText, currentUid, localIP, formatDate);
			insertSDSJobVersionForCheckIn(jobDAO, helpDAO, versionid, jobuid, jobVersionUID);
		}
		
		// As in check-in, one commit covers every row written above, and the connection is closed
		// even if the commit throws.
		try{
			conn.commit();
		}finally{
			conn.close();
		}
		return versionid;
		
	}
	
	/**
	 * The new version number is one past the highest stored for this uid, and -1 means no version
	 * exists yet. For example, a stored max of 3 gives 4, and -1 gives 1. If the lookup throws, the
	 * error is passed on. If the type is unknown, the value stays 0 and the result is also 1.
	 */
	public int detectNowMaxVersionID(String type, HelpDAOSingleConn helpDAO, String jobuid){
		int newVersionID = 0;
		try{
			if (type.equals("job")){
				newVersionID = helpDAO.getDBJobVersionRecordsByFindMaxVersionID(jobuid);
			}else if (type.equals("flow")){
				newVersionID = helpDAO.getDBJobFlowVersionRecordsByFindMaxVersionID(jobuid);
			}else if(type.equalsIgnoreCase("DAG")){
				newVersionID = helpDAO.getDBJobDAGVersionRecordsByFindMaxVersionID(jobuid);
			}else if(type.equals("pluginlet")){
				newVersionID = helpDAO.getDBPluginletVersionRecordsByFindMaxVersionID(jobuid);
			}else if(type.equals("sdsjob")){
				newVersionID = helpDAO.getDBSDSJobVersionRecordsByFindMaxVersionID(jobuid);
			}else if(type.equals("streamjob")){
				newVersionID = helpDAO.getDBStreamJobVersionRecordsByFindMaxVersionID(jobuid);
			}
		}catch(Exception e){
			// Converting to an unchecked exception lets the callers' RuntimeException catch blocks
			// close the connection before passing the error on.
			throw new RuntimeException(e);
		}		
		// Both -1 and 0 lead to 1 here, so a first check-in and an unknown type get the same
		// number.
		if (newVersionID == -1){
			newVersionID = 1;
		}else{
			newVersionID = newVersionID + 1;
		}
		return newVersionID;
	}
	
	/**
	 * Builds one job version history row from the check-in details and inserts it through the
	 * shared-connection helper. A failed insert is printed and ignored, so the check-in continues
	 * without a history row.
	 */
	public void insertJobVersionHistory(HelpDAOSingleConn helpDAO, int versionid, 
			String jobuid, String jobversionuid, String currentUid, String localIP, String formatDate, String commentText)
	{
		Map<String, Object> recordJobVersionHistory = new HashMap<String, Object>();
		recordJobVersionHistory.put("JobVersionUID", jobversionuid);
		recordJobVersionHistory.put("JobUID", jobuid);
		recordJobVersionHistory.put("VersionID", versionid);
		recordJobVersionHistory.put("CheckInUserUID",	currentUid);
		recordJobVersionHistory.put("FromIP", localIP);
		recordJobVersionHistory.put("CheckInTime", formatDate);
		recordJobVersionHistory.put("Comment", commentText);
		
		try{
			helpDAO.insertDBJobVersionHistory(recordJobVersionHistory);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * Copies the current job row into the job version table under versionid and the version UID.
	 * Any failure, including a failed read, is rethrown as RuntimeException.
	 */
	private void insertJobVersionForCheckIn(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
				int versionid, String jobuid, String jobversionuid){
		try{
			Map<String, Object> record = jobDAO.getDBJobRecord(jobuid);
			helpDAO.insertDBJobVersion(record, versionid, jobversionuid);
		}catch(Exception e1){
			throw new RuntimeException(e1);
		}
	}
	
	
	/**
	 * Reads the job's step rows, tags each with a new step version UID and inserts them all in one
	 * batch call, then returns the tagged rows. On any error it prints the trace and returns null.
	 */
	private Vector<Map<String, Object>> insertJobStepVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobuid, String jobversionuid)
	{
		try{
			Vector<Map<String, Object>> recordsStepID = jobDAO.getDBJobStepRecords(jobuid);
			addJobStepVersionUID(recordsStepID);
			helpDAO.insertDBJobStepVersionMany(recordsStepID, versionid, jobuid, jobversionuid);
			return recordsStepID;
		}catch(Exception e1){
			e1.printStackTrace();
			return null;
		}	
		
	}
	
	/**
	 * Changes each map in place, so afterwards the caller's vector holds the same UIDs that were
	 * inserted; an empty vector is left as it is.
	 */
	private void addJobStepVersionUID(Vector<Map<String, Object>> records) {
		Iterator<Map<String, Object>> i = records.iterator();
		while (i.hasNext()){
			String uuid = UUID.randomUUID().toString();
			i.next().put("JobStepVersionUID", uuid);
		}
	}
		
	/**
	 * The DM rows are looked up with both the job uid and the tagged step rows, then
	 * batch-inserted under versionid; errors are printed and swallowed.
	 */
	private void insertJobStepDMVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobuid, Vector<Map<String, Object>> recordsStepID)
	{
		try{
			Vector<Map<String, Object>> records = jobDAO.getDBJobStepDMRecords(jobuid, recordsStepID);
			helpDAO.insertDBJobStepDMVersionMany(records, versionid, jobuid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
		
	/**
	 * Used by jobs, flows and DAGs alike: the stream rows for the given uid are copied under
	 * whatever version UID is passed.
	 */
	private void insertJobStreamVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobuid, String jobversionuid)
	{
		try{
			Vector<Map<String, Object>> records = jobDAO.getDBJobStreamRecords(jobuid);
			helpDAO.insertDBJobStreamVersionMany(records, versionid, jobuid, jobversionuid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Copies the job's dependency rules in one batch call; failures are only printed.
	 */
	private void insertJobDependencyRuleVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobuid, String jobversionuid)
	{
		try{
			Vector<Map<String, Object>> records = jobDAO.getDBJobDependencyRuleRecords(jobuid);
			helpDAO.insertDBJobDependencyRuleVersionMany(records, versionid, jobuid, jobversionuid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * The target and source meta table copies use the metadata DAO on the same connection, so they
	 * join the same transaction.
	 */
	private void insertJobTargetMetaTableVersion(MetadataDAOSignleConn metadataDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobuid, String jobversionuid){
		try{
			Vector<Map<String, Object>> records = metadataDAO.getDBJobTargetMetaTableRecords(jobuid);
			helpDAO.insertDBJobTargetMetaTableVersionMany(records, versionid, jobuid, jobversionuid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	private void insertJobSourceMetaTableVersion(MetadataDAOSignleConn metadataDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobuid, String jobversionuidUID){
		try{
			Vector<Map<String, Object>> records = metadataDAO.getDBJobSourceMetaTableRecords(jobuid);
			helpDAO.insertDBJobSourceMetaTableVersionMany(records, versionid, jobuid, jobversionuidUID);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * An empty alert map is skipped; otherwise the map gets the version UID added and is stored as
	 * it is.
	 */
	private void insertJobAlertVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, String jobuid, String jobVersionUID){
		try{
			Map<String, Object> record = jobDAO.getDBJobAlertRecord(jobuid);
			if(record.size() == 0){
				return;
			}
			record.put("JobVersionUID", jobVersionUID);
			helpDAO.insertDBJobAlertVersion(record);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Every variable row gets the same version UID before a single insert call; an empty result
	 * inserts nothing.
	 */
	private void insertJobVariableVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, String jobuid, String jobVersionUID){
		try{
			Vector<Map<String,Object>> records = jobDAO.getDBJobVariableRecord(jobuid);
			if(records.size() == 0){
				return;
			}
			for(Map<String, Object> record : records){
				record.put("JobVersionUID", jobVersionUID);
			}
			helpDAO.insertDBJobVariableVersion(records);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as the alert copy, used for jobs, flows and DAGs; an empty execution map is
	 * skipped.
	 */
	private void insertJobExecutionVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, String jobuid, String jobVersionUID){
		try{
			Map<String, Object> record = jobDAO.getDBJobExecutionRecord(jobuid);
			if(record.size() == 0){
				return;
			}
			record.put("JobVersionUID", jobVersionUID);
			helpDAO.insertDBJobExecutionVersion(record);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same fields as the job history row, keyed by flow UID and flow version UID for the flow
	 * history table.
	 */
	private void insertJobFlowVersionHistory(HelpDAOSingleConn helpDAO, int versionid, 
			String jobflowuid, String jobflowversionuid, String currentUid, String localIP, String formatDate, String commentText)
	{
		Map<String, Object> recordJobVersionHistory = new HashMap<String, Object>();
		recordJobVersionHistory.put("JobFlowVersionUID", jobflowversionuid);
		recordJobVersionHistory.put("JobFlowUID", jobflowuid);
		recordJobVersionHistory.put("VersionID", versionid);
		recordJobVersionHistory.put("CheckInUserUID",	currentUid);
		recordJobVersionHistory.put("FromIP", localIP);
		recordJobVersionHistory.put("CheckInTime", formatDate);
		recordJobVersionHistory.put("Comment", commentText);
		
		try{
			helpDAO.insertDBJobFlowVersionHistory(recordJobVersionHistory);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * Errors are printed, not rethrown, so a failed flow copy does not stop the check-in.
	 */
	private void insertJobFlowVersionForCheckIn(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobflowuid, String jobflowversionuid){
		try{
			Map<String, Object> record = jobDAO.getDBJobFlowRecord(jobflowuid);
			helpDAO.insertDBJobFlowVersion(record, versionid, jobflowversionuid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * The map is copied only when the lookup returns a non-empty record, so a flow with no map row
	 * gets no map version.
	 */
	private void insertJobFlowMapVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobflowuid, String jobflowversionuid){
		try{
			Map<String, Object> record = jobDAO.getDBFlowMapRecord(jobflowuid);
			if(record.size() > 0){
				helpDAO.insertDBFlowMapVersion(record, versionid, jobflowversionuid);
			}
		}catch(Exception e1){
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * DAG counterpart of the flow history row, keyed by DAG UID and DAG version UID.
	 */
	private void insertJobDAGVersionHistory(HelpDAOSingleConn helpDAO, int versionid, String jobdaguid, String jobdagversionuid, String currentUid, String localIP, String formatDate, String commentText)
	{
		Map<String, Object> recordJobVersionHistory = new HashMap<String, Object>();
		recordJobVersionHistory.put("JobDAGVersionUID", jobdagversionuid);
		recordJobVersionHistory.put("JobDAGUID", jobdaguid);
		recordJobVersionHistory.put("VersionID", versionid);
		recordJobVersionHistory.put("CheckInUserUID",	currentUid);
		recordJobVersionHistory.put("FromIP", localIP);
		recordJobVersionHistory.put("CheckInTime", formatDate);
		recordJobVersionHistory.put("Comment", commentText);
		
		try{
			helpDAO.insertDBJobDAGVersionHistory(recordJobVersionHistory);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * Copies the DAG main row under the version number and UID; errors are printed and swallowed.
	 */
	private void insertJobDAGVersionForCheckIn(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobdaguid, String jobdagversionuid){
		try{
			Map<String, Object> record = jobDAO.getDBJobDAGRecord(jobdaguid);
			helpDAO.insertDBJobDAGVersion(record, versionid, jobdagversionuid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * As with the flow map copy, an empty DAG map record writes nothing.
	 */
	private void insertJobDAGMapVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobDAGuid, String jobDAGversionuid){
		try{
			Map<String, Object> record = jobDAO.getDBDAGMapRecord(jobDAGuid);
			if(record.size() > 0){
				helpDAO.insertDBDAGMapVersion(record, versionid, jobDAGversionuid);
			}
		}catch(Exception e1){
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Pluginlet history row; this helper and the revert helper below build identical maps.
	 */
	private void insertPluginletVersionHistory(HelpDAOSingleConn helpDAO, int versionid, String pluginletuid, 
			String pluginletversionuid, String currentUid, String localIP, String formatDate, String commentText){
		Map<String, Object> recordJobVersionHistory = new HashMap<String, Object>();
		recordJobVersionHistory.put("PluginletVersionUID", pluginletversionuid);
		recordJobVersionHistory.put("PluginletUID", pluginletuid);
		recordJobVersionHistory.put("VersionID", versionid);
		recordJobVersionHistory.put("CheckInUserUID",	currentUid);
		recordJobVersionHistory.put("FromIP", localIP);
		recordJobVersionHistory.put("CheckInTime", formatDate);
		recordJobVersionHistory.put("Comment", commentText);
		
		try{
			helpDAO.insertDBPluginletVersionHistory(recordJobVersionHistory);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	private void insertPluginletVersionHistoryRevert(HelpDAOSingleConn helpDAO, int versionid, String uid, 
			String versionuid, String comment, String currentUid, String localIP, String formatDate)
	{
		Map<String, Object> recordJobVersionHistory = new HashMap<String, Object>();
		recordJobVersionHistory.put("PluginletVersionUID", versionuid);
		recordJobVersionHistory.put("PluginletUID", uid);
		recordJobVersionHistory.put("VersionID", versionid);
		recordJobVersionHistory.put("CheckInUserUID",	currentUid);
		recordJobVersionHistory.put("FromIP", localIP);
		recordJobVersionHistory.put("CheckInTime", formatDate);
		recordJobVersionHistory.put("Comment", comment);
		
		try{
			helpDAO.insertDBPluginletVersionHistory(recordJobVersionHistory);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	
	
	/**
	 * Copies the pluginlet row under the version number and UID; errors are only printed.
	 */
	private void insertPluginletVersionForCheckIn(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String pluginletuid, String versionUid)
	{
		try{
			Map<String, Object> record = jobDAO.getDBPluginletRecord(pluginletuid);
			helpDAO.insertDBPluginletVersion(record, versionid, versionUid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same row as the check-in history helper, with the comment argument coming before the user
	 * uid.
	 */
	private void insertJobVersionHistoryRevert(HelpDAOSingleConn helpDAO, int versionid, String jobuid, String jobversionuid, String comment, String currentUid, String localIP, String formatDate){
		Map<String, Object> recordJobVersionHistory = new HashMap<String, Object>();
		recordJobVersionHistory.put("JobUID", jobuid);
		recordJobVersionHistory.put("JobVersionUID", jobversionuid);
		recordJobVersionHistory.put("VersionID", versionid);
		recordJobVersionHistory.put("CheckInUserUID",	currentUid);
		recordJobVersionHistory.put("FromIP", localIP);
		recordJobVersionHistory.put("CheckInTime", formatDate);
		recordJobVersionHistory.put("Comment", comment);
		
		try{
			helpDAO.insertDBJobVersionHistory(recordJobVersionHistory);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reads the job row, puts newName into JobName when it is non-null and non-empty, and inserts
	 * the copy; for example "" or null keeps the stored JobName. Errors are rethrown unchecked so
	 * the caller can close the connection.
	 */
	public void insertJobVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO
			, int versionid, String jobuid, String jobVersionUID, String newName){
		try{
			Map<String, Object> record = jobDAO.getDBJobRecord(jobuid);
			if(newName != null && !newName.isEmpty()){
				record.put("JobName", newName);
			}
			helpDAO.insertDBJobVersion(record, versionid, jobVersionUID);
		}catch(Exception e1){
			throw new RuntimeException(e1);
		}
	}
	
	/**
	 * Flow history row for insertVersionData, with the same fields as the check-in version.
	 */
	private void insertJobFlowVersionHistoryRevert(HelpDAOSingleConn helpDAO, int versionid, String jobflowuid, String jobflowversionuid, String comment, String currentUid, String localIP, String formatDate){
		Map<String, Object> recordJobVersionHistory = new HashMap<String, Object>();
		recordJobVersionHistory.put("JobFlowVersionUID", jobflowversionuid);
		recordJobVersionHistory.put("JobFlowUID", jobflowuid);
		recordJobVersionHistory.put("VersionID", versionid);
		recordJobVersionHistory.put("CheckInUserUID",	currentUid);
		recordJobVersionHistory.put("FromIP", localIP);
		recordJobVersionHistory.put("CheckInTime", formatDate);
		recordJobVersionHistory.put("Comment", comment);
		
		try{
			helpDAO.insertDBJobFlowVersionHistory(recordJobVersionHistory);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * A non-empty newName replaces FlowName only in the map inserted as the version. Errors are
	 * printed and swallowed.
	 */
	private void insertJobFlowVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO
			, int versionid, String jobflowuid, String jobflowversionuid, String newName){
		try{
			Map<String, Object> record = jobDAO.getDBJobFlowRecord(jobflowuid);
			if(newName != null && !newName.isEmpty()){
				record.put("FlowName", newName);
			}
			helpDAO.insertDBJobFlowVersion(record, versionid, jobflowversionuid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * DAG history row for insertVersionData, with the same fields as the check-in version.
	 */
	private void insertJobDAGVersionHistoryRevert(HelpDAOSingleConn helpDAO, int versionid, String jobDAGuid, String jobDAGversionuid, String comment, String currentUid, String localIP, String formatDate){
		Map<String, Object> recordJobVersionHistory = new HashMap<String, Object>();
		recordJobVersionHistory.put("JobDAGVersionUID", jobDAGversionuid);
		recordJobVersionHistory.put("JobDAGUID", jobDAGuid);
		recordJobVersionHistory.put("VersionID", versionid);
		recordJobVersionHistory.put("CheckInUserUID",	currentUid);
		recordJobVersionHistory.put("FromIP", localIP);
		recordJobVersionHistory.put("CheckInTime", formatDate);
		recordJobVersionHistory.put("Comment", comment);
		
		try{
			helpDAO.insertDBJobDAGVersionHistory(recordJobVersionHistory);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * As with flows, a non-empty newName goes into DAGName of the copied row before the insert.
	 */
	private void insertJobDAGVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO
			, int versionid, String jobDAGuid, String jobDAGversionuid, String newName){
		try{
			Map<String, Object> record = jobDAO.getDBJobDAGRecord(jobDAGuid);
			if(newName != null && !newName.isEmpty()){
				record.put("DAGName", newName);
			}
			helpDAO.insertDBJobDAGVersion(record, versionid, jobDAGversionuid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same copy as the pluginlet check-in helper, used by insertVersionData.
	 */
	private void insertPluginletVersion(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO
			, int versionid, String pluginletuid, String versionuid){
		try{
			Map<String, Object> record = jobDAO.getDBPluginletRecord(pluginletuid);
			helpDAO.insertDBPluginletVersion(record, versionid, versionuid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * The stream job record is extended with version, check-in IP, user and note keys and inserted
	 * as a single row, so these fields live on the version row itself. Errors are only printed.
	 */
	private void insertStreamJobVersionForCheckIn(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, int versionid, String jobuid, String currentUid, String localIP
			, String formatDate, String commentText) {
		try{
			Map<String, Object> record = jobDAO.getDBStreamJobRecord(jobuid);
			record.put("version", versionid);
			record.put("checkinip", localIP);
			record.put("checkinuserid", currentUid);
			record.put("checkinnote", commentText);
			helpDAO.insertDBStreamJobVersion(record);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}

	/**
	 * Sets the status column for one object through the single-connection DAO, so the change joins
	 * the caller's transaction; check-in passes "C". Each branch prints and swallows its error,
	 * and an unmatched type does nothing.
	 */
	public void updateStatus(JobDAOSingleConn jobDAO, String type, String status, String uid){
		if (type.equals("job")){
			try{
				jobDAO.updateDBJobStatus(status, uid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}else if (type.equals("flow")){
			try{
				jobDAO.updateDBJobFlowStatus(status, uid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}else if(type.equalsIgnoreCase("DAG")){
			try{
				jobDAO.updateDBJobDAGStatus(status, uid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}else if(type.equals("pluginlet")){
			try{
				jobDAO.updateDBPluginletStatus(status, uid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}else if(type.equals("sdsjob")){
			try{
				jobDAO.updateSDSJobStatus(status, uid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}else if(type.equals("streamjob")){
			try{
				jobDAO.updateStreamJobStatus(status, uid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes the check-out row by object uid. Errors are printed only.
	 */
	private void deleteCheckOutStatus(JobDAOSingleConn jobDAO, String objtype, String objuid){
		// "job" and "sdsjob" share the job check-out table, which matches how insertCheckOutStatus
		// stores them.
		if (objtype.equals("job") || objtype.equals("sdsjob")){
			try{
				jobDAO.deleteDBJobCheckOutStatus(objuid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}else if (objtype.equals("flow")){
			try{
				jobDAO.deleteDBJobFlowCheckOutStatus(objuid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}else if(objtype.equalsIgnoreCase("DAG")){
			try{
				jobDAO.deleteDBJobDAGCheckOutStatus(objuid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}else if (objtype.equals("pluginlet")){
			try{
				jobDAO.deleteDBPluginletCheckOutStatus(objuid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}else if(objtype.equals("streamjob")){
			try{
				jobDAO.deleteDBStreamJobCheckOutStatus(objuid);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Wraps the one entry in a list so single and batch check-out share one path.
	 */
	@Override
	public void checkOut(Map<String, String> checkOutDataMap) throws Exception {
		List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
		dataList.add(checkOutDataMap);
		batchCheckOut(dataList);
	}

	/**
	 * Each map needs the keys type, objuid, comment, checkoutuseruid, fromip and checkouttime,
	 * plus userid for auditing. Auto-commit is left as the connection comes. The first failure
	 * ends the loop, skips auditing and closes the connection in finally.
	 */
	@Override
	public void batchCheckOut(List<Map<String, String>> checkOutDataList) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try{
		for(Map<String, String> map : checkOutDataList){
			String type = map.get("type");
			String objuid = map.get("objuid");
			String comment = map.get("comment");
			String checkOutUserUID = map.get("checkoutuseruid");
			String fromIP = map.get("fromip");
			String checkOutTime = map.get("checkouttime");
			
			// The check-out row is written before the status is set to "O"; both go through
			// connection-based helpers that throw rather than print.
			insertCheckOutStatus(conn, type, objuid, comment, checkOutUserUID, fromIP, checkOutTime);
			updateStatus(conn, type, "O", objuid);
		}
		// Audit entries are written only after every entry in the list has been processed without
		// error.
		addAuditing(checkOutDataList);
		}finally{
			conn.close();
		}
	}
	
	/**
	 * Builds the check-out row and picks the table by type, storing the object uid under a key
	 * specific to that type. "streamjob" and unmatched types write nothing.
	 */
	private void insertCheckOutStatus(Connection conn, String type, String objuid,
			String comment, String checkOutUserUID, String fromIP, String checkOutTime) throws Exception{
		Map<String, Object> recordCheckOutStatus = new HashMap<String, Object>();		
		recordCheckOutStatus.put("CheckOutUserUID", checkOutUserUID);
		recordCheckOutStatus.put("FromIp", fromIP);
		recordCheckOutStatus.put("CheckOutTime", checkOutTime);
		recordCheckOutStatus.put("Comment", comment);
		if (type.equals("job") || type.equals("sdsjob")){
			recordCheckOutStatus.put("JobUID", objuid);
			IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
			dbcos.insert(conn, recordCheckOutStatus);
		}else if (type.equals("flow")){
			recordCheckOutStatus.put("JobFlowUID", objuid);
			IDBJobFlowCheckOutStatus dbfcos = new DBJobFlowCheckOutStatus();
			dbfcos.insert(conn, recordCheckOutStatus);
		}else if(type.equalsIgnoreCase("DAG")){
			recordCheckOutStatus.put("JobDAGUID", objuid);
			IDBJobDAGCheckOutStatus dbfcos = new DBJobDAGCheckOutStatus();
			dbfcos.insert(conn, recordCheckOutStatus);
		}else if (type.equals("pluginlet")){
			recordCheckOutStatus.put("PluginletUID", objuid);
			IDBPluginletCheckOutStatus dbfcos = new DBPluginletCheckOutStatus();
			dbfcos.insert(conn, recordCheckOutStatus);
		}
	}	
		
	/**
	 * Throwing counterpart of the public updateStatus, using one DB class per type on the given
	 * connection; "streamjob" and unmatched types are ignored.
	 */
	private void updateStatus(Connection conn, String type, String status, String objuid) throws Exception{
		if (type.equals("job")){
			IDBJob dbjob = new DBJob();
			dbjob.updateStatus(conn, status, objuid);
		}else if (type.equals("flow")){
			IDBJobFlow dbflow = new DBJobFlow();
			dbflow.updateStatus(conn, status, objuid);
		}else if(type.equalsIgnoreCase("DAG")){
			IDBJobDAG dbDAG = new DBJobDAG();
			dbDAG.updateStatus(conn, status, objuid);
		}else if(type.equals("pluginlet")){
			IDBPluginlet dbpluginlet = new DBPluginlet();
			dbpluginlet.updateStatus(conn, status, objuid);
		}else if(type.equals("sdsjob")){
			IDBCDSJob dbsds = new DBCDSJob();
			dbsds.updateStatus(conn, status, objuid);
		}
	}
	
	/**
	 * Writes one audit entry per checked-out object under module "JFDesigner", with action
	 * "CheckOut" and level "0". The user id comes from the userid key, not from checkoutuseruid.
	 */
	private void addAuditing(List<Map<String,String>> records){
		for(Map<String, String> record : records){
			String userid = record.get("userid");
			String module = "JFDesigner";
			String ip = record.get("fromip");
			String uid = record.get("objuid");
			// Types other than job, flow and DAG keep this empty description and get no target
			// type, but are still audited.
			String des = "";
			String type = record.get("type");
			
			AuditingModel am = new AuditingModel();
			am.setUserID(userid);
			am.setModule(module);
			if("job".equals(type)){
				am.setTargetType("Job");
	    		des = AuditingFunc.getJobUidInfo(uid);
			}else if("flow".equals(type)){
				am.setTargetType("Flow");
	    		des = AuditingFunc.getFlowUidInfo(uid);
			}else if("DAG".equalsIgnoreCase(type)){
				am.setTargetType("DAG");
	    		des = AuditingFunc.getDAGUidInfo(uid);
			}
	    	 
	    	am.setAction("CheckOut");
	    	am.setLevel("0");
	    	am.setIp(ip);
	    	am.setParameterDescription(des);
	    	am.setParameterUid(uid);
	    	
	    	AuditingFunc.auditingOperation(am);
		}
		
	}
	
	/**
	 * Copies the SDS job record under the version number and UID for both check-in and
	 * insertVersionData; errors are only printed.
	 */
	private void insertSDSJobVersionForCheckIn(JobDAOSingleConn jobDAO, HelpDAOSingleConn helpDAO, 
			int versionid, String jobuid, String jobversionuid){
		try{
			Map<String, Object> record = jobDAO.getDBSDSJobRecord(jobuid);
			helpDAO.insertDBSDSJobVersion(record, versionid, jobversionuid);
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}

	/**
	 * Single-record form of the list method below.
	 */
	@Override
	public void updateCheckOutStatus(Map<String, Object> data) throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		list.add(data);
		updateCheckOutStatus(list);
	}

	/**
	 * Each record's "Type" key, capitalized unlike check-out's "type", picks the check-out table,
	 * and the whole map is passed to that table's update. A null Type throws NullPointerException,
	 * while unmatched types and "streamjob" are skipped. Auto-commit is left as the connection
	 * comes.
	 */
	@Override
	public void updateCheckOutStatus(List<Map<String, Object>> data) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		IDBJobCheckOutStatus jobCheckOutStatus = new DBJobCheckOutStatus();
		IDBJobFlowCheckOutStatus dbJobFlowCheckOutStatus = new DBJobFlowCheckOutStatus();
		IDBJobDAGCheckOutStatus dbJobDAGCheckOutStatus = new DBJobDAGCheckOutStatus();
		IDBPluginletCheckOutStatus dbPluginletCheckOutStatus = new DBPluginletCheckOutStatus();
		try{
		for(Map<String, Object> record : data){
			String type = (String) record.get("Type");
			if(type.equals("job") || type.equals("sdsjob")){
				jobCheckOutStatus.update(conn, record);
			}else if(type.equals("flow")){
				dbJobFlowCheckOutStatus.update(conn, record);
			}else if(type.equalsIgnoreCase("DAG")){
				dbJobDAGCheckOutStatus.update(conn, record);
			}
			else if("pluginlet".equals(type)){
				dbPluginletCheckOutStatus.update(conn, record);
			}
		}
		}finally{
			conn.close();
		}
	}

	/**
	 * Deletes every stored flow version for each given flow uid. A uid that fails is rolled back
	 * to its savepoint and skipped with a printed trace, while uids handled earlier stay
	 * committed.
	 */
	@Override
	public void deleteJobFlowVersion(List<String> jobFlowUids) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		conn.setAutoCommit(false);
		IDBJobFlowVersion dbJobFlowVer = new DBJobFlowVersion();
		IDBJobFlowVersionHistory dbJobFlowVerHistory = new DBJobFlowVersionHistory();
		IDBFlowMapVersion dbFlowMapVer = new DBFlowMapVersion();
		IDBJobStreamVersion dbJobStreamVer = new DBJobStreamVersion();
		IDBJobExecutionVersion dbJobExecVer = new DBJobExecutionVersion();
		
		for(String jobFlowUid : jobFlowUids){
			// The savepoint is taken after the previous commit, so rollback(sp) undoes only this
			// uid's deletes.
			Savepoint sp = conn.setSavepoint();
			try {
				Vector<Map<String, Object>> records = new Vector<Map<String,Object>>();
				// The version rows are read first because their JobFlowVersionUID values are the
				// only keys for the map, stream and execution rows; deleting the version rows
				// first would leave those children with nothing to find them by.
				dbJobFlowVer.getRecordsByOrder(conn, jobFlowUid, records);
				for(Map<String, Object> record : records){
					String jobFlowVerUid =(String) record.get("JobFlowVersionUID");		
					dbFlowMapVer.deleteByJobFlowVersionUid(conn, jobFlowVerUid);
					dbJobStreamVer.deleteByJobVersionUid(conn, jobFlowVerUid);
					dbJobExecVer.deleteByJobVersionUid(conn, jobFlowVerUid);
				}
				dbJobFlowVer.deleteByJobFlowUid(conn, jobFlowUid);
				dbJobFlowVerHistory.deleteByJobFlowUid(conn, jobFlowUid);
				// Committing per uid keeps each uid's deletes apart from failures on later uids.
				conn.commit();
			} catch (Exception e) {
				conn.rollback(sp);
				e.printStackTrace();
			}
		}
		// Auto-commit is turned back on before the connection is closed.
		conn.setAutoCommit(true);
		conn.close();
	}

	/**
	 * DAG counterpart of deleteJobFlowVersion: the same per-uid savepoint, commit and rollback,
	 * with the DAG map in place of the flow map.
	 */
	@Override
	public void deleteJobDAGVersion(List<String> jobDAGUids) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		conn.setAutoCommit(false);
		IDBJobDAGVersion dbJobDAGVer = new DBJobDAGVersion();
		IDBJobDAGVersionHistory dbJobDAGVerHistory = new DBJobDAGVersionHistory();
		IDBDAGMapVersion dbDAGMapVer = new DBDAGMapVersion();
		IDBJobStreamVersion dbJobStreamVer = new DBJobStreamVersion();
		IDBJobExecutionVersion dbJobExecVer = new DBJobExecutionVersion();
		
		for(String jobDAGUid : jobDAGUids){
			Savepoint sp = conn.setSavepoint();
			try {
				Vector<Map<String, Object>> records = new Vector<Map<String,Object>>();
				dbJobDAGVer.getRecordsByOrder(conn, jobDAGUid, records);
				for(Map<String, Object> record : records){
					String jobDAGVerUid =(String) record.get("JobDAGVersionUID");		
					dbDAGMapVer.deleteByJobDAGVersionUid(conn, jobDAGVerUid);
					dbJobStreamVer.deleteByJobVersionUid(conn, jobDAGVerUid);
					dbJobExecVer.deleteByJobVersionUid(conn, jobDAGVerUid);
				}
				dbJobDAGVer.deleteByJobDAGUid(conn, jobDAGUid);
				dbJobDAGVerHistory.deleteByJobDAGUid(conn, jobDAGUid);
				conn.commit();
			} catch (Exception e) {
				conn.rollback(sp);
				e.printStackTrace();
			}
		}
		conn.setAutoCommit(true);
		conn.close();
	}

	/**
	 * Deletes all stored versions of each job, with their steps, step DM rows and every child
	 * table the job check-in writes, committing each uid as one unit.
	 */
	@Override
	public void deleteJobVersion(List<String> jobUids) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		conn.setAutoCommit(false);
		IDBJobVersion dbJobVer = new DBJobVersion();
		IDBJobVersionHistory dbJobVerHistory = new DBJobVersionHistory();
		IDBJobStepVersion dbStepVer = new DBJobStepVersion();
		IDBJobStepDMVersion dbStepDMVer = new DBJobStepDMVersion();
		IDBJobStreamVersion dbJobStreamVer = new DBJobStreamVersion();
		IDBJobDependencyRuleVersion dbJobDepVer = new DBJobDependencyRuleVersion();
		IDBJobSourceMetaTableVersion dbJobSourceTableVer = new DBJobSourceMetaTableVersion();
		IDBJobTargetMetaTableVersion dbJobTargetTableVer = new DBJobTargetMetaTableVersion();
		IDBJobAlertVersion dbJobAlertVer = new DBJobAlertVersion();
		IDBJobVariableVersion dbJobVariableVersion = new DBJobVariableVersion();
		IDBJobExecutionVersion dbJobExecVer = new DBJobExecutionVersion();
		
		for(String jobUid : jobUids){
			Savepoint sp  = conn.setSavepoint();
			try {
				Vector<Map<String, Object>> records = new Vector<Map<String,Object>>();
				// This uses getRecords, where the flow and DAG deletes use getRecordsByOrder; only
				// the version UIDs are read from the rows.
				dbJobVer.getRecords(conn, jobUid, records);
				for(Map<String, Object> record : records){
					String jobVerUid = (String) record.get("JobVersionUID");
					Vector<Map<String, Object>> stepRecords = new Vector<Map<String,Object>>();
					// Steps are loaded by version UID so their step version UIDs can be used to
					// delete the DM rows, which are removed by step version UID rather than by job
					// version UID.
					dbStepVer.getRecords(conn, null, null, stepRecords , jobVerUid);
					for(Map<String, Object> stepRecord : stepRecords){
						String jobStepVerUid = (String) stepRecord.get("JobStepVersionUID");
						dbStepDMVer.deleteByJobStepVersionUid(conn, jobStepVerUid);
					}
					// Steps are deleted only after their DM rows, since the step rows supply those
					// keys.
					dbStepVer.deleteByJobVersionUid(conn, jobVerUid);
					dbJobStreamVer.deleteByJobVersionUid(conn, jobVerUid);
					dbJobDepVer.deleteByJobVersionUid(conn, jobVerUid);
					dbJobSourceTableVer.deleteByJobVersionUid(conn, jobVerUid);
					dbJobTargetTableVer.deleteByJobVersionUid(conn, jobVerUid);
					dbJobAlertVer.deleteByJobVersionUid(conn, jobVerUid);
					dbJobVariableVersion.deleteByJobVersionUid(conn, jobVerUid);
					dbJobExecVer.deleteByJobVersionUid(conn, jobVerUid);
				}
				// The version and history rows are removed last, after every child found through
				// their UIDs.
				dbJobVer.deleteByJobUid(conn, jobUid);
				dbJobVerHistory.deleteByJobUid(conn, jobUid);
				conn.commit();
			} catch (Exception e) {
				conn.rollback(sp);
				e.printStackTrace();
			}
		}
		conn.setAutoCommit(true);
		conn.close();
	}

	
}
