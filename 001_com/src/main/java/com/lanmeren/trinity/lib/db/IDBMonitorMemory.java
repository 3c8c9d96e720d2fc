package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Same simple name as the interface it extends in com.lanmeren.trinity.db, so code using both must
 * qualify one of them.
 */
public interface IDBMonitorMemory extends com.lanmeren.trinity.db.IDBMonitorMemory {
	List<Map<String, Object>> getRecordsByDeviceUidsAndTime(Connection conn, Set<String> deviceUids,
			Date lastViewTime, Date monitorTime) throws SQLException;

	/**
	 * Returns rows for the given devices with no time bounds.
	 */
	List<Map<String, Object>> getRecordsByDeviceUids(Connection conn, Set<String> deviceUids) throws SQLException;
}
