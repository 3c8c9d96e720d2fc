/*
 * Declares the data access for jobs and their steps, DM records, streams, dependency rules,
 * groups, variables, notes, owners, alerts, flows and DAGs. Single records come back as
 * Map<String, Object> and sets of records mostly as a Vector of such maps, while writes take Map
 * records or keys. Every method but explainSQL declares Exception. Many methods take several
 * Strings in a row, so argument order is the only thing that keeps two uids from being swapped.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Job, step, flow and DAG data for the services. Each call opens and closes its own connection.
 */
public interface IJobDAO {

	public Map<String, Object> getDBJobRecord(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobRecordsByCategory(String cateid) throws Exception;

	public Vector<Map<String, Object>> getDBJobRecordsByCategoryEx(String uid) throws Exception;

	public Vector<Map<String, Object>> getDBJobRecords() throws Exception;

	public Vector<Map<String, Object>> getDBJobRecordsEx(String jobname) throws Exception;

	/**
	 * Returns just the name String, not the record map.
	 */
	public String getDBJobName(String jobuid) throws Exception;

	public int insertDBJob(Map<String, Object> record) throws Exception;

	public int updateDBJob(Map<String, Object> record) throws Exception;

	/**
	 * Takes the status first and the uid second, the reverse of most methods here; both are
	 * Strings, so a swap still compiles.
	 */
	public void updateDBJobStatus(String status, String uid) throws Exception;

	public int deleteDBJob(String uid) throws Exception;

	public boolean isJobUidExisting(String jobuid) throws Exception;

	/**
	 * The two-argument form takes a category uid and a name; the three-argument form adds the flow
	 * uid between them.
	 */
	public boolean isFlowNameExisting(String categoryuid, String flowname) throws Exception;

	public boolean isFlowNameExisting(String categoryuid, String flowuid, String flowname) throws Exception;

	/**
	 * Same pair of overloads as isFlowNameExisting, with a job uid as the extra argument.
	 */
	public boolean isNameExisting(String categoryuid, String jobname) throws Exception;

	public boolean isNameExisting(String categoryuid, String jobuid, String jobname) throws Exception;

	/**
	 * Overloads keyed by job uid, the longer one adding a step uid before the name.
	 */
	public boolean isStepNameExisting(String jobuid, String stepname) throws Exception;

	public boolean isStepNameExisting(String jobuid, String stepuid, String stepname) throws Exception;

	public boolean isStepUidExisting(String stepuid) throws Exception;

	/**
	 * Six Strings then two booleans, all positional, so each call site must keep this exact order.
	 */
	public int duplicateDBJob(String oldjobuid, String newjobuid, String newjobname, String newjobdesc, String newcateuid, String domainuid, boolean isReplaceDomain, boolean isRemoveFrequency) throws Exception;

	public int moveDBJob(String jobuid, String newjobname, String newjobdesc, String newcateuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobRecordsByFrequency(String freqUid) throws Exception;

	public Vector<Map<String, Object>> getDBJobRecordsByWCalendar(String wUid) throws Exception;

	public Map<String, Object> getDBJobStepRecord(String stepuid) throws Exception;

	public Map<String, Object> getDBJobVersionStepRecord(String jobstepversionuid) throws Exception;

	public Map<String, Object> getDBStepStatisticRecord(String stepuid) throws Exception;

	/**
	 * The list overload of getDBJobStepRecord returns a map of record maps instead of one record.
	 */
	public Map<String, Map<String, Object>> getDBJobStepRecord(List<String> stepuidList) throws Exception;

	public Vector<Map<String, Object>> getDBJobStepRecords(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobStepRecordsWithFilter(String cateuid, String filterString) throws Exception;

	public int getRecoveryJobStepCounts(String jobuid) throws Exception;

	public int insertDBJobStep(Map<String, Object> record) throws Exception;

	/**
	 * Bulk form: takes a Vector of records and returns nothing, unlike insertDBJobStep, which
	 * takes one map and returns an int.
	 */
	public void insertDBJobStepMany(Vector<Map<String, Object>> records) throws Exception;

	public int updateDBJobStep(Map<String, Object> record) throws Exception;

	/**
	 * Each update row here is a Map of Strings, not the Map<String, Object> used by the other
	 * writes.
	 */
	public void batchUpdateDBJobStepStatistic(List<Map<String, String>> updateList) throws Exception;

	public int deleteDBJobStep(String uid) throws Exception;

	public int deleteDBJobStepByJob(String jobuid) throws Exception;

	public int updateDBJobStepSeq(Map<String, Object> record) throws Exception;

	public int duplicateDBJobStep(String oldjobuid, String newjobuid, boolean isRemoveConnection) throws Exception;

	public int duplicateSingleStep(String stepuid, String stepname, String stepdesc) throws Exception;

	public int duplicateSingleStep(String stepuid, String stepname, String stepdesc, String newjobuid) throws Exception;

	public int moveDBJobStepStep(String stepuid, String stepname, String stepdesc, String newjobuid) throws Exception;

	public Map<String, Object> getDBJobStepDMRecord(String stepuid) throws Exception;

	public Map<String, Object> getDBJobVersionStepDMRecord(String stepuid) throws Exception;

	/**
	 * Takes a Vector of records as well as the job uid.
	 */
	public Vector<Map<String, Object>> getDBJobStepDMRecords(String jobuid, Vector<Map<String, Object>> recordsStepID) throws Exception;

	public int insertDBJobStepDM(Map<String, Object> dmRecord) throws Exception;

	public void insertDBJobStepDMMany(Vector<Map<String, Object>> records) throws Exception;

	public int updateDBJobStepDM(Map<String, Object> dmRecord) throws Exception;

	public int deleteDBJobStepDM(String uid) throws Exception;

	public int deleteDBJobStepDMByJob(String jobuid) throws Exception;

	public int deleteDBStepStatisticByJob(String jobuid) throws Exception;

	public Map<String, String> getDBStepStatisticLastUpdateTimeByJob(String jobUid) throws Exception;

	public Map<String, Object> getDBJobFlowRecord(String flowuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobFlowRecords() throws Exception;

	public Vector<Map<String, Object>> getDBJobFlowRecordsByCategory(String uid) throws Exception;

	public String getDBJobFlowName(String uid) throws Exception;

	public int insertDBJobFlow(Map<String, Object> record) throws Exception;

	public int insertDBJobFlowFromVC(Map<String, Object> record) throws Exception;

	public int updateDBJobFlow(Map<String, Object> record) throws Exception;

	/**
	 * Status before uid, as in updateDBJobStatus.
	 */
	public void updateDBJobFlowStatus(String status, String uid) throws Exception;

	public int deleteDBJobFlow(String flowuid) throws Exception;

	public Map<String, Object> getDBFlowMapRecord(String flowuid) throws Exception;

	/**
	 * Returns the flow map as a String; insertDBFlowMap and updateDBFlowMap take it as an xmldata
	 * String with the flow uid.
	 */
	public String getDBFlowMap(String flowuid) throws Exception;

	public int insertDBFlowMap(String flowuid, String xmldata) throws Exception;

	public int insertDBFlowMapFromVC(Map<String, Object> record) throws Exception;

	public int updateDBFlowMap(String flowuid, String xmldata) throws Exception;

	public Vector<Map<String, Object>> getDBJobStreamRecordsByJob(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobStreamLastVersionRecordsByJob(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobStreamRecords(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobStreamRecords() throws Exception;

	public int insertDBJobStream(Map<String, Object> record) throws Exception;

	public void insertDBJobStreamMany(Vector<Map<String, Object>> records) throws Exception;

	public int updateDBJobStream(Map<String, Object> record) throws Exception;

	/**
	 * Keyed by a parent uid and a stream job uid together, as getDBJobStreamRecordEx is.
	 */
	public int deleteDBJobStream(String parentuid, String streamjobuid) throws Exception;

	/**
	 * Like deleteDBJobDependencyRuleByJob, takes a job uid followed by an isRollBack flag.
	 */
	public int deleteDBJobStreamByJob(String jobuid, boolean isRollBack) throws Exception;

	public Map<String, Object> getDBJobStreamRecordEx(String parentuid, String streamjobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobStreamUpStreamJob(String parentuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobDependencyRuleRecords(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobDependencyRuleRecordsByJob(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobDependencyRuleLastVersionRecordsByJob(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobDependencyRuleRecords() throws Exception;

	public int insertDBJobDependencyRule(Map<String, Object> record) throws Exception;

	public void insertDBJobDependencyRuleMany(Vector<Map<String, Object>> records) throws Exception;

	public int updateDBJobDependencyRule(Map<String, Object> record) throws Exception;

	/**
	 * Keyed by job uid and dependent job uid, with activate passed as a String.
	 */
	public int updateDBJobDependencyActivate(String jobuid, String depjobuid, String activate) throws Exception;

	public int deleteDBJobDependencyRuleByJob(String jobuid, boolean isRollBack) throws Exception;

	/**
	 * Keyed by job uid and dependent job uid together, as getDBJobDependencyRuleRecordEx is.
	 */
	public int deleteDBJobDependencyRule(String jobuid, String depjobuid) throws Exception;

	public Map<String, Object> getDBJobDependencyRuleRecordEx(String jobuid, String depjobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobDependencyRuleDependentJob(String parentuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobDependencyRuleDependentJobEX(String parentuid) throws Exception;

	public Map<String, Object> getDBJobCheckOutStatusRecord(String uid) throws Exception;

	public int insertDBJobCheckOutStatus(Map<String, Object> record) throws Exception;

	public int deleteDBJobCheckOutStatus(String jobuid) throws Exception;

	public Map<String, Object> getDBJobFlowCheckOutStatusRecord(String uid) throws Exception;

	public int insertDBJobFlowCheckOutStatus(Map<String, Object> record) throws Exception;

	public int deleteDBJobFlowCheckOutStatus(String jobuid) throws Exception;

	public int insertDBJobGroup(Map<String, Object> record) throws Exception;

	public int deleteDBJobGroup(String jobGroupUid) throws Exception;

	public Map<String, Object> getDBJobGroupRecordByUid(String uid) throws Exception;

	public Vector<Map<String, Object>> getDBJobGroupRecordsByEntity(String uid) throws Exception;

	public boolean isDBJobGroupNameExisting(String entityuid, String jobgroupname) throws Exception;

	public boolean isDBJobGroupNameExisting(String entityuid, String jgUid, String jobgroupname) throws Exception;

	public void updateDBJobGroup(Map<String, Object> record) throws Exception;

	public void deleteDBJobGroupListByGroup(String uid) throws Exception;

	public Vector<Map<String, Object>> getDBJobGroupListJobDetailByJobUid(String uid) throws Exception;

	public Vector<Map<String, Object>> getDBJobGroupListJobsByGroup(String uid) throws Exception;

	/**
	 * Both group list writes take a group uid and a List of job uids.
	 */
	public void insertDBJobGroupListByList(String groupUid, List<String> joblist) throws Exception;

	public void deleteDBJobGroupListByJobUidList(String groupUid, List<String> joblist) throws Exception;

	public Vector<Map<String, Object>> getResdoc(String module, String langcode) throws Exception;

	public Map<String, Map<String, String>> getJobStepFullNameDetail(String stepuid) throws Exception;

	public int moveDBJobFlow(String flowuid, String flowname, String flowdesc, String newcateuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobFlowRecordsByFrequency(String freqUid) throws Exception;

	public Vector<Map<String, Object>> getDBJobFlowRecordsByWCalendar(String wUid) throws Exception;

	/**
	 * Batch insert that returns a List of Strings instead of a count.
	 */
	public List<String> batchInsertDBJob(List<Map<String, Object>> list) throws Exception;

	public void batchInsertDBJobCheckOutStatus(List<Map<String, Object>> recordList) throws Exception;

	/**
	 * Takes step records and DM records as two lists in one call and returns a List of Strings.
	 */
	public List<String> insertDBJobStepAndDM(List<Map<String, Object>> stepRecordList, List<Map<String, Object>> dmRecordList) throws Exception;

	public int insertDBJobExecution(Map<String, Object> record) throws Exception;

	public int updateDBJobExecution(Map<String, Object> record) throws Exception;

	public int deleteDBJobExecution(String uid) throws Exception;

	public Vector<Map<String, Object>> getDBJobExecutionRecords() throws Exception;

	public Map<String, Object> getDBJobExecutionRecord(String jobuid) throws Exception;

	public int deleteDBJobNote(String uid) throws Exception;

	public int deleteDBJobOwnerAll(String uid) throws Exception;

	public int deleteDBJobOwner(String uid, String ownerUid) throws Exception;

	public Map<String, Object> getDBJobNoteRecord(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobOwnerRecord(String jobuid) throws Exception;

	public int insertDBJobNote(Map<String, Object> record) throws Exception;

	public int insertDBJobOwner(Map<String, Object> record) throws Exception;

	public int updateDBJobNote(Map<String, Object> record) throws Exception;

	/**
	 * Takes a List of DM records and returns a List of String maps.
	 */
	public List<Map<String, String>> updateDBJobStepDMs(List<Map<String, Object>> dmRecords) throws Exception;

	public int insertDBJobAlert(Map<String, Object> record) throws Exception;

	public int updateDBJobAlert(Map<String, Object> record) throws Exception;

	public Map<String, Object> getDBJobAlertRecord(String jobUid) throws Exception;

	public int deleteDBJobAlert(String uid) throws Exception;

	public Map<String, Object> getDBJobAlertVersionRecord(String jobversionUid) throws Exception;

	public Vector<Map<String, Object>> getDBJobVariableVersionRecord(String jobversionUid) throws Exception;

	public Map<String, Object> getDBJobExecutionVersionRecord(String jobuid) throws Exception;

	public Map<String, Object> getJobRecordForVersionDiff(String jobuid) throws Exception;

	public int deleteDBJobExcludeByJob(String uid) throws Exception;

	public int deleteDBJobFlowExcludeByFlow(String uid) throws Exception;

	/**
	 * checkJobIsInFlow, checkJobIsRefLinkJob and checkJobIsInDAG each take a job uid and return a
	 * List of Strings, not a boolean.
	 */
	public List<String> checkJobIsInFlow(String jobUid) throws Exception;

	public Vector<Map<String, Object>> getDBJobRecordsForExport() throws Exception;

	/**
	 * Takes a job uid, a target category and a new name, and returns a String.
	 */
	public String makeLinkJob(String jobuid, String targetCategory, String newJobName) throws Exception;

	public List<String> checkJobIsRefLinkJob(String jobUid) throws Exception;

	public Vector<Map<String, Object>> getDBJobFlowRecordsForExport() throws Exception;

	/**
	 * The only method with no throws clause; its four Strings are a job uid, an entity uid, a
	 * connection uid and the SQL text.
	 */
	public List<String> explainSQL(String jobUID, String entityUID, String connUID, String sql);

	/**
	 * Takes a Vector of records but returns an int, unlike the void ...Many inserts.
	 */
	public int insertDBJobVariable(Vector<Map<String, Object>> records) throws Exception;

	public int deleteDBJobVariable(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobVariableRecords(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBAllJobVariableRecords() throws Exception;

	/**
	 * Takes a job uid and a Map of Strings holding the variables.
	 */
	public int upsertDBJobVariable(String jobuid, Map<String, String> varMap) throws Exception;

	public void deleteDBJobGroupListByJob(String uid) throws Exception;

	public Map<String, Object> getDBJobTxDate(String jobuid) throws Exception;

	public Map<String, Object> getDBJobFlowTxDate(String flowuid) throws Exception;

	/**
	 * Same overload pair as the flow and job name checks, with a DAG uid as the extra argument.
	 */
	public boolean isDAGNameExisting(String categoryuid, String dagname) throws Exception;

	public boolean isDAGNameExisting(String categoryuid, String daguid, String dagname) throws Exception;

	public List<String> checkJobIsInDAG(String jobUid) throws Exception;

	public Map<String, Object> getDBJobDAGRecord(String daguid) throws Exception;

	public Vector<Map<String, Object>> getDBJobDAGRecords() throws Exception;

	public Vector<Map<String, Object>> getDBJobDAGRecordsByCategory(String uid) throws Exception;

	public String getDBJobDAGName(String uid) throws Exception;

	public int insertDBJobDAG(Map<String, Object> record) throws Exception;

	public int insertDBJobDAGFromVC(Map<String, Object> record) throws Exception;

	public int updateDBJobDAG(Map<String, Object> record) throws Exception;

	/**
	 * Status before uid, as in updateDBJobStatus and updateDBJobFlowStatus.
	 */
	public void updateDBJobDAGStatus(String status, String uid) throws Exception;

	public int deleteDBJobDAG(String daguid) throws Exception;

	public int moveDBJobDAG(String daguid, String dagname, String dagdesc, String newcateuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobDAGRecordsByFrequency(String freqUid) throws Exception;

	public Vector<Map<String, Object>> getDBJobDAGRecordsByWCalendar(String wUid) throws Exception;

	public Vector<Map<String, Object>> getDBJobDAGRecordsForExport() throws Exception;

	public Map<String, Object> getDBDAGMapRecord(String daguid) throws Exception;

	/**
	 * Returns the DAG map as a String; insertDBDAGMap and updateDBDAGMap take it as xmldata with
	 * the DAG uid.
	 */
	public String getDBDAGMap(String daguid) throws Exception;

	public int insertDBDAGMap(String daguid, String xmldata) throws Exception;

	public int insertDBDAGMapFromVC(Map<String, Object> record) throws Exception;

	public int updateDBDAGMap(String daguid, String xmldata) throws Exception;

	public Map<String, Object> getDBJobDAGCheckOutStatusRecord(String uid) throws Exception;

	public int insertDBJobDAGCheckOutStatus(Map<String, Object> record) throws Exception;

	public int deleteDBJobDAGCheckOutStatus(String jobuid) throws Exception;

	public int deleteDBJobDAGExcludeByDAG(String uid) throws Exception;

	/**
	 * Parallel to getDBJobTxDate and getDBJobFlowTxDate, keyed by a DAG uid.
	 */
	public Map<String, Object> getDBJobDAGTxDate(String daguid) throws Exception;
}

