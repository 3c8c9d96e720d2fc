package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Check-out state of job flows, looked up by JobFlowUID: who holds the flow (CheckOutUserUID),
 * from which address (FromIp), when (CheckOutTime) and with what comment. getCheckOutUserUID reads
 * only the holder, while getRecord returns the whole row. The methods match
 * IDBJobDAGCheckOutStatus one for one, with flow in place of DAG, so keep the two in step when
 * changing either. In duplicate, the five Strings after the connection are source flow, new name,
 * domain, category and new flow UID, in that order. Since all are Strings, swapped arguments
 * compile and write wrong data. moveJob has the same argument list as IDBJobFlow.moveJobFlow. The
 * two isNameExisting overloads differ by one String, and the four-argument one takes the flow to
 * leave out before the category.
 */
public interface IDBJobFlowCheckOutStatus
{
  //table name.
  public static final String TABLE_NAME = "Jobflowcheckoutstatus";

  /*table coloumn name*/
  public static final String[] COLUMN_NAMES =
  {"JobFlowUID", "FromIp", "CheckOutTime", "Comment", "CheckOutUserUID"
  };

  /**
   * Gets the check out user uid of the specified job flow.
   * @param connection the connection of DB
   * @param flowUID the uid of the specified job flow
   * @return the check out user uid of the specified job flow
   * @throws SQLException
   */
  public String getCheckOutUserUID(Connection connection, String flowUID) throws SQLException;

  /**
   * Get specified job flow CheckOut information.
   * @param connection the connection of DB
   * @param flowUID the job flow uid
   * @param record the data record to store the record
   * @throws SQLException
   */
  public void getRecord(Connection connection, String flowUID,
                        Map<String, Object> record) throws SQLException;

  /**
   * Gets all the job flow CheckOut information records.
   * @param connection the connection of DB
   * @param records the data records to store the records
   * @throws SQLException
   */
  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Gets the job flow CheckOut information by assigned category uid.
   * @param connection the connection of DB
   * @param categoryUID the assigned category uid
   * @param records the data records to store the records
   * @throws SQLException
   */
  public void getRecordsByCategory(Connection connection, String categoryUID,
                                   Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Gets the job flow CheckOut information by assigned job flow name.
   * @param connection the connection of DB
   * @param flowName the assigned job flow name
   * @param records the data records to store the records
   * @throws SQLException
   */
  public void getRecordsByName(Connection connection, String flowName,
                               Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Insert job flow CheckOut information record into database.
   * @param connection the connection of DB
   * @param record the data record to be insert
   * @return the inserted  number of records
   * @throws SQLException
   */
  public int insert(Connection connection, Map<String, Object> record) throws SQLException;

  /**
   * Update job flow CheckOut information record.
   * @param connection the connection of DB
   * @param record the data record to be updated
   * @return the updated  number of records
   * @throws SQLException
   */
  public int update(Connection connection, Map<String, Object> record) throws SQLException;

  /**
   * delete specified job flow CheckOut information from database.
   * @param connection  the connection of DB
   * @param flowUID the flow uid
   * @return the number of deleted records from database
   * @throws SQLException
   */
  public int delete(Connection connection, String flowUID) throws SQLException;

  /**
   * duplicate a job flow CheckOut inforamtion in  database.
   * @param connection the connection of DB
   * @param srcFlowUID the uid of the duplicated job flow
   * @param targetFlowName , the name of the new job flow
   * @param domainUID the domain uid
   * @param categoryUID the category uid
   * @param targetFlowUID the uid of the new job flow
   * @return the number of duplicated records from database
   * @throws SQLException
   */
  public int duplicate(Connection connection, String srcFlowUID, String targetFlowName, String domainUID, String categoryUID, String targetFlowUID) throws SQLException;

  
  /**
   * move a job from source category to destination category.
   * @param connection
   * @param flowUID flow uid
   * @param srcCategoryUID source category uid
   * @param dstCategoryUID destination category uid
   * @param UserUID
   * @return
   * @throws SQLException
   */
  public int moveJob(Connection connection, String flowUID, String srcCategoryUID, String dstCategoryUID, String UserUID) throws SQLException;

  /**
   * Is job Flow name existing under the category uid .
   * @param connection
   * @param flowName
   * @param categoryUID
   * @return
   * @throws SQLException
   */
  public boolean isNameExisting(Connection connection, String flowName,
                                String categoryUID) throws SQLException;
  
  /**
   * Is job Flow name existing under the category uid for rename action
   * @param con
   * @param name new flow name
   * @param excludeFlowUID current flow uid
   * @param categoryUID
   * @return
   * @throws SQLException
   */
  public boolean isNameExisting(Connection con, String name,
                                String excludeFlowUID,
                                String categoryUID) throws SQLException;
}
