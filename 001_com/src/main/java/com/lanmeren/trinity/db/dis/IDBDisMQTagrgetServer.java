/*
 * Declares target server rows keyed by Sid. Each row holds a broker URL, credentials, a server
 * name and the Retry and Period settings, with a full listing, single lookup, insert, update and
 * delete.
 */
package com.lanmeren.trinity.db.dis;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBDisMQTagrgetServer {
	public static final String TABLE_NAME = "DisMQTagrgetServer";
	/**
	 * Sid here is the same key that IDBDisMQTagrgetQueue rows carry in their own Sid column.
	 */
	public static final String[] COLUMN_NAMES = {"Sid", "BrokerUrl", "UserName", "Password", "ServerName", "Retry", "Period"};

	public void getRecords(Connection sqlcon, Vector<Map<String,Object>> v) throws SQLException;	
	public void getRecord(Connection sqlcon, String sid, Map<String,Object> m) throws SQLException;	
	public int insert(Connection sqlconn, Map<String,Object> fdata) throws SQLException;
	public int update(Connection sqlconn, Map<String,Object> m) throws SQLException;
	public int delete(Connection sqlconn, String sid) throws SQLException;
}
