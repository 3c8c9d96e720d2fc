package com.lanmeren.trinity.db.dis.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.dis.IDBDisMQTagrgetQueue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation of IDBDisMQTagrgetQueue
 * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetQueue
 */
public class DBDisMQTagrgetQueue implements IDBDisMQTagrgetQueue {

	/**
     * Get records by TargetServer Sid
     * @param con database connection
     * @param sid TargetServer Sid
     * @param records record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetQueue
     */
	@Override
	public void getRecords(Connection con, String sid, Vector<Map<String, Object>> records) throws SQLException {
		// sid is the owning target server's key. One server can own many queue rows.
		String sqltext = DBUtility.getSELECTStatement("DisMQTagrgetQueue", COLUMN_NAMES);
		sqltext += " WHERE sid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, sid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
     * Get record by  TargetQueue primary key
     * @param con database connection
     * @param uid TargetQueue primary key
     * @param records records collection
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetQueue
     */
	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> records) throws SQLException {
		// qid is this table's own key. Despite the parameter name, records receives a single row.
		String sqltext = DBUtility.getSELECTStatement("DisMQTagrgetQueue", COLUMN_NAMES);
		sqltext += " WHERE qid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e;
		}	
	}

	/**
     * Insert record
     * @param con database connection
     * @param record record collection
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetQueue
     */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("DisMQTagrgetQueue", COLUMN_NAMES);
		PreparedStatement s = null; 
		int ret;
		try {	
			s = con.prepareStatement(sqltext);	
			// Four placeholders are bound in COLUMN_NAMES order. Each value must be a String or
			// null.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2])); 
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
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
     * Update record by TargetQueue primary key
     * @param con database connection
     * @param record record collection
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetQueue
     */
	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Only Qname and Type change. sid is not in SET, so a queue stays with its server.
		String sqltext = "UPDATE DisMQTagrgetQueue SET Qname = ?, Type = ? WHERE Qid = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("Qname"));
			s.setString(2, (String) record.get("Type"));
			// The map key is "Qid", while the select uses qid. Map keys must match these spellings
			// exactly.
			s.setString(3, (String) record.get("Qid"));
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
     * Delete record by TargetQueue primary key
     * @param con database connection
     * @param tquid TargetQueue primary key
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetQueue
     */
	@Override
	public int delete(Connection con, String tquid) throws SQLException {
		String sqltext = "DELETE FROM DisMQTagrgetQueue WHERE Qid = ?";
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
     * Delete records by TargetServer Sid
     * @param con database connection
     * @param tquid TargetServer Sid
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetQueue
     */
	@Override
	public int deleteBySid(Connection con, String tquid) throws SQLException {
		// The parameter holds a server Sid, not a queue id. It deletes every queue of that server
		// and returns the count, possibly 0.
		String sqltext = "DELETE FROM DisMQTagrgetQueue WHERE sid = ?";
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
