/*
 * Declares access to JobSourceMetaTableVersion, whose rows carry a JobSRCMetaTableVersionUID and a
 * JobVersionUID next to the source meta table's fields.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobSourceMetaTableVersion {
	final String TABLE_NAME = "JobSourceMetaTableVersion"; 
	final String[] COLUMN_NAMES = {"MetaTableUID","JobSRCMetaTableVersionUID","JobVersionUID","Activate","Description"};
    /**
     * aActivate is passed as a String, separately from the two UID filters.
     */
    void getRecords(Connection aOpenedCon,String aMetaTableUID,String aJobVersionUID,Vector<Map<String,Object>> aRecords,String aActivate) throws SQLException;
    /**
     * Besides the rows, it takes an int version id and a job UID, neither of which is in
     * COLUMN_NAMES, plus the JobVersionUID, which is.
     */
    void insertMany(Connection aOpenedCon, Vector<Map<String, Object>> aRecords,int aVersionID,String aJobVersionUID,String aJobUID) throws SQLException;
    void deleteByJobVersionUid(Connection connection,String jobVersionUID) throws SQLException;
}
