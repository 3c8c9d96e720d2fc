/*
 * Declares target queue rows grouped under a Sid, with reads by Sid or Qid and writes that return
 * an int.
 */
package com.lanmeren.trinity.db.dis;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBDisMQTagrgetQueue {
	public static final String TABLE_NAME = "DisMQTagrgetQueue";
	public static final String[] COLUMN_NAMES = {"Qid", "Sid", "Qname", "Type"};

	public void getRecords(Connection sqlcon, String sid, Vector<Map<String,Object>> v) throws SQLException;	
	public void getRecord(Connection sqlcon, String qid, Map<String,Object> m) throws SQLException;	
	public int insert(Connection sqlconn, Map<String,Object> fdata) throws SQLException;
    public int update(Connection sqlconn, Map<String,Object> m) throws SQLException;
	public int delete(Connection sqlconn, String qid) throws SQLException;	
	/**
	 * Where delete removes a single qid, this removes by sid, the same key that getRecords lists
	 * by.
	 */
	public int deleteBySid(Connection sqlconn, String sid) throws SQLException;
}
