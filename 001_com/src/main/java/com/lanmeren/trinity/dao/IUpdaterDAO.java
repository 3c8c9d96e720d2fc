/*
 * Declares storage for patches, update apps, updaters, updater groups, updater info and its
 * history, logs and updater tasks, plus agent patch operations that return lists of strings. The
 * app list methods link update apps and updaters from either side, taking one fixed uid and any
 * number of uids for the other side. Most reads return one Map for a uid or a Vector of maps, and
 * every insert, update and delete returns an int.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IUpdaterDAO {
	
	public Vector<Map<String,Object>> getDBPatchRecordsInActivate() throws Exception;
	/**
	 * publishAgentPatch, updateAgentPatch and forceAgentTaskToError all take a Map<String, String>
	 * and return a List<String>; only publishAgentPatch also takes an overrideFlag string.
	 */
	public List<String> publishAgentPatch(Map<String, String> dmp, String overrideFlag) throws Exception;
	public List<String> updateAgentPatch(Map<String, String> dmp) throws Exception;
	public List<String> forceAgentTaskToError(Map<String, String> dmp) throws Exception;
	/**
	 * Reads one string value addressed by a core uid and a disconfig name.
	 */
	public String getDisconfigByPK(String coreUid, String disconfigName) throws Exception;

	public Vector<Map<String,Object>> getDBPatchRecords() throws Exception;
	public int insertDBPatch(Map<String, Object> record) throws Exception;
	public int updateDBPatch(Map<String, Object> record) throws Exception;
	/**
	 * Changes only patchActivate for one patch uid, without passing a full record to
	 * updateDBPatch.
	 */
	public int updateDBPatchActivate(String patchUid, String patchActivate) throws Exception;

	public Map<String,Object> getDBUpdateAppRecord(String updateAppUid) throws Exception;
	public Vector<Map<String,Object>> getDBUpdateAppRecords() throws Exception;
	public int insertDBUpdateApp(Map<String, Object> record) throws Exception;
	public int updateDBUpdateApp(Map<String, Object> record) throws Exception;

	public Map<String,Object> getDBUpdaterRecord(String updaterUid) throws Exception;
	public Vector<Map<String,Object>> getDBUpdaterRecords() throws Exception;
	public int insertDBUpdater(Map<String, Object> record) throws Exception;
	public int updateDBUpdater(Map<String, Object> record) throws Exception;

	public Vector<Map<String,Object>> getDBUpdaterAppListRecordsByUpdateAppUid(String updateAppUid) throws Exception;
	public Vector<Map<String,Object>> getDBUpdaterAppListRecords() throws Exception;
	/**
	 * These link methods are varargs: one uid stays fixed and zero or more uids follow for the
	 * other side. A call with no extra uids is legal Java and reaches the implementation with an
	 * empty array.
	 */
	public int insertDBUpdateAppListByUpdateAppUid(String updateAppUid, String... updaterUids) throws Exception;
	public int deleteDBUpdateAppListByUpdateAppUid(String updateAppUid, String... updaterUids) throws Exception;
	public int insertDBUpdateAppListByUpdaterUid(String updaterUid, String... updateAppUids) throws Exception;
	public int deleteDBUpdateAppListByUpdaterUid(String updaterUid, String... updateAppUids) throws Exception;

	public Map<String,Object> getDBUpdaterGroupRecord(String groupUid) throws Exception;
	public Vector<Map<String,Object>> getDBUpdaterGroupRecords() throws Exception;
	public int insertDBUpdaterGroup(Map<String, Object> record) throws Exception;
	public int updateDBUpdaterGroup(Map<String, Object> record) throws Exception;
	public int deleteDBUpdaterGroup(String groupid) throws Exception;

	public Vector<Map<String,Object>> getDBUpdaterGroupListRecordsByGroupUid(String groupUid) throws Exception;
	public int insertDBUpdaterGroupList(Map<String, Object> record) throws Exception;
	public int updateDBUpdaterGroupList(Map<String, Object> record) throws Exception;
	/**
	 * Removes one member pair of group uid and updater uid, whereas
	 * deleteDBUpdaterGroupListByGroupUid removes by group uid alone.
	 */
	public int deleteDBUpdaterGroupList(String groupUid, String updaterUid) throws Exception;
	public int deleteDBUpdaterGroupListByGroupUid(String groupUid) throws Exception;

	public Map<String,Object> getDBUpdaterInfoRecord(String updaterUid) throws Exception;
	public int insertDBUpdaterInfo(Map<String, Object> record) throws Exception;
	public int updateDBUpdaterInfo(Map<String, Object> record) throws Exception;
	public int deleteDBUpdaterInfo(String updaterUid) throws Exception;

	/**
	 * History rows are read as a Vector per updater uid, while getDBUpdaterInfoRecord returns a
	 * single Map for the same uid.
	 */
	public Vector<Map<String,Object>> getDBUpdaterInfoHisRecordsByUpdaterUid(String updaterUid) throws Exception;
	public int insertDBUpdaterInfoHis(Map<String, Object> record) throws Exception;
	public int updateDBUpdaterInfoHis(Map<String, Object> record) throws Exception;

	public int insertDBLog(Map<String, Object> record) throws Exception;
	/**
	 * Filters logs by two strings, a type and a log level.
	 */
	public Vector<Map<String,Object>> getDBLogs(String type, String logLevel) throws Exception;

	public Map<String,Object> getDBUpdaterTaskRecordByUpdaterUid(String updaterUid) throws Exception;
	public int insertDBUpdaterTask(Map<String, Object> record) throws Exception;
	public int updateDBUpdaterTask(Map<String, Object> record) throws Exception;
	public int deleteDBUpdaterTaskByUpdaterUid(String updaterUid) throws Exception;

	/**
	 * Agent info can be read for an updater and agent pair as a Vector, or for one agent uid as a
	 * single Map.
	 */
	public Vector<Map<String,Object>> getUpdaterAgentInfoRecords(String updaterUid, String agentUid) throws Exception;	
	public Map<String,Object> getUpdaterAgentInfoRecordByAgentUid(String agentUid) throws Exception;	
	
	public int insertDBUpdaterTaskHistory(Map<String, Object> record) throws Exception;
	
	/**
	 * Reads updater info within a window whose start and end times are given as two strings.
	 */
	public Vector<Map<String,Object>> getUpdaterInfo(String startTime, String endTime) throws Exception;
	public Map<String,Object> getUpdaterInfoByUid(String updaterUid) throws Exception;
	/**
	 * Lists JCS agent info by updater uid and an agentSource string; the next method fetches a
	 * single entry by task uid.
	 */
	public Vector<Map<String,Object>> getJCSAgentInfo(String updaterUid, String agentSource) throws Exception;
	public Map<String,Object> getJCSAgentInfoByUid(String taskUid) throws Exception;
	public Vector<Map<String,Object>> getUpdaterTaskInfo(String updaterUid, String agentUid) throws Exception;
	public Map<String,Object> getUpdaterTaskInfoByUpdaterUid(String updaterUid) throws Exception;
	
}
