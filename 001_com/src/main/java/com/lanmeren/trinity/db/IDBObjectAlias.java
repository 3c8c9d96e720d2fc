/*
 * Declares reads, plus one delete, on the objectalias table, whose rows pair a parentuid and an
 * objectuid with an alias name, alias type and description. The getters differ by which kind of
 * alias rows they select: domain, agent, frequency, file source or connection. Each kind is read
 * either for one objectuid or, in the getAll methods, without one. Every getter fills a
 * caller-supplied Vector of Maps, except getRecord, which fills one Map.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBObjectAlias {
	
	/**
	 * The table and column names are lowercase here, unlike most tables in this package.
	 */
	public static final String TABLE_NAME = "objectalias";

	  public static final String[] COLUMN_NAMES = {        
	      "parentuid",
	      "aliasname",
	      "aliastype",
	      "objectuid",
	      "description"};
	  
	  //everything
	  public void getRecords(Connection conn, Vector<Map<String, Object>> recordList)
		      throws SQLException;
	  
	  /**
	   * Looks up one row by two keys, a parent uid and an entity uid, and fills the caller's Map.
	   */
	  public void getRecord(Connection conn, String parentuid, String entityuid, Map<String, Object> record) throws SQLException;
	  
	  /**
	   * Batch read for many uids in one call, filling a single Vector.
	   */
	  public void getRecordsByUids(Connection conn, List<String> uidList, Vector<Map<String, Object>> recordList) throws SQLException;
	  
	  //domain & agent & frequencylist 
	  public void getDomainRecords(Connection conn, Vector<Map<String, Object>> recordList)
			      throws SQLException;
	  
	  /**
	   * Overload of getDomainRecords restricted to one objectuid; the overload above takes no uid.
	   */
	  public void getDomainRecords(Connection conn, String objectuid, Vector<Map<String, Object>> recordList)
			      throws SQLException;
	  
	  /**
	   * Separate from getDomainRecords, with the same no-key signature, so callers choose by name.
	   */
	  public void getDomainAliasRecords(Connection conn, Vector<Map<String, Object>> recordList)
		      throws SQLException;
	  
	  public void getAgentRecords(Connection conn, String objectuid, Vector<Map<String, Object>> recordList)
			      throws SQLException;
	  
	  public void getFrequencyRecords(Connection conn, String objectuid, Vector<Map<String, Object>> recordList)
			      throws SQLException;
	  
	  public void getFileSourceRecords(Connection conn, String objectuid, Vector<Map<String, Object>> recordList)
		      throws SQLException;
	  
	  public void getConnectionRecords(Connection conn, String objectuid, Vector<Map<String, Object>> recordList)
		      throws SQLException;
	  
	  //all for monitoring
	  public void getAllConnectionRecords(Connection conn, Vector<Map<String, Object>> recordList) throws SQLException;
	  
	  public void getAllAgentRecords(Connection conn, 
								  Vector<Map<String, Object>> recordList) throws SQLException;
	  
	  public void getAllFrequencyRecords(Connection conn, 
			  					 Vector<Map<String, Object>> recordList) throws SQLException;
	  
	  public void getAllFilesourceRecords(Connection conn, 
			  					 Vector<Map<String, Object>> recordList) throws SQLException;
	  
	  /**
	   * The only write in this interface; it removes by entity uid.
	   */
	  public void deleteByEntityUid(Connection conn, String uid) throws SQLException;
	  
	  public void getRecordsByTargetUid(Connection conn, String uid,
			  Vector<Map<String, Object>> recordList) throws SQLException;
}
