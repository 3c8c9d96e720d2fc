package com.lanmeren.trinity.db.dis.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.dis.IDBDisMQJobQueue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation of IDBDisMQJobQueue
 * @see com.lanmeren.trinity.db.dis.IDBDisMQJobQueue
 */
public class DBDisMQJobQueue implements IDBDisMQJobQueue {

	/**
     * Get all records
     * @param con database connection
     * @param records record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobQueue
     */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("DisMQJobQueue", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
     * Get record by JobQueueUuid
     * @param con database connection
     * @param uid primary key
     * @param record record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobQueue
     */
	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("DisMQJobQueue", COLUMN_NAMES);
		sqltext += " WHERE jobqueueuuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}	
	}

	/**
     * Update record by JobQueueUuid
     * @param con database connection
     * @param record record collection
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobQueue
     */
	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Parameters are bound by explicit names rather than COLUMN_NAMES. JobQueueUuid appears
		// only in WHERE, so the key cannot be changed. If no row matches, 0 is returned.
		String sqltext = "UPDATE DisMQJobQueue SET QueueName = ?, Description = ?, Activate = ? , Type = ? WHERE JobQueueUuid = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("QueueName"));
			s.setString(2, (String) record.get("Description"));
			s.setString(3, (String) record.get("Activate"));
			s.setString(4, (String) record.get("Type"));
			s.setString(5, (String) record.get("JobQueueUuid"));	
			ret = s.executeUpdate();		
		} catch (SQLException e) {
			throw e;
		} finally {
			// A close failure is rethrown. If the try block had already thrown, this exception
			// replaces that one.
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
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobQueue
     */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// Placeholders are bound by index against COLUMN_NAMES, so the insert must list those
		// columns in array order. Only the first five entries are bound.
		String sqltext = DBUtility.getINSERTStatement("DisMQJobQueue", COLUMN_NAMES);		
		PreparedStatement s = null; 
		int ret;
		try {	
			s = con.prepareStatement(sqltext);	
			// Every value is cast to String. A non-String value throws ClassCastException, and a
			// missing key binds SQL NULL.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2])); 
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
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
     * Delete record by JobQueueUuid
     * @param con database connection
     * @param tquid primary key
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQJobQueue
     */
	@Override
	public int delete(Connection con, String tquid) throws SQLException {
		// Removes only the queue row. Job rows keyed by this JobQueueUuid are removed separately
		// by DBDisMQJobTable.deleteBytTQuid.
		String sqltext = "DELETE FROM DisMQJobQueue WHERE JobQueueUuid = ?";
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

}
