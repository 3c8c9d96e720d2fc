package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Define the interface of DB API related to "primarycenterqueue" table
 */
public interface IDBPrimaryCenterQueue {
    /**
     * Spelled TAMLE_NAME, and callers reference it by that name. This file imports java.util.Date,
     * unlike the history interfaces, which use java.sql.Date.
     */
    public static final String TAMLE_NAME= "streamjob.primarycenterqueue";

    /**
     * The four objid columns are matched by the getRecordsByObjid overloads, one more column per
     * extra argument. stamp is the column getRecordsByTime compares against.
     */
    public static final String[] COLUMNS_NAME = new String[] {
            "seq", "optype", "optable", "objid", "objid2", "objid3", "objid4", "stamp"
    };

    /**
     * Returns every row with no filter. The other getters each narrow by a column.
     */
    public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException;

    /**
     * Get records which match the input operation type
     * @param con
     *  Database connection
     * @param optype
     *  Operation type
     * @return
     *  The list of record which match the operation type. The format of record: <column name : column value>
     * @throws SQLException
     *  DB Operation exception
     */
    public List<Map<String,Object>> getRecordsByOptype(Connection con, String optype) throws SQLException;

    /**
     * Get records which match the input operation table name
     * @param con
     *  Database connection
     * @param optable
     *  Operation table name
     * @return
     *  The list of record which match the operation table name. The format of record: <column name : column value>
     * @throws SQLException
     *  DB Operation exception
     */
    public List<Map<String,Object>> getRecordsByOptable(Connection con, String optable) throws SQLException;

    /**
     * Get records which match the input object uid
     * @param con
     *  Database connection
     * @param objId
     *  Object uid, compare with objid column
     * @return
     *  The list of record which match the object uid. The format of record: <column name : column value>
     * @throws SQLException
     *  DB Operation exception
     */
    public List<Map<String,Object>> getRecordsByObjid(Connection con, String objId) throws SQLException;

    /**
     * Get records which match both input object uids
     * @param con
     *  Database connection
     * @param objId
     *  Object uid, compare with objid column
     * @param objId2
     *  Object uid, compare with objid2 column
     * @return
     *  The list of record which match the two object uid. The format of record: <column name : column value>
     * @throws SQLException
     *  DB Operation exception
     */
    public List<Map<String,Object>> getRecordsByObjid(Connection con, String objId, String objId2) throws SQLException;

    /**
     * Get records which match all input object uids
     * @param con
     *  Database connection
     * @param objId
     *  Object uid, compare with objid column
     * @param objId2
     *  Object uid, compare with objid2 column
     * @param objId3
     *  Object uid, compare with objid3 column
     * @return
     *  The list of record which match the three object uid. The format of record: <column name : column value>
     * @throws SQLException
     *  DB Operation exception
     */
    public List<Map<String,Object>> getRecordsByObjid(Connection con, String objId, String objId2,
                                                      String objId3) throws SQLException;

    /**
     * Get records which match all input object uids
     * @param con
     *  Database connection
     * @param objId
     *  Object uid, compare with objid column
     * @param objId2
     *  Object uid, compare with objid2 column
     * @param objId3
     *  Object uid, compare with objid3 column
     * @param objId4
     *  Object uid, compare with objid4 column
     * @return
     *  The list of record which match the four object uid. The format of record: <column name : column value>
     * @throws SQLException
     *  DB Operation exception
     */
    public List<Map<String,Object>> getRecordsByObjid(Connection con, String objId, String objId2,
                                                      String objId3, String objId4) throws SQLException;

    /**
     * Get records by comparing the given timestamp with the stamp column
     * @param con
     *  Database connection
     * @param fromStamp
     *  A timestamp which used to compare with the stamp column
     * @return
     *  The list of matched records
     * @throws SQLException
     *  DB Operation exception
     */
    public List<Map<String,Object>> getRecordsByTime(Connection con, Date fromStamp) throws SQLException;

}
