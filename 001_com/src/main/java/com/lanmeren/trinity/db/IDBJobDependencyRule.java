package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Interface between IDBJobDependencyRule and specific DBMS.
 */
public interface IDBJobDependencyRule {
  /**
   * Each rule links a job (JobUID) to a job it depends on (DepJobUID), and getRecordEx, delete and
   * updateActivate take that pair as the key. getRecords with a jobUID and getRecordsByJob share
   * one signature and are separate methods, so one is not a drop-in for the other. deleteByJob
   * with dagFlag true also removes DAG-related rules, and deleteByJobForRB is the rollback form.
   * updateActivate takes the Activate value as a String.
   */
  public static final String TABLE_NAME = "JobDependencyRule";
  /**
   * getDependentJob returns the Major dependencies and getDependentJobEX the Synchronized ones.
   * IDBJobDependencyRuleVersion keeps the same rule columns but swaps JobUID for
   * JobDepRuleVersionUID and JobVersionUID, so a new rule column belongs in both lists.
   */
  public static final String[] COLUMN_NAMES = {
    "JobUID", "DepJobUID", "Activate", "Description", "Rule", "Synchronized", "Major"};

  /**
   * Get all the records.
   * @param connection connection of DB
   * @param records data records.
   * @throws SQLException
   */
  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws
      SQLException;

  /**
   * Get specified job's dependency rule records.
   * @param connection connection of DB
   * @param jobUID uid of job.
   * @param records data records.
   * @throws SQLException
   */
  public void getRecords(Connection connection, String jobUID,
                         Vector<Map<String, Object>> records) throws SQLException;

  /**
   * get JobDependencyRule basic information for assigned job.
   * @param connection DB connection
   * @param jobUID job uid
   * @param depJobUID dependent job uid.
   * @param record data record contains basic information for job dependency rule
   * @return the number of retrieved records
   * @throws SQLException
   */
  public int getRecordEx(Connection connection, String jobUID,
                         String depJobUID, Map<String, Object> record) throws
      SQLException;

  /**
   * Get assigned job's dependency rule records.
   * @param connection connection of DB
   * @param jobUID uid of target job
   * @param records data records.
   * @throws SQLException
   */
  public void getRecordsByJob(Connection connection, String jobUID,
                              Vector<Map<String, Object>> records) throws
      SQLException;

  /**
   * Get the major dependency for specified job.
   * @param connection DB connection
   * @param jobUID job uid.
   * @param records data record contains the jobs which are major dependency jobs.
   * @throws SQLException
   */
  public void getDependentJob(Connection connection, String jobUID,
                              Vector<Map<String, Object>> records) throws
      SQLException;
  
  /**
   * @param connection DB connection
   * @param jobUID job uid.
   * @param records data record contains the jobs which are synchronized.
   * @throws SQLException
   */
  public void getDependentJobEX(Connection connection, String jobUID,
                                Vector<Map<String, Object>> records) throws
      SQLException;

  /**
   * Insert job dependency information record into database.
   * @param connection connection of DB
   * @param record data record
   * @return number of insert job dependency information record
   * @throws SQLException
   */
  public int insert(Connection connection, Map<String, Object> record) throws
      SQLException;

  
  /**
   * insert multiple records into database.
   * @param connection
   * @param records
   * @throws SQLException
   */
  public void insertMany(Connection connection,
                                Vector<Map<String, Object>> records) throws
      SQLException;

  /**
   * Delete job dependency information records by assigned uid of the source job.
   * @param connection connection of DB
   * @param jobUID uid of the deleted job.
   * @param dagFlag, true:delete job dag related job dependency.
   * @return number of delete job dependency information record.
   * @throws SQLException
   */
  public int deleteByJob(Connection connection, String jobUID, boolean dagFlag) throws
      SQLException;
  
  /**
   * Delete job dependency information records by assigned uid of the source job when roll back
   * @param connection connection of DB
   * @param jobUID uid of the deleted job.
   * @return number of delete job dependency information record.
   * @throws SQLException
   */
  public int deleteByJobForRB(Connection connection, String jobUID) throws
      SQLException;

  /**
   * Update job dependency information record.
   * @param connection connection of DB
   * @param record updated data record.
   * @return number of update job dependency information record.
   * @throws SQLException
   */
  public int update(Connection connection, Map<String, Object> record) throws
      SQLException;

  /**
   * delete job dependency information record by assigned their job uid.
   * @param connection connection of DB
   * @param jobUID uid of source job
   * @param depJobUID uid of the dependent job
   * @return the number of delete job dependency information records
   * @throws SQLException
   */
  public int delete(Connection connection, String jobUID, String depJobUID) throws
      SQLException;

  /**
   * update activation style for job dependency rule.
   * @param connection connection of DB
   * @param jobUID job uid
   * @param depJobUID job dependent uid
   * @param activate activation
   * @return the number of updated record.
   * @throws SQLException
   */
  public int updateActivate(Connection connection, String jobUID, String
                            depJobUID, String activate) throws SQLException;
}
