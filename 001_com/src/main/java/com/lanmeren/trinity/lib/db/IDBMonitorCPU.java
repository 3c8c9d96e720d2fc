/*
 * Extends the same-named com.lanmeren.trinity.db interface with reads of rows for a set of device
 * uids, with or without a java.util.Date start and end, returned as Lists.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBMonitorCPU extends com.lanmeren.trinity.db.IDBMonitorCPU {
    List<Map<String, Object>> getRecordsByDeviceUidsAndTime(Connection con, Set<String> deviceUIDSet, Date startTime, Date endTime) throws SQLException;
    List<Map<String, Object>> getRecordsByDeviceUids(Connection con, Set<String> deviceUIDs) throws SQLException;
}
