/*
 * Declares reads and deletion of the name and value variables held per domain in the
 * DomainVariable table.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBDomainVariable {
	public static final String TABLE_NAME = "DomainVariable";
	public static final String[] COLUMN_NAMES = new String[] { "DomainUID",
			"VariableName", "VariableValue" };
	
	public void getRecordsByUID(Connection dbCon, String domainID,
			Vector<Map<String, Object>> vtData)throws SQLException;
	
	/**
	 * Looks up by job uid rather than domain uid, and its results come back only through the
	 * caller's vector.
	 */
	public void getRecordsByJobUid(Connection dbCon, String _jobUid,
			Vector<Map<String, Object>> vtData)throws SQLException;
	
	public int delete(Connection dbCon, String _domainUid)throws SQLException;

}
