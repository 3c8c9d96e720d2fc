/*
 * Declares access to JobVersion, whose rows carry a JobUID, a VersionID and a JobVersionUID along
 * with the job's full settings and XMLData. insert takes the int version id from the caller rather
 * than choosing one. getRecordsByFindMaxVersionID is the only int-returning query in the
 * interface, and the other reads fill caller-supplied collections.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public interface IDBJobVersion {
	final String TABLE_NAME = "JobVersion"; 
	/**
	 * The 29 names cover identity, domain and agent links, retry, priority, time window, TX date
	 * rule, status, creator, online and offline times, and RefJobUID.
	 */
	final String[] COLUMN_NAMES = {"JobUID","VersionID","JobName","Description","Activate","DomainUID","CategoryUID","AgentUID","FrequencyUID","FileSourceUID","JobType","Retry",
			"RetryInterval","MaxRetryTime","RetryMode","BypassError","Priority","TimeWindowBegin","TimeWindowEnd","TxDateRule","TxOffsetDay","Status","CreateUserUID","XMLData","CriticalJob","JobVersionUID", "OnlineDateTime", "OfflineDateTime", "RefJobUID"};

	int insert(Connection aCon, Map<String, Object> aRecord, int aVersionID,String aJSUID) throws SQLException;
	void getRecord(Connection aCon, String aJSUID, Map<String, Object> aRecords) throws SQLException;
	void getRecords(Connection aCon, String aJSUID, Vector<Map<String,Object>> aRecords) throws SQLException;
	/**
	 * aVersionID is a String here, while insert takes an int one.
	 */
	void getRecordForVC(Connection aOpenedCon, String aSourceJobUID,String aVersionID, Map<String, Object> aRecords) throws SQLException;
	int getRecordsByFindMaxVersionID(Connection aOpenedCon,String aSourceJobUID)throws SQLException;
	/**
	 * Despite the get prefix, it returns void and takes no output collection, only a list of
	 * source job UIDs.
	 */
	void getRecordsByDeleteJobUID(Connection aOpenedCon,ArrayList<String> aSourceJobUID)throws SQLException;
	void getRecordsByOrder(Connection aCon, String aJobUid, Vector<Map<String, Object>> aRecords) throws SQLException;
	/**
	 * Same parameters as getRecordForVC but a separate method, so the two can fill the map
	 * differently.
	 */
	void getRecordForVC_Diff(Connection aCon, String aSourceJobUID,String aVersionID, Map<String, Object> aRecords) throws SQLException;
	void deleteByJobUid(Connection connection,String aJobUID) throws SQLException;
}
