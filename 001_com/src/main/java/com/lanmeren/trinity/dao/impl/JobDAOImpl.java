/*
 * Implements the IJobDAO data-access layer over the job, step, flow, DAG and related tables.
 * Nearly every public method follows one pattern: create a table helper from the db.impl package,
 * take a connection from ConnectionUtil, hand it a map or vector to fill or read, close the
 * connection and return the result. Records travel as Map<String,Object> values keyed by column
 * name, and lists travel as Vector. A few methods combine several helpers on one connection:
 * check-out enrichment of category listings, latest-version stream and dependency lookups, job
 * duplication and linking, batch inserts, and variable synchronisation. explainSQL resolves ${...}
 * placeholders from layered domain variables and the current date, then runs an EXPLAIN on an
 * external database opened through DriverManagerUtil.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.common.util.DriverManagerUtil;
import com.lanmeren.trinity.common.util.SystemVariableDrawer;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBDAGMap;
import com.lanmeren.trinity.db.IDBDAGMask;
import com.lanmeren.trinity.db.IDBDomainVariable;
import com.lanmeren.trinity.db.IDBFlowMap;
import com.lanmeren.trinity.db.IDBFlowMask;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobAlert;
import com.lanmeren.trinity.db.IDBJobAlertVersion;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobDAGCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobDAGExclude;
import com.lanmeren.trinity.db.IDBJobDAGTxDate;
import com.lanmeren.trinity.db.IDBJobDependencyRule;
import com.lanmeren.trinity.db.IDBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.IDBJobExclude;
import com.lanmeren.trinity.db.IDBJobExecution;
import com.lanmeren.trinity.db.IDBJobExecutionVersion;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobFlowCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobFlowExclude;
import com.lanmeren.trinity.db.IDBJobFlowTxDate;
import com.lanmeren.trinity.db.IDBJobFlowVersion;
import com.lanmeren.trinity.db.IDBJobGroup;
import com.lanmeren.trinity.db.IDBJobGroupList;
import com.lanmeren.trinity.db.IDBJobNote;
import com.lanmeren.trinity.db.IDBJobOwner;
import com.lanmeren.trinity.db.IDBJobStep;
import com.lanmeren.trinity.db.IDBJobStepDM;
import com.lanmeren.trinity.db.IDBJobStepDMVersion;
import com.lanmeren.trinity.db.IDBJobStepVersion;
import com.lanmeren.trinity.db.IDBJobStream;
import com.lanmeren.trinity.db.IDBJobStreamVersion;
import com.lanmeren.trinity.db.IDBJobTxDate;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.IDBJobVariableVersion;
import com.lanmeren.trinity.db.IDBJobVersion;
import com.lanmeren.trinity.db.IDBResDoc;
import com.lanmeren.trinity.db.IDBStepStatistic;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBDAGMap;
import com.lanmeren.trinity.db.impl.DBDAGMask;
import com.lanmeren.trinity.db.impl.DBDomainVariable;
import com.lanmeren.trinity.db.impl.DBFlowMap;
import com.lanmeren.trinity.db.impl.DBFlowMask;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobAlert;
import com.lanmeren.trinity.db.impl.DBJobAlertVersion;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobDAGCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobDAGExclude;
import com.lanmeren.trinity.db.impl.DBJobDAGTxDate;
import com.lanmeren.trinity.db.impl.DBJobDependencyRule;
import com.lanmeren.trinity.db.impl.DBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.impl.DBJobExclude;
import com.lanmeren.trinity.db.impl.DBJobExecution;
import com.lanmeren.trinity.db.impl.DBJobExecutionVersion;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobFlowCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobFlowExclude;
import com.lanmeren.trinity.db.impl.DBJobFlowTxDate;
import com.lanmeren.trinity.db.impl.DBJobFlowVersion;
import com.lanmeren.trinity.db.impl.DBJobGroup;
import com.lanmeren.trinity.db.impl.DBJobGroupList;
import com.lanmeren.trinity.db.impl.DBJobNote;
import com.lanmeren.trinity.db.impl.DBJobOwner;
import com.lanmeren.trinity.db.impl.DBJobStep;
import com.lanmeren.trinity.db.impl.DBJobStepDM;
import com.lanmeren.trinity.db.impl.DBJobStepDMVersion;
import com.lanmeren.trinity.db.impl.DBJobStepVersion;
import com.lanmeren.trinity.db.impl.DBJobStream;
import com.lanmeren.trinity.db.impl.DBJobStreamVersion;
import com.lanmeren.trinity.db.impl.DBJobTxDate;
import com.lanmeren.trinity.db.impl.DBJobVariable;
import com.lanmeren.trinity.db.impl.DBJobVariableVersion;
import com.lanmeren.trinity.db.impl.DBJobVersion;
import com.lanmeren.trinity.db.impl.DBResDoc;
import com.lanmeren.trinity.db.impl.DBStepStatistic;
import com.lanmeren.trinity.db.impl.DBUser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.stereotype.Service;

/**
 * Spring service with no fields, so no state is shared between calls. Every method builds its own
 * helper objects and takes its own connection. Methods that call other public methods of this
 * class, such as batchInsertDBJob, therefore use several separate connections within one call.
 */
@Service
public class JobDAOImpl implements IJobDAO {

	/**
	 * A fresh HashMap is handed to DBJob.getRecord and returned as is. It stays empty unless the
	 * helper writes keys for this uid. The connection is released right after the read.
	 */
	@Override
	public Map<String, Object> getDBJobRecord(String jobuid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		dbjob.getRecord(conn, jobuid, record);
		conn.close();
		return record;
	}

	/**
	 * Lists the jobs of a category and adds CheckOutUserUID, FromIp and CheckOutUserName to each
	 * record. The three keys are put even when the job is not checked out, then with null values,
	 * so callers can read them without a presence check. The finally block closes the connection
	 * even if a lookup throws part way through the loop.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobRecordsByCategory(String cateid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJob dbjob = new DBJob();
		IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
		IDBUser dbuser = new DBUser();
		Connection conn = ConnectionUtil.getConnection();
		try {
		dbjob.getRecordsByCategory(conn, cateid, records);
		for (Map<String, Object> job : records) {
			String jobuid = (String) job.get("JobUID");
			String status = (String) job.get("Status");
			// Mapping "0" to "C" changes only the local variable. The record's own Status value is
			// left untouched, and the local value matters only for the check-out test below.
			if (status.equals("0")) {
				status = "C";
			}
			String checkoutuseruid = null;
			String checkoutusername = null;
			String checkoutip = null;
			// Any letter case of "O" counts as checked out. For example, "o" and "O" both take
			// this branch, while "C" or a remapped "0" leave all three added keys null.
			if (status.equalsIgnoreCase("O")) {
				status = "O";
				Map<String, Object> jobCOS = new HashMap<String, Object>();
				dbcos.getRecord(conn, jobuid, jobCOS);
				// jobCOS is reassigned to the map returned by getDBJobCheckOutStatusRecord, which
				// opens and closes its own connection. The user name is then resolved on this
				// method's connection from the CheckOutUserUID found there.
				jobCOS = getDBJobCheckOutStatusRecord(jobuid);
				// If no check-out row comes back, the three keys stay null even though the status
				// reads "O".
				if (!jobCOS.isEmpty()) {
					checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
					checkoutip = (String) jobCOS.get("FromIp");
					checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
				}
			}
			job.put("CheckOutUserUID", checkoutuseruid);
			job.put("FromIp", checkoutip);
			job.put("CheckOutUserName", checkoutusername);
		}
		return records;
		} finally {
			conn.close();
		}
	}

	/**
	 * Passes the uid straight to getRecordsByCategoryEx. Unlike getDBJobRecordsByCategory, it adds
	 * no check-out fields.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobRecordsByCategoryEx(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		dbjob.getRecordsByCategoryEx(conn, uid, records);
		conn.close();
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobRecords() throws Exception {
		Vector<Map<String, Object>> recordsJob = new Vector<Map<String, Object>>();
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		dbjob.getRecords(conn, recordsJob);
		conn.close();
		return recordsJob;
	}

	/**
	 * The job name is forwarded unchanged to DBJob.getRecordsEx; how it is matched is decided by
	 * that helper.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobRecordsEx(String jobname) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		dbjob.getRecordsEx(conn, jobname, records);
		conn.close();
		return records;
	}

	@Override
	public String getDBJobName(String jobuid) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		String ret = dbjob.getJobName(conn, jobuid);
		conn.close();
		return ret;
	}

	/**
	 * Writes only the job row. The execution, note and alert rows that batchInsertDBJob and
	 * makeLinkJob add for a new job are not created here.
	 */
	@Override
	public int insertDBJob(Map<String, Object> record) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjob.insert(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public int updateDBJob(Map<String, Object> record) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjob.update(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * The status string is stored as given. The "0", "I" and "O" handling in the category listings
	 * is not applied on the way in.
	 */
	@Override
	public void updateDBJobStatus(String status, String uid) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		dbjob.updateStatus(conn, status, uid);
		conn.close();
	}

	/**
	 * Only DBJob.delete is called here. Steps, step DM rows, statistics, streams, dependency
	 * rules, variables and group entries have their own delete methods in this class, which
	 * callers invoke separately.
	 */
	@Override
	public int deleteDBJob(String uid) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjob.delete(conn, uid);
		conn.close();
		return ret;
	}

	/**
	 * Used by batchInsertDBJobCheckOutStatus and insertDBJobStepAndDM to drop records whose job is
	 * absent. Each call takes its own connection.
	 */
	@Override
	public boolean isJobUidExisting(String jobuid) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbjob.isJobUidExisting(conn, jobuid);
		conn.close();
		return ret;
	}

	/**
	 * Two-argument form checks a flow name inside a category. The overload below also passes
	 * flowuid to the helper, which decides how that uid affects the check.
	 */
	@Override
	public boolean isFlowNameExisting(String categoryuid, String flowname) throws Exception {
		IDBJobFlow dbJobFlow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbJobFlow.isNameExisting(conn, categoryuid, flowname);
		conn.close();
		return ret;
	}

	@Override
	public boolean isFlowNameExisting(String categoryuid, String flowuid, String flowname) throws Exception {
		IDBJobFlow dbJobFlow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbJobFlow.isNameExisting(conn, categoryuid, flowuid, flowname);
		conn.close();
		return ret;
	}

	/**
	 * Two-argument form checks a job name inside a category. batchInsertDBJob relies on it to skip
	 * names that are already taken.
	 */
	@Override
	public boolean isNameExisting(String categoryuid, String jobname) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbjob.isNameExisting(conn, categoryuid, jobname);
		conn.close();
		return ret;
	}

	/**
	 * Same check with the job uid also handed to DBJob.isNameExisting. The helper decides how the
	 * uid changes the result.
	 */
	@Override
	public boolean isNameExisting(String categoryuid, String jobuid, String jobname) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbjob.isNameExisting(conn, categoryuid, jobuid, jobname);
		conn.close();
		return ret;
	}

	/**
	 * Step-name check within one job; insertDBJobStepAndDM uses it to refuse duplicate step names.
	 */
	@Override
	public boolean isStepNameExisting(String jobuid, String stepname) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbstep.isNameExisting(conn, jobuid, stepname);
		conn.close();
		return ret;
	}

	@Override
	public boolean isStepNameExisting(String jobuid, String stepuid, String stepname) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbstep.isNameExisting(conn, jobuid, stepuid, stepname);
		conn.close();
		return ret;
	}

	@Override
	public boolean isStepUidExisting(String stepuid) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbstep.isStepUidExisting(conn, stepuid);
		conn.close();
		return ret;
	}

	/**
	 * Copies the job row first, then its execution, note, owner, alert and variable rows, all
	 * keyed from oldjobuid to newjobuid on one connection. Only the job copy's result is returned;
	 * the five companion results are discarded. Steps and step DM rows are not copied here;
	 * duplicateDBJobStep handles them.
	 */
	@Override
	public int duplicateDBJob(String oldjobuid, String newjobuid, String newjobname, String newjobdesc,
			String newcateuid, String domainuid, boolean isReplaceDomain, boolean isRemoveFrequency) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjob.duplicate(conn, oldjobuid, newjobuid, newjobname, newjobdesc, newcateuid, domainuid,
				isReplaceDomain, isRemoveFrequency);
		IDBJobExecution jobExecution = new DBJobExecution();
		jobExecution.duplicate(conn, oldjobuid, newjobuid);
		IDBJobNote jobNote = new DBJobNote();
		jobNote.duplicate(conn, oldjobuid, newjobuid);
		IDBJobOwner jobOwner = new DBJobOwner();
		jobOwner.duplicate(conn, oldjobuid, newjobuid);
		IDBJobAlert jobAlert = new DBJobAlert();
		jobAlert.duplicate(conn, oldjobuid, newjobuid);
		IDBJobVariable jobVariable = new DBJobVariable();
		jobVariable.duplicate(conn, oldjobuid, newjobuid);
		conn.close();
		return ret;
	}

	/**
	 * Rename, new description and new category are applied in a single helper call, so a move and
	 * a rename need not be two updates.
	 */
	@Override
	public int moveDBJob(String jobuid, String newjobname, String newjobdesc, String newcateuid) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjob.moveJob(conn, jobuid, newjobname, newjobdesc, newcateuid);
		conn.close();
		return ret;
	}

	/**
	 * Returns the jobs that refer to the given frequency uid, filled by
	 * DBJob.getRecordsByFrequency.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobRecordsByFrequency(String freqUid) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbjob.getRecordsByFrequency(conn, freqUid, records);
		conn.close();
		return records;
	}

	/**
	 * Returns the jobs that refer to the given working-calendar uid.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobRecordsByWCalendar(String wUid) throws Exception {
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbjob.getRecordsByWCalendar(conn, wUid, records);
		conn.close();
		return records;
	}

	@Override
	public Map<String, Object> getDBJobStepRecord(String stepuid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJobStep dbjobstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		dbjobstep.getRecord(conn, stepuid, record);
		conn.close();
		return record;
	}

	/**
	 * Reads from the step version table, keyed by a step version uid rather than a live step uid.
	 */
	@Override
	public Map<String, Object> getDBJobVersionStepRecord(String jobstepversionuid) throws Exception {
		// For Version Control
		Map<String, Object> record = new HashMap<>();
		IDBJobStepVersion dbjobstepver = new DBJobStepVersion();
		Connection conn = ConnectionUtil.getConnection();
		dbjobstepver.getRecord(conn, jobstepversionuid, record);
		conn.close();
		return record;
	}

	/**
	 * The statistic record is read through DBJobStep.getStepStatisticRecord, not through
	 * DBStepStatistic.
	 */
	@Override
	public Map<String, Object> getDBStepStatisticRecord(String stepuid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJobStep dbjobstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		dbjobstep.getStepStatisticRecord(conn, stepuid, record);
		conn.close();
		return record;
	}

	/**
	 * Every step gets its own HashMap, so records never share keys. The LinkedHashMap keeps the
	 * order of stepuidList; a uid listed twice leaves a single entry holding the later read. All
	 * reads share one connection.
	 */
	@Override
	public Map<String, Map<String, Object>> getDBJobStepRecord(List<String> stepuidList) throws Exception {
		Map<String, Map<String, Object>> ret = new LinkedHashMap<String, Map<String, Object>>();
		IDBJobStep dbjobstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		for (String stepuid : stepuidList) {
			Map<String, Object> record = new HashMap<String, Object>();
			dbjobstep.getRecord(conn, stepuid, record);
			ret.put(stepuid, record);
		}
		conn.close();
		return ret;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobStepRecords(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		dbstep.getRecords(conn, jobuid, records);
		conn.close();
		return records;
	}

	/**
	 * Flattens the jobs that match the filter in a category into one row per step, with only
	 * JobName, StepName and StepUID. For example, job A with steps s1 and s2 plus job B with no
	 * steps gives two rows, both with JobName A, and nothing for B.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobStepRecordsWithFilter(String cateuid, String filterString) throws Exception {
		Vector<Map<String, Object>> retV = new Vector<Map<String, Object>>();
		IDBJob dbJob = new DBJob();
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> jobRecords = new Vector<Map<String, Object>>();
		dbJob.getRecordsByCategoryWithFilter(conn, cateuid, filterString, jobRecords);
		for (Map<String, Object> jobRecord : jobRecords) {
			String jobuid = (String) jobRecord.get("JobUID");
			String jobname = (String) jobRecord.get("JobName");
			Vector<Map<String, Object>> stepRecords = new Vector<Map<String, Object>>();
			dbstep.getRecords(conn, jobuid, stepRecords);
			for (Map<String, Object> stepRecord : stepRecords) {
				String stepuid = (String) stepRecord.get("StepUID");
				String stepname = (String) stepRecord.get("StepName");
				// LinkedHashMap keeps the column order JobName, StepName, StepUID for whoever
				// renders the rows.
				Map<String, Object> retM = new LinkedHashMap<String, Object>();
				retM.put("JobName", jobname);
				retM.put("StepName", stepname);
				retM.put("StepUID", stepuid);
				retV.add(retM);
			}
		}
		conn.close();
		return retV;
	}

	/**
	 * Returns the count computed by DBJobStep.getRecoveryCounts for the job; this layer adds
	 * nothing to it.
	 */
	@Override
	public int getRecoveryJobStepCounts(String jobuid) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		int counts = dbstep.getRecoveryCounts(conn, jobuid);
		conn.close();
		return counts;
	}

	@Override
	public int insertDBJobStep(Map<String, Object> record) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstep.insert(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * The whole vector goes to insertMany on one connection instead of calling insertDBJobStep
	 * once per record.
	 */
	@Override
	public void insertDBJobStepMany(Vector<Map<String, Object>> records) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		dbstep.insertMany(conn, records);
		conn.close();
	}

	@Override
	public int updateDBJobStep(Map<String, Object> record) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstep.update(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * One connection serves every entry. Each map is passed separately to batchUpdateStatistic,
	 * and an empty list still opens and closes a connection.
	 */
	@Override
	public void batchUpdateDBJobStepStatistic(List<Map<String, String>> updateList) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		for (Map<String, String> map : updateList) {
			dbstep.batchUpdateStatistic(conn, map);
		}
		conn.close();
	}

	@Override
	public int deleteDBJobStep(String uid) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstep.delete(conn, uid);
		conn.close();
		return ret;
	}

	@Override
	public int deleteDBJobStepByJob(String jobuid) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstep.deleteByJob(conn, jobuid);
		conn.close();
		return ret;
	}

	/**
	 * Only the sequence update of DBJobStep is used, so other step fields in the record are left
	 * to updateDBJobStep.
	 */
	@Override
	public int updateDBJobStepSeq(Map<String, Object> record) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstep.updateSeq(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * Copies all steps of one job to another. isRemoveConnection is passed through, and its effect
	 * is decided by DBJobStep.duplicate.
	 */
	@Override
	public int duplicateDBJobStep(String oldjobuid, String newjobuid, boolean isRemoveConnection) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstep.duplicate(conn, oldjobuid, newjobuid, isRemoveConnection);
		conn.close();
		return ret;
	}

	/**
	 * Copies one step under a new name and description. It takes no target job; the overload below
	 * adds newjobuid.
	 */
	@Override
	public int duplicateSingleStep(String stepuid, String stepname, String stepdesc) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstep.duplicateSingleStep(conn, stepuid, stepname, stepdesc);
		conn.close();
		return ret;
	}

	@Override
	public int duplicateSingleStep(String stepuid, String stepname, String stepdesc, String newjobuid) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstep.duplicateSingleStep(conn, stepuid, stepname, stepdesc, newjobuid);
		conn.close();
		return ret;
	}

	/**
	 * Moves one step to newjobuid, renaming and redescribing it in the same call.
	 */
	@Override
	public int moveDBJobStepStep(String stepuid, String stepname, String stepdesc, String newjobuid) throws Exception {
		IDBJobStep dbstep = new DBJobStep();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstep.moveStep(conn, stepuid, stepname, stepdesc, newjobuid);
		conn.close();
		return ret;
	}

	@Override
	public Map<String, Object> getDBJobStepDMRecord(String stepuid) throws Exception {
		Map<String, Object> dmrecord = new HashMap<>();
		IDBJobStepDM dbstepdm = new DBJobStepDM();
		Connection conn = ConnectionUtil.getConnection();
		dbstepdm.getRecord(conn, stepuid, dmrecord);
		conn.close();
		return dmrecord;
	}

	/**
	 * Despite the parameter name, the uid is looked up in the step DM version table.
	 */
	@Override
	public Map<String, Object> getDBJobVersionStepDMRecord(String stepuid) throws Exception {
		Map<String, Object> dmrecord = new HashMap<>();
		IDBJobStepDMVersion dbstepdmver = new DBJobStepDMVersion();
		Connection conn = ConnectionUtil.getConnection();
		dbstepdmver.getRecord(conn, stepuid, dmrecord);
		conn.close();
		return dmrecord;
	}

	/**
	 * recordsStepID is an extra input that DBJobStepDM.getRecords receives next to jobuid. How it
	 * narrows or shapes the result is decided by that helper.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobStepDMRecords(String jobuid, Vector<Map<String, Object>> recordsStepID)
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStepDM dbstepdm = new DBJobStepDM();
		Connection conn = ConnectionUtil.getConnection();
		dbstepdm.getRecords(conn, jobuid, records, recordsStepID);
		conn.close();
		return records;
	}

	@Override
	public int insertDBJobStepDM(Map<String, Object> dmRecord) throws Exception {
		IDBJobStepDM dbstepdm = new DBJobStepDM();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstepdm.insert(conn, dmRecord);
		conn.close();
		return ret;
	}

	@Override
	public void insertDBJobStepDMMany(Vector<Map<String, Object>> records) throws Exception {
		IDBJobStepDM dbstepdm = new DBJobStepDM();
		Connection conn = ConnectionUtil.getConnection();
		dbstepdm.insertMany(conn, records);
		conn.close();
	}

	/**
	 * The returned count is what updateDBJobStepDMs tests: above zero counts as success.
	 */
	@Override
	public int updateDBJobStepDM(Map<String, Object> dmRecord) throws Exception {
		IDBJobStepDM dbstepdm = new DBJobStepDM();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstepdm.update(conn, dmRecord);
		conn.close();
		return ret;
	}

	@Override
	public int deleteDBJobStepDM(String uid) throws Exception {
		IDBJobStepDM dbstepdm = new DBJobStepDM();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstepdm.delete(conn, uid);
		conn.close();
		return ret;
	}

	@Override
	public int deleteDBJobStepDMByJob(String jobuid) throws Exception {
		IDBJobStepDM dbstepdm = new DBJobStepDM();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstepdm.deleteByJob(conn, jobuid);
		conn.close();
		return ret;
	}

	/**
	 * Removes step statistics by job through DBStepStatistic, separately from the step rows
	 * themselves.
	 */
	@Override
	public int deleteDBStepStatisticByJob(String jobuid) throws Exception {
		IDBStepStatistic dbStepStatistic = new DBStepStatistic();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbStepStatistic.deleteByJob(conn, jobuid);
		conn.close();
		return ret;
	}

	/**
	 * Builds a StepUID to LastUpdateTime text map using Timestamp.toString, which gives the form
	 * yyyy-mm-dd hh:mm:ss.fffffffff. If two rows share a StepUID, the later one wins.
	 */
	@Override
	public Map<String, String> getDBStepStatisticLastUpdateTimeByJob(String jobUid) throws Exception {
		Map<String, String> retMap = new HashMap<>();
		Vector<Map<String, Object>> record = new Vector<>();
		IDBStepStatistic dbStepStatistic = new DBStepStatistic();
		Connection conn = ConnectionUtil.getConnection();
		dbStepStatistic.getLastUpdateTimeByJob(conn, jobUid, record);
		for (Map<String, Object> r : record) {
			String uid = (String) r.get("StepUID");
			Timestamp ts = (Timestamp) r.get("LastUpdateTime");
			retMap.put(uid, ts.toString());
		}
		conn.close();
		return retMap;
	}

	@Override
	public Map<String, Object> getDBJobFlowRecord(String flowuid) throws Exception {
		Map<String, Object> data = new HashMap<>();
		IDBJobFlow dbflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		dbflow.getRecord(conn, flowuid, data);
		conn.close();
		return data;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobFlowRecords() throws Exception {
		Vector<Map<String, Object>> recordsFlow = new Vector<Map<String, Object>>();
		IDBJobFlow dbflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		dbflow.getRecords(conn, recordsFlow);
		conn.close();
		return recordsFlow;
	}

	/**
	 * Same enrichment as the job listing, but for flows: CheckOutUserUID, FromIp and
	 * CheckOutUserName are added to each record, null unless the flow is checked out.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobFlowRecordsByCategory(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobFlow dbflow = new DBJobFlow();
		IDBJobFlowCheckOutStatus dbfcos = new DBJobFlowCheckOutStatus();
		IDBUser dbuser = new DBUser();
		Connection conn = ConnectionUtil.getConnection();
		dbflow.getRecordsByCategory(conn, uid, records);
		for (Map<String, Object> flow : records) {
			String flowuid = (String) flow.get("JobFlowUID");
			String status = (String) flow.get("Status");
			// For flows, "I" is mapped locally to "C"; the record's Status stays unchanged.
			if (status.equalsIgnoreCase("I")) {
				status = "C";
			}
			String checkoutuseruid = null;
			String checkoutusername = null;
			String checkoutip = null;
			// Unlike the job listing, there is no emptiness check. The user lookup runs with
			// whatever CheckOutUserUID the check-out map holds, null included.
			if (status.equalsIgnoreCase("O")) {
				status = "O";
				Map<String, Object> jobfCOS = new HashMap<String, Object>();
				dbfcos.getRecord(conn, flowuid, jobfCOS);
				checkoutuseruid = (String) jobfCOS.get("CheckOutUserUID");
				checkoutip = (String) jobfCOS.get("FromIp");
				checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
			}
			flow.put("CheckOutUserUID", checkoutuseruid);
			flow.put("FromIp", checkoutip);
			flow.put("CheckOutUserName", checkoutusername);
		}
		conn.close();
		return records;
	}

	@Override
	public String getDBJobFlowName(String uid) throws Exception {
		IDBJobFlow dbjobflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		String ret = dbjobflow.getFlowName(conn, uid);
		conn.close();
		return ret;
	}

	@Override
	public int insertDBJobFlow(Map<String, Object> record) throws Exception {
		IDBJobFlow dbflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbflow.insert(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * Separate insert path for restoring a flow from version control, through
	 * DBJobFlow.insertFromVC instead of insert.
	 */
	@Override
	public int insertDBJobFlowFromVC(Map<String, Object> record) throws Exception {
		IDBJobFlow dbflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbflow.insertFromVC(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public int updateDBJobFlow(Map<String, Object> record) throws Exception {
		IDBJobFlow dbflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbflow.update(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public void updateDBJobFlowStatus(String status, String uid) throws Exception {
		IDBJobFlow dbflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		dbflow.updateStatus(conn, status, uid);
		conn.close();
	}

	@Override
	public int deleteDBJobFlow(String flowuid) throws Exception {
		IDBJobFlow dbflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbflow.delete(conn, flowuid);
		conn.close();
		return ret;
	}

	/**
	 * Returns the whole flow-map row as a map; getDBFlowMap below returns only the map text.
	 */
	@Override
	public Map<String, Object> getDBFlowMapRecord(String flowuid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBFlowMap dbflow = new DBFlowMap();
		Connection conn = ConnectionUtil.getConnection();
		dbflow.getRecord(conn, flowuid, record);
		conn.close();
		return record;
	}

	@Override
	public String getDBFlowMap(String flowuid) throws Exception {
		IDBFlowMap dbflowmap = new DBFlowMap();
		Connection conn = ConnectionUtil.getConnection();
		String ret = dbflowmap.getMap(conn, flowuid);
		conn.close();
		return ret;
	}

	/**
	 * Stores the XML document for a flow uid as a new row.
	 */
	@Override
	public int insertDBFlowMap(String flowuid, String xmldata) throws Exception {
		IDBFlowMap dbflowmap = new DBFlowMap();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbflowmap.insert(conn, flowuid, xmldata);
		conn.close();
		return ret;
	}

	@Override
	public int insertDBFlowMapFromVC(Map<String, Object> record) throws Exception {
		IDBFlowMap dbflowmap = new DBFlowMap();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbflowmap.insertFromVC(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * The map XML is rewritten first, then the flow's stored mask rows are deleted on the same
	 * connection. A new map therefore starts without the old mask. The returned value is the map
	 * update count; the mask deletion result is ignored.
	 */
	@Override
	public int updateDBFlowMap(String flowuid, String xmldata) throws Exception {
		IDBFlowMask dbflowMask = new DBFlowMask();
		IDBFlowMap dbflowmap = new DBFlowMap();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbflowmap.update(conn, flowuid, xmldata);
		dbflowMask.delete(conn, flowuid);
		conn.close();
		return ret;
	}

	/**
	 * Returns the stream records of the live table for one job.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobStreamRecordsByJob(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStream dbstream = new DBJobStream();
		Connection conn = ConnectionUtil.getConnection();
		dbstream.getRecordsByJob(conn, jobuid, records);
		conn.close();
		return records;
	}

	/**
	 * Reads the stream list of the newest saved version of a job or flow, keeping only the targets
	 * that themselves have a saved version. Each kept record is enriched with BusEntityName,
	 * CategoryName, StreamJobName and StreamType.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobStreamLastVersionRecordsByJob(String jobuid) throws Exception {
		Vector<Map<String, Object>> retRecords = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStreamVersion dbstreamVersion = new DBJobStreamVersion();
		IDBJobVersion dbJobVersion = new DBJobVersion();
		IDBJobFlowVersion dbJobFlowVersion = new DBJobFlowVersion();
		Connection conn = ConnectionUtil.getConnection();
		// A return of -1 means no job version exists, so the uid is tried as a flow next.
		int version = dbJobVersion.getRecordsByFindMaxVersionID(conn, jobuid);
		String sourceType = "J";
		if (version == -1) {
			version = dbJobFlowVersion.getRecordsByFindMaxVersionID(conn, jobuid);
			sourceType = "F";
			// With neither a job version nor a flow version, the result is an empty vector and no
			// stream lookup is made.
			if (version == -1) {
				conn.close();
				return retRecords;
			}
		}
		Map<String, Object> record = new HashMap<String, Object>();
		// The version number becomes a string for getRecordForVC, e.g. 3 becomes "3". The version
		// uid key differs by source: JobVersionUID for jobs, JobFlowVersionUID for flows.
		if ("J".equals(sourceType)) {
			dbJobVersion.getRecordForVC(conn, jobuid, "" + version, record);
			String jobVersionUid = (String) record.get("JobVersionUID");
			// The two null arguments leave only the version uid to select stream rows.
			dbstreamVersion.getRecords(conn, null, null, records, jobVersionUid);
		} else if ("F".equals(sourceType)) {
			dbJobFlowVersion.getRecordForVC(conn, jobuid, "" + version, record);
			String jobVersionUid = (String) record.get("JobFlowVersionUID");
			dbstreamVersion.getRecords(conn, null, null, records, jobVersionUid);
		}
		if (records.size() != 0) {
			for (Map<String, Object> rec : records) {
				String streamJobUid = (String) rec.get("StreamJobUID");
				// Each stream target is resolved on its own, so a job stream can point to a flow
				// and the reverse. version is reused here and no longer holds the parent's number.
				version = dbJobVersion.getRecordsByFindMaxVersionID(conn, streamJobUid);
				String type = "J";
				// no job version: fall back to the job flow versions, skip if none
				if (version == -1) {
					version = dbJobFlowVersion.getRecordsByFindMaxVersionID(conn, streamJobUid);
					type = "F";
					// Targets with no job version and no flow version are skipped, so they are
					// absent from the result rather than shown with empty names.
					if (version == -1) {
						continue;
					}
				}
				// prepareJobInfo runs on this method's connection. For type "F" the flow's
				// FlowName comes back under the key JobName.
				Map<String, String> infoMap = prepareJobInfo(streamJobUid, type, conn);
				rec.put("BusEntityName", infoMap.get("BusEntityName"));
				rec.put("CategoryName", infoMap.get("CategoryName"));
				rec.put("StreamJobName", infoMap.get("JobName"));
				// StreamType records whether the target resolved as a job ("J") or a flow ("F").
				rec.put("StreamType", type);
				retRecords.add(rec);
			}
		}
		conn.close();
		return retRecords;
	}

	/**
	 * Looks up the display name and category of a job ("J") or flow ("F") uid, then the
	 * business-entity and category names of that category. It returns a map with JobName,
	 * BusEntityName and CategoryName; any other type gives an empty map.
	 */
	private Map<String, String> prepareJobInfo(String jobuid, String type, Connection conn) throws Exception {
		Map<String, String> retMap = new HashMap<>();
		IDBBusEntityCategory dbEC = new DBBusEntityCategory();
		if ("J".equals(type)) {
			IDBJob dbJob = new DBJob();
			Map<String, Object> record = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobuid, record);
			String jobName = (String) record.get("JobName");
			String categoryUid = (String) record.get("CategoryUID");
			retMap.put("JobName", jobName);
			// Clearing the map keeps job or flow columns from mixing with the category lookup's
			// keys.
			record.clear();
			dbEC.getRecordByCategory(conn, categoryUid, record);
			retMap.put("BusEntityName", (String) record.get("BusEntityName"));
			retMap.put("CategoryName", (String) record.get("CategoryName"));
		} else if ("F".equals(type)) {
			IDBJobFlow dbJobFlow = new DBJobFlow();
			Map<String, Object> record = new HashMap<String, Object>();
			dbJobFlow.getRecord(conn, jobuid, record);
			String jobName = (String) record.get("FlowName");
			String categoryUid = (String) record.get("CategoryUID");
			retMap.put("JobName", jobName);
			record.clear();
			dbEC.getRecordByCategory(conn, categoryUid, record);
			retMap.put("BusEntityName", (String) record.get("BusEntityName"));
			retMap.put("CategoryName", (String) record.get("CategoryName"));
		}
		return retMap;
	}

	/**
	 * Overload with a job uid; the overload below returns every stream row.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobStreamRecords(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStream dbstream = new DBJobStream();
		Connection conn = ConnectionUtil.getConnection();
		dbstream.getRecords(conn, jobuid, records);
		conn.close();
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobStreamRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStream dbstream = new DBJobStream();
		Connection conn = ConnectionUtil.getConnection();
		dbstream.getRecords(conn, records);
		conn.close();
		return records;
	}

	@Override
	public int insertDBJobStream(Map<String, Object> record) throws Exception {
		IDBJobStream dbstream = new DBJobStream();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstream.insert(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * The whole vector is inserted through insertMany on one connection.
	 */
	@Override
	public void insertDBJobStreamMany(Vector<Map<String, Object>> records) throws Exception {
		IDBJobStream dbstream = new DBJobStream();
		Connection conn = ConnectionUtil.getConnection();
		dbstream.insertMany(conn, records);
		conn.close();
	}

	@Override
	public int updateDBJobStream(Map<String, Object> record) throws Exception {
		IDBJobStream dbstream = new DBJobStream();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstream.update(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * A stream is identified by the pair of parent uid and stream job uid.
	 */
	@Override
	public int deleteDBJobStream(String parentuid, String streamjobuid) throws Exception {
		IDBJobStream dbstream = new DBJobStream();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstream.delete(conn, parentuid, streamjobuid);
		conn.close();
		return ret;
	}

	/**
	 * isRollBack is passed through to DBJobStream.deleteByJob, which decides its effect.
	 */
	@Override
	public int deleteDBJobStreamByJob(String jobuid, boolean isRollBack) throws Exception {
		IDBJobStream dbstream = new DBJobStream();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstream.deleteByJob(conn, jobuid, isRollBack);
		conn.close();
		return ret;
	}

	/**
	 * Returns the record only when getRecordEx reports exactly 1. Any other value, such as 0 or 2,
	 * yields null, not an empty map.
	 */
	@Override
	public Map<String, Object> getDBJobStreamRecordEx(String parentuid, String streamjobuid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJobStream dbstream = new DBJobStream();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbstream.getRecordEx(conn, parentuid, streamjobuid, record);
		if (ret == 1) {
			conn.close();
			return record;
		} else {
			conn.close();
			return null;
		}
	}

	/**
	 * Returns the upstream jobs of parentuid as filled by DBJobStream.getUpStreamJob.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobStreamUpStreamJob(String parentuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStream dbstream = new DBJobStream();
		Connection conn = ConnectionUtil.getConnection();
		dbstream.getUpStreamJob(conn, parentuid, records);
		conn.close();
		return records;
	}

	/**
	 * Uses DBJobDependencyRule.getRecords; the next method uses getRecordsByJob with the same uid.
	 * The two differ only in the helper query.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobDependencyRuleRecords(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		dbdeprule.getRecords(conn, jobuid, records);
		conn.close();
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobDependencyRuleRecordsByJob(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		dbdeprule.getRecordsByJob(conn, jobuid, records);
		conn.close();
		return records;
	}

	/**
	 * Dependency-rule counterpart of the stream version lookup, with two differences: only job
	 * versions are searched, with no flow fallback, and the name is added under JobName. A job
	 * with no version returns an empty vector.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobDependencyRuleLastVersionRecordsByJob(String jobuid) throws Exception {
		Vector<Map<String, Object>> retRecords = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobDependencyRuleVersion dbstreamVersion = new DBJobDependencyRuleVersion();
		IDBJobVersion dbJobVersion = new DBJobVersion();
		Connection conn = ConnectionUtil.getConnection();
		int version = dbJobVersion.getRecordsByFindMaxVersionID(conn, jobuid);
		if (version == -1) {
			conn.close();
			return retRecords;
		}
		Map<String, Object> record = new HashMap<String, Object>();
		// The newest version number is turned into text for getRecordForVC, e.g. 5 becomes "5",
		// and its JobVersionUID selects the versioned rules.
		dbJobVersion.getRecordForVC(conn, jobuid, "" + version, record);
		String jobVersionUid = (String) record.get("JobVersionUID");
		dbstreamVersion.getRecords(conn, null, null, records, jobVersionUid);
		if (records.size() != 0) {
			for (Map<String, Object> rec : records) {
				String depJobUID = (String) rec.get("DepJobUID");
				version = dbJobVersion.getRecordsByFindMaxVersionID(conn, depJobUID);
				// skip dependent jobs without any version
				if (version == -1) {
					continue;
				}
				Map<String, String> infoMap = prepareJobInfo(depJobUID, "J", conn);
				rec.put("BusEntityName", infoMap.get("BusEntityName"));
				rec.put("CategoryName", infoMap.get("CategoryName"));
				rec.put("JobName", infoMap.get("JobName"));
				retRecords.add(rec);
			}
		}
		conn.close();
		return retRecords;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobDependencyRuleRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		dbdeprule.getRecords(conn, records);
		conn.close();
		return records;
	}

	@Override
	public int insertDBJobDependencyRule(Map<String, Object> record) throws Exception {
		IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbdeprule.insert(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public void insertDBJobDependencyRuleMany(Vector<Map<String, Object>> records) throws Exception {
		IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		dbdeprule.insertMany(conn, records);
		conn.close();
	}

	@Override
	public int updateDBJobDependencyRule(Map<String, Object> record) throws Exception {
		IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbdeprule.update(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * The activate value is stored as the given string for the pair of job and dependent job.
	 */
	@Override
	public int updateDBJobDependencyActivate(String jobuid, String depjobuid, String activate) throws Exception {
		IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbdeprule.updateActivate(conn, jobuid, depjobuid, activate);
		conn.close();
		return ret;
	}

	/**
	 * isRollBack is handed on to deleteByJob unchanged.
	 */
	@Override
	public int deleteDBJobDependencyRuleByJob(String jobuid, boolean isRollBack) throws Exception {
		IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbdeprule.deleteByJob(conn, jobuid, isRollBack);
		conn.close();
		return ret;
	}

	@Override
	public int deleteDBJobDependencyRule(String jobuid, String depjobuid) throws Exception {
		IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbdeprule.delete(conn, jobuid, depjobuid);
		conn.close();
		return ret;
	}

	/**
	 * Like getDBJobStreamRecordEx: the record comes back only when the helper returns 1; otherwise
	 * the result is null.
	 */
	@Override
	public Map<String, Object> getDBJobDependencyRuleRecordEx(String jobuid, String depjobuid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJobDependencyRule dbjobdep = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobdep.getRecordEx(conn, jobuid, depjobuid, record);
		if (ret == 1) {
			conn.close();
			return record;
		} else {
			conn.close();
			return null;
		}
	}

	/**
	 * Returns the jobs recorded against parentuid by getDependentJob; the EX variant below uses
	 * getDependentJobEX.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobDependencyRuleDependentJob(String parentuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobDependencyRule dbjobdep = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		dbjobdep.getDependentJob(conn, parentuid, records);
		conn.close();
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobDependencyRuleDependentJobEX(String parentuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobDependencyRule dbjobdep = new DBJobDependencyRule();
		Connection conn = ConnectionUtil.getConnection();
		dbjobdep.getDependentJobEX(conn, parentuid, records);
		conn.close();
		return records;
	}

	/**
	 * Also called from getDBJobRecordsByCategory for each checked-out job, each time on a
	 * connection of its own.
	 */
	@Override
	public Map<String, Object> getDBJobCheckOutStatusRecord(String uid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		dbcos.getRecord(conn, uid, record);
		conn.close();
		return record;
	}

	/**
	 * Writes a check-out row; batchInsertDBJobCheckOutStatus calls this once per record whose job
	 * exists.
	 */
	@Override
	public int insertDBJobCheckOutStatus(Map<String, Object> record) throws Exception {
		IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbcos.insert(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public int deleteDBJobCheckOutStatus(String jobuid) throws Exception {
		IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbcos.delete(conn, jobuid);
		conn.close();
		return ret;
	}

	/**
	 * Flow counterpart of getDBJobCheckOutStatusRecord, reading DBJobFlowCheckOutStatus.
	 */
	@Override
	public Map<String, Object> getDBJobFlowCheckOutStatusRecord(String uid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJobFlowCheckOutStatus dbfcos = new DBJobFlowCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		dbfcos.getRecord(conn, uid, record);
		conn.close();
		return record;
	}

	@Override
	public int insertDBJobFlowCheckOutStatus(Map<String, Object> record) throws Exception {
		IDBJobFlowCheckOutStatus dbfcos = new DBJobFlowCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbfcos.insert(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public int deleteDBJobFlowCheckOutStatus(String jobuid) throws Exception {
		IDBJobFlowCheckOutStatus dbfcos = new DBJobFlowCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbfcos.delete(conn, jobuid);
		conn.close();
		return ret;
	}

	/**
	 * Creates a job group row from the given record.
	 */
	@Override
	public int insertDBJobGroup(Map<String, Object> record) throws Exception {
		IDBJobGroup jobGroup = new DBJobGroup();
		Connection conn = ConnectionUtil.getConnection();
		int ret = jobGroup.insert(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public int deleteDBJobGroup(String jobGroupUid) throws Exception {
		IDBJobGroup jobGroup = new DBJobGroup();
		Connection conn = ConnectionUtil.getConnection();
		int ret = jobGroup.delete(conn, jobGroupUid);
		conn.close();
		return ret;
	}

	/**
	 * Reads one group by its uid into a fresh map.
	 */
	@Override
	public Map<String, Object> getDBJobGroupRecordByUid(String uid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobGroup jobGroup = new DBJobGroup();
		Connection conn = ConnectionUtil.getConnection();
		jobGroup.getRecordByUid(conn, uid, record);
		conn.close();
		return record;
	}

	/**
	 * Lists the groups of a business entity.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobGroupRecordsByEntity(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobGroup jobGroup = new DBJobGroup();
		Connection conn = ConnectionUtil.getConnection();
		jobGroup.getRecordsByEntity(conn, uid, records);
		conn.close();
		return records;
	}

	/**
	 * Group-name check within an entity. The overload below also passes the group uid to the
	 * helper, which decides how it changes the check.
	 */
	@Override
	public boolean isDBJobGroupNameExisting(String entityuid, String jobgroupname) throws Exception {
		IDBJobGroup jobGroup = new DBJobGroup();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = jobGroup.isNameExisting(conn, entityuid, jobgroupname);
		conn.close();
		return ret;
	}

	@Override
	public boolean isDBJobGroupNameExisting(String entityuid, String jgUid, String jobgroupname) throws Exception {
		IDBJobGroup jobGroup = new DBJobGroup();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = jobGroup.isNameExisting(conn, entityuid, jgUid, jobgroupname);
		conn.close();
		return ret;
	}

	@Override
	public void updateDBJobGroup(Map<String, Object> record) throws Exception {
		IDBJobGroup jobGroup = new DBJobGroup();
		Connection conn = ConnectionUtil.getConnection();
		jobGroup.update(conn, record);
		conn.close();
	}

	/**
	 * Removes every membership row of a group; the group row itself is removed by
	 * deleteDBJobGroup.
	 */
	@Override
	public void deleteDBJobGroupListByGroup(String uid) throws Exception {
		IDBJobGroupList jobGroupList = new DBJobGroupList();
		Connection conn = ConnectionUtil.getConnection();
		jobGroupList.deleteByGroup(conn, uid);
		conn.close();
	}

	/**
	 * Returns the membership detail of one job, as filled by getJobDetailByJobUid.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobGroupListJobDetailByJobUid(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobGroupList jobGroupList = new DBJobGroupList();
		Connection conn = ConnectionUtil.getConnection();
		jobGroupList.getJobDetailByJobUid(conn, uid, records);
		conn.close();
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobGroupListJobsByGroup(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobGroupList jobGroupList = new DBJobGroupList();
		Connection conn = ConnectionUtil.getConnection();
		jobGroupList.getJobsByGroup(conn, uid, records);
		conn.close();
		return records;
	}

	/**
	 * Adds each job uid in joblist as a member of groupUid in one helper call.
	 */
	@Override
	public void insertDBJobGroupListByList(String groupUid, List<String> joblist) throws Exception {
		IDBJobGroupList jobGroupList = new DBJobGroupList();
		Connection conn = ConnectionUtil.getConnection();
		jobGroupList.insertByList(conn, groupUid, joblist);
		conn.close();
	}

	/**
	 * Removes the listed job uids from one group only, unlike deleteDBJobGroupListByJob, which
	 * works by job alone.
	 */
	@Override
	public void deleteDBJobGroupListByJobUidList(String groupUid, List<String> joblist) throws Exception {
		IDBJobGroupList jobGroupList = new DBJobGroupList();
		Connection conn = ConnectionUtil.getConnection();
		jobGroupList.deleteByJobUidList(conn, groupUid, joblist);
		conn.close();
	}

	// For i18n
	@Override
	public Vector<Map<String, Object>> getResdoc(String module, String langcode) throws Exception {
		// Returns resource text rows for one module and language code.
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBResDoc resDoc = new DBResDoc();
		Connection conn = ConnectionUtil.getConnection();
		resDoc.getRecords(conn, records, module, langcode);
		conn.close();
		return records;
	}

	/**
	 * Resolves a step uid into its chain of display names: step, job, category and business
	 * entity. The result has four entries, BusEntity, Category, Job and JobStep, each a
	 * single-entry map from uid to name.
	 */
	@Override
	public Map<String, Map<String, String>> getJobStepFullNameDetail(String stepuid) throws Exception {
		Map<String, Map<String, String>> ret = new HashMap<String, Map<String, String>>();
		Connection conn = ConnectionUtil.getConnection();
		// One record map is reused for all five lookups without clearing, so every key is read as
		// last written by any of the earlier fills.
		Map<String, Object> record = new HashMap<String, Object>();
		// step
		IDBJobStep jobstep = new DBJobStep();
		jobstep.getRecord(conn, stepuid, record);
		String jobUid = (String) record.get("JobUID");
		String jobStepName = (String) record.get("StepName");
		// job
		IDBJob job = new DBJob();
		job.getRecord(conn, jobUid, record);
		String jobName = (String) record.get("JobName");
		String categoryUid = (String) record.get("CategoryUID");
		// business entity of the category
		IDBBusEntityCategory busCategory = new DBBusEntityCategory();
		// The business-entity uid comes from the entity-category link of the job's category. That
		// link is needed before the entity name can be read below.
		busCategory.getRecordByCategory(conn, categoryUid, record);
		String busUid = (String) record.get("BusEntityUID");
		// category
		IDBJobCategory jobCategory = new DBJobCategory();
		jobCategory.getRecord(conn, categoryUid, record);
		String categoryName = (String) record.get("CategoryName");
		// business entity
		IDBBusEntity busEntity = new DBBusEntity();
		busEntity.getRecord(conn, busUid, record);
		String busName = (String) record.get("BusEntityName");
		Map<String, String> busMap = new HashMap<String, String>();
		Map<String, String> categoryMap = new HashMap<String, String>();
		Map<String, String> jobMap = new HashMap<String, String>();
		Map<String, String> jobStepMap = new HashMap<String, String>();
		busMap.put(busUid, busName);
		categoryMap.put(categoryUid, categoryName);
		jobMap.put(jobUid, jobName);
		jobStepMap.put(stepuid, jobStepName);
		// The outer keys are fixed strings; callers read names by these keys and then by the inner
		// uid.
		ret.put("BusEntity", busMap);
		ret.put("Category", categoryMap);
		ret.put("Job", jobMap);
		ret.put("JobStep", jobStepMap);
		conn.close();
		return ret;
	}

	/**
	 * Flow counterpart of moveDBJob: rename, redescribe and recategorise in one helper call.
	 */
	@Override
	public int moveDBJobFlow(String flowuid, String flowname, String flowdesc, String newcateuid) throws Exception {
		IDBJobFlow dbjobflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobflow.moveJobFlow(conn, flowuid, flowname, flowdesc, newcateuid);
		conn.close();
		return ret;
	}

	/**
	 * Lists the flows that refer to a frequency uid.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobFlowRecordsByFrequency(String freqUid) throws Exception {
		IDBJobFlow dbjobflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbjobflow.getRecordsByFrequency(conn, freqUid, records);
		conn.close();
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobFlowRecordsByWCalendar(String wUid) throws Exception {
		IDBJobFlow dbjobflow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbjobflow.getRecordsByWCalendar(conn, wUid, records);
		conn.close();
		return records;
	}

	/**
	 * Inserts each job whose name is free in its category and returns the names that were skipped.
	 * For example, records A and B where B already exists insert A with empty execution, note and
	 * alert rows and return ["B"]. Missing keys turn into the text "null" through String.valueOf.
	 */
	@Override
	public List<String> batchInsertDBJob(List<Map<String, Object>> list) throws Exception {
		List<String> duplicateNameList = new ArrayList<String>();
		Connection conn = ConnectionUtil.getConnection();
		for (Map<String, Object> map : list) {
			String categoryuid = String.valueOf(map.get("CategoryUID"));
			String jobname = String.valueOf(map.get("JobName"));
			String jobuid = String.valueOf(map.get("JobUID"));
			// The name check and the job insert go through public methods that each take their own
			// connection. The three companion rows use the connection opened above.
			if (!this.isNameExisting(categoryuid, jobname)) {
				this.insertDBJob(map);
				insertEmptyExecutionData(conn, jobuid);
				insertEmptyJobNote(conn, jobuid);
				insertEmptyJobAlert(conn, jobuid);
				continue;
			} else {
				duplicateNameList.add(jobname);
			}
		}
		conn.close();
		return duplicateNameList;
	}

	/**
	 * Inserts a check-out row only when its job uid exists. Other records are skipped silently,
	 * and each check and insert takes its own connection.
	 */
	@Override
	public void batchInsertDBJobCheckOutStatus(List<Map<String, Object>> recordList) throws Exception {
		for (Map<String, Object> record : recordList) {
			String jobuid = String.valueOf(record.get("JobUID"));
			if (this.isJobUidExisting(jobuid)) {
				this.insertDBJobCheckOutStatus(record);
			}
		}
	}

	/**
	 * Step and DM records are paired by index, so dmRecordList must be at least as long as
	 * stepRecordList and in the same order. It returns the StepUIDs not inserted, either because
	 * the job is missing or because the step name is already used in that job.
	 */
	@Override
	public List<String> insertDBJobStepAndDM(List<Map<String, Object>> stepRecordList,
			List<Map<String, Object>> dmRecordList) throws Exception {
		List<String> notInsertStep = new ArrayList<String>();
		for (int i = 0; i < stepRecordList.size(); i++) {
			String jobuid = String.valueOf(stepRecordList.get(i).get("JobUID"));
			String stepname = String.valueOf(stepRecordList.get(i).get("StepName"));
			String stepuid = String.valueOf(stepRecordList.get(i).get("StepUID"));
			if (this.isJobUidExisting(jobuid)) {
				if (!this.isStepNameExisting(jobuid, stepname)) {
					this.insertDBJobStep(stepRecordList.get(i));
					this.insertDBJobStepDM(dmRecordList.get(i));
				} else {
					notInsertStep.add(stepuid);
				}
			} else {
				notInsertStep.add(stepuid);
			}
		}
		return notInsertStep;
	}

	@Override
	public int insertDBJobExecution(Map<String, Object> record) throws Exception {
		IDBJobExecution dbjobExec = new DBJobExecution();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobExec.insert(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * Upsert: if the update touches no row, the record is inserted. The update count is still
	 * returned, so 0 means the insert path ran.
	 */
	@Override
	public int updateDBJobExecution(Map<String, Object> record) throws Exception {
		IDBJobExecution dbjobExec = new DBJobExecution();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobExec.update(conn, record);
		if (ret == 0) {
			dbjobExec.insert(conn, record);
		}
		conn.close();
		return ret;
	}

	@Override
	public int deleteDBJobExecution(String uid) throws Exception {
		IDBJobExecution dbjobExec = new DBJobExecution();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobExec.delete(conn, uid);
		conn.close();
		return ret;
	}

	/**
	 * Returns every execution row; here the concrete helper type is used directly.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobExecutionRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBJobExecution dbjobExec = new DBJobExecution();
		Connection conn = ConnectionUtil.getConnection();
		dbjobExec.getRecords(conn, records);
		conn.close();
		return records;
	}

	@Override
	public Map<String, Object> getDBJobExecutionRecord(String jobuid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJobExecution dbjobExec = new DBJobExecution();
		Connection conn = ConnectionUtil.getConnection();
		dbjobExec.getRecord(conn, jobuid, record);
		conn.close();
		return record;
	}

	@Override
	public int deleteDBJobNote(String uid) throws Exception {
		IDBJobNote dbjobNote = new DBJobNote();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobNote.delete(conn, uid);
		conn.close();
		return ret;
	}

	/**
	 * deleteAll removes every owner of a job; deleteDBJobOwner below removes a single owner by
	 * ownerUid.
	 */
	@Override
	public int deleteDBJobOwnerAll(String uid) throws Exception {
		IDBJobOwner dbjobOwner = new DBJobOwner();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobOwner.deleteAll(conn, uid);
		conn.close();
		return ret;
	}

	@Override
	public int deleteDBJobOwner(String uid, String ownerUid) throws Exception {
		IDBJobOwner dbjobOwner = new DBJobOwner();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobOwner.delete(conn, uid, ownerUid);
		conn.close();
		return ret;
	}

	@Override
	public Map<String, Object> getDBJobNoteRecord(String jobuid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJobNote dbjobNote = new DBJobNote();
		Connection conn = ConnectionUtil.getConnection();
		dbjobNote.getRecord(conn, jobuid, record);
		conn.close();
		return record;
	}

	/**
	 * Owners are several rows per job, so they come back as a vector even though the helper method
	 * is getRecord.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobOwnerRecord(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobOwner dbjobOwner = new DBJobOwner();
		Connection conn = ConnectionUtil.getConnection();
		dbjobOwner.getRecord(conn, jobuid, records);
		conn.close();
		return records;
	}

	@Override
	public int insertDBJobNote(Map<String, Object> record) throws Exception {
		IDBJobNote dbjobNote = new DBJobNote();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobNote.insert(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public int insertDBJobOwner(Map<String, Object> record) throws Exception {
		IDBJobOwner dbjobOwner = new DBJobOwner();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobOwner.insert(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * Same update-or-insert rule as updateDBJobExecution: a count of 0 means the note was inserted
	 * instead.
	 */
	@Override
	public int updateDBJobNote(Map<String, Object> record) throws Exception {
		IDBJobNote dbjobNote = new DBJobNote();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobNote.update(conn, record);
		if (ret == 0) {
			dbjobNote.insert(conn, record);
		}
		conn.close();
		return ret;
	}

	/**
	 * Updates the DM records one by one and reports each as a map with stepuid, result and log.
	 * Exceptions are caught per record, so one failure does not stop the rest. The caught case
	 * writes "fail" in lower case with the exception message, while a zero count writes "Fail".
	 */
	@Override
	public List<Map<String, String>> updateDBJobStepDMs(List<Map<String, Object>> dmRecords) throws Exception {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, Object> dmRecord : dmRecords) {
			Map<String, String> map = new HashMap<String, String>();
			String stepuid = (String) dmRecord.get("StepUID");
			map.put("stepuid", stepuid);
			try {
				int i = this.updateDBJobStepDM(dmRecord);
				if (i > 0) {
					map.put("result", "Success");
					map.put("log", "Update Job Step DM Success!");
				} else {
					map.put("result", "Fail");
					map.put("log", "Update Job Step DM Fail!");
				}
			} catch (Exception e) {
				map.put("result", "fail");
				map.put("log", e.getMessage());
			}
			list.add(map);
		}
		return list;
	}

	/**
	 * Inserts an alert row as given. New jobs get a default alert from insertEmptyJobAlert
	 * instead.
	 */
	@Override
	public int insertDBJobAlert(Map<String, Object> record) throws Exception {
		IDBJobAlert dbjobAlert = new DBJobAlert();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobAlert.insert(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public int updateDBJobAlert(Map<String, Object> record) throws Exception {
		IDBJobAlert dbjobAlert = new DBJobAlert();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobAlert.update(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public Map<String, Object> getDBJobAlertRecord(String jobUid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobAlert dbjobAlert = new DBJobAlert();
		Connection conn = ConnectionUtil.getConnection();
		dbjobAlert.getRecord(conn, jobUid, record);
		conn.close();
		return record;
	}

	@Override
	public int deleteDBJobAlert(String uid) throws Exception {
		IDBJobAlert dbjobAlert = new DBJobAlert();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobAlert.delete(conn, uid);
		conn.close();
		return ret;
	}

	/**
	 * Reads the alert row stored with a job version uid.
	 */
	@Override
	public Map<String, Object> getDBJobAlertVersionRecord(String jobversionUid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobAlertVersion dbjobAlert = new DBJobAlertVersion();
		Connection conn = ConnectionUtil.getConnection();
		dbjobAlert.getRecord(conn, jobversionUid, record);
		conn.close();
		return record;
	}

	/**
	 * Variables of a version are several rows, so they come back as a vector.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobVariableVersionRecord(String jobversionUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobVariableVersion dbjobVariable = new DBJobVariableVersion();
		Connection conn = ConnectionUtil.getConnection();
		dbjobVariable.getRecord(conn, jobversionUid, records);
		conn.close();
		return records;
	}

	/**
	 * The uid is passed to getRecordByVersion of the execution version helper.
	 */
	@Override
	public Map<String, Object> getDBJobExecutionVersionRecord(String jobuid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobExecutionVersion jobExecutionVersion = new DBJobExecutionVersion();
		Connection conn = ConnectionUtil.getConnection();
		jobExecutionVersion.getRecordByVersion(conn, jobuid, record);
		conn.close();
		return record;
	}

	/**
	 * Reads the job row in the form DBJob prepares for comparing versions.
	 */
	@Override
	public Map<String, Object> getJobRecordForVersionDiff(String jobuid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJob dbjob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		dbjob.getRecordForVersionDiff(conn, jobuid, record);
		conn.close();
		return record;
	}

	/**
	 * Clears the exclusion rows of a job; the flow and DAG forms follow below.
	 */
	@Override
	public int deleteDBJobExcludeByJob(String uid) throws Exception {
		IDBJobExclude dbJobExclude = new DBJobExclude();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbJobExclude.deleteByJob(conn, uid);
		conn.close();
		return ret;
	}

	@Override
	public int deleteDBJobFlowExcludeByFlow(String uid) throws Exception {
		IDBJobFlowExclude dbJobFlowExclude = new DBJobFlowExclude();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbJobFlowExclude.deleteByFlow(conn, uid);
		conn.close();
		return ret;
	}

	// Job Map to Job Flow
	@Override
	public List<String> checkJobIsInFlow(String jobUid) throws Exception {
		// Returns the uids of flows whose map contains the job, as reported by getFlowUidByMapJob.
		IDBJob dbJob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		List<String> retList = dbJob.getFlowUidByMapJob(conn, jobUid);
		conn.close();
		return retList;
	}

	// import/export
	@Override
	public Vector<Map<String, Object>> getDBJobRecordsForExport() throws Exception {
		// Returns all job rows in the shape getRecordsForExport produces for export.
		IDBJob dbJob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbJob.getRecordsForExport(conn, records);
		conn.close();
		return records;
	}

	/**
	 * Creates a link job: a copy of the job row with a new random uid, the given name and
	 * category, JobType "L", Status "C", and RefJobUID pointing to the source. The source's note,
	 * owners and variables are copied, and default execution and alert rows are added. It returns
	 * the new uid, and the finally block closes the connection.
	 */
	@Override
	public String makeLinkJob(String jobuid, String targetCategory, String newJobName) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJob dbjob = new DBJob();
		IDBJobNote dbJobNote = new DBJobNote();
		IDBJobOwner dbJobOwner = new DBJobOwner();
		IDBJobVariable dbJobVariable = new DBJobVariable();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbjob.getRecord(conn, jobuid, record);
			String newJobUid = UUID.randomUUID().toString();
			// RefJobUID is taken from the stored record, not from the jobuid argument, so it holds
			// whatever JobUID getRecord returned.
			String refJobUID = (String) record.get("JobUID");
			record.put("JobUID", newJobUid);
			record.put("JobName", newJobName);
			record.put("JobType", "L");
			record.put("Status", "C");
			record.put("CategoryUID", targetCategory);
			record.put("RefJobUID", refJobUID);
			dbjob.insert(conn, record);
			// copy the note
			record.clear();
			dbJobNote.getRecord(conn, refJobUID, record);
			record.put("JobUID", newJobUid);
			dbJobNote.insert(conn, record);
			// copy the owners
			Vector<Map<String, Object>> records = new Vector<>();
			dbJobOwner.getRecord(conn, refJobUID, records);
			for (Map<String, Object> oRecord : records) {
				oRecord.put("JobUID", newJobUid);
				dbJobOwner.insert(conn, oRecord);
			}
			// copy the variables
			records.clear();
			dbJobVariable.getRecordsByUID(conn, refJobUID, records);
			for (Map<String, Object> varRecord : records) {
				varRecord.put("JobUID", newJobUid);
				dbJobVariable.insert(conn, varRecord);
			}
			// No empty note is added because the source note was already copied above.
			insertEmptyExecutionData(conn, newJobUid);
			insertEmptyJobAlert(conn, newJobUid);
			return newJobUid;
		} finally {
			conn.close();
		}
	}

	/**
	 * Inserts the default execution row for a new job: empty calendar and holiday uids, the fixed
	 * XML date and time rules shown, and the given flag values. batchInsertDBJob and makeLinkJob
	 * share it so new jobs start from the same defaults.
	 */
	private void insertEmptyExecutionData(Connection conn, String jobuid) throws SQLException {
		IDBJobExecution dbJobExecution = new DBJobExecution();
		Map<String, Object> executionRecord = new HashMap<>();
		executionRecord.put("WCalendarUID", "");
		executionRecord.put("Activate", "0");
		executionRecord.put("ApplyDateRule", "<xmldata>\n  <prop name=\"applydaterule\" value=\"1\"/>\n</xmldata>\n");
		executionRecord.put("ExecutionType", "1");
		executionRecord.put("ApplyTimeRule", "<xmldata>\n  <rule starttime=\"00:00\" />\n</xmldata>\n");
		executionRecord.put("HolidayUID", "");
		executionRecord.put("ConflictRule", "0");
		executionRecord.put("JobUID", jobuid);
		dbJobExecution.insert(conn, executionRecord);
	}

	/**
	 * Inserts an empty note for a new job. makeLinkJob skips it because it copies the source note.
	 */
	private void insertEmptyJobNote(Connection conn, String jobuid) throws SQLException {
		IDBJobNote dbjobNote = new DBJobNote();
		Map<String, Object> jobNoteRecord = new HashMap<>();
		jobNoteRecord.put("JobNote", "");
		jobNoteRecord.put("JobUID", jobuid);
		dbjobNote.insert(conn, jobNoteRecord);
	}

	/**
	 * Inserts the default alert row for a new job with the fixed CheckMode, time and AvgTime
	 * values shown.
	 */
	private void insertEmptyJobAlert(Connection conn, String jobuid) throws SQLException {
		IDBJobAlert dbjobAlert = new DBJobAlert();
		Map<String, Object> jobAlertRecord = new HashMap<>();
		jobAlertRecord.put("CheckMode", "00000");
		jobAlertRecord.put("StartinTime", "0:0");
		jobAlertRecord.put("FinishinTime", "0:0");
		jobAlertRecord.put("AvgTime", "1");
		jobAlertRecord.put("JobUID", jobuid);
		dbjobAlert.insert(conn, jobAlertRecord);
	}

	/**
	 * Returns the uids of link jobs whose reference points to jobUid, as found by
	 * getJobUidRefLinkJob.
	 */
	@Override
	public List<String> checkJobIsRefLinkJob(String jobUid) throws Exception {
		// Return Job UID Of Linking to the target JobUid
		IDBJob dbJob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		List<String> retList = dbJob.getJobUidRefLinkJob(conn, jobUid);
		conn.close();
		return retList;
	}

	// import/export
	@Override
	public Vector<Map<String, Object>> getDBJobFlowRecordsForExport() throws Exception {
		// Returns all flow rows in the shape DBJobFlow prepares for export.
		IDBJobFlow dbJobFlow = new DBJobFlow();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbJobFlow.getRecordsForExport(conn, records);
		conn.close();
		return records;
	}

	//  for explain sql
	@Override
	public List<String> explainSQL(String jobUID, String entityUID, String connUID, String sql) {
		// Returns three strings in order: the final statement as sent, the explain output with one
		// line per result row, and an error text that stays empty on success. No exception
		// escapes, because any failure is captured into the error text.
		List<String> list = new ArrayList<String>();
		String explain = "";
		String error = "";
		Statement stat = null;
		ResultSet rset = null;
		Connection conn = null;
		try {
			Map<String, String> var = getVar(jobUID, entityUID);
			// Domain placeholders are replaced first, then replaceTXDate handles the rest.
			// Whatever the first pass leaves, except the removed ${...} literal, is still visible
			// to the second.
			sql = replaceTXDate(replaceDomainVariables(sql, var));
			Map<String, String> info = DriverManagerUtil.getJdbcConnInfo(connUID);
			String dbType = info.get("dbType");
			String driverClass = info.get("driverClass");
			String dbURL = info.get("dbURL");
			String dbUserName = info.get("dbUserName");
			String dbPassword = info.get("dbPassword");
			// The EXPLAIN syntax is chosen by the exact dbType text. For example, MySQL turns
			// "select 1" into "EXPLAIN select 1", while ORACLE and ORACLE8i use "EXPLAIN PLAN FOR
			// ".
			if ("DB2".equals(dbType)) {
				sql = "EXPLAIN PLAN SET QUERYNO = 1 FOR " + sql;
			} else if ("MySQL".equals(dbType)) {
				sql = "EXPLAIN " + sql;
			} else if ("PostgreSQL".equals(dbType)) {
				sql = "EXPLAIN " + sql;
			} else if ("ORACLE".equals(dbType) || "ORACLE8i".equals(dbType)) {
				sql = "EXPLAIN PLAN FOR " + sql;
			} else if ("Teradata".equals(dbType)) {
				sql = "EXPLAIN " + sql;
			} else {
				// An unknown type returns at once, with the resolved but unprefixed statement, an
				// empty explain text and "<type> unsupported", before any connection is opened.
				error = dbType + " unsupported";
				list.add(sql);
				list.add(explain);
				list.add(error);
				return list;
			}
			conn = DriverManagerUtil.getConnection(dbType, driverClass, dbURL, dbUserName, dbPassword);
			stat = conn.createStatement();
			rset = stat.executeQuery(sql);
			while (rset.next()) {
				// Only the first column of each row is kept, with a newline after each row.
				explain += rset.getString(1) + "\n";
			}
		} catch (Exception e) {
			error = e.getMessage();
		} finally {
			// Result set, statement and connection are closed in that order; close errors are
			// swallowed so the collected output is still returned.
			if (rset != null) {
				try {
					rset.close();
				} catch (SQLException e) {
				}
			}
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		list.add(sql);
		list.add(explain);
		list.add(error);
		return list;
	}

	/**
	 * Builds the variable map for placeholder replacement in three layers, each overriding the
	 * last: global domain variables, then variables tied to the job, then business-entity
	 * variables. For example, NAME set globally to A and for the entity to B resolves to B.
	 */
	private Map<String, String> getVar(String jobUID, String entityUID) {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			// 先放 global 的變數
			IDBDomainVariable dbDomainVar = new DBDomainVariable();
			dbDomainVar.getRecordsByUID(conn, "global", records);
			for (Map<String, Object> rec : records) {
				// Index 1 of COLUMN_NAMES is read as the name and index 2 as the value, both for
				// domain and for entity variables.
				String name = (String) rec.get(IDBDomainVariable.COLUMN_NAMES[1]);
				String value = (String) rec.get(IDBDomainVariable.COLUMN_NAMES[2]);
				map.put(name, value);
			}
			// 再覆蓋成 job 的變數
			records.clear();
			dbDomainVar.getRecordsByJobUid(conn, jobUID, records);
			for (Map<String, Object> rec : records) {
				String name = (String) rec.get(IDBDomainVariable.COLUMN_NAMES[1]);
				String value = (String) rec.get(IDBDomainVariable.COLUMN_NAMES[2]);
				map.put(name, value);
			}
			// 再覆蓋成 entity 的變數
			records.clear();
			IDBBusEntityVariable dbEntityVar = new DBBusEntityVariable();
			dbEntityVar.getRecordsByUID(conn, entityUID, records);
			for (Map<String, Object> rec : records) {
				String name = (String) rec.get(IDBBusEntityVariable.COLUMN_NAMES[1]);
				String value = (String) rec.get(IDBBusEntityVariable.COLUMN_NAMES[2]);
				map.put(name, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	/**
	 * Finds each ${...} placeholder by splitting on "${" and cutting every piece at its first "}".
	 * For example, "a ${x} b ${y}z" yields ${x} and ${y}. Each key is upper-cased and looked up in
	 * the variable map plus the date entries, and matched placeholders are replaced everywhere in
	 * the text.
	 */
	private String replaceDomainVariables(String text, Map<String, String> var) {
		String[] StringPair = text.split("\\$\\{");
		String finalText = text;
		HashMap<String, String> strPairs = new HashMap<String, String>();
		// collect every ${...} placeholder
		for (String str : StringPair) {
			if (str.indexOf("}") > -1) {
				String temp = "${" + str.substring(0, str.indexOf("}") + 1);
				// The set holds each distinct placeholder once, so a name used several times is
				// looked up once; replace then changes every occurrence.
				strPairs.put(temp, temp);
			}
		}
		HashMap<String, String> DomainMap = collectMapVariables(var);
		for (String ikey : strPairs.keySet()) {
			String key = ikey.trim().substring(2, ikey.length() - 1);
			// The lookup key is upper-cased, so ${name} and ${NAME} both match only a variable
			// stored under the upper-case name.
			String value = DomainMap.get(key.toUpperCase());
			if (value != null) {
				finalText = finalText.replace(ikey, value);
			} else {
				// An unmatched ${...} is removed. Other unmatched placeholders are left in place
				// for replaceTXDate.
				if("...".equals(key)) {
					key = "\\.\\.\\.";
					finalText = finalText.replaceAll("\\$\\{" + key + "\\}", "");
				}
			}
		}
		return finalText;
	}

	/**
	 * Adds date entries built from the current clock: TXDATE, LASTTXDATE, TASKDATE and WODATE as
	 * yyyy-MM-dd, their "1" forms as yyyyMMdd, and TASKTIME fixed at midnight. They are written
	 * after the domain variables, so they override same-named ones. The given map itself is
	 * changed, and a copy is returned.
	 */
	private HashMap<String, String> collectMapVariables(Map<String, String> map) {
		Calendar ca = Calendar.getInstance();
		String txDate = new SimpleDateFormat("yyyy-MM-dd").format(ca.getTime());
		String txDate1 = new SimpleDateFormat("yyyyMMdd").format(ca.getTime());
		map.put("TXDATE", txDate);
		map.put("TXDATE1", txDate1);
		map.put("LASTTXDATE", txDate);
		map.put("LASTTXDATE1", txDate1);
		map.put("TASKDATE1", txDate1);
		map.put("WODATE1", txDate1);
		map.put("TASKDATE", txDate);
		map.put("WODATE", txDate);
		map.put("TASKTIME1", "000000");
		map.put("TASKTIME", "00:00:00");
		return new HashMap<String, String>(map);
	}

	/**
	 * Second pass for placeholders the domain pass left. Each is upper-cased and given to
	 * SystemVariableDrawer with the current calendar as both arguments. Only a value that differs
	 * from the placeholder is substituted. For example, if ${ABC} comes back unchanged as ${ABC},
	 * the text keeps it.
	 */
	private String replaceTXDate(String text) {
		Calendar ca = Calendar.getInstance();
		String[] StringPair = text.split("\\$\\{");
		String finalText = text;
		HashMap<String, String> strPairs = new HashMap<String, String>();
		SystemVariableDrawer draw = new SystemVariableDrawer(ca, ca);
		for (String str : StringPair) {
			if (str.indexOf("}") > -1) {
				// Upper-casing here lets ${abc} and ${ABC} share one map entry and one drawer
				// call.
				String temp = "${" + str.substring(0, str.indexOf("}") + 1).toUpperCase();
				strPairs.put(temp, draw.getSystemVariables(temp));
			}
		}
		for (String ikey : strPairs.keySet()) {
			String key = ikey.trim().substring(2, ikey.length() - 1);
			// The comparison ignores case, so an answer that only echoes the placeholder counts as
			// no value. The (?i) flag in the pattern makes the replacement match the name in any
			// case.
			if (!strPairs.get(ikey).equalsIgnoreCase(ikey))
				finalText = finalText.replaceAll("\\$\\{(?i)" + key + "\\}", strPairs.get(ikey));
		}
		return finalText;
	}
	//	insert into Job_Variable 
	@Override
	public int insertDBJobVariable(Vector<Map<String, Object>> records) throws Exception {
		// Inserts each record on one connection and returns the sum of the insert results.
		int i = 0;
		IDBJobVariable dbJobVar = new DBJobVariable();
		Connection conn = ConnectionUtil.getConnection();
		for (Map<String, Object> record : records) {
			i += dbJobVar.insert(conn, record);
		}
		conn.close();
		return i;
	}
	//	delete Job_Variable 
	@Override
	public int deleteDBJobVariable(String jobuid) throws Exception {
		// The helper's result is not used; the method returns 1 once the delete call completes.
		IDBJobVariable dbJobVar = new DBJobVariable();
		Connection conn = ConnectionUtil.getConnection();
		dbJobVar.delete(conn, jobuid);
		conn.close();
		return 1;
	}
	//	get Job_Variable Records by uid
	@Override
	public Vector<Map<String, Object>> getDBJobVariableRecords(String jobuid) throws Exception {
		// Returns the variables of one job, the same rows that upsertDBJobVariable compares
		// against.
		IDBJobVariable dbJobVar = new DBJobVariable();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbJobVar.getRecordsByUID(conn, jobuid, records);
		conn.close();
		return records;
	}
	//	get all Job_Variable Records
	@Override
	public Vector<Map<String, Object>> getDBAllJobVariableRecords() throws Exception {
		IDBJobVariable dbJobVar = new DBJobVariable();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbJobVar.getAllRecords(conn, records);
		conn.close();
		return records;
	}
	//	insert or update or delete Job Variable Records
	@Override
	public int upsertDBJobVariable(String jobuid, Map<String, String> varMap) throws Exception {
		//	1. 查詢Job Variable
		IDBJobVariable dbJobVar = new DBJobVariable();
		// Makes the stored variables of a job match varMap. Names missing from varMap are deleted,
		// changed values are updated and new names are inserted. For example, stored {A=1, B=2}
		// with varMap {A=1, B=3, C=4} updates B, inserts C and returns 2; deletions are not
		// counted.
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> dbRecords = new Vector<Map<String, Object>>();
		dbJobVar.getRecordsByUID(conn, jobuid, dbRecords);
		//	2. 將Job Variable轉Map
		Map<String, String> dbVarMap = new HashMap<>();
		for(Map<String, Object> dbRec : dbRecords) {
			String dbVarName = (String) dbRec.get("VariableName");
			String dbVarValue = (String) dbRec.get("VariableValue");
			// dbVarMap keeps the stored values so the loop below can choose between update and
			// insert without another query.
			dbVarMap.put(dbVarName, dbVarValue);
			if(!varMap.containsKey(dbVarName)) {
				//	新變數中沒有的，刪除
				dbJobVar.delete(conn, jobuid, dbVarName);
			}
		}
		int i = 0;
		//	3. 迴圈新Var
		for(Map.Entry<String, String> entry : varMap.entrySet()) {
			String varName = entry.getKey();
			String varValue = entry.getValue();
			if(dbVarMap.containsKey(varName)) {
				//	3.1 如果一樣，pass
				//	3.2 如果不一樣，更新
				if(!dbVarMap.get(varName).equals(varValue)) {
					Map<String, Object> newRec = new HashMap<>();
					newRec.put("JobUID", jobuid);
					newRec.put("VariableName", varName);
					newRec.put("VariableValue", varValue);
					dbJobVar.update(conn, newRec);
					i++;
				}
			}else {
				//	3.3 如果沒原本的筆數，新增
				Map<String, Object> newRec = new HashMap<>();
				newRec.put("JobUID", jobuid);
				newRec.put("VariableName", varName);
				newRec.put("VariableValue", varValue);
				dbJobVar.insert(conn, newRec);
				i++;
			}
		}
		conn.close();
		return i;
	}

	@Override
	public void deleteDBJobGroupListByJob(String uid) throws Exception {
		IDBJobGroupList jobGroupList = new DBJobGroupList();
		Connection conn = ConnectionUtil.getConnection();
		jobGroupList.deleteByJob(conn, uid);
		conn.close();
	}
	//	Tx date of a job
	@Override
	public Map<String, Object> getDBJobTxDate(String jobuid) throws Exception {
		// Fills the map through getRecordsByUuid of the job transaction-date helper.
		Map<String, Object> record = new HashMap<>();
		IDBJobTxDate dbJobTxDate = new DBJobTxDate();
		Connection conn = ConnectionUtil.getConnection();
		dbJobTxDate.getRecordsByUuid(conn, jobuid, record);
		conn.close();
		return record;
	}
	// For Job Flow
	@Override
	public Map<String, Object> getDBJobFlowTxDate(String flowuid) throws Exception {
		// Flow counterpart of getDBJobTxDate, reading DBJobFlowTxDate.
		Map<String, Object> record = new HashMap<>();
		IDBJobFlowTxDate dbJobTxDate = new DBJobFlowTxDate();
		Connection conn = ConnectionUtil.getConnection();
		dbJobTxDate.getRecordsByUuid(conn, flowuid, record);
		conn.close();
		return record;
	}

	/**
	 * DAG-name check within a category. The overload below also passes the DAG uid to the helper.
	 */
	@Override
	public boolean isDAGNameExisting(String categoryuid, String dagname) throws Exception {
		IDBJobDAG dbJobDAG = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbJobDAG.isNameExisting(conn, categoryuid, dagname);
		conn.close();
		return ret;
	}

	@Override
	public boolean isDAGNameExisting(String categoryuid, String daguid, String dagname) throws Exception {
		IDBJobDAG dbJobDAG = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbJobDAG.isNameExisting(conn, categoryuid, daguid, dagname);
		conn.close();
		return ret;
	}

	@Override
	public List<String> checkJobIsInDAG(String jobUid) throws Exception {
		// Returns the uids of DAGs whose map includes the job, as reported by getDAGUidByMapJob.
		IDBJob dbJob = new DBJob();
		Connection conn = ConnectionUtil.getConnection();
		List<String> retList = dbJob.getDAGUidByMapJob(conn, jobUid);
		conn.close();
		return retList;
	}

	@Override
	public Map<String, Object> getDBJobDAGRecord(String daguid) throws Exception {
		Map<String, Object> data = new HashMap<>();
		IDBJobDAG dbdag = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		dbdag.getRecord(conn, daguid, data);
		conn.close();
		return data;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobDAGRecords() throws Exception {
		Vector<Map<String, Object>> recordsDAG = new Vector<Map<String, Object>>();
		IDBJobDAG dbdag = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		dbdag.getRecords(conn, recordsDAG);
		conn.close();
		return recordsDAG;
	}

	/**
	 * DAG counterpart of the flow listing. Each record gets CheckOutUserUID, FromIp and
	 * CheckOutUserName, null unless its Status is "O" in any case. "I" is mapped locally to "C"
	 * without changing the record.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobDAGRecordsByCategory(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobDAG dbDAG = new DBJobDAG();
		IDBJobDAGCheckOutStatus dbfcos = new DBJobDAGCheckOutStatus();
		IDBUser dbuser = new DBUser();
		Connection conn = ConnectionUtil.getConnection();
		dbDAG.getRecordsByCategory(conn, uid, records);
		for (Map<String, Object> DAG : records) {
			String DAGuid = (String) DAG.get("JobDAGUID");
			String status = (String) DAG.get("Status");
			if (status.equalsIgnoreCase("I")) {
				status = "C";
			}
			String checkoutuseruid = null;
			String checkoutusername = null;
			String checkoutip = null;
			if (status.equalsIgnoreCase("O")) {
				status = "O";
				Map<String, Object> jobfCOS = new HashMap<String, Object>();
				// As for flows, the user lookup runs on whatever CheckOutUserUID the map holds,
				// without an emptiness check.
				dbfcos.getRecord(conn, DAGuid, jobfCOS);
				checkoutuseruid = (String) jobfCOS.get("CheckOutUserUID");
				checkoutip = (String) jobfCOS.get("FromIp");
				checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
			}
			DAG.put("CheckOutUserUID", checkoutuseruid);
			DAG.put("FromIp", checkoutip);
			DAG.put("CheckOutUserName", checkoutusername);
		}
		conn.close();
		return records;
	}

	@Override
	public String getDBJobDAGName(String uid) throws Exception {
		IDBJobDAG dbjobDAG = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		String ret = dbjobDAG.getDAGName(conn, uid);
		conn.close();
		return ret;
	}

	@Override
	public int insertDBJobDAG(Map<String, Object> record) throws Exception {
		IDBJobDAG dbdag = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbdag.insert(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * Version-control restore path for a DAG, using insertFromVC instead of insert.
	 */
	@Override
	public int insertDBJobDAGFromVC(Map<String, Object> record) throws Exception {
		IDBJobDAG dbdag = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbdag.insertFromVC(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public int updateDBJobDAG(Map<String, Object> record) throws Exception {
		IDBJobDAG dbDAG = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbDAG.update(conn, record);
		conn.close();
		return ret;
	}

	@Override
	public void updateDBJobDAGStatus(String status, String uid) throws Exception {
		IDBJobDAG dbDAG = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		dbDAG.updateStatus(conn, status, uid);
		conn.close();
	}

	@Override
	public int deleteDBJobDAG(String daguid) throws Exception {
		IDBJobDAG dbDAG = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbDAG.delete(conn, daguid);
		conn.close();
		return ret;
	}

	/**
	 * Rename, redescribe and recategorise a DAG in one helper call.
	 */
	@Override
	public int moveDBJobDAG(String daguid, String dagname, String dagdesc, String newcateuid) throws Exception {
		IDBJobDAG dbjobDAG = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjobDAG.moveJobDAG(conn, daguid, dagname, dagdesc, newcateuid);
		conn.close();
		return ret;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobDAGRecordsByFrequency(String freqUid) throws Exception {
		IDBJobDAG dbjobDAG = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbjobDAG.getRecordsByFrequency(conn, freqUid, records);
		conn.close();
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobDAGRecordsByWCalendar(String wUid) throws Exception {
		IDBJobDAG dbjobDAG = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbjobDAG.getRecordsByWCalendar(conn, wUid, records);
		conn.close();
		return records;
	}

	//	DAG import/export
	@Override
	public Vector<Map<String, Object>> getDBJobDAGRecordsForExport() throws Exception {
		// Returns all DAG rows in the shape the helper prepares for export.
		IDBJobDAG dbJobDAG = new DBJobDAG();
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		dbJobDAG.getRecordsForExport(conn, records);
		conn.close();
		return records;
	}

	// DAG XML
	@Override
	public Map<String, Object> getDBDAGMapRecord(String daguid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBDAGMap dbDAG = new DBDAGMap();
		Connection conn = ConnectionUtil.getConnection();
		dbDAG.getRecord(conn, daguid, record);
		conn.close();
		return record;
	}

	/**
	 * Returns only the stored map text of a DAG; getDBDAGMapRecord above returns the whole row.
	 */
	@Override
	public String getDBDAGMap(String daguid) throws Exception {
		IDBDAGMap dbDAGmap = new DBDAGMap();
		Connection conn = ConnectionUtil.getConnection();
		String ret = dbDAGmap.getMap(conn, daguid);
		conn.close();
		return ret;
	}

	@Override
	public int insertDBDAGMap(String daguid, String xmldata) throws Exception {
		IDBDAGMap dbDAGmap = new DBDAGMap();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbDAGmap.insert(conn, daguid, xmldata);
		conn.close();
		return ret;
	}

	@Override
	public int insertDBDAGMapFromVC(Map<String, Object> record) throws Exception {
		IDBDAGMap dbDAGmap = new DBDAGMap();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbDAGmap.insertFromVC(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * Same order as updateDBFlowMap: the DAG map XML is rewritten, then its mask rows are deleted
	 * on the same connection. It returns the map update count.
	 */
	@Override
	public int updateDBDAGMap(String daguid, String xmldata) throws Exception {
		IDBDAGMask dbDAGMask = new DBDAGMask();
		IDBDAGMap dbDAGmap = new DBDAGMap();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbDAGmap.update(conn, daguid, xmldata);
		dbDAGMask.delete(conn, daguid);
		conn.close();
		return ret;
	}

	/**
	 * Reads the DAG check-out row that getDBJobDAGRecordsByCategory also consults.
	 */
	@Override
	public Map<String, Object> getDBJobDAGCheckOutStatusRecord(String uid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJobDAGCheckOutStatus dbfcos = new DBJobDAGCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		dbfcos.getRecord(conn, uid, record);
		conn.close();
		return record;
	}

	@Override
	public int insertDBJobDAGCheckOutStatus(Map<String, Object> record) throws Exception {
		IDBJobDAGCheckOutStatus dbfcos = new DBJobDAGCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbfcos.insert(conn, record);
		conn.close();
		return ret;
	}

	/**
	 * Removes the DAG check-out row; the parameter name aside, it is passed to the DAG check-out
	 * helper.
	 */
	@Override
	public int deleteDBJobDAGCheckOutStatus(String jobuid) throws Exception {
		IDBJobDAGCheckOutStatus dbfcos = new DBJobDAGCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbfcos.delete(conn, jobuid);
		conn.close();
		return ret;
	}
	
	/**
	 * Clears the exclusion rows of a DAG through DBJobDAGExclude.deleteByDAG.
	 */
	@Override
	public int deleteDBJobDAGExcludeByDAG(String uid) throws Exception {
		IDBJobDAGExclude dbJobDAGExclude = new DBJobDAGExclude();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbJobDAGExclude.deleteByDAG(conn, uid);
		conn.close();
		return ret;
	}

	/**
	 * DAG counterpart of the job and flow transaction-date reads, filled by getRecordsByUuid.
	 */
	@Override
	public Map<String, Object> getDBJobDAGTxDate(String daguid) throws Exception {
		Map<String, Object> record = new HashMap<>();
		IDBJobDAGTxDate dbJobTxDate = new DBJobDAGTxDate();
		Connection conn = ConnectionUtil.getConnection();
		dbJobTxDate.getRecordsByUuid(conn, daguid, record);
		conn.close();
		return record;
	}

}
