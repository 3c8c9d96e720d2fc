/*
 * Declares list, read, insert, update and delete operations on the JobFlowMask table, which pairs
 * a job flow uid with a mask string. getFlowMaskByUuid returns the mask directly, while getRecords
 * returns rows through the caller's vector.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFlowMask {
	
	public static final String TABLE_NAME = "JobFlowMask";
	public static final String[] COLUMN_NAMES = new String[] {
		"JobFlowUID",
		"FlowMask"
	};

	
	public void getRecords(Connection dbCon,
			Vector<Map<String, Object>> DBJobFlowMask) throws SQLException;

	
	public String getFlowMaskByUuid(Connection dbCon, String uuid) throws SQLException; 

	
	public int update(Connection dbCon, String uuid, String _flowMask) throws SQLException;

	
	public int insert(Connection dbCon, String uuid, String _flowMask) throws SQLException;

	
	public int delete(Connection dbCon, String uuid) throws SQLException;

}
