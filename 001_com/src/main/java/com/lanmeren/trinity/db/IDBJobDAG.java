/*
 * Declares the data access for the JobDAG table, where each row is one DAG: lookups by UID, name,
 * category, frequency, calendar and domain, plus insert, update, status change, delete and a move
 * between categories. Each method runs on a Connection the caller supplies and passes database
 * failures on as SQLException. Most lookups return nothing and instead fill a Vector of column
 * maps or a single Map that the caller creates, passes in and reads after the call.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * IDBJobDAGVersion repeats these columns in the same order and inserts VersionID and
 * JobDAGVersionUID before OnlineDateTime, so a new DAG column belongs in both lists.
 */
public interface IDBJobDAG
{
  //table name.
  public static final String TABLE_NAME = "JobDAG";

  // basic sql operation
  public static final String[] COLUMN_NAMES =
  {
    "JobDAGUID", "DAGName", "Description", "Activate", "DomainUID",
    "FrequencyUID", "CategoryUID", "SuppressJobDomain", "BypassError", "TxDateRule",
    "TxOffsetDay", "Status", "CreateUserUID", "XMLData","OnlineDateTime","OfflineDateTime"};

  /**
   * Returns the name itself instead of filling a passed-in collection, as most lookups here do.
   */
  public String getDAGName(Connection connection, String dagUID) throws
      SQLException;

  /**
   * Fills the one record map the caller passes in, looked up by DAG UID.
   */
  public void getRecord(Connection connection, String dagUID,
                        Map<String, Object> record) throws SQLException;

  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;
  
  public void getRecordsForExport(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Looks up by one UID like getRecord, yet fills a Vector of records rather than a single map.
   */
  public void getRecordsExByUID(Connection connection, String dagUID,
                              Vector<Map<String, Object>> records) throws
      SQLException;
  public void getRecordsByName(Connection connection, String dagName,
                               Vector<Map<String, Object>> records) throws
      SQLException;

  /**
   * Same parameter list as getRecordByNameInCategory further down, name then category into one
   * record map; the two method names differ only by an s.
   */
  public void getRecordsByNameInCategory(Connection connection,
                                         String dagName, String categoryUID,
                                         Map<String, Object> record) throws
      SQLException;

  public void getRecordsByCategory(Connection connection, String categoryUID,
                                   Vector<Map<String, Object>> records) throws
      SQLException;
  
  public void getRecordsByCategoryEx(Connection connection,
                                             String categoryUID,
                                             Vector<Map<String, Object>> records) throws
                                                                                  SQLException;

  /**
   * Both insert and insertFromVC take the whole row as one map, so the column values come from its
   * entries.
   */
  public int insert(Connection connection, Map<String, Object> record) throws
                                                                       SQLException;
  
  public int insertFromVC(Connection connection, Map<String, Object> record) throws
  SQLException;

  public int update(Connection connection, Map<String, Object> record) throws
      SQLException;
  
  /**
   * Returns nothing, unlike update and delete, which return an int.
   */
  public void updateStatus(Connection connection, String dagUID, String status)throws SQLException;

  public int delete(Connection connection, String dagUID) throws SQLException;

  /**
   * Takes both source and destination category plus the acting user, the same argument list as
   * IDBJobDAGCheckOutStatus.moveJob.
   */
  public int moveJobDAG(Connection connection, String dagUID, String
                         srcCategoryUID, String dstCategoryUID, String userUID) throws SQLException;

  /**
   * Same parameter list as getRecordsByFreq below; only the method name tells them apart.
   */
  public void getRecordsByFrequency(Connection connection, String frequencyUID,
                                    Vector<Map<String, Object>> records) throws
      SQLException;

  public void getRecordsByWCalendar(Connection connection, String wCalendarUID,
                                    Vector<Map<String, Object>> records) throws
      SQLException;

  /**
   * This and the next two lookups take no filter argument and fill records.
   */
  public void getUseFrequencyDAG(Connection connection,
                                  Vector<Map<String, Object>> records) throws
      SQLException;
  
  public void getUseAliasFrequencyDAG(Connection connection,
                                  Vector<Map<String, Object>> records) throws
      SQLException;

  public void getUseExecutionDAG(Connection connection, Vector<Map<String, Object>> records) throws SQLException;
  
  public void getRecordsForAccessRight(Connection connection, Vector<Map<String,
                                           Object>> records) throws SQLException;

  public void getRecordsByFreq(Connection connection, String FrequencyUID, Vector<Map<String, Object>> records) throws
      SQLException;

  public void getRecordsByDomain(Connection connection, String domainUID,
                                 Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordByNameInCategory(Connection connection,
                                        String jobDAGName, String categoryUID,
                                        Map<String, Object> record) throws SQLException;
  /**
   * Names come back through dagNameMap, as in IDBJobCategory.getNameByUidList.
   */
  public void getNameByUidList(Connection connection,
                               List<String> dagIDList, Map<String, String> dagNameMap)
                               throws SQLException;
  
  /**
   * Checks a name within one category; the overload below also takes the DAG's own UID.
   */
  public boolean isNameExisting(Connection connection, String dagName, String categoryUID) throws SQLException;

  /**
   * Rename overload. The order here is name, category, then the DAG's own UID, unlike
   * IDBJobDAGCheckOutStatus, which puts the excluded UID before the category. All are Strings, so
   * a swap compiles.
   */
  public boolean isNameExisting(Connection con, String dagName, String categoryUID, String jobDAGUID) throws SQLException;

}
