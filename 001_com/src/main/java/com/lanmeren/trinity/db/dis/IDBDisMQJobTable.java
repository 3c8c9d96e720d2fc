/*
 * Declares job table rows that point to a job queue through JobQueueUuid. Rows are listed per
 * queue, removed singly or per queue, and inserted or updated from a Map.
 */
package com.lanmeren.trinity.db.dis;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBDisMQJobTable {
	public static final String TABLE_NAME = "DisMQJobTable";
	public static final String[] COLUMN_NAMES = {"JobTableUuid", "JobQueueUuid", "Activate", "XPath", 
		                                         "JobName", "DmConfig", "Description", "XMLData"};

	public void getRecord(Connection sqlcon, String jobTableUuid, Map<String,Object> m) throws SQLException;	
	public void getRecords(Connection sqlcon, String jobQueueUuid, Vector<Map<String,Object>> v) throws SQLException;	
	public int delete(Connection sqlconn, String sid) throws SQLException;
	/**
	 * Removes by jobQueueUuid rather than by the row's own key, so one call can touch several
	 * rows. Like delete, it returns an int.
	 */
	public int deleteBytTQuid(Connection sqlconn,String jobQueueUuid) throws SQLException;
	public int insert(Connection sqlconn, Map<String,Object> fdata) throws SQLException;
	public int update(Connection sqlconn, Map<String,Object> m) throws SQLException;
	/**
	 * Among these interfaces, this is the only method without throws SQLException, so callers are
	 * never forced to catch it. Any database failure must be handled inside the implementation or
	 * surface as an unchecked exception.
	 */
	public String getConnectionXMLData(Connection sqlcon,String jobQueueUuid);
}
