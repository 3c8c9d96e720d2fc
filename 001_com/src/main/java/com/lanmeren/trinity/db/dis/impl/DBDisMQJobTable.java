package com.lanmeren.trinity.db.dis.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.dis.IDBDisMQJobTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation of IDBDisMQJobTable
 * @see com.lanmeren.trinity.db.dis.IDBDisMQJobTable
 */
public class DBDisMQJobTable implements IDBDisMQJobTable {

	/**
     * Get record by JobTableUuid
     * @param con database connection
     * @param jtuuid primary key
     * @param record record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobTable
     */
	@Override
	public void getRecord(Connection con, String jtuuid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("DisMQJobTable", COLUMN_NAMES);
		sqltext += " WHERE JobTableUuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jtuuid);
		} catch (SQLException e) {
			throw e;
		}		
	}

	/**
     * Get records by JobQueueUuid
     * @param con database connection
     * @param jquuid JobQueue primary key
     * @param records record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobTable
     */
	@Override
	public void getRecords(Connection con, String jquuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("DisMQJobTable", COLUMN_NAMES);
		sqltext += " WHERE JobQueueUuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jquuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
     * Delete record by JobTableUuid
     * @param con database connection
     * @param tuid primary key
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobTable
     */
	@Override
	public int delete(Connection con, String tuid) throws SQLException {
		String sqltext = "DELETE FROM DisMQJobTable WHERE JobTableUuid = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, tuid);
			ret = s.executeUpdate();		
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					throw e;
				}
			}
		}
		return ret;	
	}

	/**
     * Delete records by JobQueueUuid
     * @param con database connection
     * @param tquid JobQueue primary key
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobTable
     */
	@Override
	public int deleteBytTQuid(Connection con, String tquid) throws SQLException {
		// Same statement shape as delete, but keyed by JobQueueUuid. It removes every job of one
		// queue, so the count may be 0 or more than 1.
		String sqltext = "DELETE FROM DisMQJobTable WHERE JobQueueUuid = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, tquid);
			ret = s.executeUpdate();		
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					throw e;
				}
			}
		}
		return ret;	
	}

	/**
     * Insert record
     * @param con database connection
     * @param record record collection
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobTable
     */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("DisMQJobTable", COLUMN_NAMES);
		PreparedStatement s = null; 
		int ret;
		try {	
			s = con.prepareStatement(sqltext);	
			// Eight placeholders are bound in COLUMN_NAMES order. Each value must be a String or
			// null.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2])); 
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));
			ret = s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					throw e;
				}
			}
		}
		return ret;		
	}
	
	/**
     * Update record by JobTableUuid
     * @param con database connection
     * @param record record collection
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobTable
     */
	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// JobQueueUuid is not in SET, so an update never moves a job to another queue.
		// JobTableUuid is only the WHERE key.
		String sqltext = "UPDATE DisMQJobTable SET JobName = ?, Description = ?, Activate = ?, XPath = ?, DmConfig = ?, XMLData = ? WHERE JobTableUuid = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("JobName"));
			s.setString(2, (String) record.get("Description"));
			s.setString(3, (String) record.get("Activate"));
			s.setString(4, (String) record.get("XPath"));
			s.setString(5, (String) record.get("DmConfig"));
			s.setString(6, (String) record.get("XMLData"));
			s.setString(7, (String) record.get("JobTableUuid"));
			ret = s.executeUpdate();		
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					throw e;
				}
			}
		}		 
		return ret;	
	}
	
	/**
	 * Reads from the connection table, not DisMQJobTable. It never throws SQLException: every
	 * database failure yields "".
	 */
	@Override
	public String getConnectionXMLData(Connection con, String connectionuid){
		String sqltext = "SELECT XMLData FROM connection WHERE ConnectionUID = ? ";
		// A null, empty or literal "null" id returns "" without querying. The check runs before
		// trimming, so an all-blank id still queries with "".
		if (connectionuid == null || connectionuid.length() < 1 || "null".equals(connectionuid))
			return "";
		
		// Stays "" when no row matches.
		String xml = "";
		
		ResultSet set = null;
		PreparedStatement s = null; 
		try {	
			s = con.prepareStatement(sqltext);
			s.setString(1, connectionuid.trim());
			set = s.executeQuery();
			// Only the first matching row is used. A NULL XMLData column makes getString return
			// null, so the result can be null.
			if (set.next()) {
				xml = set.getString("XMLData");
			}
		} catch (SQLException e) {
			// This return still runs the finally block, so the statement and result set get
			// closed.
			return "";
		}finally{
			try{
				if(set != null)
					set.close();
				if(s != null)
					s.close();
			}catch(SQLException e){
				// Close failures are reported, not thrown, so a successfully read value is still
				// returned.
				ErrorReport.report(e, "close resource failed.");
			}
		}
		return xml;
	}
}
