/*
 * Declares the access contract for the Frequency table: reads by uid, name, category or calendar
 * uid, uid-to-name lookup, name checks, insert, update and delete, and checks for references from
 * jobs, job flows or job DAGs. Every method declared after getRecordsWithoutCategory throws the
 * general Exception, so callers must catch more than SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBFrequency {

	public static final String TABLE_NAME = "Frequency";
	/**
	 * Lists nine columns, from the uid and name through Activate, the last check time and the edit
	 * and calendar settings to Xmldata.
	 */
	public static final String[] COLUMN_NAMES = new String[] { "FrequencyUID",
			"FrequencyName", "Description", "Activate", "LastCheckDateTime",
			"ManuallyEdit","ByWCalendar","WCalendarUID","Xmldata"};

	public void getRecord(Connection dbCon, String _uid,
			Map<String, Object> _map) throws SQLException;

	public void getRecordByName(Connection dbCon, String _name,
			Map<String, Object> _map) throws SQLException;
	
	public void getNameByUids(Connection dbCon, List<String> vtUids,
			Map<String, String> mapNames)throws SQLException; 

	public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData)
			throws SQLException;

	public void getRecordsByCategory(Connection dbCon,
			Vector<Map<String, Object>> vtData, String _CategoryUid)
			throws SQLException;

	public void getRecordsWithoutCategory(Connection dbCon,
			Vector<Map<String, Object>> vtData) throws SQLException;
	
	public boolean isNameExisting(Connection dbCon,String _fqName) throws Exception;
	
	public boolean isNameExisting(Connection dbCon,String _fqName,String _fqUid) throws Exception;
	
	public int insert(Connection dbCon,Map<String,Object> _map) throws Exception;
	
	public int update(Connection dbCon,Map<String,Object> _map) throws Exception;
	
	public int delete(Connection dbCon,String _fqUID) throws Exception;
	
	/**
	 * Each of these three reference checks takes only the frequency uid and answers with a
	 * boolean, one check per kind of referrer.
	 */
	public boolean isReferenceByJob(Connection dbCon,String _fqUID) throws Exception;
	
	public boolean isReferenceByJobFlow(Connection dbCon,String _fqUID) throws Exception;
	
	public boolean isReferenceByJobDAG(Connection dbCon,String _fqUID) throws Exception;
	
	public void getRecordsByWCalendar(Connection dbCon,String _wcUid,
			Vector<Map<String, Object>> vtData)throws Exception;
}
