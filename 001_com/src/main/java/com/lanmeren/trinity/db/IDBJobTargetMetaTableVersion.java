/*
 * Declares access to JobTargetMetaTableVersion, which stores target meta table rows under a
 * JobTARMetaTableVersionUID and a JobVersionUID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobTargetMetaTableVersion {
	final String TABLE_NAME = "JobTargetMetaTableVersion"; 
	/**
	 * The version UID comes first here, whereas IDBJobSourceMetaTableVersion lists MetaTableUID
	 * first, so code reading COLUMN_NAMES by index cannot assume the two line up.
	 */
	final String[] COLUMN_NAMES = {"JobTARMetaTableVersionUID","MetaTableUID","JobVersionUID","Activate","Description","UpdateTxDateFlag"};
    void getRecords(Connection aOpenedCon,String aMetaTableUID,String aJobVersionUID,Vector<Map<String,Object>> aRecords,String aActivate) throws SQLException;
    /**
     * Takes an int version id and a job UID, which is not a column here, alongside the rows.
     */
    void insertMany(Connection aOpenedCon, Vector<Map<String, Object>> aRecords,int aVersionID,String aJobVersionUID,String aJobUID) throws SQLException;
    void deleteByJobVersionUid(Connection connection,String jobVersionUID) throws SQLException;
}
