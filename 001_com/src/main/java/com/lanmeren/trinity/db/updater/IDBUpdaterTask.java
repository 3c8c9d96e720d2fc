/*
 * Declares access to updateman.updatertask, where each task row ties an updater, an update app and
 * a patch to a task, a status and a message. It also declares combined updater, agent, patch and
 * task views. Tasks are addressed by UpdaterUID or TaskUID. The combined views are filtered either
 * by application display name and group name or by a single uid.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUpdaterTask {
	public static final String TABLE_NAME = "updateman.updatertask";
	public static final String[] COLUMN_NAMES = {"TaskUID", "UpdaterUID", "UpdateAppUID", "PatchUID", "Task", "TaskStatus", "TaskMsg", "TaskDate", "UpdateDate", "Details"};
	
	/**
	 * Seventeen lowercase names covering updater, agent, patch and task fields. COLUMN_NAMES, by
	 * contrast, uses mixed-case spelling.
	 */
	public static final String[] UPDATERTASK_INFO_COLUMN_NAMES = {
		"updateruid",
		"updatername",
		"updaterstatus",
		"updateractivate",
		"updaterhost",
		"agentuid",
		"agentname",
		"agentstatus",
		"agentactivate",
		"agentversion",
		"agenthost",
		"patchversion",
		"patchuid",
		
		"taskuid",
		"taskstatus",
		"task",
		"taskmsg"
	};
	
	/**
	 * Seven human-readable labels. They are not index-aligned with the seventeen entries of
	 * UPDATERTASK_INFO_COLUMN_NAMES, so a label cannot be matched to a column by position.
	 */
	public static final String[] UPDATERTASK_INFO_FILTER_NAMES = {
		"JCS Agent Name",
		"JCS Agent Status",
		"JCS Agent Version",
		"JCS Agent Host",
		"Task Type",
		"Task Status",
		"Task Patch Version"
	};
	
	public void getRecordByUpdaterUid(Connection con, String updaterUid, Map<String, Object> record) throws SQLException;
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	
	public int update(Connection con, Map<String, Object> record) throws SQLException;
	public int deleteByUpdaterUid(Connection con, String updaterUid) throws SQLException;

	public void getAllUpdaterAgentInfo(Connection con, String applicationDisplayedName, String groupName, Vector<Map<String, Object>> records) throws SQLException;
	public void getUpdaterAgentInfoByAgentUid(Connection con, String agentUid, Map<String, Object> record) throws SQLException;
	
	public void getUpdaterTaskInfo(Connection con, String applicationDisplayedName, String groupName, Vector<Map<String, Object>> records) throws SQLException;
	public void getUpdaterTaskInfoByUpdaterUid(Connection con, String updaterUid, Map<String, Object> record) throws SQLException;
	
	public void getRecordByTaskUid(Connection con, String taskUid, Map<String, Object> record) throws SQLException;
	/**
	 * Addresses one task by its own uid, whereas deleteByUpdaterUid goes by the updater's uid.
	 */
	public int deleteByTaskUid(Connection con, String taskUid) throws SQLException;
}
