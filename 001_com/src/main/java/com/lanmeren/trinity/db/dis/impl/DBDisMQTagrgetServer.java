package com.lanmeren.trinity.db.dis.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.dis.IDBDisMQTagrgetServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation of IDBDisMQTagrgetServer
 * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetServer
 */
public class DBDisMQTagrgetServer implements IDBDisMQTagrgetServer {

	/**
     * Get all records
     * @param con database connection
     * @param records record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetServer
     */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("DisMQTagrgetServer", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
     * Get record by TargetServer primary key
     * @param con database connection
     * @param uid primary key
     * @param records record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetServer
     */
	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("DisMQTagrgetServer", COLUMN_NAMES);
		sqltext += " WHERE sid = ?";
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
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetServer
     */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("DisMQTagrgetServer", COLUMN_NAMES);
		PreparedStatement s = null; 
		int ret;
		try {	
			s = con.prepareStatement(sqltext);	
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2])); 
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			// Columns 6 and 7 are unboxed from Integer. A null value throws NullPointerException,
			// and a String such as "3" throws ClassCastException.
			s.setInt(6, (Integer) record.get(COLUMN_NAMES[5]));
			s.setInt(7, (Integer) record.get(COLUMN_NAMES[6]));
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
     * Update record by TargetServer primary key
     * @param con database connection
     * @param record record collection
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetServer
     */
	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Sid appears only in WHERE, so the key cannot be changed. Every other column is
		// overwritten, including with null.
		String sqltext = "UPDATE DisMQTagrgetServer SET BrokerUrl = ?, UserName = ?, Password = ?, ServerName = ?, Retry = ?, Period = ? WHERE Sid = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("BrokerUrl"));
			s.setString(2, (String) record.get("UserName"));
			s.setString(3, (String) record.get("Password"));
			s.setString(4, (String) record.get("ServerName"));
			// Retry and Period follow the same rule: they must be non-null Integer values.
			s.setInt(5, (Integer) record.get("Retry"));
			s.setInt(6, (Integer) record.get("Period"));
			s.setString(7, (String) record.get("Sid"));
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
     * Delete record by TargetServer primary key
     * @param con database connection
     * @param sid primary key
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisMQTagrgetServer
     */
	@Override
	public int delete(Connection con, String sid) throws SQLException {
		// Removes only the server row. Its queues are removed by DBDisMQTagrgetQueue.deleteBySid.
		String sqltext = "DELETE FROM DisMQTagrgetServer WHERE Sid = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, sid);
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
