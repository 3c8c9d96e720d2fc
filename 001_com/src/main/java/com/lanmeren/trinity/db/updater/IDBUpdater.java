/*
 * Declares the access contract for updateman.updater rows, which are read, inserted and updated as
 * maps. Beside them it adds two lowercase column-name arrays and four info queries. Those queries
 * filter either by application display name and group name into a list, or by a single name into
 * one map.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUpdater {
	public static final String TABLE_NAME = "updateman.updater";
	public static final String[] COLUMN_NAMES = {"UpdaterUID", "UpdaterName", "Description", "Host", "Port", "Activate", "OSType", "OSName", "Details"};
	
	/**
	 * These names are lowercase. They mix this table's columns with updaterstatus, updaterversion
	 * and lastupdate, which appear in IDBUpdaterInfo.COLUMN_NAMES and not in this interface's
	 * COLUMN_NAMES.
	 */
	public static final String[] UPDATERINFO_COLUMN_NAMES = {
		"updateruid",
		"updatername",
		"updaterstatus",
		"updaterversion",
		"lastupdate",
		"description",
		"activate",
		"host",
		"port",
		"ostype",
	};
	
	/**
	 * Nine lowercase names. Unlike UPDATERINFO_COLUMN_NAMES, this array has no port entry.
	 */
	public static final String[] JCSAGENTINFO_COLUMN_NAMES = {
		"agentuid",
		"agentname",
		"description",
		"host",
		"ostype",
		"activate",
		"agentstatus",
		"lastupdatetime",
		"agentversion",
	};
	
	public void getRecord(Connection con, String updaterUid, Map<String, Object> record) throws SQLException;
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	public int update(Connection con, Map<String, Object> record) throws SQLException;
	
	/**
	 * Takes both an application display name and a group name as filters, and appends the matches
	 * to the caller's list.
	 */
	public void getUpdaterInfo(Connection con, String applicationDisplayedName, String groupName, Vector<Map<String, Object>> records) throws SQLException;
	public void getUpdaterInfoByUid(Connection con, String updaterName, Map<String, Object> record) throws SQLException;
	public void getJCSAgentInfo(Connection con, String applicationDisplayedName, String groupName, Vector<Map<String, Object>> records) throws SQLException;
	public void getJCSAgentInfoByUid(Connection con, String agentName, Map<String, Object> record) throws SQLException;
}
