/*
 * Declares the operations on the Job table, all run on a Connection the caller passes. The lookups
 * cover jobs by category, frequency, calendar, domain, connection and agent, plus the flows, DAGs
 * and link jobs that refer to a job. Most readers fill a caller-supplied Map or Vector. The name,
 * count, existence and uid-list methods return their result directly.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The Job table. IDBJobVersion repeats these columns in the same order and adds VersionID and
 * JobVersionUID.
 */
public interface IDBJob
{
  public static final String TABLE_NAME = "Job";

  /**
   * 27 entries. Unlike the CDSJob list, this one carries scheduling columns such as DomainUID,
   * AgentUID and FrequencyUID, along with the retry, priority and time-window fields.
   */
  public static final String[] COLUMN_NAMES =
  {
    "JobUID", "JobName", "Description", "Activate", "DomainUID", "CategoryUID", "AgentUID",
    "FrequencyUID", "FileSourceUID", "JobType", "Retry", "RetryInterval", "MaxRetryTime",
    "RetryMode", "BypassError", "Priority", "TimeWindowBegin", "TimeWindowEnd", "TxDateRule",
    "TxOffsetDay", "Status", "CreateUserUID", "XMLData", "CriticalJob", "OnlineDateTime",
    "OfflineDateTime", "RefJobUID"};

  public String getJobName(Connection connection, String jobUID) throws SQLException;

  public void getRecord(Connection connection, String jobUID, Map<String, Object> record) throws SQLException;

  /**
   * Same parameters as getRecord, but a separate call, so neither can be assumed to return the
   * other's columns.
   */
  public void getRecordForVersionDiff(Connection connection, String jobUID, Map<String, Object> record) throws SQLException;

  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Same signature as getRecords, and again a distinct method.
   */
  public void getRecordsForExport(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Jobs whose name matches the LIKE pattern, with their category and business entity.
   */
  public void getRecordsEx(Connection connection, String jobName, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Fills a Vector and takes no category. getRecordByNameInCategory fills one Map and puts
   * categoryUID before jobName, the reverse of IDBJobDAG.getRecordByNameInCategory. All of these
   * are Strings, so a swapped call still compiles.
   */
  public void getRecordsByName(Connection connection, String jobName, Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordByNameInCategory(Connection connection, String categoryUID, String jobName,
                                        Map<String, Object> record) throws SQLException;

  public void getRecordsByCategory(Connection connection, String categoryUID, Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordsByCategoryEx(Connection connection, String categoryUID, Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordsByCategoryWithFilter(Connection connection, String categoryUID, String filter,
                                             Vector<Map<String, Object>> records) throws SQLException;

  public int insert(Connection connection, Map<String, Object> record) throws SQLException;

  public int update(Connection connection, Map<String, Object> record) throws SQLException;

  public void updateStatus(Connection connection, String status, String jobUID) throws SQLException;

  public int delete(Connection connection, String jobUID) throws SQLException;

  /**
   * Three more parameters than IDBCDSJob.duplicate: a domain uid and two adjacent boolean flags.
   * Passing the flags in swapped order compiles without warning.
   */
  public int duplicate(Connection connection, String srcJobUID, String newJobUID, String newJobName, String newJobDesc,
                       String newCategoryUID, String domainUID, boolean isReplaceDomain, boolean isRemoveFrequency) throws SQLException;

  public int moveJob(Connection connection, String jobUID, String jobName, String jobDesc, String newCategoryUID) throws SQLException;

  public boolean isJobUidExisting(Connection connection, String jobUID) throws SQLException;

  /**
   * Arguments run category, then name here, with the excluded uid between them in the overload.
   * IDBJobDAG.isNameExisting puts the name first. All are Strings, so a call copied between the
   * two compiles but checks the wrong values.
   */
  public boolean isNameExisting(Connection connection, String categoryUID, String jobName) throws SQLException;

  /**
   * Rename check: the job's own uid is left out.
   */
  public boolean isNameExisting(Connection connection, String categoryUID, String jobUID, String jobName) throws SQLException;

  /**
   * getRecordsByFrequency and getRecordsByFreq share one signature but are separate methods, so
   * one is not a drop-in for the other.
   */
  public void getRecordsByFrequency(Connection connection, String frequencyUID, Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordsByWCalendar(Connection connection, String wCalendarUID, Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordsByFreq(Connection connection, String frequencyUID, Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordsByDomain(Connection connection, String domainUID, Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordsByConnetion(Connection connection, String connectionUID, Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordsByJcsAgent(Connection connection, String agentUID, Vector<Map<String, Object>> records) throws SQLException;

  public void getUseFrequencyJob(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  public void getUseAliasFrequencyJob(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  public void getUseExecutionJob(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordsForAccessRight(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Names come back through jobNameMap as entity/category/job, keyed by the trimmed uid.
   */
  public void getNameByUidList(Connection connection, List<String> jobUIDList, Map<String, String> jobNameMap) throws SQLException;

  /**
   * This one and the next two return a List instead of filling a caller-supplied collection.
   */
  public List<String> getFlowUidByMapJob(Connection connection, String jobUID) throws SQLException;

  public List<String> getDAGUidByMapJob(Connection connection, String jobUID) throws SQLException;

  /**
   * The link jobs (RefJobUID) that point at this job.
   */
  public List<String> getJobUidRefLinkJob(Connection connection, String jobUID) throws SQLException;

  public int getJobCount(Connection connection) throws SQLException;

  public int getJobCountByCategory(Connection connection, String categoryUID) throws SQLException;

}
