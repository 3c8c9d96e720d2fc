package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Same simple name as its parent in com.lanmeren.trinity.db. Process rows can be filtered by step,
 * by device, and by a startTime to monitorTime window.
 */
public interface IDBMonitorProcess extends com.lanmeren.trinity.db.IDBMonitorProcess {
	/**
	 * Takes a single step, unlike the set-based lookups below.
	 */
	List<Map<String, Object>> getRecordsByStepIdGroupByStartTime(Connection conn, String stepId, Date startTime,
			Date monitorTime) throws SQLException;

	List<Map<String, Object>> getRecordsByStepIdsAndStartTime(Connection conn, Set<String> stepIds, Date startTime,
			Date monitorTime) throws SQLException;

	List<Map<String, Object>> getRecordsByDeviceUidsAndStepIdsAndTime(Connection conn, Set<String> deviceUids,
			Set<String> stepIds, Date startTime, Date monitorTime) throws SQLException;

	/**
	 * Returns rows for the given devices and steps with no time bounds.
	 */
	List<Map<String, Object>> getRecordsByDeviceUidsAndStepIds(Connection conn, Set<String> deviceUids,
			Set<String> stepIds) throws SQLException;
}
