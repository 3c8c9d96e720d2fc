/*
 * Declares access to JobTxDate, which keeps a TXDate string and a last task date and time for each
 * job UID. There are three update forms: one job with all fields, several jobs through lists, or
 * the TX date alone.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJobTxDate {
	final String TABLE_NAME = "JobTxDate"; 
	final String[] COLUMN_NAMES = {"JobUID","TXDate","LastTaskDate","LastTaskTime"};
    void getRecords(Connection connection,Vector<Map<String,Object>> records) throws SQLException;
    void getRecordsByUuid(Connection connection,String uuid,Map<String,Object> records) throws SQLException;
    /**
     * The last task date and time are ints, while the TX date stays a String.
     */
    int update(Connection connection,String aJobUID,String aTxDate,int aLastTaskDate,int aLastTaskTime) throws SQLException;
    /**
     * This batch form takes four lists, one per column, and returns an int array instead of a
     * single count.
     */
    int [] update(Connection connection,List<String> aJobUIDs,List<String> aTxDates,List<Integer> aLastTaskDates,List<Integer> aLastTaskTimes) throws SQLException;
    int updateTxdate(Connection connection,String aJobUID,String aTxDate) throws SQLException;
    /**
     * Inserting takes a row map, unlike the updates, which take separate typed arguments.
     */
    int insertRecord(Connection connection, Map<String, Object> aRecord) throws SQLException;
}
