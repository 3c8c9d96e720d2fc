/*
 * Declares the data-access contract for pluginlet version records: the table name, twelve column
 * names, reads by uid, name, category, version and order, two insert forms, update, status update
 * and delete. Every method takes the caller's JDBC Connection and throws SQLException, leaving
 * transaction control to the caller.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public interface IDBPluginletVersion {

	public static final String TABLE_NAME = "PluginletVersion";
	/**
	 * Twelve names; Status and Attribute here are also passed as separate arguments to the
	 * four-argument insert.
	 */
	public static final String[] COLUMN_NAMES = new String[] {
			"PluginletVersionUID", "VersionID", "PluginletUID", "PluginletName",
			"Type", "InCount", "OutCount", "Description", "Status",
			"Attribute", "PluginletXML", "MD5" };

	public void getRecord(Connection connection, String uid,
			Map<String, Object> map) throws SQLException;

	public void getRecords(Connection connection,
			Vector<Map<String, Object>> vector) throws SQLException;

	public void getRecordsByName(Connection connection, String name, Vector<Map<String, Object>> vector) throws SQLException;
	
	/**
	 * Fills the caller's Vector; the String argument is named name although the method filters by
	 * category.
	 */
	public void getRecordsByCategory(Connection connection, String name,
			Vector<Map<String, Object>> vector) throws SQLException;
	public void getRecordForVC(Connection connection, String pluginletUID,
			String versionID, Map<String, Object> map) throws SQLException;
	
	/**
	 * Despite the getRecords prefix, returns a single int instead of filling a collection.
	 */
	public int getRecordsByFindMaxVersionID(Connection connection, String
	        pluginletUid) throws SQLException;
	
	public void getRecordsByDeleteJobUID(Connection connection, ArrayList<String> al) throws SQLException;
	
	public void getRecordsByOrder(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> map)
			throws SQLException;

	/**
	 * Overload that takes status as an int and attribute as a String alongside the map, matching
	 * the Status and Attribute column names.
	 */
	public int insert(Connection connection, Map<String, Object> map, 
			int status, String attribute)
			throws SQLException;
	
	public int update(Connection connection, Map<String, Object> map)
			throws SQLException;
	
	/**
	 * Takes the version id as a separate argument and returns void, unlike update, which returns
	 * an int.
	 */
	public void updateStatus(Connection connection, Map<String, Object> map,
					String versionId)
	throws SQLException;

	public int delete(Connection connection, String uid) throws SQLException;

}
