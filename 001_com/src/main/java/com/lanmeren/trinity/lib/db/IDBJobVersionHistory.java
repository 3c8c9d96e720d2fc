/*
 * Adds a lookup by job and check-in time, passed as a String, to the same-named
 * com.lanmeren.trinity.db interface, which is why that supertype is written fully qualified.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Job Version History table interface.
 */
public interface IDBJobVersionHistory extends com.lanmeren.trinity.db.IDBJobVersionHistory {

    public void getRecordsByCheckinTime(Connection con, String jobUID, String _CheckinDateTime, Vector<Map<String, Object>> vector) throws SQLException;

}
