/*
 * Declares reads and deletion for the DomainResource table, which stores resource name and value
 * pairs under a domain uid.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBDomainResource {
	public static final String TABLE_NAME = "DomainResource";
	public static final String[] COLUMN_NAMES = new String[] { "DomainUID",
			"ResourceName", "ResourceValue" };

	
	public void getRecords(Connection con, String DomainUID,
			Vector<Map<String, Object>> vtData) throws SQLException;

	
	/**
	 * The two getNameList overloads differ only by the domain uid argument, and both return their
	 * names through the caller's list.
	 */
	public void getNameList(Connection con, List<String> listDomainName)
			throws SQLException;
	
	public void getNameList(Connection con, String _DomainUID, List<String> listDomainName)
			throws SQLException;
	
	public int delete(Connection con, String _domainUid) 
			throws SQLException;
}
